package app.print;

import java.awt.AWTEvent;

/**
 * Event posted to the system event queue for a view host; the PaintSurface it is sent to runs
 * the carried task on the event thread.
 */
class RepaintEvent extends AWTEvent
{
    public static final long serialVersionUID = 1L;

    transient Runnable runnable;

    RepaintEvent(PaintSurface source, Runnable runnable)
    {
        super(source, AWTEvent.RESERVED_ID_MAX + 1);
        this.runnable = runnable;
    }
}
