package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program shows a sheet and reads its values.
 */
public class ViewTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Test
    public void showsASheetAndReadsItsValues() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
        View view = new View();
        view.setNumber(0, 0, 5);
        view.setText(1, 0, "abc");
        view.setFormula(2, 0, "A1*2+1");
        assertEquals(11.0, view.getNumber(2, 0), 0);
        assertEquals("A1*2+1", view.getFormula(2, 0));
        assertEquals("11", view.getFormattedText(2, 0));
        assertEquals("abc", view.getFormattedText(1, 0));
        view.setNumber(0, 0, 10);
        assertEquals("21", view.getFormattedText(2, 0));

        BufferedImage image = WorkbookViewTest.paint(view);
        // Dark pixels off the grid lines: text in the top left cells, none below or right of them.
        assertTrue(textPixels(image, 50, 20, 200, 70) > 10);
        assertEquals(0, textPixels(image, 200, 20, 400, 260) + textPixels(image, 50, 70, 200, 260));
    }

    private static int textPixels(BufferedImage image, int x1, int y1, int x2, int y2) {
        int count = 0;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                // A grid line runs through a blank cell far down (y 250) or far right (x 390).
                if (dark(image, x, y) && !dark(image, x, 250) && !dark(image, 390, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean dark(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xff) < 0x60;
    }
}
