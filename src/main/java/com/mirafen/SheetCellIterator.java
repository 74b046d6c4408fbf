/*
 * Walks the non-null cells of a rectangle on a sheet. moveToFirst clamps the row range to
 * sheet.firstNonNullIndex() and sheet.count - 1. advance finds the next slot list with a cell
 * inside the column window, and nextInColumn continues along the current list before advancing.
 * Set the range first, then call moveToFirst and repeat nextInColumn while it returns true; each
 * true result leaves the current cell in cell.
 */
package com.mirafen;

import app.model.CellBase;

public class SheetCellIterator extends CellBase {
    public int lastCol;
    public Sheet sheet;
    public int startRow;
    public int endRow;
    public int firstCol;
    public int clampedStartRow;
    public int clampedEndRow;
    public int rowCursor;
    public int colCursor;
    public int colLimit;
    public GraphicObject cell;
    public int colIndex;
    public CellSlotList column;

    public SheetCellIterator() {
        // Default bounds span every row and column, with startRow and firstCol left at 0; the
        // range constructors skip this and set all four bounds.
        endRow = 1073741823;
        lastCol = 32767;
    }

    public SheetCellIterator(Sheet sheet) {
        this();
        this.sheet = sheet;
    }

    public SheetCellIterator(Sheet sheet, int row1, int col1, int row2, int col2) {
        setRange(sheet, row1, col1, row2, col2);
    }

    public SheetCellIterator(Sheet targetSheet, CellRange2 range2) {
        setRange(targetSheet, range2.row1, range2.col1, range2.row2, range2.col2);
    }

    public final void setRange(Sheet sheet, int row1, int col1, int row2, int col2) {
        this.sheet = sheet;
        startRow = row1;
        firstCol = col1;
        endRow = row2;
        lastCol = col2;
    }

    public final void clear() {
        column = null;
        sheet = null;
        cell = null;
    }

    /**
     * Copies position as well as range, so the copy resumes where iter stands; sheet, column and
     * cell are shared references.
     */
    public final void copy(SheetCellIterator iter) {
        startRow = iter.startRow;
        firstCol = iter.firstCol;
        endRow = iter.endRow;
        lastCol = iter.lastCol;
        clampedStartRow = iter.clampedStartRow;
        colIndex = iter.colIndex;
        clampedEndRow = iter.clampedEndRow;
        colLimit = iter.colLimit;
        rowCursor = iter.rowCursor;
        colCursor = iter.colCursor;
        column = iter.column;
        sheet = iter.sheet;
        cell = iter.cell;
    }

    public boolean moveToFirst() {
        clampedStartRow = sheet.firstNonNullIndex();
        clampedEndRow = sheet.count - 1;
        if (startRow > clampedStartRow)
            clampedStartRow = startRow;
        if (endRow < clampedEndRow)
            clampedEndRow = endRow;
        // Example: a first non-null index of 5, a count of 100 and a range of 0..50 give rows
        // 5..50, and rowCursor starts at 4 for advance's pre-increment.
        rowCursor = clampedStartRow - 1;
        return advance();
    }

    public boolean nextInColumn() {
        while (colCursor < colLimit) {
            if ((cell = column.cells[++colCursor]) != null)
                return true;
        }
        return advance();
    }

    public final boolean advance() {
        while (rowCursor < clampedEndRow) {
            if ((column = sheet.columns[++rowCursor]) == null)
                continue;

            int currentCol = firstCol;
            int colMax = lastCol;
            // A slot list shorter than lastCol caps the window at its last index, and it is
            // skipped when firstCol lies beyond that, for example count 3 with firstCol 5.
            if (column.count - 1 < colMax) {
                colMax = column.count - 1;
                if (currentCol > colMax) continue;
            }
            while (true) {
                if ((cell = column.cells[currentCol]) != null) {
                    colIndex = currentCol;
                    colCursor = currentCol;
                    colLimit = colMax;
                    return true;
                } else if (currentCol == colMax) {
                    break;
                } else {
                    currentCol++;
                }
            }
        }
        return false;
    }
}
