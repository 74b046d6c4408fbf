package com.mirafen;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class Sheet extends app.model.NodeArray implements SpreadsheetConstants, app.model.ContextAware
{
    public CellRange2 scratchRange;
    public app.model.TextBuffer textBuffer;
    public app.model.BaseSpec inputBuffer;
    public boolean suspended;
    public Workbook book;
    public CellSlotList[] columns;
    ColumnMetrics autoFitCalc;
    int sheetIndex;
    boolean autoFit;
    int dirtyStart;
    int dirtyEnd;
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
    RunSequence rowMeta;
    RunSequence colMeta;
    public ObjectList objects;
    CellFormat2 editState;
    PageOptions layout;
    CellFormat3[] scratchFormats;
    CellFormat3[] cachedFormats;
    CellFormat3[] cachedSources;
    CellRange2 deletedRange;
    boolean rowSort;
    int[] sortKeys;
    int[] sortOrder;
    int sortCount;
    private GraphicObject removedCell;
    short[] outIndex;
    private CellRange2 targetRange;
    private CellRange2 sourceRange;
    boolean noRecalc;
    Sheet evalSheet;
    int evalRow;
    int evalCol;
    RangeSet mergedRanges = new RangeSet();
    private char listSeparator = '\t';
    private HashMap hyperlinks = new HashMap<>();

    /**
     * noRecalc is set before beginLoad and beginChange, because both skip workbook notification
     * when it is set.
     */
    Sheet(Workbook book, int sheetIndex, boolean noRecalc) {
        this.scratchRange = new CellRange2();
        this.textBuffer = new app.model.TextBuffer();
        this.inputBuffer = new app.model.BaseSpec();
        this.outIndex = new short[1];
        this.targetRange = new CellRange2();
        this.sourceRange = new CellRange2();
        this.noRecalc = noRecalc;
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
        // The whole row range starts out dirty, so the first auto-fit covers the entire sheet.
        this.extendDirty(0, 1073741823);
    }

    public final void refreshRow(final int n) {
        this.layout.getRowBreaks().insert(n);
    }

    public final GRObject addObject(final short n, final double n2, final double n3, final double n4, final double n5) throws CellException {
        final GRObject object = this.createObject(n);
        object.setPos(n2, n3, n4, n5);
        return object;
    }

    public final void refreshColumn(final int n) {
        this.layout.getColumnBreaks().insert(n);
    }

    final void attachObject(final GRObject grObject) {
        this.notifyObject(grObject, true, false);
        this.objects.attach(grObject);
    }

    public final int calcRowHeight(final int n) {
        return this.prepareMetrics(this.book.getTextMeasurer(), this.editState).measureRow(n, true);
    }

    /**
     * Auto-fits the rows in the dirty band across all columns. Any error is swallowed and the band
     * is kept; on success the band is reset.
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
     * Throws before any change is made when the range may not be altered. Bit 1 of n5 checks for
     * locked formats (code 29), and only while isAutoFit() is true. Bit 2 rejects array formulas
     * that reach outside rows n..n3 and columns n2..n4 (code 49). Blank cells are judged by their
     * column format, and rows past the stored rows by their row format.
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
        // Only stored rows are walked cell by cell; rows past this.count are handled by the loop
        // at the end.
        if (rowEnd > this.count - 1) {
            rowEnd = this.count - 1;
        }
        for (; row <= rowEnd; ++row) {
            int col = n2;
            int colEnd = n4;
            final CellSlotList cellSlotList = (row >= this.count) ? null : this.columns[row];
            if (cellSlotList != null) {
                if (colEnd > cellSlotList.count - 1) {
                    colEnd = cellSlotList.count - 1;
                }
                for (; col <= colEnd; ++col) {
                    final GraphicObject cell = (col >= cellSlotList.count) ? null : cellSlotList.cells[col];
                    if (b) {
                        // A missing cell is judged by the format of its column.
                        final int format = (cell == null) ? this.getColumnMeta(col).formatIndex : (cell.flags & 0xFFF);
                        if (this.book.getFormat(format).isLocked()) {
                            throw new CellException((short)29);
                        }
                    }
                    if (cell != null && b2 && cell.isArrayFormula()) {
                        final Formula formula = cell.getFormula();
                        if (formula.getFirstRow() < n || formula.getLastRow() > n3 || formula.getFirstCol() < n2 || formula.getLastCol() > n4) {
                            throw new CellException((short)49);
                        }
                    }
                }
            }
            // columns past the stored cells are checked through the column formats
            if (b && col <= n6) {
                final int limit = n6;
                // Column formats are the same on every row, so once they are checked, later rows
                // only look at columns left of col; that is why n6 shrinks here.
                n6 = col - 1;
                do {
                    final Run run = this.getColumnMeta(col);
                    if (this.book.getFormat(run.formatIndex).isLocked()) {
                        throw new CellException((short)29);
                    }
                    col = run.lastIndex + 1;
                } while (col <= limit);
            }
        }
        if (b) {
            Run run;
            // Rows with no stored cells are checked one row run at a time.
            for (; row <= n3; row = run.lastIndex + 1) {
                run = this.getRowMeta(row);
                if (this.book.getFormat(run.formatIndex).isLocked()) {
                    throw new CellException((short)29);
                }
            }
        }
    }

    /**
     * -1 means no default style exists yet. A single new format serves all three defaults.
     */
    final void ensureDefaultStyle() {
        if (this.defaultStyle == -1) {
            final CellFormat3 qi = new CellFormat3();
            qi.init(4, 0, false, false, false, false, 4095, (short)2, false, (short)1, (short)0, false, true, false, false, true, false, 0, 14, 0);
            this.defaultStyle = (this.defaultRowStyle = (this.defaultColStyle = this.book.formatTable.add(qi)));
        }
    }

    public final void reset() {
        this.resetState(false);
    }

    /**
     * Clears or resets rows n..n3, columns n2..n4. b drops whole stored rows. n6 picks the mode: 3
     * clears cells, 1 resets formats to 15, and any other value clears values, which removes
     * default-format cells and turns formula cells into plain cells that keep their format. In
     * modes 1 and 3, fully covered columns or rows get format 15 in their meta. Partly covered
     * ones, when b2 is set, are filled with explicit default cells.
     */
    public final void applyFormat(final int n, final int n2, final int n3, final int n4, final boolean b, final short n5, final short n6, final boolean b2) throws CellException {
        // Protection is checked first, so a refused call changes nothing.
        this.checkProtected(n, n2, n3, n4, n5);
        int n7 = n3;
        if (n7 > this.count - 1) {
            n7 = this.count - 1;
        }
        boolean b3 = false;
        boolean b4 = false;
        final boolean b5 = n6 == 3 || n6 == 1;
        if (b5) {
            // n == 0 together with n3 == 1073741823 means whole columns.
            if (n == 0 && n3 == 1073741823) {
                this.colMeta.setFormat(n2, n4, 15);
            }
            else {
                b4 = true;
            }
            if (n2 == 0 && n4 == 32767) {
                this.rowMeta.setFormat(n, n3, 15);
            }
            else {
                b3 = true;
            }
        }
        for (int n8 = n; n8 <= n7; ++n8) {
            if (b) {
                this.clearRow(n8);
            }
            else {
                final CellSlotList cellSlotList = (n8 >= this.count) ? null : this.columns[n8];
                if (cellSlotList != null) {
                    if (n6 == 3) {
                        cellSlotList.clearCells(n2, n4 - n2 + 1);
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
                                    cell.setFormat(15);
                                }
                                else {
                                    final int n10 = cell.flags & 0xFFF;
                                    if (n10 == 15) {
                                        cellSlotList.removeCell(n9);
                                    }
                                    else if ((cell.flags & 0x1000) != 0x0) {
                                        cellSlotList.removeCell(n9);
                                        cellSlotList.setCell(n9, new GraphicObject(this, n10));
                                    }
                                    else {
                                        cell.clearValue();
                                    }
                                }
                            }
                        }
                    }
                    this.trimAt(n8);
                }
            }
        }
        // Blank cells inherit a non-default row or column format (see getStyle). Filling them with
        // format-15 cells keeps the reset area at the default format.
        if (b2) {
            if (b3) {
                Run run;
                for (int n11 = n; n11 <= n3; n11 = run.lastIndex + 1) {
                    run = this.getRowMeta(n11);
                    if (run.formatIndex != 15) {
                        int n13 = run.lastIndex;
                        if (n13 > n3) {
                            n13 = n3;
                        }
                        this.fillBlankCells(n11, n2, n13, n4, 15);
                    }
                }
            }
            if (b4) {
                Run run;
                for (int c2 = n2; c2 <= n4; c2 = run.lastIndex + 1) {
                    run = this.getColumnMeta(c2);
                    if (run.formatIndex != 15) {
                        int n14 = run.lastIndex;
                        if (n14 > n4) {
                            n14 = n4;
                        }
                        this.fillBlankCells(n, c2, n3, n14, 15);
                    }
                }
            }
        }
        super.invalidate();
        this.beginChange();
        this.refreshRows(n, n3, false, true);
    }

    private void resetState(final boolean full) {
        this.comment = null;
        super.reset();
        this.rowMeta.clear();
        this.colMeta.clear();
        this.resetDefaults();
        this.editState.clear();
        this.objects.removeAll();
        this.rowLabels.clear();
        this.colLabels.clear();
        this.layout.clear();
        this.sheetName = "";
    }

    private final void clearValues() {
        this.evalSheet = null;
    }

    /**
     * Copies into the sheet with the same index in the target book, or in this book when
     * copyContext has no target book.
     */
    public final app.model.CellBase duplicate(final app.model.DateTimeVariant copyContext) {
        final CellRange cellRange = (CellRange)copyContext;
        final Sheet sheet = cellRange.hasTargetBook() ? cellRange.targetBook.getSheetAt(this.sheetIndex) : this.book.getSheetAt(this.sheetIndex);
        sheet.copy(this, cellRange);
        return sheet;
    }

    /**
     * Returns the formula that target cell (n, n2) should hold when graphicObject is copied. Plain
     * formulas are copied through obj. A shared formula keeps one object per block. It is reused
     * as is when the target lies inside the block on the same sheet. Otherwise it is rebuilt once
     * at the block anchor and looked up for the other cells.
     */
    private Formula adjustFormulaRange(final int n, final int n2, final GraphicObject graphicObject, final CellRange obj) {
        final Formula c = graphicObject.getFormula();
        if (!c.isShared()) {
            return c.copy(obj);
        }
        int n3 = c.getFirstRow();
        int n4 = c.getFirstCol();
        int n5 = c.getLastRow();
        int i = c.getLastCol();
        if (n >= n3 && n <= n5 && n2 >= n4 && n2 <= i && graphicObject.sheet == this) {
            return c;
        }
        // The block is first clipped to the copied source range, so only the copied part of it
        // moves.
        if (n3 < this.sourceRange.firstRow) {
            n3 = this.sourceRange.firstRow;
        }
        if (n5 > this.sourceRange.lastRow) {
            n5 = this.sourceRange.lastRow;
        }
        if (n4 < this.sourceRange.firstCol) {
            n4 = this.sourceRange.firstCol;
        }
        if (i > this.sourceRange.lastCol) {
            i = this.sourceRange.lastCol;
        }
        final int b = graphicObject.getAnchorRow();
        final int z = graphicObject.getAnchorCol();
        // The anchor cell (top-left of the clipped block) creates the copy, with its range moved
        // to the target and clipped to the target range. Example: block C3:D4 copied so that its
        // anchor lands on F10 becomes F10:G11.
        if (b == n3 && z == n4) {
            final Formula copy = c.copy(obj);
            int n6 = n;
            int n7 = n2;
            int n8 = n + (n5 - n3);
            int n9 = n2 + (i - n4);
            if (n6 < this.targetRange.firstRow) {
                n6 = this.targetRange.firstRow;
            }
            if (n8 > this.targetRange.lastRow) {
                n8 = this.targetRange.lastRow;
            }
            if (n7 < this.targetRange.firstCol) {
                n7 = this.targetRange.firstCol;
            }
            if (n9 > this.targetRange.lastCol) {
                n9 = this.targetRange.lastCol;
            }
            copy.setRange(this.book.engine.getFactory(), n6, n7, n8, n9);
            return copy;
        }
        // Every other cell of the block fetches the formula the anchor already placed at the
        // matching target position. This works because the copy loop walks rows and columns upward
        // from the start of the range, so it reaches the anchor first.
        return this.getCell(n - (b - n3), n2 - (z - n4)).getFormula();
    }

    // 15 is the default format index
    final int resolveStyle(final int n, int n2, final CellRange cellRange) throws CellException {
        // n is the row format and n2 the column format. Examples: row 20 with column 30 adds a new
        // format (the column format with the row format merged on top); row 15 with column 30
        // gives 30; row 20 with column 15 gives 20; row 20 with column 20 gives 20.
        if (n2 != 15) {
            if (n != 15 && n != n2) {
                cellRange.suspend();
                final CellFormat3 qi = (CellFormat3)this.book.getFormat(n2).copyFor(cellRange);
                qi.merge(this.book.getFormat(n));
                n2 = this.book.addFormat(qi);
                cellRange.resume();
            }
        }
        else {
            n2 = n;
        }
        return n2;
    }

    /**
     * Compares two rows of deletedRange (or two columns when rowSort is false) by sortKeys. Keys
     * are 1-based positions inside the range, and a negative key sorts descending. When one side
     * is empty the method returns before the sign flip, so empty cells sort after filled ones in
     * both directions. A tie moves on to the next key; if all keys tie, the result is 0.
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
            if (this.rowSort) {
                final int n4 = this.deletedRange.firstCol + n3 - 1;
                formulaResult = this.getCell(n, n4);
                formulaResult2 = this.getCell(n2, n4);
            }
            else {
                final int n5 = this.deletedRange.firstRow + n3 - 1;
                formulaResult = this.getCell(n5, n);
                formulaResult2 = this.getCell(n5, n2);
            }
            if (formulaResult != null && formulaResult.type != 0) {
                if (formulaResult2 == null || formulaResult2.type == 0) {
                    return -1;
                }
                result = formulaResult.compareTo(formulaResult2, true, true);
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
            if (this.sortKeys[i] < 0) {
                result = -result;
            }
            break;
        }
        return result;
    }

    /**
     * Makes this sheet a copy of constants: row lists, style fields, labels, comment, view state,
     * row and column meta, layout, objects and name. Rows missing in the source are cleared here.
     */
    public final void copy(final app.model.CellBase constants, final app.model.DateTimeVariant copyContext) throws CellException {
        final Sheet sheet = (Sheet)constants;
        final CellRange cellRange = (CellRange)copyContext;
        final int rowCount = sheet.count;
        this.resize(rowCount, true);
        final CellSlotList[] columns = sheet.columns;
        final CellSlotList[] columns2 = this.columns;
        for (int i = 0; i < rowCount; ++i) {
            final CellSlotList cellSlotList = columns[i];
            if (cellSlotList != null) {
                this.getColumn(i).copy(cellSlotList, copyContext);
            }
            else {
                columns2[i] = null;
            }
        }
        this.copy(sheet, cellRange);
        this.rowLabels = (TextRow)sheet.rowLabels.copyFor(cellRange);
        this.colLabels = (TextRow)sheet.colLabels.copyFor(cellRange);
        this.setComment(sheet.getComment());
        this.editState.copy(sheet.editState);
        this.rowMeta = sheet.rowMeta.copy(cellRange);
        this.colMeta = sheet.colMeta.copy(cellRange);
        this.layout.copy(sheet.layout);
        this.objects.copy(sheet.objects, cellRange);
        this.sheetName = sheet.sheetName;
    }

    /**
     * array[0][0] maps to cell (n, n2), and the array must be at least (n3-n+1) by (n4-n2+1).
     */
    public final void setNumbers(final int n, final int n2, final int n3, final int n4, final double[][] array) throws CellException {
        this.ensureCapacity(n3);
        for (int n5 = n; n5 <= n3; ++n5) {
            this.getColumn(n5).ensureSize(n4);
            for (int n6 = n2; n6 <= n4; ++n6) {
                this.setNumber(n5, n6, array[n5 - n][n6 - n2]);
            }
        }
    }

    public final void getNumbers(final int n, final int n2, final int n3, final int n4, final double[][] array) {
        for (int n5 = n; n5 <= n3; ++n5) {
            for (int n6 = n2; n6 <= n4; ++n6) {
                array[n5 - n][n6 - n2] = this.getNumber(n5, n6, true);
            }
        }
    }

    public final void copyRange(final int n, final int n2, final int n3, final int n4, final Sheet sheet, final int n5, final int n6, final int n7, final int n8, final short n9) throws CellException {
        this.sourceRange.set(n5, n6, n7, n8);
        this.targetRange.set(n, n2, n3, n4);
        this.copy(this.targetRange, sheet, this.sourceRange, null, (short)0, false, n9);
    }

    public final void copy(final CellRange2 cellRange2, final Sheet sheet, final CellRange2 cellRange3, final Sheet sheet2, final short n, final boolean b, final short n2) throws CellException {
        this.copy(cellRange2, sheet, cellRange3, sheet2, n, b, n2, null);
    }

    /**
     * Copies the source range of sheet into the target range cellRange2 on this sheet. n is the
     * protection mask passed to checkProtected, b lets a single target cell grow to the source
     * size, n2 holds the copy flags, and sheet2 only feeds the copy notification. If anything
     * fails before the end, pending workbook changes are discarded; beginChange runs either way.
     */
    public final void copy(final CellRange2 cellRange2, final Sheet sheet, final CellRange2 cellRange3, final Sheet sheet2, final short n, final boolean b, short n2, final ObjectListener z) throws CellException {
        // flag 1 copies formulas (and values), 2 copies values, 4 copies formats
        final boolean b3 = (n2 & 0x1) != 0x0;
        // Copying formulas also copies values, so flag 1 always brings flag 2 with it.
        if (b3) {
            n2 |= 0x2;
        }
        final boolean b4 = (n2 & 0x2) != 0x0;
        final boolean b5 = (n2 & 0x4) != 0x0;
        final CellRange j = sheet.book.createCopyContext(this, sheet);
        boolean b2 = false;
        try {
            // With b set, a single target cell grows to the size of the source, clamped at row
            // 1073741823 and column 32767. Example: target B2 with a 3x4 source becomes B2:E4.
            if (cellRange2.getRowCount() == 1 && cellRange2.getColumnCount() == 1 && b) {
                int n3 = cellRange2.firstRow + cellRange3.getRowCount() - 1;
                if (n3 > 1073741823) {
                    n3 = 1073741823;
                }
                cellRange2.setLastRow(n3);
                int n4 = cellRange2.firstCol + cellRange3.getColumnCount() - 1;
                if (n4 > 32767) {
                    n4 = 32767;
                }
                cellRange2.setLastCol(n4);
            }
            final int e = cellRange2.getRowCount();
            final int a = cellRange2.getColumnCount();
            final int e2 = cellRange3.getRowCount();
            final int a2 = cellRange3.getColumnCount();
            this.sourceRange.copy(cellRange3);
            this.targetRange.copy(cellRange2);
            this.checkProtected(cellRange2.firstRow, cellRange2.firstCol, cellRange2.lastRow, cellRange2.lastCol, n);
            final CellRange2 cellRange4 = new CellRange2(cellRange2);
            if (this.mergedRanges.intersects(cellRange4)) {
                this.mergedRanges.removeAll(cellRange4);
            }
            final CellRange2 cellRange5 = new CellRange2(cellRange3);
            if (sheet.mergedRanges.intersects(cellRange5)) {
                final RangeSet b6 = sheet.mergedRanges.subset(cellRange3);
                for (int i = 0; i < b6.ranges.length; ++i) {
                    final CellRange2 cellRange6 = new CellRange2(b6.ranges[i]);
                    cellRange6.offset(cellRange2.firstRow - cellRange3.firstRow, cellRange2.firstCol - cellRange3.firstCol);
                    this.mergedRanges.add(cellRange6);
                }
            }
            this.beginChange();
            this.refreshRows(cellRange2.firstRow, cellRange2.lastRow, false, true);
            // When target and source have the same row count, trailing rows that lie past the
            // stored rows of both sheets are skipped. Example: source rows 0..9 on a sheet with 6
            // stored rows, target rows 20..29 on a sheet with 25 stored rows: min(9-5, 29-24) = 4,
            // so only 6 rows are copied.
            int e3 = e;
            if (e3 == e2) {
                final int min = Math.min(cellRange3.lastRow - (sheet.count - 1), cellRange2.lastRow - (this.count - 1));
                if (min > 0) {
                    e3 -= min;
                }
            }
            if (e3 > 0) {
                this.ensureColumnCount(cellRange2.firstRow + e3 - 1, true);
            }
            final GraphicObjectFactory g_ = this.book.engine.getFactory();
            for (int k = 0; k < e3; ++k) {
                // A target larger than the source repeats it, because k % e2 tiles the source
                // rows. A 2-row source pasted into 5 rows reads source rows 0,1,0,1,0.
                final int n3 = cellRange3.firstRow + k % e2;
                final CellSlotList cellSlotList = (n3 >= sheet.count) ? null : sheet.columns[n3];
                final int n8 = cellRange2.firstRow + k;
                final CellSlotList column = this.getColumn(n8);
                int n4 = a;
                // Columns get the same trimming as rows when the widths match; columns get the
                // same tiling through m % a2.
                if (n4 == a2) {
                    final int min2 = Math.min(cellRange3.lastCol - (((cellSlotList == null) ? 0 : cellSlotList.count) - 1), cellRange2.lastCol - (column.count - 1));
                    if (min2 > 0) {
                        n4 -= min2;
                    }
                }
                if (n4 > 0) {
                    column.ensureSize(cellRange2.firstCol + n4 - 1, true);
                }
                for (int m = 0; m < n4; ++m) {
                    final int n5 = cellRange3.firstCol + m % a2;
                    final GraphicObject cell = (cellSlotList == null) ? null : ((n5 >= cellSlotList.count) ? null : cellSlotList.cells[n5]);
                    final int e4 = cellRange2.firstCol + m;
                    GraphicObject cell2 = column.cells[e4];
                    // A missing target cell counts as format 15, the default.
                    final int n10 = (cell2 == null) ? 15 : (cell2.flags & 0xFFF);
                    int n11 = n10;
                    if (b5) {
                        n11 = 15;
                        if (cell != null) {
                            n11 = (cell.flags & 0xFFF);
                            // Format indexes belong to the source workbook's format table, so they
                            // are translated when the copy goes into another workbook.
                            if (j.hasTargetBook()) {
                                n11 = j.targetBook.formatTable.translate(j.sourceBook.formatTable, n11, j);
                            }
                        }
                    }
                    final boolean b7 = cell != null && (cell.flags & 0x1000) != 0x0;
                    final boolean b8 = cell2 != null && (cell2.flags & 0x1000) != 0x0;
                    // b9 says whether the target ends up as a formula cell. When formulas are
                    // copied, it follows the source. When only formats are copied, an existing
                    // formula stays. When values are copied without formulas, the target becomes a
                    // plain cell.
                    final boolean b9 = b3 ? b7 : (!b4 && b8);
                    // Work is done only if a formula comes in, the formula state changes, the
                    // format changes, or a non-empty value comes in. Otherwise the else branch
                    // only clears what the flags ask it to clear.
                    if ((b3 && b7) || b8 != b9 || (b5 && n10 != n11) || (b4 && cell != null && cell.type != 0)) {
                        // An existing cell of the right kind is updated in place. Otherwise a new
                        // cell replaces it, and that new cell keeps the old value when values are
                        // not being copied.
                        if (cell2 != null && b8 == b9) {
                            if (b3 && b7) {
                                cell2.setFormula(this.adjustFormulaRange(n8, e4, cell, j));
                            }
                            if (b5) {
                                cell2.setFormat(n11);
                            }
                            if (b4) {
                                if (cell != null) {
                                    cell2.copyValue(cell);
                                }
                                else {
                                    cell2.type = 0;
                                    cell2.number = 0.0;
                                }
                            }
                        }
                        else {
                            final GraphicObject graphicObject = b9 ? g_.createFormulaCell(this, n8, e4, this.adjustFormulaRange(n8, e4, cell, j)) : g_.createCell(this, n8, e4);
                            graphicObject.setFormat(b5 ? n11 : n10);
                            if (b4) {
                                if (cell != null) {
                                    graphicObject.copyValue(cell);
                                }
                            }
                            else if (cell2 != null) {
                                graphicObject.copyValue(cell2);
                            }
                            cell2 = graphicObject;
                            column.cells[e4] = graphicObject;
                        }
                        // A cell left with no value, no formula and the default format is dropped,
                        // so rows stay sparse.
                        if (cell2 != null && cell2.type == 0 && (cell2.flags & 0x1000) == 0x0 && (cell2.flags & 0xFFF) == 0xF) {
                            column.cells[e4] = null;
                        }
                    }
                    else if (cell2 != null) {
                        if (cell == null) {
                            // With all three flags set (7), an empty source slot empties the
                            // target slot.
                            if (n2 == 7) {
                                column.cells[e4] = null;
                                continue;
                            }
                            if (b5) {
                                cell2.setFormat(15);
                            }
                        }
                        if (b4) {
                            cell2.type = 0;
                            cell2.number = 0.0;
                        }
                        final boolean b11 = cell2.type == 0 && (cell2.flags & 0xFFF) == 0xF;
                        // Copying formulas from an empty source slot turns a target formula cell
                        // back into a plain cell that keeps its current value and format.
                        if ((cell2.flags & 0x1000) != 0x0) {
                            if (b3) {
                                if (b11) {
                                    column.cells[e4] = null;
                                }
                                else {
                                    final GraphicObject cell3 = g_.createCell(this, n8, e4);
                                    cell3.setFormat(cell2.flags & 0xFFF);
                                    cell3.copyValue(cell2);
                                    column.cells[e4] = cell3;
                                }
                            }
                        }
                        else if (b11) {
                            column.cells[e4] = null;
                        }
                    }
                }
                this.trimAt(n8);
            }
            super.invalidate();
            int n12 = 0;
            // Row meta (with formats) and row labels (with values) are copied only when both
            // ranges span all columns; columns follow the same rule below. n12 counts these cases.
            // Both together means a whole-sheet copy, which also takes over the sheet comment.
            if (cellRange3.coversAllColumns() && cellRange2.coversAllColumns()) {
                if (b5) {
                    this.rowMeta.copyFrom(cellRange2.firstRow, cellRange2.getRowCount(), cellRange3.firstRow, cellRange3.getRowCount(), sheet.rowMeta, j);
                }
                if (b4) {
                    this.rowLabels.copyFrom(cellRange2.firstRow, cellRange2.lastRow, sheet.rowLabels, cellRange3.firstRow, cellRange3.getRowCount());
                }
                ++n12;
            }
            if (cellRange3.coversAllRows() && cellRange2.coversAllRows()) {
                if (b5) {
                    this.colMeta.copyFrom(cellRange2.firstCol, cellRange2.getColumnCount(), cellRange3.firstCol, cellRange3.getColumnCount(), sheet.colMeta, j);
                }
                if (b4) {
                    this.colLabels.copyFrom(cellRange2.firstCol, cellRange2.lastCol, sheet.colLabels, cellRange3.firstCol, cellRange3.getColumnCount());
                }
                ++n12;
            }
            if (n12 != 0) {
                this.markDirty(false, true);
                if (b4 && n12 == 2) {
                    this.setComment(sheet.getComment());
                }
            }
            // Other sheets are told about the copy only when values or formulas moved and a
            // notification sheet was given.
            if ((b4 || b3) && sheet2 != null && g_ != null) {
                g_.notifyCopy(sheet2.book, sheet2.sheetIndex, cellRange3.firstRow, cellRange3.firstCol, sheet2.sheetIndex, cellRange3.lastRow, cellRange3.lastCol, this.book, this.sheetIndex, cellRange2.firstRow, cellRange2.firstCol, this.sheetIndex, cellRange2.lastRow, cellRange2.lastCol, 6, z);
            }
            b2 = true;
        }
        finally {
            if (!b2) {
                this.book.discardPending();
            }
            this.beginChange();
        }
    }

    public final void copy(final Sheet sheet, final CellRange cellRange) {
        this.sheetFlags = sheet.sheetFlags;
        this.autoFit = sheet.autoFit;
        this.defaultStyle = sheet.defaultStyle;
        this.defaultRowStyle = sheet.defaultRowStyle;
        this.defaultColStyle = sheet.defaultColStyle;
    }

    /**
     * Fills a grid sized to the range; missing cells become empty entries.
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
                    cells[j].assign(cell);
                }
                else {
                    final app.model.Cell formulaResult = cells[j];
                    formulaResult.type = 0;
                    formulaResult.number = 0.0;
                }
            }
        }
    }

    final void fillBlankCells(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.ensureCapacity(n3);
        for (int n6 = n; n6 <= n3; ++n6) {
            final CellSlotList column = this.getColumn(n6);
            column.ensureSize(n4);
            for (int n7 = n2; n7 <= n4; ++n7) {
                if (((n7 >= column.count) ? null : column.cells[n7]) == null) {
                    column.items[n7] = new GraphicObject(this, n5);
                }
            }
        }
    }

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

    public final void insertObject(final GRObject grObject) {
        this.notifyObject(grObject, true, true);
        this.objects.insert(grObject);
    }

    private final void clearRow(final int n) {
        if (n <= this.count - 1 && ((n >= this.count) ? null : this.columns[n]) != null) {
            this.setColumn(n, null);
        }
    }

    /**
     * Enters user text into cell (n, n2). Input starting with '=' becomes a formula, unless the
     * cell's format type is 8, which keeps all input as literal text. A leading apostrophe also
     * forces text and is stored as the format's quotePrefix. A validation rule is checked after
     * the cell has changed. If it fails, the previous cell is restored and validateCell decides
     * what happens next: 0 and 1 throw code 42 (1 shows a message first), 2 enters the input again
     * without validation, 3 re-validates possibly edited input, and any other answer keeps the
     * restored cell and returns without throwing.
     */
    public final void enterValue(final MessageSink mb, final int n, final int n2, app.model.TextBuffer fixedBuffer) throws CellException {
        final Workbook book = this.book;
        final boolean b = this.getFormatType(n, n2) == 8;
        final app.model.BaseSpec scratchBuffer = book.env.acquire(fixedBuffer);
        final ValidationRule rule = this.book.getValidation(this.getStyleOf(this.getCell(n, n2), n, n2, 0));
        if (!b && scratchBuffer.startsWith('=')) {
            // Cells that have a validation formula refuse formula input.
            if (rule.formula != null) {
                throw new CellException((short)1, (rule.message != null && rule.message.length() != 0) ? rule.message : "Cannot enter bifRW formula into a cell with bifRW validation rule.");
            }
            this.setFormulaInternal(n, n2, false, scratchBuffer, 1);
            book.env.release(scratchBuffer);
            return;
        }
        boolean b2 = true;
        GraphicObject cell;
        validation:
        while (true) {
            final boolean i = scratchBuffer.startsWith('\'');
            // Text longer than 32767 characters is refused with code 25.
            if (scratchBuffer.length() > 32767) {
                throw new CellException((short)25);
            }
            // Passing true for b keeps a shared cell aside in removedCell, so it can be put back
            // if validation fails.
            cell = this.obtainCell(n, n2, true, true, true, false);
            final GraphicObject previous = this.removedCell;
            this.removedCell = null;
            final short z = book.getCellFormat(cell).formatIndex;
            this.outIndex[0] = -1;
            if (!i && !b && cell.parseValue(book.env, scratchBuffer, this.outIndex)) {
                final short parsed = this.outIndex[0];
                if (parsed >= 0) {
                    final short format = Workbook.mapFormatIndex(parsed);
                    // The parser may report a number format. The cell's format changes only when
                    // the type differs, so a date typed into a cell with another date format keeps
                    // the existing format.
                    if (format != z) {
                        final app.model.NumberFormat2 newStyle = book.getFormatterById(format);
                        final app.model.NumberFormat2 oldStyle = book.getFormatterById(z);
                        if (newStyle.getType() != oldStyle.getType() && (!newStyle.isDate() || !oldStyle.isDate())) {
                            this.setFormat(new CellRange2(n, n2, n, n2), format);
                        }
                    }
                }
            }
            else {
                cell.setText(scratchBuffer);
            }
            final CellFormat3 qi = book.getFormat(cell.flags & 0xFFF);
            // The quote prefix always follows the input; when it differs, a copy of the format
            // with the flag flipped is added.
            if (qi.quotePrefix != i) {
                final CellFormat3 qi2 = (CellFormat3)qi.copyFor(Workbook.DEFAULT_CONTEXT);
                qi2.quotePrefix = i;
                cell.setFormat(book.formatTable.add(qi2));
            }
            if (!b2 || rule.formula == null) {
                break;
            }
            final app.model.TextBuffer z_ = new app.model.TextBuffer(rule.message);
            final CellAccessor e = book.engine.getFactory().evaluate(rule.formula, this, n, n2, true);
            boolean i2 = false;
            if (e.hasMessage()) {
                e.getMessage(z_);
            }
            else {
                i2 = e.booleanValue();
            }
            if (i2) {
                break;
            }
            // restore the previous cell before asking how to proceed
            final CellSlotList column = (n >= this.count) ? null : this.columns[n];
            column.removeCell(n2);
            column.setCell(n2, previous);
            // The buffer is copied so validateCell can hand back edited input without touching the
            // caller's buffer.
            fixedBuffer = new app.model.TextBuffer(fixedBuffer);
            final short i3 = book.validateCell(this, n, n2, (short)1, fixedBuffer, z_);
            scratchBuffer.set(fixedBuffer);
            switch (i3) {
                case 0: {
                    break;
                }
                case 1: {
                    // An empty message is replaced by a generated text that names the failed rule.
                    if (z_.length() == 0) {
                        z_.setText(new StringBuffer().append("Validation rule ").append(rule.formatFormula(book, n, n2, 1)).append(" failed.").toString());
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
            throw new CellException((short)42);
        }
        if (book.hasCellListeners()) {
            book.getCellListener(cell).onChange(book.env, cell);
        }
        book.env.release(scratchBuffer);
    }

    public final void enterFormulaRange(final MessageSink mb, final int n, final int n2, final int n3, final int n4, final app.model.TextBuffer fixedBuffer) throws CellException {
        final app.model.BaseSpec scratchBuffer = this.book.env.acquire(fixedBuffer);
        if (scratchBuffer.startsWith('=')) {
            this.enterFormulaBlock(n, n2, n3, n4, scratchBuffer, 1);
        }
        this.book.env.release(scratchBuffer);
    }

    final boolean hasName(final String s) {
        return this.sheetName.equalsIgnoreCase(s);
    }

    /**
     * Returns the smallest range that holds all stored cells, or all -1 when there are none. It
     * starts with bounds past the sheet limits, so the first stored row sets them.
     */
    public final void computeUsedBounds(final CellRange2 p0) {
        p0.set(1073741824, 32768, -1, -1);
        final int lastRow = this.count - 1;
        if (lastRow >= 0) {
            for (int n = this.firstIndex(); n <= lastRow; ++n) {
                final CellSlotList cellSlotList = (n >= this.count) ? null : this.columns[n];
                if (cellSlotList != null && cellSlotList.count != 0) {
                    final int i = cellSlotList.firstIndex();
                    final int last = cellSlotList.count - 1;
                    if (i < p0.firstCol) {
                        p0.setFirstCol(i);
                    }
                    if (last > p0.lastCol) {
                        p0.setLastCol(last);
                    }
                    if (n < p0.firstRow) {
                        p0.setFirstRow(n);
                    }
                    if (n > p0.lastRow) {
                        p0.setLastRow(n);
                    }
                }
            }
        }
        if (p0.firstCol > p0.lastCol) {
            p0.set(-1, -1, -1, -1);
        }
    }

    public final Workbook getWorkbook() {
        return this.book;
    }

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
     * Builds the text shown when editing a cell. Formulas appear as '=' plus their source, wrapped
     * in braces for array formulas when showArrayBraces is set. Text gets its apostrophe back.
     * Dates appear as date and time. Nothing is written when the format hides formulas and
     * isAutoFit() is true. suspended is cleared for the call and always restored.
     */
    public final void formatCellTo(final int n, final int n2, final boolean showArrayBraces, final app.model.TextBuffer fixedBuffer) {
        final boolean suspended = this.suspended;
        this.suspended = false;
        try {
            final GraphicObject cell = this.getCell(n, n2);
            fixedBuffer.reset();
            if (cell != null) {
                final CellFormat3 qi = this.book.getCellFormat(cell);
                if (!qi.formulaHidden || !this.isAutoFit()) {
                    if ((cell.flags & 0x1000) != 0x0) {
                        fixedBuffer.append('=');
                        fixedBuffer.append(this.formatFormula(cell, n, n2, 1));
                        if (showArrayBraces && cell.isArrayFormula()) {
                            fixedBuffer.insert('{', 0);
                            fixedBuffer.append('}');
                        }
                    }
                    else if (cell.type == 2) {
                        if (qi.quotePrefix) {
                            fixedBuffer.append('\'');
                        }
                        fixedBuffer.append(cell.textValue);
                    }
                    else {
                        dateTime: {
                            if (cell.type == 1) {
                                final app.model.NumberFormat2 x = this.book.getFormatter(qi);
                                if (x.isDate()) {
                                    final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
                                    textBuffer.prepare();
                                    final double value = cell.number;
                                    // Only numbers in [0, 2958466) are written as dates; anything
                                    // else falls through to formatTo.
                                    if (value >= 0.0 && value < 2958466.0) {
                                        this.book.getFormatterById(Workbook.mapFormatIndex((short)8)).format(this.book.env, cell, textBuffer);
                                        fixedBuffer.append(textBuffer);
                                    }
                                    // The time is appended when the format shows time or the value
                                    // has a fraction. Example: 100.5 with a date-only format gives
                                    // date, space, time; 100.0 gives the date alone.
                                    if (!x.hasTime()) {
                                        final double number = cell.number;
                                        if (number < 0.0 || number >= 2958466.0 || Math.floor(number) >= number) {
                                            break dateTime;
                                        }
                                    }
                                    this.book.getFormatterById(Workbook.mapFormatIndex((short)13)).format(this.book.env, cell, textBuffer);
                                    if (fixedBuffer.length() != 0) {
                                        fixedBuffer.append(' ');
                                    }
                                    fixedBuffer.append(textBuffer);
                                }
                            }
                        }
                        if (fixedBuffer.length() == 0) {
                            cell.formatTo(fixedBuffer, this.book.env);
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
     * No stream is given, so exportRange writes only to the buffer, and the IOException is
     * ignored.
     */
    public final String getFormattedText(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final app.model.TextBuffer z_ = new app.model.TextBuffer(256);
        try {
            this.exportRange(n, n2, n3, n4, b, null, z_);
        }
        catch (IOException ex) {}
        return z_.toString();
    }

    final Run getColumnMeta(final int n) {
        return this.colMeta.getRun(n);
    }

    private final ColumnMetrics prepareMetrics(final app.draw.TextWrapper measurer, final CellFormat2 id) {
        if (this.autoFitCalc == null) {
            this.autoFitCalc = new ColumnMetrics();
        }
        measurer.setFont(this.book.getFontAt(0), this.book.getEnvironment(), id.scale);
        this.autoFitCalc.init(this, id, id, app.model.CellBase.dpiX, app.model.CellBase.dpiX, measurer.width('0'), false);
        return this.autoFitCalc;
    }

    public final String getColLabel(final int n) {
        return this.colLabels.get(n);
    }

    public final int getColumnWidth(final int n) {
        return this.colMeta.getSize(n);
    }

    public final int countRows(final CellFormat2 cellFormat2) {
        return new ColumnMetrics(this, cellFormat2, cellFormat2, false).charWidth;
    }

    public final int getColumnCount() {
        return this.colMeta.getDefaultSize();
    }

    public final int getRowCount() {
        return this.rowMeta.getDefaultSize();
    }

    public final String getDisplayValue(final int n, final int n2) {
        this.formatCellInto(n, n2, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    /**
     * Reads through evalSheet, which may be another sheet named in s. evalSheet is cleared in
     * finally so no reference is kept afterward.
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

    public final GRObject firstObject() {
        GRObject grObject;
        // Objects flagged m_bDeleted stay linked and are skipped here.
        for (grObject = this.objects.first; grObject != null && grObject.m_bDeleted; grObject = grObject.next) {}
        return grObject;
    }

    public final String getDisplayText(final int n, final int n2) {
        this.formatCellInto(n, n2, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    /**
     * With b set, formula cells are recalculated before they are formatted.
     */
    public final void formatCellInto(final int n, final int n2, final boolean b, final app.model.TextBuffer textBuffer) {
        textBuffer.reset();
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.ensureCalculated(true);
            }
            cell.formatTo(textBuffer, this.book.env);
        }
    }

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
     * Returns the workbook's single iterator pointed at this sheet's objects; the next call, for
     * any sheet, repoints it.
     */
    public final ObjectIterator getObjectsView() {
        this.book.objectIterator.list = this.objects;
        return this.book.objectIterator;
    }

    public final GRObject getObject(final int n) {
        return this.objects.get(n);
    }

    public final GRObject findObject(final String s) {
        return this.objects.find(s);
    }

    public final int getDefaultRowHeight() {
        return this.rowMeta.getStandardSize();
    }

    public final int getDefaultColumnWidth() {
        return this.colMeta.getStandardSize();
    }

    public final int getUsedMaxColumn() {
        this.computeUsedBounds(this.scratchRange);
        return this.scratchRange.lastCol;
    }

    /**
     * Returns count - 1 of the list stored at index n, or -1 when none is stored there.
     */
    public final int getLastRowInColumn(final int n) {
        final app.model.NodeArray nodeArray = (n >= this.count) ? null : this.columns[n];
        if (nodeArray == null) {
            return -1;
        }
        return nodeArray.count - 1;
    }

    public final int getUsedMaxRow() {
        this.computeUsedBounds(this.scratchRange);
        return this.scratchRange.lastRow;
    }

    /**
     * Accepts a single cell or a 1x1 range that resolves to a sheet; anything else throws code 2.
     */
    private final void prepareEval(final String s) throws CellException {
        final CellAccessor z = this.book.getReferenceParser().parse(s, this, 0, 0, false, 1);
        if ((!z.isCell() && (!z.isRange() || z.getRowCount() != 1 || z.getColumnCount() != 1)) || z.getSheet() == null) {
            throw new CellException((short)2);
        }
        this.evalSheet = z.getSheet();
        this.evalRow = z.getRow();
        this.evalCol = z.getCol();
    }

    public final boolean isTruthy(final int n, final int n2, final boolean b) {
        final GraphicObject cell = this.getCell(n, n2);
        boolean b2 = false;
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.ensureCalculated(true);
            }
            b2 = cell.toBoolean(this.book.env);
        }
        return b2;
    }

    public final String getSheetName() {
        return this.sheetName;
    }

    /**
     * Moves gridPoint one step in direction n: 0 left, 1 right, 2 up, 3 down. If both the start
     * cell and its neighbour are filled, it goes to the last filled cell of that block. If the
     * neighbour is empty, it goes to the next filled cell or to the sheet edge. The result is
     * clamped to rows 0..1073741823 and columns 0..32767.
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
                if (!this.cellHasValue(d, b)) {
                    // skip empty cells up to the next filled one
                    while (true) {
                        d += n2;
                        b += n3;
                        if (d < 0 || d > 1073741823 || b < 0 || b > 32767 || this.cellHasValue(d, b)) {
                            break search;
                        }
                        // No cells exist past the stored rows, so a downward search jumps to the
                        // last row, and an upward one jumps to this.count, whose next step is the
                        // last stored row.
                        if (d >= count && n2 != 0) {
                            d = (n2 >= 0) ? 1073741823 : count;
                        }
                    }
                }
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
                    // Step back onto the last filled cell.
                    d -= n2;
                    b -= n3;
                }
            }
        }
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
     * A missing cell reads as 0.0. With b set, formula cells are recalculated first.
     */
    public final double getNumber(final int n, final int n2, final boolean b) {
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            if (b && (cell.flags & 0x1000) != 0x0) {
                this.book.ensureCalculated(true);
            }
            return cell.toNumber(this.book.env);
        }
        return 0.0;
    }

    public final PageOptions getLayout() {
        return this.layout;
    }

    /**
     * Uses the print area name when one is defined. Otherwise it adds one range from A1 to the
     * last used cell, which also covers the extent of drawing objects. An empty sheet with no
     * objects adds nothing.
     */
    public final void computeUsedBounds(final RangeList list) {
        this.getPrintArea(list);
        if (list.size() == 0) {
            final CellRange2 cellRange2 = new CellRange2();
            this.computeUsedBounds(cellRange2);
            final CellRange2 cellRange3 = new CellRange2();
            this.objects.getBounds(cellRange3);
            if (!cellRange3.isEmpty()) {
                if (cellRange2.isEmpty()) {
                    cellRange2.copy(cellRange3);
                }
                else {
                    if (cellRange3.lastRow > cellRange2.lastRow) {
                        cellRange2.setLastRow(cellRange3.lastRow);
                    }
                    if (cellRange3.lastCol > cellRange2.lastCol) {
                        cellRange2.setLastCol(cellRange3.lastCol);
                    }
                }
            }
            if (!cellRange2.isEmpty()) {
                cellRange2.setFirstCol(0);
                cellRange2.setFirstRow(0);
                list.add(cellRange2);
            }
        }
    }

    public final void getPrintArea(final RangeList list) {
        final ObjectDef z = this.book.findName(ObjectDef.builtIn(6));
        if (z != null) {
            z.getRanges(this, list);
            return;
        }
        list.clear();
    }

    public final void renderStyle(final RangeList list) {
        final ObjectDef z = this.book.findName(ObjectDef.builtIn(7));
        if (z != null) {
            z.getRanges(this, list);
            return;
        }
        list.clear();
    }

    public final int getRowHeight(final int n) {
        return this.rowMeta.getSize(n);
    }

    final Run getRowMeta(final int n) {
        return this.rowMeta.getRun(n);
    }

    public final String getRowLabel(final int n) {
        return this.rowLabels.get(n);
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
                this.book.ensureCalculated(true);
            }
            cell.formatTo(fixedBuffer, this.book.env);
        }
    }

    /**
     * Returns the format of a blank cell, built from its row and column runs. A non-default column
     * format is the base. A different non-default row format is merged on top of it into
     * scratchFormats[n3]. n3 is a slot from 0 to 2, so up to three merged results can be held at
     * once. A slot is reused as long as both source formats are the same objects.
     */
    public final CellFormat3 getStyle(final int n, final int n2, final int n3) {
        final int b = this.rowMeta.getRun(n).formatIndex;
        final int b2 = this.colMeta.getRun(n2).formatIndex;
        CellFormat3 cellFormat3;
        if (b2 != 15) {
            cellFormat3 = this.book.getFormat(b2);
            if (b != 15 && b != b2) {
                // merged row and column format, cached per slot
                final CellFormat3 qi2 = this.scratchFormats[n3];
                final CellFormat3 qi3 = this.book.getFormat(b);
                if (this.cachedSources[n3] == cellFormat3 && this.cachedFormats[n3] == qi3) {
                    cellFormat3 = qi2;
                }
                else {
                    try {
                        this.cachedSources[n3] = cellFormat3;
                        qi2.copy(cellFormat3, Workbook.DEFAULT_CONTEXT);
                        this.cachedFormats[n3] = qi3;
                        qi2.merge(qi3);
                        qi2.fromStyle = false;
                        qi2.fromParent = false;
                        cellFormat3 = qi2;
                    }
                    catch (CellException ex) {}
                }
            }
        }
        else {
            cellFormat3 = this.book.getFormat(b);
        }
        return cellFormat3;
    }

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
     * Returns 0 for empty, value types 1..4 as stored, and the negated type for formula cells,
     * after recalculation. Other value types read as 0.
     */
    public final short getCellType(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        short n3 = 0;
        if (cell != null) {
            if ((cell.flags & 0x1000) != 0x0) {
                this.book.ensureCalculated(true);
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

    public final void fillValue(final int n, final int n2, final app.model.Cell formulaResult) {
        if (n < this.count) {
            final CellSlotList cellSlotList = this.columns[n];
            if (cellSlotList != null) {
                final GraphicObject cell = (n2 >= cellSlotList.count) ? null : cellSlotList.cells[n2];
                if (cell != null) {
                    formulaResult.assign(cell);
                    return;
                }
            }
        }
        formulaResult.type = 0;
        formulaResult.number = 0.0;
    }

    /**
     * For a blank cell, uses the column format if it is non-default and applied; otherwise the row
     * format.
     */
    public final short getFormatType(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        CellFormat3 qi;
        if (cell != null) {
            qi = this.book.getCellFormat(cell);
        }
        else {
            final int b = this.colMeta.getRun(n2).formatIndex;
            if (b == 15 || !(qi = this.book.getFormat(b)).applied) {
                qi = this.book.getFormat(this.rowMeta.getRun(n).formatIndex);
            }
        }
        return this.book.getFormatter(qi).getType();
    }

    final void ensureCapacity(final int n) {
        if (n >= this.count) {
            this.resize(n + 1, true);
        }
    }

    private final void ensureColumnCount(final int n, final boolean b) {
        if (n >= this.count) {
            this.resize(n + 1, b);
        }
    }

    /**
     * Resets the sheet to defaults and names it "Sheet" followed by the first free number counting
     * from sheetIndex + 1, wrapping to 1 after 32768. The sheet always ends up with at least one
     * selected cell.
     */
    final void addSheet(final boolean b) {
        this.resetDefaults();
        this.sheetFlags = 0;
        this.autoFit = false;
        this.defaultColStyle = -1;
        this.defaultRowStyle = -1;
        this.defaultStyle = -1;
        this.editState.init();
        this.layout.init();
        int n = this.sheetIndex + 1;
        while (true) {
            final String name = new StringBuffer().append("Sheet").append(n).toString();
            if (this.book.findSheet(name) == null) {
                this.setNameInternal(name, true, false);
                if (this.editState.selections.size() == 0) {
                    this.editState.selections.addCell(0, 0);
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

    final GraphicObject getCellRecord(final int n, final int n2) {
        return this.getColumn(n).getOrCreateCell(this, n2);
    }

    final void resetDefaults() {
        this.rowMeta.init(1073741823, 255, 255, true);
        this.colMeta.init(32767, 2342, 1600, false);
    }

    /**
     * Creates the row list on demand and grows the array, so it never returns null.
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

    final void markDirty(final boolean b, final boolean b2) {
        this.markDirtyFull(b, b2, true);
    }

    /**
     * b2 widens the dirty band to all rows, b3 marks the workbook modified, and a change covering
     * the whole sheet is fired.
     */
    final void markDirtyFull(final boolean b, final boolean b2, final boolean b3) {
        if (b2) {
            this.extendDirty(0, 1073741823);
        }
        if (b3) {
            this.book.setModified(false);
        }
        int n = 4;
        int n2 = 0;
        if (b) {
            n |= 0x8;
            n2 = 128;
        }
        this.book.fireChange(n, n2, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
    }

    /**
     * Sheets created with noRecalc do not mark the workbook modified.
     */
    private final void beginChange() {
        if (!this.noRecalc) {
            this.book.markModified();
        }
    }

    private final void endChange() {
        if (!this.noRecalc) {
            this.book.flushModified();
        }
    }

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
            this.book.markStructureChanged();
        }
    }

    public final boolean isArrayFormula(final int n, final int n2) {
        final GraphicObject cell = this.getCell(n, n2);
        if (cell != null) {
            return cell.isArrayFormula();
        }
        return false;
    }

    /**
     * A width of 0 also counts as hidden.
     */
    public final boolean isColumnHidden(final int n) {
        final Run run = this.colMeta.getRun(n);
        return run.hidden || run.size == 0;
    }

    public final boolean hasRowAutoSize() {
        return this.rowMeta.autoSize;
    }

    public final boolean isAutoFit() {
        return this.autoFit;
    }

    public final boolean isRowAutoSize(final int n) {
        return this.rowMeta.getRun(n).autoSize;
    }

    public final boolean isRowHidden(final int n) {
        final Run run = this.rowMeta.getRun(n);
        return run.hidden || run.size == 0;
    }

    private final boolean cellHasValue(final int n, final int n2) {
        final app.model.Cell i = this.getCell(n, n2);
        return i != null && i.type != 0;
    }

    final boolean hasOtherColumnStyle(final int i) {
        this.book.getFormat(i);
        Run c = this.colMeta.firstRun();
        do {
            if (i != c.formatIndex) {
                return true;
            }
        } while ((c = c.next) != null);
        return false;
    }

    /**
     * Moves the cells of rows n..n3, columns n2..n4 by n5 rows and n6 columns. A row move spanning
     * all columns moves whole row lists along with row meta and labels; a column move spanning all
     * rows does the same for column meta and labels. With b, the newly opened band takes the
     * format of its neighbour. Pending workbook changes are always discarded at the end.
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
                // Rows past the stored ones hold nothing, so the range is cut to this.count - 1.
                if (range.lastRow >= count) {
                    range.setLastRow(count - 1);
                }
                if (range.lastRow >= range.firstRow) {
                    this.ensureCapacity(range.lastRow + n5);
                    int rowStep = 1;
                    int colStep = 1;
                    // walk against the shift direction so nothing is overwritten
                    if (n6 > 0) {
                        range.reverseColumns();
                        colStep = -1;
                    }
                    if (n5 > 0) {
                        range.reverseRows();
                        rowStep = -1;
                    }
                    int row = range.firstRow;
                    while (true) {
                        final CellSlotList cellSlotList = (row >= this.count) ? null : this.columns[row];
                        if (wholeRows) {
                            this.setColumn(row, null);
                            this.setColumn(row + n5, cellSlotList);
                        }
                        else if (n5 == 0) {
                            if (cellSlotList != null) {
                                cellSlotList.moveCells(n2 + n6, n2, n4 - n2 + 1);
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
                            if (last >= n2) {
                                final CellSlotList target = this.getColumn(row + n5);
                                target.ensureSize(last + n6);
                                int col = range.firstCol;
                                final int colEnd = range.lastCol;
                                while (true) {
                                    final GraphicObject cell = (col >= cellSlotList.count) ? null : cellSlotList.cells[col];
                                    if (cell != null) {
                                        cellSlotList.setCell(col, null);
                                        target.setCell(col + n6, cell);
                                    }
                                    else {
                                        // An empty source slot clears its destination, so old
                                        // cells there do not survive the move.
                                        target.removeCell(col + n6);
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
                                    target.clearCells(n2 + n6, n4 - n2 + 1);
                                }
                            }
                            this.trimAt(row);
                            this.trimAt(row + n5);
                        }
                        if (row == range.lastRow) {
                            super.invalidate();
                            break;
                        }
                        row += rowStep;
                    }
                }
                if (wholeRows) {
                    this.rowLabels.move(n + n5, n, n3 - n + 1);
                    this.rowLabels.invalidate();
                    this.rowMeta.move(n + n5, n, n3 - n + 1);
                }
                if (wholeColumns) {
                    this.colLabels.move(n2 + n6, n2, n4 - n2 + 1);
                    this.colLabels.invalidate();
                    this.colMeta.move(n2 + n6, n2, n4 - n2 + 1);
                }
                range.set(n, n2, n3, n4);
                // Example: inserting 2 rows at row 10 (n = 10, n5 = 2) copies the formats of row 9
                // into rows 10..11 and extends from there. Row 0 or column 0 has no neighbour, so
                // it is skipped.
                if (b) {
                    boolean extend = false;
                    final CellRange2 added = new CellRange2(n, n2, n3, n4);
                    final CellRange2 neighbour = new CellRange2(added);
                    if (n5 != 0) {
                        if (n != 0) {
                            neighbour.setRows(n - 1, n - 1);
                            added.setLastRow(n + n5 - 1);
                            extend = true;
                        }
                    }
                    else if (n2 != 0) {
                        neighbour.setColumns(n2 - 1, n2 - 1);
                        added.setLastCol(n2 + n6 - 1);
                        extend = true;
                    }
                    if (extend) {
                        this.copy(added, this, neighbour, null, (short)0, false, (short)4);
                        new ExtendOperation(this, added, n5 != 0).run(false);
                    }
                }
            }
            finally {
                this.book.discardPending();
            }
            // Moves of whole rows or columns mark the whole sheet dirty; otherwise both the old
            // area and the shifted area are refreshed.
            if (wholeRows || wholeColumns) {
                this.markDirty(false, true);
            }
            else {
                this.refreshSheet();
                this.refreshRows(range.firstRow, range.lastRow, false, true);
                range.shift(n5, n6);
                range.clamp();
                this.refreshRows(range.firstRow, range.lastRow, false, true);
            }
            this.beginChange();
        }
    }

    /**
     * Returns the cell at (n, n2), creating or replacing it as needed. b replaces a shared cell
     * instead of writing into it. b2 gives a new cell the merged row and column format. b3
     * refreshes the row. b4 asks for a formula cell. A cell of the wrong kind is replaced, and the
     * replacement keeps its format.
     */
    private final GraphicObject obtainCell(final int n, final int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4) throws CellException {
        final CellSlotList column = this.getColumn(n);
        GraphicObject removedCell = (n2 >= column.count) ? null : column.cells[n2];
        final GraphicObject graphicObject = removedCell;
        this.removedCell = null;
        if (removedCell != null && b && removedCell.isShared(this)) {
            this.removedCell = removedCell;
            removedCell = null;
        }
        if (removedCell == null || b4 != ((removedCell.flags & 0x1000) != 0x0)) {
            final GraphicObjectFactory c = this.book.engine.getFactory();
            removedCell = b4 ? c.createFormulaCell(this, n, n2, null) : c.createCell(this, n, n2);
            if (graphicObject != null) {
                removedCell.setFormat(graphicObject.flags & 0xFFF);
                // A shared cell is detached with setCell(null) and kept in removedCell; any other
                // cell is taken out through removeCell.
                if (this.removedCell != null) {
                    column.setCell(n2, null);
                }
                else {
                    column.removeCell(n2);
                }
                this.beginChange();
            }
            else {
                column.prepareSlot(n2);
                if (b2) {
                    removedCell.setFormat(this.getRowMetaFormat(n, n2));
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
        return this.resolveStyle(this.rowMeta.getRun(n).formatIndex, this.colMeta.getRun(n2).formatIndex, Workbook.DEFAULT_CONTEXT);
    }

    protected final app.model.CellBase[] newArray(final int n) {
        return new CellSlotList[n];
    }

    /**
     * Loads delimited text into the sheet starting at the top-left of rangeRef, and sets
     * rangeRef's last row and column to the loaded size. read() returning '\0' ends the input.
     * "\r\n", '\r' and '\n' each end a line. The target is cleared first: values only with
     * keepFormats, cells and formats otherwise.
     */
    final void readCsv(final RangeRef rangeRef, final app.stream.CharSource source, final boolean keepFormats) throws CellException, IOException {
        // tab is the separator unless commas outnumber tabs
        this.listSeparator = '\t';
        // n counts tab separators minus commas over the whole text.
        int n = 0;
        source.rewind();
        char c = source.read();
        while (c != '\0') {
            while (c != '\r' && c != '\n') {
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
        // The second pass counts rows and the field count of the widest row. Example: "a,b\nc,d,e"
        // read with ',' gives 2 rows and 3 columns.
        source.rewind();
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
        rangeRef.lastRow = rangeRef.firstRow + rows - 1;
        rangeRef.lastCol = rangeRef.firstCol + cols - 1;
        // Code 28 is thrown when the data would go past the last row or column.
        if (rangeRef.lastRow > 1073741823 || rangeRef.lastCol > 32767) {
            throw new CellException((short)28);
        }
        final char[] array = new char[32768];
        final short[] array2 = new short[1];
        this.applyFormat(rangeRef.firstRow, rangeRef.firstCol, rangeRef.lastRow, rangeRef.lastCol, false, (short)7, (short)(keepFormats ? 2 : 3), keepFormats);
        boolean done = false;
        final app.model.BaseSpec scratchBuffer = this.book.env.acquire();
        final Workbook book = this.book;
        try {
            source.rewind();
            this.ensureCapacity(rangeRef.lastRow);
            int row = rangeRef.firstRow;
            char ch = source.read();
            while (ch != '\0') {
                final CellSlotList column = this.getColumn(row);
                int col = rangeRef.firstCol;
                while (ch != '\0' && ch != '\r' && ch != '\n') {
                    int length = 0;
                    while (ch != '\r' && ch != '\n' && ch != this.listSeparator) {
                        // A field longer than 32767 characters gives code 25.
                        if (length == 32767) {
                            throw new CellException((short)25);
                        }
                        array[length++] = ch;
                        if ((ch = source.read()) == '\0') {
                            break;
                        }
                    }
                    // An empty field leaves its slot empty.
                    if (length != 0) {
                        scratchBuffer.set(array, 0, length);
                        // With keepFormats, the text is parsed against the cell's existing format.
                        // Otherwise a new cell takes the row and column format, and the format the
                        // parser detects is applied when it differs.
                        if (keepFormats) {
                            final GraphicObject cell = this.obtainCell(row, col, false, true, false, false);
                            if (book.getFormatter(book.getCellFormat(cell)).getType() == 8 || !cell.parseValue(book.env, scratchBuffer, null)) {
                                cell.setText(scratchBuffer);
                            }
                        }
                        else {
                            column.prepareSlot(rangeRef.lastCol);
                            final GraphicObject cell = new GraphicObject(this);
                            cell.setFormat(this.getRowMetaFormat(row, col));
                            array2[0] = -1;
                            if (book.getFormatter(book.getCellFormat(cell)).getType() == 8 || !cell.parseValue(book.env, scratchBuffer, array2)) {
                                cell.setText(scratchBuffer);
                            }
                            column.setCell(col, cell);
                            if (array2[0] >= 0) {
                                final short format = Workbook.mapFormatIndex(array2[0]);
                                if (format != book.getFormat(cell.flags & 0xFFF).formatIndex) {
                                    this.setFormat(new CellRange2(row, col), format);
                                }
                            }
                        }
                    }
                    if (ch == this.listSeparator) {
                        ++col;
                        ch = source.read();
                    }
                }
                this.trimAt(row);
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
            // On any failure, pending workbook changes are discarded and the error is rethrown.
            book.env.release(scratchBuffer);
            if (!done) {
                book.discardPending();
            }
            throw e;
        }
        done = true;
        book.env.release(scratchBuffer);
        if (!done) {
            book.discardPending();
        }
        super.invalidate();
    }

    /**
     * Hoare-style quicksort on row or column indexes, comparing against the middle element's index
     * through compareRows. It is not stable, so equal rows may swap places.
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
     * Returns true and fills formulaResult with the number, or with empty for a missing or empty
     * cell. Returns false for any other stored value type, leaving formulaResult untouched.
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

    private final void recalc(final int n, final int n2) {
        this.book.engine.getFactory().recalc(this, n, n2);
    }

    /**
     * An empty band means start > end, so the next extendDirty sets both ends. Example: after a
     * reset, extendDirty(5, 8) gives the band 5..8.
     */
    private final void resetDirty() {
        this.dirtyStart = 1073741823;
        this.dirtyEnd = 0;
    }

    final void removeObject(final GRObject grObject) {
        this.notifyObject(grObject, true, false);
        this.objects.remove(grObject);
    }

    /**
     * Enters one formula for the block n..n3, n2..n4. The top-left cell gets the formula with the
     * block range. The rest of the first row and the rows below are then filled by copying that
     * cell with all flags, and since those cells lie inside the block, they reuse the same formula
     * object.
     */
    public final void enterFormulaBlock(final int n, final int n2, final int n3, final int n4, final app.model.BaseSpec scratchBuffer, final int n5) throws CellException {
        this.setFormulaInternal(n, n2, true, scratchBuffer, n5);
        final GraphicObject cell = this.getCell(n, n2);
        cell.setPosition(n, n2);
        cell.getFormula().setRange(this.book.engine.getFactory(), n, n2, n3, n4);
        final CellRange2 hb = new CellRange2(n, n2);
        final CellRange2 hb2 = new CellRange2();
        if (n4 > n2) {
            hb2.set(n, n2 + 1, n, n4);
            this.copy(hb2, this, hb, null, (short)0, false, (short)7);
        }
        if (n3 > n) {
            hb2.set(n + 1, n2, n3, n4);
            this.copy(hb2, this, hb, null, (short)0, false, (short)7);
        }
    }

    private final void setCellAt(final int n, final int n2, final GraphicObject graphicObject) {
        this.columns[n].cells[n2] = graphicObject;
    }

    public final void pasteText(final String s, final RangeRef rangeRef, final boolean b) throws CellException {
        try {
            this.readCsv(rangeRef, new app.stream.StringCharSource(s), b);
            return;
        }
        catch (IOException ex) {
            return;
        }
    }

    final void setColumnState(final int n, final int n2, final boolean b) throws CellException {
        this.colMeta.setState(n, n2, b);
        this.markDirty(false, true);
    }

    final void setColumnProperties(final int n, final int n2, final boolean b, final int n3, final int n4, final int n5, final boolean b2, final boolean b3) {
        this.book.setModified(false);
        this.colMeta.setProperties(n, n2, b, false, n3, n4, n5, b2, b3);
    }

    public final void setColLabel(final int n, final String s) {
        this.colLabels.set(n, s);
        if (s == null) {
            this.colLabels.invalidate();
        }
        this.markDirty(false, false);
    }

    final void setColumnWidths(final int n, final int n2, final int n3, final boolean b) throws CellException {
        this.colMeta.setSize(n, n2, n3, b, false);
        this.markDirty(false, true);
    }

    /**
     * Sets each column in n2..n4 to the width of the widest formatted text in rows n..n3. With b,
     * widths are first reset to the default and the sheet is repainted even if nothing gets
     * measured. Without a text measurer, the method does nothing.
     */
    public final void autoFitColumns(final CellFormat2 cellFormat2, final int n, int n2, final int n3, final int n4, final boolean b) throws CellException {
        this.book.ensureCalculated(true);
        boolean changed = b;
        final app.model.DateContext n_ = this.book.env;
        final app.draw.TextWrapper tw = this.book.getTextMeasurer();
        if (tw == null) {
            return;
        }
        final ColumnMetrics metrics = this.prepareMetrics(tw, cellFormat2);
        final int scale = cellFormat2.getScale();
        try {
            if (b) {
                this.colMeta.setSize(n2, n4, this.colMeta.getDefaultSize(), true, false);
            }
            final int i = metrics.charWidth;
            int n6 = -1;
            app.model.NumberFormat2 x = null;
            final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
            for (; n2 <= n4; ++n2) {
                final CellCursor cellCursor = new CellCursor(this, n, n2, n3, n2);
                // a full column range also measures the column label
                boolean header = n == 0 && n3 == 1073741823;
                if (header || cellCursor.first()) {
                    int n8 = -1;
                    while (true) {
                        // The header pass uses the font of defaultColStyle. The font is switched
                        // only when the format index changes.
                        final int n9 = header ? this.defaultColStyle : (cellCursor.current.flags & 0xFFF);
                        if (n9 != n6) {
                            n6 = n9;
                            final CellFormat3 qi = this.book.getFormat(n6);
                            x = this.book.getFormatter(qi);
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
                            hasText = x.format(n_, cellCursor.current, textBuffer);
                        }
                        if (hasText) {
                            int n10 = 0;
                            int pos = 0;
                            if (!header) {
                                // A zero hidden by showZeros measures as empty.
                                if (cellCursor.current.valueType == 1 && !cellFormat2.showZeros && cellCursor.current.numValue == 0.0) {
                                    textBuffer.reset();
                                }
                                for (int k = 0; k < textBuffer.runCount; ++k) {
                                    if (textBuffer.runs[k].position > pos) {
                                        n10 += tw.width(textBuffer);
                                    }
                                    n10 += tw.width(textBuffer.runs[k].text);
                                    pos = textBuffer.runs[k].position;
                                }
                            }
                            measure: {
                                // Text containing '\r' breaks (with "\r\n" counting as one break)
                                // measures as its widest line. Run widths are added to the first
                                // line only, because n10 is reset afterward.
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
                            // Example: text 70 px wide with a character width of 7 gives 70*256/7
                            // + 256 = 2816, that is ten characters plus one of padding in 1/256
                            // units. With twipWidths at 96 dpi it gives (70+7)*1440/96 = 1155.
                            // Both are capped at 65280.
                            if (this.book.twipWidths) {
                                size = (n10 + i) * 1440 / app.model.CellBase.dpiX;
                            }
                            else {
                                size = n10 * 256 / i + 256;
                            }
                            if (size > 65280) {
                                size = 65280;
                            }
                            // The largest width wins, and a column with nothing measured keeps its
                            // width.
                            if (n8 == -1 || size > n8) {
                                n8 = size;
                            }
                        }
                        if (!header) {
                            if (cellCursor.next()) {
                                continue;
                            }
                        }
                        else {
                            header = false;
                            if (cellCursor.first()) {
                                continue;
                            }
                        }
                        if (n8 != -1) {
                            changed = true;
                            this.colMeta.setSize(n2, n2, n8, false, false);
                        }
                        break;
                    }
                }
            }
        }
        finally {
            if (changed) {
                this.markDirty(false, true);
            }
        }
    }

    final void updateColumnMeta(final int n) {
        this.colMeta.update(n, false);
        this.markDirty(false, true);
    }

    final void updateRowMeta(final int n, final boolean b) {
        this.rowMeta.update(n, b);
        this.markDirty(false, b);
    }

    public final void setAutoFit(final boolean b) {
        this.autoFit = b;
        this.book.setModified(true);
    }

    public final void write(final int n, final int n2, final String s) throws CellException {
        this.enterValue(null, n, n2, this.textBuffer.setText(s));
    }

    public final void setValueAt(final String s, final String s2) throws CellException {
        this.prepareEval(s);
        try {
            this.evalSheet.write(this.evalRow, this.evalCol, s2);
        }
        finally {
            this.clearValues();
        }
    }

    public final void setFormula(final int n, final int n2, final String s) throws CellException {
        this.inputBuffer.set(s);
        this.setFormulaInternal(n, n2, false, this.inputBuffer, 256);
    }

    public final void setFormula(final int n, final int n2, final String s, final int n3) throws CellException {
        final app.model.DateContext w = this.book.getEnvironment();
        final app.model.BaseSpec scratchBuffer = w.acquire(s);
        this.setFormulaInternal(n, n2, false, scratchBuffer, n3);
        w.release(scratchBuffer);
    }

    /**
     * The formula is compiled before the cell is touched, so a compile failure leaves the cell as
     * it was. b marks a block formula. Recalculation runs only when calculation is not deferred.
     */
    public final void setFormulaInternal(final int n, final int n2, final boolean b, final app.model.BaseSpec scratchBuffer, final int n3) throws CellException {
        final Formula u = this.book.engine.getFactory().compile(scratchBuffer, this.book, this, n, n2, 0x3 | (b ? 4 : 0), n3);
        GraphicObject c = this.getCell(n, n2);
        if (c == null || (c.flags & 0x1000) == 0x0) {
            c = this.obtainCell(n, n2, false, true, false, true);
        }
        c.setFormula(u);
        this.book.setModified(false);
        this.beginChange();
        if (!this.book.calculationDeferred) {
            this.recalc(n, n2);
        }
    }

    final void refreshFormulas() {
        final CellCursor cellCursor = new CellCursor(this);
        if (cellCursor.first()) {
            do {
                if ((cellCursor.current.flags & 0x1000) != 0x0) {
                    cellCursor.current.getFormula().recompile();
                }
            } while (cellCursor.next());
        }
        final ObjectIterator iterator = this.book.objectIterator;
        if (iterator.first(this.objects)) {
            do {
                iterator.current.update();
            } while (iterator.next());
        }
    }

    final void deleteRowMeta(final int n, final boolean b) {
        this.rowMeta.remove(n);
        if (b) {
            this.markDirty(false, false);
        }
    }

    final void deleteColumnMeta(final int n, final boolean b) {
        this.colMeta.remove(n);
        if (b) {
            this.markDirty(false, false);
        }
    }

    public final void setBoolean(final int n, final int n2, final boolean b) throws CellException {
        final GraphicObject obtainCell = this.obtainCell(n, n2, false, true, true, false);
        obtainCell.type = 3;
        obtainCell.number = (b ? 1.0 : 0.0);
    }

    /**
     * Refuses a name that another sheet already has (code 50). The comparison is exact, using
     * equals.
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
     * The change test is null-aware. b fires the rename change, and b2 also starts a structure
     * change.
     */
    final void setNameInternal(final String sheetName, final boolean b, final boolean b2) {
        if (this.sheetName == null != (sheetName == null) || (sheetName != null && !sheetName.equals(this.sheetName))) {
            this.sheetName = sheetName;
            if (b) {
                this.book.setModified(false);
                this.book.fireChange(4, 32, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
                if (b2) {
                    this.beginLoad();
                    this.beginChange();
                }
            }
        }
    }

    public final void setNumber(final int n, final int n2, final double p2) throws CellException {
        final GraphicObject obtainCell = this.obtainCell(n, n2, false, true, true, false);
        obtainCell.type = 1;
        obtainCell.number = p2;
        if (this.book.hasCellListeners()) {
            this.book.getCellListener(obtainCell).onChange(this.book.env, obtainCell);
        }
    }

    protected final void setArray(final app.model.CellBase[] array) {
        this.items = array;
        this.columns = (CellSlotList[])array;
    }

    private final void setColumn(final int n, final CellSlotList cellSlotList) {
        this.columns[n] = cellSlotList;
    }

    final void setRowHeights(final int n, final int n2, final int n3, final boolean b, final boolean b2) throws CellException {
        this.rowMeta.setSize(n, n2, n3, b, b2);
        this.markDirty(false, b2);
    }

    public final void autoFitRowRange(final int n, final int n2, final int n3, final int n4, final boolean b) throws CellException {
        this.autoFitRows(null, n, n2, n3, n4, b, false);
    }

    /**
     * Sets row heights in twips for rows b..n from cells in columns b2..n2. Only rows whose
     * autoSize equals b4 are measured; hidden rows and the rest keep their size. With b3, heights
     * never drop below the default. Consecutive rows of equal height are written with a single
     * setSize.
     */
    final void autoFitRows(final ColumnMetrics columnMetrics, int b, final int b2, final int n, final int n2, final boolean b3, final boolean b4) throws CellException {
        final Workbook book = this.book;
        final app.model.DateContext n_ = book.env;
        app.draw.Box box = null;
        final int scale = this.editState.getScale();
        boolean changed = false;
        final short defaultHeight = this.rowMeta.getDefaultSize();
        int a2 = 0;
        final app.draw.TextWrapper tw = book.getTextMeasurer();
        if (tw == null) {
            return;
        }
        Run colRun;
        for (int j = b2; j <= n2; j = colRun.lastIndex + 1) {
            colRun = this.colMeta.getRun(j);
            tw.setFont(book.getFont(book.getFormat(colRun.formatIndex)), n_, scale);
            if (tw.lineHeight > a2) {
                a2 = tw.lineHeight;
            }
        }
        // The minimum height is the tallest line of the column fonts plus 1 px, converted to twips
        // and rounded. Example at 96 dpi with lineHeight 15: (16*1440 + 48)/96 = 240.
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
            final Run rowRun = this.rowMeta.getRun(b);
            CellSlotList cellSlotList = null;
            measured: {
                if (!rowRun.hidden) {
                    if (b4 == rowRun.autoSize) {
                        cellSlotList = ((b >= this.count) ? null : this.columns[b]);
                        int n7 = (cellSlotList != null) ? (cellSlotList.count - 1) : -1;
                        if (n7 > n2) {
                            n7 = n2;
                        }
                        int n8 = rowRun.formatIndex;
                        GraphicObject cell = null;
                        while (true) {
                            if (n8 != n5) {
                                n5 = n8;
                                qi = book.getFormat(n5);
                                style = book.getFormatter(qi);
                                final app.draw.FontStyle cellFont = book.getFont(qi);
                                if (cellFont != font) {
                                    font = cellFont;
                                    tw.setFont(cellFont, n_, scale);
                                }
                            }
                            int cellHeight = tw.lineHeight + 1;
                            // wrapped or multi-line text needs a layout pass
                            if (cell != null && cell.type == 2 && (qi.wrapText || cell.textValue.indexOf(0, '\n') >= 0 || qi.horizontalAlign == 5) && style.format(book.env, cell, textBuffer)) {
                                if (box == null) {
                                    box = new app.draw.Box();
                                }
                                // The available width is the column width minus 4 px. n7 was
                                // already decremented, so n7 + 1 is this cell's column.
                                box.setBounds(0, 0, columnMetrics.getWidth(b, n7 + 1) - 4, 0);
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
                            // Cells are walked from right to left, and the walk ends when n7 drops
                            // below b2.
                            do {
                                if (n7 < b2) {
                                    // The pixel height is capped at 28800 before it is converted
                                    // to twips.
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
                                cells = cellSlotList.cells;
                                index = n7;
                                n7 = index - 1;
                            } while ((cell = cells[index]) == null);
                            n8 = cell.flags & 0xFFF;
                        }
                    }
                    n6 = rowRun.hidden ? 0 : rowRun.size;
                }
            }
            // A change in height closes the pending run. Rows whose height does not change are not
            // rewritten.
            if (runHeight != n6) {
                if (runHeight != -1) {
                    this.rowMeta.setSize(runStart, b - 1, runHeight, this.rowMeta.autoSize && b4, b4);
                    runHeight = -1;
                }
                if (!rowRun.hidden && n6 != this.getRowHeight(b)) {
                    changed = true;
                    runHeight = n6;
                    runStart = b;
                }
                if (cellSlotList == null) {
                    // skip rows of the same run that hold no cells
                    final int runEnd = rowRun.lastIndex;
                    if (b4 != rowRun.autoSize) {
                        b = runEnd;
                    }
                    for (; b < runEnd; ++b) {
                        if (b > lastStored) {
                            b = runEnd;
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
                b = rowRun.lastIndex;
            }
        }
        // The last pending run ends at b - 1, clamped to n. When b4 is set, it stops before a
        // trailing run that is not autoSize.
        if (runHeight != -1) {
            if (--b > n) {
                b = n;
            }
            if (b4) {
                final Run rowRun = this.rowMeta.getRun(b);
                if (!rowRun.autoSize) {
                    b = rowRun.firstIndex - 1;
                }
            }
            this.rowMeta.setSize(runStart, b, runHeight, this.rowMeta.autoSize && b4, b4);
        }
        if (changed) {
            this.markDirtyFull(false, false, !b4);
        }
    }

    final void setRowState(final int n, final int n2, final boolean b) throws CellException {
        this.rowMeta.setState(n, n2, b);
        this.markDirty(false, !b);
    }

    final void setRowProperties(final int n, final int n2, final boolean b, final boolean b2, final int n3, final int n4, final int n5, final boolean b3, final boolean b4) {
        this.book.setModified(false);
        this.rowMeta.setProperties(n, n2, b, b2, n3, n4, n5, b3, b4);
    }

    public final void setRowLabel(final int n, final String s) {
        this.rowLabels.set(n, s);
        if (s == null) {
            this.rowLabels.invalidate();
        }
        this.refreshRowCells(n, true, false);
    }

    public final void setString(final int n, final int n2, final String s) throws CellException {
        this.obtainCell(n, n2, false, true, true, false).setString(s);
    }

    public final void setComment(final String comment) {
        this.comment = comment;
        this.markDirty(false, false);
    }

    public final void setFormat(final CellRange2 cellRange2, final int n) throws CellException {
        new NumberFormatOperation(this, cellRange2, n).run(false);
    }

    public final void invalidate() {
        super.invalidate();
        this.rowLabels.invalidate();
        this.colLabels.invalidate();
    }

    final void invalidateRows(int n, int n2) {
        if (n2 > this.count - 1) {
            n2 = this.count - 1;
        }
        while (n <= n2) {
            this.trimAt(n++);
        }
        super.invalidate();
    }

    public final void sort(final int n, final int n2, final int n3, final int n4, final boolean b, final int[] array) throws CellException {
        this.sort(n, n2, n3, n4, b, array, array.length);
    }

    /**
     * Sorts rows n..n3, columns n2..n4 in place. Example: keys {2, -1} with rowSort orders rows by
     * the range's second column ascending, then by its first column descending. Each key's
     * absolute value must lie between 1 and the width across the sort direction, or code 2 is
     * thrown. A count of 0 or less changes nothing.
     */
    public final void sort(final int n, final int n2, final int n3, final int n4, final boolean rowSort, final int[] sortKeys, final int sortCount) throws CellException {
        this.sortCount = sortCount;
        if (sortCount <= 0) {
            return;
        }
        this.sortKeys = sortKeys;
        final CellRange2 deletedRange = new CellRange2(n, n2, n3, n4);
        this.deletedRange = deletedRange;
        this.rowSort = rowSort;
        final boolean l = deletedRange.coversAllColumns();
        final int n5 = rowSort ? deletedRange.getColumnCount() : deletedRange.getRowCount();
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
        // A range spanning all columns ends at the last used column, or at the highest key column
        // when sorting rows. A range spanning all rows ends at the last stored row, or at the
        // highest key when sorting columns.
        if (l) {
            final CellRange2 hb = new CellRange2();
            this.computeUsedBounds(hb);
            if (rowSort && n6 - 1 > hb.lastCol) {
                hb.setLastCol(n6 - 1);
            }
            deletedRange.setLastCol(hb.lastCol);
        }
        if (deletedRange.coversAllRows()) {
            int a = this.count - 1;
            if (!rowSort && n6 - 1 > a) {
                a = n6 - 1;
            }
            deletedRange.setLastRow(a);
        }
        int n8 = deletedRange.getRowCount();
        final int n9 = deletedRange.getColumnCount();
        if (!rowSort) {
            n8 = n9;
        }
        try {
            // sortOrder starts as the identity and quickSort permutes it. Cells are then moved one
            // column (or one row) at a time into the new order, so each sorted row or column moves
            // as a unit.
            this.sortOrder = new int[n8];
            final GraphicObject[] array = new GraphicObject[n8];
            this.ensureCapacity(deletedRange.lastRow);
            for (int j = deletedRange.firstRow; j <= deletedRange.lastRow; ++j) {
                this.getColumn(j).ensureSize(deletedRange.lastCol);
            }
            final int n10 = rowSort ? deletedRange.firstRow : deletedRange.firstCol;
            for (int k = 0; k < n8; ++k) {
                this.sortOrder[k] = n10 + k;
            }
            if (n8 > 1) {
                this.quickSort(this.sortOrder, 0, n8 - 1);
            }
            if (rowSort) {
                for (int col = deletedRange.firstCol; col <= deletedRange.lastCol; ++col) {
                    for (int n11 = 0; n11 < n8; ++n11) {
                        array[n11] = this.getCell(this.sortOrder[n11], col);
                    }
                    if (col < deletedRange.lastCol) {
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
                for (int n14 = deletedRange.firstRow; n14 <= deletedRange.lastRow; ++n14) {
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
            this.refreshRows(deletedRange.firstRow, deletedRange.lastRow, false, true);
            this.beginChange();
        }
        catch (OutOfMemoryError e2) {
            this.book.discardPending();
            throw e2;
        }
        finally {
            // The sort state is valid only during this call.
            this.deletedRange = null;
            this.sortKeys = null;
            this.sortOrder = null;
        }
    }

    public final int calcRowHeightNoRefresh(final int n) {
        return this.prepareMetrics(this.book.getTextMeasurer(), this.editState).measureRow(n, false);
    }

    public final app.model.TextBuffer formatFormula(final GraphicObject graphicObject, final int n, final int n2, final int n3) {
        return this.book.engine.getFactory().decompile(graphicObject.getFormula(), this.book, this, n, n2, n3);
    }

    final void notifyObject(final GRObject grObject, final boolean b, final boolean b2) {
        this.book.setModified(false);
        this.book.objectChanged(grObject, b, b2);
    }

    final void refreshSheet() {
        this.book.sheetChanged(this, true, false);
    }

    private final void refreshRowCells(final int n, final boolean b, final boolean b2) {
        this.refreshRows(n, n, b, b2);
    }

    /**
     * b2 extends the dirty band. The change fired covers rows n..n2 across all columns.
     */
    public final void refreshRows(final int n, final int n2, final boolean b, final boolean b2) {
        if (b2) {
            this.extendDirty(n, n2);
        }
        this.book.setModified(false);
        int n3 = 3;
        if (b) {
            n3 |= 0x10;
        }
        this.book.fireChange(32, n3, this.sheetIndex, n, 0, this.sheetIndex, n2, 32767);
    }

    /**
     * Writes the range as tab-separated text, one line per row. Output goes to outputStream with
     * CRLF line ends, or to fixedBuffer with '\n' when the buffer is given. With b2, each cell is
     * written through formatTo; otherwise through the cell's formatter. A range spanning all
     * columns ends at the widest stored row; one spanning all rows drops trailing rows that have
     * no cells; one spanning both uses the used bounds. An empty range writes nothing.
     */
    public final void exportRange(final int a, final int k, final int b, final int n, final boolean b2, final OutputStream outputStream, final app.model.TextBuffer fixedBuffer) throws IOException {
        final CellRange2 hb = new CellRange2(a, k, b, n);
        final app.model.TextBuffer textBuffer = new app.model.TextBuffer();
        byte[] array = new byte[48];
        final boolean l = hb.coversAllColumns();
        final boolean k2 = hb.coversAllRows();
        int a2 = this.count - 1;
        if (a2 > hb.lastRow) {
            a2 = hb.lastRow;
        }
        if (l) {
            if (k2) {
                this.computeUsedBounds(hb);
            }
            else {
                hb.setColumns(0, -1);
                for (int i = hb.firstRow; i <= a2; ++i) {
                    final app.model.NodeArray a3 = (i >= this.count) ? null : this.columns[i];
                    if (a3 != null) {
                        final int n2 = a3.count - 1;
                        if (n2 > hb.lastCol) {
                            hb.setLastCol(n2);
                        }
                    }
                }
            }
        }
        else if (k2) {
            // drop trailing rows without cells in the column range
            for (; a2 > hb.firstRow; --a2) {
                final CellSlotList cellSlotList = (a2 >= this.count) ? null : this.columns[a2];
                if (cellSlotList != null) {
                    GraphicObject cell = null;
                    for (int n3 = hb.firstCol; n3 <= hb.lastCol && (cell = ((n3 >= cellSlotList.count) ? null : cellSlotList.cells[n3])) == null; ++n3) {}
                    if (cell != null) {
                        break;
                    }
                }
            }
            hb.setLastRow(a2);
        }
        if (hb.isEmpty()) {
            hb.set(0, 0, -1, -1);
        }
        int n4 = hb.firstRow;
        while (n4 <= hb.lastRow) {
            final CellSlotList cellSlotList = (n4 >= this.count) ? null : this.columns[n4];
            int n5 = hb.firstCol;
            while (true) {
                if (cellSlotList != null) {
                    final GraphicObject graphicObject = (n5 >= cellSlotList.count) ? null : cellSlotList.cells[n5];
                    if (graphicObject != null) {
                        if (b2) {
                            graphicObject.formatTo(textBuffer, this.book.env);
                        }
                        else {
                            this.book.getFormatter(this.book.getCellFormat(graphicObject)).format(this.book.env, graphicObject, textBuffer);
                        }
                        // The byte array grows to fit the longest text.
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
                if (n5 == hb.lastCol) {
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

    public final HashMap getHyperlinks() {
        return this.hyperlinks;
    }

    public final HLinkRecord getHyperlink(final String s) {
        return (HLinkRecord)this.hyperlinks.get(s);
    }

    /**
     * One record per key; a record with the same key replaces the old one.
     */
    public final void putHyperlink(final HLinkRecord hLinkRecord) {
        final String key = hLinkRecord.getKey();
        this.hyperlinks.put(key, hLinkRecord);
    }

    /**
     * Sets the tip on the last record in the HashMap's iteration order.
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
