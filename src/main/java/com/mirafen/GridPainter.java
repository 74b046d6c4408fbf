package com.mirafen;

import java.awt.Component;

import app.control.Widget;
import app.draw.Border;
import app.draw.Box;
import app.draw.FontStyle;
import app.draw.Palette;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.grid.GridView;
import app.model.CellBase;
import app.model.TextBuffer;

/**
 * Lays out and paints one view of a sheet: the row and column axes, the drawing-object overlays,
 * the cells of a region, and the hit tests between pixels and cells. Axis pixels run from
 * baseIndex; the heading band ends at startPos, the frozen (span) area at contentEnd.
 */
final class GridPainter extends CellBase implements StateQuery
{
    SheetView host;
    Sheet sheet;
    Workbook styles;
    Palette styleSet;
    GridView context;
    CellFormat2 cellFormat;
    TextRenderer canvas;
    final TextLine rowAxis = new TextLine();
    final TextLine colAxis = new TextLine();
    final ColumnMetrics rowBreaks = new ColumnMetrics();
    final ColumnMetrics colBreaks = new ColumnMetrics();
    final Rect bounds = new Rect();
    final Rect cellArea = new Rect();
    /**
     * The front-most overlay; the list runs back through prevView.
     */
    ObjectView overlays;
    /**
     * Pixels per inch on each axis at the current scale.
     */
    int pageWidth;
    int pageHeight;
    int scaleX;
    int scaleY;
    /**
     * The print scale in percent (10..400).
     */
    int gridPadding = 100;
    /**
     * Black and white output.
     */
    boolean printing;
    int colHeaderWidth;
    int rowHeaderHeight;
    int colPadding;
    int rowPadding;
    private boolean print;
    boolean printHeadings;
    boolean printGridLines;
    private boolean enabled;
    private boolean objectsDirty;
    private int resX;
    private int resY;
    private final TextBuffer text = new TextBuffer(64);
    private final int[] pos = new int[1];
    private final short[] frac = new short[1];

    /**
     * A print painter (either flag set, or locked axes) takes its headings and grid lines from the
     * sheet's page setup; the screen painter takes them from the view state, with its frozen
     * panes, limits and scroll position.
     */
    final void initialize(Sheet sheet, CellFlags layoutInfo, CellFormat2 state, SheetView host,
        GridView context, boolean printHeadings, boolean printGridLines)
    {
        clearOverlays();
        this.sheet = sheet;
        this.styles = sheet.book;
        this.styleSet = this.styles.getPalette();
        this.cellFormat = state;
        this.host = host;
        this.context = context;
        this.printHeadings = sheet.layout.printRowHeadings || sheet.layout.printColHeadings;
        this.printGridLines = sheet.layout.printGridLines;
        this.print = false;
        this.rowAxis.init(this, true, false, 1073741823, false);
        this.colAxis.init(this, false, false, 32767, false);
        if (printHeadings | printGridLines)
        {
            usePrintAxes();
        }
        else
        {
            // The view state keeps the row limits and frozen rows under its column and left
            // names, the column ones under its row and top names.
            this.rowAxis.setMinIndex(state.startColumn);
            this.rowAxis.setMaxIndex(state.maxColumn);
            this.rowAxis.setSpan(state.leftMargin, state.leftPadding);
            this.rowAxis.requestReflow(state.scrollRow);
            this.colAxis.setMinIndex(state.startRow);
            this.colAxis.setMaxIndex(state.maxRow);
            this.colAxis.setSpan(state.topMargin, state.topPadding);
            this.colAxis.requestReflow(state.scrollCol);
        }
        recalcMetrics();
    }

    public final boolean isEditable()
    {
        return this.printHeadings;
    }

    public final boolean isSelectable()
    {
        return this.printHeadings;
    }

    public final boolean isVisible()
    {
        return this.printGridLines;
    }

    /**
     * The metrics are worked out again only when the canvas has another resolution.
     */
    final void attachCanvas(TextRenderer canvas)
    {
        this.canvas = canvas;
        if (resolution(true) != this.resX || resolution(false) != this.resY)
        {
            recalcMetrics();
        }
    }

    private int resolution(boolean x)
    {
        int res = this.canvas == null ? 0 : x ? this.canvas.getWidth() : this.canvas.getHeight();
        return res > 0 ? res : x ? dpiX : dpiY;
    }

    final void release()
    {
        this.canvas = null;
    }

    /**
     * Print axes stop at page breaks and drop a partly shown last entry; a print painter has no
     * host, so objects get no widgets and are drawn instead.
     */
    private void usePrintAxes()
    {
        this.print = true;
        this.host = null;
        this.rowAxis.fixed = this.colAxis.fixed = true;
        this.rowAxis.wrapText = this.colAxis.wrapText = true;
    }

    /**
     * Page breaks no longer end a page, as when printing to a fixed page count.
     */
    final void lockAxes()
    {
        this.rowAxis.noLimit = true;
        this.colAxis.noLimit = true;
        usePrintAxes();
        recalcMetrics();
    }

    /**
     * Pixel scale from the canvas resolution (or the screen's) and the view or print scale;
     * column widths follow the width of '0' in the default font at that scale.
     */
    final void recalcMetrics()
    {
        int zoom = this.print ? this.gridPadding : this.cellFormat.angle;
        this.resX = resolution(true);
        this.resY = resolution(false);
        this.pageWidth = this.resX * zoom / 100;
        this.pageHeight = this.resY * zoom / 100;
        this.scaleX = (this.pageWidth + 95) / 96;
        this.scaleY = (this.pageHeight + 95) / 96;
        // Print marks are one point thick.
        this.colHeaderWidth = (this.pageWidth + 71) / 72;
        this.rowHeaderHeight = (this.pageHeight + 71) / 72;
        this.colPadding = this.colHeaderWidth / 2;
        this.rowPadding = this.rowHeaderHeight / 2;
        TextWrapper tw = this.styles.findTextWrapper();
        tw.drawLines(this.styles.getFontAt(0), null, zoom, this.resY);
        int zero = tw.width('0');
        StateQuery query = this.print ? (StateQuery)this : this.cellFormat;
        this.colBreaks.init(this.sheet, this.cellFormat, query, this.pageWidth, this.pageHeight, zero, false);
        this.rowBreaks.init(this.sheet, this.cellFormat, query, this.pageWidth, this.pageHeight, zero, true);
        this.rowAxis.needsMeasure = true;
        this.colAxis.needsMeasure = true;
        this.rowAxis.invalidateLine();
        this.colAxis.invalidateLine();
    }

    final void resetAxes()
    {
        recalcMetrics();
        markDirty();
    }

    /**
     * The view area; the axes lay out up to its right and bottom edges.
     */
    final void updateBounds(Box box)
    {
        this.bounds.setBounds(box.x, box.y, box.x + box.width, box.y + box.height);
        this.colAxis.baseIndex = box.x;
        this.rowAxis.baseIndex = box.y;
        this.colAxis.wrapLimit = this.bounds.right;
        this.rowAxis.wrapLimit = this.bounds.bottom;
        this.colAxis.needsMeasure = true;
        this.rowAxis.needsMeasure = true;
        this.colAxis.invalidateLine();
        this.rowAxis.invalidateLine();
    }

    final void markDirty()
    {
        this.objectsDirty = true;
    }

    final boolean isRedraw()
    {
        return this.rowAxis.isDirty() || this.colAxis.isDirty();
    }

    final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    final boolean isEnabled()
    {
        return this.enabled;
    }

    final int getWidthExtent()
    {
        return (this.colAxis.dirtyFront && !this.colAxis.dirtyBack) ? this.colAxis.targetIndex : this.colAxis.getTop();
    }

    final int getHeightExtent()
    {
        return (this.rowAxis.dirtyFront && !this.rowAxis.dirtyBack) ? this.rowAxis.targetIndex : this.rowAxis.getTop();
    }

    /**
     * Lays out the dirty axes, then the cell area and the overlays.
     */
    final void flushPending()
    {
        if (this.rowAxis.isDirty())
        {
            this.rowAxis.layout();
        }
        if (this.colAxis.isDirty())
        {
            this.colAxis.layout();
        }
        if (!this.print)
        {
            this.rowAxis.refreshMax();
            this.colAxis.refreshMax();
        }
        if (this.objectsDirty)
        {
            recomputeLayout();
        }
    }

    /**
     * Places an overlay over every object of the sheet, dropping those of removed objects.
     */
    final void recomputeLayout()
    {
        this.objectsDirty = false;
        this.cellArea.setBounds(this.colAxis.baseIndex, this.rowAxis.baseIndex,
            this.colAxis.tailEnd + 1, this.rowAxis.tailEnd + 1);
        this.cellArea.compareTo(this.bounds);
        Rect r = new Rect();
        ObjectView kept = null;
        for (GRObject obj = this.sheet.objects.head; obj != null; obj = obj.nextObj)
        {
            toRect(obj.m_pos, r);
            ObjectView v = unlink(obj);
            if (v == null)
            {
                v = obj.attachViewAt(this, r.left, r.top, r.right, r.bottom);
            }
            else
            {
                v.updateBounds(r.left, r.top, r.right, r.bottom);
            }
            v.clipBounds.intersectInto(v.bounds, this.cellArea);
            // Each widget goes over those of the objects before it, as paintObjects draws them.
            if (v.component instanceof Component && ((Component) v.component).getParent() != null)
            {
                ((Component) v.component).getParent().setComponentZOrder((Component) v.component, 0);
            }
            v.prevView = kept;
            kept = v;
        }
        clearOverlays();
        this.overlays = kept;
    }

    // Takes the object's overlay out of the current list; null when it has none.
    private ObjectView unlink(GRObject obj)
    {
        ObjectView later = null;
        for (ObjectView v = this.overlays; v != null; later = v, v = v.prevView)
        {
            if (v.object == obj)
            {
                if (later == null)
                {
                    this.overlays = v.prevView;
                }
                else
                {
                    later.prevView = v.prevView;
                }
                v.prevView = null;
                return v;
            }
        }
        return null;
    }

    final void clearOverlays()
    {
        for (ObjectView v = this.overlays; v != null; v = v.prevView)
        {
            v.release();
        }
        this.overlays = null;
    }

    final ObjectView findOverlayFor(GRObject obj)
    {
        ObjectView v = this.overlays;
        while (v != null && v.object != obj)
        {
            v = v.prevView;
        }
        return v;
    }

    final ObjectView findOverlayByKey(Widget key)
    {
        ObjectView v = this.overlays;
        while (v != null && v.component != key)
        {
            v = v.prevView;
        }
        return v;
    }

    /**
     * Whether index lies in the frozen (span) area of the axis.
     */
    private static boolean inSpan(TextLine axis, int index)
    {
        return axis.firstRun > 0 && index >= axis.spanStart && index <= axis.cells[axis.firstRun - 1].index;
    }

    /**
     * The pixel at fraction f (of unit) into the given row or column.
     */
    private static int edge(TextLine axis, int index, int f, int unit)
    {
        axis.computeRange(index, index, !inSpan(axis, index));
        int start = axis.getStartPos();
        return start + f * (axis.getEndPos() - start + 1) / unit;
    }

    /**
     * The index under a pixel into pos[0] and the fraction of unit into frac[0], rounded up so that
     * a fraction turned back into pixels lands on the same pixel.
     */
    private void locate(TextLine axis, int px, short unit)
    {
        for (int k = 0; k < axis.runCount; k++)
        {
            AxisEntry e = axis.cells[k];
            if (px >= e.start && px <= e.end)
            {
                this.pos[0] = e.index;
                this.frac[0] = (short)(((px - e.start) * unit + e.end - e.start) / (e.end - e.start + 1));
                return;
            }
        }
        axis.locateInto(px, this.pos, this.frac, unit);
    }

    final void cellRangeToRect(int row1, short top, int col1, short left, int row2, short bottom,
        int col2, short right, Rect out)
    {
        out.left = edge(this.colAxis, col1, left, 1024);
        out.right = edge(this.colAxis, col2, right, 1024);
        out.top = edge(this.rowAxis, row1, top, 256);
        out.bottom = edge(this.rowAxis, row2, bottom, 256);
    }

    final void toRect(ObjectBounds b, Rect out)
    {
        cellRangeToRect(b.row1, b.top, b.col1, b.left, b.row2, b.bottom, b.col2, b.right, out);
    }

    /**
     * 0 when the rectangle lies outside the cell area, 1 when wholly inside (the editor is placed
     * only then), 2 otherwise.
     */
    private int visibility(Rect r)
    {
        Rect area = new Rect(this.colAxis.startPos + 1, this.rowAxis.startPos + 1,
            this.colAxis.wrapLimit, this.rowAxis.wrapLimit);
        if (area.containsRect(r))
        {
            return 1;
        }
        return new Rect(r.left, r.top, r.right, r.bottom).intersect(area.left, area.top, area.right, area.bottom) ? 2 : 0;
    }

    final int mapGridRect(ObjectBounds b, Rect out)
    {
        toRect(b, out);
        return visibility(out);
    }

    final int mapToRect(int row1, int col1, int row2, int col2, Rect out)
    {
        getRangeRect(row1, col1, row2, col2, out);
        return visibility(out);
    }

    final void getRangeRect(int row1, int col1, int row2, int col2, Rect out)
    {
        out.left = edge(this.colAxis, col1, 0, 1);
        out.right = edge(this.colAxis, col2, 1, 1);
        out.top = edge(this.rowAxis, row1, 0, 1);
        out.bottom = edge(this.rowAxis, row2, 1, 1);
    }

    final void setObjectBounds(ObjectBounds b, int left, int top, int right, int bottom)
    {
        locate(this.colAxis, left, (short)1024);
        b.col1 = this.pos[0];
        b.left = this.frac[0];
        locate(this.colAxis, right, (short)1024);
        b.col2 = this.pos[0];
        b.right = this.frac[0];
        locate(this.rowAxis, top, (short)256);
        b.row1 = this.pos[0];
        b.top = this.frac[0];
        locate(this.rowAxis, bottom, (short)256);
        b.row2 = this.pos[0];
        b.bottom = this.frac[0];
    }

    final void fromRect(ObjectBounds b, Rect r)
    {
        setObjectBounds(b, r.left, r.top, r.right, r.bottom);
    }

    /**
     * Moves a point to the nearest cell edge on each axis.
     */
    final void snapToGrid(Point2 p)
    {
        p.x = this.colAxis.measureWidth(p.x, (short)1024);
        p.y = this.rowAxis.measureWidth(p.y, (short)256);
    }

    /**
     * The on-screen rectangle of a range in the given areas (scrolling or frozen) of the row and
     * column axes; false when it is not shown there.
     */
    final boolean hitTestRange(int row1, int col1, int row2, int col2, Rect out, boolean rowScroll,
        boolean colScroll)
    {
        if (!this.rowAxis.selectRange(row1, row2, rowScroll) || !this.colAxis.selectRange(col1, col2, colScroll))
        {
            return false;
        }
        out.setBounds(this.colAxis.selStart, this.rowAxis.selStart, this.colAxis.selEnd, this.rowAxis.selEnd);
        return true;
    }

    private boolean hitAxis(TextLine axis, int px, GridPoint out, boolean clamp)
    {
        if (px > axis.startPos && px <= axis.contentEnd)
        {
            for (int k = 0; k < axis.firstRun; k++)
            {
                if (px >= axis.cells[k].start && px <= axis.cells[k].end)
                {
                    if (axis.rowMode)
                    {
                        out.row = axis.cells[k].index;
                    }
                    else
                    {
                        out.col = axis.cells[k].index;
                    }
                    return true;
                }
            }
        }
        return axis.hitTest(px, out, clamp);
    }

    /**
     * The cell under pixel (x, y) into out; a miss on an axis leaves that coordinate unless
     * clamped to the nearest cell.
     */
    final void setAxisEntries(int x, int y, GridPoint out, boolean clampY, boolean clampX)
    {
        hitAxis(this.colAxis, x, out, clampX);
        hitAxis(this.rowAxis, y, out, clampY);
    }

    /**
     * The heading corner, the column heading band and the row heading band; false when the band
     * is not shown.
     */
    final boolean computeFullBounds(Rect out)
    {
        out.setBounds(this.colAxis.baseIndex, this.rowAxis.baseIndex, this.colAxis.startPos + 1, this.rowAxis.startPos + 1);
        return !out.isVolatile();
    }

    final boolean computeVisibleBounds(Rect out)
    {
        out.setBounds(this.colAxis.startPos + 1, this.rowAxis.baseIndex, this.colAxis.tailEnd + 1, this.rowAxis.startPos + 1);
        return !out.isVolatile();
    }

    final boolean computeCellBounds(Rect out)
    {
        out.setBounds(this.colAxis.baseIndex, this.rowAxis.startPos + 1, this.colAxis.startPos + 1, this.rowAxis.tailEnd + 1);
        return !out.isVolatile();
    }

    /**
     * The peer that makes the objects' widgets and draws their faces.
     */
    final GridView getFormatter()
    {
        return this.context;
    }

    /**
     * Asks the view to repaint one pane: the scrolling or frozen area of each axis.
     */
    final void paintPanes(SheetView view, boolean erase, boolean rowScroll, boolean colScroll)
    {
        int left = colScroll ? this.colAxis.contentEnd + 1 : this.colAxis.startPos + 1;
        int right = colScroll ? this.colAxis.tailEnd + 1 : this.colAxis.contentEnd + 1;
        int top = rowScroll ? this.rowAxis.contentEnd + 1 : this.rowAxis.startPos + 1;
        int bottom = rowScroll ? this.rowAxis.tailEnd + 1 : this.rowAxis.contentEnd + 1;
        if (right > left && bottom > top)
        {
            view.setBoundsNoClip(left, top, right - left, bottom - top);
        }
    }

    /**
     * Paints the headings, the four panes and the objects that meet the region.
     */
    final void paintRegion(int x, int y, int width, int height)
    {
        TextRenderer g = this.canvas;
        flushPending();
        Rect clip = new Rect(x, y, x + width, y + height);
        Rect r = new Rect();
        if (computeFullBounds(r))
        {
            g.drawWithStyle(r.left, r.top, r.getWidth(), r.getHeight(), this.cellFormat.rowHeight);
        }
        paintHeadings(g, this.colAxis, this.rowAxis, 0, this.colAxis.runCount);
        paintHeadings(g, this.rowAxis, this.colAxis, 0, this.rowAxis.runCount);
        paintPane(g, clip, 0, this.rowAxis.firstRun, 0, this.colAxis.firstRun);
        paintPane(g, clip, 0, this.rowAxis.firstRun, this.colAxis.firstRun, this.colAxis.runCount);
        paintPane(g, clip, this.rowAxis.firstRun, this.rowAxis.runCount, 0, this.colAxis.firstRun);
        paintPane(g, clip, this.rowAxis.firstRun, this.rowAxis.runCount, this.colAxis.firstRun, this.colAxis.runCount);
        // Past the last row or column the screen is cleared; a page keeps its paper.
        if (!this.print)
        {
            g.drawWithStyle(this.colAxis.tailEnd + 1, this.bounds.top, this.bounds.right - this.colAxis.tailEnd - 1, this.bounds.getHeight(), this.cellFormat.lineWidth);
            g.drawWithStyle(this.bounds.left, this.rowAxis.tailEnd + 1, this.bounds.getWidth(), this.bounds.bottom - this.rowAxis.tailEnd - 1, this.cellFormat.lineWidth);
        }
        paintObjects(g, clip);
    }

    /**
     * Heading boxes of entries [from, to) of an axis, drawn across the other axis' heading band:
     * column letters or row numbers.
     */
    private void paintHeadings(TextRenderer g, TextLine axis, TextLine other, int from, int to)
    {
        if (other.startPos < other.baseIndex)
        {
            return;
        }
        g.drawFormattedText(this.styles.getFontAt(0), 100, this.pageHeight);
        Rect r = new Rect();
        for (int k = from; k < to; k++)
        {
            AxisEntry e = axis.cells[k];
            this.text.reset();
            if (axis.rowMode)
            {
                this.text.append(e.index + 1);
                r.setBounds(other.baseIndex, e.start, other.startPos + 1, e.end + 1);
            }
            else
            {
                Workbook.writeColumnName(e.index, this.text);
                r.setBounds(e.start, other.baseIndex, e.end + 1, other.startPos + 1);
            }
            g.drawWithStyle(r.left, r.top, r.getWidth(), r.getHeight(), this.cellFormat.rowHeight);
            g.setLineColor(3);
            g.drawLine(r.left, r.bottom - 1, r.right - 1, r.bottom - 1);
            g.drawLine(r.right - 1, r.top, r.right - 1, r.bottom - 1);
            g.setAlignment(0);
            g.layoutText(this.text, r, 2 | 32);
        }
    }

    /**
     * One pane: rows [r0, r1) by columns [c0, c1) of the axis entries. Grid lines first, then
     * each cell (a merged range once, at its first shown cell) with its fill, text and borders.
     */
    private void paintPane(TextRenderer g, Rect clip, int r0, int r1, int c0, int c1)
    {
        if (r0 >= r1 || c0 >= c1)
        {
            return;
        }
        Rect pane = new Rect(this.colAxis.cells[c0].start, this.rowAxis.cells[r0].start,
            this.colAxis.cells[c1 - 1].end + 1, this.rowAxis.cells[r1 - 1].end + 1);
        if (!pane.intersect(clip.left, clip.top, clip.right, clip.bottom))
        {
            return;
        }
        g.isEqual(pane);
        try
        {
            if (!this.print)
            {
                g.drawWithStyle(pane.left, pane.top, pane.getWidth(), pane.getHeight(), this.cellFormat.lineWidth);
            }
            boolean gridLines = this.print ? this.printGridLines : this.cellFormat.isVisible;
            g.setLineColor(this.printing ? 0 : 3);
            for (int k = c0; gridLines && k < c1; k++)
            {
                g.drawLine(this.colAxis.cells[k].end, pane.top, this.colAxis.cells[k].end, pane.bottom - 1);
            }
            for (int k = r0; gridLines && k < r1; k++)
            {
                g.drawLine(pane.left, this.rowAxis.cells[k].end, pane.right - 1, this.rowAxis.cells[k].end);
            }
            Rect r = new Rect();
            for (int i = r0; i < r1; i++)
            {
                AxisEntry re = this.rowAxis.cells[i];
                if (re.start >= clip.bottom || re.end < clip.top)
                {
                    continue;
                }
                for (int j = c0; j < c1; j++)
                {
                    AxisEntry ce = this.colAxis.cells[j];
                    if (ce.start >= clip.right || ce.end < clip.left)
                    {
                        continue;
                    }
                    int row = re.index;
                    int col = ce.index;
                    r.setBounds(ce.start, re.start, ce.end + 1, re.end + 1);
                    CellRange2 m = this.sheet.mergedRanges.findAt(row, col);
                    if (m != null)
                    {
                        if ((i != r0 && this.rowAxis.cells[i - 1].index >= m.row1 && this.rowAxis.cells[i - 1].end >= clip.top)
                            || (j != c0 && this.colAxis.cells[j - 1].index >= m.col1 && this.colAxis.cells[j - 1].end >= clip.left))
                        {
                            continue;
                        }
                        getRangeRect(m.row1, m.col1, m.row2, m.col2, r);
                        row = m.row1;
                        col = m.col1;
                    }
                    paintCell(g, row, col, r, m);
                }
            }
        }
        finally
        {
            g.endBatch();
        }
    }

    /**
     * Fill, value text (number format, alignment, wrap, font) and borders of one cell or merged
     * range in r.
     */
    private void paintCell(TextRenderer g, int row, int col, Rect r, CellRange2 m)
    {
        GraphicObject cell = this.sheet.getCell(row, col);
        CellFormat3 cf = this.sheet.getStyleOf(cell, row, col, 0);
        if (cf.horizAlign != 0 && !this.printing)
        {
            g.setShapeStyle(cf.horizAlign, cf.vertAlign, cf.rotation);
            g.strokeRectangle(r.left, r.top, r.getWidth() - 1, r.getHeight() - 1);
        }
        else if (m != null)
        {
            g.drawWithStyle(r.left, r.top, r.getWidth() - 1, r.getHeight() - 1, this.cellFormat.lineWidth);
        }
        // The formula view shows a formula cell's text in place of its value.
        boolean formula = cell != null && this.cellFormat.isBordered && (cell.flags & 0x1000) != 0;
        if (formula)
        {
            this.sheet.formatCellTo(row, col, true, this.text);
        }
        if (formula || cell != null && !(cell.type == 1 && cell.number == 0.0 && !this.cellFormat.isProtected) && this.styles.getNumberFormatFor(cf).format(this.styles.context, cell, this.text))
        {
            FontStyle font = this.styles.getFont(cf);
            int h = cf.numType;
            // General alignment puts numbers right and everything else left.
            int format = (h == 2 || h == 6) ? 2 : (h == 3 || (h == 0 && cell.type == 1 && !formula)) ? 4 : (h == 5) ? 8 : 0;
            format |= (cf.indentLevel == 0) ? 0 : (cf.indentLevel == 1) ? 32 : 64;
            if (cf.hasNumFormat || h == 5 || (cell.type == 2 && cell.text.indexOf(0, '\n') >= 0))
            {
                format |= 0x100;
            }
            g.drawFormattedText(font, 100, this.pageHeight);
            g.setAlignment(this.printing ? 0 : font.sizeIndex);
            Rect t = new Rect(r.left + 2, r.top, r.right - 2, r.bottom - 1);
            g.isEqual(t);
            g.layoutText(this.text, t, format);
            g.endBatch();
        }
        Border b = cf.attributes;
        if (m != null)
        {
            // A merged range takes its right and bottom borders from its last cell.
            Border end = this.sheet.getStyleOf(this.sheet.getCell(m.row2, m.col2), m.row2, m.col2, 1).attributes;
            b = new Border();
            b.set(cf.attributes.topStyle, cf.attributes.leftStyle, end.bottomStyle, end.rightStyle,
                cf.attributes.topWidth, cf.attributes.leftWidth, end.bottomWidth, end.rightWidth);
        }
        b.paint(g, r.left, r.top, r.right - 1, r.bottom - 1, true, true);
    }

    /**
     * Objects without a widget, back to front, each drawn at its overlay's place.
     */
    private void paintObjects(TextRenderer g, Rect region)
    {
        // Objects stay inside the cell area, off the headings.
        Rect clip = new Rect();
        if (!clip.intersectInto(new Rect(this.colAxis.startPos + 1, this.rowAxis.startPos + 1, this.colAxis.wrapLimit, this.rowAxis.wrapLimit), region) || !clip.intersectInto(clip, this.cellArea))
        {
            return;
        }
        g.isEqual(clip);
        try
        {
        for (GRObject obj = this.sheet.objects.head; obj != null; obj = obj.nextObj)
        {
            ObjectView v = findOverlayFor(obj);
            if (v == null)
            {
                continue;
            }
            Rect b = v.bounds;
            Rect c = new Rect();
            if (v.component != null || !c.intersectInto(b, clip))
            {
                continue;
            }
            c.offset(-b.left, -b.top);
            g.scrollBy(-b.left, -b.top);
            int zoom = g.getZoom();
            g.setZoom(this.print ? this.gridPadding : this.cellFormat.angle);
            try
            {
                v.object.renderFill(this, v, v.getWidth(), v.getHeight(), c);
            }
            finally
            {
                g.setZoom(zoom);
                g.scrollBy(b.left, b.top);
            }
        }
        }
        finally
        {
            g.endBatch();
        }
    }
}
