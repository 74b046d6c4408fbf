/*
 * Lightweight AWT component whose painting is done by its host's ViewHost peer, optionally limited
 * to a clip rectangle supplied together with its bounds.
 */
package app.print;

import app.control.Widget;
import app.grid.SheetComponent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class PaintableComponent extends Component implements Widget {

    public static final long serialVersionUID = 1L;

    protected transient SheetComponent host;
    private transient Rectangle clipBounds;

    public PaintableComponent(SheetComponent component) {
        host = component;
    }

    public void destroy() {
    }

    public boolean hasInputFocus() {
        return false;
    }

    public final void paint(Graphics graphics) {
        // If no clip has ever been set, the whole component is painted.
        if (clipBounds == null) {
            ((ViewHost) host.getPeer()).paintNode(graphics, this);
            return;
        }
        // An empty clip paints nothing.
        if (clipBounds.width <= 0 || clipBounds.height <= 0) {
            return;
        }
        Shape shape = null;
        Rectangle rect = getBounds();
        Rectangle rect2 = rect.intersection(clipBounds);
        // clip only when the clip area cuts part of the component
        if (rect.intersects(clipBounds) && !rect2.equals(rect)) {
            shape = graphics.getClip();
            graphics.clipRect(clipBounds.x - rect.x, clipBounds.y - rect.y, clipBounds.width, clipBounds.height);
        }
        ((ViewHost) host.getPeer()).paintNode(graphics, this);
        // Restores the earlier clip so the Graphics is left as it was received.
        if (shape != null) {
            graphics.setClip(shape);
        }
    }

    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if (clipBounds == null) {
            clipBounds = new Rectangle();
        }
        // The last four arguments are the clip and the first four are the bounds.
        clipBounds.setBounds(i1, j1, k1, l1);
        setBounds(i, j, k, l);
    }
}
