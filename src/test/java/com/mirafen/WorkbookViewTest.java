/*
 * Checks what a host sees on screen: selection and scrolling set through the View's methods, and
 * the display flags, headless and against a fresh temporary home folder. paint sizes the View to
 * 400 by 300, lays it out and paints it into an image; cell turns a cell into its pixel rectangle;
 * dark counts dark pixels inside a rectangle. The tests compare pixel colours and rectangles
 * before and after a change, and WorkbookFormatTest reuses paint for its layout checks.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program moves the selection and scrolls through the API, and its display flags change
 * what the View paints.
 */
public class WorkbookViewTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Headings and the tab bar are expected in this light grey.
     */
    private static final int GREY = 0xc0c0c0;

    @BeforeClass
    public static void fresh() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
    }

    static BufferedImage paint(View v) {
        // The image matches the View's size, so each View pixel maps to the same image pixel.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Sizing and layout come first, so rangeToPixels afterwards matches the painted layout.
        v.setSize(400, 300);
        v.doLayout();
        Graphics g = image.getGraphics();
        v.paint(g);
        g.dispose();
        return image;
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Drops the alpha byte so colours compare as plain 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    static Rectangle cell(View v, int row, int col) throws CellException {
        Rectangle r = new Rectangle();
        v.rangeToPixels(row, col, row, col, r);
        return r;
    }

    static int dark(BufferedImage image, Rectangle r) {
        int n = 0;
        // Two pixels are skipped on each side so lines on the rectangle's own edges do not count.
        for (int y = r.y + 2; y < r.y + r.height - 2; y++) {
            for (int x = r.x + 2; x < r.x + r.width - 2; x++) {
                // Only the blue channel is tested, below 0x60.
                n += (image.getRGB(x, y) & 0xff) < 0x60 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void selectionAndScrollingSetThroughTheApi() throws Exception {
        View v = new View();
        v.setSelection(1, 1, 2, 3);
        // Zero-based rows 1 to 2 and columns 1 to 3 read B2:D3; the active cell is the range's
        // top-left.
        assertEquals("B2:D3", v.getSelection());
        assertEquals(1, v.getActiveRow());
        assertEquals(1, v.getActiveCol());
        v.addSelection(5, 5, 6, 6);
        // addSelection keeps the earlier range and appends the new one after a comma.
        assertEquals("B2:D3,F6:G7", v.getSelection());
        assertEquals(2, v.getSelectionCount());
        // A string range replaces both ranges, leaving one.
        v.setSelection("C3:E4");
        assertEquals("C3:E4", v.getSelection());

        v.setNumber(10, 3, 8);
        paint(v);
        // A1's rectangle, the top-left cell, is recorded before scrolling.
        Rectangle first = cell(v, 0, 0);
        v.setTopRow(10);
        v.setLeftCol(3);
        // D11 now stands where A1 stood, and its number is painted there.
        assertEquals(first, cell(v, 10, 3));
        // The 8 painted in D11 must darken more than five pixels at that spot.
        assertTrue(dark(paint(v), first) > 5);

        v.setActiveCell(50, 20);
        // showActiveCell scrolls until the far-off active cell is in view.
        v.showActiveCell();
        Rectangle shown = cell(v, 50, 20);
        assertTrue(v.getTopRow() > 10 && v.getLeftCol() > 3);
        // The cell must lie right of and below the headings and end inside the 400 by 300 view.
        assertTrue(shown.x >= first.x && shown.y >= first.y);
        assertTrue(shown.x + shown.width <= 400 && shown.y + shown.height <= 300);
    }

    @Test
    public void displayFlagsChangeWhatIsPainted() throws Exception {
        View v = new View();
        BufferedImage base = paint(v);
        Rectangle a1 = cell(v, 0, 0);
        // The last pixel column of A1 holds the grid line to B, checked three rows down where no
        // text lies.
        int lineX = a1.x + a1.width - 1;
        int below = a1.y + 3 * a1.height;
        assertEquals(0, rgb(base, lineX, below));
        // (10, 5) lies in the column heading strip and (200, 292) in the tab bar at the bottom.
        assertEquals(GREY, rgb(base, 10, 5));
        assertEquals(GREY, rgb(base, 200, 292));

        v.setShowGridLines(false);
        assertEquals(0xffffff, rgb(paint(v), lineX, below));
        v.setShowGridLines(true);

        v.setShowColHeading(false);
        v.setShowRowHeading(false);
        BufferedImage bare = paint(v);
        assertEquals(0xffffff, rgb(bare, 10, 5));
        // With no headings A1 starts one pixel in, inside the view's border.
        assertEquals(1, cell(v, 0, 0).x);
        assertEquals(1, cell(v, 0, 0).y);
        v.setShowColHeading(true);
        v.setShowRowHeading(true);

        v.setShowTabs(SpreadsheetConstants.eTabsOff);
        assertEquals(0xffffff, rgb(paint(v), 200, 292));
        v.setShowTabs(SpreadsheetConstants.eTabsBottom);

        // The edit bar above the headings pushes the sheet down more than 10 pixels but not
        // sideways.
        v.setShowEditBar(true);
        BufferedImage bar = paint(v);
        Rectangle moved = cell(v, 0, 0);
        assertEquals(a1.x, moved.x);
        assertTrue(moved.y > a1.y + 10);
        // The column headings now stand where row 1 was.
        assertEquals(GREY, rgb(bar, a1.x + 5, a1.y + a1.height / 2));
        v.setShowEditBar(false);

        // At 200 percent A1 should double, within 12 pixels in width and 2 in height.
        v.setViewScale(200);
        BufferedImage zoomed = paint(v);
        Rectangle big = cell(v, 0, 0);
        assertEquals(2 * a1.width, big.width, 12);
        assertEquals(2 * a1.height, big.height, 2);
        // The grid line moves to the scaled cell's right edge, and its old position turns white.
        assertEquals(0, rgb(zoomed, big.x + big.width - 1, big.y + 3 * big.height / 2));
        assertEquals(0xffffff, rgb(zoomed, lineX, big.y + 3 * big.height / 2));
    }

    @Test
    public void mergedBoxKeepsAllFourBorders() throws Exception {
        View v = new View();
        // Rows 5 to 6 and columns 1 to 3 get a thin outside border and are then merged into one
        // box.
        CellFormat f = v.getCellFormat(5, 1, 6, 3);
        f.setTopBorder(CellFormat.eBorderThin);
        f.setLeftBorder(CellFormat.eBorderThin);
        f.setBottomBorder(CellFormat.eBorderThin);
        f.setRightBorder(CellFormat.eBorderThin);
        v.setCellFormat(f, 5, 1, 6, 3);
        v.setSelection(5, 1, 6, 3);
        v.mergeCell();
        // The selection moves away so its highlight does not darken the box; with grid lines off
        // only the borders are dark.
        v.setSelection(0, 0, 0, 0);
        v.setShowGridLines(false);
        BufferedImage image = paint(v);
        Rectangle box = new Rectangle();
        v.rangeToPixels(5, 1, 6, 3, box);
        // From a quarter along, bands half a side long cross the middle of each side.
        int x = box.x + box.width / 4;
        int y = box.y + box.height / 4;
        // A band across each side's middle, four pixels either side of the line.
        assertTrue(dark(image, new Rectangle(x, box.y - 6, box.width / 2, 12)) > 0);
        assertTrue(dark(image, new Rectangle(box.x - 6, y, 12, box.height / 2)) > 0);
        assertTrue(dark(image, new Rectangle(x, box.y + box.height - 6, box.width / 2, 12)) > 0);
        assertTrue(dark(image, new Rectangle(box.x + box.width - 6, y, 12, box.height / 2)) > 0);
    }
}
