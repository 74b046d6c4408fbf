package app.print;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A 1x1 component that handles paint events by running its view host.
 * It always reports itself as showing, and runs the task carried by a RepaintEvent.
 */
public class PaintSurface extends Component
{
    public static final long serialVersionUID = 1L;
    transient ViewHost target;
	
	PaintSurface(ViewHost target)
	{
        super();
        this.target = target;
        setSize(1, 1);
        // A mask of -1 enables every event type, so processEvent receives RepaintEvents.
        enableEvents(-1L);
    }

    /**
     * Reporting itself as showing lets a surface that is never on screen still be painted.
     */
    public final boolean isShowing()
    {
        return true;
    }

    public final void paint(Graphics g)
    {
        this.target.run();
    }

    public final void processEvent(AWTEvent event)
    {
        // super is not called, so listeners never see any event. Only the RepaintEvent's runnable
        // runs.
        if (event instanceof RepaintEvent)
            ((RepaintEvent)event).runnable.run();
    }

    public final void update(Graphics g)
    {
        paint(g);
    }
}
