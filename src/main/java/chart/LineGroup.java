/*
 * Plot group of kind 1 whose child series, for any index, is a new MarkerSeries.
 */
package chart;

class LineGroup extends BarGroup {
    LineGroup(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int i) {
        return new MarkerSeries(this);
    }

    final short getKind() {
        return 1;
    }
}
