/*
 * Drives a View through the calls a host program makes, headless and against a fresh temporary
 * home folder set before any test runs. Each test builds its own View, so no format, size or
 * selection carries over between tests. Formats make one round trip: getCellFormat over a range
 * returns a CellFormat, the test changes it, setCellFormat writes it back over the same range, and
 * a second getCellFormat reads what was stored. Row and column sizes are checked through their
 * getters, through automatic fitting, and through pixel rectangles from rangeToPixels after a
 * layout or after the shared paint helper of WorkbookViewTest.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program formats cells and sizes rows and columns through a View.
 */
public class WorkbookFormatTest {

    /**
     * JUnit applies the class rule around the BeforeClass method, so the folder exists when fresh
     * reads its root path.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void fresh() {
        // Set before any View is made, so the Views can lay out and paint into images without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // Points the home system property at the empty temporary folder before any View is
        // created.
        System.setProperty("home", home.getRoot().getPath());
    }

    @Test
    public void cellFormatsSetAndReadBack() throws Exception {
        View v = new View();
        // The number goes in before the format is set, so the formatted text at the end is built
        // from 1234.5.
        v.setNumber(0, 0, 1234.5);
        CellFormat f = v.getCellFormat(0, 0, 0, 0);
        f.setFontBold(true);
        f.setFontItalic(true);
        f.setFontUnderline(true);
        f.setFontName("Serif");
        f.setFontSize(280);
        f.setFontColor(0xFF0000);
        f.setHorizontalAlignment(CellFormat.eHorizontalAlignmentCenter);
        f.setVerticalAlignment(CellFormat.eVerticalAlignmentTop);
        f.setWordWrap(true);
        f.setPattern((short) 1);
        f.setPatternFG(0x00FF00);
        f.setNumberFormat("#,##0.00");
        f.setLocked(false);
        f.setHidden(true);
        // The reads below come from a fresh getCellFormat, so they check what the View stored, not
        // the object just filled in.
        v.setCellFormat(f, 0, 0, 0, 0);

        CellFormat g = v.getCellFormat(0, 0, 0, 0);
        assertTrue(g.isFontBold() && g.isFontItalic() && g.isFontUnderline());
        assertEquals("Serif", g.getFontName());
        assertEquals(280, g.getFontSize());
        assertEquals(0xFF0000, g.getFontColor());
        assertEquals(CellFormat.eHorizontalAlignmentCenter, g.getHorizontalAlignment());
        assertEquals(CellFormat.eVerticalAlignmentTop, g.getVerticalAlignment());
        assertTrue(g.isWordWrap());
        assertEquals(1, g.getPattern());
        assertEquals(0x00FF00, g.getPatternFG());
        assertEquals("#,##0.00", g.getNumberFormat());
        assertFalse(g.isLocked());
        assertTrue(g.isHidden());
        // The format groups thousands with a comma and keeps two decimals, so 1234.5 reads
        // 1,234.50.
        assertEquals("1,234.50", v.getFormattedText(0, 0));
        // A neighbour keeps the default format.
        assertFalse(v.getCellFormat(1, 0, 1, 0).isFontBold());
        // Over a range of a bold and a plain cell, bold is undefined (attribute 2).
        assertTrue(v.getCellFormat(0, 0, 1, 0).isUndefined((short) 2));
        // The same attribute over the bold cell alone is defined, so undefined marks a mixed
        // range, not an unset value.
        assertFalse(v.getCellFormat(0, 0, 0, 0).isUndefined((short) 2));
    }

    @Test
    public void bordersOfARangeSplitIntoOutsideAndInside() throws Exception {
        View v = new View();
        // Zero-based rows and columns 1 to 2, that is B2:C3, so the format has four outside edges
        // and one inside line each way.
        CellFormat f = v.getCellFormat(1, 1, 2, 2);
        f.setTopBorder(CellFormat.eBorderThin);
        f.setLeftBorder(CellFormat.eBorderMedium);
        f.setBottomBorder(CellFormat.eBorderDashed);
        f.setRightBorder(CellFormat.eBorderDotted);
        f.setHorizontalInsideBorder(CellFormat.eBorderThick);
        f.setVerticalInsideBorder(CellFormat.eBorderDouble);
        f.setTopBorderColor(0xFF0000);
        f.setLeftBorderColor(0x00FF00);
        f.setBottomBorderColor(0x0000FF);
        f.setRightBorderColor(0xFFFF00);
        f.setHorizontalInsideBorderColor(0xFF00FF);
        f.setVerticalInsideBorderColor(0x00FFFF);
        f.setFontStrikeout(true);
        f.setPattern((short) 3);
        f.setPatternBG(0x0000FF);
        // Writing the range splits the edges per cell: an edge on the range's outside takes that
        // side's style, and an edge shared by two cells of the range takes the inside style.
        v.setCellFormat(f, 1, 1, 2, 2);
        CellFormat g = v.getCellFormat(1, 1, 2, 2);
        assertEquals(CellFormat.eBorderThick, g.getHorizontalInsideBorder());
        assertEquals(CellFormat.eBorderDouble, g.getVerticalInsideBorder());
        assertEquals(0xFF0000, g.getTopBorderColor());
        assertEquals(0x00FF00, g.getLeftBorderColor());
        assertEquals(0x0000FF, g.getBottomBorderColor());
        assertEquals(0xFFFF00, g.getRightBorderColor());
        assertEquals(0xFF00FF, g.getHorizontalInsideBorderColor());
        assertEquals(0x00FFFF, g.getVerticalInsideBorderColor());
        assertTrue(g.isFontStrikeout());
        assertEquals(0x0000FF, g.getPatternBG());
        // B2's bottom and right edges are inside the range, C3's top and left too.
        CellFormat b2 = v.getCellFormat(1, 1, 1, 1);
        assertEquals(CellFormat.eBorderThin, b2.getTopBorder());
        assertEquals(CellFormat.eBorderMedium, b2.getLeftBorder());
        // A horizontal inside line lies between rows, so it turns up as B2's bottom and C3's top;
        // a vertical one as B2's right and C3's left.
        assertEquals(CellFormat.eBorderThick, b2.getBottomBorder());
        assertEquals(CellFormat.eBorderDouble, b2.getRightBorder());
        CellFormat c3 = v.getCellFormat(2, 2, 2, 2);
        assertEquals(CellFormat.eBorderThick, c3.getTopBorder());
        assertEquals(CellFormat.eBorderDouble, c3.getLeftBorder());
        assertEquals(CellFormat.eBorderDashed, c3.getBottomBorder());
        assertEquals(CellFormat.eBorderDotted, c3.getRightBorder());
    }

    @Test
    public void numberFormatsShapeTheFormattedText() throws Exception {
        View v = new View();
        // Each case is a number format, the cell's number as text, and the text the format must
        // give. Worked: 000 pads 7 to 007; a trailing comma divides by 1000, so 12345 shows 12.3;
        // [h] counts elapsed hours, so 1.5 days is 36:00; 0.0001 day is 8.64 seconds, so 00:08.6;
        // the third section applies to zero; .5 of a day is 12:00:00.
        String[][] cases = {
            {"000", "7", "007"},
            {"0.0,", "12345", "12.3"},
            {"d/m/yy h:mm:ss", "45000.5", "15/3/23 12:00:00"},
            {"[h]:mm", "1.5", "36:00"},
            {"mm:ss.0", "0.0001", "00:08.6"},
            {"0;-0;\"zero\"", "0", "zero"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Case i goes in row i of column 0, so every case has its own cell and its own format.
            v.setNumber(i, 0, Double.parseDouble(cases[i][1]));
            CellFormat f = v.getCellFormat(i, 0, i, 0);
            f.setNumberFormat(cases[i][0]);
            v.setCellFormat(f, i, 0, i, 0);
            // The format string is the failure message, naming the case that broke.
            assertEquals(cases[i][0], cases[i][2], v.getFormattedText(i, 0));
        }
        // Row 20 is clear of the rows the number cases used.
        v.setText(20, 0, "abc");
        CellFormat f = v.getCellFormat(20, 0, 20, 0);
        // With four sections the fourth applies to text, and @ stands for the cell's text, so abc
        // becomes <abc>.
        f.setNumberFormat("0;0;0;\"<\"@\">\"");
        v.setCellFormat(f, 20, 0, 20, 0);
        assertEquals("<abc>", v.getFormattedText(20, 0));
    }

    @Test
    public void formatsReachTheSelectionAndEverySheetOfASpan() throws Exception {
        View v = new View();
        // Rows and columns 3 to 4; the no-argument getCellFormat and setCellFormat act on this
        // selection.
        v.setSelection(3, 3, 4, 4);
        CellFormat f = v.getCellFormat();
        f.setFontItalic(true);
        v.setCellFormat(f);
        assertTrue(v.getCellFormat(4, 4, 4, 4).isFontItalic());
        // F6, one past the selection's corner, stays plain.
        assertFalse(v.getCellFormat(5, 5, 5, 5).isFontItalic());

        // Sheets are indexed 0 to 2; the last two arguments of the six-argument forms give the
        // first and last sheet.
        v.setNumSheets(3);
        f = v.getCellFormat(0, 0, 0, 0);
        f.setFontBold(true);
        // Rows 0-1, columns 0-1 of sheets 1 and 2.
        v.setCellFormat(f, 0, 0, 1, 1, 1, 2);
        // A cell of the block on sheet 2 alone and the whole block over both sheets read bold;
        // sheet 0 and C3, outside the block, do not.
        assertTrue(v.getCellFormat(1, 1, 1, 1, 2, 2).isFontBold());
        assertTrue(v.getCellFormat(0, 0, 1, 1, 1, 2).isFontBold());
        assertFalse(v.getCellFormat(0, 0, 0, 0, 0, 0).isFontBold());
        assertFalse(v.getCellFormat(2, 2, 2, 2, 1, 2).isFontBold());
    }

    @Test
    public void mergeDefaultFontAndPalette() throws Exception {
        View v = new View();
        v.setSelection(2, 1, 3, 2);
        // mergeCell works on the current selection, rows 2 to 3 and columns 1 to 2.
        v.mergeCell();
        assertTrue(v.isCellMerge(2, 1) && v.isCellMerge(3, 2));
        // Row 4 is one past the merged block.
        assertFalse(v.isCellMerge(4, 1));
        // The selection is unchanged, so unMergeCell acts on the same block.
        v.unMergeCell();
        assertFalse(v.isCellMerge(2, 1));

        try {
            // Index 99 must end in a CellException; fail runs only if no exception is thrown.
            v.getPaletteEntry(99);
            fail();
        } catch (CellException e) {
            assertEquals("Invalid argument.", e.getMessage());
        }
    }

    @Test
    public void rowHeightsAndColumnWidths() throws Exception {
        View v = new View();
        // Width in 1/256 characters converts to twips through the width of '0'.
        int charTwips = v.charWidthToTwips(256);
        v.setColWidth(1, 10 * 256);
        // Ten characters of 256 units each; the 10-twip tolerance allows for rounding in the
        // conversion.
        assertEquals(10 * charTwips, v.getColWidthTwips(1), 10);
        v.setColWidthTwips(2, 2000);
        assertEquals(2000, v.getColWidthTwips(2));
        // One twip is about 256 / charTwips units, so the tolerance allows one twip of rounding
        // plus one unit.
        assertEquals(2000 * 256 / charTwips, v.getColWidth(2), 256 / charTwips + 1);
        // In twips mode getColWidth reports twips, so the same column reads 2000.
        v.setColWidthUnits(SpreadsheetConstants.eColWidthUnitsTwips);
        assertEquals(2000, v.getColWidth(2));
        // Normal units come back so the later width calls take 1/256 characters again.
        v.setColWidthUnits(SpreadsheetConstants.eColWidthUnitsNormal);

        v.setRowHeight(1, 600);
        assertEquals(600, v.getRowHeight(1));
        // Setting a height explicitly turns off automatic height for that row.
        assertFalse(v.isRowHeightAutomatic(1));
        v.setDefaultRowHeight(400);
        // Row 40 was never sized, so it takes the new default; column 40 likewise below.
        assertEquals(400, v.getRowHeight(40));
        v.setDefaultColWidth(3000);
        assertEquals(3000, v.getColWidth(40));

        // Automatic sizes: a long text widens its column, a big font raises its row.
        int before = v.getColWidthTwips(6);
        v.setText(30, 6, "a much longer piece of text than fits");
        // Fits column 6 to the text in rows 0 to 100.
        v.setColWidthAuto(0, 6, 100, 6, false);
        assertTrue(v.getColWidthTwips(6) > 2 * before);
        CellFormat big = v.getCellFormat(33, 0, 33, 0);
        big.setFontSize(600);
        v.setCellFormat(big, 33, 0, 33, 0);
        v.setText(33, 0, "Big");
        // The row is shrunk first so the fit has to grow it past 600.
        v.setRowHeight(33, 300);
        // Fits row 33 over columns 0 to 255, the font size of 600 raising it.
        v.setRowHeightAuto(33, 0, 33, 255, true);
        assertTrue(v.getRowHeight(33) > 600);
        // Three lines of text need more than one line's height.
        v.setText(34, 0, "one\ntwo\nthree");
        v.setRowHeight(34, 300);
        v.setRowHeightAuto(34, 0, 34, 255, true);
        assertTrue(v.getRowHeight(34) > 600);
        // Row 1 was fixed at 600; marking it automatic again lets the next paint refit it.
        v.setRowHeightAutomatic(1, true);
        assertTrue(v.isRowHeightAutomatic(1));
        v.setRowHeight(3, 900);
        WorkbookViewTest.paint(v);
        // Painting refits automatic rows only.
        assertEquals(400, v.getRowHeight(1));
        assertEquals(900, v.getRowHeight(3));
    }

    @Test
    public void hiddenFixedAndMaximumRowsAndColumns() throws Exception {
        View v = new View();
        // Column C and rows 3 to 4 (indices 2 and 3) are hidden.
        v.setColHidden(2, true);
        v.setRowHidden(2, 3, true);
        java.awt.Rectangle c = new java.awt.Rectangle();
        java.awt.Rectangle d = new java.awt.Rectangle();
        // Pixel rectangles need a size and a layout; nothing is painted here.
        v.setSize(400, 300);
        v.doLayout();
        v.rangeToPixels(0, 1, 0, 1, c);
        v.rangeToPixels(0, 3, 0, 3, d);
        // Column C takes no room: D starts where B ends; rows 3 and 4 likewise.
        assertEquals(c.x + c.width, d.x);
        v.rangeToPixels(1, 0, 1, 0, c);
        v.rangeToPixels(4, 0, 4, 0, d);
        // Row 2 (index 1) ends where row 5 (index 4) starts.
        assertEquals(c.y + c.height, d.y);
        v.setColHidden(2, false);

        // The fixed row and columns stay in place while the rest scrolls.
        v.setFixedRows(1);
        v.setFixedCols(2);
        // Scrolled, row 21 stands right under the fixed row 1, column K right of fixed B.
        v.setTopRow(20);
        v.setLeftCol(10);
        // Painting sizes and lays out the view at the new scroll position before the rectangles
        // are read.
        WorkbookViewTest.paint(v);
        v.rangeToPixels(0, 0, 0, 0, c);
        v.rangeToPixels(20, 0, 20, 0, d);
        assertEquals(c.y + c.height, d.y);
        v.rangeToPixels(0, 1, 0, 1, c);
        v.rangeToPixels(0, 10, 0, 10, d);
        assertEquals(c.x + c.width, d.x);
        v.setTopRow(0);
        // Only rows 0 to 5 and columns 0 to 2 remain part of the sheet.
        v.setMaxRow(5);
        v.setMaxCol(2);
        // Inside the view's border, nothing is painted right of column C or below row 6.
        BufferedImage image = WorkbookViewTest.paint(v);
        // C6 is the last cell shown; its right and bottom edges bound the sheet.
        v.rangeToPixels(5, 2, 5, 2, c);
        int dark = 0;
        // The scan stays one pixel inside the top-left border and stops at 380 by 270.
        for (int y = 1; y < 270; y++) {
            for (int x = 1; x < 380; x++) {
                // One pixel of slack past C6's edges leaves room for its own grid line.
                boolean outside = x > c.x + c.width + 1 || y > c.y + c.height + 1;
                // Dark means a blue channel below 0x60, as grid lines or text would be; grey and
                // white fills do not count.
                dark += outside && (image.getRGB(x, y) & 0xff) < 0x60 ? 1 : 0;
            }
        }
        assertEquals(0, dark);
    }
}
