/*
 * Acts as a reentrant lock that a thread may hold several levels deep, and keeps scratch objects
 * and pooled BaseSpec buffers for the visitors attached to it. Named contexts sit on a static
 * list. enterKey moves a visitor, together with the caller's hold depth, into the context with a
 * given name, creating or renaming one as needed. A ThreadPool shared by all contexts is created
 * lazily, and getInstance keeps one object per loaded class.
 */
package app.model;

import java.util.Date;
import java.util.Hashtable;

public final class DateContext extends NodeArray implements ContextAware
{
	/**
	 * Created once by ensureTable and shared by every context; volatile so the unlocked null check
	 * there sees a fully built pool.
	 */
	private static volatile ThreadPool sharedTable;
	private ThreadPool table;
	private String threadName;
	/**
	 * Head of the named-context list, chained through nextInPool and changed only under the
	 * DateContext class lock.
	 */
	private static DateContext poolHead;
	private DateContext nextInPool;
	/**
	 * waiting counts threads blocked in acquire; holdCount is the owner's nesting depth and is
	 * zero while owner is null.
	 */
	private int waiting;
	private int holdCount;
	private Thread owner;
	/**
	 * Free lists of BaseSpec objects linked through next: one for char-based buffers, one for
	 * string-based ones.
	 */
	private BaseSpec spareBuffers;
	private BaseSpec spareStringBuffers;
	/**
	 * Reusable scratch objects; date is overwritten by DateTime's fillFromDate and parse.
	 */
	Date date;
	Cell helper;
	TextBuffer fields;
	DateTime current;
	NumberFormatter flags;
	DateTime other;
	private NumberFormatter scratch;
	LayoutSpec[] layouts
			= new LayoutSpec[] { new LayoutSpec(), new LayoutSpec(),
												new LayoutSpec(), new LayoutSpec() };
	private Hashtable instances;

	public DateContext()
	{
		date = new Date();
		helper = new Cell();
		fields = new TextBuffer();
		current = new DateTime();
		flags = new NumberFormatter();
		other = new DateTime();
		scratch = new NumberFormatter();
	}

	public final synchronized void attach(GroupVisitor visitor)
	{
		super.add((CellBase) visitor);
		visitor.apply(this);
	}

	private static synchronized void addToPool(DateContext c)
	{
		c.nextInPool = poolHead;
		poolHead = c;
	}

	public final void calculate(double jd, TextBuffer buffer, int divider)
	{
		scratch.format(jd, buffer, divider);
	}

	public final void checkNotWaiting() throws InterruptedException
	{
		if (waiting > 0)
		{
			throw new InterruptedException();
		}
	}

	public final void clearBuffers()
	{
		spareStringBuffers = spareBuffers = null;
	}

	/**
	 * Reentrant: the owner only bumps holdCount. Other threads loop under the monitor, waiting
	 * until owner is cleared; an interrupt is swallowed and the wait retried.
	 */
	public final void acquire()
	{
		Thread t;
		if ( (t = Thread.currentThread()) == owner)
		{
			holdCount++;
			return;
		}
		for ( ;;)
		{
			synchronized (this)
			{
				if (owner == null)
				{
					owner = t;
					holdCount = 1;
					break;
				}
				try
				{
					waiting++;
					wait();
				}
				catch (InterruptedException _ex)
				{
				}
				finally
				{
					waiting--;
				}
			}
		}
	}

	/**
	 * Only the owner may call this; the last release clears owner and wakes one waiter, which then
	 * claims the lock in its acquire loop.
	 */
	public final void releaseLock()
	{
		if ( --holdCount != 0)
		{
			return;
		}

		synchronized (this)
		{
			owner = null;

			if (waiting != 0)
			{
				notify();
			}
		}
	}

	public final String getKey()
	{
		return threadName;
	}

	/**
	 * Pops the char-buffer free list and unlinks the result; makes a new BaseSpec when the list is
	 * empty.
	 */
	public final BaseSpec obtainBuffer()
	{
		BaseSpec b;
		if ( (b = spareBuffers) != null)
		{
			spareBuffers = b.next;
			b.next = null;
			return b;
		}
		else
		{
			return new BaseSpec();
		}
	}

	public final BaseSpec obtainBufferFor(TextBuffer source)
	{
		BaseSpec b = obtainBuffer();
		b.setText(source);
		return b;
	}

	public final BaseSpec copyBuffer(BaseSpec source, int pos, int count)
	{
		BaseSpec dest = obtainBuffer();
		dest.setChars(source.chars, pos, count);
		return dest;
	}

	public final BaseSpec obtainStringBuffer(String str)
	{
		BaseSpec out = null;
		if ((out = spareStringBuffers) != null)
		{
			spareStringBuffers = out.next;
			out.next = null;
		}
		else
		{
			out = new BaseSpec();
		}
		out.setString(str);
		return out;
	}

	public final BaseSpec obtainCharBuffer(char[] source, int pos,
			int count)
	{
		BaseSpec b = obtainBuffer();
		b.setChars(source, pos, count);
		return b;
	}

	/**
	 * Keeps one object per class, built by its no-argument constructor on first request; any
	 * failure becomes an Error naming the class or the name.
	 */
	public final Object getInstance(String name)
	{
		Class c = null;
		try
		{
			Object instance;
			c = Class.forName(name);

			if (instances == null)
			{
				instances = new Hashtable();
			}

			if ( (instance = instances.get(c)) == null)
			{
				instances.put(c, instance = c.newInstance());
			}

			return instance;
		}
		catch (Throwable _t)
		{
			throw new Error(c != null ? c.toString() : name);
		}
	}

	public final ThreadPool getTable()
	{
		return table;
	}

	public final boolean isOwner()
	{
		return owner == Thread.currentThread();
	}

	public final void calculateFresh(double jd, TextBuffer buffer,
			int longword)
	{
		buffer.reset();
		scratch.format(jd, buffer, longword);
	}

	/**
	 * Pushes b onto the free list matching its fromString flag; char buffers drop their chars
	 * array first.
	 */
	public final void release(BaseSpec b)
	{
		if (b.fromString)
		{
			b.next = spareStringBuffers;
			spareStringBuffers = b;
		}
		else
		{
			b.chars = null;
			b.next = spareBuffers;
			spareBuffers = b;
		}
	}

	/**
	 * Once count reaches zero, a named context leaves the pool and loses its name.
	 */
	public final synchronized void detach(GroupVisitor visitor)
	{
		visitor.apply(null);
		super.remove((CellBase) visitor);

		if (count == 0 && threadName != null)
		{
			removeFromPool(this);
			threadName = null;
		}
	}

	/**
	 * c must be on the list, which is walked from poolHead to find its predecessor.
	 */
	private static synchronized void removeFromPool(DateContext c)
	{
		DateContext prev = null;
		if (poolHead == c)
		{
			poolHead = c.nextInPool;
		}
		else
		{
			for ( prev = poolHead; prev.nextInPool != c;)
			{
				prev = prev.nextInPool;
			}

			prev.nextInPool = c.nextInPool;
		}

		c.nextInPool = null;
	}

	/**
	 * Adds count levels of hold, one through acquire and the rest directly; for example count 3 on
	 * a context already held twice gives 5.
	 */
	public final void extendHold(int count)
	{
		if (count > 0)
		{
			acquire();
			holdCount += count - 1;
		}
	}

	/**
	 * An empty key counts as null. With a key, the named context is looked up; if none exists,
	 * this context takes the name when count is 1, otherwise a new named context is made. With
	 * null, a named context whose count is 1 just drops its name, otherwise the visitor moves to a
	 * new unnamed context.
	 */
	public final void enterKey(String key, GroupVisitor visitor)
	{
		DateContext c = this;

		if ( (key != null) && (key.length() == 0))
		{
			key = null;
		}

		if (key != null)
		{
			synchronized (DateContext.class)
			{
				for ( c = poolHead; c != null;)
				{
					if (c.threadName.equals(key))
					{
						break;
					}

					c = c.nextInPool;
				}

				if (c == null)
				{
					if (count != 1)
					{
						c = new DateContext();

						addToPool(c);

						c.threadName = key;
					}
					else
					{
						c = this;

						if (threadName == null)
						{
							addToPool(this);
						}

						threadName = key;
					}
				}
			}
		}
		else
		{
			if (threadName == null)
			{
				return;
			}

			synchronized (DateContext.class)
			{
				if (count != 1)
				{
					c = new DateContext();
				}
				else
				{
					threadName = null;
					removeFromPool(this);
				}
			}
		}

		// Moves the visitor while holding the target's lock; the depth this thread held here is
		// taken again on the target so nesting survives the move, and the finally block drops the
		// extra level from the first acquire.
		if (c != this)
		{
			c.acquire();
			try
			{
				detach(visitor);
				int count;
				if ( (count = releaseHolds()) > 0)
				{
					c.acquire();
					c.holdCount += count - 1;
				}
				c.attach(visitor);
			}
			finally
			{
				c.releaseLock();
			}
		}
	}

	/**
	 * Fully releases this thread's hold by forcing holdCount to 1 before releaseLock, and returns
	 * the old depth, or 0 when the caller isn't the owner.
	 */
	public final int releaseHolds()
	{
		int holddepth = 0;
		if (owner == Thread.currentThread())
		{
			holddepth = holdCount;
			holdCount = 1;
			releaseLock();
		}
		return holddepth;
	}

	/**
	 * Double-checked creation that locks the DateContext Class object, the same monitor the static
	 * synchronized methods use.
	 */
	public final void ensureTable()
	{
		if (table == null)
		{
			if (sharedTable == null)
			{
				Class temp;
				if (cachedClass == null)
				{
					cachedClass = temp = loadClass("app.model.DateContext");
				}
				else
				{
					temp = cachedClass;
				}
				synchronized (temp)
				{
					if (sharedTable == null)
					{
						sharedTable = new ThreadPool(1, 64);
					}
				}
			}
			table = sharedTable;
		}
	}

	private static final Class loadClass(String str)
	{
		Class c;
		try
		{
			c = Class.forName(str);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
	}

	static Class cachedClass;

}
