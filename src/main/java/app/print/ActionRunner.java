package app.print;

// This performs a repaint.
class ActionRunner implements Runnable
{
	// FIELDS

	private final ViewHost task;
    private final ViewHost context;

	// CONSTRUCTORS

	ActionRunner(ViewHost context, ViewHost task)
	{
		this.context = context;
		this.task = task;
	}

	public final void run()
	{
		// Does nothing when the host is disposed or not open yet. The lock that tryEnter takes is
		// released even if the request throws.
		if (!this.task.tryEnter())
            return;
        try { GraphicsFactory.getInstance().requestRepaint(this.task); }
        finally { this.task.leave(); }
    }
}
