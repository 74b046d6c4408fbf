/*
 * Hosts a ViewHost model on a null-layout AWT panel: the model lays out the children and paints
 * the sheet, while the panel tracks focus and filters repaints. Painting runs in a fixed order:
 * the full sheet first, then the child components, then the clip painting on top.
 */
package app.print;

import app.control.HostControl;
import app.grid.GridView;
import app.grid.SheetComponent;
import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.FocusEvent;

/**
 * the main sheet surface component
 *
 */
public class SheetPanel extends Panel implements HostControl
{
    public static final long serialVersionUID = 1L;

    // master reference
    transient ViewHost model;

    transient SheetComponent renderer;

    private static Insets zeroInsets = new Insets(0, 0, 0, 0);

    private transient boolean focused;

    SheetPanel()
    {
        this(new ViewHost());
    }

    SheetPanel(ViewHost onewhost)
    {
        // With a null layout, child positions come only from the model's relayout in doLayout.
        setLayout(null);
        this.model = onewhost;
        model.setContainer(this);
    }

    public void destroy()
    {
        model.disposeOnce();
    }

    /**
     * resize the controls when the Sheet is resized
     *
     */
    public final void doLayout()
    {
        // The model positions the children before the container's own layout pass runs.
        if (model != null) {
            model.relayout();
        }
        super.doLayout();
    }

    public GridView getTextControl()
    {
        return model;
    }

    public final Insets getInsets()
    {
        // One shared zero Insets lets the sheet fill the whole panel.
        return zeroInsets;
    }

    public SheetComponent getModel()
    {
        return model.getSheetComponent();
    }

    /**
     * whether the panel currently has the focus, tracked from focus events
     */
    public boolean isFocused()
    {
        return focused;
    }


    /**
     * draw all
     */
    public final void paint(Graphics g)
    {
        // Validating first lays out the children before the model paints around them.
        validate();

        model.paintFull(g);

        super.paint(g);

        model.paintClip(g);
    }

    protected final void processEvent(AWTEvent event)
    {
        switch (event.getID()) {
            case FocusEvent.FOCUS_GAINED:
                // The flag changes before the event is passed on, so listeners reached through
                // super.processEvent already see the new state.
                focused = true;
                break;
            case FocusEvent.FOCUS_LOST:
                focused = false;
                break;
            default:
                break;
        }
        super.processEvent(event);
    }

    /**
     * Repaints the sheet
     * @param time - min time
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void repaint(long time, int x, int y, int width, int height)
    {
        // Repaint requests are dropped while the model is missing or not ready.
        if (model != null && model.isReady()) {
            super.repaint(time, x, y, width, height);
        }
    }

    public void setBoundsWithClip(int x, int y, int width, int height,
        int clipx, int clipy, int clipwidth, int clipheight)
    {
        super.setBounds(x, y, width, height);
    }

    /**
     * Calls paint directly, skipping the background clear that the default update does, so the
     * sheet is not erased before it is redrawn.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }
}
