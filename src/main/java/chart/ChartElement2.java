package chart;

import app.model.CellBase;
import app.draw.LineStyle;

/**
 * Base class for chart elements that carry a line style.
 */
public abstract class ChartElement2 extends CellBase {

    /**
     * The line style of the element.
     */
    public LineStyle style = new LineStyle();

    /**
     * Duplicates a cell chart element.
     */
    public final void copy(final ChartElement2 b) {
        this.style.copy(b.style);
    }

    void resetStyle() {
        style.setAll(255, 0, 0, false);
    }

    /**
     * Notifies the chart about the format changed for this element.
     */
    abstract void notifyStyleChanged();

    /**
     * Determines whether the style is hidden with zero weight and color.
     */
    final public boolean isDefaultStyle() {
        // All three must hold: no pattern, zero weight and zero color.
        return this.style.isNone() && this.style.getWeight() == 0
                && this.style.getColor() == 0;
    }

    /**
     * Returns true if the frame element is visible.
     */
    public boolean isVisible() {
        return !style.isNone();
    }

    /**
     * Sets the object visible or hidden for given attribute.
     */
    public void setVisible(final boolean sd) {
        if (this.isVisible() != sd) {
            // Pattern 1 shows the element and 255 hides it. Listeners are notified only when
            // visibility actually changes.
            this.style.setStyle((sd) ? 1 : 255);
            notifyStyleChanged();
        }
    }
}
