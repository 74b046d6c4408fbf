package chart;

import app.model.CellBase;

/**
 * An adapter for chart listeners. All methods are empty and can be
 * overridden to receive the chart events of interest.
 */
public class ChartAdapter extends CellBase 
    implements AxisListener, 
               DrawListener {

    /**
     * Creates an adapter.
     */
    public ChartAdapter() {
    }

    /**
     * Invoked on a refresh event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsChanged(ChartEvent ev) {
    }

    /**
     * Invoked on a layout event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsLaidOut(ChartEvent ev) {
    }

    /**
     * Invoked on a resize event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsResized(ChartEvent ev) {
    }

    /**
     * Invoked on a move event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsMoved(ChartEvent ev) {
    }

    /**
     * Invoked on a scale event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsScaled(ChartEvent ev) {
    }

    /**
     * Invoked on a reset.
     */
    public void refreshed() {
    }

    /**
     * Invoked on a clear event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void elementsAdded(ChartEvent ev) {
    }

    /**
     * Invoked on a series event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void seriesChanged(ChartEvent ev, int no) {
    }

    /**
     * Invoked for a check control.
     */
    public void onChange(CheckControl check) {
    }

    /**
     * Invoked to indicate that chart data series has changed.
     */
    public void rangeChanged(ChartEvent ev, int firstIndex, int lastIndex) {
    }

}
