/*
 * Plot group of kind 2 whose child series, for any index, is a new PolygonShape.
 */
package chart;

class AreaGroup extends BarGroup {
    AreaGroup(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int i) {
        return new PolygonShape(this);
    }

    final short getKind() {
        return 2;
    }
}
