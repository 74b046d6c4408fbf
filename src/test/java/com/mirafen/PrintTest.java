package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program prints a sheet (to a stand-in printer) and draws a range into its own Graphics.
 */
public class PrintTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00;

    @BeforeClass
    public static void setUp() {
        // Printing needs a display (Xvfb), even with the print dialog off.
        System.setProperty("home", home.getRoot().getPath());
        FakePrintService.install();
    }

    /**
     * 90 rows by 14 columns of text, with a red rectangle in B2:C4, a blue one in B23:C25 (below
     * the break after row 20) and a green one in E2:F4 (right of the break after column 3).
     */
    static View sheet() throws Exception {
        View v = new View();
        for (int r = 0; r < 90; r++) {
            for (int c = 0; c < 14; c++) {
                v.setText(r, c, "R" + (r + 1) + "C" + (c + 1));
            }
        }
        box(v, 1, 1, RED);
        box(v, 22, 1, BLUE);
        box(v, 1, 4, GREEN);
        return v;
    }

    static void box(View v, int row, int col, int rgb) throws Exception {
        GRObject o = v.addObject((short) 2, col, row, col + 2, row + 3);
        o.setPatternFG(rgb);
        o.setPattern((short) 1);
    }

    static List<BufferedImage> print(View v) throws Exception {
        FakePrintService.pages.clear();
        FakePrintService.done = false;
        v.filePrint(false);
        for (int i = 0; i < 300 && !FakePrintService.done; i++) {
            Thread.sleep(100);
        }
        assertTrue(FakePrintService.done);
        return new ArrayList<BufferedImage>(FakePrintService.pages);
    }

    static Rectangle box(BufferedImage image, int rgb) {
        return Pixels.box(image, rgb);
    }

    /** The width of the dark pixels (text) in the area. */
    static int textWidth(BufferedImage image, Rectangle area) {
        int left = area.x + area.width, right = area.x;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                if ((image.getRGB(x, y) & 0xff) < 0x60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                }
            }
        }
        return right - left;
    }

    /** The index of the first page showing the colour. */
    static int pageOf(List<BufferedImage> pages, int rgb) {
        for (int i = 0; i < pages.size(); i++) {
            if (box(pages.get(i), rgb) != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void printsPagesInOrderWithBreaksAndScale() throws Exception {
        View v = sheet();
        v.addRowPageBreak(20);
        v.addColPageBreak(3);
        List<BufferedImage> pages = print(v);
        int count = pages.size();
        assertTrue(count >= 4);
        // Down, then over: the first page holds the top left block alone, the next one the rows
        // below the row break, and the columns right of the column break come after all those.
        assertNotNull(box(pages.get(0), RED));
        assertNull(box(pages.get(0), BLUE));
        assertNull(box(pages.get(0), GREEN));
        assertEquals(1, pageOf(pages, BLUE));
        assertTrue(pageOf(pages, GREEN) > 1);
        Rectangle full = box(pages.get(0), RED);
        // Every page prints its text in the sheet's font: column A beside the rectangle holds
        // R2C1..R4C1 on the first page and R23C1..R25C1 on the second, five characters to four.
        Rectangle blue = box(pages.get(1), BLUE);
        int first = textWidth(pages.get(0), new Rectangle(0, full.y, full.x - 2, full.height));
        int second = textWidth(pages.get(1), new Rectangle(0, blue.y, blue.x - 2, blue.height));
        assertEquals(first * 5 / 4.0, second, first / 8.0);

        v.setPrintLeftToRight(true);
        pages = print(v);
        assertEquals(count, pages.size());
        assertEquals(0, pageOf(pages, RED));
        assertEquals(1, pageOf(pages, GREEN));
        assertTrue(pageOf(pages, BLUE) > 1);

        // At half size and without breaks, the whole sheet fits on one page.
        v = sheet();
        v.setPrintScale(50);
        pages = print(v);
        assertEquals(1, pages.size());
        Rectangle half = box(pages.get(0), RED);
        // Rows scale with the print scale; columns, measured in characters of the scaled font,
        // only shrink.
        assertEquals(full.height / 2.0, half.height, 2);
        assertTrue(half.width < full.width);
        assertNotNull(box(pages.get(0), BLUE));
        assertNotNull(box(pages.get(0), GREEN));
    }

    @Test
    public void drawPaintsARange() throws Exception {
        View v = sheet();
        // Rows 21 to 23 (index 20 on) of columns A to C: the blue rectangle shows, the red and
        // green ones above it don't.
        BufferedImage image = Pixels.draw(v, 600, 400, 20, 0, 3, 3);
        assertNotNull(box(image, BLUE));
        assertNull(box(image, RED));
        assertNull(box(image, GREEN));
        Rectangle blue = box(image, BLUE);
        // Cell text (R21C1) above the rectangle, at the top left.
        assertTrue(textWidth(image, new Rectangle(0, 0, blue.x, blue.y)) > 10);
    }
}
