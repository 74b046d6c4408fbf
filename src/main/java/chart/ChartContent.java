package chart;

/**
 * Content of the chart area consists of all element series drawn on the frame.
 */
public class ChartContent extends ChartElement2 implements java.io.Serializable {

        /**
         * The parent object holding all plot values.
         */
        private ChartSeriesSet series;

        ChartContent(final ChartSeriesSet series) {
                this.series = series;
        }

        /**
         * Invoked after the style of this element is changed.
         */
        final void notifyStyleChanged() {
                // Any style change marks the owning series set as changed.
                series.markChanged();
        }
}
