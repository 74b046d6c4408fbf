/*
 * Plot group of kind 8 whose child series, for any index, is a new LabelLayout.
 */
package chart;

class ScatterGroup extends BarGroup {
    ScatterGroup(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int i) {
        return new LabelLayout(this);
    }

    final short getKind() {
        return 8;
    }
}
