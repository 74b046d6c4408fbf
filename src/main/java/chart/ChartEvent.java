/*
 * Carries one set of chart change flags, decoded from a bit mask by setFlags and read through one
 * getter per flag. The Chart passed in is kept as the EventObject source.
 */
package chart;

import java.util.EventObject;

/**
 * The event sent when the model state is changed.
 */
public class ChartEvent extends EventObject {

    private boolean enabled;
    private boolean deleted;
    private boolean moved;
    private boolean resized;
    private boolean scaled;
    private boolean rangeChanged;
    private boolean seriesChanged;
    private boolean elementChanged;
    private boolean layoutChanged;
    private boolean stateChanged;
    private boolean refreshed;

    /**
     * All flags start false until setFlags is called.
     */
    ChartEvent(final Chart source) {
        super(source);
    }

    /**
     * Invoked to initialize all flags.
     */
    final void setFlags(final int f) {
        // Each bit from 0x1 to 0x400 sets one flag independently, and higher bits are ignored. For
        // example, f = 0x30 sets only scaled (0x10) and rangeChanged (0x20).
        this.enabled = (f & 0x1) != 0;
        this.deleted = (f & 0x2) != 0;
        this.moved = (f & 0x4) != 0;
        this.resized = (f & 0x8) != 0;
        this.scaled = (f & 0x10) != 0;
        this.rangeChanged = (f & 0x20) != 0;
        this.seriesChanged = (f & 0x40) != 0;
        this.elementChanged = (f & 0x80) != 0;
        this.layoutChanged = (f & 0x100) != 0;
        this.stateChanged = (f & 0x200) != 0;
        this.refreshed = (f & 0x400) != 0;
    }

    public final boolean isStateChanged() {
        return stateChanged;
    }

    public final boolean isMoved() {
        return moved;
    }

    public final boolean isResized() {
        return resized;
    }

    public final boolean isRefreshed() {
        return refreshed;
    }

    /**
     * Returns true if the scaled flag of the event is set.
     */
    public final boolean isScaled() {
        return scaled;
    }

    public final boolean isLayoutChanged() {
        return layoutChanged;
    }

    public final boolean isElementChanged() {
        return elementChanged;
    }

    public final boolean isSeriesChanged() {
        return seriesChanged;
    }

    public final boolean isRangeChanged() {
        return rangeChanged;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isDeleted() {
        return deleted;
    }

}
