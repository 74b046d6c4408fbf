package com.mirafen;

import app.draw.Border;
import app.draw.FontStyle;
import app.draw.Palette;
import app.model.CellFormat2;
import app.model.DateContext;
import app.model.TextBuffer;
import java.awt.Color;

/**
 * The CellFormat object reads and writes the formats of a range of cells:
 * alignment, borders, protection and validation, in addition to the formats
 * handled by its superclass.
 */
public class CellFormat extends CellFormat2 {

	/**
	 * A constant indicating that this cell has no border.
	 */
	public static final short eBorderNone = 0;

	/**
	 * A constant indicating that this cell has a thin border.
	 */
	public static final short eBorderThin = 1;

	/**
	 * A constant indicating that this cell has a medium border.
	 */
	public static final short eBorderMedium = 2;

	/**
	 * A constant indicating that this cell has a dashed border.
	 */
	public static final short eBorderDashed = 3;

	/**
	 * A constant indicating that this cell has a dotted border.
	 */
	public static final short eBorderDotted = 4;

	/**
	 * A constant indicating that this cell has a thick border.
	 */
	public static final short eBorderThick = 5;

	/**
	 * A constant indicating that this cell has a double border.
	 */
	public static final short eBorderDouble = 6;

	/**
	 * A constant indicating that this cell has a hairline border.
	 */
	public static final short eBorderHair = 7;

	/**
	 * A constant indicating that this cell has a medium dash border.
	 */
	public static final short eBorderMediumDash = 8;

	/**
	 * A constant indicating that this cell has a dash-dot border.
	 */
	public static final short eBorderDashDot = 9;

	/**
	 * A constant indicating that this cell has a medium dash-dot border.
	 */
	public static final short eBorderMediumDashDot = 10;

	/**
	 * A constant indicating that this cell has a dash-dot-dot border.
	 */
	public static final short eBorderDashDotDot = 11;

	/**
	 * A constant indicating that this cell has a medium dash-dot-dot border.
	 */
	public static final short eBorderMediumDashDotDot = 12;

	/**
	 * A constant indicating that this cell has a slanted dash-dot border.
	 */
	public static final short eBorderSlantedDashDot = 13;

	/**
	 * The last border style constant.
	 */
	public static final short eBorderLast = 13;

	/**
	 * A constant indicating that cell contents are general aligned.
	 */
	public static final short eHorizontalAlignmentGeneral = 0;

	/**
	 * A constant indicating that cell contents are left aligned.
	 */
	public static final short eHorizontalAlignmentLeft = 1;

	/**
	 * A constant indicating that cell contents are center aligned.
	 */
	public static final short eHorizontalAlignmentCenter = 2;

	/**
	 * A constant indicating that cell contents are right aligned.
	 */
	public static final short eHorizontalAlignmentRight = 3;

	/**
	 * A constant indicating that cell contents are fill.
	 */
	public static final short eHorizontalAlignmentFill = 4;

	/**
	 * A constant indicating that cell contents are Justify.
	 */
	public static final short eHorizontalAlignmentJustify = 5;

	/**
	 * A constant indicating that cell contents is center across cells.
	 */
	public static final short eHorizontalAlignmentCenterAcrossCells = 6;

	/**
	 * A constant indicating that cell contents are top aligned.
	 */
	public static final short eVerticalAlignmentTop = 0;

	/**
	 * A constant indicating that cell contents are center aligned.
	 */
	public static final short eVerticalAlignmentCenter = 1;

	/**
	 * A constant indicating that cell contents are bottom aligned.
	 */
	public static final short eVerticalAlignmentBottom = 2;
	/**
	 * These are attribute selectors for isUndefined and setUndefined, not attribute values. Codes
	 * not in this list are passed to the superclass.
	 */
	public static final short eHorizontalAlignment = 9;
	public static final short eVerticalAlignment = 10;
	public static final short eWordWrap = 11;
	public static final short eValidationRule = 18;
	public static final short eValidationText = 19;
	public static final short eTopBorder = 20;
	public static final short eLeftBorder = 21;
	public static final short eBottomBorder = 22;
	public static final short eRightBorder = 23;
	public static final short eVerticalInsideBorder = 24;
	public static final short eHorizontalInsideBorder = 25;
	public static final short eTopBorderColor = 26;
	public static final short eLeftBorderColor = 27;
	public static final short eBottomBorderColor = 28;
	public static final short eRightBorderColor = 29;
	public static final short eVerticalInsideBorderColor = 30;
	public static final short eHorizontalInsideBorderColor = 31;
	public static final short eHidden = 32;
	public static final short eLocked = 33;
	/**
	 * Each value common to the range is meaningful only while its matching ...Defined flag is
	 * true. A getter returns whatever is stored, defined or not.
	 */
	short horizontalAlignment;
	short verticalAlignment;
	boolean wordWrap;
	CellPainter validationRule;
	String validationText;
	short topBorder;
	short leftBorder;
	short bottomBorder;
	short rightBorder;
	short verticalInsideBorder;
	short horizontalInsideBorder;
	/**
	 * These border colors are held as ints for the setters and getters. The ...ColorIndex fields
	 * below hold what was read from cells, and indexes2Values and values2Indexes convert between
	 * the two. The right border color is stored in rightBorderColorValue.
	 */
	int topBorderColor;
	int leftBorderColor;
	int bottomBorderColor;
	int rightBorderColorValue;
	int verticalInsideBorderColor;
	int horizontalInsideBorderColor;
	boolean hidden;
	boolean locked;
	// UNDEFINED FLAGS
	boolean horizontalAlignmentDefined;
	boolean verticalAlignmentDefined;
	boolean wordWrapDefined;
	boolean validationRuleDefined;
	boolean validationTextDefined;
	boolean topBorderDefined;
	boolean leftBorderDefined;
	boolean bottomBorderDefined;
	boolean rightBorderDefined;
	boolean verticalInsideBorderDefined;
	boolean horizontalInsideBorderDefined;
	boolean topBorderColorDefined;
	boolean leftBorderColorDefined;
	boolean bottomBorderColorDefined;
	boolean horizontalInsideBorderColorDefined;
	boolean verticalInsideBorderColorDefined;
	boolean rightBorderColorDefined;
	boolean hiddenDefined;
	boolean lockedDefined;
	// CONTEXT
	Workbook workbook;
	Sheet grid;
	int rowIndex;
	int columnIndex;
	int firstRow;
	int firstColumn;
	int lastRow;
	int lastColumn;
	int row;
	int column;
	CellSlotList span;
	GraphicObject cellEntry;
	CellFormat3 cell;
	FontStyle style;
	// FORMAT

	ExpressionRecord formatRecord;
	int formatIndex;
	int validationRow;
	int validationColumn;
	// COLOR
	int topBorderColorIndex;
	int leftBorderColorIndex;
	int bottomBorderColorIndex;
	int rightBorderColorIndex;
	int verticalInsideBorderColorIndex;
	int horizontalInsideBorderColorIndex;
	// UPDATE FLAGS
	boolean validationChanged;
	boolean alignmentChanged;
	boolean bordersChanged;
	boolean protectionChanged;
	boolean formatChanged2;
	int lastFlagIndex;
	/**
	 * Field initializers run before any constructor body, so the applier exists when the
	 * constructors call getCellFormats.
	 */
	CellFormatApplier applier = new CellFormatApplier(this);

	/**
	 * Constructs a CellFormat object to manage cell formats of the specified
	 * CellRangeWriter.
	 * 
	 * @param writer
	 *            a CellRangeWriter whose cell formats are managed by this
	 *            CellFormat object.
	 * @see com.mirafen.CellRangeWriter
	 */
	public CellFormat(CellRangeWriter writer) {
		getCellFormats(writer);
	}

	/**
	 * Constructs a CellFormat object to manage cell formats of the specified
	 * cell range in a Workbook object.
	 * 
	 * @param workbook
	 *            a Workbook object to which this CellFormat object is attached.
	 * @param sheetIndex
	 *            the index of the sheet in the workbook.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @param level
	 *            the merge level of cells.
	 */
	public CellFormat(Workbook workbook, int sheetIndex, int firstRow,
			int firstColumn, int lastRow, int lastColumn, int level)
			throws CellException {
		getCellFormats(workbook, sheetIndex, firstRow, firstColumn, lastRow,
				lastColumn, level);
	}

	/**
	 * Constructs a CellFormat object to manage cell formats of the specified
	 * cell range in a Sheet object.
	 * 
	 * @param sheet
	 *            the Sheet to which this CellFormat object is attached.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @see com.mirafen.Sheet
	 */
	public CellFormat(Sheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn)
			throws CellException {
		getCellFormats(sheet, firstRow, firstColumn, lastRow, lastColumn);
	}

	// clears the defined flag of every attribute that differs in the current cell
	final void updateDefinedFlags() {
		// Each comparison here must read the same source field that loadCell copies from, for
		// example horizontal alignment from cell.numType and word wrap from cell.hasNumFormat. If
		// the two methods disagree, a range of identical cells reports the attribute as undefined.
		// Flags are only ever cleared here, never set, so one differing cell anywhere in the range
		// leaves the attribute undefined until the next loadCell or setter.
		FontStyle font = workbook.getFont(cell);
		if ((fontNameDefined)
				&& (!(fontName.equals(font.typeface))))
			fontNameDefined = false;
		if (fontSize != font.sizeScale)
			fontSizeDefined = false;
		if (fontBold != font.bold)
			boldDefined = false;
		if (fontItalic != font.italic)
			italicDefined = false;
		if (fontUnderline != font.underline)
			underlineDefined = false;
		if (fontStrikeout != font.strikeout)
			strikeoutDefined = false;
		if (fontColorIndex != font.sizeIndex)
			fontColorDefined = false;
		if (fontOutline != font.shadow)
			outlineDefined = false;
		if (fontShadow != font.outline)
			shadowDefined = false;
		if (horizontalAlignment != cell.numType)
			horizontalAlignmentDefined = false;
		if (verticalAlignment != cell.indentLevel)
			verticalAlignmentDefined = false;
		if (wordWrap != cell.hasNumFormat)
			wordWrapDefined = false;
		if (pattern != cell.horizAlign)
			patternDefined = false;
		if (patternFGIndex != cell.vertAlign)
			patternFGDefined = false;
		if (patternBGIndex != cell.rotation)
			patternBGDefined = false;
		if (formatIndex != cell.patternId)
			numberFormatDefined = false;
		ExpressionRecord validation = workbook.getExpression(cell.colorId);
		if ((validationRuleDefined) && 
				(validationRule == null != (validation.expression == null) || 
				validationRule != null
				&& !(validationRule.equals(validation.expression))))
			validationRuleDefined = false;
		if ((validationTextDefined) && 
				((validationText != null) != (validation.text != null) || 
				((validationText != null) && 
				(!(validationText.equals(validation.text))))))
			validationTextDefined = false;
		if (hidden != cell.shrinkToFit)
			hiddenDefined = false;
		if (locked != cell.wrapText)
			lockedDefined = false;
		Border border = cell.attributes;
		// On the outer top edge the cell's own top border is used first. When it is 0
		// (eBorderNone), the bottom border of the cell above is used instead, so a line stored on
		// either side of the edge counts the same. Row 0 has no cell above, so its own value
		// stands.
		if (row == firstRow) {
			short style = (short) border.leftStyle;
			short color = (short) border.leftWidth;
			if ((style == 0) && (row > 0)) {
				CellFormat3 neighbour = cellAt(row - 1, column);
				style = (short) neighbour.attributes.rightStyle;
				color = (short) neighbour.attributes.rightWidth;
			}
			if (topBorder != style)
				topBorderDefined = false;
			if (topBorderColorIndex != color)
				topBorderColorDefined = false;
		} else {
			// Inside the range a top border of 0 is skipped. The same line may be stored as the
			// bottom border of the row above, and that row's pass already compares it against
			// horizontalInsideBorder.
			if (border.leftStyle != 0) {
				if (horizontalInsideBorder != border.leftStyle)
					horizontalInsideBorderDefined = false;
				if (horizontalInsideBorderColorIndex != border.leftWidth)
					horizontalInsideBorderColorDefined = false;
			}
		}
		// Every row but the last has its bottom edge inside the range, so its bottom border must
		// equal the horizontal inside border. Unlike the top check, this one also applies when the
		// border is 0.
		if (row < lastRow) {
			if (horizontalInsideBorder != border.rightStyle)
				horizontalInsideBorderDefined = false;
			if (horizontalInsideBorderColorIndex != border.rightWidth)
				horizontalInsideBorderColorDefined = false;
		} else {
			short style = (short) border.rightStyle;
			short color = (short) border.rightWidth;
			// The cell below is looked up only while row is under 0x3fffffff, so row + 1 never
			// passes that bound.
			if ((style == 0) && (row < 0x3fffffff)) {
				CellFormat3 neighbour = cellAt(row + 1, column);
				style = (short) neighbour.attributes.leftStyle;
				color = (short) neighbour.attributes.leftWidth;
			}
			if (bottomBorder != style)
				bottomBorderDefined = false;
			if (bottomBorderColorIndex != color)
				bottomBorderColorDefined = false;
		}
		// The left edge mirrors the top edge. The first column falls back to the right border of
		// the cell to its left, and column 0 has no such cell.
		if (column == firstColumn) {
			short style = (short) border.topStyle;
			short color = (short) border.topWidth;
			if ((style == 0) && (column > 0)) {
				CellFormat3 neighbour = cellAt(row, column - 1);
				style = (short) neighbour.attributes.bottomStyle;
				color = (short) neighbour.attributes.bottomWidth;
			}
			if (leftBorder != style)
				leftBorderDefined = false;
			if (leftBorderColorIndex != color)
				leftBorderColorDefined = false;
		} else {
			// An inner left border of 0 is skipped for the same reason as an inner top border: the
			// line may be stored as the right border of the previous column.
			if (border.topStyle != 0) {
				if (verticalInsideBorder != border.topStyle)
					verticalInsideBorderDefined = false;
				if (verticalInsideBorderColorIndex != border.topWidth)
					verticalInsideBorderColorDefined = false;
			}
		}
		// Columns before lastColumn have no outer right edge, so they are compared only against
		// the vertical inside border.
		if (column < lastColumn) {
			if (verticalInsideBorder != border.bottomStyle)
				verticalInsideBorderDefined = false;
			if (verticalInsideBorderColorIndex != border.bottomWidth)
				verticalInsideBorderColorDefined = false;
			// This return means the right-edge check below runs only for the last column of the
			// range.
			return;
		}
		{
			short style = (short) border.bottomStyle;
			short color = (short) border.bottomWidth;
			// The cell to the right is looked up only while column is under 32767, so column + 1
			// never passes that bound.
			if ((style == 0) && (column < 32767)) {
				CellFormat3 neighbour = cellAt(row, column + 1);
				style = (short) neighbour.attributes.topStyle;
				color = (short) neighbour.attributes.topWidth;
			}
			if (rightBorder != style)
				rightBorderDefined = false;
			if (rightBorderColorIndex != color)
				rightBorderColorDefined = false;
		}
	}

	/**
	 * Walks the columns of targetRow from firstColumn and folds each one into the defined flags.
	 * updateDefinedFlags compares against the values already held, so a first cell must have been
	 * loaded through selectCell(..., true) before this runs.
	 */
	final void applyToRange(int targetRow) {
		moveToRow(targetRow);
		column = firstColumn;
		if (span != null) {
			// Columns that have a stored entry in the row are visited one by one. The stop is the
			// lower of the row's last stored column and lastColumn. Example: span.count 10 and
			// lastColumn 4 visit columns firstColumn through 4.
			int lastInRow = span.count - 1;
			if (lastInRow > lastColumn)
				lastInRow = lastColumn;
			for (; column <= lastInRow; column++) {
				moveToColumn(column);
				updateDefinedFlags();
			}

		}
		// Past the stored entries, the walk advances by column info block
		// (getColumnInfo(column).end) instead of one column at a time. The do-while body runs at
		// least once whenever column has not yet passed lastColumn, and the return ends the walk
		// once lastColumn itself has been checked.
		if (column <= lastColumn) {
			do {
				moveToColumn(column);
				updateDefinedFlags();
				if (column == lastColumn)
					return;
				if ((column = grid.getColumnMeta(column).row + 1) > lastColumn)
					column = lastColumn;
			} while (column <= lastColumn);
		}
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * bottom border of the cells defined and the border is common in all cells
	 * in the range, then this method will get the bottom border of the cells.
	 * 
	 * @return an integer value indicating the type of border object defined
	 *         above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getBottomBorder() {
		return bottomBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * bottom border color of the cells defined and the border color is common
	 * in all cells in the range, then this method will get the bottom border
	 * color of the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getBottomBorderColor() {
		return bottomBorderColor;
	}

	/**
	 * Loads the bottom and right borders the way loadBorders loads the top and left ones: the
	 * cell's own value first, or the facing side of the next cell down or to the right when that
	 * value is 0.
	 */
	final void loadNeighbourBorders() {
		bottomBorder = (short) cell.attributes.rightStyle;
		bottomBorderColorIndex = cell.attributes.rightWidth;
		rightBorder = (short) cell.attributes.bottomStyle;
		rightBorderColorIndex = cell.attributes.bottomWidth;
		// Same bounds as in updateDefinedFlags: the neighbour is read only while row + 1 and
		// column + 1 stay within 0x3fffffff and 32767.
		if ((bottomBorder == 0) && (row < 0x3fffffff)) {
			CellFormat3 neighbour = cellAt(row + 1, column);
			bottomBorder = (short) neighbour.attributes.leftStyle;
			bottomBorderColorIndex = neighbour.attributes.leftWidth;
		}
		if ((rightBorder == 0) && (column < 32767)) {
			CellFormat3 neighbour = cellAt(row, column + 1);
			rightBorder = (short) neighbour.attributes.topStyle;
			rightBorderColorIndex = neighbour.attributes.topWidth;
		}
	}

	/**
	 * Starts a fresh comparison. Every flag is set to defined, and every value is taken from the
	 * current cell, which becomes the reference the rest of the range is compared against. The
	 * validation rule keeps this cell's row and column as its reference context for later
	 * formatting.
	 */
	final void loadCell() {
		setAllDefined(true);
		FontStyle font = workbook.getFont(cell);
		fontName = font.typeface;
		fontSize = font.sizeScale;
		fontBold = font.bold;
		fontItalic = font.italic;
		fontUnderline = font.underline;
		fontStrikeout = font.strikeout;
		fontColorIndex = font.sizeIndex;
		fontOutline = font.shadow;
		fontShadow = font.outline;
		horizontalAlignment = cell.numType;
		verticalAlignment = cell.indentLevel;
		wordWrap = cell.hasNumFormat;
		pattern = (short) cell.horizAlign;
		patternFGIndex = cell.vertAlign;
		patternBGIndex = cell.rotation;
		formatIndex = cell.patternId;
		ExpressionRecord validation = workbook.getExpression(cell.colorId);
		validationRule = validation.expression;
		validationRow = row;
		validationColumn = column;
		validationText = validation.text;
		hidden = cell.shrinkToFit;
		locked = cell.wrapText;
	}

	/**
	 * Gets the cell formats specified by the specified range in this CellFormat
	 * object.
	 * 
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 */
	public final void getCellFormats(int firstRow, int firstColumn,
			int lastRow, int lastColumn, int direction, int spanFactor,
			boolean verticalRange) {
		applier.applyBlock(firstRow, firstColumn, lastRow, lastColumn,
				direction, spanFactor, verticalRange);
	}

	/**
	 * Gets the cell formats for the specified cell range in this CellFormat
	 * object.
	 * 
	 * @param writer
	 *            a CellRangeWriter whose cell formats are read.
	 * @see com.mirafen.CellRangeWriter
	 **/
	public final void getCellFormats(CellRangeWriter writer) {
		applier.applyFormatting(writer);
	}

	/**
	 * Gets the cell formats for the specified cell range in this CellFormat
	 * object.
	 * 
	 * @param workbook
	 *            a Workbook object to which this CellFormat object is attached.
	 * @param sheetIndex
	 *            the index of the sheet in the workbook.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @param level
	 *            the merge level of cells.
	 * @see com.mirafen.Workbook
	 */
	public final void getCellFormats(Workbook workbook, int sheetIndex,
			int firstRow, int firstColumn, int lastRow, int lastColumn,
			int level) throws CellException {
		applier.applyRowRange(workbook, sheetIndex, firstRow, firstColumn, lastRow,
				lastColumn, level);
	}

	/**
	 * Retrieves the cell formats for the specified cell range in this CellFormat
	 * object.
	 * 
	 * @param sheet
	 *            the Sheet which this CellFormat object is attached to.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @see com.mirafen.Sheet
	 */
	public final void getCellFormats(Sheet sheet, int firstRow, int firstColumn, int lastRow,
							   int lastColumn) throws CellException {
		applier.applySheetRange(sheet, firstRow, firstColumn, lastRow, lastColumn);
	}

	// loads the format with the given index; a reload takes all of its values,
	// otherwise only the defined flags are compared against it
	final void selectCell(int index, boolean reload) {
		cell = workbook.getCellFormat(index);
		if (reload) {
			// loadCell resets every defined flag to true. loadBorders must run after it, because
			// loadBorders sets the inside-border flags from the shape of the range.
			loadCell();
			loadBorders();
			loadNeighbourBorders();
		} else
			updateDefinedFlags();
	}

	/**
	 * Returns the DateContext of the attached workbook.
	 * 
	 * @return the DateContext of the attached workbook.
	 * @see DateContext
	 */
	public final DateContext getGroup() {
		return workbook.getFormat();
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * horizontal alignment of cells defined and the horizontal alignment is
	 * common in all cells in the range, then this method will get the
	 * horizontal alignment of the cells.
	 * 
	 * @return an integer value indicating the horizontal alignment of the
	 *         contents of the cell.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * horizontal inside border of the cells defined and the border is common in
	 * all cells in the range, then this method will get the horizontal inside
	 * border of the cells.
	 * 
	 * @return an integer value indicating the type of border defined above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getHorizontalInsideBorder() {
		return horizontalInsideBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * horizontal inside border color of the cells defined and the border color
	 * is common in all cells in the range, then this method will get the
	 * horizontal inside border color of the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getHorizontalInsideBorderColor() {
		return horizontalInsideBorderColor;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * left border of the cells defined and the border is common in all cells in
	 * the range, then this method will get the left border of the cells.
	 * 
	 * @return an integer value indicating the type of border object defined
	 *         above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getLeftBorder() {
		return leftBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * left border color of the cells defined and the border color is common in
	 * all cells in the range, then this method will get the left border color
	 * of the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getLeftBorderColor() {
		return leftBorderColor;
	}

	/**
	 * Returns the Palette of the attached workbook.
	 * 
	 * @return the Palette of the attached workbook.
	 * @see Palette
	 */
	public final Palette getPalette() {
		return workbook.getPalette();
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * right border of the cells defined and the border is common in all cells
	 * in the range, then this method will get the right border of the cells.
	 * 
	 * @return an integer value indicating the type of border object defined
	 *         above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getRightBorder() {
		return rightBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * right border color of the cells defined and the border color is common in
	 * all cells in the range, then this method will get the right border color
	 * of the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getRightBorderColor() {
		return rightBorderColorValue;
	}

	/**
	 * A stored entry's format takes precedence. Otherwise the sheet supplies the format for the
	 * position. Only the neighbour lookups across a range edge use this.
	 */
	private final CellFormat3 cellAt(int cellRow, int cellColumn) {
		GraphicObject entry = grid.getCell(cellRow, cellColumn);
		if (entry != null)
			return workbook.getCellFormat(entry);
		return grid.getStyle(cellRow, cellColumn, 1);
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * top border of the cells defined and the border is common in all cells in
	 * the range, then this method will get the top border of the cells.
	 * 
	 * @return an integer value indicating the type of border object defined
	 *         above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getTopBorder() {
		return topBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * top border color of the cells defined and the border color is common in
	 * all cells in the range, then this method will get the top border color of
	 * the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getTopBorderColor() {
		return topBorderColor;
	}

	/**
	 * Loads the top and left borders with the same neighbour fallback as updateDefinedFlags: the
	 * cell's own value first, or the facing side of the neighbour when the own value is 0. The
	 * inside borders are zeroed first, so nothing from a previous cell remains when the range has
	 * no inside edge.
	 */
	final void loadBorders() {
		topBorder = (short) cell.attributes.leftStyle;
		topBorderColorIndex = cell.attributes.leftWidth;
		leftBorder = (short) cell.attributes.topStyle;
		leftBorderColorIndex = cell.attributes.topWidth;
		if ((topBorder == 0) && (row > 0)) {
			CellFormat3 neighbour = cellAt(row - 1, column);
			topBorder = (short) neighbour.attributes.rightStyle;
			topBorderColorIndex = neighbour.attributes.rightWidth;
		}
		if ((leftBorder == 0) && (column > 0)) {
			CellFormat3 neighbour = cellAt(row, column - 1);
			leftBorder = (short) neighbour.attributes.bottomStyle;
			leftBorderColorIndex = neighbour.attributes.bottomWidth;
		}
		verticalInsideBorder = 0;
		horizontalInsideBorder = 0;
		verticalInsideBorderColorIndex = 0;
		horizontalInsideBorderColorIndex = 0;
		// The assignment inside the condition sets the flag. The horizontal inside border is
		// defined only when the range spans more than one row, and then the cell's bottom border
		// seeds it. A single-row range keeps it at 0 and undefined.
		if (horizontalInsideBorderDefined = lastRow > firstRow) {
			horizontalInsideBorder = (short) cell.attributes.rightStyle;
			horizontalInsideBorderColorIndex = cell.attributes.rightWidth;
		}
		// The same applies to columns. A single-column range has no vertical inside edge, so that
		// border stays 0 and undefined.
		if (verticalInsideBorderDefined = lastColumn > firstColumn) {
			verticalInsideBorder = (short) cell.attributes.bottomStyle;
			verticalInsideBorderColorIndex = cell.attributes.bottomWidth;
		}
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * validation rule of the cells defined and the rule is common in all cells
	 * in the range, then this method will get the validation rule of the cells.
	 * 
	 * @return a string representation of the validation rule, or null if no
	 *         validation rule has been defined.
	 */
	public final String getValidationRule() {
		// The rule is turned back into text relative to validationRow and validationColumn, the
		// cell it was set or loaded with. This method and getValidationRuleLocal differ only in
		// the last argument to format (256 here, 1 there). That matches the last argument that
		// setValidationRule and setValidationRuleLocal pass to parse.
		if (validationRule == null)
			return null;
		Workbook workbook = this.workbook;
		CellPainter rule = validationRule;
		int validationRow = this.validationRow;
		int validationColumn = this.validationColumn;
		if (rule != null)
			return workbook.getOps().findObject(rule, workbook, null,
					validationRow, validationColumn, 256).toString();
		return null;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * local validation rule of the cells defined and the rule is common in all
	 * cells in the range, then this method will get the local validation rule
	 * of the cells.
	 * 
	 * @return a string representation of the validation rule, or null if no
	 *         validation rule has been defined.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final String getValidationRuleLocal() {
		if (validationRule == null)
			return null;
		Workbook workbook = this.workbook;
		CellPainter rule = validationRule;
		int validationRow = this.validationRow;
		int validationColumn = this.validationColumn;
		if (rule != null)
			return workbook.getOps().findObject(rule, workbook, null,
					validationRow, validationColumn, 1).toString();
		return null;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * validation text defined and the text is common in all cells in the range,
	 * then this method will get the validation text.
	 * 
	 * @return the validation text of the cells in the range, or null if none
	 *         has been defined.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final String getValidationText() {
		return validationText;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * vertical alignment of cells defined and the vertical alignment is common
	 * in all cells in the range, then this method will get the vertical
	 * alignment of the cells.
	 * 
	 * @return an integer value indicating the vertical alignment of the cells.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * vertical inside border of the cells defined and the border is common in
	 * all cells in the range, then this method will get the vertical inside
	 * border of the cells.
	 * 
	 * @return an integer value indicating the type of border defined above.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final short getVerticalInsideBorder() {
		return verticalInsideBorder;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * vertical inside border color of the cells defined and the border color is
	 * common in all cells in the range, then this method will get the vertical
	 * inside border color of the cells.
	 * 
	 * @return An integer value, for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 * 
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final int getVerticalInsideBorderColor() {
		return verticalInsideBorderColor;
	}

	/**
	 * Converts the stored indexes into values.
	 */
	public final void indexes2Values() {
		// The index fields are what loadCell and loadBorders fill in. The public color getters
		// return the value fields, so they reflect the cells only after this conversion has run.
		// The number format is looked up before the superclass conversion.
		numberFormat = workbook.getNumberFormat(formatIndex);
		super.indexes2Values();
		topBorderColor = index2Color(topBorderColorIndex);
		leftBorderColor = index2Color(leftBorderColorIndex);
		bottomBorderColor = index2Color(bottomBorderColorIndex);
		rightBorderColorValue = index2Color(rightBorderColorIndex);
		verticalInsideBorderColor = index2Color(verticalInsideBorderColorIndex);
		horizontalInsideBorderColor = index2Color(horizontalInsideBorderColorIndex);
	}

	/**
	 * Only the change groups are cleared here. The values and defined flags stay as they are.
	 */
	public final void init() {
		super.init();
		protectionChanged = false;
		bordersChanged = false;
		alignmentChanged = false;
		validationChanged = false;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * hiding state of the whole range defined and the state is common in all
	 * cells in the range, then this method will get the hiding state of the
	 * whole range.
	 * 
	 * @return true if the cell range is hidden; otherwise false.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * locking state of the whole range defined and the state is common in all
	 * cells in the range, then this method will get the locking state of the
	 * cell range.
	 * 
	 * @return true if the cell range is locked; otherwise false.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final boolean isLocked() {
		return locked;
	}

	// UNDEFINED ATTS

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * specified attribute defined and the attribute is common in all cells in
	 * the range, then this method will return false; otherwise it will return
	 * true indicating that the attribute is undefined or is not common to all
	 * cells in the range.
	 * 
	 * @param attribute
	 *            the attribute to be queried.
	 * @return false if attribute is defined and common in all cells in the
	 *         range; otherwise true.
	 */
	public final boolean isUndefined(short attribute) throws CellException {
		// Each attribute keeps a defined flag, so the answer is that flag negated. Codes not
		// matched here are answered by the superclass.
		boolean flag;
		switch (attribute) {
		case CellFormat.eWordWrap:
			flag = wordWrapDefined;
			break;

		case CellFormat.eVerticalAlignment:
			flag = verticalAlignmentDefined;
			break;

		case CellFormat.eHorizontalAlignment:
			flag = horizontalAlignmentDefined;
			break;

		case CellFormat.eRightBorder:
			flag = rightBorderDefined;
			break;

		case CellFormat.eBottomBorder:
			flag = bottomBorderDefined;
			break;

		case CellFormat.eLeftBorder:
			flag = leftBorderDefined;
			break;

		case CellFormat.eTopBorder:
			flag = topBorderDefined;
			break;

		case CellFormat.eValidationText:
			flag = validationTextDefined;
			break;

		case CellFormat.eValidationRule:
			flag = validationRuleDefined;
			break;

		case CellFormat.eRightBorderColor:
			flag = rightBorderColorDefined;
			break;

		case CellFormat.eBottomBorderColor:
			flag = bottomBorderColorDefined;
			break;

		case CellFormat.eHorizontalInsideBorderColor:
			flag = horizontalInsideBorderColorDefined;
			break;

		case CellFormat.eVerticalInsideBorderColor:
			flag = verticalInsideBorderColorDefined;
			break;

		case CellFormat.eTopBorderColor:
			flag = topBorderColorDefined;
			break;

		case CellFormat.eLocked:
			flag = lockedDefined;
			break;

		case CellFormat.eHidden:
			flag = hiddenDefined;
			break;

		case CellFormat.eLeftBorderColor:
			flag = leftBorderColorDefined;
			break;

		case CellFormat.eVerticalInsideBorder:
			flag = verticalInsideBorderDefined;
			break;

		case CellFormat.eHorizontalInsideBorder:
			flag = horizontalInsideBorderDefined;
			break;

		default:
			return super.isUndefined(attribute);
		}
		return !flag;
	}

	/**
	 * When a range of cells that this CellFormat object is attached to has the
	 * word wrapping state defined and the state is common in all cells in the
	 * range, then this method will get the word wrapping state of the cells.
	 * 
	 * @return true if cells are word wrapped; otherwise false.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final boolean isWordWrap() {
		return wordWrap;
	}

	/**
	 * This also covers the superclass flags. loadCell calls it with true before reading a cell.
	 */
	public final void setAllDefined(boolean flag) {
		super.setAllDefined(flag);
		wordWrapDefined = flag;
		verticalAlignmentDefined = flag;
		horizontalAlignmentDefined = flag;
		rightBorderDefined = flag;
		bottomBorderDefined = flag;
		leftBorderDefined = flag;
		topBorderDefined = flag;
		validationTextDefined = flag;
		validationRuleDefined = flag;
		rightBorderColorDefined = flag;
		bottomBorderColorDefined = flag;
		horizontalInsideBorderColorDefined = flag;
		verticalInsideBorderColorDefined = flag;
		topBorderColorDefined = flag;
		lockedDefined = flag;
		hiddenDefined = flag;
		leftBorderColorDefined = flag;
		verticalInsideBorderDefined = flag;
		horizontalInsideBorderDefined = flag;
	}

	/**
	 * Sets the bottom border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a bottom border object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setBottomBorder(short border) throws CellException {
		// Valid styles run from eBorderNone (0) to eBorderLast (13). Anything else throws with
		// code 2 before any field changes, so a rejected call leaves the old border, its flag and
		// bordersChanged untouched.
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		bottomBorder = border;
		bordersChanged = true;
		bottomBorderDefined = true;
	}

	/**
	 * Sets the bottom border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setBottomBorderColor(int color) throws CellException {
		// Colors are not range-checked. Any int is stored as given, including the alpha byte.
		bottomBorderColor = color;
		bordersChanged = true;
		bottomBorderColorDefined = true;
	}

	/**
	 * Sets the cell formats for the specified cell range in this CellFormat
	 * object.
	 * 
	 * @param writer
	 *            a CellRangeWriter whose cell format are going to be modified.
	 * @see com.mirafen.CellRangeWriter
	 **/
	public final void setCellFormats(CellRangeWriter writer) throws CellException {
		applier.applyPerRegion(writer);

	}

	/**
	 * Sets the cell formats of the specified cell range in a Workbook object.
	 * 
	 * @param workbook
	 *            a Workbook object to which this CellFormat object is attached.
	 * @param sheetIndex
	 *            the index of the sheet in the workbook.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @param level
	 *            the merge level of cells.
	 * @see com.mirafen.Workbook
	 */
	public final void setCellFormats(Workbook workbook, int sheetIndex,
			int firstRow, int firstColumn, int lastRow, int lastColumn,
			int level) throws CellException {
		applier.applyRowRangeIndexed(workbook, sheetIndex, firstRow, firstColumn, lastRow,
				lastColumn, level);
	}

	/**
	 * Sets the cell formats to the specified cell range in a Sheet object.
	 * 
	 * @param sheet
	 *            a Sheet to which this CellFormat object is attached.
	 * @param firstRow
	 *            the first row in the range.
	 * @param firstColumn
	 *            the first column in the range.
	 * @param lastRow
	 *            the last row in the range.
	 * @param lastColumn
	 *            the last column in the range.
	 * @see com.mirafen.Sheet
	 */
	public final void setCellFormats(Sheet sheet, int firstRow, int firstColumn, int lastRow,
			int lastColumn) throws CellException {
		applier.applySheetRangeIndexed(sheet, firstRow, firstColumn, lastRow, lastColumn);
	}


	/**
	 * Only columns below span.count can hold an entry. For a column beyond that, or on a row with
	 * no stored span, the cell's format comes from the sheet.
	 */
	final void moveToColumn(int col) {
		column = col;
		if (span != null) {
			CellSlotList currentRow = span;
			cellEntry = col < currentRow.count ? currentRow
					.cells[col] : null;
		} else
			cellEntry = null;
		if (cellEntry != null)
			cell = workbook.getCellFormat(cellEntry);
		else
			cell = grid.getStyle(row, column, 0);
	}

	/**
	 * Sets the hidden state of the whole range.
	 * 
	 * @param flag
	 *            a boolean value indicating if the range is hidden or not.
	 */
	public final void setHidden(boolean flag) {
		// Hidden and locked share the protection group. values2Indexes counts that group toward
		// formatChanged2 only when hidden is defined.
		hidden = flag;
		protectionChanged = true;
		hiddenDefined = true;
	}

	/**
	 * Sets the horizontal alignment of the cells in the range.
	 * 
	 * @param align
	 *            an integer value representing the horizontal alignment of the
	 *            cells.
	 * @exception CellException
	 *                thrown if the supplied alignment is not a valid one.
	 */
	public final void setHorizontalAlignment(short align)
			throws CellException {
		// Accepted values run from eHorizontalAlignmentGeneral (0) to
		// eHorizontalAlignmentCenterAcrossCells (6). Any other value throws with code 2 before the
		// state changes.
		if (align < eHorizontalAlignmentGeneral
				|| align > eHorizontalAlignmentCenterAcrossCells)
			throw new CellException((short) 2);
		horizontalAlignment = align;
		alignmentChanged = true;
		horizontalAlignmentDefined = true;
	}

	/**
	 * Sets the horizontal inside border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a horizontal inside border
	 *            object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setHorizontalInsideBorder(short border)
			throws CellException {
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		horizontalInsideBorder = border;
		bordersChanged = true;
		horizontalInsideBorderDefined = true;
	}

	/**
	 * Sets the horizontal inside border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setHorizontalInsideBorderColor(int color) {
		horizontalInsideBorderColor = color;
		bordersChanged = true;
		horizontalInsideBorderColorDefined = true;
	}

	/**
	 * Sets the left border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a left border object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setLeftBorder(short border) throws CellException {
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		leftBorder = border;
		bordersChanged = true;
		leftBorderDefined = true;
	}

	/**
	 * Sets the left border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setLeftBorderColor(int color) {
		leftBorderColor = color;
		bordersChanged = true;
		leftBorderColorDefined = true;
	}

	/**
	 * Sets the locking state of the whole range.
	 * 
	 * @param flag
	 *            a boolean value indicating if the range is locked or not.
	 */
	public final void setLocked(boolean flag) {
		locked = flag;
		protectionChanged = true;
		lockedDefined = true;
	}

	// advances to the next row that needs a visit; false once the last row is passed
	final boolean moveNext() {
		if (span == null || !span.isInRange(firstColumn, lastColumn))
			workbook.getCellFormat(grid.getRowMeta(row - 1).mask)
					.markDirty3();
		// The loop stops before lastRow, so moveNext never returns true with row equal to lastRow.
		// The caller has to handle the last row itself.
		while (++row < lastRow) {
			moveToRow(row);
			if (span != null && span.isInRange(firstColumn, lastColumn))
				return true;
			// A row whose own format is not the default must be visited even when it holds no
			// cells in the column range.
			CellFormatState rowInfo = grid.getRowMeta(row);
			if (rowInfo.mask != 15)
				return true;
			// Rows in one row info block share that row's format, so they are skipped unless one
			// of them stores cells in the range. The block end is clamped to lastRow - 1 so the
			// skip stays inside the range. Example: a block ending at 50 with lastRow 20 only
			// skips up to row 19.
			int blockEnd = rowInfo.row;
			if (blockEnd > lastRow - 1)
				blockEnd = lastRow - 1;
			int rowCount = grid.count;
			while (row < blockEnd) {
				// Rows at or past rowCount have no stored span, so the rest of the block is passed
				// in one step.
				if (++row >= rowCount) {
					row = blockEnd;
					break;
				}
				span = grid.columns[row];
				if (span != null && span.isInRange(firstColumn, lastColumn))
					return true;
			}
		}
		return false;
	}

	/**
	 * Sets the right border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a right border object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setRightBorder(short border) throws CellException {
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		rightBorder = border;
		bordersChanged = true;
		rightBorderDefined = true;
	}

	/**
	 * Sets the right border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setRightBorderColor(int color) throws CellException {
		rightBorderColorValue = color;
		bordersChanged = true;
		rightBorderColorDefined = true;
	}

	/**
	 * Rows at or beyond rowCount have no stored row, so span becomes null and moveToColumn falls
	 * back to the sheet.
	 */
	final void moveToRow(int k) {
		Sheet sheet = grid;
		row = k;
		span = k >= sheet.count ? null : sheet.columns[k];
	}

	/**
	 * The workbook is always taken from the sheet, which keeps the two consistent.
	 */
	final void attachSheet(Sheet sheet) {
		grid = sheet;
		workbook = sheet.book;
	}

	/**
	 * Sets the top border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a top border object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setTopBorder(short border) throws CellException {
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		topBorder = border;
		bordersChanged = true;
		topBorderDefined = true;
	}

	/**
	 * Sets the top border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setTopBorderColor(int color) throws CellException {
		topBorderColor = color;
		bordersChanged = true;
		topBorderColorDefined = true;
	}

	/**
	 * Makes a specific attribute undefined or defined depending on the value
	 * of flag.
	 * 
	 * @param attribute
	 *            the attribute to become defined or undefined.
	 * @param flag
	 *            a boolean value indicating if the attribute is undefined or
	 *            defined.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final void setUndefined(short attribute, boolean flag)
			throws CellException {
		// A flag of true means undefined, so the stored defined flag is its negation. Codes not
		// handled here fall through to the superclass.
		boolean flag1 = !flag;
		switch (attribute) {
		case CellFormat.eWordWrap:
			wordWrapDefined = flag1;
			return;

		case CellFormat.eVerticalAlignment:
			verticalAlignmentDefined = flag1;
			return;

		case CellFormat.eHorizontalAlignment:
			horizontalAlignmentDefined = flag1;
			return;

		case CellFormat.eRightBorder:
			rightBorderDefined = flag1;
			return;

		case CellFormat.eBottomBorder:
			bottomBorderDefined = flag1;
			return;

		case CellFormat.eLeftBorder:
			leftBorderDefined = flag1;
			return;

		case CellFormat.eTopBorder:
			topBorderDefined = flag1;
			return;

		case CellFormat.eValidationText:
			validationTextDefined = flag1;
			return;

		case CellFormat.eValidationRule:
			validationRuleDefined = flag1;
			return;

		case CellFormat.eRightBorderColor:
			rightBorderColorDefined = flag1;
			return;

		case CellFormat.eBottomBorderColor:
			bottomBorderColorDefined = flag1;
			return;

		case CellFormat.eHorizontalInsideBorderColor:
			horizontalInsideBorderColorDefined = flag1;
			return;

		case CellFormat.eVerticalInsideBorderColor:
			verticalInsideBorderColorDefined = flag1;
			return;

		case CellFormat.eTopBorderColor:
			topBorderColorDefined = flag1;
			return;

		case CellFormat.eLocked:
			lockedDefined = flag1;
			return;

		case CellFormat.eHidden:
			hiddenDefined = flag1;
			return;

		case CellFormat.eLeftBorderColor:
			leftBorderColorDefined = flag1;
			return;

		case CellFormat.eVerticalInsideBorder:
			verticalInsideBorderDefined = flag1;
			return;

		case CellFormat.eHorizontalInsideBorder:
			horizontalInsideBorderDefined = flag1;
			return;
		}
		super.setUndefined(attribute, flag);
	}

	/**
	 * Sets the validation rule of the cells in the range.
	 * 
	 * @param workbook
	 *            a workbook object that defines the location context.
	 * @param rule
	 *            a string representation of the validation rule, or null.
	 * @param row
	 *            a reference context row such that relative coordinates in the
	 *            rule are calculated with respect to that row.
	 * @param col
	 *            a reference context column such that relative coordinates in
	 *            the rule are calculated with respect to that column.
	 * @exception CellException
	 *                thrown if the supplied validation rule is not a valid one.
	 */
	public final void setValidationRule(Workbook workbook, String rule, int row,
			int col) throws CellException {
		// A null rule clears the rule without parsing. If parse throws, the exception leaves
		// before any field is assigned, so the old rule and its reference cell stay. row and col
		// are kept so the getters render relative references from the same cell.
		validationRule = rule == null ? null
				: workbook.getOps().insertObject(new TextBuffer(rule),
						workbook, null, row, col, 1, 256);
		validationRow = row;
		validationColumn = col;
		validationChanged = true;
		validationRuleDefined = true;
	}

	/**
	 * Sets the local validation rule of the cells in the range.
	 * 
	 * @param workbook
	 *            a workbook object that defines the location context.
	 * @param rule
	 *            a string representation of the validation rule, or null.
	 * @param row
	 *            a reference context row such that relative coordinates in the
	 *            rule are calculated with respect to that row.
	 * @param col
	 *            a reference context column such that relative coordinates in
	 *            the rule are calculated with respect to that column.
	 * @exception CellException
	 *                thrown if the supplied validation rule is not a valid one.
	 * @see com.mirafen.CellFormat#isUndefined
	 */
	public final void setValidationRuleLocal(Workbook workbook, String rule, int row,
			int col) throws CellException {
		// Same as setValidationRule except for the last parse argument, 1 instead of 256. A rule
		// should be read back with the getter of the same kind.
		validationRule = rule == null ? null
				: workbook.getOps().insertObject(new TextBuffer(rule),
						workbook, null, row, col, 1, 1);
		validationRow = row;
		validationColumn = col;
		validationChanged = true;
		validationRuleDefined = true;
	}

	/**
	 * Sets the validation text of the cells in the range.
	 * 
	 * @param text
	 *            the validation text to be set to the range.
	 */
	public final void setValidationText(String text) {
		validationText = text;
		validationChanged = true;
		validationTextDefined = true;
	}

	/**
	 * Sets the vertical alignment of the cells in the range.
	 * 
	 * @param align
	 *            an integer value representing the vertical alignment of the
	 *            cells.
	 * @exception CellException
	 *                thrown if the supplied alignment is not a valid one.
	 */
	public final void setVerticalAlignment(short align) throws CellException {
		// Only 0 through 2, top to bottom, are accepted. Any other value throws with code 2 and
		// leaves the state unchanged.
		if (align < eVerticalAlignmentTop
				|| align > eVerticalAlignmentBottom)
			throw new CellException((short) 2);
		verticalAlignment = align;
		alignmentChanged = true;
		verticalAlignmentDefined = true;
	}

	/**
	 * Sets the vertical inside border of the cells in the range.
	 * 
	 * @param border
	 *            an integer value representing a vertical inside border object.
	 * @exception CellException
	 *                thrown if the supplied border value is not a valid one.
	 */
	public final void setVerticalInsideBorder(short border)
			throws CellException {
		if (border < 0 || border > eBorderLast)
			throw new CellException((short) 2);
		verticalInsideBorder = border;
		bordersChanged = true;
		verticalInsideBorderDefined = true;
	}

	/**
	 * Sets the vertical inside border color of the cells in the range.
	 * 
	 * @param color
	 *            for example:
	 * 
	 * 0x00AE9C52
	 * 
	 * <p>
	 * This represents the following:
	 * 
	 * <p>
	 * <ul>
	 * <li>Hex 00 represents the alpha component of the color.
	 * 
	 * <li>Hex AE represents the red component of the color.
	 * 
	 * <li>Hex 9C represents the green component of the color.
	 * 
	 * <li>Hex 52 represents the blue component of the color.
	 * </ul>
	 * 
	 * <p>
	 * The components can be converted to decimal by finding 16x+y where x is
	 * the left hand digit and y is the right hand digit and x is multiplied by
	 * the value of the base (16) raised to a power indicated by the position of
	 * the digit (1 has position 0, 16 has position 1, 256 has position 2).
	 * Therefore, the decimal representation of the color indicated above is as
	 * follows:
	 * 
	 * <p>
	 * <ul>
	 * <li>The red component is (10 x 16) + (14 x 1) = 174
	 * 
	 * <li>The green component is (9 x 16) + (12 x 1) = 156
	 * 
	 * <li>The blue component is (5 x 16) + (2 x 1) = 82
	 * </ul>
	 */
	public final void setVerticalInsideBorderColor(int color)
			throws CellException {
		verticalInsideBorderColor = color;
		bordersChanged = true;
		verticalInsideBorderColorDefined = true;
	}

	/**
	 * Sets the word wrapping state of the range.
	 * 
	 * @param flag
	 *            a boolean value indicating if word-wrapping is applied to a
	 *            range.
	 */
	public final void setWordWrap(boolean flag) {
		wordWrap = flag;
		alignmentChanged = true;
		wordWrapDefined = true;
	}

	/**
	 * Returns the description given by the superclass.
	 */
	public final String toString() {
		return super.toString();
	}


	/**
	 * Marks all format groups of this object as changed.
	 */
	public final void useAllFormats() {
		super.useAllFormats();
		protectionChanged = true;
		bordersChanged = true;
		alignmentChanged = true;
		validationChanged = true;
	}

	/**
	 * An undefined number format is written as index 0. formatChanged2 is derived only after the
	 * superclass has run. A protection change counts toward it only when hidden is defined, so
	 * changing only the locked state does not set it.
	 */
	public final void values2Indexes() {
		formatIndex = numberFormatDefined ? workbook.numFormats.insertOrFind(numberFormat)
				: 0;
		super.values2Indexes();
		formatChanged2 = formatChanged || alignmentChanged
				|| ((protectionChanged) && (hiddenDefined));
		// Border color values go back to index form through color2Index, with 0 as the second
		// argument. This is the reverse of indexes2Values.
		topBorderColorIndex = color2Index(topBorderColor, 0);
		leftBorderColorIndex = color2Index(leftBorderColor, 0);
		bottomBorderColorIndex = color2Index(bottomBorderColor, 0);
		rightBorderColorIndex = color2Index(rightBorderColorValue, 0);
		verticalInsideBorderColorIndex = color2Index(
				verticalInsideBorderColor, 0);
		horizontalInsideBorderColorIndex = color2Index(
				horizontalInsideBorderColor, 0);
		// The workbook's styles are invalidated only when formatChanged is set, and its
		// validations only when validationChanged is set.
		if (formatChanged)
			workbook.numFormats.invalidate();
		if (validationChanged)
			workbook.expressions.invalidate();
	}

	/**
	 * Color.getRGB returns ARGB with alpha in the high byte, so an opaque color arrives with alpha
	 * 0xFF. Example: Color.RED becomes 0xFFFF0000, unlike the 0x00 alpha in the int examples
	 * above.
	 */
	public final void setBottomBorderColor(Color color) throws CellException {
		setBottomBorderColor(color.getRGB());
	}

	public final void setLeftBorderColor(Color color) {
		setLeftBorderColor(color.getRGB());
	}

	public final void setRightBorderColor(Color color) throws CellException {
		setRightBorderColor(color.getRGB());
	}

	public final void setTopBorderColor(Color color) throws CellException {
		setTopBorderColor(color.getRGB());
	}
}
