/*
 * A scrollable spreadsheet view that shows one Workbook and one of its sheets at a time. It keeps
 * private copies of the workbook's CellFlags and of the sheet's edit state (CellFormat2), and
 * draws through a GridPainter that is rebuilt lazily whenever it is marked stale. Changes come in
 * through setBounds2/setSize: some are handled at once, and the rest are folded into pending flags
 * and bounds that update() consumes later. update() then syncs editing ownership and paints. Every
 * drawing or coordinate-mapping entry point runs inside a beginRender/releaseBufferedRender
 * bracket, which is reference-counted so that nested calls share one attached canvas. Scrolling
 * sets target indices on a row or column axis, and updateScrollBars then chooses between a pixel
 * blit and a full repaint.
 */
package com.mirafen;

import app.control.ValueControl;
import app.control.Widget;
import app.draw.Box;
import app.draw.Palette;
import app.draw.Rect;
import app.draw.Region;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.grid.GridCell;
import app.grid.GridGroup;
import app.grid.GridView;
import app.grid.ScrollableBase;
import app.model.BaseSpec;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.TextBuffer;

/**
 * Registers itself with its workbook as a DrawingHost: the constructor and attachWorkbook call
 * addHost, and destroy and attachWorkbook call removeHost.
 */
public class SheetView
    extends ScrollableBase implements DrawingHost, ContextAware, MessageSink
{
    /**
     * Screen painter reused across paints. getLayout re-initializes it whenever painterStale is
     * set; renderTo builds its own temporary painter and does not touch this one.
     */
    private GridPainter painter;
    /**
     * Canvas attached by the outermost beginRender. releaseBufferedRender sets it back to null
     * when the nesting depth returns to zero.
     */
    private TextRenderer renderer;
    /**
     * True only while the canvas was obtained from getPeerGraphics. In that case it is released at
     * the end of the bracket; a canvas passed in by the caller is left to the caller.
     */
    private boolean isShowing;
    /**
     * Starts true, is set by syncBuffers and is cleared by getLayout after the painter is
     * initialized. While it is set, the scroll getters read the saved position from the render
     * state instead of the painter.
     */
    boolean painterStale;
    /**
     * Nesting count of beginRender calls. Only the transition from 0 to 1 attaches a canvas, and
     * only the return to 0 releases it.
     */
    private int renderDepth;
    /**
     * Second view that setBounds2 mirrors render-state or layout-flag copies into, but only when
     * both views show the same sheet and vflags is 0.
     */
    public SheetView linkedView;
    /**
     * Per-view copy of the workbook's CellFlags. getLayoutInfo creates it lazily and saveViewState
     * writes it back; setting it to null forces a fresh copy on the next access.
     */
    private CellFlags layoutInfo;
    /**
     * Per-view copy of the current sheet's edit state, holding the selection and the scroll
     * position. getRenderState creates it lazily; invalidateSheet drops it.
     */
    private CellFormat2 sheetInfo;
    private Sheet sheet;
    /**
     * These are flags and bounds gathered by setBounds2() and consumed by update().
     */
    private int pendingHFlags;
    /**
     * OR of every vflags value received since the last update(); update() tests bits 12 and 16 of
     * it.
     */
    private int pendingVFlags;
    /**
     * Smallest updateIdx seen. update() only invalidates rows when the sheet index lies between
     * this value and pendingMaxRow.
     */
    private int pendingUpdate;
    /**
     * The minimum fields keep the smallest value seen and the maximum fields the largest. update()
     * resets them to 1073741824/32768 and -2 respectively, the same neutral values that setSize
     * passes.
     */
    private int pendingMinRow;
    private int pendingMinCol;
    private int pendingMaxRow;
    private int pendingMaxCol;
    private int pendingMaxExtra;
    /**
     * Client area left for the grid after onLayoutChanged has carved the formula editor off its
     * top edge.
     */
    private Box viewBounds;
    /**
     * Guards update() against re-entry. It also makes onAdjustEvent ignore scroll bar callbacks
     * raised while update() is setting the scroll bar values.
     */
    boolean inRepaint;
    /**
     * Stops setBounds2 from handling flags immediately while it is already doing so. Flags that
     * arrive during that time are still accumulated for update().
     */
    public boolean inUpdate;
    /**
     * Stops the flag-256 block in setBounds2 from running again while it is already running.
     */
    public boolean updatingSelection;
    private int listenerCount;
    /**
     * Listener storage that starts with two slots and doubles when full; only the first
     * listenerCount entries are live.
     */
    private SheetListener[] listeners;
    /**
     * Last value of isFocusable() seen by update(). Only a change in it triggers the hand-over of
     * host and editor ownership.
     */
    private boolean wasVisible;
    /**
     * Static, so it is shared by every view: it is set by the first paintOverlay call of any
     * instance.
     */
    static boolean warnedOnce;
    /**
     * Pixel rectangle of the active cell, or of its merged area, as found by paintValidation. It
     * is shrunk and then cut out of the dirty region.
     */
    private Rect lastRect;
    private Rect scratchRect;
    private transient Rect clipRect;


    public SheetView(Workbook workbook, GridView view)
    {
        // When no workbook is given, the superclass gets a freshly constructed Workbook. The local
        // variable is then replaced below by the one returned from getLicenseManager.
        super(((workbook != null) ? workbook : new Workbook()), view);

        // Forces the first getLayout call to initialize the painter.
        this.painterStale = true;
        this.lastRect = new Rect();
        this.scratchRect = new Rect();
        this.listeners = new SheetListener[2];
        this.painter = new GridPainter();

        boolean closeWorkbook = false;

        if (workbook == null)
        {
            workbook = (Workbook)getLicenseManager();

            // Initialization is bracketed by beginUpdate/endUpdate only in the null-workbook case;
            // the finally block makes sure endUpdate runs even when setup throws.
            beginUpdate();
            closeWorkbook = true;
        }

        try
        {
            this.workbook = workbook;

            // Allocates the rectangles and the dirty region that invalidateSheet, the paint paths
            // and scrolling rely on.
            initBuffers();
            this.paintPending = true;
            this.needsInit = true;
            this.setPeerEnabled(true);
            this.layoutInfo = null;
            this.invalidateSheet();

            // getLayoutInfo selects the sheet stored in the workbook's flags, so it is only called
            // when at least one sheet exists.
            if (workbook.getSheetCount() > 0)
            {
                this.getLayoutInfo();
            }

            workbook.addHost((DrawingHost)this);

            // Records the workbook's update count, so that refresh() notifies listeners only after
            // a later change.
            this.lastSheetVersion = workbook.updateCount;
        }
        catch (Exception e)
        {
            // Any exception during setup is printed and not rethrown, so construction still
            // completes.
            e.printStackTrace();
        }
        finally
        {
            if (closeWorkbook)
            {
                this.endUpdate();
            }
        }
    }


    /**
     * Finds the overlay bound to the given widget and attaches the view to its object. A widget
     * with no overlay is ignored, and a CellException is passed to showError.
     */
    public final void setListener(Widget key)
    {
        try
        {
            ObjectView view = getLayout().findOverlayByKey(key);

            if (view == null)
            {
                return;
            }

            view.object.attachView(view);
        }
        catch (CellException err)
        {
            showError(err);
        }
    }


    public final void addListener(SheetListener listener)
    {
        if (this.listenerCount == this.listeners.length)
        {
            // Doubles the capacity, for example from 2 slots to 4. The same listener may be added
            // more than once.
            SheetListener[] temp = new SheetListener[this.listeners.length * 2];

            System.arraycopy(this.listeners, 0, temp, 0, this.listenerCount);

            this.listeners = temp;
        }

        this.listeners[this.listenerCount++] = listener;
    }


    private void initBuffers()
    {
        this.clipRect = new Rect();
        this.sourceRect = new Rect();
        this.targetRect = new Rect();
        this.viewBounds = new Box();

        // Four strip rectangles, the most that scrollByRect can fill: two header strips plus two
        // exposed strips on a diagonal scroll.
        this.stripRects = new Rect[4];

        for (int k = 0; k < 4; k++)
        {
            this.stripRects[k] = new Rect();
        }

        this.dirtyRegion = new Region();
    }


    public final void setWorkbook(Workbook workbook)
    {
        // Shows sheet 0 of the given workbook; attachWorkbook falls back to the last sheet when
        // index 0 does not exist.
        attachWorkbook(workbook, true, 0, false);
    }


    public final void selectCellByName(String name)
        throws CellException
    {
        // Looks the name up through the workbook's host. When no object is found, error code 6 is
        // thrown before anything changes.
        Workbook obj = getWorkbook().host.findObjectByName(name);

        if (obj == null)
        {
            throw new CellException((short)6);
        }

        setWorkbook(obj);
    }


    private final boolean fillRangeCells(TextLine ext, int start, int extent)
    {
        // Caps the axis at the last requested index, for example start 5 and extent 3 give 7. An
        // extent of 0 uses the axis' own lastBound, which means no limit was requested.
        int max = ((extent == 0) ? ext.lastBound : ((start + extent) - 1));

        ext.setMaxIndex(max);
        ext.requestReflow(start);
        ext.layout();

        // True when no limit was requested or the layout reached the cap, that is, when all
        // requested rows or columns fit.
        return (extent == 0) || (ext.lastIndex >= max);
    }


    private final void applyDirtyRegion()
    {
        // Rebuilds dirtyRegion from scratch. It stays empty when the selection is not shown or the
        // view is not ready.
        this.dirtyRegion.setRect(0, 0, 0, 0);

        if (this.selectionActive && isReady())
        {
            CellFormat2 ps = getRenderState();
            DataValidation dv = ps.borderSet;

            // Handles are drawn only for a single-range selection. The fill handle also needs the
            // underline flag and a sheet that is not auto-fit.
            boolean drawDirty = (dv.size() == 1);

            paintValidation(dv, this.dirtyRegion, drawDirty,
                   (drawDirty && ps.isUnderline() && !this.sheet.isAutoFit()),
                   true);
        }
    }


    private final void paintBorders(boolean erase)
    {
        if (isReady())
        {
            GridPainter p = activePainter();

            if (p != null)
            {
                // Paints up to four pane combinations. The first is always painted, the second
                // when rowAxis.firstRun is nonzero, the third when colAxis.firstRun is nonzero,
                // and the fourth when both are.
                p.paintPanes(this, erase, true, true);

                if (p.rowAxis.firstRun != 0)
                {
                    p.paintPanes(this, erase, false, true);
                }

                if (p.colAxis.firstRun != 0)
                {
                    p.paintPanes(this, erase, true, false);
                }

                if ((p.rowAxis.firstRun != 0) && (p.colAxis.firstRun != 0))
                {
                    p.paintPanes(this, erase, false, false);
                }
            }
        }
    }


    public final void onAdjust(GridCell cell, int col, int row)
    {
        GridPainter p = getLayout();

        if (p != null)
        {
            // When a column lies at or before the column contentEnd, the grid steps back one
            // (command 2); when it lies at or beyond the painter's right edge, it steps forward
            // one (command 1). Rows follow the same pattern below.
            if (cell.getInitFlag())
            {
                if (col <= p.colAxis.contentEnd)
                {
                    scrollAxis(false, 2, 0, true);
                }
                else if (col >= p.bounds.right)
                {
                    scrollAxis(false, 1, 0, true);
                }
            }

            if (cell.getFlag())
            {
                if (row <= p.rowAxis.contentEnd)
                {
                    scrollAxis(true, 2, 0, true);
                }
                else if (row >= p.bounds.bottom)
                {
                    scrollAxis(true, 1, 0, true);
                }
            }
        }
    }


    final void flushPaint()
    {
        // paintSelection ends with clearDirty, so repeated calls do nothing until something sets
        // paintPending again.
        if (this.paintPending)
        {
            paintSelection();
        }
    }


    public final void copyFrom(SheetView rhs)
        throws CellException
    {
        // Copying is skipped onto itself, when this view has no workbook, or when both views share
        // one workbook.
        if (this == rhs)
        {
            return;
        }

        if ((this.workbook == null) || (this.workbook == rhs.workbook))
        {
            return;
        }

        try
        {
            this.workbook.copy(rhs.workbook);
        }
        catch (OutOfMemoryError err)
        {
            this.workbook.reset();
            this.workbook.resetState();
            this.layoutInfo = null;
            this.invalidateSheet();
            this.workbook.initDefaults();

            throw err;
        }
    }


    public final Palette getTextModel()
    {
        // Returns a new empty Palette on each call; createStyle returns the workbook's palette
        // instead.
        return new Palette();
    }


    public final TextWrapper getStyleModel()
    {
        return getPeer().newPrinter();
    }


    public final void destroy()
    {
        // A second call finds workbook null and goes straight to super.destroy.
        if (this.workbook != null)
        {
            try
            {
                CellEditHandler cellSelect = (CellEditHandler)getOwner();

                if (cellSelect != null)
                {
                    // Ends any edit in progress before the overlays are released and the view is
                    // unregistered from the workbook.
                    cellSelect.stopEditing(false, false);
                    cellSelect.clearPendingFormat();
                }

                releaseBuffers();
                this.workbook.removeHost(this);
            }
            finally
            {
                // Runs even when stopping the edit or unregistering throws, so the view never
                // keeps a workbook reference after destroy.
                this.workbook = null;
            }
        }

        super.destroy();
    }


    public final void renderTo(
            TextRenderer canvas,
            int x,
            int y,
            int width,
            int height,
            int topRow,
            int startCol,
            int[] rowCount,
            int[] colCount,
            int rowFirstRun,
            int rowLastRun,
            int colFirstRun,
            int colLastRun,
            boolean printHeadings,
            boolean printGridLines,
            boolean bw,
            int marginWidth,
            boolean centerX,
            boolean centerY,
            boolean drawCorners)
    {
        int rows = rowCount[0];
        int cols = colCount[0];
        // Printing uses a fresh painter initialized with the print flags, so the screen painter's
        // axes and scroll position stay untouched.
        GridPainter p = new GridPainter();

        p.initialize(getSheet(), getLayoutInfo(), getRenderState(), this, getPeer(), printHeadings, printGridLines);

        p.styleSet = this.painter.styleSet;
        p.printing = bw;
        p.gridPadding = marginWidth;
        p.lockAxes();
        p.attachCanvas(canvas);
        // The page size becomes both the painter bounds and the wrap limit of each axis.
        p.bounds.right = (p.colAxis.wrapLimit = width);
        p.bounds.bottom = (p.rowAxis.wrapLimit = height);
        p.rowAxis.setSpan(rowFirstRun, rowLastRun);
        p.colAxis.setSpan(colFirstRun, colLastRun);

        CellRange2 selection = new CellRange2(topRow, startCol, topRow + rows - 1, startCol + cols - 1);

        if (rows == 0)
        {
            selection.setRow2(1073741823);
        }

        if (cols == 0)
        {
            selection.setCol2(32767);
        }

        // Shrink the padding until the requested rows and columns fit the page.
        while (true)
        {
            boolean done = true;

            if (!fillRangeCells(p.rowAxis, topRow, rows))
            {
                done = false;
            }

            if (!fillRangeCells(p.colAxis, startCol, cols))
            {
                done = false;
            }

            if (p.gridPadding <= 10)
            {
                break;
            }

            if (done)
            {
                break;
            }

            p.gridPadding--;
            p.recalcMetrics();
        }

        p.flushPending();

        // Both counts are in/out arguments. They are overwritten with the laid-out counts only
        // when both were nonzero on entry; for example, topIndex 3 and lastIndex 12 give 10.
        if ((rowCount[0] != 0) && (colCount[0] != 0))
        {
            rowCount[0] = (p.rowAxis.lastIndex - p.rowAxis.topIndex) + 1;
            colCount[0] = (p.colAxis.lastIndex - p.colAxis.topIndex) + 1;
        }

        // The rectangle covers the content up to each axis' tailEnd, inclusive.
        Rect printRect = new Rect(0, 0, p.colAxis.tailEnd + 1, p.rowAxis.tailEnd + 1);
        // Centering shifts the origin by half of the unused space. For example, a width of 600
        // with content ending at 500 shifts the origin by 50.
        int torigx = x + (centerX
                ? (p.bounds.right - printRect.right) / 2
                : 0);
        int torigy = y + (centerY
                ? (p.bounds.bottom - printRect.bottom) / 2
                : 0);

        canvas.setOrigin(torigx, torigy);
        p.paintRegion(p.bounds.left, p.bounds.top, p.bounds.getWidth(), p.bounds.getHeight());

        // Draws four bands that straddle the edges of the printed area. Each band is iw wide or iy
        // tall and is centered on its edge.
        if (drawCorners)
        {
            int iw = p.colHeaderWidth;
            int iy = p.rowHeaderHeight;

            canvas.drawBox(printRect.left - (iw / 2), printRect.top - (iy / 2),
                   (printRect.right - printRect.left) + iw, iy);
            canvas.drawBox(
                    printRect.left - (iw / 2), printRect.bottom - (iy / 2),
                   (printRect.right - printRect.left) + iw, iy);
            canvas.drawBox(printRect.left - (iw / 2), printRect.top - (iy / 2), iw,
                   (printRect.bottom - printRect.top) + iy);
            canvas.drawBox(printRect.right - (iw / 2), printRect.top - (iy / 2), iw,
                   (printRect.bottom - printRect.top) + iy);
        }

        p.release();
    }


    private void releaseBufferedRender()
    {
        // Undoes one beginRender. Only the outermost release resets the painter and frees a canvas
        // that came from the peer.
        --this.renderDepth;

        if (this.renderDepth == 0)
        {
            getLayout().release();

            if (this.isShowing)
            {
                release(this.renderer);

                this.isShowing = false;
            }

            this.renderer = null;
        }
    }


    public final void setAutoRecalc(boolean erase)
    {
        // Always repaints the panes with erase set, whatever the argument is.
        paintBorders(true);
    }


    private void syncLayoutIndex()
    {
        if ((this.sheet != null) && (this.layoutInfo != null))
        {
            int idx = this.sheet.sheetIndex;

            // When the current sheet is not among the selected sheets, it becomes the only
            // selected one. The index is then aligned and the flags are trimmed to the current
            // sheet count.
            if (!this.layoutInfo.isSetAt(idx))
            {
                this.layoutInfo.selectOnly(idx);
            }

            this.layoutInfo.index = idx;
            this.layoutInfo.trimTo(this.workbook.getSheetCount());
        }
    }


    private void syncActiveSheet()
    {
        if (this.workbook != null)
        {
            if (this.workbook.getSheetCount() > 0)
            {
                // Prefers the sheet currently shown and falls back to the workbook's stored index.
                // For example, index 5 in a workbook that now has 3 sheets is clamped to 2.
                int newIdx = (this.sheet == null)
                        ? this.workbook.getCellFlags().getIndex()
                        : this.sheet.getSheetIndex();
                int sheetCount = this.workbook.getSheetCount();

                if (newIdx >= sheetCount)
                {
                    newIdx = sheetCount - 1;
                }

                markSelectedSheet(newIdx);

                attachWorkbook(this.workbook, true, newIdx, false);
            }
        }
    }


    public final void refresh()
    {
        // Notifies listeners only when the workbook's update count has changed since the last
        // call, then records the new count.
        if (this.lastSheetVersion != this.workbook.updateCount)
        {
            invalidateViews();

            this.lastSheetVersion = this.workbook.updateCount;
        }
    }


    public final int getCurrentCol()
    {
        // Reads the active cell of the selection; this forces the render state, and with it the
        // layout flags, to be created.
        return getRenderState().borderSet.activeCell.getCol();
    }


    public final int getCurrentRow()
    {
        return getRenderState().borderSet.activeCell.getRow();
    }


    public final Workbook getWorkbook()
    {
        return workbook;
    }


    public final CellFlags getLayoutInfo()
    {
        // The copy is built from the workbook's flags. syncBuffers marks a live painter stale, and
        // setSheet then selects the stored sheet. The field is assigned before setSheet, so the
        // syncLayoutIndex call inside setSheet sees it.
        if (this.layoutInfo == null)
        {
            Workbook book = getWorkbook();

            this.layoutInfo = new CellFlags(book, this);
            this.layoutInfo.copy(book.getCellFlags());

            syncBuffers();

            setSheet(book.getSheet(this.layoutInfo.getIndex()));
        }

        return this.layoutInfo;
    }


    public final int getSelectedIndex()
    {
        // With no sheet attached, index 0 is reported.
        return (this.sheet != null) ? this.sheet.sheetIndex : 0;
    }


    private final int getColMin()
    {
        return (getLayout() != null) ? getLayout().colAxis.getMin() : 0;
    }


    final int getVisibleRowCount()
    {
        return (getLayout() != null) ? getLayout().rowAxis.getMin() : 0;
    }


    private final int getColMax()
    {
        return (getLayout() != null) ? getLayout().colAxis.getMax() : 0;
    }


    private final int getCachedSize()
    {
        return (getLayout() != null) ? getLayout().rowAxis.getMax() : 0;
    }


    public final int getScrollCol()
    {
        // Uses the live painter when it is current; otherwise uses the position last saved in the
        // render state.
        return !this.painterStale
               ? this.painter.getWidthExtent()
               : getRenderState().scrollCol;
    }


    private final GridCell currentCell()
    {
        GridGroup select = getOwner();

        if (select != null)
        {
            return select.getCurrentNode();
        }

        return null;
    }


    final int getRowCount2()
    {
        return getLayoutInfo().countSet();
    }


    public final GridPainter getLayout()
    {
        // Returns null while no sheet is attached. Headings and gridlines are always off here;
        // only renderTo turns them on.
        if (this.painterStale)
        {
            Sheet fb = getSheet();

            if (fb == null)
            {
                return null;
            }

            this.painter.initialize(fb, getLayoutInfo(), getRenderState(), this, getPeer(), false, false);

            this.painterStale = false;
        }

        return this.painter;
    }


    private final GridPainter activePainter()
    {
        // Returns the painter only when the view is showing, ready, up to date and has no pending
        // full redraw. When it is showing and ready but not current, it requests a repaint and
        // returns null, so callers skip incremental work.
        if (isShowing() && isReady())
        {
            if (!this.painterStale && !needsColPaint())
            {
                return getLayout();
            }

            repaint();
        }

        return null;
    }


    public final Palette createStyle()
    {
        return this.workbook.getPalette();
    }


    public final RangeList parseRange(String s, int flags)
        throws CellException
    {
        // The text is resolved relative to the current sheet and active cell. Error code 7 is
        // thrown when it names no cells, no sheet, or a sheet of another workbook.
        CellAccessor ref = this.workbook.host.resolveDelegate().createNamedObject(s, this.sheet, getCurrentRow(), getCurrentCol(), false, flags);
        RangeList view = new RangeList();

        if (!ref.containsCell(view) || (view.sheet == null) || (view.sheet.book != this.workbook))
        {
            throw new CellException((short)7);
        }

        return view;
    }


    private final void paintValidation(
            DataValidation dv,
            Region dirty,
            boolean drawHandles,
            boolean drawFillHandle,
            boolean excludeActiveCell)
    {
        // By default the active-cell rectangle is shrunk by one pixel on each side before it is
        // excluded. A side is set to 0 when a selected range reaches past the active cell on that
        // side.
        Rect tmp = this.scratchRect;
        int adjL = 1;
        int adjT = 1;
        int adjR = -1;
        int adjB = -1;

        GridPainter p = getLayout();
        TextLine rows = p.rowAxis;
        TextLine cols = p.colAxis;
        // Scratch region shared through the workbook host, reset here and refilled for each range.
        Region m_penB = this.workbook.host.penB;

        m_penB.reset();

        CellRange2 activeRange = new CellRange2(dv.activeCell.getRow(), dv.activeCell.getCol());
        boolean activeVisible;

        // When the active cell lies in a merged range, the hit test uses the whole merged area
        // instead of the single cell.
        if (hasMerged(new CellRange2(activeRange)))
        {
            this.sheet.mergedRanges.adjustMatching(activeRange);

            activeVisible = p.hitTestRange(activeRange.row1, activeRange.col1, activeRange.row2,
                   activeRange.col2, this.lastRect,
                   true, true);
        }
        else
        {
            activeVisible = p.hitTestRange(dv.activeCell.getRow(), dv.activeCell.getCol(), dv.activeCell.getRow(),
                   dv.activeCell.getCol(),
                   this.lastRect, true,
                   true);
        }

        for (int k = 0; k < dv.size(); k++)
        {
            CellRange2 range = dv.get(k);

            if (p.hitTestRange(range.row1, range.col1, range.row2,
                    range.col2, tmp, true, true))
            {
                // Clip rectangle for this range, covering the full axes. Ranges that do not span
                // all columns or all rows have their left or top edge moved past contentEnd.
                Rect lockRect = new Rect(cols.baseIndex, rows.baseIndex,
                        cols.wrapLimit, rows.wrapLimit);

                if (!range.isAllColumns())
                {
                    lockRect.left = cols.contentEnd + 1;
                }
                if (!range.isAllRows())
                {
                    lockRect.top = rows.contentEnd + 1;
                }


                // The one-pixel shrink is cancelled only on sides where this range fully encloses
                // the active cell and extends beyond it.
                if (tmp.left <= this.lastRect.left && tmp.right >= this.lastRect.right &&
                    tmp.top <= this.lastRect.top && tmp.bottom >= this.lastRect.bottom)
                {

                    if (tmp.left < this.lastRect.left)
                    {
                        adjL = 0;
                    }
                    if (tmp.right > this.lastRect.right)
                    {
                        adjR = 0;
                    }
                    if (tmp.top < this.lastRect.top)
                    {
                        adjT = 0;
                    }
                    if (tmp.bottom > this.lastRect.bottom)
                    {
                        adjB = 0;
                    }
                }

                if (drawHandles)
                {
                    // The outline sits 3 pixels outside the range. When that start falls inside
                    // the area up to contentEnd, it is pushed to contentEnd+1; for example,
                    // contentEnd 20 and top 22 give 19, which becomes 21.
                    int ty = tmp.top - 3;

                    if ((ty > 0) && (ty <= rows.contentEnd) &&
                        (rows.contentEnd != 0))
                    {
                        ty = rows.contentEnd + 1;
                    }

                    int lx = tmp.left - 3;

                    if ((lx > 0) && (lx <= cols.contentEnd) &&
                        (cols.contentEnd != 0))
                    {
                        lx = cols.contentEnd + 1;
                    }

                    // With a fill handle the bottom and right bands stop 2 pixels short of the
                    // corner, leaving room for the handle square added below. Without one they run
                    // 3 pixels past it.
                    byte smallnum = (byte)(drawFillHandle ? -2 : 3);

                    // Adds the top, bottom, left and right bands, plus the interior shrunk by one
                    // pixel.
                    m_penB.setRect(lx, ty, tmp.right + 3, tmp.top);
                    m_penB.add(lx, tmp.bottom, tmp.right + smallnum,
                            tmp.bottom + 3);
                    m_penB.add(lx, ty, tmp.left, tmp.bottom);
                    m_penB.add(tmp.right, ty, tmp.right + 3,
                            tmp.bottom + smallnum);
                    m_penB.add(
                            tmp.left + 1, tmp.top + 1, tmp.right - 1,
                            tmp.bottom - 1);

                    if (drawFillHandle)
                    {
                        m_penB.add(
                                tmp.right - 1, tmp.bottom - 1, tmp.right + 4,
                                tmp.bottom + 4);
                    }

                    // A range that starts at or above the top edge also dirties the band from 0 to
                    // contentEnd; the left-edge case below does the same for columns.
                    if (tmp.top <= 0)
                    {
                        m_penB.add(lx, 0, tmp.right + 3,
                                rows.contentEnd);
                    }

                    if (tmp.left <= 0)
                    {
                        m_penB.add(0, ty, cols.contentEnd,
                                tmp.bottom + 3);
                    }
                }
                else
                {
                    m_penB.setRect(tmp);
                }

                m_penB.isEqual(lockRect);
                dirty.addRegion(m_penB);
            }
        }

        // The header areas are dirtied only when the selection includes them.
        if (dv.isTopLeft() && p.computeFullBounds(tmp))
        {
            dirty.add(tmp.left, tmp.top, tmp.right, tmp.bottom);
        }

        if (dv.isColumnHeader() && p.computeVisibleBounds(tmp))
        {
            dirty.add(tmp.left, tmp.top, tmp.right, tmp.bottom);
        }

        if (dv.isRowHeader() && p.computeCellBounds(tmp))
        {
            dirty.add(tmp.left, tmp.top, tmp.right, tmp.bottom);
        }

        // Cuts the active cell out, so the painted marks leave it clear.
        if (activeVisible && excludeActiveCell)
        {

            this.lastRect.left += adjL;
            this.lastRect.right += adjR;
            this.lastRect.top += adjT;
            this.lastRect.bottom += adjB;

            dirty.exclude(this.lastRect);
        }

        ObjectView view = p.overlays;

        // Walks the painter's overlays through prevView and removes from the dirty region every
        // overlay that reports dirty bounds.
        while (view != null)
        {
            if (view.isDirtyIn(tmp))
            {
                dirty.exclude(tmp);
            }

            view = view.prevView;
        }

        ObjectBounds2 obj = dv.head;

        // For each object in the selection, its overlay area is removed and the region returned by
        // fillBounds is added.
        while (obj != null)
        {
            view = p.findOverlayFor(obj.target);

            if (view != null)
            {
                if (view.isDirtyIn(tmp))
                {
                    dirty.exclude(tmp);
                }

                obj.fillBounds(this, m_penB);
                dirty.addRegion(m_penB);
            }

            obj = obj.next;
        }

        CellEditHandler handler = (CellEditHandler)getOwner();

        // Removes the in-cell editor and adds a one-pixel frame around it.
        if (handler.getEditorBounds(tmp))
        {
            dirty.exclude(tmp);
            dirty.add(tmp.left - 1, tmp.top - 1, tmp.right + 1, tmp.top);
            dirty.add(tmp.left - 1, tmp.top, tmp.left, tmp.bottom);
            dirty.add(tmp.right, tmp.top, tmp.right + 1, tmp.bottom);
            dirty.add(
                    tmp.left - 1, tmp.bottom, tmp.right + 1, tmp.bottom + 1);
        }
    }


    public final DataValidation getSelectionRanges()
    {
        return getRenderState().borderSet;
    }


    public final Sheet getSheet()
    {
        return this.sheet;
    }


    public final CellFormat2 getRenderState()
    {
        // getLayoutInfo runs first because it may attach the sheet whose edit state is copied
        // here; a sheet must be attached at this point.
        if (this.sheetInfo == null)
        {
            getLayoutInfo();

            Sheet fb = getSheet();

            this.sheetInfo = new CellFormat2(fb, this);
            this.sheetInfo.copy(fb.getEditState());
        }

        return this.sheetInfo;
    }


    protected final short getHeaderMode()
    {
        return getLayoutInfo().getOutlineLevel();
    }


    public final int getRowCount()
    {
        // Counts the sheets and returns 0 when there is no workbook; fillBuffer reads sheet names
        // by the same index.
        return (this.workbook == null) ? 0 : this.workbook.getSheetCount();
    }


    public final void fillBuffer(int row, TextBuffer sbuf)
    {
        Sheet fb = this.workbook.getSheet(row);

        sbuf.setText(fb.getSheetName());
    }


    public final int getScrollRow()
    {
        return !this.painterStale
               ? this.painter.getHeightExtent()
               : getRenderState().scrollRow;
    }


    public final void rebuildLayout()
    {
        // Marks the paint as pending and both axes for remeasuring, resets the layout and axes,
        // then repaints the whole grid area.
        markDirty2();
        markLayoutDirty(true);

        resetLayout();

        markDirty();

        this.painter.resetAxes();

        repaintBox(this.viewBounds);
    }


    private final void repaintCurrentCell()
    {
        GridPainter p = activePainter();

        if (p != null)
        {
            // Repaints everything past the header start (startPos+1) on both axes, up to their
            // wrap limits.
            setBoundsNoClip(p.colAxis.startPos + 1, p.rowAxis.startPos + 1,
                   ((p.colAxis.wrapLimit - (p.colAxis.startPos + 1))),
                   (p.rowAxis.wrapLimit - (p.rowAxis.startPos + 1)));
        }
    }


    public final void notifyCellChanged()
    {
        if (getOwner() != null)
        {
            ((CellEditHandler)getOwner()).refresh();
        }
    }


    public final void insertObject(GRObject obj, boolean erase,
                                    boolean updateHandles)
    {
        Sheet fb = obj.owner;

        // Objects that belong to other sheets are ignored.
        if (fb == this.sheet)
        {
            if (updateHandles && (this.sheetInfo != null))
            {
                this.sheetInfo.borderSet.resetObject(obj);
            }

            GridPainter p = activePainter();

            // A repaint is skipped for an object that is moving and that the edit handler can draw
            // itself.
            if ((p != null) && (!obj.moving || !obj.isDrawable((CellEditHandler)getOwner())))
            {
                if (erase)
                {
                    p.markDirty();
                }

                if (updateHandles | erase)
                {
                    markDirty2();
                }

                ObjectBounds geom = obj.m_pos;

                // The object's bounds are converted to pixels and grown by its handle count in
                // both directions, so that the handles are repainted too.
                p.toRect(geom, this.clipRect);

                int handleSize = obj.getHandleCount();

                this.clipRect.inflate(handleSize, handleSize);

                repaintRect(this.clipRect);
            }
        }
    }


    public final void insertSheet(Sheet fb, boolean refreshObjects,
                                   boolean updateHandles)
    {
        if (this.sheet == fb)
        {
            if (updateHandles && (this.sheetInfo != null))
            {
                this.sheetInfo.borderSet.clearObjects();
            }

            GridPainter p = getLayout();

            if (p != null)
            {
                if (refreshObjects)
                {
                    p.markDirty();
                }

                // Repaints every overlay on the painter through insertObject, passing
                // refreshObjects as its erase flag.
                ObjectView view = p.overlays;

                while (view != null)
                {
                    insertObject(view.object, refreshObjects, updateHandles);
                    view = view.prevView;
                }

                if (updateHandles | refreshObjects)
                {
                    markDirty2();
                }
            }
        }
    }


    final void syncBuffers()
    {
        // Saves the live scroll position into the render state before the painter is marked stale.
        // Once stale, further calls do nothing until getLayout rebuilds the painter.
        if (!this.painterStale)
        {
            if (this.sheetInfo != null)
            {
                this.sheetInfo.scrollRow = getScrollRow();
                this.sheetInfo.scrollCol = getScrollCol();
            }

            this.painterStale = true;
            rebuildLayout();
        }
    }


    private final void invalidateRange(
            int firstRow, int lastRow, boolean inRowMode)
    {
        if (isShowing())
        {
            boolean needRedraw = true;
            GridPainter p = activePainter();

            // p never changes inside the loop, so the body runs at most twice: first with
            // needRedraw true, then once more with false, and the second pass only when
            // rowAxis.firstRun is nonzero.
            while (p != null)
            {
                if (p.rowAxis.selectRange(firstRow, lastRow,
                        needRedraw))
                {
                    int top = p.rowAxis.selStart;
                    int bottom = p.rowAxis.selEnd;

                    // Pads the band by 3 pixels above and below, clamped to the area between the
                    // header start and the wrap limit.
                    top -= 3;

                    if (top < p.rowAxis.startPos + 1)
                    {
                        top = p.rowAxis.startPos + 1;
                    }

                    bottom += 3;

                    if (bottom > p.rowAxis.wrapLimit)
                    {
                        bottom = p.rowAxis.wrapLimit;
                    }

                    // In row mode the band starts at x=0, so the row header is repainted as well.
                    int left = inRowMode ? 0 : (p.colAxis.startPos + 1);

                    setBoundsNoClip(left, top,
                            (p.colAxis.tailEnd + 2 - left),
                            (bottom - top));
                }

                if (!needRedraw || (p.rowAxis.firstRun == 0))
                {
                    break;
                }

                needRedraw = false;
            }

            int row = getCurrentRow();

            // The editor is refreshed only when the active row falls inside the invalidated range.
            if ((row >= firstRow) && (row <= lastRow))
            {
                notifyCellChanged();
            }
        }
    }


    public final void markLayoutDirty(boolean rebuild)
    {
        this.selectionDirty = true;

        // Measuring can only be flagged on a live painter; a stale one is measured anyway when
        // getLayout rebuilds it.
        if (rebuild && !this.painterStale)
        {
            TextLine yp = this.painter.rowAxis;

            this.painter.colAxis.needsMeasure = true;
            yp.needsMeasure = true;
        }

        invalidatePeer();
    }


    public final void markDirty2()
    {
        notifyCellChanged();

        this.paintPending = true;

        invalidatePeer();
    }


    public final void invalidateSheet()
    {
        // needsReload makes update() send onLayoutChanged to listeners. Dropping sheetInfo forces
        // a fresh copy of the sheet's edit state.
        this.needsReload = true;
        this.sheetInfo = null;

        syncBuffers();
    }


    public final boolean isDrawingBorder()
    {
        // Before the layout flags exist, true is assumed.
        return (this.layoutInfo != null) ? this.layoutInfo.isEnabled() : true;
    }


    protected final boolean hasRightReserve()
    {
        CellFormat2 ps = getRenderState();

        // Style 1 always reserves space, style 2 only while the view is focusable, and any other
        // value never does. hasLeftReserve applies the same rule to the align style.
        switch (ps.getFillStyle())
        {
            case 1:
                return true;

            case 2:
                return isFocusable();

            default:
                return false;
        }
    }


    protected final boolean hasLeftReserve()
    {
        CellFormat2 ps = getRenderState();

        switch (ps.getAlignStyle())
        {
            case 1:
                return true;

            case 2:
                return isFocusable();

            default:
                return false;
        }
    }


    public final boolean isItemSelected(int item)
    {
        return getLayoutInfo().isSetAt(item);
    }


    public final void onLayoutChanged()
    {
        super.onLayoutChanged();

        super.getCellBounds(this.viewBounds);

        CellEditHandler handler = (CellEditHandler)getOwner();
        CellFlags info = getLayoutInfo();
        // The formula editor is shown only when there is an edit handler, the area is not empty
        // and the layout flags are printable.
        boolean showEditor = (handler != null) && (this.viewBounds.width > 0) && (this.viewBounds.height > 0) && info.isPrintable();

        if (showEditor)
        {
            if (this.formulaEditor == null)
            {
                setItem(this.formulaEditor = new FormulaBarEditor(handler), false);
            }

            // The editor takes its height off the top of the grid area. For example, a height of
            // 300 and an editor of 24 give y+24 and a height of 276, clamped at 0.
            int h = this.formulaEditor.getEditorHeight();

            this.formulaEditor.setBounds(this.viewBounds.x, this.viewBounds.y,
                   this.viewBounds.width, h);

            this.viewBounds.y += h;

            if ((this.viewBounds.height -= h) < 0)
            {
                this.viewBounds.height = 0;
            }
        }
        else if (this.formulaEditor != null)
        {
            // Detaches the editor from the handler before removing it from the peer.
            handler.swapEditor(null);
            setPeerItem(this.formulaEditor, false);

            this.formulaEditor = null;
        }

        if (getLayout() != null)
        {
            getLayout()
                .updateBounds(this.viewBounds);
        }
    }


    public final void setSize(int hflags, int vflags)
    {
        // Passes the same neutral bounds that update() resets to, so only the flags are
        // accumulated.
        setBounds2(hflags, vflags, 32768, 1073741824, 32768, -2, -2, -2);
    }


    public final void setBounds2(int hflags, int vflags, int updateIdx,
                                int minRow, int minCol, int maxRow, int maxCol,
                                int maxExtra)
    {
        if ((this.linkedView != null) && (this.sheet == this.linkedView.sheet) && (vflags == 0))
        {
            // hflags 8 copies the render state and hflags 2 copies the layout flags into the
            // linked view, then that view is notified with vflags 0.
            if ((hflags == 8) && (this.sheet == this.linkedView.sheet))
            {
                this.linkedView.getRenderState().copy(getRenderState());

                this.linkedView.setSize(hflags, 0);
            }
            else if ((hflags == 2) &&
                     (getWorkbook() == this.linkedView.getWorkbook()))
            {
                this.linkedView.getLayoutInfo()
                    .copy(getLayoutInfo());

                this.linkedView.setSize(hflags, 0);
            }
        }

        // Flag 256 is handled here and never accumulated. It re-attaches overlay widgets, and it
        // sets needsReload when the handler does not take the text edit.
        if ((hflags & 256) != 0)
        {
            if (!this.updatingSelection)
            {
                this.updatingSelection = true;

                if (this.painter != null)
                {
                    ObjectView view = this.painter.overlays;

                    while (view != null)
                    {
                        view.object.attachWidget(view.component);

                        view = view.prevView;
                    }
                }

                markDirty2();

                CellEditHandler handler = (CellEditHandler)getOwner();

                if (!handler.handleTextEdit())
                {
                    this.needsReload = true;
                }

                this.updatingSelection = false;
            }

            // Clears only bit 256, since 0xFFFFFFFF ^ 256 keeps every other bit.
            hflags &= (0xFFFFFFFF ^ 256);
        }

        if (!this.inUpdate)
        {
            this.inUpdate = true;

            // The low four hflags bits are acted on immediately, unless this method is already
            // doing so further up the stack.
            if ((hflags & 0xF) != 0)
            {
                if ((vflags & 128) != 0)
                {
                    invalidateSheet();
                }

                if ((this.workbook != null) && (this.workbook.getCellFlags() != null) && (this.workbook.getSheetCount() > 0))
                {
                    if ((hflags & 1) != 0)
                    {
                        // Bit 1 reattaches the workbook at its stored sheet index and forces a
                        // fresh copy of the layout flags.
                        attachWorkbook(this.workbook, true,
                                this.workbook.getCellFlags().index,
                               true);
                    }
                    else if (((hflags & 4) != 0) && ((vflags & 768) != 0))
                    {
                        syncActiveSheet();
                    }

                    // -6 clears bits 1 and 4, because they were just handled, so update() does not
                    // repeat them; bits 2 and 8 stay pending.
                    hflags &= -6;
                }

                if ((vflags & 64) != 0)
                {
                    this.layoutInfo = null;

                    invalidateSheet();
                }

                syncBuffers();
            }

            invalidatePeer();

            this.inUpdate = false;
        }

        // Flags are ORed in and the bounds widen to cover all calls made before the next update().
        this.pendingHFlags |= hflags;
        this.pendingVFlags |= vflags;

        if (updateIdx < this.pendingUpdate)
        {
            this.pendingUpdate = updateIdx;
        }

        if (minRow < this.pendingMinRow)
        {
            this.pendingMinRow = minRow;
        }

        if (minCol < this.pendingMinCol)
        {
            this.pendingMinCol = minCol;
        }

        if (maxRow > this.pendingMaxRow)
        {
            this.pendingMaxRow = maxRow;
        }

        if (maxCol > this.pendingMaxCol)
        {
            this.pendingMaxCol = maxCol;
        }

        if (maxExtra > this.pendingMaxExtra)
        {
            this.pendingMaxExtra = maxExtra;
        }
    }


    private final boolean needsRowPaint()
    {
        // Used by setScrollCol: true when the view-wide dirty flag is set or the column axis is
        // dirty. needsRowRepaint does the same check on the row axis for setScrollRow.
        return dirty || this.painter.colAxis.isDirty();
    }


    private final boolean needsColPaint()
    {
        return dirty || this.painter.isRedraw();
    }


    private final boolean needsRowRepaint()
    {
        return dirty || this.painter.rowAxis.isDirty();
    }


    private final void invalidateViews()
    {
        // Each of these fan-out methods calls its listeners in the order they were registered.
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onSelectionChanged();
        }
    }


    final void notifyObjectAdded(GRObject obj)
    {
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onObjectAdded(obj);
        }
    }


    final void notifyObjectRemoved(GRObject obj)
    {
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onObjectRemoved(obj);
        }
    }


    private final void repaintAllViews()
    {
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onLayoutChanged();
        }
    }


    private final void notifyReady()
    {
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onRefresh();
        }
    }


    private final void finishEvents()
    {
        for (int k = 0; k < this.listenerCount; k++)
        {
            this.listeners[k].onClose();
        }
    }


    public final int mapRectToCells(double left, double top, double width,
                                    double height, Rect out)
        throws CellException
    {
        // Requires a ready view with a painter and an obtainable canvas; otherwise error code 1 is
        // thrown. Pending layout is flushed before mapping.
        if (!beginRender(null, true))
        {
            throw new CellException((short)1);
        }

        try
        {
            ObjectBounds pos = new ObjectBounds();

            pos.setBounds(left, top, width, height);

            return this.painter.mapGridRect(pos, out);
        }
        finally
        {
            releaseBufferedRender();
        }
    }


    public final int mapRectToCellsTwips(double left, double top,
                                         double width, double height, Rect out)
        throws CellException
    {
        if (!beginRender(null, true))
        {
            throw new CellException((short)1);
        }

        try
        {
            ObjectBounds pos = new ObjectBounds();

            pos.setBounds(left, top, width, height);

            int result = this.painter.mapGridRect(pos, out);

            // Converts to twips as pixels times 1440 divided by page pixels, truncating. right and
            // bottom become a width and a height; for example, with page 96, left 48 gives 720 and
            // right 144 gives 2160-720=1440.
            out.left = ((out.left * 1440) / this.painter.pageWidth);
            out.right = (((out.right * 1440) / this.painter.pageWidth) -
                         out.left);
            out.top = ((out.top * 1440) / this.painter.pageHeight);
            out.bottom = (((out.bottom * 1440) / this.painter.pageHeight) -
                          out.top);

            return result;
        }
        finally
        {
            releaseBufferedRender();
        }
    }


    public final void removeObject(GRObject obj)
    {
    }


    private final void releaseBuffers()
    {
        // Drops the painter's overlays and the object entries in the selection.
        this.painter.clearOverlays();

        if (this.sheetInfo != null)
        {
            this.sheetInfo.borderSet.clearObjects();
        }
    }


    public final void paintBorder(TextRenderer canvas, int x, int y, int width,
                                  int height)
    {
        boolean accessGranted = beginRender(canvas, true);

        if (accessGranted)
        {
            GridPainter p = getLayout();

            try
            {
                // The clip rectangle is held as edges (x, y, x+width, y+height); painting happens
                // only when compareTo against the painter bounds returns true.
                this.clipRect.setBounds(x, y, x + width, y + height);

                if (this.clipRect.compareTo(p.bounds))
                {
                    canvas.isEqual(this.clipRect);

                    try
                    {
                        p.paintRegion(x, y, width, height);
                    }
                    catch (Exception err)
                    {
                        // Exceptions from painting are printed, and the batch is still ended.
                        err.printStackTrace();
                    }
                    finally
                    {
                        canvas.endBatch();
                    }
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }

        // Runs even when no render bracket was obtained.
        super.paintBorder(canvas, x, y, width, height);
    }


    public final void paintWith(TextRenderer canvas, Widget key)
    {
        boolean accessGranted = beginRender(canvas, false);

        if (accessGranted)
        {
            try
            {
                GridPainter p = getLayout();
                // Paints a single overlay object into the given canvas, offset by the origin of
                // the object's bounds.
                ObjectView view = p.findOverlayByKey(key);

                if (view != null)
                {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    Rect origin = view.object.getBounds(canvas, width, height);

                    if (origin != null)
                    {
                        canvas.scrollBy(-origin.left, -origin.top);
                    }

                    // The canvas zoom is set from the render state's angle for the object and
                    // restored afterward; the origin shift is undone the same way.
                    int savedZoom = canvas.getZoom();

                    canvas.setZoom(this.sheetInfo.getAngle());

                    view.object.renderFill(p, view, width, height,
                            view.clipBounds);

                    canvas.setZoom(savedZoom);

                    if (origin != null)
                    {
                        canvas.scrollBy(origin.left, origin.top);
                    }
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }
    }


    /**
     * Returns the View this sheet is shown in: the container of its peer.
     */
    final View getContainer()
    {
        return (View)getPeer().getActiveSheet();
    }

    public final void paintOverlay(TextRenderer canvas, int x, int y, int width,
                                   int height)
    {
        boolean accessGranted = beginRender(canvas, true);

        if (accessGranted)
        {
            try
            {
                this.clipRect.setBounds(x, y, x + width, y + height);

                GridPainter p = getLayout();

                if (this.clipRect.compareTo(p.bounds))
                {
                    canvas.isEqual(this.clipRect);

                    try
                    {
                        // Draws the current selection marks clipped to the request, then lets the
                        // edit handler paint its part.
                        canvas.drawSceneRegion(this.dirtyRegion, x, y, width, height);
                        ((CellEditHandler)getOwner()).onSelectionChanged(canvas);
                    }
                    finally
                    {
                        canvas.endBatch();
                    }
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }

        // Runs only on the first overlay paint of any view.
        if (warnedOnce == false)
        {
            // The flag is set before the notifier is called, so a throwing notifier is not
            // retried; any Throwable from it is ignored.
            warnedOnce = true;

            try
            {
                this.getContainer()
                    .getNotifier()
                    .notifyPaint(this.workbook);
            }
            catch (Throwable t)
            {
            }
        }
    }


    public final int mapCellsToRect(int col1, int row1, int col2, int row2,
                                    Rect out)
        throws CellException
    {
        if (!beginRender((TextRenderer)null, true))
        {
            throw new CellException((short)1);
        }

        try
        {
            // Maps a block of cells to pixels inside a render bracket; error code 1 is thrown when
            // no bracket can be obtained.
            return this.painter.mapToRect(col1, row1, col2, row2, out);
        }
        finally
        {
            releaseBufferedRender();
        }
    }


    public final int mapCellsToRectTwips(int col1, int row1, int col2,
                                         int row2, Rect out)
        throws CellException
    {
        GridPainter p = getLayout();
        int result = mapCellsToRect(col1, row1, col2, row2, out);

        if (p != null)
        {
            // Unlike mapRectToCellsTwips, all four values stay edges, converted as pixels times
            // 1440 divided by page pixels.
            out.left = ((out.left * 1440) / p.pageWidth);
            out.right = ((out.right * 1440) / p.pageWidth);
            out.top = ((out.top * 1440) / p.pageHeight);
            out.bottom = ((out.bottom * 1440) / p.pageHeight);
        }

        return result;
    }


    public final void removeListener(SheetListener listener)
    {
        int count = 0;

        // Removes every occurrence of the listener by compacting in place, keeping the order of
        // the others.
        for (int k = 0; k < this.listenerCount; k++)
        {
            if (this.listeners[k] != listener)
            {
                this.listeners[count++] = this.listeners[k];
            }
        }

        this.listenerCount = count;
    }


    final void clearRowFlags()
    {
        // Clears selected on the sheet's objects reached through nextVisible, then sets it on each
        // object in the current selection.
        ObjectCursor iter = new ObjectCursor(this.sheet.objects);

        if (iter.moveToHead())
        {
            do
            {
                iter.current.selected = false;
            }
            while (iter.nextVisible());
        }

        for (GRObject obj = this.sheetInfo.borderSet.firstObject(); obj != null;
             obj = this.sheetInfo.borderSet.nextObject())
        {
            obj.selected = true;
        }
    }


    public final void saveViewState()
    {
        if (this.layoutInfo != null)
        {
            // Stores the view rectangle in twips. For example, at 96 dpi x=48 gives 720, and a
            // width of 192 gives right = left+2880.
            if (isShowing())
            {
                this.layoutInfo.left = ((this.viewBounds.x * 1440) / CellBase.dpiX);
                this.layoutInfo.top = ((this.viewBounds.y * 1440) / CellBase.dpiY);
                this.layoutInfo.right = (this.layoutInfo.left +
                                     ((this.viewBounds.width * 1440) /
                                       CellBase.dpiX));
                this.layoutInfo.bottom = (this.layoutInfo.top +
                                     ((this.viewBounds.height * 1440) /
                                      CellBase.dpiY));
            }

            if (this.sheetInfo != null)
            {
                // Saves the scroll position, writes the edit state back to the sheet, syncs object
                // selection flags, then writes the layout flags back to the workbook.
                this.sheetInfo.scrollRow = getScrollRow();
                this.sheetInfo.scrollCol = getScrollCol();

                Sheet fb = this.sheet;

                fb.getEditState().copy(this.sheetInfo);

                clearRowFlags();
            }

            this.workbook.getCellFlags().copy(this.layoutInfo);
        }
    }


    final void scrollAxis(boolean isRowAxis, int cmd, int param, boolean notify)
    {
        TextLine axis = isRowAxis
                              ? getLayout().rowAxis
                              : getLayout().colAxis;

        // Any edit in progress is stopped before scrolling, even when the command ends up moving
        // nothing.
        if (getPeer().isEditing())
        {
            ((CellEditHandler)getOwner()).stopEditing(true, false);
        }

        int offs = axis.getTop();
        int pos = offs;
        int limit1 = axis.getMin();
        int limit2 = axis.maxIndex;
        int axis2 = axis.getCaret();
        boolean lefties = false;

        // Command 1 advances the caret side by one while the caret is below maxIndex, otherwise it
        // moves the top by one. Commands 2 and 3 move one step back from the top, 4 moves one past
        // the caret, and 5 and 601 jump to param. Other values leave pos at the top, so nothing
        // moves.
        switch (cmd)
        {
            case 1:
                if (axis2 >= limit2)
                {
                    pos = offs + 1;
                }
                else
                {
                    pos = axis2 + 1;
                    lefties = true;
                }

                break;

            case 2:
                pos = offs - 1;

                break;

            case 3:
                pos = offs - 1;
                lefties = true;

                break;

            case 4:
                pos = axis2 + 1;

                break;

            case 601:
            case 5:
                pos = param;

                break;
        }

        // Clamped to [getMin, maxIndex]. For example, at top 0 command 2 gives -1, which becomes
        // 0, equals the top and is ignored.
        if (pos < limit1)
        {
            pos = limit1;
        }
        else if (pos > limit2)
        {
            pos = limit2;
        }

        // Compares against the caret for caret-side moves and against the top otherwise. Only an
        // actual change sets the target and the matching dirty side.
        if (pos != (lefties ? axis2 : offs))
        {
            axis.targetIndex = pos;

            if (lefties)
            {
                axis.dirtyBack = true;
            }
            else
            {
                axis.dirtyFront = true;
            }

            if (notify)
            {
                updateScrollBars();
            }
        }
    }


    private final void updateScrollBars()
    {
        if (!isReady())
        {
            return;
        }

        GridPainter p = this.painter;

        // A view-wide dirty flag skips the incremental work below and repaints the whole area.
        if (dirty)
        {
            repaintBox(this.viewBounds);

            return;
        }

        // Starts with the content extent plus a 4-pixel margin, capped at the wrap limits. Each
        // dirty axis then replaces its side of the rectangle with the band that compareLayout
        // reports.
        this.clipRect.setBounds(0, 0, p.colAxis.tailEnd + 4,
               p.rowAxis.tailEnd + 4);

        if (this.clipRect.right > p.colAxis.wrapLimit)
        {
            this.clipRect.right = p.colAxis.wrapLimit;
        }

        if (this.clipRect.bottom > p.rowAxis.wrapLimit)
        {
            this.clipRect.bottom = p.rowAxis.wrapLimit;
        }

        int prevRowIndex = 0;
        int prevColIndex = 0;
        boolean rowWasShrinking = false;
        boolean rowWasExpanding = p.rowAxis.isDirty();
        int[] index = new int[1];
        int[] range = new int[2];

        if (rowWasExpanding)
        {
            rowWasShrinking = p.rowAxis.compareLayout(index, range);
            prevRowIndex = index[0];
            this.clipRect.top = range[0];
            this.clipRect.bottom = range[1];
        }

        boolean colWasShrinking = false;
        boolean colWasExpanding = p.colAxis.isDirty();

        if (colWasExpanding)
        {
            colWasShrinking = p.colAxis.compareLayout(index, range);
            prevColIndex = index[0];
            this.clipRect.left = range[0];
            this.clipRect.right = range[1];
        }

        // Axes still dirty after compareLayout force a full repaint.
        if (dirty || p.rowAxis.isDirty() || p.colAxis.isDirty())
        {
            repaintBox(this.viewBounds);
        }
        else
        {
            if (colWasExpanding || rowWasExpanding)
            {
                p.recomputeLayout();
            }

            if (rowWasExpanding)
            {
                if (colWasExpanding)
                {
                    // When both axes changed, the pixels are blitted only if compareLayout
                    // returned true for both; otherwise the whole area is repainted.
                    if (rowWasShrinking && colWasShrinking)
                    {
                        scrollByRect(prevColIndex, prevRowIndex, this.clipRect);
                    }
                    else
                    {
                        repaintBox(this.viewBounds);
                    }
                }
                else if (rowWasShrinking)
                {
                    scrollByRect(prevColIndex, prevRowIndex, this.clipRect);
                }
                else
                {
                    repaintRect(this.clipRect);
                }
            }
            else if (colWasExpanding)
            {
                if (colWasShrinking)
                {
                    scrollByRect(prevColIndex, prevRowIndex, this.clipRect);
                }
                else
                {
                    repaintRect(this.clipRect);
                }
            }

            if (colWasExpanding || rowWasExpanding)
            {
                // Any change of position moves the in-cell editor to match.
                CellEditHandler cs = (CellEditHandler)getOwner();

                if (cs != null)
                {
                    cs.positionEditor();
                }
            }
        }

        setLayoutDirty(true);
    }


    private final void scrollByRect(int deltaX, int deltaY, Rect range)
    {
        if ((deltaX | deltaY) == 0)
        {
            return;
        }

        boolean accessGranted = beginRender((TextRenderer)null, false);

        if (accessGranted)
        {
            try
            {
                // Grows the range by one pixel on its right and bottom edges and clamps it to the
                // wrap limits and the top base.
                range.right += 1;
                range.bottom += 1;

                if (range.right > this.painter.colAxis.wrapLimit)
                {
                    range.right = this.painter.colAxis.wrapLimit;
                }

                if (range.top < this.painter.rowAxis.baseIndex)
                {
                    range.top = this.painter.rowAxis.baseIndex;
                }

                if (range.bottom > this.painter.rowAxis.wrapLimit)
                {
                    range.bottom = this.painter.rowAxis.wrapLimit;
                }

                drawScrolled(this.renderer, deltaX, deltaY, range);

                GridCell cell = currentCell();

                if (cell != null)
                {
                    // Shifts the current cell's component by the same delta as the pixels.
                    cell.layout(deltaX, deltaY);
                }

                int stripCount = 0;

                // On a diagonal scroll, the column strip up to the column contentEnd and the row
                // strip up to the row contentEnd are repainted as well.
                if ((deltaX != 0) && (deltaY != 0))
                {
                    this.stripRects[0].setBounds(0, range.top, this.painter.colAxis.contentEnd + 1, range.bottom);
                    this.stripRects[1].setBounds(range.left, 0, range.right, this.painter.rowAxis.contentEnd + 1);
                    stripCount = 2;
                }

                Region scrollDirty = this.workbook.host.penA;

                // The old selection marks are moved with the pixels and clipped to the range. Once
                // applyDirtyRegion has rebuilt the marks, whatever old area they no longer cover
                // is redrawn to erase it.
                scrollDirty.setRect(range);

                this.dirtyRegion.offset(deltaX, deltaY);

                scrollDirty.intersect(this.dirtyRegion);

                this.sourceRect.copy(range);
                this.targetRect.copy(range);

                if (deltaX != 0)
                {
                    // targetRect becomes the column strip exposed by a horizontal scroll, on the
                    // left when the delta is positive and on the right when it is negative. For
                    // example, a delta of 20 exposes left..left+20.
                    if (deltaX > 0)
                    {
                        this.targetRect.right = range.left + deltaX;
                        range.left += deltaX;
                    }
                    else
                    {
                        this.targetRect.left = range.right + deltaX;
                        range.right += deltaX;
                    }
                }

                if (deltaY != 0)
                {
                    // sourceRect becomes the row strip exposed by a vertical scroll; range shrinks
                    // to the part that still needs repainting.
                    if (deltaY > 0)
                    {
                        this.sourceRect.bottom = range.top + deltaY;
                        range.top += deltaY;
                    }
                    else
                    {
                        this.sourceRect.top = range.bottom + deltaY;
                        range.bottom += deltaY;
                    }
                }

                if (deltaX != 0)
                {
                    if (deltaY != 0)
                    {
                        // On a diagonal scroll the column strip is trimmed to the rows that the
                        // row strip does not already cover.
                        if (deltaY > 0)
                        {
                            this.targetRect.top = this.sourceRect.bottom;
                        }
                        else
                        {
                            this.targetRect.bottom = this.sourceRect.top;
                        }

                        this.stripRects[stripCount++].copy(this.sourceRect);
                        this.stripRects[stripCount++].copy(this.targetRect);
                    }
                    else
                    {
                        this.stripRects[stripCount++].copy(this.targetRect);
                    }
                }
                else if (deltaY != 0)
                {
                    this.stripRects[stripCount++].copy(this.sourceRect);
                }

                applyDirtyRegion();
                scrollDirty.excludeRegion(this.dirtyRegion);
                this.renderer.drawSceneIn(
                        scrollDirty, range);
                clearDirty();

                for (int k = 0; k < stripCount; k++)
                {
                    repaintRect(this.stripRects[k]);
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }
    }


    private final void drawScrolled(TextRenderer canvas, int deltaX, int deltaY,
                                    Rect bounds)
    {
        canvas.isEqual(bounds);
        canvas.drawRectangle(bounds.left, bounds.top,
               bounds.getWidth(), bounds.getHeight(),
               deltaX, deltaY);
        canvas.endBatch();
    }


    public final void onAdjustEvent(ValueControl sel, int type)
    {
        // Ignored while update() runs, because update() itself sets the scroll bar values.
        if (this.inRepaint)
        {
            return;
        }

        int param = sel.getValue();

        // The primary bar drives the column axis and the secondary bar drives the row axis.
        if (sel == this.primaryScroll)
        {
            scrollAxis(false, type, param, true);
        }
        else if (sel == this.secondaryScroll)
        {
            scrollAxis(true, type, param, true);
        }
        else
        {
            super.onAdjustEvent(sel, type);
        }
    }


    private final void markSelectedSheet(int index)
    {
        CellFlags layout = getLayoutInfo();

        for (int k = 0; k < this.workbook.getSheetCount(); k++)
        {
            // Sets only the bit for index and clears the bit of every other sheet.
            layout.setBitAt(k, k == index);
        }
    }


    private final void attachWorkbook(Workbook workbook, boolean switchFocus,
                                      int index, boolean markDirty)
    {
        Workbook oldBook = this.workbook;
        Sheet oldSheet = this.sheet;
        boolean workbookChanged = workbook != oldBook;

        if (workbookChanged)
        {
            // The old workbook is unregistered first. The new one is registered, and the field is
            // replaced, only inside the branch below where the sheet changes.
            oldBook.removeHost(this);

            if (this.formulaEditor != null)
            {
                this.formulaEditor.beginUpdate();
                this.formulaEditor.setLicenseManager(workbook);
                this.formulaEditor.endUpdate();
            }
        }

        Sheet newSheet = workbook.getSheet(index);

        if (newSheet == null)
        {
            // An index past the end falls back to the last sheet, and index is updated to match.
            newSheet = workbook.getSheet(index = workbook.getSheetCount() - 1);
        }

        if (newSheet != oldSheet)
        {
            releaseBuffers();

            this.sheet = newSheet;

            if (workbookChanged)
            {
                workbook.addHost((DrawingHost)this);

                this.workbook = workbook;
            }

            this.painter.styles = workbook;
            this.painter.styleSet = workbook.getPalette();
            this.painter.sheet = newSheet;

            invalidateSheet();

            if (workbookChanged | markDirty)
            {
                // A new workbook, or a forced reset, also drops the copied layout flags.
                this.layoutInfo = null;

                invalidateSheet();
            }
        }

        // Runs even when the sheet did not change, so the selected-sheet flags always match the
        // sheet shown.
        syncLayoutIndex();
    }


    public final void onStateChanged(int flag)
    {
        // The flag value is used directly as a sheet index.
        setSheet(this.workbook.getSheet(flag));

        super.onStateChanged(flag);
    }


    public final void setScrollCol(int value)
    {
        // Stored first so the value survives while the painter is stale. A live painter reflows
        // only when the position differs or a repaint is needed.
        getRenderState().scrollCol = value;

        if (!this.painterStale)
        {
            if ((this.painter.getWidthExtent() != value) || needsRowPaint())
            {
                this.painter.colAxis.dirtyBack = false;
                this.painter.colAxis.requestReflow(value);

                rebuildLayout();
            }
        }
    }


    private final void setLayoutDirty(boolean erase)
    {
        this.painter.setEnabled(erase);
    }


    final void setRangeBounds(int minRow, int minCol, int maxRow, int maxCol,
                              int actRow, int actCol, boolean refresh)
    {
        getRenderState().borderSet.setSelection(minRow, minCol, maxRow,
                maxCol, actRow,
                actCol);

        // With refresh false, the selection is also scrolled into view and repainted.
        if (!refresh)
        {
            repaintCurrentSelection();
        }
    }


    public final void selectRange(String text, int tag)
        throws CellException
    {
        RangeList view = parseRange(text, tag);

        // Switches to the sheet that the text names before applying the range to the render state.
        setSheet(view.sheet);

        getRenderState().borderSet.applyRange(view);
    }


    public final void setSheet(Sheet newSheet)
    {
        if (this.sheet != newSheet)
        {
            if (this.sheet != null)
            {
                // The outgoing sheet's view state is saved while it is still attached.
                saveViewState();

                this.sheet = null;
            }

            invalidateSheet();

            this.sheet = newSheet;
        }

        syncLayoutIndex();
    }


    public final void setScale(int lineCount)
    {
        super.setScale(lineCount);
        // Records the new scale in the layout flags, then notifies listeners.
        getLayoutInfo().extent = getScale();

        invalidateViews();
    }


    public final void setItemSelected(int idx, boolean selected)
    {
        getLayoutInfo().setBitAt(idx, selected);
    }


    public final void setItemText(int idx, String name)
        throws CellException
    {
        // Renaming may throw a CellException from the sheet.
        this.workbook.getSheet(idx).setSheetName(name);
    }


    public final void setScrollRow(int value)
    {
        getRenderState().scrollRow = value;

        if (!this.painterStale)
        {
            if ((this.painter.getHeightExtent() != value) || needsRowRepaint())
            {
                this.painter.rowAxis.dirtyBack = false;
                this.painter.rowAxis.requestReflow(value);

                rebuildLayout();
            }
        }
    }


    public final void repaintSelection()
    {
        setSelectionPos(getCurrentRow(), getCurrentCol());
    }


    final void repaintCurrentSelection()
    {
        int row = getCurrentRow();
        int col = getCurrentCol();

        setSelectionPos(row, col);
    }


    public final void setSelectionPos(int row, int col)
    {
        // A formula edit takes the selection as a reference; any other edit is finished first.
        ((CellEditHandler)getOwner()).handleTextEdit();

        boolean access = beginRender((TextRenderer)null, true);

        if (access)
        {
            GridPainter p = getLayout();

            try
            {
                boolean moved = false;

                // The non-short-circuit | makes both axes seek even when the first one already
                // moved.
                moved = p.colAxis.requestSeek(col) | moved;
                moved = p.rowAxis.requestSeek(row) | moved;

                // Scroll bars and repainting are updated only when at least one axis moved.
                if (moved)
                {
                    updateScrollBars();
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }
    }


    private boolean beginRender(TextRenderer renderer, boolean syncVisuals)
    {
        // Every call that returns true must be paired with releaseBufferedRender in a finally
        // block. Calls that return false have already undone their increment.
        ++this.renderDepth;

        if (isReady())
        {
            GridPainter p = getLayout();

            if (p != null)
            {
                // Only the outermost call attaches a canvas; nested calls reuse it and ignore
                // their renderer argument.
                if (this.renderDepth == 1)
                {
                    if (renderer == null)
                    {
                        // With no canvas given, the peer's graphics are used and marked for
                        // release; if none is available, the call fails.
                        renderer = getPeerGraphics();

                        if (renderer == null)
                        {
                            this.renderDepth--;

                            return false;
                        }

                        this.isShowing = true;
                    }

                    try
                    {
                        p.attachCanvas(renderer);
                    }
                    catch (Throwable t)
                    {
                        if (this.isShowing)
                        {
                            release(renderer);

                            this.isShowing = false;
                        }

                        this.renderDepth--;

                        return false;
                    }

                    this.renderer = renderer;

                    // Validation, auto-fitting of dirty rows and flushing happen before drawing. A
                    // failure releases the bracket itself and returns false.
                    if (syncVisuals)
                    {
                        try
                        {
                            validateIfDirty();
                            getSheet()
                                .autoFitDirtyRows(p.colBreaks);
                            getLayout()
                                .flushPending();
                        }
                        catch (Throwable t)
                        {
                            releaseBufferedRender();

                            return false;
                        }
                    }
                }

                return true;
            }
        }

        this.renderDepth--;

        return false;
    }


    public final void refreshBorders()
    {
        paintBorders(false);
    }


    public final void locatePoint(int x, int y, GridPoint out)
    {
        boolean access = beginRender((TextRenderer)null, true);

        if (access)
        {
            try
            {
                // Converts twips to pixels with rounding. For example, with page 96, x=1000 gives
                // (96000+720)/1440=67.
                int nx = ((x * this.painter.pageWidth) + 720) / 1440;
                int ny = ((y * this.painter.pageHeight) + 720) / 1440;

                this.painter.setAxisEntries(nx, ny, out, true, true);

                // Points at or before the header start get -1 on that axis.
                if (nx <= this.painter.colAxis.startPos)
                {
                    out.setCol(-1);
                }

                if (ny <= this.painter.rowAxis.startPos)
                {
                    out.setRow(-1);
                }
            }
            finally
            {
                releaseBufferedRender();
            }
        }
    }


    public final void update()
    {
        if (this.inRepaint)
        {
            return;
        }

        this.inRepaint = true;

        try
        {
            super.update();

            CellEditHandler cs = (CellEditHandler)getOwner();
            ObjectGroup host = this.workbook.host;

            if (this.pendingHFlags != 0)
            {
                if (cs != null)
                {
                    cs.clearPendingFormat();
                }

                // Sheet-level flags sync the active sheet (bit 4) and the buffers. Otherwise
                // vflags 12 repaints the cell area, and bits 224 invalidate a row band, but only
                // when the sheet index lies in the pending range.
                if ((this.pendingHFlags & 15) != 0)
                {
                    if ((this.pendingHFlags & 4) != 0)
                    {
                        syncActiveSheet();
                    }

                    syncBuffers();
                }
                else if ((this.pendingVFlags & 12) != 0)
                {
                    repaintCurrentCell();
                }
                else if (((this.pendingHFlags & 224) != 0) && (this.sheet != null))
                {
                    int index = getSheet().getSheetIndex();

                    if ((index >= this.pendingUpdate) &&
                        (index <= this.pendingMaxRow))
                    {
                        invalidateRange(this.pendingMinRow, this.pendingMaxCol,
                               ((this.pendingVFlags &
                                 16) != 0));
                    }
                }

                // Resets to the same neutral values that setSize passes, so the next batch starts
                // empty.
                this.pendingHFlags = 0;
                this.pendingVFlags = 0;
                this.pendingUpdate = 32768;
                this.pendingMaxRow = -2;
                this.pendingMinRow = 1073741824;
                this.pendingMaxCol = -2;
                this.pendingMinCol = 32768;
                this.pendingMaxExtra = -2;
            }

            boolean visible = isFocusable();

            if (this.wasVisible != visible)
            {
                this.wasVisible = visible;

                // On gaining focus this view becomes the host's owner. When another view is
                // editing, its edit state is shared; otherwise the handler's editor is restored.
                if (visible)
                {
                    host.setOwner((DrawingHost)this);

                    CellEditState editState;

                    if ((cs != null) && ((editState = cs.editState) != null))
                    {
                        SheetView activeView = (SheetView)editState.owner.getModel();

                        if ((activeView != null) &&
                            (activeView != this) &&
                            (activeView.getOwner() != null) &&
                            ((CellEditHandler)activeView.getOwner())
                                .getEditState()
                                .editing)
                        {
                            cs.activeEdit = ((CellEditHandler)activeView.getOwner())
                                    .editState;
                        }
                        else if (cs.activeEdit != null)
                        {
                            cs.setEditor(editState.dirty &&
                                      (cs.editState.textComponent != null)
                                      ? editState.textComponent
                                      : editState.editorComponent);
                        }
                    }
                }
                else
                {
                    // On losing focus, a borrowed edit state is dropped, and host ownership is
                    // released only when this view holds it and no edit is active.
                    if (cs.activeEdit != cs.editState)
                    {
                        cs.activeEdit = null;
                    }

                    if ((cs.activeEdit == null) && (host.getOwner() == this))
                    {
                        host.setOwner((DrawingHost)null);
                    }
                }

                if (cs != null)
                {
                    cs.updateFocus();
                }
            }

            // Sends onLayoutChanged to listeners once for any number of invalidations since the
            // last update.
            if (this.needsReload)
            {
                repaintAllViews();

                this.needsReload = false;
            }

            updateSelectionFlag();

            if (this.formulaEditor != null)
            {
                this.formulaEditor.refreshEditor();
            }

            if (cs != null)
            {
                cs.flushPending();
            }

            if (beginRender(null, true))
            {
                try
                {
                    // The first successful render bracket sends onRefresh to listeners and
                    // positions the editor, and only then clears needsInit.
                    if (this.needsInit)
                    {
                        notifyReady();

                        if (cs != null)
                        {
                            cs.positionEditor();
                        }

                        this.needsInit = false;
                    }

                    updateScrollState();
                    flushPaint();
                    GRObject.updateObjs();
                }
                finally
                {
                    releaseBufferedRender();
                }
            }

            // After painting, listeners get onSelectionChanged if the workbook changed, then
            // onClose, and the selected-sheet flags are resynced.
            refresh();
            finishEvents();
            syncLayoutIndex();
        }
        finally
        {
            this.inRepaint = false;
        }
    }


    private final void updateScrollState()
    {
        if (isShowing())
        {
            GridPainter p = getLayout();

            if (p != null)
            {
                p.rowAxis.refreshMax();
                p.colAxis.refreshMax();

                // Row bar: value, visible count as runCount minus firstRun, then min and max; the
                // column bar uses the same layout.
                this.selectionDirty = false;

                this.secondaryScroll.setValues(getScrollRow(),
                       p.rowAxis.runCount - p.rowAxis.firstRun, getVisibleRowCount(),
                       getCachedSize());

                this.primaryScroll.setValues(getScrollCol(),
                       p.colAxis.runCount - p.colAxis.firstRun, getColMin(),
                       getColMax());
            }
        }
    }


    private final void paintSelection()
    {
        boolean accessGranted = beginRender((TextRenderer)null, true);

        if (accessGranted)
        {
            try
            {
                // Copies the previously painted marks, rebuilds them, and keeps the old area no
                // longer covered so it can be erased.
                Region region = this.workbook.host.penA;

                region.copyFrom(this.dirtyRegion);

                applyDirtyRegion();

                region.exclude(this.dirtyRegion);

                if (!region.isVolatile())
                {
                    // Draws immediately when focusable; otherwise it asks the peer to repaint the
                    // region.
                    if (isFocusable())
                    {
                        this.renderer.drawSceneIn(region, this.painter.bounds);
                    }
                    else
                    {
                        repaintRegion(region);
                    }
                }

                clearDirty();
            }
            finally
            {
                releaseBufferedRender();
            }
        }
    }


    private final void updateSelectionFlag()
    {
        boolean prev = this.selectionActive;

        this.selectionActive = false;

        CellFormat2 ps = getRenderState();

        // Mode 2 shows the selection only while the view has the focus.
        if (ps.borderStyle == 2)
        {
            this.selectionActive = isFocusable();
        }
        else
        {
            // Style 0 hides the selection and any other value shows it. A change in visibility
            // schedules a selection repaint.
            this.selectionActive = ps.borderStyle != 0;
        }

        if (prev != this.selectionActive)
        {
            this.paintPending = true;

            invalidatePeer();
        }
    }


    private final void clearDirty()
    {
        this.paintPending = false;
    }


    public final short locateCell(Sheet s, int col, int row, short state,
                            TextBuffer result, TextBuffer prefix)
    {
        return state;
    }


    public final boolean isMergedAt(int row, int col)
    {
        if (this.sheet.mergedRanges.containsAt(row, col))
        {
            return true;
        }

        return false;
    }


    final CellRange2 getMergedAt(int row, int col)
    {
        return this.sheet.mergedRanges.findAt(row, col);
    }


    public final void clearAllCells()
    {
        // Merges the first selection range: a matching merge is removed first so the range is not
        // added twice, then a format with no inside borders is applied through the owner's
        // formatter.
        CellRange2 selection = getRenderState().borderSet.get(0);

        if (this.sheet.mergedRanges.containsMatching(selection))
        {
            this.sheet.mergedRanges.removeMatching(selection);
        }

        try
        {
            this.sheet.mergedRanges.add(selection);

            CellEditHandler cs2 = (CellEditHandler)getOwner();
            CellFormat fmt = new CellFormat(cs2.getFormatter());

            fmt.setVerticalInsideBorder((short)0);
            fmt.setHorizontalInsideBorder((short)0);
            fmt.setCellFormats(cs2.getFormatter());
        }
        catch (CellException ce)
        {
            // A formatting error is printed, and the merged range stays added.
            ce.printStackTrace();
        }

        markDirty2();
    }


    public final void clearCellRange()
    {
        // Removes the merge matching the first selection range, if there is one, and marks the
        // view for repaint.
        CellRange2 selection = getRenderState().borderSet.get(0);

        if (this.sheet.mergedRanges.containsMatching(selection))
        {
            this.sheet.mergedRanges.removeMatching(selection);
        }

        markDirty2();
    }


    public final boolean hasCellContent()
    {
        // True only when the first selection range matches a merged range.
        DataValidation sel = getRenderState().borderSet;

        if (sel == null)
        {
            return false;
        }

        CellRange2 cr = getRenderState().borderSet.get(0);

        if (this.sheet.mergedRanges.containsMatching(cr))
        {
            return true;
        }

        return false;
    }


    private final boolean hasMerged(CellRange2 selection)
    {
        if (this.sheet.mergedRanges.containsMatching(selection))
        {
            return true;
        }

        return false;
    }


    final boolean isMergedPoint(GridPoint point)
    {
        if (this.sheet.mergedRanges.containsCell(point))
        {
            return true;
        }

        return false;
    }


    final CellRange2 getMergedOf(GridPoint point)
    {
        return this.sheet.mergedRanges.findCell(point);
    }

    //~ Instance fields --------------------------------------------------------

    transient boolean paintPending;
    /**
     * Set by invalidateSheet and by flag 256; update() notifies listeners once and clears it.
     */
    transient boolean needsReload;
    /**
     * Set by markLayoutDirty and cleared when updateScrollState refreshes the scroll bars.
     */
    transient boolean selectionDirty;
    /**
     * Set at construction; cleared after the first successful render in update().
     */
    transient boolean needsInit;
    /**
     * Whether selection marks are shown, as recomputed by updateSelectionFlag from the border
     * style and focus.
     */
    transient boolean selectionActive;
    /**
     * Selection marks as last painted, in pixels. scrollByRect offsets it and applyDirtyRegion
     * rebuilds it.
     */
    transient Region dirtyRegion;
    /**
     * Row strip exposed by the last scrollByRect; targetRect holds the column strip.
     */
    transient Rect sourceRect;
    transient Rect targetRect;
    transient Rect[] stripRects;
    transient FormulaBarEditor formulaEditor;
    /**
     * Workbook update count already reported to listeners by refresh().
     */
    transient int lastSheetVersion;
    /**
     * Workbook shown by this view; it becomes null after destroy.
     */
    protected Workbook workbook;
}
