/*
 * Exposes the formula of one point in one chart series through ExpressionHost, reading and
 * replacing it by seriesIndex and pointIndex, with the chart's sheet reported as the host cell.
 */
package com.mirafen;

class ChartValueRef implements ExpressionHost {
    private final GRChart ownerChart;
    private final GRChart chart;
    int seriesIndex;
    int pointIndex;

    ChartValueRef(GRChart ownerChart, GRChart chart, int seriesIdx,
                  int pointIdx) {
        this.ownerChart = ownerChart;
        this.chart = chart;
        this.seriesIndex = seriesIdx;
        this.pointIndex = pointIdx;
    }

    // Implements ExpressionHost
    public final CellPainter getExpression() {
        return chart.seriesAt(seriesIndex).getFormula(pointIndex);
    }

    public final Sheet getCell() {
        return chart.getSheet();
    }

    /**
     * Returns the replaced formula so the caller can put it back.
     */
    public final CellPainter swapExpression(CellPainter expression) {
        CellPainter old = getExpression();
        chart.seriesAt(seriesIndex).setFormula(pointIndex, expression);
        return old;
    }
}
