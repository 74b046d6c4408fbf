/*
 * Turns a stream of chart records from a BiffSheetReader into the chart model that ChartContext
 * holds (chartInfo, chartData, chartStyle). readRecords reads one record per loop turn and
 * dispatches on its opcode until opcode 10. Selector records point local target references (line,
 * fill and marker styles, axis, label, bounds) at model objects, and the format records that
 * follow write into whatever is currently targeted; an end record clears most of these targets.
 * Series records create SeriesFormatState entries, and formats apply either to the current series
 * or, in all-series mode, to every entry in items through the IfUnset methods. The ready and dirty
 * flags, fixed by the constructor from the reader, choose between record layouts: palette indices
 * against RGB matched to the nearest palette entry, and remapped line codes.
 */
package com.mirafen;

import java.io.IOException;

class ChartBiffParser extends ChartContext {

    /**
     * Source of every record; readRecords reads fields from it strictly in layout order, and
     * readInt24 reads its buffer and readPos directly.
     */
    BiffSheetReader reader;

    /**
     * SeriesFormatState entries visited by the chart-type, all-series and group-lookup loops;
     * getItem casts each stored element to SeriesFormatState.
     */
    app.model.NodeArray items;

    /**
     * First chart type seen, or -1 until one is seen; applyToItems compares later types against
     * it.
     */
    short lastIndex;

    /**
     * The first type seen is stored as the chart type. A later, different type switches the chart
     * type to 5, and lastIndex keeps the first type. Example: bar (0) then line (1): the first
     * call stores 0, the second sees 0 != 1 with lastIndex not -1 and sets 5; a third type also
     * gives 5. Repeating the same type changes nothing. Every series entry is then handed the
     * type, group and axis.
     */
    private final void applyToItems(short chartType, short group, short axis) {
        if (this.lastIndex != chartType) {
            if (this.lastIndex == -1) {
                this.lastIndex = chartType;
                this.chartInfo.setChartType(chartType);
            } else {
                // Several chart types in one chart: combination chart
                this.chartInfo.setChartType((short) 5);
            }
        }
        // Visits all entries each time, so a type record reaches series created before it; whether
        // an entry keeps earlier values is left to applyAlignIfUnset.
        int count = this.items.count;
        for (int n = 0; n < count; n++) {
            this.getItem(n).applyAlignIfUnset(chartType, group, axis);
        }
    }

    /**
     * Accepts a palette index only in 8..63 inclusive and returns j otherwise, e.g. 7 or 64 give j
     * while 8 and 63 pass through. Callers pass 0 or 1 as j.
     */
    private final int validOrDefault(int i, int j) {
        return (((i < 8) || (i > 63)) ? j : i);
    }

    /**
     * Line pattern translation used only when dirty: codes 0 and 6 to 8 become 1, and 1 to 5
     * become 4, 2, 5, 9 and 255 in that order. Any other code, or any code when not dirty, is
     * returned unchanged.
     */
    private final int mapLineStyle(int i) {
        if (this.dirty) {
            switch (i) {
                case 0:
                case 6:
                case 7:
                case 8:
                    return 1;
                case 1:
                    return 4;
                case 2:
                    return 2;
                case 3:
                    return 5;
                case 4:
                    return 9;
                case 5:
                    return 255;
            }
        }
        return i;
    }

    /**
     * Applied to the line weight field; when dirty, 0, 1 and 2 become 20, 40 and 60 and -1 becomes
     * 0, and every other value passes through.
     */
    private final int mapRotation(int i) {
        if (this.dirty) {
            switch (i) {
                case 0:
                    return 20;
                case 1:
                    return 40;
                case 2:
                    return 60;
                case -1:
                    return 0;
            }
        }
        return i;
    }

    /**
     * Returns null for an index at or past count; the loops in this class stay below count and so
     * always get an entry.
     */
    private final SeriesFormatState getItem(int i) {
        return ((i < this.items.count) ? ((SeriesFormatState) (this.items.items[i])) : null);
    }

    /**
     * Linear search for the first entry whose rowIndex equals i, returning its series; null if no
     * entry matches. rowIndex and cellRef are filled together by a series-level data format
     * record.
     */
    private final chart.Series findGroupByIndex(int i) {
        int count = this.items.count;
        for (int j = 0; j < count; j++) {
            SeriesFormatState rowinfo = this.getItem(j);
            if (rowinfo.rowIndex == i) {
                return rowinfo.cellRef;
            }
        }
        return null;
    }

    final void readRecords()
            throws IOException {
        // Created on the first drawing fill record and reused for later ones.
        DrawingParser drawingParser = null;
        // Points that received their own data label while the current series was being labelled; a
        // series-wide label skips them, and the list is emptied after it.
        app.model.NodeArray labeledPoints = new app.model.NodeArray();
        chart.ChartLabel labelstyle = null;
        chart.ChartElement axis = null;
        // Shape whose line and fill the next frame record targets; set by the chart, legend, plot
        // area and text records and consumed by the frame record.
        chart.ShapeStyle groupDataRow = null;
        // Alternates between the two drop bars: null selects the first bar, non-null the second.
        chart.ShapeStyle ptbAttachedLabel = null;
        chart.TextStyle textFrame = null;
        chart.RowFormat visualformat = null;
        app.draw.ColorStyle colorstyle = null;
        chart.MarkerStyle markerstyle = null;
        // Bounds that the next position record fills, or that the next object link copies into a
        // title or label.
        chart.Bounds position = null;
        app.draw.LineStyle linestyle = null;
        SeriesFormatState currentRow = null;
        // groupIndex comes from the chart format record and axisIndex from the axis parent record;
        // both survive end records.
        short groupIndex = 0;
        short axisIndex = 0;
        // Formats apply to the current series only
        boolean seriesMode = false;
        // Formats apply to every series that has none of its own
        boolean allSeriesMode = false;
        // Set by the sheet properties record; when true, an axis parent with index 0 points
        // position at the plot bounds.
        boolean autoPlotArea = false;
        // Cleared by a default text record so that text records stop creating labels; reset to
        // true by an end record.
        boolean textEnabled = true;
        boolean inDataTable = false;
        // Series text read outside a series, held for the next object link, which always clears
        // it.
        String pendingText = null;
        while (true) {
            // Record fields are consumed sequentially, so within each case the order and size of
            // read and skip calls must match the record layout.
            this.reader.readPlainRecord();
            switch (this.reader.opcode) {
                // Opcode 10 is the only normal exit from the loop.
                case 10:
                    return;
                // Hides the legend until a legend record shows it, then skips 8 bytes and reads
                // the maximum width and height. Only in the ready layout or with forceRedraw does
                // the next frame record target xAxisModel.
                case 4098: // chart
                    this.chartInfo.legendModel.setShown(false);
                    this.reader.skip(8);
                    this.chartInfo.maxWidth = this.reader.readInt();
                    this.chartInfo.maxHeight = this.reader.readInt();
                    if (!this.ready && !this.forceRedraw) {
                        continue;
                    }
                    groupDataRow = this.chartInfo.xAxisModel;
                    continue;
                case 4099: // series
                    // Each series record starts a fresh state and drops the previous one;
                    // currentRow is cleared again by opcodes 4165 and 4170.
                    currentRow = new SeriesFormatState(this, this);
                    continue;
                case 4102: { // data format
                    // Reads point index, series index and series number, then chooses a target.
                    // 65533 as the series number starts all-series mode with fresh styles attached
                    // to nothing. Any point index other than 65535 targets that point of the
                    // current series. Otherwise the series itself is the target.
                    int pointIndex = this.reader.readU16();
                    int seriesIndex = this.reader.readU16();
                    int seriesNumber = this.reader.readU16();
                    // The fresh style objects collect the following format records, which are then
                    // offered to every series through the IfUnset calls.
                    if (seriesNumber == 65533) {
                        seriesMode = false;
                        allSeriesMode = true;
                        colorstyle = new app.draw.ColorStyle();
                        linestyle = new app.draw.LineStyle();
                        markerstyle = new chart.MarkerStyle();
                        continue;
                    }
                    // Both modes are switched off, so point styles are written only into the point
                    // itself and are not propagated.
                    if (pointIndex != 65535) {
                        allSeriesMode = false;
                        seriesMode = false;
                        // Nulling every target makes the following format records read nothing and
                        // change nothing.
                        if (currentRow == null || currentRow.cellRef == null) {
                            colorstyle = null;
                            linestyle = null;
                            markerstyle = null;
                            continue;
                        }
                        chart.DataLabel2 pointItem = currentRow.cellRef.getPoint(pointIndex);
                        colorstyle = pointItem.style.fillStyle;
                        linestyle = pointItem.style.lineStyle;
                        markerstyle = pointItem.labelFormat;
                        continue;
                    }
                    // Series-wide target; seriesNumber selects the series in chartData, and
                    // seriesIndex is kept as rowIndex for findGroupByIndex in object links. With
                    // no current series the previous targets stay in effect.
                    if (currentRow != null) {
                        seriesMode = true;
                        allSeriesMode = false;
                        chart.Series seriesItem = this.chartData.getSeriesAt(seriesNumber);
                        currentRow.cellRef = seriesItem;
                        currentRow.rowIndex = seriesIndex;
                        colorstyle = seriesItem.format.fillStyle;
                        linestyle = seriesItem.format.lineStyle;
                        markerstyle = seriesItem.labels;
                    }
                    continue;
                }
                // Reads RGB, pattern, weight and flags, plus a palette index in the ready layout.
                // The whole record is ignored when no line target is selected.
                case 4103: // line format
                    if (linestyle != null) {
                        int rgb = this.readInt24();
                        int pattern = this.mapLineStyle(this.reader.readUnsignedShort());
                        int weight = this.mapRotation(this.reader.readUnsignedShort());
                        short flags = this.reader.readUnsignedShort();
                        int color;
                        // The ready layout supplies a palette index (outside 8..63 it becomes 0);
                        // otherwise the RGB value is matched to the nearest palette entry, with -1
                        // passed to nearestIndex.
                        if (this.ready) {
                            color = this.validOrDefault(this.reader.readUnsignedShort(), 0);
                        } else {
                            color = this.chartStyle.nearestIndex(rgb, -1);
                        }
                        // Flag bit 0 marks the line as automatic, and then pattern, colour and
                        // weight are not stored.
                        if ((flags & 1) != 0) {
                            linestyle.setAuto(true);
                        } else {
                            linestyle.setAll(pattern, color, weight, false);
                        }
                        // Series mode pushes the style to the whole current series; all-series
                        // mode offers it to each entry together with the current group index.
                        if (seriesMode && currentRow != null) {
                            currentRow.applyNumFormatToAll(linestyle);
                            continue;
                        }
                        if (allSeriesMode) {
                            int count = this.items.count;
                            for (int n = 0; n < count; n++) {
                                this.getItem(n).applyNumFormatIfUnset(linestyle, groupIndex);
                            }
                        }
                    }
                    continue;
                // Marker size defaults to 100 and is read from the record only in the ready
                // layout, along with foreground and background indices that default to 0 and 1.
                case 4105: // marker format
                    if (markerstyle != null) {
                        int foreground = this.readInt24();
                        int background = this.readInt24();
                        short markerType = this.reader.readUnsignedShort();
                        short flags = this.reader.readUnsignedShort();
                        int size = 100;
                        int foreColor;
                        int backColor;
                        if (this.ready) {
                            foreColor = this.validOrDefault(this.reader.readUnsignedShort(), 0);
                            backColor = this.validOrDefault(this.reader.readUnsignedShort(), 1);
                            size = this.reader.readInt();
                        } else {
                            foreColor = this.chartStyle.nearestIndex(foreground, -1);
                            backColor = this.chartStyle.nearestIndex(background, -1);
                        }
                        // Bit 0x10 removes the background colour and bit 0x20 the foreground
                        // colour, both as -1; bit 0 is passed to setStyle as its final flag.
                        if ((flags & 0x10) != 0) {
                            backColor = -1;
                        }
                        if ((flags & 0x20) != 0) {
                            foreColor = -1;
                        }
                        markerstyle.setStyle(foreColor, backColor, size, markerType, (flags & 1) != 0);
                        if (seriesMode && currentRow != null) {
                            currentRow.applyBorderToAll(markerstyle);
                            continue;
                        }
                        if (allSeriesMode) {
                            int count = this.items.count;
                            for (int n = 0; n < count; n++) {
                                this.getItem(n).applyBorderIfUnset(markerstyle, groupIndex);
                            }
                        }
                    }
                    continue;
                // Same shape as the line format, but the defaults for out-of-range indices are
                // reversed: foreground 1 and background 0.
                case 4106: // area format
                    if (colorstyle != null) {
                        int foreground = this.readInt24();
                        int background = this.readInt24();
                        short pattern = this.reader.readUnsignedShort();
                        short flags = this.reader.readUnsignedShort();
                        int foreColor;
                        int backColor;
                        if (this.ready) {
                            foreColor = this.validOrDefault(this.reader.readUnsignedShort(), 1);
                            backColor = this.validOrDefault(this.reader.readUnsignedShort(), 0);
                        } else {
                            foreColor = this.chartStyle.nearestIndex(foreground, -1);
                            backColor = this.chartStyle.nearestIndex(background, -1);
                        }
                        // Bit 0 marks the fill as automatic; otherwise pattern and both colours
                        // are stored.
                        if ((flags & 1) != 0) {
                            colorstyle.setAuto(true);
                        } else {
                            colorstyle.setStyleColors(pattern, foreColor, backColor, false);
                        }
                        // In the dirty layout foreground and background are exchanged after being
                        // set, whether or not the fill is automatic.
                        if (this.dirty) {
                            colorstyle.swapColors();
                        }
                        if (seriesMode && currentRow != null) {
                            currentRow.applyColorToAll(colorstyle);
                            continue;
                        }
                        if (allSeriesMode) {
                            int count = this.items.count;
                            for (int n = 0; n < count; n++) {
                                this.getItem(n).applyColorIfUnset(colorstyle, groupIndex);
                            }
                        }
                    }
                    continue;
                // The explosion value is read even when no mode is active, keeping the read order
                // intact, and is then applied in series mode or offered to every series.
                case 4107: { // pie format
                    short explosion = this.reader.readUnsignedShort();
                    if (seriesMode && currentRow != null) {
                        currentRow.applyCellTo(explosion);
                        continue;
                    }
                    if (allSeriesMode) {
                        int count = this.items.count;
                        for (int n = 0; n < count; n++) {
                            this.getItem(n).applyIndentIfUnset(explosion, groupIndex);
                        }
                    }
                    continue;
                }
                // The first matching bit wins, tested in the order 4, 1, 2, 0x10, 0x20 and giving
                // types 4, 1, 2, 3, 5; no bit gives 0. Example: flags 5 has bits 1 and 4, which
                // gives type 4.
                case 4108: { // attached label
                    short flags = this.reader.readUnsignedShort();
                    int labelType = 0;
                    if ((flags & 4) != 0) {
                        labelType = 4;
                    } else if ((flags & 1) != 0) {
                        labelType = 1;
                    } else if ((flags & 2) != 0) {
                        labelType = 2;
                    } else if ((flags & 0x10) != 0) {
                        labelType = 3;
                    } else if ((flags & 0x20) != 0) {
                        labelType = 5;
                    }
                    if (seriesMode && currentRow != null) {
                        currentRow.applyFontToAll((short) labelType);
                        continue;
                    }
                    if (allSeriesMode) {
                        int count = this.items.count;
                        for (int n = 0; n < count; n++) {
                            this.getItem(n).applyFontIfUnset((short) labelType, groupIndex);
                        }
                    }
                    continue;
                }
                // Skips 2 bytes, reads a one-byte length, then that many characters. Inside a
                // series the text becomes its name if it has none; otherwise it waits in
                // pendingText.
                case 4109: { // series text
                    this.reader.skip(2);
                    String formatText = this.reader.readString(this.reader.readUnsignedByte());
                    if (currentRow != null) {
                        currentRow.setNameIfEmpty(formatText);
                        continue;
                    }
                    pendingText = formatText;
                    continue;
                }
                // Skips 16 bytes; flag bit 0 sets hasMin. The group index read here is passed to
                // every later chart type and all-series application.
                case 4116: { // chart format
                    this.reader.skip(16);
                    short flags = this.reader.readUnsignedShort();
                    this.chartData.setHasMin((flags & 1) != 0);
                    groupIndex = this.reader.readUnsignedShort();
                    continue;
                }
                // Skipped inside a data table. Makes the legend the target for text, frame, font
                // and position records and shows it. When isAllFlagged holds, only the fit mode is
                // stored and the bounds are dropped.
                case 4117: // legend
                    if (!inDataTable) {
                        visualformat = this.chartInfo.legendModel;
                        groupDataRow = visualformat;
                        position = visualformat.outline;
                        visualformat.setShown(true);
                        int x = this.reader.readInt();
                        int y = this.reader.readInt();
                        int width = this.reader.readInt();
                        int height = this.reader.readInt();
                        short fitMode = (short) this.reader.readUnsignedByte();
                        if (this.chartInfo.isAllFlagged()) {
                            visualformat.setFitMode(fitMode);
                            continue;
                        }
                        visualformat.outline.setBounds(x, y, width, height);
                    }
                    continue;
                // Reads axis type and label rotation. Flag bit 0 selects chart type 4 instead of
                // 0, and bits 1 and 2 set bold and smoothed.
                case 4119: { // bar
                    this.chartData.setAxisType(this.reader.readUnsignedShort());
                    this.chartData.setLabelRotation(this.reader.readUnsignedShort());
                    short flags = this.reader.readUnsignedShort();
                    this.applyToItems((short) (((flags & 1) == 0) ? 0 : 4), groupIndex, axisIndex);
                    this.chartData.setBold((flags & 2) != 0);
                    this.chartData.setSmoothed((flags & 4) != 0);
                    continue;
                }
                // applyToItems reads nothing from the record, so calling it before reading the
                // flags leaves the read order intact.
                case 4120: { // line
                    this.applyToItems((short) 1, groupIndex, axisIndex);
                    short flags = this.reader.readUnsignedShort();
                    this.chartData.setBold((flags & 1) != 0);
                    this.chartData.setSmoothed((flags & 2) != 0);
                    continue;
                }
                // A donut hole of 0 means type 6; any other value means type 7, with the hole size
                // stored through setMarkerSize. Flags exist only in the ready layout, where bit 1
                // shows the legend line style.
                case 4121: { // pie
                    this.chartData.setLabelPosition(this.reader.readUnsignedShort());
                    short donutHole = this.reader.readUnsignedShort();
                    if (donutHole == 0) {
                        this.applyToItems((short) 6, groupIndex, axisIndex);
                    } else {
                        this.applyToItems((short) 7, groupIndex, axisIndex);
                        this.chartData.setMarkerSize(donutHole);
                    }
                    if (this.ready) {
                        short flags = this.reader.readUnsignedShort();
                        this.chartData.legendStyle.setVisible((flags & 2) != 0);
                    }
                    continue;
                }
                // In the dirty layout no second field is read and the type is 2; otherwise the
                // second field itself is used as the chart type.
                case 4122: { // area
                    short flags = this.reader.readUnsignedShort();
                    this.applyToItems(this.dirty ? (short) 2 : this.reader.readUnsignedShort(), groupIndex, axisIndex);
                    this.chartData.setBold((flags & 1) != 0);
                    this.chartData.setSmoothed((flags & 2) != 0);
                    continue;
                }
                // The ready layout reads an axis position, skips 2 bytes and uses bit 0 of the
                // next field to choose type 9 over 8; the other layout always uses 8 and reads
                // nothing.
                case 4123: // scatter
                    if (this.ready) {
                        this.chartData.setAxisPosition(this.reader.readUnsignedShort());
                        this.reader.skip(2);
                        this.applyToItems((short) (((this.reader.readUnsignedShort() & 1) == 0) ? 8 : 9), groupIndex, axisIndex);
                        continue;
                    }
                    this.applyToItems((short) 8, groupIndex, axisIndex);
                    continue;
                // Type 0 targets the frame line and type 1 the plot line, and both are made
                // visible. Type 3 targets the legend line only outside the dirty layout. Other
                // types keep the previous line target.
                case 4124: { // chart line
                    short lineType = this.reader.readUnsignedShort();
                    if (lineType == 0) {
                        this.chartData.frameStyle.setVisible(true);
                        linestyle = this.chartData.frameStyle.style;
                        continue;
                    }
                    if (lineType == 1) {
                        this.chartData.plotStyle.setVisible(true);
                        linestyle = this.chartData.plotStyle.style;
                        continue;
                    }
                    if (!this.dirty && lineType == 3) {
                        this.chartData.legendStyle.setVisible(true);
                        linestyle = this.chartData.legendStyle.style;
                    }
                    continue;
                }
                // Type 0 targets titleStyle only for axis group 0 and nothing otherwise. Type 1
                // targets the name for the current axis group, and outside the dirty layout, when
                // exactly 4 bytes remain, it also reads level and enabled. Other types clear the
                // target, so the records that follow skip their fields.
                case 4125: { // axis
                    short axisType = this.reader.readUnsignedShort();
                    this.reader.skip(16);
                    if (axisType == 0) {
                        axis = axisIndex != 0 ? null : this.chartData.titleStyle;
                        continue;
                    }
                    if (axisType == 1) {
                        axis = this.chartData.getName((int) axisIndex);
                        if (!this.dirty && this.reader.available() == 4) {
                            chart.LevelFormat valueAxis = (chart.LevelFormat) axis;
                            valueAxis.setLevel(this.reader.readUnsignedShort());
                            valueAxis.setEnabled(this.reader.readUnsignedShort() != 0);
                        }
                        continue;
                    }
                    axis = null;
                    continue;
                }
                // Reads three one-byte settings, skips 1, reads RGB, skips 16, then flags and, in
                // the ready layout, a palette index. Flag bit 0 forces colour 0. The two trailing
                // values are read only outside the dirty layout.
                case 4126: // tick
                    if (axis != null) {
                        axis.borderStyle.setType((short) this.reader.readUnsignedByte());
                        axis.shadowStyle.setType((short) this.reader.readUnsignedByte());
                        axis.borderStyle.setUnit((short) this.reader.readUnsignedByte());
                        this.reader.skip(1);
                        int rgb = this.readInt24();
                        this.reader.skip(16);
                        short flags = this.reader.readUnsignedShort();
                        int colorIndex = this.ready ? this.validOrDefault(this.reader.readUnsignedShort(), 0) : 0;
                        int color;
                        if ((flags & 1) != 0) {
                            color = 0;
                        } else {
                            color = this.ready ? colorIndex : this.chartStyle.nearestIndex(rgb, -1);
                        }
                        axis.setFontSize(color);
                        if (!this.dirty) {
                            this.reader.skip(2);
                            axis.borderStyle.setValue(this.reader.readInt());
                            axis.shadowStyle.setValue(this.reader.readInt());
                        }
                    }
                    continue;
                // Reads minimum, maximum, major unit, minor unit and one further value stored with
                // setValue. Any of the low four flag bits makes the scale automatic and leaves min
                // and max unset.
                case 4127: // value range
                    if (axis != null) {
                        axis.setKind((short) 1);
                        chart.LinearAxisScale scale = (chart.LinearAxisScale) axis.fillStyle;
                        double minimum = this.reader.readDouble();
                        double maximum = this.reader.readDouble();
                        double majorUnit = this.reader.readDouble();
                        double minorUnit = this.reader.readDouble();
                        scale.setValue(this.reader.readDouble());
                        short flags = this.reader.readUnsignedShort();
                        scale.setVisible((flags & 0x10) != 0);
                        scale.setLogScale((flags & 0x20) != 0);
                        scale.setCustomized((flags & 0x40) != 0);
                        scale.setValueFormat((flags & 0x80) != 0);
                        boolean autoScale = (flags & 0xf) != 0;
                        scale.setAuto(autoScale);
                        if (!autoScale) {
                            scale.setMin(minimum);
                            scale.setMax(maximum);
                            // Counts truncate, e.g. min 0, max 100, major 20 and minor 5 give 5
                            // ticks and 4 subdivisions. A zero divisor yields an infinite double,
                            // which the int cast turns into Integer.MAX_VALUE, or NaN, which
                            // becomes 0.
                            scale.setTickCount((int) ((maximum - minimum) / majorUnit));
                            scale.setSubdivisions((int) (majorUnit / minorUnit));
                        }
                    }
                    continue;
                // Marks the axis as kind 0 and fills its category scale with three counts; flag
                // bits 1 and 2 set value format and customized.
                case 4128: // category range
                    if (axis != null) {
                        axis.setKind((short) 0);
                        chart.CategoryGroupModel scale = (chart.CategoryGroupModel) axis.fillStyle;
                        scale.setCategoryValue(this.reader.readUnsignedShort());
                        scale.setMinGroups(this.reader.readUnsignedShort());
                        scale.setGroupCount(this.reader.readUnsignedShort());
                        short flags = this.reader.readUnsignedShort();
                        scale.setValueFormat((flags & 2) != 0);
                        scale.setCustomized((flags & 4) != 0);
                    }
                    continue;
                // Id 0 targets the axis line itself, 1 its fontStyle line and 2 its alignStyle
                // line. Id 3 targets both line and fill of the plot shape, but only on a kind 0
                // axis.
                case 4129: // axis line
                    if (axis != null) {
                        short lineId = this.reader.readUnsignedShort();
                        if (lineId == 0) {
                            linestyle = ((chart.ChartElement) axis).style;
                            continue;
                        }
                        if (lineId == 1) {
                            linestyle = axis.fontStyle.style;
                            continue;
                        }
                        if (lineId == 2) {
                            linestyle = axis.alignStyle.style;
                            continue;
                        }
                        if (lineId == 3 && axis != null && axis.getKind() == 0) {
                            linestyle = this.chartData.shapeStyle.lineStyle;
                            colorstyle = this.chartData.shapeStyle.fillStyle;
                        }
                    }
                    continue;
                // Turns off label creation by text records until the next end record; a value of 2
                // sends the following text and font records to xAxisModel.
                case 4132: // default text
                    textEnabled = false;
                    if (this.reader.readUnsignedShort() == 2) {
                        textFrame = this.chartInfo.xAxisModel;
                    }
                    continue;
                // Reads alignment bytes, skips 2, reads RGB, skips 16, then flags and, in the
                // ready layout, a palette index; bit 0 forces colour 0. The legend takes the
                // colour first, then the default-text frame; only when neither is selected does a
                // new label get created.
                case 4133: { // text
                    short horizontal = (short) this.reader.readUnsignedByte();
                    short vertical = (short) this.reader.readUnsignedByte();
                    this.reader.skip(2);
                    int rgb = this.readInt24();
                    this.reader.skip(16);
                    short fontFlags = this.reader.readUnsignedShort();
                    int colorIndex = this.ready ? this.validOrDefault(this.reader.readUnsignedShort(), 0) : 0;
                    int color;
                    if ((fontFlags & 1) != 0) {
                        color = 0;
                    } else {
                        color = this.ready ? colorIndex : this.chartStyle.nearestIndex(rgb, -1);
                    }
                    if (visualformat != null) {
                        visualformat.setFontSetIndex(color);
                        continue;
                    }
                    if (textFrame != null) {
                        textFrame.setFontSetIndex(color);
                        continue;
                    }
                    if (textEnabled) {
                        // The new label is also the target of the next frame record and of the
                        // next object link.
                        groupDataRow = labelstyle = this.getAxes();
                        // Bit 0x40 keeps the label's own position. Outside the ready layout the
                        // fourth test always holds, because bit 4 was already found clear, so
                        // position 5 is reachable only in the ready layout.
                        if ((fontFlags & 0x40) == 0) {
                            int labelPos = 0;
                            if ((fontFlags & 0x800) != 0) {
                                labelPos = 4;
                            } else if ((fontFlags & 0x1000) != 0) {
                                labelPos = 2;
                            } else if ((fontFlags & 4) != 0) {
                                labelPos = 1;
                            } else if (this.ready ? (fontFlags & 0x4000) != 0 : (fontFlags & 4) == 0) {
                                labelPos = 3;
                            } else if ((fontFlags & 0x2000) != 0) {
                                labelPos = 5;
                            }
                            labelstyle.position = (short) labelPos;
                        }
                        labelstyle.horizontalAlign = horizontal;
                        labelstyle.verticalAlign = vertical;
                        labelstyle.setFontSetIndex(color);
                        if (this.ready) {
                            // Only the low four bits are kept, and values 10 to 15 fall back to 0.
                            short labelType = (short) (this.reader.readUnsignedShort() & 0xf);
                            if (labelType < 0 || labelType > 9) {
                                labelType = 0;
                            }
                            labelstyle.colIndex = labelType;
                        }
                    }
                    continue;
                }
                // Goes to the first selected target in the order axis, legend, default-text frame,
                // label.
                case 4134: { // font index
                    short fontIndex = this.reader.readUnsignedShort();
                    if (axis != null) {
                        axis.setFontIndex(fontIndex);
                        continue;
                    }
                    if (visualformat != null) {
                        visualformat.setFontIndex(fontIndex);
                        continue;
                    }
                    if (textFrame != null) {
                        textFrame.setFontIndex(fontIndex);
                        continue;
                    }
                    if (labelstyle != null) {
                        labelstyle.setFontIndex(fontIndex);
                    }
                    continue;
                }
                // Link 1 copies the current label, bounds and pending text into the chart title, 2
                // names the current axis and 3 names titleStyle from the pending text. Link 4
                // attaches the label to one point or to a whole series. Every link type then
                // clears pending text, label and bounds.
                case 4135: { // object link
                    short linkType = this.reader.readUnsignedShort();
                    if (linkType == 1) {
                        chart.TextElement rowFormat = this.chartInfo.yAxisModel;
                        rowFormat.copy(labelstyle);
                        if (position != null) {
                            rowFormat.outline.copyFrom(position);
                        }
                        if (pendingText != null) {
                            rowFormat.setText(pendingText);
                        }
                    } else if (linkType == 2 && pendingText != null) {
                        this.chartData.getName((int) axisIndex).setFontName(pendingText);
                    } else if (linkType == 3 && pendingText != null) {
                        this.chartData.titleStyle.setFontName(pendingText);
                    } else if (linkType == 4 && textEnabled) {
                        int groupRef = this.reader.readU16();
                        int pointIndex = this.reader.readU16();
                        // A specific point gets the label, bounds and text and is remembered in
                        // labeledPoints so that a later series-wide label for the same series
                        // leaves it alone.
                        if (pointIndex != 65535) {
                            chart.Series seriesItem = this.findGroupByIndex(groupRef);
                            if (seriesItem != null) {
                                chart.DataLabel2 pointItem = seriesItem.getPoint(pointIndex);
                                chart.ChartLabel labelStyle = pointItem.formatSettings;
                                labelStyle.copy(labelstyle);
                                if (position != null) {
                                    labelStyle.outline.copyFrom(position);
                                }
                                if (pendingText != null) {
                                    labelStyle.setText(pendingText, false);
                                }
                                labeledPoints.add(pointItem);
                            }
                        } else {
                            // Series-wide label: copies it to the series group and to each of its
                            // points not already labelled individually, e.g. with point 2 labelled
                            // earlier, points 0, 1 and 3 receive the copy.
                            chart.Series seriesItem = this.findGroupByIndex(groupRef);
                            if (seriesItem != null) {
                                seriesItem.group.copy(labelstyle);
                                int count = seriesItem.count;
                                for (int i3 = 0; i3 < count; i3++) {
                                    chart.DataLabel2 pointItem = seriesItem.getPoint(i3);
                                    // Points that got their own label keep it
                                    if (labeledPoints.indexOf(pointItem) == -1) {
                                        pointItem.formatSettings.copy(labelstyle);
                                    }
                                }
                                // Emptied only when the series was found, so the next series
                                // starts with no remembered points.
                                labeledPoints.resize(0, false);
                            }
                        }
                    }
                    pendingText = null;
                    labelstyle = null;
                    position = null;
                    continue;
                }
                // Hands the pending shape's line and fill to the next line and area format
                // records, and only once.
                case 4146: // frame
                    if (groupDataRow != null) {
                        linestyle = groupDataRow.lineStyle;
                        colorstyle = groupDataRow.fillStyle;
                        groupDataRow = null;
                    }
                    continue;
                // Resets the format targets and modes. groupDataRow, labelstyle, position,
                // pendingText, currentRow and both indices survive the reset.
                case 4148: // end
                    axis = null;
                    colorstyle = null;
                    textFrame = null;
                    visualformat = null;
                    markerstyle = null;
                    linestyle = null;
                    textEnabled = true;
                    inDataTable = false;
                    allSeriesMode = false;
                    seriesMode = false;
                    continue;
                case 4149: // plot area
                    groupDataRow = this.chartData.shapeStyle;
                    continue;
                // The first drop bar record targets xAxis; the second targets yAxis and clears the
                // toggle, so a third would target xAxis again.
                case 4157: // drop bar: first the up bar, then the down bar
                    this.chartData.setStacked(true);
                    this.chartData.setLabelRotation(this.reader.readUnsignedShort());
                    ptbAttachedLabel = ptbAttachedLabel != null ? this.chartData.yAxis : this.chartData.xAxis;
                    colorstyle = ptbAttachedLabel.fillStyle;
                    linestyle = ptbAttachedLabel.lineStyle;
                    if (ptbAttachedLabel == this.chartData.yAxis) {
                        ptbAttachedLabel = null;
                    }
                    continue;
                // Opcode 4158 gives chart type 1.
                case 4158:
                    this.applyToItems((short) 1, groupIndex, axisIndex);
                    continue;
                // Opcodes 4159 and 4160 both give chart type 2.
                case 4159:
                case 4160:
                    this.applyToItems((short) 2, groupIndex, axisIndex);
                    continue;
                // Sets the axis group used by chart types, axis names and object links.
                case 4161: // axis parent
                    axisIndex = this.reader.readUnsignedShort();
                    if (axisIndex == 0 && autoPlotArea) {
                        position = this.chartData.bounds;
                    }
                    continue;
                // The auto plot area bit is 0x10 in the ready layout and 8 otherwise. In the dirty
                // layout the series are rebuilt and empty ones removed at this point.
                case 4164: { // sheet properties
                    short flags = this.reader.readUnsignedShort();
                    autoPlotArea = (this.ready) ? (flags & 0x10) != 0 : (flags & 8) != 0;
                    if (this.dirty) {
                        this.chartData.rebuildSeries();
                        this.chart.removeEmptySeries();
                    }
                    continue;
                }
                // Applies the chart group to the current series and ends it, so later format
                // records for a series need a new series record.
                case 4165: { // series to chart group
                    short chartGroup = this.reader.readUnsignedShort();
                    if (currentRow != null) {
                        currentRow.applyStyleAt(chartGroup);
                    }
                    currentRow = null;
                    continue;
                }
                // Sets how many axis groups the chart data holds.
                case 4166: // axes used
                    this.chartData.setNameCount((int) this.reader.readUnsignedShort());
                    continue;
                // Ends the current series without applying a chart group.
                case 4170:
                    currentRow = null;
                    continue;
                // Stores the axis type and turns the axis visible flag off.
                case 4174: // number format
                    if (axis != null) {
                        axis.type = this.reader.readShort();
                        axis.visible = false;
                    }
                    continue;
                // Skips the first field. Plot bounds get all four values and turn off
                // setAllVisible. Legend bounds take only the size, plus a vertical flag when the
                // mode is 2. With neither selected and a non-zero origin, a new helper bounds is
                // filled and stays selected for the next object link; every other case clears
                // position.
                case 4175: { // position
                    this.reader.readUnsignedShort();
                    short bottomRightMode = this.reader.readUnsignedShort();
                    int x = this.reader.readInt();
                    int y = this.reader.readInt();
                    int width = this.reader.readInt();
                    int height = this.reader.readInt();
                    if (position == this.chartData.bounds) {
                        this.chartInfo.setAllVisible(false);
                        position.setBounds(x, y, width, height);
                    } else if (visualformat != null && position == visualformat.outline) {
                        position.setVertical(bottomRightMode == 2);
                        visualformat.widthPt = width;
                        visualformat.heightPt = height;
                    } else if (visualformat == null && (x != 0 || y != 0)) {
                        position = this.getDataHelper();
                        position.setBoth(false);
                        position.setBounds(x, y, width, height);
                        continue;
                    }
                    position = null;
                    continue;
                }
                // Reads a link id byte, skips a byte and reads flags. Inside a series it skips a
                // 16-bit field and stores a formula under the link id. Outside a series it gives
                // the current label a row index, with flag bit 0 clear meaning visible.
                case 4177: { // linked data reference
                    int linkId = this.reader.readUnsignedByte();
                    this.reader.readUnsignedByte();
                    short flags = this.reader.readUnsignedShort();
                    if (currentRow != null) {
                        this.reader.readU16();
                        // The biff8 layout holds a formula reference; the other layout holds a
                        // length, then formula bytes parsed against the sheet's book starting at
                        // the current read position.
                        if (this.reader.biff8) {
                            currentRow.sheetRef.setFormula(linkId, this.reader.readFormulaRef());
                            continue;
                        }
                        int formulaLength = this.reader.readU16();
                        currentRow.sheetRef.setFormula(linkId, this.reader.readFormulaData(this.chart.getSheet().book, 0, 0, this.reader.readPos, formulaLength, this.reader.available(), 0));
                        continue;
                    }
                    if (labelstyle != null) {
                        labelstyle.rowIndex = this.reader.readShort();
                        labelstyle.visibleFlag = (flags & 1) == 0;
                    }
                    continue;
                }
                // Used only in series mode with a series selected; skips 2 bytes and, outside the
                // dirty layout, sets highlighted from flag bit 0.
                case 4189: // series format
                    if (seriesMode && currentRow != null && currentRow.cellRef != null) {
                        this.reader.skip(2);
                        if (!this.dirty) {
                            short flags = this.reader.readUnsignedShort();
                            currentRow.cellRef.setHighlighted((flags & 1) != 0);
                        }
                    }
                    continue;
                // Opcode 4193 gives chart type 6.
                case 4193:
                    this.applyToItems((short) 6, groupIndex, axisIndex);
                    continue;
                // Makes legend records skip until the next end record.
                case 4195: // data table
                    inDataTable = true;
                    continue;
                // Parses the drawing data into the current fill target, then spreads it like an
                // area format; with no fill target the record is ignored.
                case 4198: // drawing fill
                    if (colorstyle != null) {
                        if (drawingParser == null) {
                            drawingParser = new DrawingParser(this.reader);
                        }
                        drawingParser.parse();
                        drawingParser.writeFill(colorstyle, true);
                        if (seriesMode && currentRow != null) {
                            currentRow.applyColorToAll(colorstyle);
                            continue;
                        }
                        if (allSeriesMode) {
                            int count = this.items.count;
                            for (int n = 0; n < count; n++) {
                                this.getItem(n).applyColorIfUnset(colorstyle, groupIndex);
                            }
                        }
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Must run before readRecords, which reads the flags set here, fills items and relies on
     * lastIndex starting at -1.
     */
    ChartBiffParser(GRChart grChart, BiffSheetReader sheetReader, boolean chartFlag) {
        super(grChart, chartFlag);
        this.reader = sheetReader;
        // ready follows the reader's wide flag and switches every record to its wider layout.
        this.ready = sheetReader.wide;
        // dirty is set for BIFF versions 4 and 11 and enables the code remapping and the shortened
        // record layouts.
        this.dirty = (sheetReader.biffVersion == 4 || sheetReader.biffVersion == 11);
        this.items = new app.model.NodeArray();
        this.lastIndex = -1;
    }

    // Reads a 24-bit RGB value stored in a 4-byte field.
    private int readInt24() throws IOException {
        // Takes the first three bytes of the 4-byte field as high, middle and low, e.g. 0x12 0x34
        // 0x56 gives 0x123456; the fourth byte is passed over when readPos advances by 4.
        byte[] data = reader.buffer;
        int pos = reader.readPos;
        reader.ensure(4);
        int b1 = data[pos] & 255;
        int b2 = data[pos + 1] & 255;
        int b3 = data[pos + 2] & 255;

        int val = (b1 << 16) | (b2 << 8) | b3;
        reader.readPos += 4;
        return val;
    }
}
