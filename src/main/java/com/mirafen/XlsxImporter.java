/*
 * Imports a spreadsheet workbook, stored as XML parts, into the Book model. loadWorkbook reads
 * shared strings, then styles, then sheets. The style pass fills lists of fonts, fills, borders
 * and custom number-format codes, and then builds one CellFormat per cell style by resolving ids
 * into those lists. The sheet pass looks up shared strings and cell formats by index from each
 * cell. Every loader parses its part into the shared document field and clears that field in a
 * finally block. Sheets are found through relationship ids: the workbook relationships map ids to
 * worksheet paths, workbook.xml lists the sheets in order, and each sheet's own relationships
 * supply hyperlink targets.
 */
package com.mirafen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.model.CellBase;
import sheet.format.FormatTable;

public class XlsxImporter extends CellStyleSource {
    /**
     * One FillPalette per border element, in document order, so a cell style's borderId is a
     * position in this list.
     */
    private ArrayList borders;
    /**
     * One CellFormat per xf element under cellXfs, so a cell's s attribute is a position in this
     * list.
     */
    private ArrayList cellFormats;
    /**
     * One Extent per fill element: the pattern number is kept in width, the foreground color index
     * in height and the background color index in offset.
     */
    private ArrayList fills;
    /**
     * Custom format codes keyed by the numFmtId string exactly as written in the part;
     * applyCellFormat looks here before the built-in table.
     */
    private HashMap numberFormats;
    /**
     * Text of each shared string item in document order; a cell with t="s" stores its position
     * here in its v element.
     */
    private ArrayList sharedStrings;
    /**
     * One CellAttributes per font element in document order; a cell style's fontId is a position
     * in this list.
     */
    private ArrayList fonts;
    /**
     * Holds the XML document of the part being parsed; each loader sets it and resets it to null
     * in finally, so it is null between loads.
     */
    private Document document;
    /**
     * Zero-based index from the workbook's activeTab, set back to 0 when it falls outside the
     * loaded sheets.
     */
    private int activeSheet;
    /**
     * Number of sheet entries listed in workbook.xml, counting any past the loading limit in
     * readSheets.
     */
    int sheetCount;

    /**
     * Palette slots 55 to 65 get fixed packed values here, before any part of the workbook is
     * parsed.
     */
    public XlsxImporter(XlsxSource host, View view) {
        super(host, view);
        this.document = null;
        this.sharedStrings = new ArrayList();
        this.fonts = new ArrayList();
        this.fills = new ArrayList();
        this.borders = new ArrayList();
        this.cellFormats = new ArrayList();
        this.numberFormats = new HashMap();
        view.getBook().getPalette().setPackedColor(55, 9868950);
        view.getBook().getPalette().setPackedColor(56, 13158);
        view.getBook().getPalette().setPackedColor(57, 3381606);
        view.getBook().getPalette().setPackedColor(58, 13056);
        view.getBook().getPalette().setPackedColor(59, 3355392);
        view.getBook().getPalette().setPackedColor(60, 10040064);
        view.getBook().getPalette().setPackedColor(61, 10040166);
        view.getBook().getPalette().setPackedColor(62, 3355545);
        view.getBook().getPalette().setPackedColor(63, 3355443);
        view.getBook().getPalette().setPackedColor(64, 0);
        view.getBook().getPalette().setPackedColor(65, 16777215);
    }

    /**
     * The order is required: parseSheetData reads sharedStrings and cellFormats by index, so both
     * must be filled before loadSheets runs. Among the three steps, only loadSheets declares
     * CellException. The other two catch their own exceptions, so a workbook without a
     * shared-strings part still loads with an empty string list.
     */
    public final void loadWorkbook() {
        try {
            this.loadSharedStrings();
            this.loadStyles();
            this.loadSheets();
        } catch (CellException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each xf becomes a CellFormat from Book, is filled by applyCellFormat and is appended, so its
     * position matches the style index that cells use. This must run after fonts, fills, borders
     * and number formats are parsed, because applyCellFormat indexes into those lists.
     */
    private void parseCellFormats(Element styleSheet) throws CellException {
        Element cellXfs = XmlHelper.child(styleSheet, "cellXfs");
        NodeList xfs = XmlHelper.children(cellXfs, "xf");

        for (int i = 0; i < xfs.getLength(); ++i) {
            Element xf = (Element) xfs.item(i);
            CellFormat format = Book.getCellFormat();
            this.applyCellFormat(xf, format);
            this.cellFormats.add(format);
        }

    }

    /**
     * Writes one side of a border into slot index: the line style number into indices and the
     * indexed color into weights. Style names are lowercased before lookup, so "mediumDashed"
     * becomes "mediumdashed" and gives 8. A missing style, or "none", leaves the slot untouched.
     */
    private static void parseBorderSide(Element side, FillPalette border, int index) {
        Element color = XmlHelper.child(side, "color");
        String style = XmlHelper.attribute(side, "style");
        if (style != null && !style.equalsIgnoreCase("none")) {
            HashMap styles = new HashMap();
            styles.put("none", "0");
            styles.put("thin", "1");
            styles.put("medium", "2");
            styles.put("dashed", "3");
            styles.put("dotted", "4");
            styles.put("thick", "5");
            styles.put("double", "6");
            styles.put("hair", "7");
            styles.put("mediumdashed", "8");
            styles.put("dashdot", "9");
            styles.put("mediumdashdot", "10");
            styles.put("dashdotdot", "11");
            styles.put("mediumdashdotdot", "12");
            styles.put("slantdashdot", "13");
            String styleIndex = (String) styles.get(style.toLowerCase());
            border.indices[index] = Integer.parseInt(styleIndex);
        }

        // Only the indexed attribute is read. A color given another way has no indexed attribute,
        // Integer.parseInt(null) throws NumberFormatException, and the catch keeps the slot's
        // existing weight.
        if (color != null) {
            String indexed = XmlHelper.attribute(color, "indexed");

            try {
                border.weights[index] = Integer.parseInt(indexed);
            } catch (NumberFormatException e) {
            	// empty catch block
            }
        }

    }

    /**
     * Side slots are fixed: top is 0, bottom 1, left 2, right 3 and diagonal 4. applyCellFormat
     * reads slots 0 to 3 in that same order.
     */
    private void parseBorders(Element styleSheet) {
        Element bordersElement = XmlHelper.child(styleSheet, "borders");
        NodeList borderList = XmlHelper.children(bordersElement, "border");

        for (int i = 0; i < borderList.getLength(); ++i) {
            FillPalette border = new FillPalette(this);
            Element borderElement = (Element) borderList.item(i);
            Element side = XmlHelper.child(borderElement, "left");
            parseBorderSide(side, border, 2);
            side = XmlHelper.child(borderElement, "right");
            parseBorderSide(side, border, 3);
            side = XmlHelper.child(borderElement, "top");
            parseBorderSide(side, border, 0);
            side = XmlHelper.child(borderElement, "bottom");
            parseBorderSide(side, border, 1);
            side = XmlHelper.child(borderElement, "diagonal");
            parseBorderSide(side, border, 4);
            this.borders.add(border);
        }

    }

    /**
     * Each fill's patternFill gives the pattern type, converted by patternIndex, and the
     * foreground and background colors as indexed values. A color without an indexed attribute
     * fails parseInt and the field keeps its Extent default.
     */
    private void parseFills(Element styleSheet) {
        Element fillsElement = XmlHelper.child(styleSheet, "fills");
        NodeList fillList = XmlHelper.children(fillsElement, "fill");

        for (int i = 0; i < fillList.getLength(); ++i) {
            Extent fill = new Extent(this);
            Element fillElement = (Element) fillList.item(i);
            Element patternFill = XmlHelper.child(fillElement, "patternFill");
            String patternType = XmlHelper.attribute(patternFill, "patternType");
            fill.width = patternIndex(patternType);
            Element fgColor = XmlHelper.child(patternFill, "fgColor");
            if (fgColor != null) {
                String indexed = XmlHelper.attribute(fgColor, "indexed");

                try {
                    fill.height = Integer.parseInt(indexed);
                } catch (NumberFormatException e) {
                	// empty catch block
                }
            }

            Element bgColor = XmlHelper.child(patternFill, "bgColor");
            if (bgColor != null) {
                String indexed = XmlHelper.attribute(bgColor, "indexed");

                try {
                    fill.offset = Integer.parseInt(indexed);
                } catch (NumberFormatException e) {
                	// empty catch block
                }
            }

            this.fills.add(fill);
        }

    }

    /**
     * Only the presence of the b, i, u and strike children is tested. Bold goes into hasFont,
     * italic into hasBorder, underline into hasNumberFormat and strike into hasAlign, and
     * applyCellFormat reads these same fields back.
     */
    private void parseFonts(Element styleSheet) {
        Element fontsElement = XmlHelper.child(styleSheet, "fonts");
        NodeList fontList = XmlHelper.children(fontsElement, "font");

        for (int i = 0; i < fontList.getLength(); ++i) {
            Element fontElement = (Element) fontList.item(i);
            CellAttributes font = new CellAttributes(this);
            Element flag = XmlHelper.child(fontElement, "b");
            if (flag != null) {
                font.hasFont = true;
            }

            flag = XmlHelper.child(fontElement, "i");
            if (flag != null) {
                font.hasBorder = true;
            }

            flag = XmlHelper.child(fontElement, "u");
            if (flag != null) {
                font.hasNumberFormat = true;
            }

            flag = XmlHelper.child(fontElement, "strike");
            if (flag != null) {
                font.hasAlign = true;
            }

            // A size that does not parse as a double is skipped, and scale keeps its default.
            Element property = XmlHelper.child(fontElement, "sz");
            if (property != null) {
                String size = XmlHelper.attribute(property, "val");

                try {
                    font.scale = Double.parseDouble(size);
                } catch (NumberFormatException e) {
                	// empty catch block
                }
            }

            property = XmlHelper.child(fontElement, "name");
            if (property != null) {
                // The font name is kept in the formula field, which applyCellFormat and the
                // default-font call below read.
                font.formula = XmlHelper.attribute(property, "val");
            }

            property = XmlHelper.child(fontElement, "charset");
            property = XmlHelper.child(fontElement, "color");
            // Only an indexed color is stored, in fontSize. Any other kind of color fails parseInt
            // and is skipped.
            if (property != null) {
                String indexed = XmlHelper.attribute(property, "indexed");

                try {
                    font.fontSize = Integer.parseInt(indexed);
                } catch (NumberFormatException e) {
                	// empty catch block
                }
            }

            this.fonts.add(font);
        }

        // The first font in the list sets the workbook default; with no fonts parsed, the default
        // is left alone.
        if (this.fonts.size() >= 1) {
            CellAttributes defaultFont = (CellAttributes) this.fonts.get(0);
            // Points to twentieths of a point: 11 gives 220, and 10.5 gives 210.
            Book.setDefaultFont(defaultFont.formula, (int) (defaultFont.scale * 20));
        }

    }

    /**
     * Each rgbColor's position in the list is the palette slot it fills. Without a colors or
     * indexedColors element, the palette is left as it is.
     */
    private void parseIndexedColors(Element styleSheet) {
        Element colors = XmlHelper.child(styleSheet, "colors");
        if (colors == null) {
            return;
        }
        else {
            Element indexedColors = XmlHelper.child(colors, "indexedColors");
            if (indexedColors == null) {
            	return;
            }
            else {
	            NodeList rgbColors = XmlHelper.children(indexedColors, "rgbColor");
	
	            for (int i = 0; i < rgbColors.getLength(); ++i) {
	                Element rgbColor = (Element) rgbColors.item(i);
	                String rgb = XmlHelper.attribute(rgbColor, "rgb");
	                // The hex text is parsed as a long so that eight digits fit, then cast to int.
	                // For example "FF000000" is 4278190080 as a long and becomes -16777216, with
	                // the top byte kept in the high bits.
	                int value = (int) Long.parseLong(rgb, 16);
	                Book.getBook().getPalette().setPackedColor(i, value);
	            }
        	}
        }
    }

    /**
     * Stores custom format codes by id string. Ids without an entry here are later resolved
     * through the built-in table in applyCellFormat.
     */
    private void parseNumberFormats(Element styleSheet) {
        Element numFmts = XmlHelper.child(styleSheet, "numFmts");
        if (numFmts == null) {
            return;
        }
        else {
	        NodeList numFmtList = XmlHelper.children(numFmts, "numFmt");
	
	        for (int i = 0; i < numFmtList.getLength(); ++i) {
	            Element numFmt = (Element) numFmtList.item(i);
	            String id = XmlHelper.attribute(numFmt, "numFmtId");
	            String formatCode = XmlHelper.attribute(numFmt, "formatCode");
	            System.out.println(id + formatCode);
	            this.numberFormats.put(id, formatCode);
	        }
        }
    }

    /**
     * Each si item's t text is appended, so list positions match the indices in cells. Any
     * exception is swallowed, and the strings read before it are kept.
     */
    private void loadSharedStrings() {
        try {
            this.document = XmlHelper.parse(FileSource.open("/xl/sharedStrings.xml"));
            Element root = this.document.getDocumentElement();
            NodeList items = XmlHelper.children(root, "si");

            for (int i = 0; i < items.getLength(); ++i) {
                Element item = (Element) items.item(i);
                Element textElement = XmlHelper.child(item, "t");
                String text = XmlHelper.text(textElement);
                this.sharedStrings.add(text);
            }
        } catch (Exception e) {
        	// empty catch block
        } finally {
            this.document = null;
        }

    }

    /**
     * Collects the Target of each worksheet relationship, keyed by its Id, and ignores every other
     * relationship type. Targets are relative to the xl folder, which readSheets adds in front. On
     * failure it returns whatever was collected before the error.
     */
    private Hashtable loadWorksheetTargets() {
        Hashtable targets = new Hashtable();

        try {
            this.document = XmlHelper.parse(FileSource.open("/xl/_rels/workbook.xml.rels"));
            Element root = this.document.getDocumentElement();
            NodeList relationships = XmlHelper.children(root, "Relationship");

            for (int i = 0; i < relationships.getLength(); ++i) {
                Element relationship = (Element) relationships.item(i);
                String type = XmlHelper.attribute(relationship, "Type");
                if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")) {
                    String id = XmlHelper.attribute(relationship, "Id");
                    String target = XmlHelper.attribute(relationship, "Target");
                    targets.put(id, target);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }

        return targets;
    }

    /**
     * Maps the Id of each hyperlink relationship to its Target. A parse that yields no document
     * returns null, and the finally block still clears document before the return takes effect.
     */
    private Hashtable loadHyperlinkTargets(String path) {
        Hashtable targets = new Hashtable();

        try {
            this.document = XmlHelper.parse(FileSource.open(path));
            if (this.document == null) {
                return null;
            }

            Element root = this.document.getDocumentElement();
            NodeList relationships = XmlHelper.children(root, "Relationship");

            for (int i = 0; i < relationships.getLength(); ++i) {
                Element relationship = (Element) relationships.item(i);
                String type = XmlHelper.attribute(relationship, "Type");
                if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink")) {
                    String id = XmlHelper.attribute(relationship, "Id");
                    String target = XmlHelper.attribute(relationship, "Target");
                    targets.put(id, target);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }

        return targets;
    }

    /**
     * Builds parallel arrays of sheet names and part paths in workbook order, tells Book the sheet
     * count and names, and returns the paths of the sheets to load. It returns null if anything
     * throws.
     */
    private String[] readSheets(Hashtable targets) {
    	int count = 0;
        int active = 0;

        String[] result;
        try {
            this.document = XmlHelper.parse(FileSource.open("/xl/workbook.xml"));
            Element element = this.document.getDocumentElement();
            element = XmlHelper.child(element, "sheets");
            NodeList sheets = XmlHelper.children(element, "sheet");
            String[] names = new String[sheets.getLength()];
            String[] paths = new String[sheets.getLength()];

            int limit;
            String name;
            String sheetId;
            for (limit = 0; limit < sheets.getLength(); ++limit) {
                Element sheet = (Element) sheets.item(limit);
                name = XmlHelper.attribute(sheet, "name");
                sheetId = XmlHelper.attribute(sheet, "sheetId");
                String relationshipId = XmlHelper.attribute(sheet, "r:id");
                int sheetIndex = Integer.parseInt(sheetId) - 1;
                names[limit] = name;
                // The relationship id selects the target, so a target of "worksheets/sheet1.xml"
                // gives the path "/xl/worksheets/sheet1.xml".
                paths[limit] = "/xl/" + (String) targets.get(relationshipId);
                ++count;
            }

            // The active tab comes from the workbookView child of the root, when that child and
            // its activeTab attribute are present.
            element = this.document.getDocumentElement();
            element = XmlHelper.child(element, "workbookView");
            if (element != null && XmlHelper.attribute(element, "activeTab") != null) {
                name = XmlHelper.attribute(element, "activeTab");
                active = this.activeSheet = Integer.parseInt(name);
            }

            this.sheetCount = count;
            // at most five sheets are loaded
            limit = Math.min(count, 5);
            // With seven sheets and activeTab 6, for example, limit is 5 and the active sheet
            // falls back to the first one.
            if (active >= limit) {
                this.activeSheet = 0;
            }

            result = new String[limit];
            Book.setSheetName(0, "hi");
            Book.setNumSheets(limit);

            // Only the first limit sheets get names and paths, in the same order as workbook.xml.
            for (count = 0; count < limit; ++count) {
                Book.setSheetName(count, names[count]);
                result[count] = paths[count];
            }

            Book.setSheet(this.activeSheet);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }

        result = null;
        return result;
    }

    /**
     * The parsers run in a set order: colors, number formats, fonts, fills and borders come first,
     * because parseCellFormats resolves ids into those lists. An exception stops the parsers that
     * remain, and the lists filled so far are kept.
     */
    private void loadStyles() {
        try {
            this.document = XmlHelper.parse(FileSource.open("/xl/styles.xml"));
            Element styleSheet = this.document.getDocumentElement();
            this.parseIndexedColors(styleSheet);
            this.parseNumberFormats(styleSheet);
            this.parseFonts(styleSheet);
            this.parseFills(styleSheet);
            this.parseBorders(styleSheet);
            this.parseCellFormats(styleSheet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }

    }

    /**
     * Book.setSheet(i) is called before each sheet loads so that cell writes go to that sheet;
     * afterwards the active sheet is selected again.
     */
    private void loadSheets() throws CellException {
        Hashtable targets = this.loadWorksheetTargets();
        String[] paths = this.readSheets(targets);

        for (int i = 0; i < paths.length; ++i) {
            Book.setSheet(i);
            this.loadSheet(i, paths[i]);
        }

        Book.setSheet(this.activeSheet);
    }

    /**
     * Loads a sheet's hyperlink relationships first, then cell data, hyperlinks and columns. An
     * exception is printed and ends only this sheet, so later sheets still load.
     */
    private void loadSheet(int index, String path) {
        try {
            // The relationships path comes from the sheet path: "/xl/worksheets/sheet1.xml" splits
            // into "/xl/worksheets" and "/sheet1.xml", giving
            // "/xl/worksheets/_rels/sheet1.xml.rels".
            int slash = path.lastIndexOf("/");
            String relsPath = path.substring(0, slash);
            String fileName = path.substring(slash);
            relsPath = relsPath + "/_rels" + fileName + ".rels";
            Hashtable hyperlinkTargets = this.loadHyperlinkTargets(relsPath);
            this.document = XmlHelper.parse(FileSource.open(path));
            Element root = this.document.getDocumentElement();
            Element section = XmlHelper.child(root, "sheetData");
            this.parseSheetData(section);
            section = XmlHelper.child(root, "hyperlinks");
            this.parseHyperlinks(section, hyperlinkTargets);
            section = XmlHelper.child(root, "cols");
            this.parseColumns(section);
            section = XmlHelper.child(root, "mergeCells");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.document = null;
        }

    }

    /**
     * Walks the rows and their cells in document order. For each cell it selects the cell's
     * reference, so the Book setters that follow act on that cell, then applies the cell format
     * and then the value.
     */
    private void parseSheetData(Element sheetData) throws CellException {
        NodeList rows = XmlHelper.children(sheetData, "row");

        for (int i = 0; i < rows.getLength(); ++i) {
            Element row = (Element) rows.item(i);
            String customHeight = XmlHelper.attribute(row, "customHeight");
            String height = XmlHelper.attribute(row, "ht");
            // Only rows flagged customHeight="1" get a height. Taking 15 points through the
            // conversion below: 15/72*256 is 53.33, plus 0.5 is 53.83, divided by 256 and times
            // 1440 is 302.81, plus 0.5 truncates to 303.
            if (customHeight != null && customHeight.equalsIgnoreCase("1")) {
                String rowNumber = XmlHelper.attribute(row, "r");
                double points = Double.parseDouble(height);
                int rowIndex = Integer.parseInt(rowNumber);
                // points to twips
                Book.setRowHeight(rowIndex - 1, (int)((points / 72.0 * 256.0 + 0.5) / 256.0 * 1440.0 + 0.5));
            }

            NodeList cells = XmlHelper.children(row, "c");

            for (int j = 0; j < cells.getLength(); ++j) {
                Element cell = (Element) cells.item(j);
                String ref = XmlHelper.attribute(cell, "r");
                Book.setSelection(ref);
                if (ref.equalsIgnoreCase("H3")) {
                    int unused = 0;
                }

                String style = XmlHelper.attribute(cell, "s");
                String value;
                // The s attribute indexes cellFormats. Cells without it keep whatever format Book
                // already gives them.
                if (style != null) {
                    int styleIndex = Integer.parseInt(style);
                    CellFormat format = (CellFormat) this.cellFormats.get(styleIndex);
                    Book.setCellFormat(format);
                }

                value = XmlHelper.attribute(cell, "t");
                Element formulaElement = XmlHelper.child(cell, "f");
                // A t of "s" means v holds a position in sharedStrings rather than the text
                // itself.
                if (value != null && value.equalsIgnoreCase("s")) {
                    Element valueElement = XmlHelper.child(cell, "v");
                    String stringIndexText = XmlHelper.text(valueElement);
                    int stringIndex = Integer.parseInt(stringIndexText);
                    String text = (String) this.sharedStrings.get(stringIndex);
                    Book.setText(text);
                } else {
                    String sharedRef;
                    RangeRef selection;
                    // A cell with an f element gets only its formula set here; its v element is
                    // not read.
                    if (formulaElement != null) {
                        String formula = XmlHelper.text(formulaElement);
                        if (formula != null) {
                            Book.setFormula(formula);
                        }

                        String formulaType = XmlHelper.attribute(formulaElement, "t");
                        // For a shared formula whose master carries a ref, the range is selected
                        // and the formula is copied right when the range spans one row and down
                        // when it spans one column. A one-cell range runs both copies; a block
                        // spanning several rows and columns runs neither.
                        if (formulaType != null && formulaType.equalsIgnoreCase("shared")) {
                            sharedRef = XmlHelper.attribute(formulaElement, "ref");
                            if (sharedRef != null) {
                                Book.setSelection(sharedRef);
                                selection = Book.getSelection(0);
                                if (selection.row1 == selection.row2) {
                                    Book.editCopyRight();
                                }

                                if (selection.col1 == selection.col2) {
                                    Book.editCopyDown();
                                }
                            }
                        }
                    } else {
                        // A plain value is tried as a number first. "3.5" becomes the number 3.5,
                        // while text such as "#N/A" fails to parse and is stored as text.
                        Element valueElement = XmlHelper.child(cell, "v");
                        value = XmlHelper.text(valueElement);
                        if (value != null) {
                            try {
                            	double number = Double.parseDouble(value);
                                Book.setNumber(number);
                            } catch (NumberFormatException e) {
                                Book.setText(value);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds one hyperlink record per hyperlink element and attaches it to the range from its ref.
     * A location attribute takes priority over a relationship id; an element with neither still
     * gets a record with a range, a description and a tip but no address.
     */
    private void parseHyperlinks(Element hyperlinks, Hashtable targets) throws CellException {
        if (hyperlinks == null) {
            return;
        }

        NodeList links = XmlHelper.children(hyperlinks, "hyperlink");

        for (int i = 0; i < links.getLength(); ++i) {
            Element link = (Element) links.item(i);
            String ref = XmlHelper.attribute(link, "ref");
            String relationshipId = XmlHelper.attribute(link, "r:id");
            String tooltip = XmlHelper.attribute(link, "tooltip");
            String display = XmlHelper.attribute(link, "display");
            String location = XmlHelper.attribute(link, "location");
            HLinkRecord record = new HLinkRecord();
            if (location != null) {
                record.setLinkType(4);
                record.setAddress(location);
            } else if (relationshipId != null) {
                String address = (String) targets.get(relationshipId);
                address = address.replaceAll("%20", " ");
                // For a relative target such as "../../docs/a.pdf", the last ".." is at 3 and
                // start is 6, which leaves "docs/a.pdf" and gives type 2. Other targets get type
                // 1.
                if (address.startsWith("..")) {
                    int start = address.lastIndexOf("..") + 3;
                    address = address.substring(start);
                    System.out.println(address);
                    record.setLinkType(2);
                } else {
                    record.setLinkType(1);
                }

                record.setAddress(address);
            }

            if (display != null) {
                record.setDescription(display);
            }

            if (tooltip != null) {
                record.setScreenTip(tooltip);
            }

            RangeRef range = Book.formulaToRangeRef(ref);
            record.setRange(range);
            Book.addHyperlink(record);
        }

    }

    /**
     * Column numbers in min and max are one-based and inclusive, so they are shifted down by one.
     * When hidden="1", the width is not applied. Columns that are neither hidden nor flagged
     * customWidth="1" are left unchanged.
     */
    private void parseColumns(Element cols) throws CellException {
        if (cols == null) {
            return;
        }

        NodeList columns = XmlHelper.children(cols, "col");

        for (int i = 0; i < columns.getLength(); ++i) {
            Element column = (Element) columns.item(i);
            String min = XmlHelper.attribute(column, "min");
            String max = XmlHelper.attribute(column, "max");
            String width = XmlHelper.attribute(column, "width");
            String customWidth = XmlHelper.attribute(column, "customWidth");
            String hidden = XmlHelper.attribute(column, "hidden");
            int first = Integer.parseInt(min);
            int last = Integer.parseInt(max);
            double widthValue = Double.parseDouble(width);
            int col;
            if (hidden != null && hidden.equalsIgnoreCase("1")) {
                Book.setColHidden(first - 1, last - 1, true);
            } else if (customWidth != null && customWidth.equalsIgnoreCase("1")) {
                // The width in characters is scaled by 256 and truncated, so 8.43 gives 2158.08
                // and sets 2158 for each column in the range.
                for (col = first - 1; col <= last - 1; ++col) {
                    Book.setColWidth(col, (int)(widthValue * 256.0));
                }
            }
        }

    }

    /**
     * Vertical and horizontal names are compared case-insensitively. A name not listed leaves the
     * format's current alignment unchanged.
     */
    private void applyAlignment(Element xf, CellFormat format) throws CellException {
        Element alignment = XmlHelper.child(xf, "alignment");
        if (alignment == null) {
            return;
        }
        String vertical = XmlHelper.attribute(alignment, "vertical");
        String horizontal = XmlHelper.attribute(alignment, "horizontal");
        String indent = XmlHelper.attribute(alignment, "indent");
        String wrapText = XmlHelper.attribute(alignment, "wrapText");
        String shrinkToFit = XmlHelper.attribute(alignment, "shrinkToFit");
        String textRotation = XmlHelper.attribute(alignment, "textRotation");
        if (vertical != null) {
            if (vertical.equalsIgnoreCase("Top")) {
                format.setVerticalAlignment((short) 0);
            } else if (vertical.equalsIgnoreCase("Center")) {
                format.setVerticalAlignment((short) 1);
            } else if (vertical.equalsIgnoreCase("Bottom")) {
                format.setVerticalAlignment((short) 2);
            }
        }

        if (horizontal != null) {
            if (horizontal.equalsIgnoreCase("General")) {
                format.setHorizontalAlignment((short) 0);
            } else if (horizontal.equalsIgnoreCase("Left")) {
                format.setHorizontalAlignment((short) 1);
            } else if (horizontal.equalsIgnoreCase("Center")) {
                format.setHorizontalAlignment((short) 2);
            } else if (horizontal.equalsIgnoreCase("Right")) {
                format.setHorizontalAlignment((short) 3);
            } else if (horizontal.equalsIgnoreCase("Justify")) {
                format.setHorizontalAlignment((short) 5);
            } else if (horizontal.equalsIgnoreCase("Fill")) {
                format.setHorizontalAlignment((short) 4);
            } else if (horizontal.equalsIgnoreCase("centerContinuous")) {
                // Centered across selection maps to value 6.
                format.setHorizontalAlignment((short) 6);
            }
        }
    }

    /**
     * Fills format in place and returns it. Each group of properties is copied only when its apply
     * flag is "1" and, for the first four groups, the matching id is present; the ids are
     * positions in the lists that loadStyles filled.
     */
    private CellFormat applyCellFormat(Element xf, CellFormat format) throws CellException {
        String numFmtId = XmlHelper.attribute(xf, "numFmtId");
        String fontId = XmlHelper.attribute(xf, "fontId");
        String fillId = XmlHelper.attribute(xf, "fillId");
        String borderId = XmlHelper.attribute(xf, "borderId");
        String applyNumberFormat = XmlHelper.attribute(xf, "applyNumberFormat");
        String applyFont = XmlHelper.attribute(xf, "applyFont");
        String applyFill = XmlHelper.attribute(xf, "applyFill");
        String applyBorder = XmlHelper.attribute(xf, "applyBorder");
        String applyAlignment = XmlHelper.attribute(xf, "applyAlignment");
        int index;
        CellAttributes font;
        // Custom codes take priority. For example, id 164 is found in numberFormats, while an id
        // such as 14 with no custom entry is looked up in the built-in table.
        if (applyNumberFormat != null && applyNumberFormat.equalsIgnoreCase("1") && numFmtId != null) {
            String formatCode = (String) this.numberFormats.get(numFmtId);
            if (formatCode != null) {
                format.setNumberFormat(formatCode);
            } else {
                index = Integer.parseInt(numFmtId);
                format.setNumberFormat(((FormatTable) CellBase.getConfig()).getFormat(index).toString());
            }
        }

        // The fields are read back in the same places parseFonts wrote them: the name in formula,
        // the size in scale, italic in hasBorder, bold in hasFont, underline in hasNumberFormat,
        // strike in hasAlign and the color index in fontSize.
        if (applyFont != null && applyFont.equalsIgnoreCase("1") && fontId != null) {
            index = Integer.parseInt(fontId);
            font = (CellAttributes) this.fonts.get(index);
            format.setFontName(font.formula);
            // Same conversion as the default font. A size of 11 becomes 220.
            format.setFontSize((int) (font.scale * 20));
            format.setFontItalic(font.hasBorder);
            format.setFontBold(font.hasFont);
            format.setFontUnderline(font.hasNumberFormat);
            format.setFontStrikeout(font.hasAlign);
            format.setFontColorIndex(font.fontSize);
        }

        // The pattern and its foreground and background color indexes come from width, height and
        // offset, cast to short.
        if (applyFill != null && applyFill.equalsIgnoreCase("1") && fillId != null) {
            index = Integer.parseInt(fillId);
            Extent fill = (Extent) this.fills.get(index);
            format.setPattern((short) fill.width);
            format.setPatternFGIndex((short) fill.height);
            format.setPatternBGIndex((short) fill.offset);
        }

        // Slots 0 to 3 hold top, bottom, left and right. Each style is cast to short and each
        // color index goes through index2Color.
        if (applyBorder != null && applyBorder.equalsIgnoreCase("1") && borderId != null) {
            index = Integer.parseInt(borderId);
            FillPalette border = (FillPalette) this.borders.get(index);
            format.setTopBorder((short) border.indices[0]);
            format.setTopBorderColor(format.index2Color(border.weights[0]));
            format.setBottomBorder((short) border.indices[1]);
            format.setBottomBorderColor(format.index2Color(border.weights[1]));
            format.setLeftBorder((short) border.indices[2]);
            format.setLeftBorderColor(format.index2Color(border.weights[2]));
            format.setRightBorder((short) border.indices[3]);
            format.setRightBorderColor(format.index2Color(border.weights[3]));
        }

        // Alignment is applied when either applyNumberFormat or applyAlignment is "1".
        if (applyNumberFormat != null && applyNumberFormat.equalsIgnoreCase("1")) {
            this.applyAlignment(xf, format);
        } else if (applyAlignment != null && applyAlignment.equalsIgnoreCase("1")) {
            this.applyAlignment(xf, format);
        }

        return format;
    }

    /**
     * Maps a pattern type name to its number, which parseFills stores in Extent.width; for example
     * "gray125" gives 17. The table is rebuilt on every call.
     */
    private static int patternIndex(String patternType) {
        HashMap patterns = new HashMap();
        patterns.put("none", "0");
        patterns.put("solid", "1");
        patterns.put("mediumGray", "2");
        patterns.put("darkGray", "3");
        patterns.put("lightGray", "4");
        patterns.put("darkHorizontal", "5");
        patterns.put("darkVertical", "6");
        patterns.put("darkDown", "7");
        patterns.put("darkUp", "8");
        patterns.put("darkGrid", "9");
        patterns.put("darkTrellis", "10");
        patterns.put("lightHorizontal", "11");
        patterns.put("lightVertical", "12");
        patterns.put("lightDown", "13");
        patterns.put("lightUp", "14");
        patterns.put("lightGrid", "15");
        patterns.put("lightTrellis", "16");
        patterns.put("gray125", "17");
        patterns.put("gray0625", "18");
        // This lookup is case-sensitive, unlike the border styles. A missing or unlisted type
        // yields no pattern.
        String index = (String) patterns.get(patternType);
        return index == null ? 0 : Integer.parseInt(index);
    }
}
