/*
 * Plot group of kind 3 whose child series, for any index, is a new AreaPlot.
 */
package chart;

class StepGroup extends BarGroup {
    StepGroup(ChartLayout parent) {
        super(parent);
    }

    final AbstractSeries getChildAt(int i) {
        return new AreaPlot(this);
    }

    final short getKind() {
        return 3;
    }
}
