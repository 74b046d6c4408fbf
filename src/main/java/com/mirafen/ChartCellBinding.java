package com.mirafen;

import chart.ChartAdapter;
import chart.ChartEvent;
import chart.CheckControl;

/**
 * Passes the changes of a chart model on to the drawing object that shows it, so the sheet
 * repaints the object.
 */
class ChartCellBinding extends ChartAdapter {
    private final GRObject object;

    ChartCellBinding(final GRObject object) {
        this.object = object;
    }

    public void elementsChanged(ChartEvent ev) {
        object.update();
    }

    public void elementsAdded(ChartEvent ev) {
        object.update();
    }

    public void elementsResized(ChartEvent ev) {
        object.update();
    }

    public void elementsLaidOut(ChartEvent ev) {
        object.update();
    }

    public void elementsMoved(ChartEvent ev) {
        object.update();
    }

    public void elementsScaled(ChartEvent ev) {
        object.update();
    }

    public void rangeChanged(ChartEvent ev, int first, int last) {
        object.update();
    }

    public void seriesChanged(ChartEvent ev, int index) {
        object.update();
    }

    public void onChange(CheckControl check) {
        object.update();
    }
}
