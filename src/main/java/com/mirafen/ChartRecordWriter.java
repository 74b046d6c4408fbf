/*
 * Serializes a chart model into a sequence of binary records through a DataWriter, with writeChart
 * as the entry point that emits the begin record, frame, per-series data, axis groups, labels and
 * closing records in a fixed order. Most records are opened with writeHeader, filled field by
 * field and closed with flushRecord, and nested blocks sit between empty 4147 and 4148 records.
 * The inherited flags ready and dirty, set once in the constructor from the writer, decide which
 * fields appear. Ready adds color indices and extra trailing fields. Dirty selects a compatibility
 * layout that remaps line and fill codes, swaps colored fill colors and caps axis groups at two.
 * Shared state such as seriesWriters, reverseOrder and the rect from getViewRect carries between
 * calls, so the call order inside writeChart matters.
 */
package com.mirafen;

import chart.Bounds;
import chart.CategoryGroupModel;
import chart.ChartElement;
import chart.ChartLabel;
import chart.DataLabel2;
import chart.FormattedCell;
import chart.LevelFormat;
import chart.LinearAxisScale;
import chart.MarkerStyle;
import chart.RowFormat;
import chart.Series;
import chart.SeriesView;
import chart.ShapeStyle;
import chart.TextElement;
import chart.TextStyle;
import app.draw.Box;
import app.draw.ColorStyle;
import app.draw.LineStyle;
import java.io.IOException;
import app.model.NodeArray;

class ChartRecordWriter extends ChartContext
{
    /**
     * Destination for every record; its wide, biffVersion, biff8 and streaming fields steer which
     * layout this class produces.
     */
    DataWriter writer;
    /**
     * Set to true after the title element of group 0 is written; from then on an element of kind 0
     * writes its reversed flag inverted relative to its value-format setting.
     */
    boolean reverseOrder;
    boolean showLabels;
    /**
     * FormatRecordWriter entries filled by addMissingSeries; a writer's position in this list is
     * the value passed to its write call and the value returned by findSeriesIndex.
     */
    NodeArray seriesWriters;
    
    /**
     * Passes false to ChartContext, copies the writer's wide flag into ready and sets dirty for
     * biffVersion 4 or 11, then calls validateChart before anything is written.
     */
    ChartRecordWriter(final GRChart gr, final DataWriter writer) {
        super(gr, false);
        this.seriesWriters = new NodeArray();
        this.writer = writer;
        this.ready = writer.wide;
        this.dirty = (writer.biffVersion == 4 || writer.biffVersion == 11);
        this.chartInfo.validateChart();
    }
    
    // Adds a writer for every series that has none yet.
    private final void addMissingSeries() {
        // Each series index is checked against every existing writer through matches, and a
        // FormatRecordWriter is appended only when none matches, so calling this again adds
        // nothing for series that are already matched.
        final int seriesCount = this.chartData.countPoints();
        for (int i = 0; i < seriesCount; ++i) {
            boolean found = false;
            final Series series = this.chartData.getSeriesValues(i);
            for (int count = this.seriesWriters.count, j = 0; j < count; ++j) {
                if (this.seriesAt(j).matches(series)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.seriesWriters.add(new FormatRecordWriter(this, this, series));
            }
        }
    }
    
    /**
     * Returns null for an index at or past count instead of throwing; every loop in this class
     * stays below count, so those callers always receive a writer.
     */
    private final FormatRecordWriter seriesAt(final int n) {
        final NodeArray seriesWriters = this.seriesWriters;
        FormatRecordWriter se = null;
        if (n < seriesWriters.count) {
            se = (FormatRecordWriter)seriesWriters.items[n];
        }
        return se;
    }
    
    /**
     * Picks the first writer whose indexOf finds the series; with writers A and B and the series
     * only in B, it returns 1. When no writer holds the series the result is 0, the same as a
     * match in the first writer.
     */
    private final int findSeriesIndex(final Series series) {
        int index = 0;
        for (int count = this.seriesWriters.count, i = 0; i < count; ++i) {
            if (this.seriesAt(i).indexOf(series) != -1) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Converts a color value into the short index written in ready mode by delegating to the
     * writer's clampIndex, with a fallback chosen per field by the caller (64, 65 or 77 in this
     * class).
     */
    private final int toUnits(final int color, final int fallback) {
        return this.writer.clampIndex(color, fallback);
    }
    
    /**
     * In dirty mode remaps a line style code onto the smaller compatibility set: 1 gives 0, 2
     * gives 2, 4 gives 1, 5 gives 3, 255 gives 5, and 3 or 6 to 9 give 4. Any other code is
     * returned unchanged, and so is every code when dirty is false; for example, 7 becomes 4 only
     * in dirty mode.
     */
    private final int mapChartType(final int style) {
        if (this.dirty) {
            switch (style) {
                case 1: {
                    return 0;
                }
                case 2: {
                    return 2;
                }
                case 3:
                case 6:
                case 7:
                case 8:
                case 9: {
                    return 4;
                }
                case 4: {
                    return 1;
                }
                case 5: {
                    return 3;
                }
                case 255: {
                    return 5;
                }
            }
        }
        return style;
    }
    
    /**
     * In dirty mode buckets a line weight into four levels: below 20 gives -1, 20 to 39 gives 0,
     * 40 to 59 gives 1, and 60 or more gives 2. For example, weight 45 writes 1. Outside dirty
     * mode the weight is written unchanged.
     */
    private final int mapAxisType(final int weight) {
        if (this.dirty) {
            if (weight < 20) {
                return -1;
            }
            if (weight < 40) {
                return 0;
            }
            return (weight < 60) ? 1 : 2;
        }
        else {
            return weight;
        }
    }
    
    /**
     * In dirty mode a pattern fill collapses to 1, and a colored fill with a style above 18
     * collapses to 13. Every other case writes the raw style, so a colored non-pattern style 25
     * becomes 13 while style 18 stays 18.
     */
    private final int mapFillType(final ColorStyle colorStyle) {
        final int style = colorStyle.getStyle();
        if (this.dirty) {
            if (colorStyle.isPattern()) {
                return 1;
            }
            if (colorStyle.isColored() && style > 18) {
                return 13;
            }
        }
        return style;
    }
    
    /**
     * Clears the writer's streaming flag only for the length of the flush and restores it in
     * finally, so an IOException cannot leave it cleared. writeBeginRecord reads streaming before
     * its flush, so it still sees the caller's value.
     */
    final void flushRecord() throws IOException {
        final boolean embedded = this.writer.streaming;
        this.writer.streaming = false;
        try {
            this.writer.flushRecord();
        }
        finally {
            this.writer.streaming = embedded;
        }
    }
    
    /**
     * Writes record 4177 with the id, the link type, the custom flag and the format index, then
     * the formula. A biff8 writer emits an XI index. Other writers write the encryptRange result
     * as a short and flush the encryption buffer before the record is closed.
     */
    private final void writeAxisTitle(final int id, final int linkType, final boolean custom, final int formatIndex, final CellPainter formula) throws IOException {
        this.writer.writeHeader((short)4177);
        this.writer.writeByte((byte)id);
        this.writer.writeByte((byte)linkType);
        this.writer.writeShort((short)(custom ? 1 : 0));
        this.writer.writeShort((short)formatIndex);
        if (this.writer.biff8) {
            this.writer.writeXIIndex(formula);
        }
        else {
            this.writer.writeShort((short)this.writer.encryptRange(formula, 0, 0, 0));
            this.writer.flushEncryptBuffer();
        }
        this.flushRecord();
    }
    
    /**
     * Writes fill record 4106 with two colors, the fill type from mapFillType, bit 0 for auto and,
     * in ready mode, the two color indices with fallbacks 65 and 64. In dirty mode a colored fill
     * has its fill and pattern colors swapped first, and the ready-mode indices follow the swapped
     * order.
     */
    private final void writeTextFormat(final ColorStyle colorStyle) throws IOException {
        this.writer.writeHeader((short)4106);
        int foreground = colorStyle.getFillColor();
        int background = colorStyle.getPatternColor();
        if (this.dirty && colorStyle.isColored()) {
            final int swap = foreground;
            foreground = background;
            background = swap;
        }
        this.writeColor(foreground);
        this.writeColor(background);
        this.writer.writeShort((short)this.mapFillType(colorStyle));
        short flags = 0;
        if (colorStyle.isAuto()) {
            flags |= 0x1;
        }
        this.writer.writeShort(flags);
        if (this.ready) {
            this.writer.writeShort((short)this.toUnits(foreground, 65));
            this.writer.writeShort((short)this.toUnits(background, 64));
        }
        this.flushRecord();
    }
    
    /**
     * Position 0 writes no record. Positions 1 to 4 set bits 0x1, 0x2, 0x10 and 0x4 in that order.
     * Position 5 sets 0x20 only in ready mode, and position 5 without ready, or any other value,
     * writes the record with zero flags.
     */
    private final void writeMarkerFormat(final short position) throws IOException {
        if (position != 0) {
            this.writer.writeHeader((short)4108);
            short flags = 0;
            switch (position) {
                case 1: {
                    flags |= 0x1;
                    break;
                }
                case 2: {
                    flags |= 0x2;
                    break;
                }
                case 3: {
                    flags |= 0x10;
                    break;
                }
                case 4: {
                    flags |= 0x4;
                    break;
                }
                case 5: {
                    if (this.ready) {
                        flags |= 0x20;
                        break;
                    }
                    break;
                }
            }
            this.writer.writeShort(flags);
            this.flushRecord();
        }
    }
    
    /**
     * Writes one axis element: the element record with its kind, then a bracketed block holding a
     * scale record (linear when isBold is true, category otherwise), an optional type record, a
     * border and color record, a font index record and up to three line sub-records. After the
     * block is closed, a text object follows when the element has a font name.
     */
    private final void writeElement(final ChartElement chartElement) throws IOException {
        this.writer.writeHeader((short)4125);
        final short kind = chartElement.getKind();
        this.writer.writeShort(kind);
        this.writer.writePadding(16);
        // Only the non-dirty layout carries the level and enabled shorts, and only kind 1 takes
        // them; the cast relies on kind 1 elements being LevelFormat instances.
        if (!this.dirty && kind == 1) {
            final LevelFormat levelFormat = (LevelFormat)chartElement;
            this.writer.writeShort(levelFormat.getLevel());
            this.writer.writeShort((short)(levelFormat.isEnabled() ? 1 : 0));
        }
        this.flushRecord();
        // Opens the element's nested block; the matching 4148 is written after the line
        // sub-records and before the optional text object.
        this.writeEmptyRecord((short)4147);
        final FormattedCell fillStyle = chartElement.fillStyle;
        final boolean valueFormat = fillStyle.isValueFormat();
        final boolean customized = fillStyle.isCustomized();
        // Starts from the value-format flag. Once reverseOrder is set, an element of kind 0 writes
        // the opposite, so valueFormat true becomes reversed false.
        boolean reversed = valueFormat;
        if (this.reverseOrder && kind == 0) {
            reversed = !valueFormat;
        }
        if (chartElement.isBold()) {
            this.writer.writeHeader((short)4127);
            final LinearAxisScale linearAxisScale = (LinearAxisScale)fillStyle;
            short flags = 0;
            // An auto scale writes 32 padding bytes where min, max, major unit and minor unit
            // would go, and sets the four low flag bits (0xF).
            if (linearAxisScale.isAuto()) {
                this.writer.writePadding(32);
                flags |= 0xF;
            }
            else {
                final double min = linearAxisScale.getMin();
                final double max = linearAxisScale.getMax();
                // The major unit splits the range into getCount steps, and the minor unit splits
                // each step by getSubdivisions. For example, min 0, max 100, count 5 and
                // subdivisions 4 give a major unit of 20 and a minor unit of 5. Because this is
                // double division, a zero divisor yields infinity or NaN and does not throw.
                final double majorUnit = (max - min) / linearAxisScale.getCount();
                final double minorUnit = majorUnit / linearAxisScale.getSubdivisions();
                this.writer.writeDouble(min);
                this.writer.writeDouble(max);
                this.writer.writeDouble(majorUnit);
                this.writer.writeDouble(minorUnit);
            }
            // A visible scale writes 8 padding bytes and flag 0x10 where the getValue double would
            // otherwise go.
            if (linearAxisScale.isVisible()) {
                this.writer.writePadding(8);
                flags |= 0x10;
            }
            else {
                this.writer.writeDouble(linearAxisScale.getValue());
            }
            if (linearAxisScale.isLogScale()) {
                flags |= 0x20;
            }
            if (customized) {
                flags |= 0x40;
            }
            if (reversed) {
                flags |= 0x80;
            }
            this.writer.writeShort(flags);
            this.flushRecord();
        }
        else {
            this.writer.writeHeader((short)4128);
            final CategoryGroupModel categoryGroupModel = (CategoryGroupModel)fillStyle;
            this.writer.writeShort((short)categoryGroupModel.getCategoryValue());
            this.writer.writeShort((short)categoryGroupModel.getMinGroups());
            this.writer.writeShort((short)categoryGroupModel.getGroupCount());
            // Bit 0 is always set in this record; reversed adds 0x2 and customized adds 0x4, so
            // both together give 7.
            short flags = 1;
            if (reversed) {
                flags |= 0x2;
            }
            if (customized) {
                flags |= 0x4;
            }
            this.writer.writeShort(flags);
            this.flushRecord();
        }
        // Only hidden elements get record 4174, which carries the element type.
        if (!chartElement.visible) {
            this.writer.writeHeader((short)4174);
            this.writer.writeShort((short)chartElement.type);
            this.flushRecord();
        }
        // Packs the border type, shadow type, border unit, a constant 1, the color resolved from
        // getFontSize and 16 padding bytes. The flags are 34, plus bit 0 when that value is 0.
        this.writer.writeHeader((short)4126);
        this.writer.writeByte((byte)chartElement.borderStyle.getType());
        this.writer.writeByte((byte)chartElement.shadowStyle.getType());
        this.writer.writeByte((byte)chartElement.borderStyle.getUnit());
        this.writer.writeByte((byte)1);
        final int fontIndex = chartElement.getFontIndex();
        final int fontSize = chartElement.getFontSize();
        this.writeColor(fontSize);
        this.writer.writePadding(16);
        short tickFlags = 34;
        if (fontSize == 0) {
            tickFlags |= 0x1;
        }
        this.writer.writeShort(tickFlags);
        // Ready mode appends the color index (fallback 77) and a zero short; the non-dirty ready
        // layout also appends the raw border and shadow values as ints.
        if (this.ready) {
            this.writer.writeShort((short)this.toUnits(fontSize, 77));
            this.writer.writeShort((short)0);
            if (!this.dirty) {
                this.writer.writeInt(chartElement.borderStyle.getValue());
                this.writer.writeInt(chartElement.shadowStyle.getValue());
            }
        }
        this.flushRecord();
        // Passing true lets writeAxisIndex skip the font index record when both indices equal
        // those of the x-axis model.
        this.writeAxisIndex(fontIndex, fontSize, true);
        // Up to three 4129 sub-records follow, with ids 0, 1 and 2, each written only when its
        // style is not the default; only id 0 passes the underline state as its line flag.
        if (!chartElement.style.isAuto()) {
            this.writeSubRecord((short)4129, 0, chartElement.style, chartElement.isUnderlined());
        }
        if (!chartElement.fontStyle.isDefaultStyle()) {
            this.writeSubRecord((short)4129, 1, chartElement.fontStyle.style, false);
        }
        if (!chartElement.alignStyle.isDefaultStyle()) {
            this.writeSubRecord((short)4129, 2, chartElement.alignStyle.style, false);
        }
        this.writeEmptyRecord((short)4148);
        // The shared view from getChartView has its font indices overwritten before use. The text
        // type is 3 for kind 0 and 2 for any other kind.
        if (chartElement.hasFontName()) {
            final TextStyle chartView = this.getChartView();
            chartView.setFontIndex(fontIndex);
            chartView.setFontSetIndex(fontSize);
            int textType;
            if (kind != 0) {
                textType = 2;
            }
            else {
                textType = 3;
            }
            this.writeTextObject(chartView, this.getViewRect(), true, chartElement.getFontName(), textType, 0, 0);
        }
    }
    
    // Writes the record that opens the chart stream.
    private final void writeBeginRecord() throws IOException {
        // Embedded is true only when dirty is false and the writer is streaming. In ready mode the
        // record holds fixed ints, and the middle two are left out when embedded. Otherwise the
        // record copies the first 4 or 8 bytes of ChartContext.sealedBytes.
        boolean embedded;
        if (!this.dirty && this.writer.streaming) {
            embedded = true;
        }
        else {
            embedded = false;
        }
        this.writer.writeHeader((short)2057);
        if (this.ready) {
            this.writer.writeInt(2098688);
            if (!embedded) {
                this.writer.writeInt(130813371);
                this.writer.writeInt(0);
            }
            this.writer.writeInt(6);
        }
        else {
            this.writer.writeBytes(ChartContext.sealedBytes, embedded ? 4 : 8);
        }
        this.flushRecord();
    }
    
    /**
     * The order of the calls below is the order of records in the stream, so moving a step changes
     * the output. In non-ready mode the sheet is serialized right after the begin record.
     */
    final void writeChart() throws IOException {
        this.writeBeginRecord();
        if (!this.ready) {
            this.writer.getSerializer().writeTo(this.chart.getSheet(), this.writer);
        }
        // Frame record: an origin of 0, 0 followed by the chart's maxWidth and maxHeight.
        this.writer.writeHeader((short)4098);
        this.writer.writeInt(0);
        this.writer.writeInt(0);
        this.writer.writeInt(this.chartInfo.maxWidth);
        this.writer.writeInt(this.chartInfo.maxHeight);
        this.flushRecord();
        this.writeEmptyRecord((short)4147);
        // The x-axis model gets a shape block only when it is not blank.
        if (!this.chartInfo.xAxisModel.isBlank()) {
            this.writeSeriesAxis(this.chartInfo.xAxisModel, true);
        }
        // Series writers must exist before writeSeriesData, whose findSeriesIndex reads
        // seriesWriters, and before the group loop, which writes each writer.
        this.addMissingSeries();
        this.writeSeriesData();
        this.writer.writeHeader((short)4164);
        final int axisGroupCount = this.chartData.nameCount();
        final Bounds plotBounds = this.chartData.bounds;
        short flags = 0;
        // Bit 0 is set when nameCount exceeds 1 or the chart type is not 0; 0x18 is added when
        // isAllFlagged returns false.
        if (axisGroupCount > 1 || this.chartInfo.getChartType() != 0) {
            flags |= 0x1;
        }
        if (!this.chartInfo.isAllFlagged()) {
            flags |= 0x18;
        }
        this.writer.writeShort(flags);
        this.writer.writeShort((short)0);
        this.flushRecord();
        // Ready mode adds data-format block 2, and dirty ready mode also adds block 3. Each block
        // is followed by a simple text object for the x-axis model.
        if (this.ready) {
            this.writeDataFormat(2);
            if (this.dirty) {
                this.writeDataFormat(3);
            }
        }
        this.writer.writeHeader((short)4166);
        // The compatibility format holds at most two axis groups.
        final int groupCount = this.dirty ? Math.min(axisGroupCount, 2) : axisGroupCount;
        this.writer.writeShort((short)groupCount);
        this.flushRecord();
        // Each group writes a bounds record and then its block, and every group reuses the plot
        // bounds. The title element is written for every group in dirty mode but only for group 0
        // otherwise. Group 0 anchors to plotBounds and later groups anchor to the view rect.
        for (int i = 0; i < groupCount; ++i) {
            this.writer.writeHeader((short)4161);
            this.writer.writeShort((short)i);
            this.writer.writeInt(plotBounds.x);
            this.writer.writeInt(plotBounds.y);
            this.writer.writeInt(plotBounds.width);
            this.writer.writeInt(plotBounds.height);
            this.flushRecord();
            this.writeEmptyRecord((short)4147);
            if (this.dirty || i == 0) {
                final Box box = (i != 0) ? this.getViewRect() : plotBounds;
                this.writeAnchor(box, 2, 2);
                this.writeElement(this.chartData.titleStyle);
                // Because this branch always runs for group 0, the name element written next and
                // every later element of kind 0 get the inverted reversed flag.
                this.reverseOrder = true;
            }
            this.writeElement(this.chartData.getName(i));
            // The shape style block is written only for group 0 and only when the style is not
            // blank.
            if (i == 0 && !this.chartData.shapeStyle.isBlank()) {
                this.writeEmptyRecord((short)4149);
                this.writeSeriesAxis(this.chartData.shapeStyle, true);
            }
            // Each writer is emitted inside the group its group field names, with its list
            // position as the argument. A writer whose group is not below groupCount is not
            // written here; for example, group 2 is skipped when dirty caps the count at two.
            for (int count = this.seriesWriters.count, j = 0; j < count; ++j) {
                final FormatRecordWriter se = this.seriesAt(j);
                if (se.group == i) {
                    se.write(j);
                }
            }
            this.writeEmptyRecord((short)4148);
        }
        // The chart title text object uses its own outline and takes its visible flag from
        // isAllFlagged; it is written with type 1 and series and point indices 0.
        final TextElement chartTitle = this.chartInfo.yAxisModel;
        if (chartTitle.hasText()) {
            this.writeTextObject(chartTitle, chartTitle.outline, this.chartInfo.isAllFlagged(), chartTitle.getText(), 1, 0, 0);
        }
        // Point labels follow all groups. After them come the closing record, the dimensions and,
        // when isReady returns true, three chart-type records in the order 2, 1, 3, and finally
        // record 10.
        this.writeSeriesValues();
        this.writeEmptyRecord((short)4148);
        this.writeDimensions();
        if (this.isReady()) {
            this.writeChartType(2);
            this.writeChartType(1);
            this.writeChartType(3);
        }
        this.writeEmptyRecord((short)10);
    }
    
    /**
     * Writes one record whose body depends on type: 4121, 4120, 4119, 4122 and 4123 each have
     * their own fields, and any other type gets a header with an empty body. Stacked comes from
     * chartData.isBold and percent from isSmoothed.
     */
    final void writeTitleFlags(final short type, final short option) throws IOException {
        this.writer.writeHeader(type);
        short flags = 0;
        final boolean stacked = this.chartData.isBold();
        final boolean percent = this.chartData.isSmoothed();
        switch (type) {
            case 4121: {
                this.writer.writeShort(this.chartData.getLabelPosition());
                // Chart type 6 writes 0 where the marker size would go.
                if (this.chartInfo.getChartType() == 6) {
                    this.writer.writeShort((short)0);
                }
                else {
                    this.writer.writeShort(this.chartData.getMarkerSize());
                }
                short pieFlags = 0;
                // Flags is still 0 here, so the result is 0x2 when isReady returns true and the
                // legend style is visible, and 0 otherwise.
                if (this.isReady()) {
                    pieFlags = flags;
                    if (this.chartData.legendStyle.isVisible()) {
                        pieFlags = (short)(flags | 0x2);
                    }
                }
                this.writer.writeShort(pieFlags);
                break;
            }
            case 4120: {
                if (stacked) {
                    flags |= 0x1;
                }
                if (percent) {
                    flags |= 0x2;
                }
                this.writer.writeShort(flags);
                break;
            }
            case 4119: {
                this.writer.writeShort(this.chartData.getAxisType());
                this.writer.writeShort(this.chartData.getLabelRotation());
                // Bits accumulate in order: 0x1 for chart type 4, 0x2 for stacked and 0x4 for
                // percent. For example, type 4, stacked and not percent gives 3.
                short withType = flags;
                if (this.chartInfo.getChartType() == 4) {
                    withType = (short)(flags | 0x1);
                }
                short withStacked = withType;
                if (stacked) {
                    withStacked = (short)(withType | 0x2);
                }
                short withPercent = withStacked;
                if (percent) {
                    withPercent = (short)(withStacked | 0x4);
                }
                this.writer.writeShort(withPercent);
                break;
            }
            case 4122: {
                if (stacked) {
                    flags |= 0x1;
                }
                if (percent) {
                    flags |= 0x2;
                }
                this.writer.writeShort(flags);
                // The option short is written only outside dirty mode.
                if (!this.dirty) {
                    this.writer.writeShort(option);
                    break;
                }
                break;
            }
            case 4123: {
                // Without ready, this type closes the record with an empty body.
                if (!this.ready) {
                    break;
                }
                this.writer.writeShort(this.chartData.getAxisPosition());
                this.writer.writeShort((short)2);
                short scatterFlags;
                // Bit 0 is set only for chart type 9, and a constant 2 precedes the flags.
                if (this.chartInfo.getChartType() == 9) {
                    scatterFlags = (short)(flags | 0x1);
                }
                else {
                    scatterFlags = flags;
                }
                this.writer.writeShort(scatterFlags);
                break;
            }
        }
        this.flushRecord();
    }
    
    /**
     * Writes record 4102 with a point index, a series index, a source position and a zero short.
     * writeSeriesData passes 65535 for the series-level entry and the point index j for each point
     * entry.
     */
    private final void writeAxisLink(final int point, final int series, final int source) throws IOException {
        this.writer.writeHeader((short)4102);
        this.writer.writeShort((short)point);
        this.writer.writeShort((short)series);
        this.writer.writeShort((short)source);
        this.writer.writeShort((short)0);
        this.flushRecord();
    }
    
    /**
     * For each series, writes its data record, then a bracketed block with link records for ids 0,
     * 1, 2 and, in ready mode, 3. The block continues with the series-level format, the per-point
     * formats and the writer index record.
     */
    private final void writeSeriesData() throws IOException {
        for (int seriesCount = this.chartData.countPoints(), i = 0; i < seriesCount; ++i) {
            final Series series = this.chartData.getOrCreateSeries(i);
            final int pointIndex = series.getPosition();
            // The series position selects the chart series and is also written as the source in
            // every link record for this series.
            final ChartSeries chartSeries = this.chart.seriesAt(pointIndex);
            this.writer.writeHeader((short)4099);
            this.writer.writeShort(chartSeries.getSeriesType(2));
            this.writer.writeShort(chartSeries.getSeriesType(1));
            final int categoryCount = chartSeries.getPointCount((short)2);
            final int valueCount = chartSeries.getPointCount((short)1);
            int writtenCategoryCount;
            // An empty first count falls back to the second, so counts 0 and 12 write 12 and 12.
            if (categoryCount == 0) {
                writtenCategoryCount = valueCount;
            }
            else {
                writtenCategoryCount = categoryCount;
            }
            this.writer.writeShort((short)writtenCategoryCount);
            this.writer.writeShort((short)valueCount);
            // Non-ready mode writes the constants 0 and 3 where the type-3 values would go.
            if (this.ready) {
                this.writer.writeShort(chartSeries.getSeriesType(3));
                this.writer.writeShort((short)chartSeries.getPointCount((short)3));
            }
            else {
                this.writer.writeShort((short)0);
                this.writer.writeShort((short)3);
            }
            this.flushRecord();
            this.writeEmptyRecord((short)4147);
            final CellPainter formula = chartSeries.getFormula(0);
            int titleLink;
            // The link type is 2 when a formula exists, otherwise 1, except id 2, which uses 0.
            // Only id 0 without a formula is followed by a literal string record holding the name
            // text.
            if (formula != null) {
                titleLink = 2;
            }
            else {
                titleLink = 1;
            }
            this.writeAxisTitle(0, titleLink, false, 0, formula);
            if (formula == null) {
                this.writeString(chartSeries.getNameText());
            }
            final CellPainter formula2 = chartSeries.getFormula(1);
            int valueLink;
            if (formula2 != null) {
                valueLink = 2;
            }
            else {
                valueLink = 1;
            }
            this.writeAxisTitle(1, valueLink, false, 0, formula2);
            final CellPainter formula3 = chartSeries.getFormula(2);
            int categoryLink;
            if (formula3 != null) {
                categoryLink = 2;
            }
            else {
                categoryLink = 0;
            }
            this.writeAxisTitle(2, categoryLink, false, 0, formula3);
            if (this.ready) {
                final CellPainter formula4 = chartSeries.getFormula(3);
                int bubbleLink;
                if (formula4 != null) {
                    bubbleLink = 2;
                }
                else {
                    bubbleLink = 1;
                }
                this.writeAxisTitle(3, bubbleLink, false, 0, formula4);
            }
            this.writeAxisLink(65535, i, pointIndex);
            this.writeEmptyRecord((short)4147);
            // A default series skips the whole series-level format group, but the surrounding
            // bracket records are still written.
            if (!series.isDefault()) {
                this.writeFont(series.format.lineStyle, false);
                this.writeTextFormat(series.format.fillStyle);
                this.writeAxisFlags(series.getLineWidth());
                this.writeSeriesFlags(series);
                this.checkFontSize(series.format.fillStyle);
                this.writeAxisScaling(series.labels);
                this.writeMarkerFormat(series.group.position);
            }
            this.writeEmptyRecord((short)4148);
            for (int pointCount = series.countPoints(), j = 0; j < pointCount; ++j) {
                final DataLabel2 point = series.getPoint(j);
                // Only points whose format does not match get their own link record (point index
                // j) and format block; matching points add nothing.
                if (!point.matches()) {
                    this.writeAxisLink(j, i, pointIndex);
                    this.writeEmptyRecord((short)4147);
                    this.writeFont(point.style.lineStyle, false);
                    this.writeTextFormat(point.style.fillStyle);
                    this.checkFontSize(point.style.fillStyle);
                    this.writeAxisScaling(point.labelFormat);
                    this.writeMarkerFormat(point.formatSettings.position);
                    this.writeEmptyRecord((short)4148);
                }
            }
            // Closes the series with the index of the writer that holds it, found through
            // findSeriesIndex.
            this.writer.writeHeader((short)4165);
            this.writer.writeShort((short)this.findSeriesIndex(series));
            this.flushRecord();
            this.writeEmptyRecord((short)4148);
        }
    }
    
    /**
     * The second short, which carries bit 0 for a highlighted series, is present only outside
     * dirty mode.
     */
    private final void writeSeriesFlags(final Series series) throws IOException {
        this.writer.writeHeader((short)4189);
        this.writer.writeShort((short)0);
        if (!this.dirty) {
            short smoothFlag = 0;
            if (series.isHighlighted()) {
                smoothFlag = (short)(0x0 | 0x1);
            }
            this.writer.writeShort(smoothFlag);
        }
        this.flushRecord();
    }
    
    private final void writeChartType(final int type) throws IOException {
        this.writer.writeHeader((short)4197);
        this.writer.writeShort((short)type);
        this.flushRecord();
    }
    
    /**
     * Null text writes no record; otherwise the record holds a zero short, a one-byte length taken
     * from length() and the padded characters.
     */
    private final void writeString(final String s) throws IOException {
        if (s != null) {
            this.writer.writeHeader((short)4109);
            this.writer.writeShort((short)0);
            final int length = s.length();
            this.writer.writeByte((byte)length);
            this.writer.writeStringPadded(s, length);
            this.flushRecord();
        }
    }
    
    /**
     * Writes record 4133 with alignment, color, flags and the ready-mode fields, then a bracketed
     * block. The block holds an anchor, an optional font index record, a 4177 link record (for a
     * ChartLabel, or in dirty mode), the text string, an optional shape block and record 4135 with
     * type, series index and point index.
     */
    private final void writeTextObject(final TextStyle textStyle, final Box box, final boolean visibleFlag, final String text, final int type, final int seriesIndex, final int pointIndex) throws IOException {
        this.writer.writeHeader((short)4133);
        ChartLabel chartLabel;
        if (textStyle instanceof ChartLabel) {
            chartLabel = (ChartLabel)textStyle;
        }
        else {
            chartLabel = null;
        }
        this.writer.writeByte((byte)textStyle.horizontalAlign);
        this.writer.writeByte((byte)textStyle.verticalAlign);
        this.writer.writeShort((short)1);
        final int fontIndex = textStyle.getFontIndex();
        final int fontSetIndex = textStyle.getFontSetIndex();
        this.writeColor(fontSetIndex);
        this.writer.writePadding(16);
        // Flags start at 128, and bit 0 marks a zero font set index. For a ChartLabel, 0x10 marks
        // null text, and the position adds 0x4, 0x1000 or 0x800, or in ready mode 0x4000 or
        // 0x2000.
        short flags = 128;
        if (fontSetIndex == 0) {
            flags |= 0x1;
        }
        if (chartLabel != null) {
            if (text == null) {
                flags |= (short)16;
            }
            switch (chartLabel.position) {
                case 1: {
                    flags |= 0x4;
                    break;
                }
                case 2: {
                    flags |= 0x1000;
                    break;
                }
                case 3: {
                    if (this.ready) {
                        flags |= (short)16384;
                        break;
                    }
                    break;
                }
                case 4: {
                    flags |= 0x800;
                    break;
                }
                case 5: {
                    if (this.ready) {
                        flags |= 0x2000;
                        break;
                    }
                    break;
                }
            }
        }
        this.writer.writeShort(flags);
        if (this.ready) {
            this.writer.writeShort((short)this.toUnits(fontSetIndex, 77));
            short colorIndex;
            // When visibleFlag is true, the value is the label's colIndex, or 0 for a non-label;
            // when false, it is 10. Only the low four bits are kept, so colIndex 18 writes 2.
            if (visibleFlag) {
                if (chartLabel == null) {
                    colorIndex = 0;
                }
                else {
                    colorIndex = chartLabel.colIndex;
                }
            }
            else {
                colorIndex = 10;
            }
            this.writer.writeShort((short)(colorIndex & 0xF));
            this.writer.writeShort((short)0);
        }
        this.flushRecord();
        this.writeEmptyRecord((short)4147);
        this.writeAnchor(box, 2, 2);
        this.writeAxisIndex(fontIndex, fontSetIndex, true);
        if (chartLabel != null) {
            // A label that is not visible marks the link record as custom and passes its rowIndex
            // as the format index. A non-label gets a link record only in dirty mode.
            int linkState = 1;
            if (!chartLabel.visibleFlag) {
                linkState = 2;
            }
            this.writeAxisTitle(0, 1, linkState == 2, chartLabel.rowIndex, null);
        }
        else if (this.dirty) {
            this.writeAxisTitle(0, 1, false, 0, null);
        }
        this.writeString(text);
        if (!textStyle.isBlank()) {
            this.writeSeriesAxis(textStyle, true);
        }
        this.writer.writeHeader((short)4135);
        this.writer.writeShort((short)type);
        this.writer.writeShort((short)seriesIndex);
        this.writer.writeShort((short)pointIndex);
        this.flushRecord();
        this.writeEmptyRecord((short)4148);
    }
    
    /**
     * Writes a reduced text object with fixed alignment 2 and 2 and no text. Ready mode adds the
     * color index and two zero shorts. Dirty mode adds an anchor at the view rect and an empty
     * link record. The b argument becomes writeAxisIndex's compare flag, so false always writes
     * the font index record.
     */
    private final void writeSimpleTextObject(final TextStyle textStyle, final boolean b) throws IOException {
        this.writer.writeHeader((short)4133);
        this.writer.writeByte((byte)2);
        this.writer.writeByte((byte)2);
        this.writer.writeShort((short)1);
        final int fontIndex = textStyle.getFontIndex();
        final int fontSetIndex = textStyle.getFontSetIndex();
        this.writeColor(fontSetIndex);
        this.writer.writePadding(16);
        short flags = 0;
        if (fontSetIndex == 0) {
            flags |= 0x1;
        }
        this.writer.writeShort(flags);
        if (this.ready) {
            this.writer.writeShort((short)this.toUnits(fontSetIndex, 77));
            this.writer.writeShort((short)0);
            this.writer.writeShort((short)0);
        }
        this.flushRecord();
        this.writeEmptyRecord((short)4147);
        if (this.dirty) {
            this.writeAnchor(this.getViewRect(), 2, 2);
        }
        this.writeAxisIndex(fontIndex, fontSetIndex, b);
        if (this.dirty) {
            this.writeAxisTitle(0, 1, false, 0, null);
        }
        this.writeEmptyRecord((short)4148);
    }
    
    /**
     * Record 4157 carries the label rotation and is followed by a bracketed line and fill block
     * for the series view.
     */
    final void writeDataTable(final SeriesView seriesView) throws IOException {
        this.writer.writeHeader((short)4157);
        this.writer.writeShort(this.chartData.getLabelRotation());
        this.flushRecord();
        this.writeEmptyRecord((short)4147);
        this.writeFont(seriesView.lineStyle, false);
        this.writeTextFormat(seriesView.fillStyle);
        this.checkFontSize(seriesView.fillStyle);
        this.writeEmptyRecord((short)4148);
    }
    
    /**
     * Writes a header with no body; this class uses it to open (4147) and close (4148) nested
     * blocks, among other records.
     */
    final void writeEmptyRecord(final short n) throws IOException {
        this.writer.writeHeader(n);
        this.flushRecord();
    }
    
    /**
     * Only dirty mode writes this record. Ready mode uses header 512 with two ints and a short;
     * otherwise it uses header 0 with a short and an int derived from rowCount. Both layouts end
     * with the series count and a zero short.
     */
    private final void writeDimensions() throws IOException {
        if (this.dirty) {
            final int seriesCount = this.chart.getSeriesCount();
            final int rowCount = this.chartInfo.getMaxDataPointCount();
            if (this.ready) {
                this.writer.writeHeader((short)512);
                this.writer.writeInt(0);
                this.writer.writeInt(rowCount);
                this.writer.writeShort((short)0);
            }
            else {
                this.writer.writeHeader((short)0);
                this.writer.writeShort((short)0);
                this.writer.writeInt((short)rowCount * 2);
            }
            this.writer.writeShort((short)seriesCount);
            this.writer.writeShort((short)0);
            this.flushRecord();
        }
    }
    
    /**
     * With compare true, the record is skipped when both indices equal those of the x-axis model;
     * with compare false, it is always written. Only fontIndex is stored, and fontSetIndex serves
     * only the comparison.
     */
    private final void writeAxisIndex(final int fontIndex, final int fontSetIndex, final boolean compare) throws IOException {
        if (!compare || fontIndex != this.chartInfo.xAxisModel.getFontIndex() || fontSetIndex != this.chartInfo.xAxisModel.getFontSetIndex()) {
            this.writer.writeHeader((short)4134);
            this.writer.writeShort((short)fontIndex);
            this.flushRecord();
        }
    }
    
    /**
     * Writes record 4146 with flags 2, plus bit 0 when b is set, followed by a bracketed line and
     * fill block for the shape style.
     */
    private final void writeSeriesAxis(final ShapeStyle shapeStyle, final boolean b) throws IOException {
        this.writer.writeHeader((short)4146);
        this.writer.writeShort((short)0);
        short flags = 2;
        if (b) {
            flags |= 0x1;
        }
        this.writer.writeShort(flags);
        this.flushRecord();
        this.writeEmptyRecord((short)4147);
        this.writeFont(shapeStyle.lineStyle, false);
        this.writeTextFormat(shapeStyle.fillStyle);
        this.checkFontSize(shapeStyle.fillStyle);
        this.writeEmptyRecord((short)4148);
    }
    
    // Evaluates the fill style without writing anything.
    private final void checkFontSize(final ColorStyle colorStyle) {
        if (this.isReady()) {
            final int style = colorStyle.getStyle();
            final boolean pattern = colorStyle.isPattern();
            boolean b = false;
            if (!pattern) {
                if (colorStyle.isColored()) {
                    if (style > 18) {
                        b = true;
                    }
                }
            }
        }
    }
    
    /**
     * Record 4117 holds the legend outline, the fit mode, a constant 1 and flags. The flags are
     * always 2, plus 0xD when isAllFlagged returns true and 0x10 for auto-fit.
     */
    final void writeAxisTextSection() throws IOException {
        final RowFormat groupFormat = this.chartInfo.legendModel;
        // Writes the section only when the legend is shown. Otherwise nothing is written.
        if (groupFormat.isShown()) {
            this.writer.writeHeader((short)4117);
            final Bounds bounds = groupFormat.outline;
            this.writer.writeInt(bounds.x);
            this.writer.writeInt(bounds.y);
            this.writer.writeInt(bounds.width);
            this.writer.writeInt(bounds.height);
            this.writer.writeByte((byte)groupFormat.getFitMode());
            this.writer.writeByte((byte)1);
            short flags = 2;
            if (this.chartInfo.isAllFlagged()) {
                flags |= 0xD;
            }
            if (groupFormat.isAutoFit()) {
                flags |= 0x10;
            }
            this.writer.writeShort(flags);
            this.flushRecord();
            this.writeEmptyRecord((short)4147);
            // The shared view rect is overwritten with the outline position and the widthPt and
            // heightPt sizes, then anchored with mode 2 for a vertical outline and mode 1
            // otherwise.
            final boolean vertical = bounds.isVertical();
            final Box viewRect = this.getViewRect();
            viewRect.setBounds(bounds.x, bounds.y, groupFormat.widthPt, groupFormat.heightPt);
            int anchorMode;
            if (vertical) {
                anchorMode = 2;
            }
            else {
                anchorMode = 1;
            }
            this.writeAnchor(viewRect, 5, anchorMode);
            // The first simple text object always compares font indices. A second one follows
            // unless the format is both blank and vertical, and it uses vertical as its compare
            // flag.
            this.writeSimpleTextObject(groupFormat, true);
            if (!groupFormat.isBlank() || !vertical) {
                this.writeSimpleTextObject(groupFormat, vertical);
            }
            this.writeEmptyRecord((short)4148);
        }
    }
    
    /**
     * Writes the sub-record id and then a line record, in which b sets bit 0x4.
     */
    final void writeSubRecord(final short n, final int id, final LineStyle lineStyle, final boolean b) throws IOException {
        this.writer.writeHeader(n);
        this.writer.writeShort((short)id);
        this.flushRecord();
        this.writeFont(lineStyle, b);
    }
    
    /**
     * Writes a line record: the color, the style through mapChartType, the weight through
     * mapAxisType, 0x1 for auto, 0x4 from b and, in ready mode, the color index with fallback 77.
     */
    private final void writeFont(final LineStyle lineStyle, final boolean b) throws IOException {
        this.writer.writeHeader((short)4103);
        final int color = lineStyle.getColor();
        this.writeColor(color);
        this.writer.writeShort((short)this.mapChartType(lineStyle.getStyle()));
        this.writer.writeShort((short)this.mapAxisType(lineStyle.getWeight()));
        short flags = 0;
        if (lineStyle.isAuto()) {
            flags |= 0x1;
        }
        if (b) {
            flags |= 0x4;
        }
        this.writer.writeShort(flags);
        if (this.ready) {
            this.writer.writeShort((short)this.toUnits(color, 77));
        }
        this.flushRecord();
    }
    
    /**
     * A colour of -1 is written as 0 with flag 0x20, and a size of -1 is written as 1 with flag
     * 0x10. Ready mode also writes both values as shorts and the kind as an int. For example,
     * colour -1, size 5 and visible give flags 0x21.
     */
    private final void writeAxisScaling(final MarkerStyle markerStyle) throws IOException {
        this.writer.writeHeader((short)4105);
        short flags = 0;
        int foreground = markerStyle.colour;
        if (foreground == -1) {
            foreground = 0;
            flags |= 0x20;
        }
        int background = markerStyle.size;
        if (background == -1) {
            background = 1;
            flags |= 0x10;
        }
        if (markerStyle.visible) {
            flags |= 0x1;
        }
        this.writeColor(foreground);
        this.writeColor(background);
        this.writer.writeShort(markerStyle.symbol);
        this.writer.writeShort(flags);
        if (this.ready) {
            this.writer.writeShort((short)foreground);
            this.writer.writeShort((short)background);
            this.writer.writeInt(markerStyle.kind);
        }
        this.flushRecord();
    }
    
    private final void writeAxisFlags(final short n) throws IOException {
        this.writer.writeHeader((short)4107);
        this.writer.writeShort(n);
        this.flushRecord();
    }
    
    /**
     * The two shorts come from the callers: 2 and 2 for most text, and 5 with 1 or 2 for the
     * legend. The box follows as x, y, width and height ints.
     */
    private final void writeAnchor(final Box box, final int n, final int n2) throws IOException {
        this.writer.writeHeader((short)4175);
        this.writer.writeShort((short)n);
        this.writer.writeShort((short)n2);
        this.writer.writeInt(box.x);
        this.writer.writeInt(box.y);
        this.writer.writeInt(box.width);
        this.writer.writeInt(box.height);
        this.flushRecord();
    }
    
    /**
     * Resolves the value through chartStyle and writes its red, green and blue bytes and then a
     * zero byte, so 0x336699 writes 0x33, 0x66, 0x99, 0x00.
     */
    private final void writeColor(final int color) throws IOException {
        final int rgb = this.chartStyle.getColor(color);
        this.writer.writeByte((byte)(rgb >> 16 & 0xFF));
        this.writer.writeByte((byte)(rgb >> 8 & 0xFF));
        this.writer.writeByte((byte)(rgb & 0xFF));
        this.writer.writeByte((byte)0);
    }
    
    /**
     * For each series, writes a type-4 text object per point label, using the label's outline as
     * the box and its horizontal test as the visible flag. A non-default group label is then
     * written with point index 65535 at the view rect.
     */
    private final void writeSeriesValues() throws IOException {
        for (int seriesCount = this.chartData.countPoints(), i = 0; i < seriesCount; ++i) {
            final Series series = this.chartData.getOrCreateSeries(i);
            final ChartLabel group = series.group;
            for (int pointCount = series.countPoints(), j = 0; j < pointCount; ++j) {
                final ChartLabel label = series.getPoint(j).formatSettings;
                final Bounds bounds = label.outline;
                final boolean empty = label.isEmpty();
                final boolean horizontal = bounds.isHorizontal();
                // A point is skipped only when it is empty, horizontal and the same as the group
                // label; an empty horizontal label that matches its group writes nothing.
                if (!empty || !horizontal || !label.sameAs(group)) {
                    String text;
                    if (empty) {
                        text = null;
                    }
                    else {
                        text = label.getText();
                    }
                    this.writeTextObject(label, bounds, horizontal, text, 4, i, j);
                }
            }
            if (!group.isDefault()) {
                this.writeTextObject(group, this.getViewRect(), true, null, 4, i, 65535);
            }
        }
    }
    
    /**
     * Writes record 4132 with n, then a simple text object for the x-axis model with compare
     * false, so its font index record is always included.
     */
    final void writeDataFormat(final int n) throws IOException {
        this.writer.writeHeader((short)4132);
        this.writer.writeShort((short)n);
        this.flushRecord();
        this.writeSimpleTextObject(this.chartInfo.xAxisModel, false);
    }
}
