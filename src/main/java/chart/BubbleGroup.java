/*
 * Plot group of kind 9 whose child series, for any index, is a new PieRenderer.
 */
package chart;

class BubbleGroup extends BarGroup {
    BubbleGroup(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int i) {
        return new PieRenderer(this);
    }

    final short getKind() {
        return 9;
    }
}
