/*
 * Holds one worksheet of a workbook. Cells are stored row by row in a growable array of
 * CellSlotList entries, each indexed by column. Two run sequences carry per-row and per-column
 * format index, size and hidden or auto-size flags. Side structures keep labels, drawing objects,
 * merged ranges, page layout and hyperlinks. A cell's flags keep its format index in the low 12
 * bits and a formula marker in bit 0x1000, and a position without a cell takes a format combined
 * from its column and row runs, with index 15 as the default. Edits go through obtainCell, which
 * reuses, creates or replaces the cell, and are then reported to the workbook through refreshRows,
 * markDirty and the begin and end change hooks, which stay silent when noRecalc is set. Range
 * operations such as copy and applyFormat pass the range to checkProtected before changing it, and
 * row changes widen a dirty span that autoFitDirtyRows later uses to refit row heights.
 */
package com.mirafen;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The inherited array holds one CellSlotList per stored row, so count is the number of stored
 * rows; an index at or past count, or a null entry, means that row has no cells.
 */
public class Sheet extends app.model.NodeArray implements SpreadsheetConstants, app.model.ContextAware
{
    /**
     * Scratch range that getUsedMaxColumn and getUsedMaxRow fill through computeUsedBounds; each
     * call overwrites it, so a caller must copy any value it wants to keep.
     */
    public CellRange2 scratchRange;
    /**
     * Shared buffer behind getDisplayValue, getDisplayText, getCellText and write; each call
     * resets it, so the returned String is built before the next call reuses the buffer.
     */
    public app.model.TextBuffer textBuffer;
    /**
     * Parse buffer used only by the three-argument setFormula and refilled on each call.
     */
    public app.model.BaseSpec inputBuffer;
    /**
     * formatCellTo clears this flag while it formats and restores the previous value in a finally
     * block.
     */
    public boolean suspended;
    public Workbook book;
    /**
     * Same array as the inherited items field, because setArray assigns both. It is indexed by
     * row, and each CellSlotList holds that row's cells indexed by column.
     */
    public CellSlotList[] columns;
    /**
     * Created on first use by prepareMetrics and reused afterwards, so every caller of
     * prepareMetrics receives this same instance.
     */
    ColumnMetrics autoFitCalc;
    int sheetIndex;
    boolean autoFit;
    /**
     * Dirty row span for autoFitDirtyRows: extendDirty widens it, and resetDirty empties it by
     * setting start to 1073741823 and end to 0. The span counts as empty whenever start is greater
     * than end.
     */
    int dirtyStart;
    int dirtyEnd;
    /**
     * Format index shared by the three default style fields; it is -1 after addSheet until
     * ensureDefaultStyle interns a format and stores its index in all three.
     */
    int defaultStyle;
    int defaultRowStyle;
    int defaultColStyle;
    short sheetFlags;
    int extraState;
    int extraOptions;
    String comment;
    TextRow rowLabels;
    TextRow colLabels;
    String sheetName;
    /**
     * Runs of rows sharing a format index (mask), a size and flags. findRun returns the run
     * containing a row, and run.row is that run's last index, which loops use to jump to the next
     * run.
     */
    RunSequence rowMeta;
    /**
     * Same run structure for columns, covering indexes 0 to 32767; resetDefaults sets both
     * sequences up.
     */
    RunSequence colMeta;
    public ObjectList objects;
    CellFormat2 editState;
    PageOptions layout;
    /**
     * Three-slot cache for getStyle. Slot k holds the merge of the column format cachedSources[k]
     * with the row format cachedFormats[k], and is reused while both stay the same objects.
     */
    CellFormat3[] scratchFormats;
    CellFormat3[] cachedFormats;
    CellFormat3[] cachedSources;
    /**
     * Range being sorted. sort sets it, compareRows reads it to turn 1-based key numbers into cell
     * positions, and sort clears it in its finally block.
     */
    CellRange2 deletedRange;
    /**
     * True when whole rows are reordered and the keys name columns; false when columns are
     * reordered and the keys name rows.
     */
    boolean rowSort;
    /**
     * Sort keys as 1-based offsets into the range; a negative key sorts that key in descending
     * order.
     */
    int[] sortKeys;
    /**
     * Row or column numbers of the sort range. quickSort permutes them before any cells are moved.
     */
    int[] sortOrder;
    int sortCount;
    /**
     * Cell that obtainCell detached because it had its own style. enterValue takes it right after
     * obtainCell so it can put the cell back if validation rejects the input.
     */
    private GraphicObject removedCell;
    /**
     * One-element out parameter that parseValue fills with a format code; -1 means no code was
     * reported.
     */
    short[] outIndex;
    /**
     * Target and source ranges of the copy in progress. copy stores its arguments here so that
     * adjustFormulaRange can clip shared formula blocks to them.
     */
    private CellRange2 targetRange;
    private CellRange2 sourceRange;
    /**
     * When true, beginLoad, beginChange and endChange send no workbook notifications.
     */
    boolean noRecalc;
    /**
     * Cell resolved by prepareEval for evaluate(String) and setValueAt; clearValues drops the
     * sheet reference when the call ends.
     */
    Sheet evalSheet;
    int evalRow;
    int evalCol;
    /**
     * Merged cell ranges. copy removes merges that match the target and adds the source's merges
     * shifted by the copy offset.
     */
    RangeSet mergedRanges = new RangeSet();
    /**
     * Field separator used by readCsv and pasteText, chosen anew on each read.
     */
    private char listSeparator = '\t';
    /**
     * Hyperlinks keyed by HLinkRecord.getKey(). The LinkedHashMap keeps insertion order, and
     * setHyperlinkTip relies on that order to find the newest entry.
     */
    private HashMap hyperlinks = new java.util.LinkedHashMap<>();

    /**
     * Builds an empty sheet. The run sequences must exist before resetDefaults, and objects,
     * editState and layout are constructed with this sheet. The constructor ends by notifying the
     * workbook (unless noRecalc) and marking every row dirty.
     */
    Sheet(Workbook book, int sheetIndex, boolean noRecalc) {
        this.scratchRange = new CellRange2();
        this.textBuffer = new app.model.TextBuffer();
        this.inputBuffer = new app.model.BaseSpec();
        this.outIndex = new short[1];
        this.targetRange = new CellRange2();
        this.sourceRange = new CellRange2();
        this.noRecalc = noRecalc;
        // Only scratchFormats gets objects here. The two cache arrays start with nulls, so the
        // first getStyle call for each slot always builds its merged format.
        this.scratchFormats = new CellFormat3[3];
        this.cachedFormats = new CellFormat3[3];
        this.cachedSources = new CellFormat3[3];
        for (int i = 0; i < 3; ++i) {
            this.scratchFormats[i] = new CellFormat3();
        }
        this.book = book;
        this.sheetIndex = sheetIndex;
        this.rowLabels = new TextRow();
        this.colLabels = new TextRow();
        this.sheetName = "";
        this.rowMeta = new RunSequence();
        this.colMeta = new RunSequence();
        this.resetDefaults();
        this.objects = new ObjectList(this);
        this.editState = new CellFormat2(this);
        this.layout = new PageOptions(this);
        this.beginLoad();
        this.beginChange();
        // dirtyStart and dirtyEnd start at 0, so this call sets the span to rows 0 through
        // 1073741823 and the first autoFitDirtyRows covers the whole sheet.
        this.extendDirty(0, 1073741823);
    }

    /**
     * Adds row n to the layout's row break list and requests no redraw.
     */
    public final void refreshRow(final int n) {
        this.layout.rowBreaks.add(n);
    }

    /**
     * Creates an object of kind n through createObject, which throws when the object list is full
     * or the kind is unknown. The object is placed with the four coordinates and is already in the
     * list when setPos runs.
     */
    public final GRObject addObject(final short n, final double n2, final double n3, final double n4, final double n5) throws CellException {
        final GRObject object = this.createObject(n);
        object.setPos(n2, n3, n4, n5);
        return object;
    }

    /**
     * Adds column n to the layout's column break list.
     */
    public final void refreshColumn(final int n) {
        this.layout.colBreaks.add(n);
    }

    /**
     * Notifies the workbook before attaching, with the flag pair (true, false), whereas
     * insertObject and removeObject pass (true, true).
     */
    final void attachObject(final GRObject grObject) {
        this.notifyObject(grObject, true, false);
        this.objects.attach(grObject);
    }

    /**
     * Converts n through the shared metrics prepared from the edit state; calcRowHeightNoRefresh
     * makes the same call with false as the second argument.
     */
    public final int calcRowHeight(final int n) {
        return this.prepareMetrics(this.book.findTextWrapper(), this.editState).convert(n, true);
    }

    /**
     * Refits only the rows in the dirty span, across every column, and only rows whose run has the
     * locked (auto-size) flag, raising each row to at least the default height. The span is
     * emptied only after a fit completes. Any Throwable is swallowed and the span kept, so the
     * same rows are fitted again on the next call.
     */
    public final void autoFitDirtyRows(final ColumnMetrics metrics) {
        if (this.dirtyStart <= this.dirtyEnd) {
            try {
                this.autoFitRows(metrics, this.dirtyStart, 0, this.dirtyEnd, 32767, true, true);
                this.resetDirty();
                return;
            }
            catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Guards a range before it is changed. The arguments are first row, first column, last row,
     * last column and flag bits. Bit 1, when the sheet is in auto-fit mode, rejects with code 29
     * any cell, column run or row run in the range whose format has wrapText set. Bit 2 rejects
     * with code 49 any array formula cell whose block reaches outside the range.
     */
    final void checkProtected(final int n, final int n2, final int n3, final int n4, final short n5) throws CellException {
        final boolean b = (n5 & 0x1) != 0x0 && this.isAutoFit();
        final boolean b2 = (n5 & 0x2) != 0x0;
        if (!b && !b2) {
            return;
        }
        int n6 = n4;
        int row = n;
        int rowEnd = n3;
        // Only stored rows are scanned cell by cell; rows past count are checked afterwards
        // through the row runs.
        if (rowEnd > this.count - 1) {
            rowEnd = this.count - 1;
        }
        for (; row <= rowEnd; ++row) {
            int col = n2;
            int colEnd = n4;
            // A null list means the row has no cells, which leaves col at n2 so the column-run
            // check below covers this row's whole column span.
            final CellSlotList cellSlotList = (row >= this.count) ? null : this.columns[row];
            if (cellSlotList != null) {
                if (colEnd > cellSlotList.count - 1) {
                    colEnd = cellSlotList.count - 1;
                }
                for (; col <= colEnd; ++col) {
                    final GraphicObject cell = (col >= cellSlotList.count) ? null : cellSlotList.cells[col];
                    if (b) {
                        // An empty slot takes its format from the column run, the same format a
                        // missing cell would be shown with.
                        final int format = (cell == null) ? this.getColumnMeta(col).mask : (cell.flags & 0xFFF);
                        if (this.book.getCellFormat(format).wrapText) {
                            throw new CellException((short)29);
                        }
                    }
                    if (cell != null && b2 && cell.isFilled()) {
                        final CellPainter formula = cell.getExpression();
                        // getRight and getBottom give the block's first and last row, and getLeft
                        // and getTop its first and last column. For example, a block on rows 4 to
                        // 6 is rejected when the range covers rows 5 to 9, since 4 < 5.
                        if (formula.getRight() < n || formula.getBottom() > n3 || formula.getLeft() < n2 || formula.getTop() > n4) {
                            throw new CellException((short)49);
                        }
                    }
                }
            }
            // columns past the stored cells are checked through the column formats
            if (b && col <= n6) {
                final int limit = n6;
                n6 = col - 1;
                // Steps one column run at a time: run.row is the run's last column, so col jumps
                // to the first column after it.
                do {
                    final CellFormatState run = this.getColumnMeta(col);
                    if (this.book.getCellFormat(run.mask).wrapText) {
                        throw new CellException((short)29);
                    }
                    col = run.row + 1;
                } while (col <= limit);
            }
        }
        if (b) {
            CellFormatState run;
            // Rows from the first unstored row to the range's last row are checked one row run at
            // a time, stepping past each run's last row.
            for (; row <= n3; row = run.row + 1) {
                run = this.getRowMeta(row);
                if (this.book.getCellFormat(run.mask).wrapText) {
                    throw new CellException((short)29);
                }
            }
        }
    }

    /**
     * Creates the sheet's default format on first use. The fixed argument list is interned in the
     * workbook table, so an equal format already there is reused, and the returned index goes to
     * all three default fields.
     */
    final void ensureDefaultStyle() {
        if (this.defaultStyle == -1) {
            final CellFormat3 qi = new CellFormat3();
            qi.reset(4, 0, false, false, false, false, 4095, (short)2, false, (short)1, (short)0, false, true, false, false, true, false, 0, 14, 0);
            this.defaultStyle = (this.defaultRowStyle = (this.defaultColStyle = this.book.cellFormats.insertOrFind(qi)));
        }
    }

    /**
     * Clears content and metadata back to an empty, unnamed sheet through resetState.
     */
    public final void reset() {
        this.resetState(false);
    }

    /**
     * Clears a range before it is filled; readCsv passes its target here. The arguments are the
     * rectangle, b to drop whole row lists, the protection flags for checkProtected, a mode n6,
     * and b2 to pad blanks with default-format cells. checkProtected runs first, so a rejected
     * range is left unchanged.
     */
    public final void applyFormat(final int n, final int n2, final int n3, final int n4, final boolean b, final short n5, final short n6, final boolean b2) throws CellException {
        this.checkProtected(n, n2, n3, n4, n5);
        int n7 = n3;
        if (n7 > this.count - 1) {
            n7 = this.count - 1;
        }
        boolean b3 = false;
        boolean b4 = false;
        // Modes 1 and 3 also reset run formats. A range spanning every row resets its column runs
        // to format 15, and one spanning every column resets its row runs; otherwise b4 or b3
        // records that those runs were left alone and may need padding below.
        final boolean b5 = n6 == 3 || n6 == 1;
        if (b5) {
            if (n == 0 && n3 == 1073741823) {
                this.colMeta.setStyleIndexRange(n2, n4, 15);
            }
            else {
                b4 = true;
            }
            if (n2 == 0 && n4 == 32767) {
                this.rowMeta.setStyleIndexRange(n, n3, 15);
            }
            else {
                b3 = true;
            }
        }
        // Rows past count have no cells to clear, which is why n7 was clamped to the last stored
        // row.
        for (int n8 = n; n8 <= n7; ++n8) {
            if (b) {
                this.clearRow(n8);
            }
            else {
                final CellSlotList cellSlotList = (n8 >= this.count) ? null : this.columns[n8];
                if (cellSlotList != null) {
                    // Mode 3 empties every slot in the column span; the other modes visit each
                    // stored cell.
                    if (n6 == 3) {
                        cellSlotList.nullRange(n2, n4 - n2 + 1);
                    }
                    else {
                        int count2 = cellSlotList.count - 1;
                        if (count2 > n4) {
                            count2 = n4;
                        }
                        for (int n9 = n2; n9 <= count2; ++n9) {
                            final GraphicObject cell = (n9 >= cellSlotList.count) ? null : cellSlotList.cells[n9];
                            if (cell != null) {
                                if (n6 == 1) {
                                    // Mode 1 keeps the cell and its value but forces the default
                                    // format.
                                    cell.setIndex(15);
                                }
                                else {
                                    // The other modes keep formats. Cells already in the default
                                    // format are dropped, formula cells are replaced by a plain
                                    // empty cell with the same format, and other cells are reset
                                    // in place.
                                    final int n10 = cell.flags & 0xFFF;
                                    if (n10 == 15) {
                                        cellSlotList.nullAt(n9);
                                    }
                                    else if ((cell.flags & 0x1000) != 0x0) {
                                        cellSlotList.nullAt(n9);
                                        cellSlotList.setCell(n9, new GraphicObject(this, n10));
                                    }
                                    else {
                                        cell.reset();
                                    }
                                }
                            }
                        }
                    }
                    // Each touched row list is compacted after its slots change.
                    this.compactAt(n8);
                }
            }
        }
        // With b2, blank slots under a non-default row or column run get an explicit format-15
        // cell, because a missing cell would otherwise show the run's format. For example, rows 3
        // to 5 in a run with format 40 get format-15 cells in columns n2 to n4 wherever no cell
        // exists.
        if (b2) {
            if (b3) {
                CellFormatState run;
                for (int n11 = n; n11 <= n3; n11 = run.row + 1) {
                    run = this.getRowMeta(n11);
                    if (run.mask != 15) {
                        int n13 = run.row;
                        // The run end is clamped to n3 so that rows past the range are left as
                        // they are.
                        if (n13 > n3) {
                            n13 = n3;
                        }
                        this.fillBlankCells(n11, n2, n13, n4, 15);
                    }
                }
            }
            if (b4) {
                CellFormatState run;
                for (int c2 = n2; c2 <= n4; c2 = run.row + 1) {
                    run = this.getColumnMeta(c2);
                    if (run.mask != 15) {
                        int n14 = run.row;
                        if (n14 > n4) {
                            n14 = n4;
                        }
                        this.fillBlankCells(n, c2, n3, n14, 15);
                    }
                }
            }
        }
        // Invalidates the array, notifies the workbook and marks rows n to n3 dirty for the next
        // row-height fit.
        super.invalidate();
        this.beginChange();
        this.refreshRows(n, n3, false, true);
    }

    /**
     * Clears the comment, the cells (through the inherited reset), the runs, the selection
     * borders, the objects, the labels, the layout and the name; resetDefaults reapplies the run
     * defaults after clearRuns.
     */
    private void resetState(final boolean full) {
        this.comment = null;
        super.reset();
        this.rowMeta.clearRuns();
        this.colMeta.clearRuns();
        this.resetDefaults();
        this.editState.resetBorders();
        this.objects.removeAll();
        this.rowLabels.reset();
        this.colLabels.reset();
        this.layout.init();
        this.sheetName = "";
    }

    /**
     * Drops only the sheet reference stored by prepareEval; evalRow and evalCol keep their values.
     */
    private final void clearValues() {
        this.evalSheet = null;
    }

    /**
     * Copies this sheet under the copy context. When the context's isSheetUnused() holds, the
     * target is the sheet with the same index in the context's startSheet; otherwise it is this
     * workbook's sheet at that index. The target copies from this sheet and is returned.
     */
    public final app.model.CellBase evaluate(final app.model.DateTimeVariant copyContext) {
        final CellRange cellRange = (CellRange)copyContext;
        final Sheet sheet = cellRange.isSheetUnused() ? cellRange.startSheet.getSheet(this.sheetIndex) : this.book.getSheet(this.sheetIndex);
        sheet.copy(this, cellRange);
        return sheet;
    }

    /**
     * Gives the expression that target cell (n, n2) should hold when source cell graphicObject is
     * copied. A non-shared expression is copied through the context. For a shared block, a target
     * inside the block on the same sheet keeps the block's expression. Otherwise the block,
     * clipped to sourceRange, is rebuilt at the target when the source is its anchor, and the
     * block's other cells reuse the expression already placed at the target anchor.
     */
    private CellPainter adjustFormulaRange(final int n, final int n2, final GraphicObject graphicObject, final CellRange obj) {
        final CellPainter c = graphicObject.getExpression();
        if (!c.isShared()) {
            return c.copy(obj);
        }
        int n3 = c.getRight();
        int n4 = c.getLeft();
        int n5 = c.getBottom();
        int i = c.getTop();
        // The target lies within the block and the cell belongs to this sheet, so the cell stays
        // part of the same block.
        if (n >= n3 && n <= n5 && n2 >= n4 && n2 <= i && graphicObject.sheet == this) {
            return c;
        }
        // Only the part of the block inside the copied source range is carried over.
        if (n3 < this.sourceRange.row1) {
            n3 = this.sourceRange.row1;
        }
        if (n5 > this.sourceRange.row2) {
            n5 = this.sourceRange.row2;
        }
        if (n4 < this.sourceRange.col1) {
            n4 = this.sourceRange.col1;
        }
        if (i > this.sourceRange.col2) {
            i = this.sourceRange.col2;
        }
        final int b = graphicObject.getCol();
        final int z = graphicObject.getRow();
        // The source cell sits at the clipped block's anchor; getCol() and getRow() are compared
        // here with the first row and first column.
        if (b == n3 && z == n4) {
            final CellPainter copy = c.copy(obj);
            int n6 = n;
            int n7 = n2;
            // The new block keeps the clipped size and is clipped again to the target range. A 3x3
            // clipped block copied to (10, 5) spans rows 10 to 12 and columns 5 to 7 unless
            // targetRange ends earlier.
            int n8 = n + (n5 - n3);
            int n9 = n2 + (i - n4);
            if (n6 < this.targetRange.row1) {
                n6 = this.targetRange.row1;
            }
            if (n8 > this.targetRange.row2) {
                n8 = this.targetRange.row2;
            }
            if (n7 < this.targetRange.col1) {
                n7 = this.targetRange.col1;
            }
            if (n9 > this.targetRange.col2) {
                n9 = this.targetRange.col2;
            }
            copy.drawTo(this.book.getOps(), n6, n7, n8, n9);
            return copy;
        }
        // A non-anchor cell finds the target anchor by subtracting its own offset from the anchor.
        // This needs the anchor's target cell to exist already; the copy loop writes rows and
        // columns in ascending order from the range start.
        return this.getCell(n - (b - n3), n2 - (z - n4)).getExpression();
    }

    // 15 is the default format index
    final int resolveStyle(final int n, int n2, final CellRange cellRange) throws CellException {
        // Combines row run format n with column run format n2 for a new cell. A default column
        // format yields n, and a default or equal row format yields n2. Two different non-default
        // formats yield the interned merge of a copy of n2 with n. For example, (15, 20) gives 20,
        // (30, 15) gives 30, and (30, 20) gives the merged format's index. retain and release
        // bracket the use of the copy context.
        if (n2 != 15) {
            if (n != 15 && n != n2) {
                cellRange.retain();
                final CellFormat3 qi = (CellFormat3)this.book.getCellFormat(n2).evaluate(cellRange);
                qi.mergeFrom(this.book.getCellFormat(n));
                n2 = this.book.cellFormats.insertOrFind(qi);
                cellRange.release();
            }
        }
        else {
            n2 = n;
        }
        return n2;
    }

    /**
     * Orders two rows, or two columns when rowSort is false, by each sort key in turn. Each key is
     * a 1-based offset from the sort range's first column or first row. An empty cell (null or
     * type 0) sorts after any filled one whatever the key's sign. Filled pairs use compare, a tie
     * moves on to the next key, and the result is 0 when every key ties.
     */
    public final int compareRows(final int n, final int n2) {
        int i = 0;
        int result = 0;
        while (i < this.sortCount) {
            int n3 = this.sortKeys[i];
            if (n3 < 0) {
                n3 = -n3;
            }
            GraphicObject formulaResult;
            app.model.Cell formulaResult2;
            // For a row sort, key 2 on a range starting at column 3 compares column 4 of both
            // rows.
            if (this.rowSort) {
                final int n4 = this.deletedRange.col1 + n3 - 1;
                formulaResult = this.getCell(n, n4);
                formulaResult2 = this.getCell(n2, n4);
            }
            else {
                final int n5 = this.deletedRange.row1 + n3 - 1;
                formulaResult = this.getCell(n5, n);
                formulaResult2 = this.getCell(n5, n2);
            }
            if (formulaResult != null && formulaResult.type != 0) {
                if (formulaResult2 == null || formulaResult2.type == 0) {
                    // This return comes before the sign flip below, so descending keys still put
                    // empty cells last.
                    return -1;
                }
                result = formulaResult.compare(formulaResult2);
            }
            else {
                if (formulaResult2 != null && formulaResult2.type != 0) {
                    return 1;
                }
                result = 0;
            }
            if (result == 0) {
                ++i;
                continue;
            }
            // A negative key reverses the comparison, making that key descending.
            if (this.sortKeys[i] < 0) {
                result = -result;
            }
            break;
        }
        return result;
    }

    /**
     * Copies the whole of another sheet into this one. Stored rows are matched one for one, and a
     * row that is empty in the source becomes null here. Labels, comment, edit state, runs,
     * layout, objects and name follow. The arguments must be a Sheet and a CellRange for the casts
     * to hold.
     */
    public final void copy(final app.model.CellBase constants, final app.model.DateTimeVariant copyContext) throws CellException {
        final Sheet sheet = (Sheet)constants;
        final CellRange cellRange = (CellRange)copyContext;
        final int rowCount = sheet.count;
        // Sizes this sheet to the source's row count before the lists are copied row by row.
        this.resize(rowCount, true);
        final CellSlotList[] columns = sheet.columns;
        final CellSlotList[] columns2 = this.columns;
        for (int i = 0; i < rowCount; ++i) {
            final CellSlotList cellSlotList = columns[i];
            if (cellSlotList != null) {
                this.getColumn(i).copy(cellSlotList, copyContext);
            }
            else {
                // Clears any row list this sheet held where the source row is empty.
                columns2[i] = null;
            }
        }
        this.copy(sheet, cellRange);
        this.rowLabels = (TextRow)sheet.rowLabels.evaluate(cellRange);
        this.colLabels = (TextRow)sheet.colLabels.evaluate(cellRange);
        this.setComment(sheet.getComment());
        this.editState.copy(sheet.editState);
        this.rowMeta = sheet.rowMeta.copy(cellRange);
        this.colMeta = sheet.colMeta.copy(cellRange);
        this.layout.copy(sheet.layout);
        this.objects.copy(sheet.objects, cellRange);
        this.sheetName = sheet.sheetName;
    }

    /**
     * Writes a block of numbers: array[r - n][c - n2] goes to cell (r, c) for rows n to n3 and
     * columns n2 to n4. Capacity is grown up front, but each cell still goes through setNumber,
     * which refreshes its row one cell at a time.
     */
    public final void setNumbers(final int n, final int n2, final int n3, final int n4, final double[][] array) throws CellException {
        this.ensureCapacity(n3);
        for (int n5 = n; n5 <= n3; ++n5) {
            this.getColumn(n5).ensureCapacity(n4);
            for (int n6 = n2; n6 <= n4; ++n6) {
                this.setNumber(n5, n6, array[n5 - n][n6 - n2]);
            }
        }
    }

    /**
     * Reads the block into array with the same indexing as setNumbers, recalculating formula cells
     * first; missing cells read as 0.0.
     */
    public final void getNumbers(final int n, final int n2, final int n3, final int n4, final double[][] array) {
        for (int n5 = n; n5 <= n3; ++n5) {
            for (int n6 = n2; n6 <= n4; ++n6) {
                array[n5 - n][n6 - n2] = this.getNumber(n5, n6, true);
            }
        }
    }

    /**
     * Copies source range (n5, n6)-(n7, n8) of sheet into target (n, n2)-(n3, n4) of this sheet
     * with copy flags n9. No protection check runs and a single-cell target is not widened. The
     * ranges are kept in sourceRange and targetRange during the copy.
     */
    public final void copyRange(final int n, final int n2, final int n3, final int n4, final Sheet sheet, final int n5, final int n6, final int n7, final int n8, final short n9) throws CellException {
        this.sourceRange.setRange(n5, n6, n7, n8);
        this.targetRange.setRange(n, n2, n3, n4);
        this.copy(this.targetRange, sheet, this.sourceRange, null, (short)0, false, n9);
    }

    /**
     * Same copy with no shift context passed on to copyBlock.
     */
    public final void copy(final CellRange2 cellRange2, final Sheet sheet, final CellRange2 cellRange3, final Sheet sheet2, final short n, final boolean b, final short n2) throws CellException {
        this.copy(cellRange2, sheet, cellRange3, sheet2, n, b, n2, null);
    }

    /**
     * Copies cells from source range cellRange3 of sheet into target range cellRange2 of this
     * sheet. Flag bits of n2 select 1 formulas, 2 values and 4 formats; n goes to checkProtected,
     * and b widens a single-cell target to the source size. A target larger than the source
     * repeats the source by tiling its rows and columns. Each target cell is updated in place,
     * replaced by a new cell, or dropped once it is empty with the default format.
     */
    public final void copy(final CellRange2 cellRange2, final Sheet sheet, final CellRange2 cellRange3, final Sheet sheet2, final short n, final boolean b, short n2, final ShiftContext z) throws CellException {
        // flag 1 copies formulas (and values), 2 copies values, 4 copies formats
        final boolean b3 = (n2 & 0x1) != 0x0;
        // Copying formulas always copies values too.
        if (b3) {
            n2 |= 0x2;
        }
        final boolean b4 = (n2 & 0x2) != 0x0;
        final boolean b5 = (n2 & 0x4) != 0x0;
        // Context used to copy expressions and, when its isSheetUnused() holds, to map format
        // indexes between the two format tables.
        final CellRange j = sheet.book.createContext(this, sheet);
        boolean b2 = false;
        try {
            // A single target cell grows to the source size, clamped to the sheet limits. Target
            // (5, 2) with a 3x4 source becomes rows 5 to 7 and columns 2 to 5.
            if (cellRange2.rowCount() == 1 && cellRange2.columnCount() == 1 && b) {
                int n3 = cellRange2.row1 + cellRange3.rowCount() - 1;
                if (n3 > 1073741823) {
                    n3 = 1073741823;
                }
                cellRange2.setRow2(n3);
                int n4 = cellRange2.col1 + cellRange3.columnCount() - 1;
                if (n4 > 32767) {
                    n4 = 32767;
                }
                cellRange2.setCol2(n4);
            }
            final int e = cellRange2.rowCount();
            final int a = cellRange2.columnCount();
            final int e2 = cellRange3.rowCount();
            final int a2 = cellRange3.columnCount();
            // Stored for adjustFormulaRange, which clips shared blocks to these ranges.
            this.sourceRange.copy(cellRange3);
            this.targetRange.copy(cellRange2);
            // Runs before any cell is changed, so a rejected range leaves the cells as they were;
            // the finally block still rebuilds indexes.
            this.checkProtected(cellRange2.row1, cellRange2.col1, cellRange2.row2, cellRange2.col2, n);
            final CellRange2 cellRange4 = new CellRange2(cellRange2);
            // Merges in the target are dropped, then source merges inside the source range are
            // added, shifted by the target offset. For example, a merge on rows 2 to 3, copied
            // from row 2 to row 10, lands on rows 10 to 11.
            if (this.mergedRanges.containsMatching(cellRange4)) {
                this.mergedRanges.removeMatching(cellRange4);
            }
            final CellRange2 cellRange5 = new CellRange2(cellRange3);
            if (sheet.mergedRanges.containsMatching(cellRange5)) {
                final RangeSet b6 = sheet.mergedRanges.subset(cellRange3);
                for (int i = 0; i < b6.items2.length; ++i) {
                    final CellRange2 cellRange6 = new CellRange2(b6.items2[i]);
                    cellRange6.offset(cellRange2.row1 - cellRange3.row1, cellRange2.col1 - cellRange3.col1);
                    this.mergedRanges.add(cellRange6);
                }
            }
            this.beginChange();
            this.refreshRows(cellRange2.row1, cellRange2.row2, false, true);
            // When target and source have the same height, rows past both sheets' stored rows need
            // no work and are trimmed. Source rows 0 to 99 with 10 stored, and target rows 200 to
            // 299 with 150 stored, give min(90, 150) = 90 and leave 10 rows to process.
            int e3 = e;
            if (e3 == e2) {
                final int min = Math.min(cellRange3.row2 - (sheet.count - 1), cellRange2.row2 - (this.count - 1));
                if (min > 0) {
                    e3 -= min;
                }
            }
            // Makes room for the target rows before getColumn indexes them.
            if (e3 > 0) {
                this.ensureColumnCount(cellRange2.row1 + e3 - 1, true);
            }
            final SheetOperations g_ = this.book.getOps();
            for (int k = 0; k < e3; ++k) {
                // The modulo tiles the source: with 2 source rows and 5 target rows, the source
                // offsets used are 0, 1, 0, 1, 0.
                final int n3 = cellRange3.row1 + k % e2;
                final CellSlotList cellSlotList = (n3 >= sheet.count) ? null : sheet.columns[n3];
                final int n8 = cellRange2.row1 + k;
                final CellSlotList column = this.getColumn(n8);
                int n4 = a;
                // Same trimming for the columns of this row, measured against both rows' stored
                // cell counts.
                if (n4 == a2) {
                    final int min2 = Math.min(cellRange3.col2 - (((cellSlotList == null) ? 0 : cellSlotList.count) - 1), cellRange2.col2 - (column.count - 1));
                    if (min2 > 0) {
                        n4 -= min2;
                    }
                }
                if (n4 > 0) {
                    column.growTo(cellRange2.col1 + n4 - 1, true);
                }
                for (int m = 0; m < n4; ++m) {
                    final int n5 = cellRange3.col1 + m % a2;
                    final GraphicObject cell = (cellSlotList == null) ? null : ((n5 >= cellSlotList.count) ? null : cellSlotList.cells[n5]);
                    final int e4 = cellRange2.col1 + m;
                    GraphicObject cell2 = column.cells[e4];
                    // Format the target cell has now, or 15 when it is missing.
                    final int n10 = (cell2 == null) ? 15 : (cell2.flags & 0xFFF);
                    int n11 = n10;
                    // When formats are copied the target takes the source cell's format, or 15 for
                    // a missing source cell; across format tables the index is mapped through the
                    // context.
                    if (b5) {
                        n11 = 15;
                        if (cell != null) {
                            n11 = (cell.flags & 0xFFF);
                            if (j.isSheetUnused()) {
                                n11 = j.startSheet.cellFormats.resolveEntry(j.endSheet.cellFormats, n11, j);
                            }
                        }
                    }
                    // b7 and b8 say whether the source and the current target are formula cells.
                    final boolean b7 = cell != null && (cell.flags & 0x1000) != 0x0;
                    final boolean b8 = cell2 != null && (cell2.flags & 0x1000) != 0x0;
                    // Whether the target must end up a formula: with formulas copied it follows
                    // the source, with only values copied it must not be one, and otherwise it
                    // keeps its current kind.
                    final boolean b9 = b3 ? b7 : (!b4 && b8);
                    // Work is needed when a formula is copied, when the target's formula kind must
                    // change, when its format changes, or when a non-empty source value is copied.
                    if ((b3 && b7) || b8 != b9 || (b5 && n10 != n11) || (b4 && cell != null && cell.type != 0)) {
                        // An existing target of the right kind is updated in place.
                        if (cell2 != null && b8 == b9) {
                            if (b3 && b7) {
                                cell2.setShape(this.adjustFormulaRange(n8, e4, cell, j));
                            }
                            if (b5) {
                                cell2.setIndex(n11);
                            }
                            if (b4) {
                                if (cell != null) {
                                    cell2.copyFrom(cell);
                                }
                                else {
                                    cell2.type = 0;
                                    cell2.number = 0.0;
                                }
                            }
                        }
                        else {
                            // Otherwise a fresh cell view replaces the target, built with an
                            // adjusted expression when it must be a formula. It takes the new or
                            // the current format, then the source value or, when values are not
                            // copied, the old target's value.
                            final GraphicObject graphicObject = b9 ? g_.getCellViewWith(this, n8, e4, this.adjustFormulaRange(n8, e4, cell, j)) : g_.getCellView(this, n8, e4);
                            graphicObject.setIndex(b5 ? n11 : n10);
                            if (b4) {
                                if (cell != null) {
                                    graphicObject.copyFrom(cell);
                                }
                            }
                            else if (cell2 != null) {
                                graphicObject.copyFrom(cell2);
                            }
                            cell2 = graphicObject;
                            column.cells[e4] = graphicObject;
                        }
                        // A plain, empty, default-format cell is not stored.
                        if (cell2 != null && cell2.type == 0 && (cell2.flags & 0x1000) == 0x0 && (cell2.flags & 0xFFF) == 0xF) {
                            column.cells[e4] = null;
                        }
                    }
                    else if (cell2 != null) {
                        // Nothing from the source needed writing, but the target may still need
                        // clearing. A missing source under all three flags (value 7) removes the
                        // target outright, and under the format flag alone it resets the target to
                        // format 15.
                        if (cell == null) {
                            if (n2 == 7) {
                                column.cells[e4] = null;
                                continue;
                            }
                            if (b5) {
                                cell2.setIndex(15);
                            }
                        }
                        // Copying values from a missing or empty source leaves the target empty.
                        if (b4) {
                            cell2.type = 0;
                            cell2.number = 0.0;
                        }
                        final boolean b11 = cell2.type == 0 && (cell2.flags & 0xFFF) == 0xF;
                        if ((cell2.flags & 0x1000) != 0x0) {
                            if (b3) {
                                if (b11) {
                                    column.cells[e4] = null;
                                }
                                else {
                                    final GraphicObject cell3 = g_.getCellView(this, n8, e4);
                                    cell3.setIndex(cell2.flags & 0xFFF);
                                    cell3.copyFrom(cell2);
                                    column.cells[e4] = cell3;
                                }
                            }
                        }
                        else if (b11) {
                            // A plain target left empty with the default format is removed from
                            // the list.
                            column.cells[e4] = null;
                        }
                    }
                }
                // Each target row is compacted after its cells change.
                this.compactAt(n8);
            }
            super.invalidate();
            int n12 = 0;
            // Only whole-row copies (every column on both sides) carry row run formats and row
            // labels, and only whole-column copies carry column runs and labels; n12 counts how
            // many of the two held.
            if (cellRange3.isAllColumns() && cellRange2.isAllColumns()) {
                if (b5) {
                    this.rowMeta.copyRuns(cellRange2.row1, cellRange2.rowCount(), cellRange3.row1, cellRange3.rowCount(), sheet.rowMeta, j);
                }
                if (b4) {
                    this.rowLabels.pasteCells(cellRange2.row1, cellRange2.row2, sheet.rowLabels, cellRange3.row1, cellRange3.rowCount());
                }
                ++n12;
            }
            if (cellRange3.isAllRows() && cellRange2.isAllRows()) {
                if (b5) {
                    this.colMeta.copyRuns(cellRange2.col1, cellRange2.columnCount(), cellRange3.col1, cellRange3.columnCount(), sheet.colMeta, j);
                }
                if (b4) {
                    this.colLabels.pasteCells(cellRange2.col1, cellRange2.col2, sheet.colLabels, cellRange3.col1, cellRange3.columnCount());
                }
                ++n12;
            }
            if (n12 != 0) {
                this.markDirty(false, true);
                // Both held means a whole-sheet to whole-sheet copy, in which case a value copy
                // also takes the source's comment.
                if (b4 && n12 == 2) {
                    this.setComment(sheet.getComment());
                }
            }
            // With a second sheet given and values or formulas copied, the workbook's copyBlock
            // receives the source range on sheet2, the target range on this sheet and the shift
            // context z.
            if ((b4 || b3) && sheet2 != null && g_ != null) {
                g_.copyBlock(sheet2.book, sheet2.sheetIndex, cellRange3.row1, cellRange3.col1, sheet2.sheetIndex, cellRange3.row2, cellRange3.col2, this.book, this.sheetIndex, cellRange2.row1, cellRange2.col1, this.sheetIndex, cellRange2.row2, cellRange2.col2, 6, z);
            }
            b2 = true;
        }
        finally {
            // b2 is set only after the whole copy finished, so any exception, a protection failure
            // included, leads to rebuildIndexes; beginChange runs either way.
            if (!b2) {
                this.book.rebuildIndexes();
            }
            this.beginChange();
        }
    }

    /**
     * Copies only the sheet flags, the auto-fit switch and the three default style indexes;
     * cellRange is not used.
     */
    public final void copy(final Sheet sheet, final CellRange cellRange) {
        this.sheetFlags = sheet.sheetFlags;
        this.autoFit = sheet.autoFit;
        this.defaultStyle = sheet.defaultStyle;
        this.defaultRowStyle = sheet.defaultRowStyle;
        this.defaultColStyle = sheet.defaultColStyle;
    }

    /**
     * Copies block (n, n2)-(n3, n4) into formulaResultGrid starting at [0][0], after ensureSize.
     * Missing rows or cells become type 0 with number 0.0.
     */
    public final void readRange(final int n, final int n2, final int n3, final int n4, final app.model.CellMatrix formulaResultGrid) {
        final int n5 = n3 - n + 1;
        final int n6 = n4 - n2 + 1;
        formulaResultGrid.ensureSize(n5, n6);
        for (int i = 0; i < n5; ++i) {
            final int n7 = n + i;
            final CellSlotList cellSlotList = (n7 >= this.count) ? null : this.columns[n7];
            final app.model.Cell[] cells = formulaResultGrid.getRow(i);
            for (int j = 0; j < n6; ++j) {
                final int n8 = n2 + j;
                final GraphicObject cell = (cellSlotList == null) ? null : ((n8 >= cellSlotList.count) ? null : cellSlotList.cells[n8]);
                if (cell != null) {
                    cells[j].copyFrom(cell);
                }
                else {
                    final app.model.Cell formulaResult = cells[j];
                    formulaResult.type = 0;
                    formulaResult.number = 0.0;
                }
            }
        }
    }

    /**
     * Gives every missing slot in the block a new cell with format n5; existing cells keep their
     * own format. Row and slot capacity are grown first, so writing straight into items stays
     * within bounds.
     */
    final void fillBlankCells(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.ensureCapacity(n3);
        for (int n6 = n; n6 <= n3; ++n6) {
            final CellSlotList column = this.getColumn(n6);
            column.ensureCapacity(n4);
            for (int n7 = n2; n7 <= n4; ++n7) {
                if (((n7 >= column.count) ? null : column.cells[n7]) == null) {
                    column.items[n7] = new GraphicObject(this, n5);
                }
            }
        }
    }

    /**
     * Fails with code 36 when the object list is full and code 37 when GRObject.create returns
     * null for kind n. A created object gets an id from nextId and is appended.
     */
    final GRObject createObject(final short n) throws CellException {
        if (this.objects.isFull()) {
            throw new CellException((short)36);
        }
        final GRObject object = GRObject.create(n, this);
        if (object == null) {
            throw new CellException((short)37);
        }
        object.setOrg();
        object.objectId = this.objects.nextId();
        this.objects.add(object);
        return object;
    }

    /**
     * Notifies first, then inserts the object into the list.
     */
    public final void insertObject(final GRObject grObject) {
        this.notifyObject(grObject, true, true);
        this.objects.insert(grObject);
    }

    /**
     * Only replaces an existing list with null; rows past count are left alone.
     */
    private final void clearRow(final int n) {
        if (n <= this.count - 1 && ((n >= this.count) ? null : this.columns[n]) != null) {
            this.setColumn(n, null);
        }
    }

    /**
     * Enters user input at (n, n2). Input starting with '=' becomes a formula, unless the cell's
     * number format type is 8, or the cell has a validation rule, which rejects it with code 1 and
     * the rule's text. Other input is parsed as a value or kept as text, then checked against the
     * rule. A failure restores the previous cell and, depending on the answer from
     * locateCellAcross, retries, accepts without checking, or throws code 42.
     */
    public final void enterValue(final MessageSink mb, final int n, final int n2, app.model.TextBuffer fixedBuffer) throws CellException {
        final Workbook book = this.book;
        final boolean b = this.getFormatType(n, n2) == 8;
        final app.model.BaseSpec scratchBuffer = book.context.obtainBufferFor(fixedBuffer);
        final ExpressionRecord rule = this.book.getExpressionFor(this.getStyleOf(this.getCell(n, n2), n, n2, 0));
        // skipIf consumes the '=' only when present, so the formula parser sees only the text
        // after it.
        if (!b && scratchBuffer.skipIf('=')) {
            if (rule.expression != null) {
                book.context.release(scratchBuffer);
                throw new CellException((short)1, (rule.text != null && rule.text.length() != 0) ? rule.text : "Cannot enter bifRW formula into a cell with bifRW validation rule.");
            }
            this.setFormulaInternal(n, n2, false, scratchBuffer, 1);
            book.context.release(scratchBuffer);
            return;
        }
        boolean b2 = true;
        GraphicObject cell;
        validation:
        while (true) {
            // A leading apostrophe forces text. It skips value parsing and is remembered below
            // through the format's hidden flag, which formatCellTo turns back into an apostrophe.
            final boolean i = scratchBuffer.skipIf('\'');
            // More than 32767 characters left after the prefix is rejected with code 25.
            if (scratchBuffer.end - scratchBuffer.position > 32767) {
                book.context.release(scratchBuffer);
                throw new CellException((short)25);
            }
            // obtainCell may detach the current cell when it has its own style; that cell is kept
            // as previous so a rejected entry can be undone.
            cell = this.obtainCell(n, n2, true, true, true, false);
            final GraphicObject previous = this.removedCell;
            this.removedCell = null;
            final short z = book.getCellFormat(cell).patternId;
            this.outIndex[0] = -1;
            if (!i && !b && cell.parseValue(book.context, scratchBuffer, this.outIndex)) {
                final short parsed = this.outIndex[0];
                // parseValue reports in outIndex a format code suited to the parsed text. The
                // cell's format changes only when the mapped format differs in type, and two date
                // formats count as compatible.
                if (parsed >= 0) {
                    final short format = Workbook.mapCode(parsed);
                    if (format != z) {
                        final app.model.NumberFormat2 newStyle = book.getNumberFormat(format);
                        final app.model.NumberFormat2 oldStyle = book.getNumberFormat(z);
                        if (newStyle.getType() != oldStyle.getType() && (!newStyle.isDate() || !oldStyle.isDate())) {
                            this.setFormat(new CellRange2(n, n2, n, n2), format);
                        }
                    }
                }
            }
            else {
                cell.setText(scratchBuffer);
            }
            final CellFormat3 qi = book.getCellFormat(cell.flags & 0xFFF);
            // The apostrophe state lives in the format: when it differs, a copy of the current
            // format with hidden set to i is interned and assigned.
            if (qi.hidden != i) {
                final CellFormat3 qi2 = (CellFormat3)qi.evaluate(Workbook.sharedRange);
                qi2.hidden = i;
                cell.setIndex(book.cellFormats.insertOrFind(qi2));
            }
            // Stops checking when the rule was waived by answer 2 or when there is no rule.
            if (!b2 || rule.expression == null) {
                break;
            }
            final app.model.TextBuffer z_ = new app.model.TextBuffer(rule.text == null ? "" : rule.text);
            final CellAccessor e = book.getOps().createObject(rule.expression, this, n, n2, true);
            boolean i2 = false;
            // A text result from the rule supplies the message and counts as a failure; only a
            // true boolean passes.
            if (e.isText()) {
                e.setFromRecord(z_);
            }
            else {
                i2 = e.booleanValue();
            }
            if (i2) {
                break;
            }
            // restore the previous cell before asking how to proceed
            final CellSlotList column = (n >= this.count) ? null : this.columns[n];
            // Row n's list was created by obtainCell above; the previous cell (null if none was
            // detached) takes the slot back.
            column.nullAt(n2);
            column.setCell(n2, previous);
            fixedBuffer = new app.model.TextBuffer(fixedBuffer.toString());
            // locateCellAcross gets a fresh copy of the input, which it may edit, and the message
            // buffer; the possibly edited input is loaded for another pass.
            final short i3 = book.locateCellAcross(this, n, n2, (short)1, fixedBuffer, z_);
            scratchBuffer.setText(fixedBuffer);
            // Answers 0 and 1 end in exception 42; answer 1 first shows the message (built from
            // the rule when empty) if mb is not null. Answer 2 retries without the rule and 3
            // retries with it. Any other answer returns without an exception and leaves the
            // restored previous cell in place.
            switch (i3) {
                case 0: {
                    break;
                }
                case 1: {
                    if (z_.length() == 0) {
                        z_.setText(new StringBuffer().append("Validation rule ").append(rule.formatExpression(book, n, n2, 1)).append(" failed.").toString());
                    }
                    if (mb != null) {
                        mb.showMessage(z_.toString());
                    }
                    break;
                }
                case 2: {
                    b2 = false;
                    continue;
                }
                case 3: {
                    continue;
                }
                default: {
                    break validation;
                }
            }
            book.context.release(scratchBuffer);
            throw new CellException((short)42);
        }
        // When the workbook is locked, the cell's number format is applied to the entered cell.
        if (book.isLocked()) {
            book.getNumberFormatByHandle(cell).applyTo(book.context, cell);
        }
        book.context.release(scratchBuffer);
    }

    /**
     * Enters a formula over block (n, n2)-(n3, n4) as one array formula; input without a leading
     * '=' is ignored.
     */
    public final void enterFormulaRange(final MessageSink mb, final int n, final int n2, final int n3, final int n4, final app.model.TextBuffer fixedBuffer) throws CellException {
        final app.model.BaseSpec scratchBuffer = this.book.context.obtainBufferFor(fixedBuffer);
        if (scratchBuffer.skipIf('=')) {
            this.enterFormulaBlock(n, n2, n3, n4, scratchBuffer, 1);
        }
        this.book.context.release(scratchBuffer);
    }

    /**
     * Case-insensitive match; the duplicate check in setSheetName compares names case-sensitively.
     */
    final boolean hasName(final String s) {
        return this.sheetName.equalsIgnoreCase(s);
    }

    /**
     * Finds the smallest rectangle holding every stored row list that has at least one slot. It
     * starts from sentinels one past the sheet limits, and each such row contributes its first
     * non-null slot and its last slot index (count - 1). Rows 3 and 7 with slots 2 to 5 and 0 to 1
     * give (3, 0)-(7, 5); with no such row the result is (-1, -1, -1, -1).
     */
    public final void computeUsedBounds(final CellRange2 p0) {
        p0.setRange(1073741824, 32768, -1, -1);
        final int lastRow = this.count - 1;
        if (lastRow >= 0) {
            for (int n = this.firstNonNullIndex(); n <= lastRow; ++n) {
                final CellSlotList cellSlotList = (n >= this.count) ? null : this.columns[n];
                if (cellSlotList != null && cellSlotList.count != 0) {
                    final int i = cellSlotList.firstNonNullIndex();
                    final int last = cellSlotList.count - 1;
                    if (i < p0.col1) {
                        p0.setCol1(i);
                    }
                    if (last > p0.col2) {
                        p0.setCol2(last);
                    }
                    if (n < p0.row1) {
                        p0.setRow1(n);
                    }
                    if (n > p0.row2) {
                        p0.setRow2(n);
                    }
                }
            }
        }
        if (p0.col1 > p0.col2) {
            p0.setRange(-1, -1, -1, -1);
        }
    }

    public final Workbook getWorkbook() {
        return this.book;
    }

    /**
     * Returns the stored cell, or null for a missing row, list or slot; no capacity is created.
     */
    public final GraphicObject getCell(final int n, final int n2) {
        if (n < this.count) {
            final CellSlotList cellSlotList = this.columns[n];
            if (cellSlotList != null) {
                if (n2 < cellSlotList.count) {
                    return cellSlotList.cells[n2];
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Writes the cell's edit text into fixedBuffer. A formula is written as '=' plus its formula
     * text, wrapped in braces for array formulas when showArrayBraces is set. Text gets a leading
     * apostrophe when its format's hidden flag is set. A date number is written as date text then
     * time text, and other values use the cell's own text. A cell whose format has shrinkToFit
     * gives empty text while the sheet is in auto-fit mode.
     */
    public final void formatCellTo(final int n, final int n2, final boolean showArrayBraces, final app.model.TextBuffer fixedBuffer) {
        final boolean suspended = this.suspended;
        // suspended is cleared for the duration and restored in finally, even if formatting
        // throws.
        this.suspended = false;
        try {
            final GraphicObject cell = this.getCell(n, n2);
            fixedBuffer.reset();
            if (cell != null) {
                final CellFormat3 qi = this.book.getCellFormat(cell);
                if (!qi.shrinkToFit || !this.isAutoFit()) {
                    if ((cell.flags & 0x1000) != 0x0) {
                        fixedBuffer.append('=');
                        fixedBuffer.append(this.formatFormula(cell, n, n2, 1));
                        if (showArrayBraces && cell.isFilled()) {
                            fixedBuffer.insertRepeated('{', 0, 1);
                            fixedBuffer.append('}');
                        }
                    }
                    else if (cell.type == 2) {
                        if (qi.hidden) {
                            fixedBuffer.append('\'');
                        }
                        fixedBuffer.append(cell.text);
                    }
                    else {
                        dateTime: {
                            if (cell.type == 1) {
                                final app.model.NumberFormat2 x = this.book.getNumberFormatFor(qi);
                                if (x.isDate()) {
                                    final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
                                    textBuffer.reset();
                                    final double value = cell.number;
                                    // The date part is written only for values from 0 up to, but
                                    // not including, 2958466, using the format mapped from code 8.
                                    if (value >= 0.0 && value < 2958466.0) {
                                        this.book.getNumberFormat(Workbook.mapCode((short)8)).format(this.book.context, cell, textBuffer);
                                        fixedBuffer.append(textBuffer);
                                    }
                                    // A format without a time part shows the time only for a
                                    // fractional in-range value: 45000.0 gives the date alone,
                                    // while 45000.25 gives the date, a space and the time from
                                    // code 13.
                                    if (!x.hasTime()) {
                                        final double number = cell.number;
                                        if (number < 0.0 || number >= 2958466.0 || Math.floor(number) >= number) {
                                            break dateTime;
                                        }
                                    }
                                    this.book.getNumberFormat(Workbook.mapCode((short)13)).format(this.book.context, cell, textBuffer);
                                    if (fixedBuffer.length() != 0) {
                                        fixedBuffer.append(' ');
                                    }
                                    fixedBuffer.append(textBuffer);
                                }
                            }
                        }
                        // Non-date numbers, and dates that produced no text, fall back to the
                        // cell's own text.
                        if (fixedBuffer.length() == 0) {
                            cell.readFrom(fixedBuffer, this.book.context);
                        }
                    }
                }
            }
        }
        finally {
            this.suspended = suspended;
        }
    }

    /**
     * Exports the range as tab-separated lines into a buffer, formatted unless b is set. No stream
     * is passed, so the declared IOException is caught and ignored.
     */
    public final String getFormattedText(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final app.model.TextBuffer z_ = new app.model.TextBuffer(256);
        try {
            this.exportRange(n, n2, n3, n4, b, null, z_);
        }
        catch (IOException ex) {}
        return z_.toString();
    }

    /**
     * One cell's value in its number format, as the tabbed export writes it; "" for an empty cell.
     */
    public final String getFormattedText(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        final app.model.TextBuffer z_ = new app.model.TextBuffer();
        if (cell != null) {
            this.book.getNumberFormatFor(this.book.getCellFormat(cell)).format(this.book.context, cell, z_);
        }
        return z_.toString();
    }

    final CellFormatState getColumnMeta(final int n) {
        return this.colMeta.findRun(n);
    }

    /**
     * Returns the single shared ColumnMetrics, re-initialised for format state id with font 0 at
     * id's angle and with measurer's width of '0'. Each call overwrites what the previous caller
     * received.
     */
    private final ColumnMetrics prepareMetrics(final app.draw.TextWrapper measurer, final CellFormat2 id) {
        if (this.autoFitCalc == null) {
            this.autoFitCalc = new ColumnMetrics();
        }
        measurer.setFont(this.book.getFontAt(0), this.book.context, id.angle);
        this.autoFitCalc.init(this, id, id, app.model.CellBase.dpiX, app.model.CellBase.dpiX, measurer.width('0'), false);
        return this.autoFitCalc;
    }

    public final String getColLabel(final int n) {
        return this.colLabels.getText(n);
    }

    public final int getColumnWidth(final int n) {
        return this.colMeta.getRunValue(n);
    }

    /**
     * Builds a separate ColumnMetrics for the format state and returns its pixelScale; the shared
     * autoFitCalc is not touched.
     */
    public final int countRows(final CellFormat2 cellFormat2) {
        return new ColumnMetrics(this, cellFormat2, cellFormat2, false).pixelScale;
    }

    /**
     * Returns the column sequence's default size, the value autoFitColumns resets widths to.
     */
    public final int getColumnCount() {
        return this.colMeta.getDefaultSize();
    }

    /**
     * Returns the row sequence's default size, which autoFitRows uses as the minimum height when
     * asked to.
     */
    public final int getRowCount() {
        return this.rowMeta.getDefaultSize();
    }

    /**
     * Cell text after recalculating formulas, read through the shared textBuffer.
     */
    public final String getDisplayValue(final int n, final int n2) {
        this.formatCellInto(n, n2, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    /**
     * Resolves reference s to one cell and returns its display value; the stored sheet is cleared
     * even when reading throws.
     */
    public final String evaluate(final String s) throws CellException {
        this.prepareEval(s);
        try {
            return this.evalSheet.getDisplayValue(this.evalRow, this.evalCol);
        }
        finally {
            this.clearValues();
        }
    }

    /**
     * Skips objects marked deleted at the head of the list; returns null when none remain.
     */
    public final GRObject firstObject() {
        GRObject grObject;
        for (grObject = this.objects.head; grObject != null && grObject.m_bDeleted; grObject = grObject.nextObj) {}
        return grObject;
    }

    public final String getDisplayText(final int n, final int n2) {
        this.formatCellInto(n, n2, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    /**
     * Recalculates the workbook first only when b is set and the cell holds a formula; a missing
     * cell leaves the buffer empty.
     */
    public final void formatCellInto(final int n, final int n2, final boolean b, final app.model.TextBuffer textBuffer) {
        textBuffer.reset();
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.recalcIfChanged(true);
            }
            cell.readFrom(textBuffer, this.book.context);
        }
    }

    /**
     * Formula text of the cell in mode 256, or an empty string for a non-formula cell.
     */
    public final String getRawText(final int n, final int n2) {
        return this.getText(n, n2, 256);
    }

    public final String getText(final int n, final int n2, final int n3) {
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null && (cell.flags & 0x1000) != 0x0) {
            return this.formatFormula(cell, n, n2, n3).toString();
        }
        return "";
    }

    /**
     * Points the workbook's single cursor at this sheet's objects and returns it, so a call from
     * another sheet retargets the same cursor.
     */
    public final ObjectCursor getObjectsView() {
        this.book.cursor.source = this.objects;
        return this.book.cursor;
    }

    public final GRObject getObject(final int n) {
        return this.objects.findById(n);
    }

    public final GRObject findObject(final String s) {
        return this.objects.find(s);
    }

    public final int getDefaultRowHeight() {
        return this.rowMeta.getOutlineLevel();
    }

    public final int getDefaultColumnWidth() {
        return this.colMeta.getOutlineLevel();
    }

    /**
     * Last used column from computeUsedBounds, or -1 for an empty sheet.
     */
    public final int getUsedMaxColumn() {
        this.computeUsedBounds(this.scratchRange);
        return this.scratchRange.col2;
    }

    /**
     * Highest slot index of the list stored at index n (count - 1), or -1 when there is none.
     */
    public final int getLastRowInColumn(final int n) {
        final app.model.NodeArray nodeArray = (n >= this.count) ? null : this.columns[n];
        if (nodeArray == null) {
            return -1;
        }
        return nodeArray.count - 1;
    }

    /**
     * Last used row from computeUsedBounds, or -1 for an empty sheet.
     */
    public final int getUsedMaxRow() {
        this.computeUsedBounds(this.scratchRange);
        return this.scratchRange.row2;
    }

    /**
     * Resolves s as a named reference from cell (0, 0). Anything but a single cell or a 1x1 area
     * on a sheet fails with code 2; on success the sheet, row and column are stored for the
     * caller.
     */
    private final void prepareEval(final String s) throws CellException {
        final CellAccessor z = this.book.getOps().createNamedObject(s, this, 0, 0, false, 1);
        if ((!z.isCell() && (!z.isArea() || z.getColCount() != 1 || z.getRowCount() != 1)) || z.getWorkbook() == null) {
            throw new CellException((short)2);
        }
        this.evalSheet = z.getWorkbook();
        this.evalRow = z.getFirstRow();
        this.evalCol = z.getFirstCol();
    }

    /**
     * Boolean value of the cell, recalculated first when b is set and the cell holds a formula; a
     * missing cell gives false.
     */
    public final boolean isTruthy(final int n, final int n2, final boolean b) {
        final GraphicObject cell = this.getCell(n, n2);
        boolean b2 = false;
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.recalcIfChanged(true);
            }
            b2 = cell.toBoolean(this.book.context);
        }
        return b2;
    }

    public final String getSheetName() {
        return this.sheetName;
    }

    /**
     * Moves gridPoint to the edge of data in direction n: 0 decreases the column, 1 increases it,
     * 2 decreases the row and 3 increases it, and other values only clamp. From a filled cell into
     * a filled block it stops at the block's last filled cell; otherwise it stops at the next
     * filled cell or at the sheet edge.
     */
    public final void moveSelection(final short n, final GridPoint gridPoint) {
        final int count = this.count;
        final int row = gridPoint.getRow();
        final int col = gridPoint.getCol();
        int n2 = 0;
        int n3 = 0;
        switch (n) {
            case 0: {
                n3 = -1;
                break;
            }
            case 1: {
                n3 = 1;
                break;
            }
            case 2: {
                n2 = -1;
                break;
            }
            case 3: {
                n2 = 1;
                break;
            }
            default: {
                break;
            }
        }
        final boolean cellHasValue = this.cellHasValue(row, col);
        int d = row + n2;
        int b = col + n3;
        search: {
            if (d >= 0 && d <= 1073741823 && b >= 0 && b <= 32767) {
                // The neighbour is empty, so the scan goes on until a filled cell or the edge is
                // reached; that position is the result.
                if (!this.cellHasValue(d, b)) {
                    // skip empty cells up to the next filled one
                    while (true) {
                        d += n2;
                        b += n3;
                        if (d < 0 || d > 1073741823 || b < 0 || b > 32767 || this.cellHasValue(d, b)) {
                            break search;
                        }
                        // Past the stored rows no cell can be filled, so the scan jumps: moving
                        // down it goes straight to the last row, and moving up it goes to count so
                        // that the next step lands on the last stored row.
                        if (d >= count && n2 != 0) {
                            d = (n2 >= 0) ? 1073741823 : count;
                        }
                    }
                }
                // If the start is empty, the filled neighbour itself is the result. If both are
                // filled, the scan runs to the first empty cell and steps back one: from row 5,
                // with rows 6 to 9 filled and row 10 empty, the result is row 9.
                if (cellHasValue) {
                    // move to the last filled cell of the block
                    while (true) {
                        d += n2;
                        b += n3;
                        if (d < 0 || d > 1073741823 || b < 0 || b > 32767 || !this.cellHasValue(d, b)) {
                            break;
                        }
                        if (d >= count && n2 != 0) {
                            d = (n2 >= 0) ? 1073741823 : count;
                        }
                    }
                    d -= n2;
                    b -= n3;
                }
            }
        }
        // Clamps to the sheet limits, since the scans may leave the position one step outside
        // them.
        if (d < 0) {
            d = 0;
        }
        else if (d > 1073741823) {
            d = 1073741823;
        }
        if (b < 0) {
            b = 0;
        }
        else if (b > 32767) {
            b = 32767;
        }
        gridPoint.set(d, b);
    }

    /**
     * Numeric value of the cell, recalculated first when b is set and the cell holds a formula; a
     * missing cell gives 0.0.
     */
    public final double getNumber(final int n, final int n2, final boolean b) {
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.recalcIfChanged(true);
            }
            return cell.toNumber(this.book.context);
        }
        return 0.0;
    }

    public final PageOptions getLayout() {
        return this.layout;
    }

    /**
     * Print ranges: the defined print area when it yields any range. Otherwise there is one range
     * from (0, 0) to the far corner of the used cells and the drawing objects combined. Used cells
     * reaching (20, 5) and objects reaching (8, 12) give (0, 0)-(20, 12).
     */
    public final void computeUsedBounds(final RangeList list) {
        this.getPrintArea(list);
        if (list.size() == 0) {
            final CellRange2 cellRange2 = new CellRange2();
            this.computeUsedBounds(cellRange2);
            final CellRange2 cellRange3 = new CellRange2();
            this.objects.getBounds(cellRange3);
            if (!cellRange3.isInvalid()) {
                if (cellRange2.isInvalid()) {
                    cellRange2.copy(cellRange3);
                }
                else {
                    if (cellRange3.row2 > cellRange2.row2) {
                        cellRange2.setRow2(cellRange3.row2);
                    }
                    if (cellRange3.col2 > cellRange2.col2) {
                        cellRange2.setCol2(cellRange3.col2);
                    }
                }
            }
            if (!cellRange2.isInvalid()) {
                cellRange2.setCol1(0);
                cellRange2.setRow1(0);
                list.add(cellRange2);
            }
        }
    }

    /**
     * Evaluates the workbook's built-in name 6 against this sheet into list, or empties list when
     * that name is not defined.
     */
    public final void getPrintArea(final RangeList list) {
        final DefinedName z = this.book.getNamedDefinition(DefinedName.getBuiltinName(6));
        if (z != null) {
            z.evaluateInto(this, list);
            return;
        }
        list.clear();
    }

    /**
     * Same as getPrintArea but for built-in name 7.
     */
    public final void renderStyle(final RangeList list) {
        final DefinedName z = this.book.getNamedDefinition(DefinedName.getBuiltinName(7));
        if (z != null) {
            z.evaluateInto(this, list);
            return;
        }
        list.clear();
    }

    public final int getRowHeight(final int n) {
        return this.rowMeta.getRunValue(n);
    }

    final CellFormatState getRowMeta(final int n) {
        return this.rowMeta.findRun(n);
    }

    public final String getRowLabel(final int n) {
        return this.rowLabels.getText(n);
    }

    public final int getSheetIndex() {
        return this.sheetIndex;
    }

    public final CellFormat2 getEditState() {
        return this.editState;
    }

    public final String getCellText(final int n, final int n2, final boolean b) {
        this.writeCellText(n, n2, b, this.textBuffer);
        return this.textBuffer.toString();
    }

    public final void writeCellText(final int n, final int n2, final boolean b, final app.model.TextBuffer fixedBuffer) {
        fixedBuffer.reset();
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.recalcIfChanged(true);
            }
            cell.readFrom(fixedBuffer, this.book.context);
        }
    }

    /**
     * Format for a position that has no cell. It is the column run's format, or the row run's
     * format when the column format is the default, or else a merge of both held in scratch slot
     * n3 (0 to 2). The merge is rebuilt only when the column or row format object differs from the
     * one cached for that slot, so the returned object changes with the slot's next rebuild.
     */
    public final CellFormat3 getStyle(final int n, final int n2, final int n3) {
        final int b = this.rowMeta.findRun(n).mask;
        final int b2 = this.colMeta.findRun(n2).mask;
        CellFormat3 cellFormat3;
        if (b2 != 15) {
            cellFormat3 = this.book.getCellFormat(b2);
            if (b != 15 && b != b2) {
                // merged row and column format, cached per slot
                final CellFormat3 qi2 = this.scratchFormats[n3];
                final CellFormat3 qi3 = this.book.getCellFormat(b);
                if (this.cachedSources[n3] == cellFormat3 && this.cachedFormats[n3] == qi3) {
                    cellFormat3 = qi2;
                }
                else {
                    // If copy throws, the column format is returned without the merge.
                    try {
                        this.cachedSources[n3] = cellFormat3;
                        qi2.copy(cellFormat3, Workbook.sharedRange);
                        this.cachedFormats[n3] = qi3;
                        qi2.mergeFrom(qi3);
                        qi2.dirtyFlag = false;
                        qi2.pendingFlag = false;
                        cellFormat3 = qi2;
                    }
                    catch (CellException ex) {}
                }
            }
        }
        else {
            cellFormat3 = this.book.getCellFormat(b);
        }
        return cellFormat3;
    }

    /**
     * A cell's own format wins; only a missing cell falls back to the run formats.
     */
    public final CellFormat3 getStyleOf(final GraphicObject graphicObject, final int n, final int n2, final int n3) {
        if (graphicObject != null) {
            return this.book.getCellFormat(graphicObject);
        }
        return this.getStyle(n, n2, n3);
    }

    public final String getComment() {
        return this.comment;
    }

    /**
     * Type code 1 to 4 of the cell, or 0 for a missing cell or any other type, negated for a
     * formula: a formula whose result is text reports -2. Formula cells are recalculated first.
     */
    public final short getCellType(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        short n3 = 0;
        if (cell != null) {
            if ((cell.flags & 0x1000) != 0x0) {
                this.book.recalcIfChanged(true);
            }
            if (cell.type == 1) {
                n3 = 1;
            }
            else if (cell.type == 2) {
                n3 = 2;
            }
            else if (cell.type == 3) {
                n3 = 3;
            }
            else if (cell.type == 4) {
                n3 = 4;
            }
            // formula cells report a negative type
            if ((cell.flags & 0x1000) != 0x0) {
                n3 = (short)-n3;
            }
        }
        return n3;
    }

    /**
     * Copies the stored cell into formulaResult, or sets it to type 0 with number 0.0 when there
     * is none.
     */
    public final void fillValue(final int n, final int n2, final app.model.Cell formulaResult) {
        if (n < this.count) {
            final CellSlotList cellSlotList = this.columns[n];
            if (cellSlotList != null) {
                final GraphicObject cell = (n2 >= cellSlotList.count) ? null : cellSlotList.cells[n2];
                if (cell != null) {
                    formulaResult.copyFrom(cell);
                    return;
                }
            }
        }
        formulaResult.type = 0;
        formulaResult.number = 0.0;
    }

    /**
     * Number format type for the position. It uses the cell's format, or else the column run's
     * format when that is non-default and has hasFont set, or else the row run's format.
     */
    public final short getFormatType(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        CellFormat3 qi;
        if (cell != null) {
            qi = this.book.getCellFormat(cell);
        }
        else {
            final int b = this.colMeta.findRun(n2).mask;
            if (b == 15 || !(qi = this.book.getCellFormat(b)).hasFont) {
                qi = this.book.getCellFormat(this.rowMeta.findRun(n).mask);
            }
        }
        return this.book.getNumberFormatFor(qi).getType();
    }

    /**
     * Grows the row array so that index n is valid; an index below count changes nothing.
     */
    final void ensureCapacity(final int n) {
        if (n >= this.count) {
            this.resize(n + 1, true);
        }
    }

    /**
     * Same growth as ensureCapacity, but passes b through to resize.
     */
    private final void ensureColumnCount(final int n, final boolean b) {
        if (n >= this.count) {
            this.resize(n + 1, b);
        }
    }

    /**
     * Prepares a newly added sheet with default runs, cleared flags, default styles marked -1, a
     * default edit state and layout, and the first free name SheetN. The count starts at
     * sheetIndex + 1 and wraps to 1 after 32768, so index 2 with Sheet3 taken becomes Sheet4. With
     * b set, the default style is created at once.
     */
    final void addSheet(final boolean b) {
        this.resetDefaults();
        this.sheetFlags = 0;
        this.autoFit = false;
        this.defaultColStyle = -1;
        this.defaultRowStyle = -1;
        this.defaultStyle = -1;
        this.editState.setDefaults();
        this.layout.init();
        int n = this.sheetIndex + 1;
        while (true) {
            final String name = new StringBuffer().append("Sheet").append(n).toString();
            if (this.book.findSheet(name) == null) {
                this.setNameInternal(name, true, false);
                // An empty selection gets its active cell at (0, 0).
                if (this.editState.borderSet.size() == 0) {
                    this.editState.borderSet.setActiveCell(0, 0);
                }
                if (b) {
                    this.ensureDefaultStyle();
                }
                return;
            }
            if (++n > 32768) {
                n = 1;
            }
        }
    }

    /**
     * Cell at (n, n2) through the row list's cellAt, creating the row list when needed.
     */
    final GraphicObject getCellRecord(final int n, final int n2) {
        return this.getColumn(n).cellAt(this, n2);
    }

    /**
     * Row runs cover indexes up to 1073741823 and column runs up to 32767, the limits used
     * throughout the class; the other arguments are the sequences' starting values.
     */
    final void resetDefaults() {
        this.rowMeta.init(1073741823, 255, 255, true);
        this.colMeta.init(32767, 2342, 1600, false);
    }

    /**
     * Returns row n's list, creating an empty one and growing the array when it is absent. It
     * writes through items, which is the same array as columns.
     */
    public final CellSlotList getColumn(final int n) {
        CellSlotList cellSlotList = (n >= this.count) ? null : this.columns[n];
        if (cellSlotList == null) {
            cellSlotList = new CellSlotList();
            this.ensureCapacity(n);
            this.items[n] = cellSlotList;
        }
        return cellSlotList;
    }

    /**
     * Marks the workbook dirty and reports a change of the whole sheet; b2 also widens the dirty
     * span to every row.
     */
    final void markDirty(final boolean b, final boolean b2) {
        this.markDirtyFull(b, b2, true);
    }

    /**
     * b adds flag 0x8 and code 128 to the notification, and b3 marks the workbook dirty; the other
     * notification arguments are fixed.
     */
    final void markDirtyFull(final boolean b, final boolean b2, final boolean b3) {
        if (b2) {
            this.extendDirty(0, 1073741823);
        }
        if (b3) {
            this.book.markDirty(false);
        }
        int n = 4;
        int n2 = 0;
        if (b) {
            n |= 0x8;
            n2 = 128;
        }
        this.book.notifyRangeChanged(n, n2, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
    }

    /**
     * beginChange sends notifyWorkbookOpened, endChange sends notifyWorkbookChanged, and beginLoad
     * sends notifyHost then notifyWorkbookOpened; all three are skipped when noRecalc is set.
     */
    private final void beginChange() {
        if (!this.noRecalc) {
            this.book.notifyWorkbookOpened();
        }
    }

    private final void endChange() {
        if (!this.noRecalc) {
            this.book.notifyWorkbookChanged();
        }
    }

    /**
     * Only ever widens the span: after resetDirty, extendDirty(5, 8) gives 5 to 8, and a later
     * extendDirty(2, 3) gives 2 to 8.
     */
    final void extendDirty(final int n, final int n2) {
        if (n < this.dirtyStart) {
            this.dirtyStart = n;
        }
        if (n2 > this.dirtyEnd) {
            this.dirtyEnd = n2;
        }
    }

    private final void beginLoad() {
        if (!this.noRecalc) {
            this.book.notifyHost();
            this.book.notifyWorkbookOpened();
        }
    }

    public final boolean isArrayFormula(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            return cell.isFilled();
        }
        return false;
    }

    /**
     * A column counts as hidden when its run has the wrap flag or a size of zero.
     */
    public final boolean isColumnHidden(final int n) {
        final CellFormatState run = this.colMeta.findRun(n);
        return run.wrap || run.size == 0;
    }

    public final boolean hasRowAutoSize() {
        return this.rowMeta.hidden;
    }

    public final boolean isAutoFit() {
        return this.autoFit;
    }

    /**
     * The auto-size state is the run's locked flag.
     */
    public final boolean isRowAutoSize(final int n) {
        return this.rowMeta.findRun(n).locked;
    }

    /**
     * A row counts as hidden when its run has the wrap flag or a size of zero.
     */
    public final boolean isRowHidden(final int n) {
        final CellFormatState run = this.rowMeta.findRun(n);
        return run.wrap || run.size == 0;
    }

    /**
     * Filled means a stored cell whose type is not 0.
     */
    private final boolean cellHasValue(final int n, final int n2) {
        final app.model.Cell i = this.getCell(n, n2);
        return i != null && i.type != 0;
    }

    /**
     * True when any column run has a format index other than i; the getCellFormat result is
     * discarded.
     */
    final boolean hasOtherColumnStyle(final int i) {
        this.book.getCellFormat(i);
        CellFormatState c = this.colMeta.getFirstRun();
        do {
            if (i != c.mask) {
                return true;
            }
        } while ((c = c.next) != null);
        return false;
    }

    /**
     * Moves the cells of rectangle (n, n2)-(n3, n4) by n5 rows and n6 columns, after clamping the
     * rectangle to the sheet limits. A range spanning every column that moves rows moves whole row
     * lists, row labels and row runs; a range spanning every row that moves columns also moves
     * column labels and runs. With b, a gap opened by the move takes the formats of the row above
     * or the column to the left, and indexes are rebuilt in finally.
     */
    final void shiftCells(int n, int n2, int n3, int n4, final int n5, final int n6, final boolean b) throws CellException {
        if (n < 0) {
            n = 0;
        }
        if (n3 > 1073741823) {
            n3 = 1073741823;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n4 > 32767) {
            n4 = 32767;
        }
        if (n <= n3 && n2 <= n4) {
            final CellRange2 range = new CellRange2(n, n2, n3, n4);
            final int count = this.count;
            final boolean wholeColumns = n == 0 && n3 == 1073741823 && n6 != 0;
            final boolean wholeRows = n2 == 0 && n4 == 32767 && n5 != 0;
            try {
                // Only stored rows are moved, so row2 is clipped to count - 1.
                if (range.row2 >= count) {
                    range.setRow2(count - 1);
                }
                if (range.row2 >= range.row1) {
                    // Grows the array to hold the destination rows.
                    this.ensureCapacity(range.row2 + n5);
                    // Moving rows 10 to 20 by +2 starts at row 20, so row 20 goes to 22 before row
                    // 18 is moved onto 20.
                    int rowStep = 1;
                    int colStep = 1;
                    // walk against the shift direction so nothing is overwritten
                    if (n6 > 0) {
                        range.swapColumns();
                        colStep = -1;
                    }
                    if (n5 > 0) {
                        range.swapRows();
                        rowStep = -1;
                    }
                    int row = range.row1;
                    while (true) {
                        final CellSlotList cellSlotList = (row >= this.count) ? null : this.columns[row];
                        // Whole rows move as list references: the source index is cleared and the
                        // list is stored n5 rows away.
                        if (wholeRows) {
                            this.setColumn(row, null);
                            this.setColumn(row + n5, cellSlotList);
                        }
                        else if (n5 == 0) {
                            // A pure column move shifts slots inside each row's own list.
                            if (cellSlotList != null) {
                                cellSlotList.shiftRange(n2 + n6, n2, n4 - n2 + 1);
                                cellSlotList.invalidate();
                            }
                        }
                        else {
                            int last = -1;
                            if (cellSlotList != null) {
                                last = n4;
                                if (last > cellSlotList.count - 1) {
                                    last = cellSlotList.count - 1;
                                }
                            }
                            // Cells move slot by slot to the destination row, and destination
                            // slots whose source is empty are cleared; a row with no cells in the
                            // range only clears the destination span.
                            if (last >= n2) {
                                final CellSlotList target = this.getColumn(row + n5);
                                target.ensureCapacity(last + n6);
                                int col = range.col1;
                                final int colEnd = range.col2;
                                while (true) {
                                    final GraphicObject cell = (col >= cellSlotList.count) ? null : cellSlotList.cells[col];
                                    if (cell != null) {
                                        cellSlotList.setCell(col, null);
                                        target.setCell(col + n6, cell);
                                    }
                                    else {
                                        target.nullAt(col + n6);
                                    }
                                    if (col == colEnd) {
                                        break;
                                    }
                                    col += colStep;
                                }
                            }
                            else {
                                final int targetRow = row + n5;
                                final CellSlotList target = (targetRow >= this.count) ? null : this.columns[targetRow];
                                if (target != null) {
                                    target.nullRange(n2 + n6, n4 - n2 + 1);
                                }
                            }
                            this.compactAt(row);
                            this.compactAt(row + n5);
                        }
                        if (row == range.row2) {
                            super.invalidate();
                            break;
                        }
                        row += rowStep;
                    }
                }
                // Row labels and runs move with whole rows; insertSpan takes destination, source
                // and length in the same order as shiftRange.
                if (wholeRows) {
                    this.rowLabels.shiftRange(n + n5, n, n3 - n + 1);
                    this.rowLabels.invalidate();
                    this.rowMeta.insertSpan(n + n5, n, n3 - n + 1);
                }
                if (wholeColumns) {
                    this.colLabels.shiftRange(n2 + n6, n2, n4 - n2 + 1);
                    this.colLabels.invalidate();
                    this.colMeta.insertSpan(n2 + n6, n2, n4 - n2 + 1);
                }
                range.setRange(n, n2, n3, n4);
                // Inserting two rows at row 10 (n5 = 2) copies row 9's formats into rows 10 to 11
                // with copy flags 4, then runs ExtendOperation on them; nothing is copied when the
                // range starts at row or column 0.
                if (b) {
                    boolean extend = false;
                    final CellRange2 added = new CellRange2(n, n2, n3, n4);
                    final CellRange2 neighbour = new CellRange2(added);
                    if (n5 != 0) {
                        if (n != 0) {
                            neighbour.setRowRange(n - 1, n - 1);
                            added.setRow2(n + n5 - 1);
                            extend = true;
                        }
                    }
                    else if (n2 != 0) {
                        neighbour.setColumns(n2 - 1, n2 - 1);
                        added.setCol2(n2 + n6 - 1);
                        extend = true;
                    }
                    if (extend) {
                        this.copy(added, this, neighbour, null, (short)0, false, (short)4);
                        new ExtendOperation(this, added, n5 != 0).calculate(false);
                    }
                }
            }
            finally {
                this.book.rebuildIndexes();
            }
            // Whole-row or whole-column moves mark the entire sheet; otherwise the rows before and
            // after the move are refreshed, with the moved range clamped to the sheet.
            if (wholeRows || wholeColumns) {
                this.markDirty(false, true);
            }
            else {
                this.refreshSheet();
                this.refreshRows(range.row1, range.row2, false, true);
                range.offset(n5, n6);
                range.clamp();
                this.refreshRows(range.row1, range.row2, false, true);
            }
            this.beginChange();
        }
    }

    /**
     * Returns a cell at (n, n2) ready to be written. b detaches an existing cell that has its own
     * style into removedCell; b2 gives a brand-new cell the merged row and column run format; b3
     * refreshes the row; b4 asks for a formula cell. An existing cell of the right kind is reused;
     * otherwise a new cell view replaces it and takes over the old cell's format.
     */
    private final GraphicObject obtainCell(final int n, final int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4) throws CellException {
        final CellSlotList column = this.getColumn(n);
        GraphicObject removedCell = (n2 >= column.count) ? null : column.cells[n2];
        final GraphicObject graphicObject = removedCell;
        // Cleared on every call, so the caller sees only a cell detached by this call.
        this.removedCell = null;
        if (removedCell != null && b && removedCell.hasStyle(this)) {
            this.removedCell = removedCell;
            removedCell = null;
        }
        if (removedCell == null || b4 != ((removedCell.flags & 0x1000) != 0x0)) {
            final SheetOperations c = this.book.getOps();
            removedCell = b4 ? c.getCellViewWith(this, n, n2, null) : c.getCellView(this, n, n2);
            if (graphicObject != null) {
                removedCell.setIndex(graphicObject.flags & 0xFFF);
                // A detached cell is taken out with setCell(null), and any other old cell with
                // nullAt.
                if (this.removedCell != null) {
                    column.setCell(n2, null);
                }
                else {
                    column.nullAt(n2);
                }
                this.beginChange();
            }
            else {
                column.ensureCapacity(n2);
                if (b2) {
                    removedCell.setIndex(this.getRowMetaFormat(n, n2));
                }
            }
            column.setCell(n2, removedCell);
        }
        if (b3) {
            this.refreshRowCells(n, false, true);
        }
        this.endChange();
        return removedCell;
    }

    final int getRowMetaFormat(final int n, final int n2) throws CellException {
        return this.resolveStyle(this.rowMeta.findRun(n).mask, this.colMeta.findRun(n2).mask, Workbook.sharedRange);
    }

    /**
     * Arrays are created as CellSlotList[] so that the cast in setArray succeeds.
     */
    protected final app.model.CellBase[] newArray(final int n) {
        return new CellSlotList[n];
    }

    /**
     * Reads delimited text into the sheet at rangeRef's top-left and sets rangeRef's bottom-right
     * to the extent read. It makes three passes over source: one picks the separator, one counts
     * rows and the widest line, and one fills the cells. A NUL character ends the input, and CR,
     * LF and CRLF each end a line. The target is cleared through applyFormat first, and
     * keepFormats keeps existing cell formats instead of taking run formats.
     */
    final void readCsv(final RangeRef rangeRef, final app.stream.CharSource source, final boolean keepFormats) throws CellException, IOException {
        // tab is the separator unless commas outnumber tabs
        this.listSeparator = '\t';
        int n = 0;
        source.reset();
        char c = source.read();
        while (c != '\0') {
            while (c != '\r' && c != '\n') {
                // Each tab adds one and each comma subtracts one over the whole input, so an input
                // with two commas and one tab totals -1 and selects the comma.
                if (c == this.listSeparator) {
                    ++n;
                }
                if (c == ',') {
                    --n;
                }
                if ((c = source.read()) == '\0') {
                    break;
                }
            }
            if (c == '\r' || c == '\n') {
                final char last = c;
                c = source.read();
                if (last == '\r' && c == '\n') {
                    c = source.read();
                }
            }
        }
        if (n < 0) {
            this.listSeparator = ',';
        }
        source.reset();
        int rows = 0;
        int cols = 1;
        c = source.read();
        while (c != '\0') {
            ++rows;
            int fields = 1;
            while (c != '\r' && c != '\n') {
                if (c == this.listSeparator) {
                    ++fields;
                }
                if ((c = source.read()) == '\0') {
                    break;
                }
            }
            if (fields > cols) {
                cols = fields;
            }
            if (c == '\r' || c == '\n') {
                final char last = c;
                c = source.read();
                if (last == '\r' && c == '\n') {
                    c = source.read();
                }
            }
        }
        // Three lines of at most 4 fields read at (2, 1) give rows 2 to 4 and columns 1 to 4, and
        // empty input gives row2 = row1 - 1. A result past the sheet limits fails with code 28
        // before any cell changes.
        rangeRef.row2 = rangeRef.row1 + rows - 1;
        rangeRef.col2 = rangeRef.col1 + cols - 1;
        if (rangeRef.row2 > 1073741823 || rangeRef.col2 > 32767) {
            throw new CellException((short)28);
        }
        final char[] array = new char[32768];
        final short[] array2 = new short[1];
        // Clears the target with protection flags 7, which select both checks. Mode 3 drops the
        // cells; with keepFormats, mode 2 clears values but keeps non-default formats.
        this.applyFormat(rangeRef.row1, rangeRef.col1, rangeRef.row2, rangeRef.col2, false, (short)7, (short)(keepFormats ? 2 : 3), keepFormats);
        boolean done = false;
        final app.model.BaseSpec scratchBuffer = this.book.context.obtainBuffer();
        final Workbook book = this.book;
        try {
            source.reset();
            this.ensureCapacity(rangeRef.row2);
            int row = rangeRef.row1;
            char ch = source.read();
            while (ch != '\0') {
                final CellSlotList column = this.getColumn(row);
                int col = rangeRef.col1;
                while (ch != '\0' && ch != '\r' && ch != '\n') {
                    int length = 0;
                    while (ch != '\r' && ch != '\n' && ch != this.listSeparator) {
                        // A field may hold 32767 characters; one more fails with code 25.
                        if (length == 32767) {
                            throw new CellException((short)25);
                        }
                        array[length++] = ch;
                        if ((ch = source.read()) == '\0') {
                            break;
                        }
                    }
                    // An empty field leaves no cell.
                    if (length != 0) {
                        scratchBuffer.setChars(array, 0, length);
                        if (keepFormats) {
                            final GraphicObject cell = this.obtainCell(row, col, false, true, false, false);
                            // A format whose number format type is 8 keeps the field as text, as
                            // does any field parseValue rejects.
                            if (book.getNumberFormatFor(book.getCellFormat(cell)).getType() == 8 || !cell.parseValue(book.context, scratchBuffer, null)) {
                                cell.setText(scratchBuffer);
                            }
                        }
                        else {
                            column.ensureCapacity(rangeRef.col2);
                            final GraphicObject cell = new GraphicObject(this);
                            // A new cell takes the merged row and column run format; a format code
                            // reported by the parse may then replace it through setFormat.
                            cell.setIndex(this.getRowMetaFormat(row, col));
                            array2[0] = -1;
                            if (book.getNumberFormatFor(book.getCellFormat(cell)).getType() == 8 || !cell.parseValue(book.context, scratchBuffer, array2)) {
                                cell.setText(scratchBuffer);
                            }
                            column.setCell(col, cell);
                            if (array2[0] >= 0) {
                                final short format = Workbook.mapCode(array2[0]);
                                if (format != book.getCellFormat(cell.flags & 0xFFF).patternId) {
                                    this.setFormat(new CellRange2(row, col), format);
                                }
                            }
                        }
                    }
                    // The separator advances to the next column, while a line break leaves ch for
                    // the row loop.
                    if (ch == this.listSeparator) {
                        ++col;
                        ch = source.read();
                    }
                }
                this.compactAt(row);
                if (ch != '\r' && ch != '\n') {
                    break;
                }
                final char last = ch;
                ch = source.read();
                if (last == '\r' && ch == '\n') {
                    ch = source.read();
                }
                ++row;
            }
        }
        catch (Throwable e) {
            // On any failure the buffer is released, indexes are rebuilt and the throwable is
            // rethrown; cells written before the failure stay.
            book.context.release(scratchBuffer);
            if (!done) {
                book.rebuildIndexes();
            }
            throw e;
        }
        done = true;
        book.context.release(scratchBuffer);
        if (!done) {
            book.rebuildIndexes();
        }
        super.invalidate();
    }

    /**
     * Hoare-style quicksort of row or column numbers, pivoting on the middle element's value and
     * ordering the numbers with compareRows.
     */
    private final void quickSort(final int[] array, final int n, final int n2) {
        int n3 = n;
        int n4 = n2;
        final int n5 = array[(n + n2) / 2];
        while (n3 <= n4) {
            while (n3 < n2 && this.compareRows(array[n3], n5) < 0) {
                ++n3;
            }
            while (n4 > n && this.compareRows(array[n4], n5) > 0) {
                --n4;
            }
            if (n3 <= n4) {
                final int n6 = array[n3];
                array[n3] = array[n4];
                array[n4] = n6;
                ++n3;
                --n4;
            }
        }
        if (n < n4) {
            this.quickSort(array, n, n4);
        }
        if (n3 < n2) {
            this.quickSort(array, n3, n2);
        }
    }

    /**
     * Numeric read without recalculation. It returns true with the number for a number cell, true
     * with an empty result for a missing or type 0 cell, and false for any other type, leaving
     * formulaResult untouched.
     */
    public final boolean tryGetNumber(final int n, final int n2, final app.model.Cell formulaResult) {
        if (n < this.count) {
            final CellSlotList cellSlotList = this.columns[n];
            if (cellSlotList != null) {
                final app.model.Cell formulaResult2 = (n2 >= cellSlotList.count) ? null : cellSlotList.cells[n2];
                if (formulaResult2 != null) {
                    if (formulaResult2.type == 1) {
                        final double p = formulaResult2.number;
                        formulaResult.type = 1;
                        formulaResult.number = p;
                        return true;
                    }
                    if (formulaResult2.type == 0) {
                        formulaResult.setEmpty();
                        return true;
                    }
                    return false;
                }
            }
        }
        formulaResult.setEmpty();
        return true;
    }

    /**
     * Asks the workbook operations to reset the view of cell (n, n2); setFormulaInternal calls it
     * when the workbook needs recalculation.
     */
    private final void recalc(final int n, final int n2) {
        this.book.getOps().resetView(this, n, n2);
    }

    private final void resetDirty() {
        this.dirtyStart = 1073741823;
        this.dirtyEnd = 0;
    }

    final void removeObject(final GRObject grObject) {
        this.notifyObject(grObject, true, true);
        this.objects.remove(grObject);
    }

    /**
     * Enters an array formula over (n, n2)-(n3, n4). The formula is parsed into the top-left cell
     * with the array flag and its expression is spanned over the block. Copying that cell with
     * flags 7 to the rest of the first row, then to the rows below, gives every cell the shared
     * expression, because adjustFormulaRange returns it for targets inside the block. For block
     * (2, 1)-(4, 3) the copies cover (2, 2)-(2, 3) and (3, 1)-(4, 3).
     */
    public final void enterFormulaBlock(final int n, final int n2, final int n3, final int n4, final app.model.BaseSpec scratchBuffer, final int n5) throws CellException {
        this.setFormulaInternal(n, n2, true, scratchBuffer, n5);
        final GraphicObject cell = this.getCell(n, n2);
        cell.setOffset(n, n2);
        cell.getExpression().drawTo(this.book.getOps(), n, n2, n3, n4);
        final CellRange2 hb = new CellRange2(n, n2);
        final CellRange2 hb2 = new CellRange2();
        if (n4 > n2) {
            hb2.setRange(n, n2 + 1, n, n4);
            this.copy(hb2, this, hb, null, (short)0, false, (short)7);
        }
        if (n3 > n) {
            hb2.setRange(n + 1, n2, n3, n4);
            this.copy(hb2, this, hb, null, (short)0, false, (short)7);
        }
    }

    /**
     * Writes without bounds checks; sort grows every row list in its range before using it.
     */
    private final void setCellAt(final int n, final int n2, final GraphicObject graphicObject) {
        this.columns[n].cells[n2] = graphicObject;
    }

    /**
     * Reads the string as delimited text; an IOException from the reader is swallowed and the
     * paste ends quietly.
     */
    public final void pasteText(final String s, final RangeRef rangeRef, final boolean b) throws CellException {
        try {
            this.readCsv(rangeRef, new app.stream.StringCharSource(s), b);
            return;
        }
        catch (IOException ex) {
            return;
        }
    }

    /**
     * Changes the covered state of columns n to n2 and marks every row dirty.
     */
    final void setColumnState(final int n, final int n2, final boolean b) throws CellException {
        this.colMeta.setCoveredRange(n, n2, b);
        this.markDirty(false, true);
    }

    /**
     * Marks the workbook dirty before changing the attributes of columns n to n2.
     */
    final void setColumnProperties(final int n, final int n2, final boolean b, final int n3, final int n4, final int n5, final boolean b2, final boolean b3) {
        this.book.markDirty(false);
        this.colMeta.setRunAttributes(n, n2, b, false, n3, n4, n5, b2, b3);
    }

    /**
     * A null label also invalidates the label row; the workbook is told without widening the dirty
     * span.
     */
    public final void setColLabel(final int n, final String s) {
        this.colLabels.setText(n, s);
        if (s == null) {
            this.colLabels.invalidate();
        }
        this.markDirty(false, false);
    }

    final void setColumnWidths(final int n, final int n2, final int n3, final boolean b) throws CellException {
        this.colMeta.setRangeSize(n, n2, n3, b, false);
        this.markDirty(false, true);
    }

    /**
     * Sets the widths of columns n2 to n4 to fit the formatted cells of rows n to n3, and also the
     * column label when the rows span the whole sheet. With b, widths are reset to the default
     * first and the sheet is marked dirty even if nothing is measured. Returns at once when there
     * is no text wrapper.
     */
    public final void autoFitColumns(final CellFormat2 cellFormat2, final int n, int n2, final int n3, final int n4, final boolean b) throws CellException {
        this.book.recalcIfChanged(true);
        boolean changed = b;
        final app.model.DateContext n_ = this.book.context;
        final app.draw.TextWrapper tw = this.book.findTextWrapper();
        if (tw == null) {
            return;
        }
        final ColumnMetrics metrics = this.prepareMetrics(tw, cellFormat2);
        final int scale = cellFormat2.getAngle();
        try {
            if (b) {
                // The reset happens inside try, so the finally block marks the sheet dirty.
                this.colMeta.setRangeSize(n2, n4, this.colMeta.getDefaultSize(), true, false);
            }
            final int i = metrics.pixelScale;
            int n6 = -1;
            app.model.NumberFormat2 x = null;
            final app.model.FormulaTokenizer textBuffer = new app.model.FormulaTokenizer();
            for (; n2 <= n4; ++n2) {
                final SheetCellIterator cellCursor = new SheetCellIterator(this, n, n2, n3, n2);
                // a full column range also measures the column label
                boolean header = n == 0 && n3 == 1073741823;
                if (header || cellCursor.moveToFirst()) {
                    int n8 = -1;
                    while (true) {
                        final int n9 = header ? this.defaultColStyle : (cellCursor.cell.flags & 0xFFF);
                        // The font is switched only when the format index changes, and the cached
                        // index carries over between columns.
                        if (n9 != n6) {
                            n6 = n9;
                            final CellFormat3 qi = this.book.getCellFormat(n6);
                            x = this.book.getNumberFormatFor(qi);
                            tw.setFont(this.book.getFont(qi), n_, scale);
                        }
                        boolean hasText;
                        if (header) {
                            textBuffer.reset();
                            final String string = this.getColLabel(n2);
                            if (hasText = string != null) {
                                textBuffer.setText(string);
                            }
                        }
                        else {
                            hasText = x.format(n_, cellCursor.cell, textBuffer);
                        }
                        if (hasText) {
                            int n10 = 0;
                            int pos = 0;
                            if (!header) {
                                // A number cell holding 0 is measured as empty when
                                // cellFormat2.isProtected is false.
                                if (cellCursor.cell.type == 1 && !cellFormat2.isProtected && cellCursor.cell.number == 0.0) {
                                    textBuffer.reset();
                                }
                                // Each formatted entry adds the width of the text before it plus
                                // the width of its symbol.
                                for (int k = 0; k < textBuffer.size; ++k) {
                                    if (textBuffer.entries[k].position > pos) {
                                        n10 += tw.width(textBuffer, pos, textBuffer.entries[k].position - pos);
                                    }
                                    n10 += tw.width(textBuffer.entries[k].symbol);
                                    pos = textBuffer.entries[k].position;
                                }
                            }
                            measure: {
                                // Multi-line text measures each CR-separated line, skipping a
                                // following LF, and keeps the widest.
                                if (textBuffer.length() > pos) {
                                    int lineEnd = textBuffer.indexOf(pos, '\r');
                                    if (lineEnd >= 0) {
                                        int widest = 0;
                                        while (true) {
                                            final int width = n10 + tw.width(textBuffer, pos, ((lineEnd < 0) ? textBuffer.length() : lineEnd) - pos);
                                            if (width > widest) {
                                                widest = width;
                                            }
                                            if (lineEnd < 0) {
                                                n10 = widest;
                                                break measure;
                                            }
                                            n10 = 0;
                                            ++lineEnd;
                                            if (lineEnd < textBuffer.length() && textBuffer.chars[lineEnd] == '\n') {
                                                ++lineEnd;
                                            }
                                            pos = lineEnd;
                                            lineEnd = textBuffer.indexOf(pos, '\r');
                                        }
                                    }
                                    n10 += tw.width(textBuffer, pos, textBuffer.length() - pos);
                                }
                            }
                            int size;
                            // Width units: with book.isProtected, the pixels plus pixelScale are
                            // scaled by 1440 / dpiX; otherwise 256 units per pixelScale pixels
                            // plus 256 are used, so 70 pixels at scale 7 give 70 * 256 / 7 + 256 =
                            // 2816. Both results are capped at 65280.
                            if (this.book.isProtected()) {
                                size = (n10 + i) * 1440 / app.model.CellBase.dpiX;
                            }
                            else {
                                size = n10 * 256 / i + 256;
                            }
                            if (size > 65280) {
                                size = 65280;
                            }
                            // Keeps the widest size seen in the column.
                            if (n8 == -1 || size > n8) {
                                n8 = size;
                            }
                        }
                        if (!header) {
                            if (cellCursor.nextInColumn()) {
                                continue;
                            }
                        }
                        else {
                            header = false;
                            if (cellCursor.moveToFirst()) {
                                continue;
                            }
                        }
                        // A column with nothing measured keeps its width.
                        if (n8 != -1) {
                            changed = true;
                            this.colMeta.setRangeSize(n2, n2, n8, false, false);
                        }
                        break;
                    }
                }
            }
        }
        finally {
            // markDirty runs even when measuring throws part way, as long as something was reset
            // or set.
            if (changed) {
                this.markDirty(false, true);
            }
        }
    }

    final void updateColumnMeta(final int n) {
        // Applies setDefaultHidden with false to the column sequence and marks every row dirty.
        this.colMeta.setDefaultHidden(n, false);
        this.markDirty(false, true);
    }

    final void updateRowMeta(final int n, final boolean b) {
        // Applies setDefaultHidden to the row sequence; the dirty span widens to every row only
        // when b is set.
        this.rowMeta.setDefaultHidden(n, b);
        this.markDirty(false, b);
    }

    /**
     * Changing auto-fit mode marks the workbook dirty with true; checkProtected and formatCellTo
     * read this mode.
     */
    public final void setAutoFit(final boolean b) {
        this.autoFit = b;
        this.book.markDirty(true);
    }

    /**
     * Enters s through enterValue with no message sink, so validation failures show no message;
     * the shared textBuffer is overwritten.
     */
    public final void write(final int n, final int n2, final String s) throws CellException {
        this.textBuffer.setText(s);
        this.enterValue(null, n, n2, this.textBuffer);
    }

    /**
     * Resolves reference s to a single cell, possibly on another sheet, and writes s2 there as
     * user input.
     */
    public final void setValueAt(final String s, final String s2) throws CellException {
        this.prepareEval(s);
        try {
            this.evalSheet.write(this.evalRow, this.evalCol, s2);
        }
        finally {
            this.clearValues();
        }
    }

    /**
     * Sets a formula from s with parse mode 256, through the shared inputBuffer.
     */
    public final void setFormula(final int n, final int n2, final String s) throws CellException {
        this.inputBuffer.setString(s);
        this.setFormulaInternal(n, n2, false, this.inputBuffer, 256);
    }

    /**
     * Same, with parse mode n3 and a buffer taken from and given back to the workbook context.
     */
    public final void setFormula(final int n, final int n2, final String s, final int n3) throws CellException {
        final app.model.DateContext w = this.book.context;
        final app.model.BaseSpec scratchBuffer = w.obtainStringBuffer(s);
        this.setFormulaInternal(n, n2, false, scratchBuffer, n3);
        w.release(scratchBuffer);
    }

    /**
     * Parses the formula before touching the cell, so a parse exception leaves the cell as it was;
     * the parse flags are 0x3, or 0x7 for an array block. An existing formula cell is reused,
     * otherwise obtainCell creates one with the run format. The workbook is then marked and
     * notified, and the cell is recalculated when the workbook needs it.
     */
    public final void setFormulaInternal(final int n, final int n2, final boolean b, final app.model.BaseSpec scratchBuffer, final int n3) throws CellException {
        final CellPainter u = this.book.getOps().insertObjectFrom(scratchBuffer, this.book, this, n, n2, 0x3 | (b ? 4 : 0), n3);
        GraphicObject c = this.getCell(n, n2);
        if (c == null || (c.flags & 0x1000) == 0x0) {
            c = this.obtainCell(n, n2, false, true, false, true);
        }
        c.setShape(u);
        this.book.markDirty(false);
        this.beginChange();
        if (this.book.needRecalc) {
            this.recalc(n, n2);
        }
    }

    /**
     * Flushes the expression of every formula cell, then releases the formulas of each object the
     * workbook's shared cursor visits.
     */
    final void refreshFormulas() {
        final SheetCellIterator cellCursor = new SheetCellIterator(this);
        if (cellCursor.moveToFirst()) {
            do {
                if ((cellCursor.cell.flags & 0x1000) != 0x0) {
                    cellCursor.cell.getExpression().flush();
                }
            } while (cellCursor.nextInColumn());
        }
        final ObjectCursor iterator = this.book.cursor;
        if (iterator.startAtHead(this.objects)) {
            do {
                iterator.current.releaseFormulas();
            } while (iterator.nextVisible());
        }
    }

    /**
     * Sets the row sequence's outline level to n; b also notifies the workbook.
     */
    final void deleteRowMeta(final int n, final boolean b) {
        this.rowMeta.setOutlineLevel(n);
        if (b) {
            this.markDirty(false, false);
        }
    }

    /**
     * Sets the column sequence's outline level to n; b also notifies the workbook.
     */
    final void deleteColumnMeta(final int n, final boolean b) {
        this.colMeta.setOutlineLevel(n);
        if (b) {
            this.markDirty(false, false);
        }
    }

    /**
     * Stores a boolean as type 3 with number 1.0 or 0.0.
     */
    public final void setBoolean(final int n, final int n2, final boolean b) throws CellException {
        final GraphicObject obtainCell = this.obtainCell(n, n2, false, true, true, false);
        obtainCell.type = 3;
        obtainCell.number = (b ? 1.0 : 0.0);
    }

    /**
     * Rejects with code 50 a name already used by another sheet, compared case-sensitively and
     * checked from the last index down. It then renames with full notifications.
     */
    public final void setSheetName(final String s) throws CellException {
        int i = this.book.getSheetCount();
        while (true) {
            final int current = i;
            i = current - 1;
            if (current <= 0) {
                break;
            }
            final Sheet sheet = this.book.getSheet(i);
            if (sheet != this && sheet.getSheetName() != null && sheet.getSheetName().equals(s)) {
                throw new CellException((short)50);
            }
        }
        this.setNameInternal(s, true, true);
    }

    /**
     * Acts only when the name really changes, null included. b marks the workbook dirty and
     * reports the change, and b2 also sends the load and change notifications.
     */
    final void setNameInternal(final String sheetName, final boolean b, final boolean b2) {
        if (this.sheetName == null != (sheetName == null) || (sheetName != null && !sheetName.equals(this.sheetName))) {
            this.sheetName = sheetName;
            if (b) {
                this.book.markDirty(false);
                this.book.notifyRangeChanged(4, 32, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
                if (b2) {
                    this.beginLoad();
                    this.beginChange();
                }
            }
        }
    }

    /**
     * Stores a number and refreshes the row; when the workbook is locked, the number format is
     * also applied to the cell.
     */
    public final void setNumber(final int n, final int n2, final double p2) throws CellException {
        final GraphicObject obtainCell = this.obtainCell(n, n2, false, true, true, false);
        obtainCell.type = 1;
        obtainCell.number = p2;
        if (this.book.isLocked()) {
            this.book.getNumberFormatByHandle(obtainCell).applyTo(this.book.context, obtainCell);
        }
    }

    /**
     * Keeps items and columns pointing at the same array, so access through either field sees the
     * same rows.
     */
    protected final void setArray(final app.model.CellBase[] array) {
        this.items = array;
        this.columns = (CellSlotList[])array;
    }

    private final void setColumn(final int n, final CellSlotList cellSlotList) {
        this.columns[n] = cellSlotList;
    }

    /**
     * Sets heights of rows n to n2; b2 also widens the dirty span to every row.
     */
    final void setRowHeights(final int n, final int n2, final int n3, final boolean b, final boolean b2) throws CellException {
        this.rowMeta.setRangeSize(n, n2, n3, b, b2);
        this.markDirty(false, b2);
    }

    /**
     * Fits rows n to n3 over columns n2 to n4, for every row whose locked flag is false; b makes
     * the default height the minimum.
     */
    public final void autoFitRowRange(final int n, final int n2, final int n3, final int n4, final boolean b) throws CellException {
        final app.draw.TextWrapper tw = this.book.findTextWrapper();
        this.autoFitRows((tw == null) ? null : this.prepareMetrics(tw, this.editState), n, n2, n3, n4, b, false);
    }

    /**
     * Sets row heights to fit content. Rows b to n are measured over columns b2 to n2, but only
     * rows whose run's locked flag equals b4; hidden rows count as 0 and the others keep their
     * size. Heights are gathered into runs of equal value so that setRangeSize is called once per
     * run, and b3 raises heights to the default size.
     */
    final void autoFitRows(final ColumnMetrics columnMetrics, int b, final int b2, final int n, final int n2, final boolean b3, final boolean b4) throws CellException {
        final Workbook book = this.book;
        final app.model.DateContext n_ = book.context;
        app.draw.Box box = null;
        final int scale = this.editState.getAngle();
        boolean changed = false;
        final short defaultHeight = this.rowMeta.getDefaultSize();
        int a2 = 0;
        final app.draw.TextWrapper tw = book.findTextWrapper();
        if (tw == null) {
            return;
        }
        CellFormatState colRun;
        // The minimum height is the tallest line height among the column run fonts in the range,
        // plus one, converted to 1/1440 units with rounding: a line height of 15 at dpiX 96 gives
        // (16 * 1440 + 48) / 96 = 240.
        for (int j = b2; j <= n2; j = colRun.row + 1) {
            colRun = this.colMeta.findRun(j);
            tw.setFont(book.getFont(book.getCellFormat(colRun.mask)), n_, scale);
            if (tw.lineHeight > a2) {
                a2 = tw.lineHeight;
            }
        }
        final int n4 = ((a2 + 1) * 1440 + app.model.CellBase.dpiX / 2) / app.model.CellBase.dpiX;
        int n5 = -1;
        app.draw.FontStyle font = null;
        CellFormat3 qi = null;
        app.model.NumberFormat2 style = null;
        final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
        int runStart = b;
        int runHeight = -1;
        int lastStored = this.count - 1;
        if (lastStored > n) {
            lastStored = n;
        }
        for (; b <= n; ++b) {
            int n6 = 0;
            final CellFormatState rowRun = this.rowMeta.findRun(b);
            CellSlotList cellSlotList = null;
            measured: {
                if (!rowRun.wrap) {
                    if (b4 == rowRun.locked) {
                        cellSlotList = ((b >= this.count) ? null : this.columns[b]);
                        int n7 = (cellSlotList != null) ? (cellSlotList.count - 1) : -1;
                        if (n7 > n2) {
                            n7 = n2;
                        }
                        // Measuring starts with the row run's format and no cell, so a row without
                        // cells still gets that font's line height.
                        int n8 = rowRun.mask;
                        GraphicObject cell = null;
                        while (true) {
                            if (n8 != n5) {
                                n5 = n8;
                                qi = book.getCellFormat(n5);
                                style = book.getNumberFormatFor(qi);
                                final app.draw.FontStyle cellFont = book.getFont(qi);
                                if (cellFont != font) {
                                    font = cellFont;
                                    tw.setFont(cellFont, n_, scale);
                                }
                            }
                            int cellHeight = tw.lineHeight + 1;
                            // wrapped or multi-line text needs a layout pass
                            if (cell != null && cell.type == 2 && (qi.hasNumFormat || cell.text.indexOf(0, '\n') >= 0 || qi.numType == 5) && style.format(book.context, cell, textBuffer)) {
                                if (box == null) {
                                    box = new app.draw.Box();
                                }
                                // Text cells that are multi-line, or whose format has hasNumFormat
                                // or numType 5, are laid out in a box as wide as getRangeWidth
                                // less 4, and their wrapped height counts.
                                box.setBounds(0, 0, columnMetrics.getRangeWidth(b, n7 + 1) - 4, 0);
                                if (box.width > 0) {
                                    tw.layoutTextInto(textBuffer, box, 768);
                                    if (box.height + 1 > cellHeight) {
                                        cellHeight = box.height + 1;
                                    }
                                }
                            }
                            if (cellHeight > n6) {
                                n6 = cellHeight;
                            }
                            GraphicObject[] cells;
                            int index;
                            do {
                                // Once the leftmost stored cell is passed, the height is capped at
                                // 28800 pixels, converted to 1/1440 units with rounding, and
                                // raised to the minimum.
                                if (n7 < b2) {
                                    if (n6 > 28800) {
                                        n6 = 28800;
                                    }
                                    n6 = (n6 * 1440 + app.model.CellBase.dpiX / 2) / app.model.CellBase.dpiX;
                                    if (n6 < n4) {
                                        n6 = n4;
                                    }
                                    if (b3 && n6 < defaultHeight) {
                                        n6 = defaultHeight;
                                    }
                                    break measured;
                                }
                                // Scans leftwards over the row's slots for the next stored cell.
                                cells = cellSlotList.cells;
                                index = n7;
                                n7 = index - 1;
                            } while ((cell = cells[index]) == null);
                            n8 = cell.flags & 0xFFF;
                        }
                    }
                    // Reached for rows that are not measured: hidden rows count as 0, and others
                    // keep their run size.
                    n6 = rowRun.wrap ? 0 : rowRun.size;
                }
            }
            // A change in height closes the pending run at b - 1, and opens a new one when the row
            // is visible and its height differs from the stored one.
            if (runHeight != n6) {
                if (runHeight != -1) {
                    this.rowMeta.setRangeSize(runStart, b - 1, runHeight, this.rowMeta.hidden && b4, b4);
                    runHeight = -1;
                }
                if (!rowRun.wrap && n6 != this.getRowHeight(b)) {
                    changed = true;
                    runHeight = n6;
                    runStart = b;
                }
                // Rows without cells up to the end of their run are skipped. A run with the other
                // locked flag is skipped at once; otherwise the skip runs until the next stored
                // row or, past the last stored row, to the run end.
                if (cellSlotList == null) {
                    // skip rows of the same run that hold no cells
                    final int runEnd = rowRun.row;
                    if (b4 != rowRun.locked) {
                        b = runEnd;
                    }
                    for (; b < runEnd; ++b) {
                        if (b > lastStored) {
                            b = runEnd - 1;
                        }
                        else {
                            final int next = b + 1;
                            if (((next >= this.count) ? null : this.columns[next]) != null) {
                                break;
                            }
                        }
                    }
                }
            }
            else if (b > lastStored) {
                // Past the last stored row, rows with the same height need no measuring, so the
                // loop jumps to the run end.
                b = rowRun.row;
            }
        }
        // The loop leaves b one past the last row handled, hence the decrement and the clamp. When
        // only locked rows are fitted and the last row's run is not locked, the pending run ends
        // at that run's index minus one.
        if (runHeight != -1) {
            if (--b > n) {
                b = n;
            }
            if (b4) {
                final CellFormatState rowRun = this.rowMeta.findRun(b);
                if (!rowRun.locked) {
                    b = rowRun.index - 1;
                }
            }
            this.rowMeta.setRangeSize(runStart, b, runHeight, this.rowMeta.hidden && b4, b4);
        }
        // Changes mark the sheet without widening the dirty span, and mark the workbook itself
        // only when b4 is false.
        if (changed) {
            this.markDirtyFull(false, false, !b4);
        }
    }

    /**
     * Changes the covered state of rows n to n2; when b is false the dirty span also widens to
     * every row.
     */
    final void setRowState(final int n, final int n2, final boolean b) throws CellException {
        this.rowMeta.setCoveredRange(n, n2, b);
        this.markDirty(false, !b);
    }

    /**
     * Marks the workbook dirty before changing the attributes of rows n to n2.
     */
    final void setRowProperties(final int n, final int n2, final boolean b, final boolean b2, final int n3, final int n4, final int n5, final boolean b3, final boolean b4) {
        this.book.markDirty(false);
        this.rowMeta.setRunAttributes(n, n2, b, b2, n3, n4, n5, b3, b4);
    }

    /**
     * Changes a row label and refreshes that row with the extra notification flag, without
     * widening the dirty span.
     */
    public final void setRowLabel(final int n, final String s) {
        this.rowLabels.setText(n, s);
        if (s == null) {
            this.rowLabels.invalidate();
        }
        this.refreshRowCells(n, true, false);
    }

    /**
     * Stores the string in a cell that carries the merged run format when new, and refreshes its
     * row.
     */
    public final void setString(final int n, final int n2, final String s) throws CellException {
        this.obtainCell(n, n2, false, true, true, false).setString(s);
    }

    public final void setComment(final String comment) {
        this.comment = comment;
        this.markDirty(false, false);
    }

    /**
     * Applies format n to the range through a FillOp that runs immediately.
     */
    public final void setFormat(final CellRange2 cellRange2, final int n) throws CellException {
        new FillOp(this, cellRange2, n).calculate(false);
    }

    /**
     * Also invalidates both label rows.
     */
    public final void invalidate() {
        super.invalidate();
        this.rowLabels.invalidate();
        this.colLabels.invalidate();
    }

    /**
     * Compacts the stored rows n to n2, then invalidates the row array.
     */
    final void invalidateRows(int n, int n2) {
        if (n2 > this.count - 1) {
            n2 = this.count - 1;
        }
        while (n <= n2) {
            this.compactAt(n++);
        }
        super.invalidate();
    }

    /**
     * Sorts using every key in array.
     */
    public final void sort(final int n, final int n2, final int n3, final int n4, final boolean b, final int[] array) throws CellException {
        this.sort(n, n2, n3, n4, b, array, array.length);
    }

    /**
     * Sorts rectangle (n, n2)-(n3, n4) by whole rows (rowSort) or whole columns, moving cell
     * objects between positions. Each key must lie between 1 and the range's width (row sort) or
     * height, otherwise code 2 is thrown before any cell moves. A range spanning every column is
     * cut to the used columns, and one spanning every row to the stored rows, each extended to
     * reach the furthest key.
     */
    public final void sort(final int n, final int n2, final int n3, final int n4, final boolean rowSort, final int[] sortKeys, final int sortCount) throws CellException {
        this.sortCount = sortCount;
        // A count of zero or less sorts nothing.
        if (sortCount <= 0) {
            return;
        }
        this.sortKeys = sortKeys;
        final CellRange2 deletedRange = new CellRange2(n, n2, n3, n4);
        this.deletedRange = deletedRange;
        this.rowSort = rowSort;
        final boolean l = deletedRange.isAllColumns();
        final int n5 = rowSort ? deletedRange.columnCount() : deletedRange.rowCount();
        int n6 = 1;
        for (int i = 0; i < sortCount; ++i) {
            int n7 = sortKeys[i];
            if (n7 < 0) {
                n7 = -n7;
            }
            if (n7 > n6) {
                n6 = n7;
            }
            if (n7 < 1 || n7 > n5) {
                throw new CellException((short)2);
            }
        }
        if (l) {
            final CellRange2 hb = new CellRange2();
            this.computeUsedBounds(hb);
            if (rowSort && n6 - 1 > hb.col2) {
                hb.setCol2(n6 - 1);
            }
            deletedRange.setCol2(hb.col2);
        }
        if (deletedRange.isAllRows()) {
            int a = this.count - 1;
            if (!rowSort && n6 - 1 > a) {
                a = n6 - 1;
            }
            deletedRange.setRow2(a);
        }
        int n8 = deletedRange.rowCount();
        final int n9 = deletedRange.columnCount();
        if (!rowSort) {
            n8 = n9;
        }
        try {
            this.sortOrder = new int[n8];
            final GraphicObject[] array = new GraphicObject[n8];
            // Every row list in the range is grown to col2 so that setCellAt and setCell stay in
            // bounds.
            this.ensureCapacity(deletedRange.row2);
            for (int j = deletedRange.row1; j <= deletedRange.row2; ++j) {
                this.getColumn(j).ensureCapacity(deletedRange.col2);
            }
            final int n10 = rowSort ? deletedRange.row1 : deletedRange.col1;
            // sortOrder starts as the identity, such as rows 5, 6, 7. After quickSort it lists
            // them in sorted order, such as 7, 5, 6, which means row 5 receives row 7's cells.
            for (int k = 0; k < n8; ++k) {
                this.sortOrder[k] = n10 + k;
            }
            if (n8 > 1) {
                this.quickSort(this.sortOrder, 0, n8 - 1);
            }
            // A row sort works column by column, gathering the column's cells in sorted order
            // before writing any back, so no cell is overwritten before it is read.
            if (rowSort) {
                for (int col = deletedRange.col1; col <= deletedRange.col2; ++col) {
                    for (int n11 = 0; n11 < n8; ++n11) {
                        array[n11] = this.getCell(this.sortOrder[n11], col);
                    }
                    // In the last column, rows that received null are invalidated.
                    if (col < deletedRange.col2) {
                        for (int n12 = 0; n12 < n8; ++n12) {
                            this.setCellAt(n10 + n12, col, array[n12]);
                        }
                    }
                    else {
                        for (int n13 = 0; n13 < n8; ++n13) {
                            final GraphicObject graphicObject = array[n13];
                            this.setCellAt(n10 + n13, col, graphicObject);
                            if (graphicObject == null) {
                                final int row = n10 + n13;
                                ((row >= this.count) ? null : this.columns[row]).invalidate();
                            }
                        }
                    }
                }
            }
            else {
                // A column sort permutes slots within each row list, again gathering before
                // writing.
                for (int n14 = deletedRange.row1; n14 <= deletedRange.row2; ++n14) {
                    final CellSlotList cellSlotList = (n14 >= this.count) ? null : this.columns[n14];
                    for (int n15 = 0; n15 < n8; ++n15) {
                        final int index = this.sortOrder[n15];
                        array[n15] = (index >= cellSlotList.count) ? null : cellSlotList.cells[index];
                    }
                    for (int n16 = 0; n16 < n8; ++n16) {
                        cellSlotList.setCell(n10 + n16, array[n16]);
                    }
                    cellSlotList.invalidate();
                }
            }
            super.invalidate();
            this.refreshRows(deletedRange.row1, deletedRange.row2, false, true);
            this.beginChange();
        }
        catch (OutOfMemoryError e2) {
            // Running out of memory rebuilds the workbook's indexes before the error is rethrown.
            this.book.rebuildIndexes();
            throw e2;
        }
        finally {
            this.deletedRange = null;
            this.sortKeys = null;
            this.sortOrder = null;
        }
    }

    public final int calcRowHeightNoRefresh(final int n) {
        return this.prepareMetrics(this.book.findTextWrapper(), this.editState).convert(n, false);
    }

    /**
     * Formula text of the cell's expression in text mode n3; formatCellTo passes 1 and getRawText
     * passes 256.
     */
    public final app.model.TextBuffer formatFormula(final GraphicObject graphicObject, final int n, final int n2, final int n3) {
        final CellPainter expression = graphicObject.getExpression();
        // An array formula's references are printed from the block's first cell.
        return this.book.getOps().findObject(expression, this.book, this, expression.isHidden() ? expression.getRight() : n, expression.isHidden() ? expression.getLeft() : n2, n3);
    }

    /**
     * Every object change marks the workbook dirty before it is reported.
     */
    final void notifyObject(final GRObject grObject, final boolean b, final boolean b2) {
        this.book.markDirty(false);
        this.book.notifyObjectChanged(grObject, b, b2);
    }

    /**
     * Reports a change of the whole sheet to the workbook.
     */
    final void refreshSheet() {
        this.book.notifySheetChanged(this, true, false);
    }

    private final void refreshRowCells(final int n, final boolean b, final boolean b2) {
        this.refreshRows(n, n, b, b2);
    }

    /**
     * Reports rows n to n2 across all columns as changed with flags 3, plus 0x10 when b is set; b2
     * widens the dirty span so that those rows are refitted.
     */
    public final void refreshRows(final int n, final int n2, final boolean b, final boolean b2) {
        if (b2) {
            this.extendDirty(n, n2);
        }
        this.book.markDirty(false);
        int n3 = 3;
        if (b) {
            n3 |= 0x10;
        }
        this.book.notifyRangeChanged(32, n3, this.sheetIndex, n, 0, this.sheetIndex, n2, 32767);
    }

    /**
     * Writes the range as tab-separated lines, either appended to fixedBuffer with '\n' line ends
     * or, when fixedBuffer is null, as bytes to outputStream with CRLF line ends. b2 writes each
     * cell's own text, otherwise its formatted text. Whole-column or whole-row ranges are first
     * cut down to the used part.
     */
    public final void exportRange(final int a, final int k, final int b, final int n, final boolean b2, final OutputStream outputStream, final app.model.TextBuffer fixedBuffer) throws IOException {
        final CellRange2 hb = new CellRange2(a, k, b, n);
        final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
        byte[] array = new byte[48];
        final boolean l = hb.isAllColumns();
        final boolean k2 = hb.isAllRows();
        int a2 = this.count - 1;
        if (a2 > hb.row2) {
            a2 = hb.row2;
        }
        // All columns and all rows gives the used bounds; all columns alone gives columns 0 to the
        // longest stored row list among the range's rows.
        if (l) {
            if (k2) {
                this.computeUsedBounds(hb);
            }
            else {
                hb.setColumns(0, -1);
                for (int i = hb.row1; i <= a2; ++i) {
                    final app.model.NodeArray a3 = (i >= this.count) ? null : this.columns[i];
                    if (a3 != null) {
                        final int n2 = a3.count - 1;
                        if (n2 > hb.col2) {
                            hb.setCol2(n2);
                        }
                    }
                }
            }
        }
        else if (k2) {
            // drop trailing rows without cells in the column range
            for (; a2 > hb.row1; --a2) {
                final CellSlotList cellSlotList = (a2 >= this.count) ? null : this.columns[a2];
                if (cellSlotList != null) {
                    GraphicObject cell = null;
                    for (int n3 = hb.col1; n3 <= hb.col2 && (cell = ((n3 >= cellSlotList.count) ? null : cellSlotList.cells[n3])) == null; ++n3) {}
                    if (cell != null) {
                        break;
                    }
                }
            }
            hb.setRow2(a2);
        }
        // An invalid range becomes (0, 0)-(-1, -1), so the loops below write nothing.
        if (hb.isInvalid()) {
            hb.setRange(0, 0, -1, -1);
        }
        int n4 = hb.row1;
        while (n4 <= hb.row2) {
            final CellSlotList cellSlotList = (n4 >= this.count) ? null : this.columns[n4];
            int n5 = hb.col1;
            while (true) {
                if (cellSlotList != null) {
                    final GraphicObject graphicObject = (n5 >= cellSlotList.count) ? null : cellSlotList.cells[n5];
                    if (graphicObject != null) {
                        if (b2) {
                            graphicObject.readFrom(textBuffer, this.book.context);
                        }
                        else {
                            this.book.getNumberFormatFor(this.book.getCellFormat(graphicObject)).format(this.book.context, graphicObject, textBuffer);
                        }
                        // The byte buffer grows to the text's length before getBytes writes into
                        // it.
                        if (array.length < textBuffer.length()) {
                            array = new byte[textBuffer.length()];
                        }
                        if (fixedBuffer != null) {
                            fixedBuffer.setStyle(textBuffer.style);
                            fixedBuffer.append(textBuffer);
                        }
                        else {
                            textBuffer.getBytes(array);
                            outputStream.write(array, 0, textBuffer.length());
                        }
                    }
                }
                // The line ends after the last column; between columns a tab is written even for
                // missing cells, so empty cells keep their place.
                if (n5 == hb.col2) {
                    if (fixedBuffer != null) {
                        fixedBuffer.append('\n');
                    }
                    else {
                        array[0] = 13;
                        array[1] = 10;
                        outputStream.write(array, 0, 2);
                    }
                    ++n4;
                    break;
                }
                ++n5;
                if (fixedBuffer != null) {
                    fixedBuffer.append('\t');
                    continue;
                }
                array[0] = 9;
                outputStream.write(array, 0, 1);
            }
        }
    }

    /**
     * Returns the live map, so changes made through it change the sheet's links.
     */
    public final HashMap getHyperlinks() {
        return this.hyperlinks;
    }

    public final HLinkRecord getHyperlink(final String s) {
        return (HLinkRecord)this.hyperlinks.get(s);
    }

    /**
     * A record whose key is already present replaces the old one and keeps the old entry's
     * position in the LinkedHashMap.
     */
    public final void putHyperlink(final HLinkRecord hLinkRecord) {
        final String key = hLinkRecord.getKey();
        this.hyperlinks.put(key, hLinkRecord);
    }

    /**
     * Sets the screen tip on the last record in insertion order, the most recently added new key;
     * does nothing when there are no links.
     */
    public final void setHyperlinkTip(final String screenTip) {
        final int size = this.hyperlinks.size();
        if (size > 0) {
            final HLinkRecord hLinkRecord = (HLinkRecord)this.hyperlinks.values().toArray()[size - 1];
            if (hLinkRecord != null) {
                hLinkRecord.setScreenTip(screenTip);
            }
        }
    }
}
