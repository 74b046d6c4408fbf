/*
 * Reads a spreadsheet XML stream, marked by an mso-application processing instruction, into a
 * View. load checks that marker first. It then fills a map of CellFormat objects keyed by style ID
 * and applies the Default style's font. Next it writes each Worksheet's column widths, row
 * heights, cell values, formulas, styles and merges, and last adds the defined names. Styles must
 * be loaded before the worksheets, because each cell looks up its CellFormat by StyleID. Row and
 * column numbers in the XML count from 1 and are turned into zero-based positions for the view.
 * R1C1 formula references are rewritten by compile through view.formatRCNr.
 */
package com.mirafen;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SpreadsheetXmlLoader. Allows you to load excel Xml files.
 * 
 */
public class SpreadsheetXmlLoader {
	/**
	 * View of the spreadsheet.
	 */
	private View view;

	/**
	 * Styles contained in xml.
	 */
	private HashMap styles;

	/**
	 * Constructor.
	 * 
	 * @param newViewToUse
	 *            View to use.
	 */
	public SpreadsheetXmlLoader(View newViewToUse) {
		// Receives all loaded content, and also supplies the CellFormat objects that loadStyles
		// fills.
		this.view = newViewToUse;
		// Filled by loadStyles and read by applyDefaultFont and by the StyleID lookup in
		// loadWorksheets.
		this.styles = new HashMap();
	}

	/**
	 * Loads a stream, and sets the contents to this view.
	 * 
	 * @param in
	 *            InputStream
	 * 
	 * @throws CellException
	 *             On error.
	 * @throws IOException
	 *             On error.
	 * @throws ParserConfigurationException
	 *             On error.
	 * @throws SAXException
	 *             On error.
	 */
	public final void load(final InputStream in) throws CellException,
			IOException, ParserConfigurationException, SAXException {
		Document doc = XmlHelper.parse(in);
		// For a DOM processing instruction, the node name is its target and the node value its
		// data, so the document must begin with that instruction before any comment or other node.
		Node firstNode = doc.getFirstChild();
		String name = firstNode.getNodeName();
		String value = firstNode.getNodeValue();

		// Both parts are compared ignoring case, but the data must otherwise match exactly, so
		// extra spaces inside it make the file fail this check.
		if (!((name != null) && (name.equalsIgnoreCase("mso-application"))
				&& (value != null) && (value
					.equalsIgnoreCase("progid=\"Excel.Sheet\"")))) {
			throw new ParserConfigurationException(
					"Invalide xml,File is corrupt");
		}

		// Styles are loaded and the default font is applied before any sheet is filled, because
		// cells refer to styles by ID.
		Element rootElement = doc.getDocumentElement();
		Element stylesNode = XmlHelper.child(rootElement, "Styles");
		this.loadStyles(stylesNode);
		this.applyDefaultFont();

		// Each Worksheet element becomes one sheet, in document order.
		NodeList workbooks = XmlHelper.children(rootElement, "Worksheet");
		this.loadWorksheets(workbooks);

		// Names may refer to the sheets, so they come after them.
		Element namesNode = XmlHelper.child(rootElement, "Names");
		this.loadNames(namesNode);
	}

	/**
	 * Apply the Default font from the xml file the mirafen style.
	 */
	private void applyDefaultFont() {
		// Only a style whose ID is exactly "Default" is used, and the size passed on is the one
		// loadFont stored, in twentieths of a point.
		CellFormat defaultCell = (CellFormat) this.styles.get("Default");
		if (defaultCell != null) {
			String defaultFontName = defaultCell.getFontName();
			this.view.setDefaultFontName(defaultFontName);

			int defaultFontSize = defaultCell.getFontSize();
			this.view.setDefaultFontSize(defaultFontSize);
		}
	}

	/**
	 * Loads the names found in the xml file to the view.
	 * 
	 * @param namesNode
	 *            XML node with information about names.
	 * @throws CellException
	 *             On error.
	 */
	@SuppressWarnings("unchecked")
	private void loadNames(final Element namesNode) throws CellException {
		// A workbook without a Names element defines no names.
		if (namesNode == null) {
			return;
		}

		NodeList namedRanges = XmlHelper.children(namesNode, "NamedRange");
		String name;
		String formula;
		for (int i = 0; i < namedRanges.getLength(); i++) {
			Element namedRangeElement = (Element) namedRanges.item(i);
			name = XmlHelper.attribute(namedRangeElement, "Name");
			formula = XmlHelper.attribute(namedRangeElement, "RefersTo");
			// A NamedRange without a Name or a RefersTo attribute is skipped silently.
			if ((name == null) || (formula == null)) {
				continue;
			}

			// Relative references in a name are resolved against row 0, column 0, so R[1]C becomes
			// zero-based row 1, column 0.
			formula = this.compile(formula, 0, 0);
			this.view.setDefinedName(name, formula);
		}

	}

	/**
	 * loads all worksheets in the xml file.
	 * 
	 * @param workbooks
	 *            WorkSheets.
	 * @throws CellException
	 *             On error.
	 */
	@SuppressWarnings("unchecked")
	private void loadWorksheets(final NodeList workbooks) throws CellException {
		Element workSheetElement;
		Element tableNode;
		Element dataNode;
		Element rowElement;
		Element cellElement;

		int rowPos;
		int columnPos;
		int columnIndex;
		int rowIndex;
		int merge_down;
		int merge_across;

		String formula;
		String name;
		String mergeDownStr;
		String mergeAcrossStr;
		String dataType;
		String dataInput;
		String styleId;
		String indexStr;
		String lengthStr;

		NodeList columns;
		NodeList rows;
		NodeList cells;

		// create all sheets

		int numSheets = workbooks.getLength();
		// The sheet count is set before the loop, so each setSheet call below refers to a sheet
		// that already exists.
		this.view.setNumSheets(numSheets);

		// load all worksheets
		for (int workSheetPos = 0; workSheetPos < workbooks.getLength(); workSheetPos++) {
			workSheetElement = (Element) workbooks.item(workSheetPos);
			name = XmlHelper.attribute(workSheetElement, "Name");

			this.view.setSheet(workSheetPos);
			this.view.setSheetSelected(workSheetPos, true);
			this.view.setSheetName(workSheetPos, name);

			// load all the cells in the worksheet.
			tableNode = XmlHelper.child(workSheetElement, "Table");

			// load all columns in the worksheet.
			columns = XmlHelper.children(tableNode, "Column");
			if (columns != null) {
				// Column positions count from 1. A Column without Index takes the next position,
				// and an unparsable Index keeps the running count. For example, Index="3" followed
				// by a bare Column gives 3 and then 4.
				columnIndex = 1;
				Element columnElement;
				for (int columnElementPos = 0; columnElementPos < columns.getLength(); columnElementPos++) {
					columnElement = (Element) columns.item(columnElementPos);

					String indexStartStr = XmlHelper.attribute(columnElement,
							"Index");
					if (indexStartStr != null) {
						try {
							columnIndex = Integer.parseInt(indexStartStr);
						} catch (NumberFormatException ne) {
							// do not consume
						}
					}

					String columnWidthString = XmlHelper.attribute(columnElement,
							"Width");
					if (columnWidthString != null) {
						try {
							double w1 = Double.parseDouble(columnWidthString);
							// Points are converted to inches and shifted by half of 1/256 inch,
							// then turned into twips at 1440 per inch. For Width 54: 54/72=0.75,
							// times 256 is 192, plus 0.5 is 192.5, divided by 256 is about
							// 0.75195, and times 1440 plus 0.5 truncates to 1083.
							w1 = (((w1 / 72.0) * 256.0) + 0.5) / 256.0;
							// Width units are set to 1 for every column that carries a Width.
							this.view.setColWidthUnits((short) 1);
							this.view.setColWidth(columnIndex - 1,
									(int) ((w1 * 1440.0) + 0.5));
						} catch (NumberFormatException ne) {
							// do not consume
						}
					}
					columnIndex++;
				}
			}

			// load cells and rows
			rows = XmlHelper.children(tableNode, "Row");
			// Rows follow the same rule as columns: they count from 1 and an Index resets the
			// count. Here the parse is not guarded, so a non-numeric Index throws
			// NumberFormatException out of load.
			rowIndex = 1;
			for (rowPos = 0; rowPos < rows.getLength(); rowPos++) {
				rowElement = (Element) rows.item(rowPos);
				String rowIndexString = XmlHelper.attribute(rowElement, "Index");
				if (rowIndexString != null) {
					rowIndex = Integer.parseInt(rowIndexString);
				}

				String rowHeightString = XmlHelper.attribute(rowElement, "Height");
				if (rowHeightString != null) {
					try {
						double w1 = Double.parseDouble(rowHeightString);
						// This uses the same point-to-twip conversion as column widths. Height 15
						// gives 15/72≈0.20833, times 256 plus 0.5 ≈53.833, divided by 256
						// ≈0.21029, and times 1440 plus 0.5 truncates to 303.
						w1 = (((w1 / 72.0) * 256.0) + 0.5) / 256.0;
						this.view.setRowHeight(rowIndex - 1, (int) ((w1 * 1440.0) + 0.5));
					} catch (NumberFormatException ne) {
						// do not consume
					}
				}

				// load the cells of the row
				cells = XmlHelper.children(rowElement, "Cell");
				// The cell counter restarts at column 1 for every row.
				columnIndex = 1;
				for (columnPos = 0; columnPos < cells.getLength(); columnPos++) {
					cellElement = (Element) cells.item(columnPos);

					indexStr = XmlHelper.attribute(cellElement, "Index");
					if (indexStr != null) {
						try {
							columnIndex = Integer.parseInt(indexStr);
						} catch (NumberFormatException ne) {
							// do not consume.
						}
					}

					dataNode = XmlHelper.child(cellElement, "Data");
					if (dataNode != null) {
						dataInput = XmlHelper.text(dataNode);
						dataType = XmlHelper.attribute(dataNode, "Type");

						// A Data element is expected to carry Type. Types other than String,
						// Number and DateTime are not written.
						if (dataType.equalsIgnoreCase("String")) {
							this.view.setText(rowIndex - 1, columnIndex - 1,
									dataInput);
						} else if (dataType.equalsIgnoreCase("Number")) {
							// The parse is not guarded, so a non-numeric Number value ends the
							// load with NumberFormatException.
							double num = Double.parseDouble(dataInput);
							this.view.setNumber(rowIndex - 1, columnIndex - 1,
									num);
						} else if (dataType.equalsIgnoreCase("DateTime")) {
							SimpleDateFormat dateFormat1 = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS");
							// The pattern with milliseconds is tried first, then the one without.
							// The value is passed on in the shorter pattern, which drops the milliseconds.
							Date d = dateFormat1.parse(dataInput, new ParsePosition(0));
							// Parsing with a ParsePosition returns null on failure instead of
							// throwing, which is what lets the shorter pattern be tried next.
							if (d == null) {
								d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(
										dataInput, new ParsePosition(0));
							}
							SimpleDateFormat dateFormat2 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// A DateTime that matches neither pattern leaves the cell without a
							// value.
							if (d != null) {
								this.view.setEntry(rowIndex - 1, columnIndex - 1,
										dateFormat2.format(d));
							}
						}
					}

					formula = XmlHelper.attribute(cellElement, "Formula");
					if (formula != null) {
						// Relative references are resolved against this cell's zero-based row and
						// column.
						formula = this.compile(formula, rowIndex - 1,
								columnIndex - 1);
						this.view.setFormula(rowIndex - 1, columnIndex - 1,
								formula);
					}

					styleId = XmlHelper.attribute(cellElement, "StyleID");
					if (styleId != null) {
						// An ID missing from the map yields null, and that null is still passed to
						// setCellFormat.
						CellFormat style = (CellFormat) this.styles.get(styleId);
						// setCellFormat takes no position, so the target cell is chosen first
						// through setActiveCell.
						this.view.setActiveCell(rowIndex - 1, columnIndex - 1);
						this.view.setCellFormat(style);
					}

					// check for cell merge.
					mergeDownStr = XmlHelper.attribute(cellElement, "MergeDown");
					mergeAcrossStr = XmlHelper.attribute(cellElement,
							"MergeAcross");
					merge_down = 0;
					merge_across = 0;
					// When only one attribute is present, parseInt(null) throws
					// NumberFormatException, which is caught here and leaves that extent at 0.
					if ((mergeDownStr != null) || (mergeAcrossStr != null)) {
						try {
							merge_down = Integer.parseInt(mergeDownStr);
						} catch (NumberFormatException nfe) {
							// do not consume
						}
						try {
							merge_across = Integer.parseInt(mergeAcrossStr);
						} catch (NumberFormatException nfe) {
							// do not consume
						}
						// The selection runs from this cell to the far corner of the merge. With
						// 1-based row 2, column 3 and MergeAcross="2", it selects zero-based (1,2)
						// to (1,4).
						this.view.setSelection(rowIndex - 1, columnIndex - 1,
								rowIndex + merge_down - 1, columnIndex
										+ merge_across - 1);
						this.view.mergeCell();

						// Skipping the merged columns puts the next Cell without Index after the
						// merged block. MergeDown does not move the row counter, so later rows
						// rely on their own Index.
						columnIndex += merge_across;
					}
					columnIndex++;
				}

				lengthStr = XmlHelper.attribute(rowElement, "Span");
				if (lengthStr != null) {
					// Span skips rows: row 5 with Span="2" makes the next implicit row 8. This
					// parse is not guarded either.
					rowIndex += Integer.parseInt(lengthStr);
				}
				rowIndex++;
			}
		}// loop workbooks
	}

	/**
	 * Convert xml formula string to something the view can use.
	 * @param formula String
	 * @param currentRowPos int
	 * @param currentColPos int
	 * @return String
	 * @throws CellException
	 *             An exception occurred.
	 */
	private String compile(final String formula, final int currentRowPos,
			final int currentColPos) throws CellException {
		String result = formula;

		// Matches an R1C1 reference such as RC, R2C3 or R[-1]C[2]. It is not matched when preceded
		// by a letter, digit, underscore or dot, or when followed by a letter, digit, underscore
		// or an opening parenthesis.
		Pattern pattern = Pattern
				.compile("(?<![A-Za-z0-9_.])([R][\\[]?[\\-]?[0-9]*[\\]]?)([C][\\[]?[\\-]?[0-9]*[\\]]?)(?![A-Za-z0-9_(])");
		Matcher m = pattern.matcher(formula);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String notation = m.group();
			String row = notation.substring(notation.indexOf("R") + 1,
					notation.indexOf("C"));
			String cellColumn = notation.substring(notation.indexOf("C") + 1);
			// A bracket marks that part as relative to the current cell.
			boolean isRow = (row.indexOf("[") != -1) ? true : false;
			boolean isCol = (cellColumn.indexOf("[") != -1) ? true : false;

			// Strips both brackets, leaving text such as R-1C2 that can be split at R and C.
			String newNotation = notation.replaceAll("\\[?\\]?", "");
			int indexRow = newNotation.indexOf("R");
			int indexCol = newNotation.indexOf("C");
			String rowNrSt = newNotation.substring(indexRow + 1, indexCol);
			String columnNrSt = newNotation.substring(indexCol + 1, newNotation
					.length());
			// A bare R or C has no number, which means an offset of 0, so it refers to the current
			// row or column.
			if ((rowNrSt == null) || (rowNrSt.length() == 0)) {
				isRow = true;
			}
			if ((columnNrSt == null) || (columnNrSt.length() == 0)) {
				isCol = true;
			}

			int rowNr = 0;
			try {
				rowNr = Integer.parseInt(rowNrSt);
			} catch (NumberFormatException nfe) {
				// do not consume.
			}
			int colNr = 0;
			try {
				colNr = Integer.parseInt(columnNrSt);
			} catch (NumberFormatException nfe) {
				// do not consume.
			}

			// A relative offset is added to the current zero-based position, while an absolute
			// number goes from 1-based to zero-based. At row 4, column 1, R[-1]C3 gives row 3,
			// column 2, and R2C3 gives row 1, column 2.
			if (isRow) {
				rowNr += currentRowPos;
			} else {
				rowNr--;
			}
			if (isCol) {
				colNr += currentColPos;
			} else {
				colNr--;
			}
			// The third argument is true only when both parts are absolute. quoteReplacement keeps
			// any $ or \ in the produced text from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(this.view.formatRCNr(rowNr, colNr, !isRow && !isCol)));
		}
		m.appendTail(sb);
		// If the text has no '=', indexOf gives -1, so the whole string is returned.
		result = sb.toString();

		// strip everything up to and including the first '='
		return result.substring(result.indexOf("=") + 1);
	}

	/**
	 * Load styles from XML.
	 * 
	 * @param stylesNode
	 *            Styles Element node.
	 * @throws CellException
	 *             On error.
	 */
	@SuppressWarnings("unchecked")
	private void loadStyles(final Element stylesNode) throws CellException {
		NodeList styles = XmlHelper.children(stylesNode, "Style");
		Element styleElement;
		for (int i = 0; i < styles.getLength(); i++) {
			styleElement = (Element) styles.item(i);
			String id = XmlHelper.attribute(styleElement, "ID");
			// Each style starts from the format returned by the view, and the loaders below change
			// only the attributes present in the XML.
			CellFormat cellFormat = this.view.getCellFormat();

			this.loadAlignment(styleElement, cellFormat);
			this.loadFont(styleElement, cellFormat);
			this.loadBorders(styleElement, cellFormat);
			this.loadNumberFormat(styleElement, cellFormat);
			this.loadInterior(styleElement, cellFormat);

			// HashMap.put means a later Style with the same ID replaces the earlier one.
			this.styles.put(id, cellFormat);
		}
	}

	/**
	 * Loads Interior information.
	 * 
	 * @param styleElement
	 *            Contains style information.
	 * @param cellFormat
	 *            CellFormat
	 * @throws CellException
	 *             On error.
	 */
	private void loadInterior(final Element styleElement,
			final CellFormat cellFormat) throws CellException {
		Element interiorNode = XmlHelper.child(styleElement, "Interior");
		if (interiorNode == null) {
			return;
		}

		String color = XmlHelper.attribute(interiorNode, "Color");
		String patternColor = XmlHelper.attribute(interiorNode, "PatternColor");
		String pattern = XmlHelper.attribute(interiorNode, "Pattern");
		if (color != null) {
			// Color sets the pattern foreground and PatternColor the background. Solid is the only
			// Pattern value recognised, and any other leaves the pattern as it was.
			cellFormat.setPatternFG(this.parseColor(color));
		}
		if (patternColor != null) {
			cellFormat.setPatternBG(this.parseColor(patternColor));
		}
		if ("Solid".equalsIgnoreCase(pattern)) {
			cellFormat.setPattern((short) 1);
		}
	}

	/**
	 * Parse a color string to a color.
	 * @param color String
	 * @return Color
	 */
	private Color parseColor(final String color) {
		// The text after the first '#' is read as hexadecimal RGB, so "#FF0000" gives 0xFF0000,
		// which is red 255. Text after '#' that is not hex throws NumberFormatException.
		int hexPos = color.indexOf("#");

		if (hexPos != -1) {
			int rgb = Integer.parseInt(color.substring(hexPos + 1), 16);
			return new Color(rgb);
		} else if (color.equalsIgnoreCase("RED")) {
			return Color.RED;
		}
		// Any colour name other than RED, in any case, falls back to black.
		return Color.BLACK;
	}

	/**
	 * Load number format from xml.
	 * 
	 * @param styleElement
	 *            Style information.
	 * @param cellFormat
	 *            Format to load.
	 * @throws CellException
	 *             On error.
	 */
	private void loadNumberFormat(final Element styleElement,
			final CellFormat cellFormat) throws CellException {
		Element numberFormatNode = XmlHelper.child(styleElement, "NumberFormat");
		if (numberFormatNode == null) {
			return;
		}

		String format = XmlHelper.attribute(numberFormatNode, "Format");
		if (format != null) {
			// Only "General Date" is replaced with an explicit pattern. Every other format string
			// is passed on unchanged.
			if (format.equalsIgnoreCase("General Date")) {
				format = "yyyy-m-d h:mm";
			}
			cellFormat.setNumberFormat(format);
		}
	}

	/**
	 * Load borders from xml.
	 * 
	 * @param styleElement
	 *            Style information.
	 * @param cellFormat
	 *            Format to load in.
	 * @throws CellException
	 *             On error.
	 */
	@SuppressWarnings("unchecked")
	private void loadBorders(final Element styleElement,
			final CellFormat cellFormat) throws CellException {
		Element bordersNode = XmlHelper.child(styleElement, "Borders");
		if (bordersNode == null) {
			return;
		}

		NodeList borders = XmlHelper.children(bordersNode, "Border");
		if (borders == null) {
			return;
		}

		for (int j = 0; j < borders.getLength(); j++) {
			Element borderElement = (Element) borders.item(j);
			String position = XmlHelper.attribute(borderElement, "Position");
			String lineStyle = XmlHelper.attribute(borderElement, "LineStyle");
			String weightStr = XmlHelper.attribute(borderElement, "Weight");
			int weight = 0;
			if (weightStr != null) {
				// The parse is not guarded, so a non-numeric Weight throws.
				weight = Integer.parseInt(weightStr);
			}

			// The value stays -1 when no pair below matches, and -1 is still set on the named
			// side. Matching compares the Weight text, so "02" is not taken as 2.
			short style = -1;
			if (lineStyle != null) {
				if ("Continuous".equalsIgnoreCase(lineStyle)
						&& (weightStr == null)) {

					// Continuous with no Weight gets its own code. Continuous with Weight 1, 2 or
					// 3 gets 1, 2 or 5 in the branches below.
					style = 7;

				} else if ("Dot".equalsIgnoreCase(lineStyle)
						&& "1".equalsIgnoreCase(weightStr)) {
					style = 4;

				} else if ("DashDotDot".equalsIgnoreCase(lineStyle)
						&& "1".equalsIgnoreCase(weightStr)) {
					style = 11;

				} else if ("DashDot".equalsIgnoreCase(lineStyle)
						&& "1".equalsIgnoreCase(weightStr)) {
					style = 9;

				} else if ("Dash".equalsIgnoreCase(lineStyle)
						&& "1".equalsIgnoreCase(weightStr)) {
					style = 3;

				} else if ("Continuous".equalsIgnoreCase(lineStyle)
						&& "1".equalsIgnoreCase(weightStr)) {
					style = 1;

				} else if ("DashDotDot".equalsIgnoreCase(lineStyle)
						&& "2".equalsIgnoreCase(weightStr)) {
					style = 12;

				} else if ("SlantDashDot".equalsIgnoreCase(lineStyle)
						&& "2".equalsIgnoreCase(weightStr)) {

					style = 13;
				} else if ("DashDot".equalsIgnoreCase(lineStyle)
						&& "2".equalsIgnoreCase(weightStr)) {

					style = 10;
				} else if ("Dash".equalsIgnoreCase(lineStyle)
						&& "2".equalsIgnoreCase(weightStr)) {

					style = 8;
				} else if ("Continuous".equalsIgnoreCase(lineStyle)
						&& "2".equalsIgnoreCase(weightStr)) {

					style = 2;
				} else if ("Continuous".equalsIgnoreCase(lineStyle)
						&& "3".equalsIgnoreCase(weightStr)) {

					style = 5;
				} else if ("Double".equalsIgnoreCase(lineStyle)
						&& "3".equalsIgnoreCase(weightStr)) {

					style = 6;
				}
			}

			String color = XmlHelper.attribute(borderElement, "Color");
			// A Position other than Top, Bottom, Left or Right is ignored, and a border without a
			// Position is ignored too.
			if (position != null) {
				if (position.equalsIgnoreCase("Top")) {
					cellFormat.setTopBorder(style);
					if (color != null) {
						cellFormat.setTopBorderColor(this.parseColor(color));
					}
				} else if (position.equalsIgnoreCase("Bottom")) {
					cellFormat.setBottomBorder(style);
					if (color != null) {
						cellFormat.setBottomBorderColor(this.parseColor(color));
					}
				} else if (position.equalsIgnoreCase("Left")) {
					cellFormat.setLeftBorder(style);
					if (color != null) {
						cellFormat.setLeftBorderColor(this.parseColor(color));
					}
				} else if (position.equalsIgnoreCase("Right")) {
					cellFormat.setRightBorder(style);
					if (color != null) {
						cellFormat.setRightBorderColor(this.parseColor(color));
					}

				}
			}
		}
	}

	/**
	 * Loads font information.
	 * 
	 * @param styleElement
	 *            Style of selection.
	 * @param cellFormat
	 *            Format to load in.
	 * @throws CellException On error.
	 */
	private void loadFont(final Element styleElement,
			final CellFormat cellFormat) throws CellException {
		Element fontNode = XmlHelper.child(styleElement, "Font");
		if (fontNode == null) {
			return;
		}

		String fontname = XmlHelper.attribute(fontNode, "FontName");
		if (fontname != null) {
			cellFormat.setFontName(fontname);
		}

		String size = XmlHelper.attribute(fontNode, "Size");
		if (size != null) {
			// Size is in points and is stored in twentieths of a point, so 10 becomes 200 and
			// 10.5 becomes 210.
			cellFormat.setFontSize((int) (Double.parseDouble(size) * 20));
		}

		String colorString = XmlHelper.attribute(fontNode, "Color");
		if (colorString != null) {
			// Font colours go through the same parseColor rule as borders and interiors.
			cellFormat.setFontColor(this.parseColor(colorString));
		}
	}

	/**
	 * Loads alignment information.
	 * 
	 * @param cellElement
	 *            Styles.
	 * @param cellFormat
	 *            Format to load.
	 * @throws CellException
	 *             On Xml exception.
	 */
	private void loadAlignment(final Element cellElement,
			final CellFormat cellFormat) throws CellException {
		Element alignmentNode = XmlHelper.child(cellElement, "Alignment");
		if (alignmentNode != null) {
			String align;
			// Vertical alignment uses codes 0 to 2. Unrecognised values leave the current
			// alignment unchanged.
			align = XmlHelper.attribute(alignmentNode, "Vertical");
			if (align != null) {
				if (align.equalsIgnoreCase("Top")) {
					cellFormat.setVerticalAlignment((short) 0);
				} else if (align.equalsIgnoreCase("Center")) {
					cellFormat.setVerticalAlignment((short) 1);
				} else if (align.equalsIgnoreCase("Bottom")) {
					cellFormat.setVerticalAlignment((short) 2);
				}
			}

			align = XmlHelper.attribute(alignmentNode, "Horizontal");
			if (align != null) {
				// Horizontal codes do not follow the order of the branches: Justify maps to 5 and
				// Fill to 4.
				if (align.equalsIgnoreCase("General")) {
					cellFormat.setHorizontalAlignment((short) 0);
				} else if (align.equalsIgnoreCase("Left")) {
					cellFormat.setHorizontalAlignment((short) 1);
				} else if (align.equalsIgnoreCase("Center")) {
					cellFormat.setHorizontalAlignment((short) 2);
				} else if (align.equalsIgnoreCase("Right")) {
					cellFormat.setHorizontalAlignment((short) 3);
				} else if (align.equalsIgnoreCase("Justify")) {
					cellFormat.setHorizontalAlignment((short) 5);
				} else if (align.equalsIgnoreCase("Fill")) {
					cellFormat.setHorizontalAlignment((short) 4);
				} else if (align.equalsIgnoreCase("CenterAcrossSelection")) {
					cellFormat.setHorizontalAlignment((short) 6);
				}
			}
		}
	}

}
