/*
 * Writes a pending CellFormat change set into cell format records (CellFormat3), touching only the
 * attributes whose "defined" flag is set and raising the matching group flag on each cell. Fonts
 * and validation expressions live in shared workbook tables, so a merged entry is looked up and
 * added only when missing. The value-based entry points follow a fixed order: attach a sheet,
 * init, clear pending state, run applyBlock for each block, then indexes2Values once at the end.
 * The indexed entry points instead call values2Indexes and then propagateRange, which recalculates
 * the block and, for outer borders, the neighbouring row or column. A non-zero lastFlagIndex on
 * the shared CellFormat switches apply into a border-clearing mode.
 */
package com.mirafen;

import app.draw.FontStyle;

class CellFormatApplier extends CellCalculator
{
	private final CellFormat format;

	CellFormatApplier(CellFormat format)
	{
		this.format = format;
	}

	/**
	 * The border attribute names do not match the edges they hold: leftStyle holds the top border,
	 * topStyle the left, rightStyle the bottom and bottomStyle the right, as the border branch
	 * below shows. With lastFlagIndex set, only the one bit-selected side is cleared and nothing
	 * else is applied.
	 */
	final void apply(CellFormat3 target)
	{
		// propagateRange sets lastFlagIndex for the duration of a neighbour recalculation. Value 4
		// clears the bottom edge of the row above, 8 the right edge of the column to the left, 1
		// the top edge of the row below, and 2 the left edge of the column to the right.
		if (this.format.lastFlagIndex != 0) {
			if ((this.format.lastFlagIndex & 0x1) != 0)
				target.attributes.leftStyle = 0;
			if ((this.format.lastFlagIndex & 0x2) != 0)
				target.attributes.topStyle = 0;
			if ((this.format.lastFlagIndex & 0x4) != 0)
				target.attributes.rightStyle = 0;
			if ((this.format.lastFlagIndex & 0x8) != 0)
				target.attributes.bottomStyle = 0;
		}
		else {
			if (this.format.modified) {
				// The cell's current font is merged with only the defined overrides, so font
				// properties the change set leaves open keep their existing values.
				FontStyle font = this.format.workbook.getFont(target);
				// A merged font is built and looked up with insertOrFind. If the table now holds
				// this object (appended or put in a free slot), the field is cleared. Otherwise it
				// stays as scratch for the next cell.
				if (font.isDirty()) {
					if (this.format.style == null)
						this.format.style = new FontStyle();
					this.format.style.copy(font);
					if (this.format.fontNameDefined)
						this.format.style.typeface = this.format.fontName;
					if (this.format.fontSizeDefined)
						this.format.style.sizeScale = this.format.fontSize;
					if (this.format.boldDefined)
						this.format.style.bold = this.format.fontBold;
					if (this.format.italicDefined)
						this.format.style.italic = this.format.fontItalic;
					if (this.format.underlineDefined)
						this.format.style.underline = this.format.fontUnderline;
					if (this.format.strikeoutDefined)
						this.format.style.strikeout = this.format.fontStrikeout;
					if (this.format.fontColorDefined)
						this.format.style.sizeIndex = this.format.fontColorIndex;
					if (this.format.outlineDefined)
						this.format.style.shadow = this.format.fontOutline;
					if (this.format.shadowDefined)
						this.format.style.outline = this.format.fontShadow;
					// insertOrFind returns the slot of an equal font if one exists; the identity
					// test below tells whether the scratch object itself went into the table.
					int j = this.format.workbook.fonts.insertOrFind(this.format.style);
					font.setIndex(j);
					if (this.format.workbook.fonts.items[j] == this.format.style) {
						this.format.style.setIndex(j);
						this.format.style = null;
					}
				}
				target.fontId = ((short)font.getStatus());
				target.hasFontId = true;
			}
			// Each group below runs only when its change flag is set; the has* flag marks that the
			// cell now carries its own value for that group.
			if (this.format.alignmentChanged) {
				if (this.format.horizontalAlignmentDefined)
					target.numType = this.format.horizontalAlignment;
				if (this.format.verticalAlignmentDefined)
					target.indentLevel = this.format.verticalAlignment;
				if (this.format.wordWrapDefined)
					target.hasNumFormat = this.format.wordWrap;
				target.hasNumFmtGroup = true;
			}
			if (this.format.styleModified) {
				if (this.format.patternDefined)
					target.horizAlign = ((byte)this.format.pattern);
				if (this.format.patternFGDefined)
					target.vertAlign = ((byte)this.format.patternFGIndex);
				if (this.format.patternBGDefined)
					target.rotation = ((byte)this.format.patternBGIndex);
				target.hasBorder = true;
			}
			if (this.format.formatChanged) {
				if (this.format.numberFormatDefined)
					target.patternId = ((short)this.format.formatIndex);
				target.hasFont = true;
			}
			if (this.format.validationChanged) {
				// Same find-or-add pattern as the font: a record the table now holds is left to
				// it.
				ExpressionRecord record = this.format.workbook.getExpression(target.colorId);
				// Only a dirty record is rebuilt. An undefined rule or text falls back to the
				// record's current value, so a change to one part keeps the other.
				if (record.isDirty()) {
					if (this.format.formatRecord == null)
						this.format.formatRecord = new ExpressionRecord();
					this.format.formatRecord.expression = (this.format.validationRuleDefined ? this.format.validationRule : record.expression);
					this.format.formatRecord.text = (this.format.validationTextDefined ? this.format.validationText : record.text);
					int j = this.format.workbook.expressions.insertOrFind(this.format.formatRecord);
					record.setIndex(j);
					if (this.format.workbook.expressions.items[j] == this.format.formatRecord)
						this.format.formatRecord = null;
				}
				target.colorId = ((short)record.getStatus());
			}
			// Outer edges go to the block's border cells and inside lines to the cells between
			// them. Each inside line is stored once, on the upper or left cell, and the
			// neighbouring cell's facing side is cleared. Example, rows 2 to 4: row 2 takes the
			// top border, and rows 3 and 4 clear their top side when an inside border is defined.
			// Rows 2 and 3 take the inside border as their bottom, and row 4 takes the bottom
			// border.
			if (this.format.bordersChanged) {
				if (this.currentRow == this.range.row1) {
					if (this.format.topBorderDefined)
						target.attributes.leftStyle = ((byte)this.format.topBorder);
					if (this.format.topBorderColorDefined)
						target.attributes.leftWidth = ((byte)this.format.topBorderColorIndex);
				}
				else if (this.format.horizontalInsideBorderDefined) {
					target.attributes.leftStyle = 0;
				}
				if (this.currentRow < this.range.row2) {
					if (this.format.horizontalInsideBorderDefined)
						target.attributes.rightStyle = ((byte)this.format.horizontalInsideBorder);
					if (this.format.horizontalInsideBorderColorDefined)
						target.attributes.rightWidth = ((byte)this.format.horizontalInsideBorderColorIndex);
				}
				else {
					if (this.format.bottomBorderDefined)
						target.attributes.rightStyle = ((byte)this.format.bottomBorder);
					if (this.format.bottomBorderColorDefined)
						target.attributes.rightWidth = ((byte)this.format.bottomBorderColorIndex);
				}
				// Columns follow the same rule as rows: the first column takes the left border,
				// and later columns clear their left side when a vertical inside border is
				// defined.
				if (this.currentCol == this.range.col1) {
					if (this.format.leftBorderDefined)
						target.attributes.topStyle = ((byte)this.format.leftBorder);
					if (this.format.leftBorderColorDefined)
						target.attributes.topWidth = ((byte)this.format.leftBorderColorIndex);
				}
				else if (this.format.verticalInsideBorderDefined) {
					target.attributes.topStyle = 0;
				}
				if (this.currentCol < this.range.col2) {
					if (this.format.verticalInsideBorderDefined)
						target.attributes.bottomStyle = ((byte)this.format.verticalInsideBorder);
					if (this.format.verticalInsideBorderColorDefined)
						target.attributes.bottomWidth = ((byte)this.format.verticalInsideBorderColorIndex);
				}
				else {
					if (this.format.rightBorderDefined)
						target.attributes.bottomStyle = ((byte)this.format.rightBorder);
					if (this.format.rightBorderColorDefined)
						target.attributes.bottomWidth = ((byte)this.format.rightBorderColorIndex);
				}
				target.hasColor = true;
			}
			if (this.format.protectionChanged) {
				if (this.format.hiddenDefined)
					target.shrinkToFit = this.format.hidden;
				if (this.format.lockedDefined)
					target.wrapText = this.format.locked;
				target.hasWrap = true;
			}
		}
	}

	/**
	 * Works on one rectangular block of the sheet currently attached to format. The dirty marks
	 * are cleared first, so each cell record is counted once within this block.
	 */
	final void applyBlock(int firstRow, int firstColumn, int lastRow, int lastColumn, int rowIndex, int columnIndex, boolean initial)
	{
		this.format.workbook.clearDirtyAll();

		this.format.firstRow = firstRow;
		this.format.firstColumn = firstColumn;
		this.format.lastRow = lastRow;
		this.format.lastColumn = lastColumn;
		this.format.rowIndex = rowIndex;
		this.format.columnIndex = columnIndex;

		// Reference values are loaded only for the first block of a whole operation: cell data
		// from the active cell, borders at the top-left corner, and neighbour borders at the
		// bottom-right corner.
		if (initial) {
			this.format.moveToRow(rowIndex);
			this.format.moveToColumn(columnIndex);
			this.format.loadCell();
			this.format.moveToRow(firstRow);
			this.format.moveToColumn(firstColumn);
			this.format.loadBorders();
			this.format.moveToRow(lastRow);
			this.format.moveToColumn(lastColumn);
			this.format.loadNeighbourBorders();
		}
		// The first row is handled as a whole by applyToRange. The cursor then steps past it, so
		// the loop below sees only rows between the first and the last.
		this.format.applyToRange(firstRow);
		this.format.row += 1;
		if (this.format.row < lastRow) {
			this.format.moveToRow(this.format.row);
			this.format.column = firstColumn;
			if (lastColumn > firstColumn)
				while (true) {
					{
						// Last column stored in the current row's span, capped at lastColumn; -1
						// means the row has no span, so every column is handled through column
						// metadata.
						int i = this.format.span != null ? this.format.span.count - 1 : -1;
						if (i > lastColumn)
							i = lastColumn;
						while (this.format.column <= i) {
							this.format.moveToColumn(this.format.column);
							if (this.format.column == lastColumn) {
								this.format.updateDefinedFlags();
								break;
							}
							// Several columns can share one cell record, so a record already
							// marked dirty is not counted again.
							if (!this.format.cell.dirtyFlag) {
								this.format.updateDefinedFlags();
								this.format.cell.markDirty3();
							}
							this.format.column += 1;
						}
						// Beyond the span, step through the column metadata ranges
						if (this.format.column > i)
							while (true) {
								this.format.moveToColumn(this.format.column);
								if (this.format.column == lastColumn) {
									this.format.updateDefinedFlags();
									break;
								}
								if (!((CellFormat3)this.format.cell).dirtyFlag) {
									this.format.updateDefinedFlags();
									this.format.cell.markDirty3();
								}
								// The metadata's row field holds the last column of its range, so
								// adding one jumps to the first column after the range. The result
								// is capped at lastColumn so the loop ends there.
								CellFormatState columnState = this.format.grid.getColumnMeta(this.format.column);
								this.format.column = (((CellFormatState)columnState).row + 1);
								if (this.format.column > lastColumn) {
									this.format.column = lastColumn;
								}
							}
					}
					if (!this.format.moveNext())
						break;
				}
			else
				do
				{
					this.format.moveToColumn(firstColumn);
					this.format.updateDefinedFlags();
				}
				while (this.format.moveNext());
		}
		// Reached only when the row walk stops exactly on lastRow; that row is then handled as a
		// whole, like the first.
		if (this.format.row == lastRow)
			this.format.applyToRange(lastRow);
	}

	/**
	 * Applies the change set to every selected block on each sheet the writer visits. After the
	 * blocks, the whole-row, whole-column and top-left selections each update the matching default
	 * style of the grid.
	 */
	final void applyFormatting(CellRangeWriter writer)
	{
		// Shared across all sheets, blocks and default styles, so the reference values are loaded
		// only once, from the first target.
		boolean first = true;
		writer.beginIteration();
		this.format.workbook = writer.book;
		this.format.init();
		this.format.workbook.clearPendingAll();
		DataValidation ranges = writer.ranges;
		this.format.rowIndex = ranges.activeCell.getRow();
		this.format.columnIndex = ranges.activeCell.getCol();
		while (writer.advance()) {
			this.format.attachSheet(writer.currentCell);
			for (int i = 0; i < ranges.size(); i++) {
				CellRange2 block = ranges.get(i);
				applyBlock(block.row1, block.col1, block.row2, block.col2, this.format.rowIndex, this.format.columnIndex, first);
				first = false;
			}
			// Cursor fields are zeroed before the default styles, so no leftover block position
			// affects that step.
			this.format.row = 0;
			this.format.firstRow = 0;
			this.format.lastRow = 0;
			this.format.column = 0;
			this.format.firstColumn = 0;
			this.format.lastColumn = 0;
			if (ranges.isRowHeader()) {
				this.format.selectCell(this.format.grid.defaultStyle, first);
				first = false;
			}
			if (ranges.isColumnHeader()) {
				this.format.selectCell(this.format.grid.defaultRowStyle, first);
				first = false;
			}
			if (ranges.isTopLeft()) {
				this.format.selectCell(this.format.grid.defaultColStyle, first);
				first = false;
			}
		}
		// Runs once, after every sheet has been processed.
		this.format.indexes2Values();
	}

	/**
	 * Applies the same block to each sheet from firstSheet to lastSheet. Only the first sheet
	 * loads the reference values, and the block's top-left cell serves as the active cell.
	 */
	final void applyRowRange(Workbook workbook, int firstSheet, int firstRow, int firstColumn, int lastSheet, int lastRow, int lastColumn)
			throws CellException {
		// Valid rows run from 0 to 1073741823 and columns from 0 to 32767. Outside those limits,
		// or with first after last, error code 7 is thrown before any sheet is touched.
		if ((firstRow < 0) || (lastRow > 1073741823) || (firstColumn < 0) || (lastColumn > 32767)) {
			throw new CellException((short)7);
		}
		if ((firstRow <= lastRow) && (firstColumn <= lastColumn))
			workbook.validateRange(firstSheet, lastSheet);
		else {
			throw new CellException((short)7);
		}
		this.format.attachSheet(workbook.getSheet(firstSheet));
		this.format.init();
		workbook.clearPendingAll();
		for (int i = firstSheet; i <= lastSheet; i++) {
			this.format.attachSheet(workbook.getSheet(i));
			applyBlock(firstRow, firstColumn, lastRow, lastColumn, firstRow, firstColumn, i == firstSheet);
		}
		this.format.indexes2Values();
	}

	final void applySheetRange(Sheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn)
			throws CellException {
		// The sheet is attached before the bounds check, so it stays attached even when the check
		// throws.
		this.format.attachSheet(sheet);
		if ((firstRow < 0) || (lastRow > 1073741823) || (firstColumn < 0) || (lastColumn > 32767)) {
			throw new CellException((short)7);
		}
		if ((firstRow <= lastRow) && (firstColumn <= lastColumn))
			this.format.init();
		else {
			throw new CellException((short)7);
		}
		this.format.workbook.clearPendingAll();
		applyBlock(firstRow, firstColumn, lastRow, lastColumn, firstRow, firstColumn, true);
		this.format.indexes2Values();
	}

	/**
	 * Recalculates one block, then the cells just outside its edges wherever the matching outer
	 * border is defined. The sheet limits are respected: no row above 0, no column left of 0, no
	 * row below 1073741823 and no column right of 32767.
	 */
	private final void propagateRange(int firstRow, int firstColumn, int lastRow, int lastColumn)
			throws CellException {
		try {
			// Forced recalculation applies only to the main block, and only when borders changed;
			// the neighbour passes run without it.
			this.forceRecalc = this.format.bordersChanged;

			this.format.firstRow = firstRow;
			this.format.firstColumn = firstColumn;
			this.format.lastRow = lastRow;
			this.format.lastColumn = lastColumn;
			recalcRange(this.format.grid, firstRow, firstColumn, lastRow, lastColumn, this.format.formatChanged2);
			this.forceRecalc = false;
			if (this.format.bordersChanged) {
				if ((firstRow > 0) && (this.format.topBorderDefined)) {
					this.format.lastFlagIndex = 4;
					recalcRange(this.format.grid, firstRow - 1, firstColumn, firstRow - 1, lastColumn, false);
				}
				if ((firstColumn > 0) && (this.format.leftBorderDefined)) {
					this.format.lastFlagIndex = 8;
					recalcRange(this.format.grid, firstRow, firstColumn - 1, lastRow, firstColumn - 1, false);
				}
				if ((lastRow < 1073741823) && (this.format.bottomBorderDefined)) {
					this.format.lastFlagIndex = 1;
					recalcRange(this.format.grid, lastRow + 1, firstColumn, lastRow + 1, lastColumn, false);
				}
				if ((lastColumn < 32767) && (this.format.rightBorderDefined)) {
					this.format.lastFlagIndex = 2;
					recalcRange(this.format.grid, firstRow, lastColumn + 1, lastRow, lastColumn + 1, false);
				}
			}
		}
		finally {
			this.format.lastFlagIndex = 0;
		}
	}

	/**
	 * Indexed counterpart of applyFormatting. For each sheet the writer visits, values2Indexes
	 * runs once, then every block is propagated and each selected default style is recalculated.
	 */
	final void applyPerRegion(CellRangeWriter writer)
			throws CellException {
		boolean changed = false;

		writer.beginIteration();
		while (writer.advance()) {
			changed = true;
			DataValidation ranges = writer.ranges;
			this.format.attachSheet(writer.currentCell);
			if (changed) {
				this.format.values2Indexes();
			}
			for (int i = 0; i < ranges.size(); i++) {
				CellRange2 block = ranges.get(i);
				propagateRange(block.row1, block.col1, block.row2, block.col2);
			}
			this.format.row = 0;
			this.format.firstRow = 0;
			this.format.lastRow = 0;
			this.format.column = 0;
			this.format.firstColumn = 0;
			this.format.lastColumn = 0;
			changed = false;
			if (ranges.isRowHeader()) {
				this.format.grid.defaultStyle = recalcCell(this.format.grid, this.format.grid.defaultStyle, this.format.formatChanged2);
				changed = true;
			}
			if (ranges.isColumnHeader()) {
				this.format.grid.defaultRowStyle = recalcCell(this.format.grid, this.format.grid.defaultRowStyle, this.format.formatChanged2);
				changed = true;
			}
			if (ranges.isTopLeft()) {
				this.format.grid.defaultColStyle = recalcCell(this.format.grid, this.format.grid.defaultColStyle, this.format.formatChanged2);
				changed = true;
			}
			// The grid is marked dirty only when at least one default style was replaced.
			if (changed) {
				this.format.grid.markDirty(false, false);
			}
			changed = false;
		}
	}

	/**
	 * Unlike applyRowRange, values2Indexes runs only for the first sheet, and the same converted
	 * indexes are reused for the rest.
	 */
	final void applyRowRangeIndexed(Workbook workbook, int firstSheet, int firstRow, int firstColumn, int lastSheet, int lastRow, int lastColumn)
			throws CellException {
		if ((firstRow < 0) || (lastRow > 1073741823) || (firstColumn < 0) || (lastColumn > 32767)) {
			throw new CellException((short)7);
		}
		if ((firstRow <= lastRow) && (firstColumn <= lastColumn))
			for (int i = firstSheet; i <= lastSheet; i++) {
				this.format.attachSheet(workbook.getSheet(i));
				if (i == firstSheet)
					this.format.values2Indexes();
				propagateRange(firstRow, firstColumn, lastRow, lastColumn);
			}
		else
			throw new CellException((short)7);
	}

	/**
	 * Single-sheet form of the indexed path; it uses the same bounds and error code as
	 * applySheetRange.
	 */
	final void applySheetRangeIndexed(Sheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn)
			throws CellException {
		this.format.attachSheet(sheet);
		if ((firstRow < 0) || (lastRow > 1073741823) || (firstColumn < 0) || (lastColumn > 32767)) {
			throw new CellException((short)7);
		}
		if ((firstRow <= lastRow) && (firstColumn <= lastColumn)) {
			this.format.values2Indexes();
			propagateRange(firstRow, firstColumn, lastRow, lastColumn);
		} else {
			throw new CellException((short)7);
		}
	}
}
