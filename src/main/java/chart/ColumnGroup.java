package chart;

/**
 * Plot node of column (kind 0) and horizontal bar (kind 4) charts.
 */
class ColumnGroup extends BarGroup {
    private final short kind;

    ColumnGroup(ChartLayout parent, short kind) {
        super(parent);
        this.kind = kind;
    }

    final AbstractSeries getChildAt(int i) {
        return new ClusteredBarLayout(this);
    }

    final short getKind() {
        return kind;
    }
}
