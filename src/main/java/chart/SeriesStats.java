/*
 * Holds accumulators for one linear axis scale, with reset returning every count and sum to zero.
 */
package chart;

import app.model.CellBase;

/**
 * Runtime statistics for a single axis scale.
 */
class SeriesStats extends CellBase {

    double totalPositive;
    double total;

    double sumHigh;
    double sumLow;
    double minimum;
    double maximum;

    int countNegative;
    int countPositive;
    private final LinearAxisScale axis;

    SeriesStats(final LinearAxisScale axis) {
        this.axis = axis;
    }

    /**
     * Resets all collector values.
     */
    public final void reset() {
        // Zeroes all six double fields and both counters. The axis reference stays fixed.
        this.total = (totalPositive = 0.0);
        maximum = (sumHigh = 0.0);
        minimum = (sumLow = 0.0);
        countNegative = (countPositive = 0);
    }
}
