/*
 * Shows a View in a JFrame and steps it three times, each time on the event thread. In each step,
 * next either builds two overlapping filled objects or reorders red. The test then waits, and
 * paint renders the View into an image and counts red and blue pixels inside area. The fields
 * carry state between the two runnables and the test thread, and counts is indexed by step.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drawing objects in a View shown in a window (under Xvfb), called on the event thread as a Swing
 * host does: the later object shows over the earlier one; bring to front and send to back change
 * that.
 */
public class ObjectWindowTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    final JFrame frame = new JFrame();
    View view;
    GRObject red, blue;
    /**
     * Pixel bounds from rangeToPixels, shrunk by 3 pixels on every side so that the range's edge
     * pixels are left out of the counts.
     */
    final Rectangle area = new Rectangle();
    int step;
    final int[][] counts = new int[3][];

    /** Step 0 shows the objects, 1 brings red to front, 2 sends it back; then B2:C3 is painted. */
    final Runnable next = new Runnable() {
        public void run() {
            try {
                if (step == 0) {
                    view = new View();
                    frame.add(view);
                    frame.setSize(600, 400);
                    frame.setVisible(true);
                    // Both objects get type 2 and the same anchor, so blue, added later, covers
                    // red wherever they overlap.
                    red = view.addObject((short) 2, 1, 1, 3, 4);
                    red.setPatternFG(0xff0000);
                    red.setPattern((short) 1);
                    blue = view.addObject((short) 2, 1, 1, 3, 4);
                    blue.setPatternFG(0x0000ff);
                    blue.setPattern((short) 1);
                    view.rangeToPixels(1, 1, 3, 2, area);
                    area.grow(-3, -3);
                } else {
                    view.setSelection(red);
                    if (step == 1) {
                        view.objectBringToFront();
                    } else {
                        view.objectSendToBack();
                    }
                }
            } catch (CellException e) {
                throw new RuntimeException(e);
            }
        }
    };

    final Runnable paint = new Runnable() {
        public void run() {
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            view.paint(g);
            g.dispose();
            // After cropping to area, every pixel lies inside both objects, so a single colour
            // filling it counts area.width * area.height.
            image = image.getSubimage(area.x, area.y, area.width, area.height);
            counts[step] = new int[] {Pixels.count(image, 0xff0000), Pixels.count(image, 0x0000ff)};
        }
    };

    @Test
    public void laterAndFrontObjectsShowOnTop() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        for (step = 0; step < 3; step++) {
            SwingUtilities.invokeAndWait(next);
            // The pause gives the window time to show between the two event-thread calls.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(paint);
        }
        frame.dispose();
        int all = area.width * area.height;
        assertEquals(0, counts[0][0]);
        assertEquals(all, counts[0][1]);
        assertEquals(all, counts[1][0]);
        assertEquals(0, counts[1][1]);
        assertEquals(0, counts[2][0]);
        assertEquals(all, counts[2][1]);
    }
}
