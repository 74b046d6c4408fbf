/*
 * Creates bar-group children, choosing an AbstractSeries subclass from the series kind, with
 * ClusteredBarLayout as the default. refreshChildren replaces any child whose kind id no longer
 * matches its series.
 */
package chart;

class SeriesCollection extends BarGroup {
    SeriesCollection(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int value) {
        switch (model.getSeriesValues(value).getKind()) {
            case 1 -> {
                return new MarkerSeries(this);
            }
            case 2 -> {
                return new PolygonShape(this);
            }
            case 3 -> {
                return new AreaPlot(this);
            }
            default -> {
                return new ClusteredBarLayout(this);
            }
        }
    }

    final short getKind() {
        return 5;
    }

    final void refreshChildren() {
        super.refreshChildren();

        int total = childCount();
        for(int i = 0; i < total; ++i) {
            AbstractSeries selector = getChild(i);
            Series seriesSpec = selector.seriesView;
            // A mismatched child is replaced by a new one from getChildAt and bound to the old
            // child's series.
            if (selector.getKindId() != seriesSpec.getKind()) {
                AbstractSeries corrected = this.getChildAt(i);
                this.setChild(i, corrected);
                corrected.bindData(seriesSpec);
            }
        }

    }
}
