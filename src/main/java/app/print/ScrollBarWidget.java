/*
 * Scrollbar for a sheet component that reports value changes to the component inside a beginUpdate
 * and endUpdate pair.
 */
package app.print;

import app.control.ValueControl;
import app.grid.SheetComponent;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class ScrollBarWidget extends Scrollbar implements AdjustmentListener, ValueControl {

    public static final long serialVersionUID = 1L;

    transient SheetComponent host;
    /**
     * Starts at -1 so the first event is reported unless the value is also -1.
     */
    transient int lastValue = -1;

    public ScrollBarWidget(SheetComponent component, boolean vertical) {
        super(vertical ? Scrollbar.VERTICAL : Scrollbar.HORIZONTAL);
        host = component;
        addAdjustmentListener(this);
    }

    public final void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        // Events that leave the value unchanged since the last report are dropped.
        if (lastValue != getValue()) {
            lastValue = getValue();
            // The finally keeps endUpdate paired with beginUpdate even when the handler
            // throws.
            host.beginUpdate();
            try {
                host.onAdjustEvent(this, adjustmentevent.getAdjustmentType());
            } finally {
                host.endUpdate();
            }
        }
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final boolean isFocusable() {
        return false;
    }

    @Override
    public final void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // The clip arguments are ignored; only position and size are applied.
        super.setBounds(i, j, k, l);
    }
}
