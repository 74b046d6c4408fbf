/*
 * Abstract pass that rewrites the format index of cells in a rectangular range: a subclass
 * supplies apply() to change each evaluated CellFormat3. recalcRange stores the range and sheet
 * and runs calculate over the cells. recalcCell instead maps one style index through resultHolder
 * and returns the new index. calculate clears the workbook caches, updates row and column metadata
 * when the range spans whole rows or columns, then sets each cell's index through evaluateCell.
 * evaluateCell copies and applies a format once and caches the mapped index, so cells that share
 * an index reuse it.
 */
package com.mirafen;

import app.model.CellBase;

abstract class CellCalculator extends CellBase {
    Workbook sheet;
    Sheet cell;
    boolean forceRecalc;
    boolean skipAll;
    boolean inProgress;
    /**
     * Value evaluateCell returns for every input while skipAll is set.
     */
    int min;
    CellRange2 range;
    int currentRow;
    int currentCol;
    boolean rangeSet;
    boolean isRowScan;
    /**
     * Non-null only inside recalcCell; it switches calculate from the cell walk to mapping this
     * single index.
     */
    int[] resultHolder;

    CellCalculator() {
        this.range = new CellRange2();
    }

    CellCalculator(final Sheet cell, final CellRange2 range) {
        this.range = new CellRange2(range);
        this.cell = cell;
        this.sheet = cell.book;
        this.rangeSet = true;
    }

    abstract void apply(final CellFormat3 p0);

    /**
     * For each run of `runs` between from and to, and each run of crossRuns, compares the style
     * the metadata pair would produce after the change (target) with the style built from this
     * run's already mapped style (current). Where they differ, blank cells in that intersection
     * are filled with target. byColumn swaps both the resolveStyle argument order and the range
     * coordinates.
     */
    private final void updateRegion(final int from, final int to, final RunSequence runs, final RunSequence crossRuns, final boolean byColumn) throws CellException {
        final CellRange2 range = new CellRange2();
        int min;
        // pos jumps past the clipped end of each run, e.g. from=3, to=10 and a run ending at 5
        // gives min=5, so the next pass starts at 6.
        for (int pos = from; pos <= to; pos = min + 1) {
            final CellFormatState run = runs.findRun(pos);
            min = Math.min(to, run.row);
            final int mask = run.mask;
            final int evaluateCell = this.evaluateCell(mask);
            for (CellFormatState cellFormatState = crossRuns.getFirstRun(); cellFormatState != null; cellFormatState = cellFormatState.next) {
                final int mask2 = cellFormatState.mask;
                int target;
                int current;
                if (byColumn) {
                    target = this.evaluateCell(this.cell.resolveStyle(mask2, mask, Workbook.sharedRange));
                    current = this.cell.resolveStyle(mask2, evaluateCell, Workbook.sharedRange);
                }
                else {
                    target = this.evaluateCell(this.cell.resolveStyle(mask, mask2, Workbook.sharedRange));
                    current = this.cell.resolveStyle(evaluateCell, mask2, Workbook.sharedRange);
                }
                if (target != current) {
                    if (byColumn) {
                        range.setRange(cellFormatState.index, pos, cellFormatState.row, min);
                    }
                    else {
                        range.setRange(pos, cellFormatState.index, min, cellFormatState.row);
                    }
                    this.sheet.getCellFormat(target).markPending();
                    // Marks the target format pending before the blank cells in the intersection
                    // are filled with it.
                    this.cell.fillBlankCells(range.row1, range.col1, range.row2, range.col2, target);
                }
            }
        }
    }

    final void recalcRange(final Sheet cell, final int row1, final int col1, final int row2, final int col2, final boolean redraw) throws CellException {
        this.range.setRange(row1, col1, row2, col2);
        this.cell = cell;
        this.sheet = cell.book;
        this.rangeSet = true;
        // rangeSet is true here, so a range that covers neither all rows nor all columns is walked
        // with RangeIterator.
        this.calculate(redraw);
    }

    final int recalcCell(final Sheet cell, final int styleIndex, final boolean redraw) throws CellException {
        this.cell = cell;
        this.sheet = cell.book;
        this.resultHolder = new int[1];
        this.resultHolder[0] = styleIndex;
        this.rangeSet = true;
        try {
            return this.calculate(redraw);
        } finally {
            // Cleared even if calculate throws, so a later recalcRange on this object walks cells
            // instead of mapping one index.
            this.resultHolder = null;
        }
    }

    final int calculate(final boolean redraw) throws CellException {
        boolean completed = false;
        try {
            // Emptying these caches lets evaluateCell rebuild every format it meets during this
            // pass.
            this.sheet.cellFormats.invalidateAll();
            this.sheet.fonts.invalidateAll();
            this.sheet.expressions.invalidateAll();
            if (this.resultHolder != null) {
                this.resultHolder[0] = this.evaluateCell(this.resultHolder[0]);
            }
            else {
                // The default constructor leaves rangeSet false, so that path walks with
                // SheetCellIterator instead.
                boolean fullScan = this.rangeSet;
                boolean cellsCleared = false;
                final boolean allColumns = this.range.isAllColumns();
                final boolean allRows = this.range.isAllRows();
                // Only for the whole sheet of a one-sheet workbook: every format index from 21
                // upward, except the three defaults, is passed to apply at position 1,1.
                if (allColumns && allRows && this.sheet.getSheetCount() == 1) {
                    this.currentCol = (this.currentRow = 1);
                    for (int i = 21; i < this.sheet.getCellFormatCount(); ++i) {
                        if (i != this.cell.defaultStyle && i != this.cell.defaultRowStyle && i != this.cell.defaultColStyle) {
                            this.apply(this.sheet.getCellFormat(i));
                        }
                    }
                }
                if (allRows) {
                    if (!allColumns) {
                        // Fixes the blank cells where the changed column formats meet existing row
                        // formats, before the column metadata itself is rewritten.
                        this.updateRegion(this.range.col1, this.range.col2, this.cell.colMeta, this.cell.rowMeta, true);
                    }
                    fullScan = false;
                    this.currentRow = this.range.row1 + 1;
                    this.currentCol = this.range.col1;
                    final int columnCount = this.range.columnCount();
                    // The first, middle and last columns are applied separately with currentCol
                    // set, so apply can tell edges apart; e.g. col1=2, col2=6 gives column 2, then
                    // 3..5, then 6. A single column gets only the first call.
                    this.cell.colMeta.applyFunction(this.currentCol, this.currentCol, this);
                    if (columnCount > 2) {
                        this.cell.colMeta.applyFunction(++this.currentCol, this.range.col2 - 1, this);
                    }
                    if (columnCount > 1) {
                        this.cell.colMeta.applyFunction(this.currentCol = this.range.col2, this.range.col2, this);
                    }
                }
                if (allColumns) {
                    if (!allRows) {
                        this.updateRegion(this.range.row1, this.range.row2, this.cell.rowMeta, this.cell.colMeta, false);
                    }
                    fullScan = false;
                    this.currentRow = this.range.row1;
                    this.currentCol = this.range.col1 + 1;
                    final int rowCount = this.range.rowCount();
                    // While the whole sheet's row metadata is walked, evaluateCell passes index 15
                    // through unchanged.
                    this.isRowScan = allRows;
                    this.cell.rowMeta.applyFunction(this.currentRow, this.currentRow, this);
                    if (rowCount > 2) {
                        this.cell.rowMeta.applyFunction(++this.currentRow, this.range.row2 - 1, this);
                    }
                    if (rowCount > 1) {
                        this.cell.rowMeta.applyFunction(this.currentRow = this.range.row2, this.range.row2, this);
                    }
                    this.isRowScan = false;
                }
                this.inProgress = true;
                if (fullScan) {
                    final RangeIterator rangeIterator = new RangeIterator(this.cell, this.range);
                    if (rangeIterator.reset()) {
                        do {
                            this.currentRow = rangeIterator.row;
                            this.currentCol = rangeIterator.column;
                            // The low 12 flag bits hold the cell's format index; it is replaced by
                            // its mapped value.
                            rangeIterator.cell.setIndex(this.evaluateCell(rangeIterator.cell.flags & 0xFFF));
                            // A cell with bit 0x1000 clear, type 0 and mapped index 15 is dropped
                            // from the row, and the rows are invalidated afterwards.
                            if ((rangeIterator.cell.flags & 0x1000) == 0x0 && rangeIterator.cell.type == 0 && (rangeIterator.cell.flags & 0xFFF) == 0xF) {
                                rangeIterator.rowData.nullAt(this.currentCol);
                                cellsCleared = true;
                            }
                        } while (rangeIterator.advance());
                    }
                }
                else {
                    final SheetCellIterator sheetCellIterator = new SheetCellIterator(this.cell, this.range);
                    if (sheetCellIterator.moveToFirst()) {
                        do {
                            this.currentRow = sheetCellIterator.rowCursor;
                            this.currentCol = sheetCellIterator.colCursor;
                            sheetCellIterator.cell.setIndex(this.evaluateCell(sheetCellIterator.cell.flags & 0xFFF));
                            if ((sheetCellIterator.cell.flags & 0x1000) == 0x0 && sheetCellIterator.cell.type == 0 && (sheetCellIterator.cell.flags & 0xFFF) == 0xF) {
                                sheetCellIterator.column.nullAt(this.currentCol);
                                cellsCleared = true;
                            }
                        } while (sheetCellIterator.nextInColumn());
                    }
                }
                this.inProgress = false;
                if (cellsCleared) {
                    this.cell.invalidateRows(this.range.row1, this.range.row2);
                }
            }
            // Stays false if any step threw, which makes the finally block rebuild the workbook
            // indexes.
            completed = true;
        }
        finally {
            this.inProgress = false;
            if (!completed) {
                this.sheet.rebuildIndexes();
            }
            if (this.resultHolder != null) {
                // The single-index path passes change flags instead of refreshing rows, since no
                // range was walked.
                this.sheet.applyChangeFlags(144);
            }
            else {
                this.cell.refreshRows(this.range.row1, this.range.row2, false, redraw);
            }
        }
    
        if (this.resultHolder != null) {
            return this.resultHolder[0];
        }
        // The range path always returns 0; only recalcCell's path returns a mapped index.
        return 0;
    }

    final int evaluateCell(final int n) throws CellException {
        if (this.skipAll) {
            return this.min;
        }
        if (n == 15 && this.isRowScan) {
            return 15;
        }
        final CellFormat3 styleByIndex = this.sheet.getCellFormat(n);
        // A format is evaluated only once per pass unless forceRecalc is set; the copy is changed
        // by apply and then inserted or matched in the format table.
        if (!styleByIndex.isComputed() || this.forceRecalc) {
            final CellFormat3 cellFormat = (CellFormat3) styleByIndex.evaluate(Workbook.sharedRange);
            this.apply(cellFormat);
            // The table index of the changed copy is recorded on the original format, and
            // getStatus below supplies the value returned.
            styleByIndex.setIndex(this.sheet.cellFormats.insertOrFind(cellFormat));
        }
        return styleByIndex.getStatus();
    }
}
