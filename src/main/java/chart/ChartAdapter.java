package chart;

import app.model.CellBase;

/**
 * An adapter for chart listeners. All methods are empty and can be
 * overridden to receive the chart events of interest.
 */
public class ChartAdapter extends CellBase 
    implements AxisListener, 
               ChartListener {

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
    public void onRefresh(ChartEvent ev) {
    }

    /**
     * Invoked on a layout event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onLayout(ChartEvent ev) {
    }

    /**
     * Invoked on a resize event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onResize(ChartEvent ev) {
    }

    /**
     * Invoked on a move event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onMove(ChartEvent ev) {
    }

    /**
     * Invoked on a scale event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onScale(ChartEvent ev) {
    }

    /**
     * Invoked on a reset.
     */
    public void onReset() {
    }

    /**
     * Invoked on a clear event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onClear(ChartEvent ev) {
    }

    /**
     * Invoked on a series event.
     *
     * @param ev the instance of the ChartEvent object.
     */
    public void onSeries(ChartEvent ev, int no) {
    }

    /**
     * Invoked for a check control.
     */
    public void onCheck(CheckControl check) {
    }

    /**
     * Invoked to indicate that chart data series has changed.
     */
    public void onRange(ChartEvent ev, int firstIndex, int lastIndex) {
    }

}
