package chart;

import app.model.DateTimeVariant;

/**
 * Context object for processing through series properties.
 */
public class SeriesContext extends DateTimeVariant {

        Chart chart;
        ChartElement element;

        public SeriesContext(final Chart chart) {
                this.chart = chart;
        }

        /**
         * Series.copy sets this to the series being copied into.
         */
        Series series;

}
