/*
 * Walks every cell of a rectangular range row by row, left to right, with bounds covering the
 * whole sheet unless a range constructor narrows it. reset copies bounds into cursor and loads the
 * first row, and advance then steps through the rest, so reset must come first. Missing cells are
 * fetched from the sheet and given that row's format index.
 */
package com.mirafen;

class RangeIterator {

	Sheet sheet;
	CellRange2 bounds = new CellRange2(0, 0, 1073741823, 32767);
	CellRange2 cursor = new CellRange2();

	int row;
	int column;
	
	CellSlotList rowData;	
	GraphicObject cell;
	
	RangeIterator() {
	}

	RangeIterator(Sheet sheet) {
		this();
		this.sheet = sheet;
	}

	RangeIterator(Sheet sheet, int row1, int col1, int row2, int col2) {
		this(sheet);
		bounds.setRange(row1, col1, row2, col2);
	}

	RangeIterator(Sheet sheet, CellRange2 range) {
		this(sheet, range.row1, range.col1, range.row2, range.col2);
	}

	/**
	 * Always returns true, since loadRow cannot return false.
	 */
	final boolean reset() throws CellException {
		cursor.copy(bounds);
		sheet.ensureCapacity(cursor.row2);
		row = cursor.row1;
		return loadRow();
	}

	// Moves to the next cell, row by row; returns false once the range is exhausted.
	final boolean advance() throws CellException {
		// On a 2 by 2 range, reset yields the first cell, three advances return true, and the
		// fourth returns false.
		if (column == cursor.col2) {
			if (row == cursor.row2) {
				return false;
			}
			row++;
			loadRow();
		} else {
			// A column past the row's stored count or an empty slot is filled from getCellRecord,
			// so cell is never null after a step.
			cell = (++column >= rowData.count) ? null : rowData.cells[column];
			if (cell == null) {
				cell = sheet.getCellRecord(row, column);
				cell.setIndex(sheet.getRowMetaFormat(row, column));
			}
		}
		return true;
	}

	private final boolean loadRow() throws CellException {
		rowData = sheet.getColumn(row);
		column = cursor.col1;
		rowData.ensureSize2(cursor.col2);
		cell = (column >= rowData.count) ? null : rowData.cells[column];
		if (cell == null) {
	       cell = sheet.getCellRecord(row, column);
	       cell.setIndex(sheet.getRowMetaFormat(row, column));
		}
		return true;
	}
	
}
