/*
 * Worker threads share one circular task queue guarded by the pool's monitor. execute enqueues a
 * task and wakes a waiting worker, each worker's run loop takes tasks, and stopWhenIdle ends the
 * existing workers by comparing ticket numbers.
 */
package app.model;

/** 
 * Simple thread pool, not aware of dependencies between tasks.
 * <br>Idle threads stop after waiting 2.5 seconds for work.
 */
final public class ThreadPool extends CellBase implements Runnable 
{
	Runnable[] queue = new Runnable[8];
	int maxThreads;
	int numThreads;
	int numIdleThreads;

	int queueHead;
	int queueTail;
	int queueLength;
	long stopTicket;
	long ticket;

	public ThreadPool(int minThreads, int maxThreads) 
	{
		this.maxThreads = maxThreads;
		while (numThreads < minThreads) 
		{
			new Thread(this).start();
			numThreads++;
		}
	}

	/**
	 * A full queue is doubled and unrolled so that head returns to 0; for example, 8 slots with
	 * head 5 copy slots 5..7 and then 0..4. A new thread starts only while queued tasks outnumber
	 * idle threads.
	 */
	public final synchronized void execute(Runnable runnable) 
	{
		if (queueLength == queue.length) 
		{
			Runnable[] newQueue = new Runnable[queue.length * 2];
			for (int index = 0; index < queueLength; index++) 
			{
				newQueue[index] = queue[(queueHead + index) % queue.length];
			}
			queue = newQueue;
			queueHead = 0;
			queueTail = queueLength;
		}

		queue[queueTail++] = runnable;

		if (queueTail == queue.length) 
		{
			queueTail = 0;
		}
		
		queueLength++;

		if (queueLength > numIdleThreads && numThreads < maxThreads) 
		{
			new Thread(this).start();
			numThreads++;
		}
		notify();
	}

	public final synchronized void stopWhenIdle()
	{
		// Every worker with a ticket up to the current one exits at its next loop check; workers
		// started later get higher tickets and keep running.
		stopTicket = ticket;
		notifyAll();
	}

	public final void run() 
	{
		long startTime = System.currentTimeMillis();

		long ticketNumber;
		synchronized(this)
		{
			ticketNumber = ++ticket;
		}

		while (true) 
		{
			startTime = System.currentTimeMillis();
			Runnable runnable = null;
			synchronized(this) 
			{
				if (ticketNumber <= stopTicket) 
				{
					--numThreads;
					break;
				}
				numIdleThreads++;
				if (queueLength == 0) 
				{
					try 
					{
						this.wait(2500L);
					} 
					catch (Throwable t) {}
				}
				--numIdleThreads;
				if (queueLength == 0) 
				{
					if (System.currentTimeMillis() - startTime >= 2500L) 
					{
						--numThreads;
						break;
					}
				} 
				else 
				{
					runnable = queue[queueHead];
					queue[queueHead++] = null;
					if (queueHead == queue.length) 
					{
						queueHead = 0;
					}
					queueLength--;
				}
			}
			if (runnable != null) 
			{
				// A failing task is caught and ignored, so the worker keeps serving the queue.
				try 
				{
					runnable.run();
				} 
				catch (Throwable t) {}
			}
		}
		
		if (queueLength == 0 && numThreads == 0) 
		{
			System.gc();
		}
	}

}
