package chart;

/**
 * Doughnut plot node: all series are drawn as rings in one square cell.
 */
class PieGroup extends GridLayout {
    PieGroup(ChartLayout parent) {
        super(parent);
    }

    AbstractSeries getChildAt(int i) {
        return new ArcRenderer(this);
    }

    short getKind() {
        return 7;
    }

    boolean hasGrid() {
        return childCount() > 0;
    }
}
