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
		// Does nothing when no repaint is pending. The finally block clears the pending state even
		// if the request throws.
		if (!this.task.isRepaintPending())
            return;
        try { GraphicsFactory.getInstance().requestRepaint(this.task); }
        finally { this.task.finishRepaint(); }
    }
}
