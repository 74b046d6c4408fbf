/*
 * Holds drawing state for one GRChart: its chart model, the plot-area series set, the palette, and
 * helper objects built once in the constructor. Each getter resets its helper before returning the
 * same instance, so callers share one object and must not keep a result across calls. isReady
 * needs both ready and dirty. The class also holds a static byte array filled in its static
 * initializer and a test for record opcodes without a body.
 */
package com.mirafen;

import app.draw.Box;
import app.draw.Palette;
import app.model.CellBase;
import chart.Bounds;
import chart.Chart;
import chart.ChartLabel;
import chart.ChartSeriesSet;
import chart.TextStyle;

class ChartContext extends CellBase {
    GRChart chart;
    ChartSeriesSet chartData;
    Chart chartInfo;
    Palette chartStyle;
    boolean dirty;
    boolean ready;
    boolean forceRedraw;
    private ChartLabel axisHelper;
    private TextStyle textStyle;
    private Bounds dataHelper;
    private Box viewRect;
    static final byte[] sealedBytes;

    ChartContext(final GRChart chart, final boolean forceRedraw) {
        this.chart = chart;
        this.forceRedraw = forceRedraw;
        this.chartInfo = this.chart.getChart();
        this.chartData = this.chartInfo.plotAreaModel;
        this.chartStyle = this.chartInfo.getPaletteFromSource();
        this.axisHelper = new ChartLabel(this.chartInfo);
        this.textStyle = new TextStyle(this.chartInfo);
        this.dataHelper = new Bounds();
        this.viewRect = new Box();
    }

    final ChartLabel getAxes() {
        this.axisHelper.clearLabel();
        return this.axisHelper;
    }

    final Box getViewRect() {
        this.viewRect.setBounds(0, 0, 0, 0);
        return this.viewRect;
    }

    final boolean isReady() {
        // True only when both flags are set; either one alone gives false.
        return this.ready && this.dirty;
    }

    final TextStyle getChartView() {
        this.textStyle.reset(true);
        return this.textStyle;
    }

    final Bounds getDataHelper() {
        this.dataHelper.setAll();
        return this.dataHelper;
    }

    /**
     * The records that never carry a body: EOF and the chart BEGIN, END and PLOTAREA records.
     */
    static final boolean isSpecialRecord(final short opcode) {
        return opcode == 10 || opcode == 4147 || opcode == 4148 || opcode == 4149;
    }

    static {
        final byte[] array = new byte[8];
        byte b = 0;
        array[b++] = 0;
        array[b++] = 6;
        array[b++] = 32;
        array[b++] = 0;
        array[b++] = 107;
        array[b++] = 18;
        array[b++] = -52;
        array[b++] = 7;
        sealedBytes = array;
    }
}
