/*
 * Embeds a chart in a sheet and acts as its data source: the wrapped Chart asks this object for
 * series values, categories, fonts and number formats, and this object answers from a list of
 * ChartSeries. Series are built from cell ranges, taken from the selection in placeAt or parsed
 * from a link-range string in applyLinkRange, by addSeriesFromRange, which detects label rows and
 * columns and stores reference formulas per series slot. buildLinkRange reverses that step,
 * rebuilding one rectangle from the series formulas or giving null when they do not line up. Edits
 * set dirty and invalidate the chart, and validateData refreshes every series once per change.
 * Several public accessors wrap their work in acquireLock/releaseLock.
 */
package com.mirafen;

import app.draw.ColorStyle;
import app.draw.FontStyle;
import app.draw.LineStyle;
import app.draw.Palette;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.control.ContainerControl;
import app.control.Widget;
import app.grid.GridCell;
import app.grid.GridView;
import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.DateContext;
import app.model.DateTimeVariant;
import app.model.NodeArray;
import app.model.NumberFormat2;
import app.model.TextBuffer;
import chart.Chart;
import chart.ChartContext;
import chart.ChartDataSource;
import chart.ChartLayout;
import java.io.IOException;

public class GRChart extends BrushPenRecord implements ChartDataSource, ContextAware 
{
/**
 * Chart type codes; setChartType rejects any value below 0 or above 9.
 */
public static final short eChartColumn = 0;
public static final short eChartLine = 1;
public static final short eChartArea = 2;
public static final short eChartStep = 3;
public static final short eChartBar = 4;
public static final short eChartPie = 6;
public static final short eChartDoughnut = 7;
public static final short eChartScatter = 8;
public static final short eChartBubble = 9;
/**
 * Set on construction, copy and invalidateChart, and cleared by validateData after it refreshes
 * each series, so series data is recomputed at most once per change.
 */
boolean dirty;
/**
 * True when each series takes one row of the source range. placeAt sets it from the first
 * selection's shape, applyLinkRange takes it from the caller, and buildLinkRange rewrites it from
 * the layout it finds.
 */
boolean seriesInRows;
NodeArray seriesList;
Chart chart = new Chart();
ChartCellBinding chartBinding;
/**
 * Non-null only while copy runs; getFontCopyIndex and getValueFormatCopyIndex read it to remap
 * indices between sheets during that time.
 */
CellRange copyRange; // copy range

/**
 * Registers this as the data source before resetDefaults, and keeps chartBinding so getWidget and
 * refreshWidget can attach and detach it on each widget's draw state.
 */
public GRChart(final Sheet sheet) 
{
super(sheet);
chart.setDataSource((ChartDataSource)this);
chart.resetDefaults();
chart.addListener(chartBinding = new ChartCellBinding(this));
seriesList = new NodeArray();
dirty = true;
}

public final void addSeries() 
{
seriesList.add(newSeries());
seriesList.invalidate();
invalidateChart();
}

final SheetOperations getCalculator() 
{
return ((GRObject)this).owner.book.getOps();
}

/**
 * Counterpart of getWidget: detaches chartBinding from the widget's draw state.
 */
final void refreshWidget(final Widget widget) 
{
((ChartContext)((ContainerControl)widget).getModel()).getDrawState().removeListener(chartBinding);
}

public final GRObject duplicate(final Sheet sheet, final DateTimeVariant variant) throws CellException 
{
final GRChart gr = new GRChart(sheet);
gr.copy(this, variant);
return gr;
}

/**
 * Mode 0 compares cell counts; mode 1 is true when second starts one row below first in the same
 * column; mode 2 when second starts one column right of first in the same row. Example: first at
 * row 3, column 2 and second at row 4, column 2 gives true for mode 1 and false for mode 2.
 */
private final boolean isAdjacent(final CellAccessor first, final CellAccessor second, final short mode) 
{
switch (mode) {
case 0: 
return first.getCount() == second.getCount();
case 1: 
return first.getFirstRow() == second.getFirstRow() - 1 && first.getFirstCol() == second.getFirstCol();
case 2: 
return first.getFirstCol() == second.getFirstCol() - 1 && first.getFirstRow() == second.getFirstRow();
default: 
return false;
}
}

/**
 * The variant must be a CellRange, or the cast throws ClassCastException. copyRange is set on both
 * charts so index lookups made while series and chart settings copy can remap fonts and formats.
 */
public final void copy(final GRObject gRObject, final DateTimeVariant dateTimeVariant) throws CellException 
{
super.copy(gRObject, dateTimeVariant);
final GRChart source = (GRChart)gRObject;
this.copyRange = source.copyRange = (CellRange)dateTimeVariant;
try 
{
final int seriesCount = source.getSeriesCount();
// Each slot is then filled with a new series bound to this chart's calculator, so no series object
// is shared with the source.
seriesList.resize(seriesCount, true);
for (int i = 0; i < seriesCount; ++i) 
{
final ChartSeries series = new ChartSeries(this, this.getCalculator());
series.copy(source.seriesAt(i), (CellRange)dateTimeVariant);
seriesList.items[i] = series;
}
chart.copy(source.chart);
dirty = true;
}
finally 
{
// Cleared even when copying throws, so later index lookups return their input unchanged.
source.copyRange = null;
this.copyRange = null;
}
}

/**
 * Only when the base placement returns false are series built from the selection. The first range
 * fixes orientation: a 3x5 range has rows <= columns, so series run along rows; later ranges
 * append series with the same orientation.
 */
final boolean placeAt(final CellEditHandler handler, final int n, final int n2) 
{
final boolean processRanges = super.placeAt(handler, n, n2);
if (!processRanges) 
{
final DataValidation ranges = handler.host.getSelectionRanges();
final int count = ranges.size();
if (count > 0) 
{
for (int j = 0; j < count; ++j) 
{
final CellRange2 range = ranges.get(j);
final boolean first = j == 0;
if (first) 
{
this.seriesInRows = (range.rowCount() <= range.columnCount());
}
this.addSeriesFromRange(range, first);
}
seriesList.invalidate();
}
}
return processRanges;
}

final ChartSeries newSeries() 
{
return new ChartSeries(this, this.getCalculator());
}

final Widget getWidget(final GridView view) 
{
final ContainerControl control = view.newCursor(chart);
((ChartContext)control.getModel()).getDrawState().addListener(chartBinding);
return control;
}

/**
 * n is stepped back before removal so the following ++n rechecks the same index, which now holds
 * the next series.
 */
final void removeEmptySeries() 
{
int n = 0;
while (n < this.getSeriesCount()) 
{
if (this.seriesAt(n) == null) 
{
final NodeArray seriesList = this.seriesList;
final int removed = n;
n = removed - 1;
seriesList.removeRange(removed, 1);
}
++n;
}
}

final void renderFill(final GridPainter gridPainter, final ObjectView objectView, final int n, final int n2, final Rect rect) 
{
this.paintChart(gridPainter, n, n2, rect);
}

final void clearState() 
{
chart.refreshParts();
}

public final ColorStyle getBrush() 
{
return chart.xAxisModel.fillStyle;
}

/**
 * Categories come from series 0's slot 2 only. Here and in the other paired accessors, the plain
 * form passes 256 and the Local form passes 1.
 */
public final String getCategoryFormula() 
{
return this.seriesAt(0).formulaText((short)2, 256);
}

public final String getCategoryFormulaLocal() 
{
return this.seriesAt(0).formulaText((short)2, 1);
}

/**
 * Falls back to the chart's own value when series 0 has no cell at index n.
 */
public final Cell getCategoryValue(final int n) 
{
final Cell value = this.seriesAt(0).getData(2).getCellAt(n);
if (value == null) 
{
return chart.getSeriesAt(n);
}
return value;
}

public final Chart getChart() 
{
return chart;
}

public final short getChartType() 
{
this.acquireLock();
try 
{
return chart.getChartType();
}
finally 
{
this.releaseLock();
}
}

/**
 * Fills list.count entries for series n at point n2; list index i reads slot i+1, so index 0 is
 * the values slot. A slot with no formula, or whose series type is 3, takes the chart's fallback
 * value instead.
 */
public final void getData(final int n, final int n2, final NodeArray list) 
{
for (int count = list.count, i = 0; i < count; ++i) 
{
final ChartSeries series = this.seriesAt(n);
Cell value;
if (series.getFormula(i + 1) != null && series.getSeriesType(i + 1) != 3) 
{
value = series.getData(i + 1).getCellAt(n2);
}
else 
{
value = chart.getSeriesAt(n2);
}
list.items[i] = value;
}
}

public final int getDataPointCount(final int n) 
{
return this.seriesAt(n).getPointCount((short)1);
}

public final int getDefaultFontIndex() 
{
return 0;
}

public final FontStyle getFont(final int n) 
{
return ((GRObject)this).owner.book.getFontAt(n);
}

/**
 * During a copy whose range reports isSheetUnused, the index is resolved into the start sheet's
 * font table from the end sheet's; otherwise it is returned as is.
 */
public final int getFontCopyIndex(final int n) throws CellException 
{
if (this.copyRange != null && this.copyRange.isSheetUnused()) 
{
return this.copyRange.startSheet.fonts.resolveEntry(this.copyRange.endSheet.fonts, n, this.copyRange);
}
return n;
}

/**
 * Counts non-null formulas from the last series back and, within each, from the last slot back; n
 * is the zero-based position in that order. Example: two series each with slots 0 and 1 set give
 * n=0 series 1 slot 1, n=1 series 1 slot 0, n=2 series 0 slot 1. getFormulaContainer and
 * getFormulaCount walk the same order, so indices agree.
 */
public final CellPainter getFormula(final int n) 
{
int found = 0;
for (int i = this.getSeriesCount() - 1; i >= 0; --i) 
{
final ChartSeries series = this.seriesAt(i);
for (int k = series.getFormulaCount() - 1; k >= 0; --k) 
{
final CellPainter formula = series.getFormula(k);
if (formula != null && found++ == n) 
{
return formula;
}
}
}
return null;
}

public final ExpressionHost getFormulaContainer(final int n) 
{
int found = 0;
for (int i = this.getSeriesCount() - 1; i >= 0; --i) 
{
final ChartSeries series = this.seriesAt(i);
for (int k = series.getFormulaCount() - 1; k >= 0; --k) 
{
if (series.getFormula(k) != null && found++ == n) 
{
// The reference records the series index i and slot k found for position n.
return new ChartValueRef(this, this, i, k);
}
}
}
return null;
}

public final int getFormulaCount() 
{
int n = 0;
for (int i = this.getSeriesCount() - 1; i >= 0; --i) 
{
final ChartSeries series = this.seriesAt(i);
for (int k = series.getFormulaCount() - 1; k >= 0; --k) 
{
if (series.getFormula(k) != null) 
{
++n;
}
}
}
return n;
}

/**
 * A null formula gives null without taking the lock; n passes through as the text flag.
 */
final String formulaToString(final CellPainter formula, final int n) 
{
if (formula == null) 
{
return null;
}
this.acquireLock();
try
{
return this.getCalculator().findObject(formula, ((GRObject)this).owner.book, null, 0, 0, n).toString();
}
finally
{
this.releaseLock();
}
}

public final DateContext getGroup() 
{
return ((GRObject)this).owner.book.context;
}

public final String getLinkRange() 
{
this.acquireLock();
try 
{
return this.buildLinkRange(256);
}
finally 
{
this.releaseLock();
}
}

/**
 * Rebuilds one rectangle covering all series. Each later series must sit directly below or right
 * of the previous one with the same count, growing row2 or col2 by one; category and name cells of
 * series 0 move row1 or col1 back by one. Example: values B2:D2 and B3:D3, categories B1:D1, names
 * A2 and A3 give B1:D2, then B1:D3, then A1:D3. Any layout that does not fit returns null.
 */
private final String buildLinkRange(final int n) 
{
chart.validateChart();
final CellRange2 range = new CellRange2();
CellAccessor previous = null;
boolean seriesInRows = this.seriesInRows;
for (int seriesCount = this.getSeriesCount(), i = 0; i < seriesCount; ++i) 
{
final ChartSeries series = this.seriesAt(i);
if (this.usesXValues() && (series.getFormula(2) != null || series.getFormula(3) != null)) 
{
return null;
}
final CellAccessor values = series.getData(1);
final boolean singleCell = values.isCell();
if (!singleCell && !values.isArea()) 
{
return null;
}
if (i == 0) 
{
// range is handed to series 0's values before any edge is moved; every later step shifts one edge
// by exactly one.
values.containsRange(range);
seriesInRows = (singleCell || values.getRowCount() <= values.getColCount());
if (!this.usesXValues() && series.getFormula(2) != null) 
{
final CellAccessor categories = series.getData(2);
if (!categories.isCell() && !categories.isArea()) 
{
return null;
}
if (!this.isAdjacent(categories, values, (short)0)) 
{
return null;
}
if (this.isAdjacent(categories, values, (short)1)) 
{
--range.row1;
seriesInRows = true;
}
else 
{
if (!this.isAdjacent(categories, values, (short)2)) 
{
return null;
}
--range.col1;
seriesInRows = false;
}
}
}
else 
{
if (!this.isAdjacent(previous, values, (short)0)) 
{
return null;
}
if (this.isAdjacent(previous, values, (short)1)) 
{
++range.row2;
seriesInRows = true;
}
else 
{
if (!this.isAdjacent(previous, values, (short)2)) 
{
return null;
}
++range.col2;
seriesInRows = false;
}
}
// A name must be a single cell directly above or left of the values; above means series run in
// columns, left means they run in rows.
if (series.getFormula(0) != null) 
{
final CellAccessor names = series.getData(0);
if (!names.isCell()) 
{
return null;
}
if (this.isAdjacent(names, values, (short)1)) 
{
if (i == 0) 
{
--range.row1;
}
seriesInRows = false;
}
else 
{
if (!this.isAdjacent(names, values, (short)2)) 
{
return null;
}
if (i == 0) 
{
--range.col1;
}
seriesInRows = true;
}
}
else if (!series.hasDefaultName()) 
{
return null;
}
previous = values;
}
// Stored so isSeriesInRows reports the layout just found.
this.seriesInRows = seriesInRows;
return this.formulaToString(this.rangeFormula(range, true), n);
}

public final String getLinkRangeLocal() 
{
this.acquireLock();
try 
{
return this.buildLinkRange(1);
}
finally 
{
this.releaseLock();
}
}

public final Palette getPalette() 
{
return ((GRObject)this).owner.book.getPalette();
}

public final LineStyle getPen() 
{
return chart.xAxisModel.lineStyle;
}

public final int getSeriesCount() 
{
return seriesList.count;
}

/**
 * Indices at or past count give null instead of throwing; negative indices are not checked here.
 */
final ChartSeries seriesAt(final int n) 
{
final NodeArray seriesList = this.seriesList;
return (ChartSeries)((n < seriesList.count) ? seriesList.items[n] : null);
}

public final Cell getSeriesValue(final int n) 
{
return this.seriesAt(n).getData(0).getCellAt(0);
}

public final Sheet getSheet() 
{
return ((GRObject)this).owner;
}

public final String getTitle() 
{
this.acquireLock();
try 
{
return chart.yAxisModel.getText();
}
finally 
{
this.releaseLock();
}
}

public final short getType() 
{
return 5;
}

public final NumberFormat2 getValueFormat(final int n) 
{
return ((GRObject)this).owner.book.getNumberFormat(n);
}

public final int getValueFormatCopyIndex(final int n) throws CellException 
{
if (this.copyRange != null && this.copyRange.isSheetUnused()) 
{
return this.copyRange.startSheet.numFormats.resolveEntry(this.copyRange.endSheet.numFormats, n, this.copyRange);
}
return n;
}

public final int getValueFormatCount() 
{
return ((GRObject)this).owner.book.getNumberFormatCount();
}

public final String getSeriesXValueFormula(final int n) 
{
return this.seriesAt(n).formulaText((short)2, 256);
}

public final String getSeriesXValueFormulaLocal(final int n) 
{
return this.seriesAt(n).formulaText((short)2, 1);
}

public final String getSeriesYValueFormula(final int n) 
{
return this.seriesAt(n).formulaText((short)1, 256);
}

public final String getSeriesYValueFormulaLocal(final int n) 
{
return this.seriesAt(n).formulaText((short)1, 1);
}

public final String getSeriesSizeValueFormula(final int n) 
{
return this.seriesAt(n).formulaText((short)3, 256);
}

public final String getSeriesSizeValueFormulaLocal(final int n) 
{
return this.seriesAt(n).formulaText((short)3, 1);
}

/**
 * Also counts a point near the object's edge as a hit.
 */
final boolean hitTestBrush(final CellEditHandler handler, final int n, final int n2, final int n3, final int n4, final boolean b, final GridCell gridCell) 
{
return super.hitTestBrush(handler, n, n2, n3, n4, b, gridCell) || super.isNearEdge(n3, n4, n, n2, false);
}

private final void invalidateChart() 
{
dirty = true;
chart.invalidate2();
}

/**
 * Null is not numeric; a cell counts only when its type is 1 and its style type is neither 3 nor
 * 4.
 */
final boolean isNumericCell(final GraphicObject cell) 
{
if (cell != null && cell.type == 1) 
{
final short type = cell.getStyle().getType();
if (type != 3 && type != 4) 
{
return true;
}
}
return false;
}

public final boolean isLocked() 
{
return ((GRObject)this).owner.isAutoFit();
}

public final boolean isSeriesInRows() 
{
return seriesInRows;
}

public final int makeFontIndex(final FontStyle font) 
{
return ((GRObject)this).owner.book.fonts.insertOrFind(font);
}

public final int makeValueFormatIndex(final NumberFormat2 format) 
{
return ((GRObject)this).owner.book.numFormats.insertOrFind(format);
}

/**
 * Appends one series per row or column of range. For A1:D3 with A1, B1 and A2 not numeric, names
 * come from A2:A3, categories from B1:D1, and data is B2:D3. If only B1 is numeric there is just a
 * label column, if only A2 is numeric just a label row, and if both are numeric neither.
 */
private final void addSeriesFromRange(final CellRange2 range, final boolean first) 
{
if (first) 
{
// The first range replaces all existing series; later ranges append.
seriesList.resize(0, false);
}
final CellRange2 data = new CellRange2(range);
CellRange2 nameRange = null;
CellRange2 categoryRange = null;
// a non-numeric top-left cell means the range starts with a label row and/or label column
if (!data.isSingleCell() && !this.isNumericCell(this.owner.getCell(data.row1, data.col1))) 
{
int labelColumn = 0;
int labelRow = 0;
if (data.columnCount() > 1) 
{
if (data.rowCount() > 1) 
{
final GraphicObject rightCell = this.owner.getCell(data.row1, data.col1 + 1);
final GraphicObject belowCell = this.owner.getCell(data.row1 + 1, data.col1);
if (!this.isNumericCell(rightCell)) 
{
if (!this.isNumericCell(belowCell)) 
{
labelRow = (labelColumn = 1);
}
else 
{
labelRow = 1;
}
}
else if (!this.isNumericCell(belowCell)) 
{
labelColumn = 1;
}
}
else 
{
// A one-row range whose first cell is a label treats that cell as a label column.
labelColumn = 1;
}
}
else 
{
// A one-column range treats its top cell as a label row.
labelRow = 1;
}
if (labelColumn != 0) 
{
if (labelRow != 0) 
{
nameRange = new CellRange2(data.row1 + 1, data.col1, data.row2, data.col1);
categoryRange = new CellRange2(data.row1, data.col1 + 1, data.row1, data.col2);
++data.row1;
++data.col1;
}
else 
{
nameRange = new CellRange2(data.row1, data.col1, data.row2, data.col1);
++data.col1;
}
}
else if (labelRow != 0) 
{
categoryRange = new CellRange2(data.row1, data.col1, data.row1, data.col2);
++data.row1;
}
}
final int rowCount = data.rowCount();
final int columnCount = data.columnCount();
int count;
if (!this.seriesInRows) 
{
// The label ranges were built for series in rows; for columns the label row supplies names and the
// label column supplies categories.
final CellRange2 swap = categoryRange;
categoryRange = nameRange;
nameRange = swap;
count = columnCount;
}
else 
{
count = rowCount;
}
final CellRange2 seriesRange = new CellRange2();
for (int i = 0; i < count; ++i) 
{
final ChartSeries series = this.newSeries();
seriesList.add(series);
if (this.seriesInRows) 
{
seriesRange.setRange(data.row1 + i, data.col1, data.row1 + i, data.col2);
}
else 
{
seriesRange.setRange(data.row1, data.col1 + i, data.row2, data.col1 + i);
}
// Values use an absolute reference; the name formula below is built with absolute set false.
series.setFormula(1, this.rangeFormula(seriesRange, true));
if (nameRange != null) 
{
int row = nameRange.row1;
int col = nameRange.col1;
if (this.seriesInRows) 
{
row += i;
}
else 
{
col += i;
}
seriesRange.setCell(row, col);
series.setFormula(0, this.rangeFormula(seriesRange, false));
}
if (categoryRange != null) 
{
CellPainter formula;
// Only the first range builds a category formula; later ranges reuse series 0's slot 2 so all
// series share categories.
if (first) 
{
formula = this.rangeFormula(categoryRange, true);
}
else 
{
formula = this.seriesAt(0).getFormula(2);
}
series.setFormula(2, formula);
}
}
}

/**
 * A new layout is built for each paint, sized to n by n2 and scaled by the canvas zoom.
 */
private final void paintChart(final GridPainter gridPainter, final int n, final int n2, final Rect rect) 
{
final ChartLayout layout = new ChartLayout(chart, gridPainter.canvas.getPalette().newPrinter());
layout.setSize(n, n2);
layout.setPercent(gridPainter.canvas.getZoom());
layout.draw(gridPainter.canvas);
}

public final ChartLayout draw(final TextRenderer textRenderer, final int n, final int n2) 
{
final ChartLayout layout = new ChartLayout(chart, textRenderer.getPalette().newPrinter());
layout.setSize(n, n2);
layout.setPercent(textRenderer.getZoom());
layout.draw(textRenderer);
return layout;
}

/**
 * Writes the range as reference text on this sheet and parses it into a formula. Any Throwable
 * while parsing leaves null, and the spec is released in both outcomes.
 */
private final CellPainter rangeFormula(final CellRange2 range, final boolean absolute) 
{
final Workbook workbook = ((GRObject)this).owner.book;
final TextBuffer text = new TextBuffer();
Workbook.writeReference(this.getSheet(), range.row1, range.col1, range.row2, range.col2, true, true, true, true, absolute, text);
final BaseSpec spec = workbook.context.obtainBufferFor(text);
CellPainter formula = null;
try 
{
formula = this.getCalculator().insertObjectFrom(spec, workbook, this.getSheet(), 0, 0, 0, 768);
}
catch (Throwable t) {}
workbook.context.release(spec);
return formula;
}

/**
 * Reads the base record, then parses the chart records; writeData runs the same parser with its
 * flag set true.
 */
final int read(final BiffSheetReader reader) throws IOException 
{
final int read = super.read(reader);
new ChartBiffParser(this, reader, false).readRecords();
return read;
}

final void writeData(final BiffSheetReader reader) throws IOException 
{
new ChartBiffParser(this, reader, true).readRecords();
}

public final void recalc() throws CellException 
{
this.invalidateChart();
}

/**
 * Clears slot 0 data of every default-named series, then removes series n and invalidates list and
 * chart.
 */
public final void removeSeries(final int n) 
{
final int seriesCount = this.getSeriesCount();
for (int i = 0; i < seriesCount; ++i) 
{
final ChartSeries series = this.seriesAt(i);
if (series.hasDefaultName()) 
{
series.getData(0).clear();
}
}
seriesList.removeRange(n, 1);
seriesList.invalidate();
this.invalidateChart();
}

public final void setCategoryFormula(final String s) throws CellException 
{
for (int seriesCount = this.getSeriesCount(), i = 0; i < seriesCount; ++i) 
{
this.seriesAt(i).parseName(s, (short)2, 256);
}
this.invalidateChart();
}

public final void setCategoryFormulaLocal(final String s) throws CellException 
{
for (int seriesCount = this.getSeriesCount(), i = 0; i < seriesCount; ++i) 
{
this.seriesAt(i).parseName(s, (short)2, 1);
}
this.invalidateChart();
}

/**
 * The range check runs before the lock; out of range throws CellException with code 2.
 */
public final void setChartType(final short chartType) throws CellException 
{
if (chartType < 0 || chartType > 9) 
{
throw new CellException((short)2);
}
this.acquireLock();
try 
{
chart.setChartType(chartType);
}
finally 
{
this.releaseLock();
}
}

public final void setOrg() 
{
chart.resetLayout();
}

final void resetState() 
{
chart.applyFonts();
}

public final void setLinkRange(final String s, final boolean b) throws CellException 
{
this.acquireLock();
try 
{
this.applyLinkRange(s, b, 256);
this.invalidateChart();
}
finally 
{
this.releaseLock();
}
}

/**
 * On success seriesInRows is set and each range is added, the first replacing existing series. A
 * string that parses to no formula or to no ranges throws CellException with code 2 and leaves the
 * series untouched.
 */
private final void applyLinkRange(final String s, final boolean seriesInRows, final int n) throws CellException 
{
final SheetOperations calculator = this.getCalculator();
final CellPainter formula = calculator.insertNamedObject(s, this.getSheet().book, this.getSheet(), 0, 0, 0, n);
if (formula != null) 
{
final CellAccessor area = calculator.createObject(formula, this.getSheet(), 0, 0, false);
final RangeList ranges = new RangeList();
area.containsCell(ranges);
final int size = ranges.size();
if (size > 0) 
{
this.seriesInRows = seriesInRows;
for (int i = 0; i < size; ++i) 
{
this.addSeriesFromRange(ranges.get(i), i == 0);
}
seriesList.invalidate();
return;
}
}
throw new CellException((short)2);
}

public final void setLinkRangeLocal(final String s, final boolean b) throws CellException 
{
this.acquireLock();
try 
{
this.applyLinkRange(s, b, 1);
this.invalidateChart();
}
finally 
{
this.releaseLock();
}
}

public final void setSeriesName(final int n, final String s) 
{
this.seriesAt(n).setName(s, 256);
this.invalidateChart();
}

public final void setSeriesNameLocal(final int n, final String s) 
{
this.seriesAt(n).setName(s, 1);
this.invalidateChart();
}

/**
 * Grows the list so index n exists when n is past the end. If slot n is already taken the series
 * is placed at index count instead: with two filled slots, putSeries(s, 1) becomes putSeries(s,
 * 2), which resizes to three.
 */
final void putSeries(final ChartSeries series, final int n) 
{
final int seriesCount = this.getSeriesCount();
if (n >= seriesCount) 
{
seriesList.resize(n + 1, true);
seriesList.items[n] = series;
}
else if (this.seriesAt(n) == null) 
{
seriesList.items[n] = series;
}
else 
{
this.putSeries(series, seriesCount);
}
}

public final void setTitle(final String s) 
{
this.acquireLock();
try 
{
chart.yAxisModel.setText(s);
}
finally 
{
this.releaseLock();
}
}

public final void setSeriesXValueFormula(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)2, 256);
this.invalidateChart();
}

public final void setSeriesXValueFormulaLocal(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)2, 1);
this.invalidateChart();
}

public final void setSeriesYValueFormula(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)1, 256);
this.invalidateChart();
}

public final void setSeriesYValueFormulaLocal(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)1, 1);
this.invalidateChart();
}

public final void setSeriesSizeValueFormula(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)3, 256);
this.invalidateChart();
}

public final void setSeriesSizeValueFormulaLocal(final int n, final String s) throws CellException 
{
this.seriesAt(n).parseName(s, (short)3, 1);
this.invalidateChart();
}

public final boolean usesXValues() 
{
return chart.isRadarType();
}

public final boolean usesZValues() 
{
return chart.isRadarFilled();
}

public final void validateData() 
{
if (dirty) 
{
final SheetOperations calculator = this.getCalculator();
for (int seriesCount = this.getSeriesCount(), i = 0; i < seriesCount; ++i) 
{
this.seriesAt(i).refresh(calculator);
}
dirty = false;
}
}

/**
 * Writes nothing and returns false unless the BIFF version is 4, 11 or 13 and the base header
 * succeeds. It then writes the short 8 and 16 padding bytes as one record, and turns every chart
 * part visible when the legend style is hidden, before writing the chart records.
 */
protected final boolean writeHeader(final DataWriter writer) throws IOException 
{
if (writer.biffVersion != 4 && writer.biffVersion != 11 && writer.biffVersion != 13) 
{
return false;
}
if (!super.writeHeader(writer)) 
{
return false;
}
writer.writeShort((short)8);
writer.writePadding(16);
writer.flushRecord();
if (!chart.plotAreaModel.legendStyle.isVisible()) 
{
chart.setAllVisible(true);
}
new ChartRecordWriter(this, writer).writeChart();
return true;
}

/**
 * Formats the range as reference text and applies it through setLinkRange; a CellException is
 * ignored in this overload.
 */
public final void initData(final RangeRef rangeRef, final boolean b) 
{
try 
{
this.setLinkRange(new View().formatRCNr(rangeRef.getRow1(), rangeRef.getCol1(), rangeRef.getRow2(), rangeRef.getCol2(), true), b);
}
catch (CellException ex) 
{}
}

/**
 * Prefixes the sheet name and "!" to the reference; a CellException here prints its stack trace.
 */
public final void initData(final String s, final RangeRef rangeRef, final boolean b) 
{
try 
{
final View view = new View();
this.setLinkRange(new StringBuffer().append(s).append("!").append(view.formatRCNr(rangeRef.getRow1(), rangeRef.getCol1(), rangeRef.getRow2(), rangeRef.getCol2(), true)).toString(), b);
}
catch (CellException ex) 
{
ex.printStackTrace();
}
}

/**
 * Looks up the sheet by index n and uses its name.
 */
public final void initData(final int n, final RangeRef rangeRef, final boolean b) 
{
this.initData(this.owner.book.getSheet(n).getSheetName(), rangeRef, b);
}

public final String getSeriesFormula(final int n) 
{
return this.seriesAt(n).getName(256);
}

public final String getSeriesFormulaLocal(final int n) 
{
return this.seriesAt(n).getName(1);
}

public final String getSeriesName(final int n) 
{
// Validates the chart first so the plot area's series entry reflects current data.
chart.validateChart();
return this.getChart().plotAreaModel.getOrCreateSeries(n).getName3();
}

public final String getCategoryName(final int n) 
{
chart.validateChart();
final TextBuffer text = new TextBuffer();
// The category value is rendered as text using the workbook's date context.
this.getCategoryValue(n).readFrom(text, this.getGroup());
return text.toString();
}
}
