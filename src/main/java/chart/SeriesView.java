/*
 * A ShapeStyle that also records the series set owning it.
 */
package chart;

public class SeriesView extends ShapeStyle implements java.io.Serializable {
    private ChartSeriesSet seriesSet;

    SeriesView(ChartSeriesSet parent) {
        seriesSet = parent;
    }
}
