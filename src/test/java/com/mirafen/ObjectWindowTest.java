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
 * Drawing objects in a View shown in a window (under Xvfb), all calls on the event thread as a
 * Swing host makes them: the later object shows over the earlier one, and bringing to front and
 * sending to back change that.
 */
public class ObjectWindowTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    View view;
    GRObject red, blue;
    final Rectangle area = new Rectangle();
    final int[] counts = new int[2];

    interface Step {
        void run() throws Exception;
    }

    static void onEventThread(final Step step) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Paints the view as its window shows it and counts red and blue pixels in B2:C4. */
    void paint() throws Exception {
        Thread.sleep(300);
        onEventThread(new Step() {
            public void run() {
                BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                view.paint(g);
                g.dispose();
                counts[0] = DrawingObjectTest.count(image.getSubimage(area.x, area.y, area.width, area.height), 0xff0000);
                counts[1] = DrawingObjectTest.count(image.getSubimage(area.x, area.y, area.width, area.height), 0x0000ff);
            }
        });
    }

    @Test
    public void laterAndFrontObjectsShowOnTop() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        final JFrame frame = new JFrame();
        onEventThread(new Step() {
            public void run() throws Exception {
                view = new View();
                frame.add(view);
                frame.setSize(600, 400);
                frame.setVisible(true);
                red = view.addObject((short) 2, 1, 1, 3, 4);
                red.setPatternFG(0xff0000);
                red.setPattern((short) 1);
                blue = view.addObject((short) 2, 1, 1, 3, 4);
                blue.setPatternFG(0x0000ff);
                blue.setPattern((short) 1);
            }
        });
        Thread.sleep(500);
        onEventThread(new Step() {
            public void run() throws Exception {
                view.rangeToPixels(1, 1, 3, 2, area);
                area.grow(-3, -3);
            }
        });
        int all = area.width * area.height;
        paint();
        assertEquals(0, counts[0]);
        assertEquals(all, counts[1]);
        onEventThread(new Step() {
            public void run() {
                view.setSelection(red);
                view.objectBringToFront();
            }
        });
        paint();
        assertEquals(all, counts[0]);
        assertEquals(0, counts[1]);
        onEventThread(new Step() {
            public void run() {
                view.setSelection(red);
                view.objectSendToBack();
            }
        });
        paint();
        assertEquals(0, counts[0]);
        assertEquals(all, counts[1]);
        onEventThread(new Step() {
            public void run() {
                frame.dispose();
            }
        });
    }
}
