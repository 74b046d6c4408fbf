/*
 * Shows one View in an undecorated 400 by 300 frame at the screen's top-left and drives it with a
 * Robot and with Swing calls, against a fresh temporary home folder. The View, frame and Robot are
 * static and shared, so both tests act on the same sheet, and state such as protection stays
 * unless a test resets it. startEdit queues an edit on the event thread and returns at once, so a
 * message dialog it raises is found and closed by closeMessage polling the open windows. corner
 * and drag turn cells into screen points from rangeToPixels and the View's screen location.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A View shown in a window (Xvfb): protected cells refuse an edit, unlocked ones take it, and
 * dragging the fill handle continues an autofill list.
 */
public class WorkbookWindowTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static View v;
    static JFrame frame;
    static Robot robot;

    @BeforeClass
    public static void show() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        // Built on the event thread; invokeAndWait returns only after setVisible has run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                v = new View();
                frame = new JFrame();
                frame.setUndecorated(true);
                frame.getContentPane().add(v);
                frame.setBounds(0, 0, 400, 300);
                frame.setVisible(true);
            }
        });
        robot = new Robot();
        // Each Robot event is followed by a 20 ms pause so Swing keeps up.
        robot.setAutoDelay(20);
        // Gives the window time to appear before the first click.
        Thread.sleep(800);
        // a first click in the window, as a user's, gives the view the focus (else the first test's drag fails)
        robot.mouseMove(300, 200);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
    }

    @AfterClass
    public static void hide() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    static Point corner(int row, int col) throws Exception {
        Rectangle r = new Rectangle();
        v.rangeToPixels(row, col, row, col, r);
        Point o = v.getLocationOnScreen();
        // Two pixels in from the cell's bottom-right corner, in screen coordinates, where the fill
        // handle is grabbed.
        return new Point(o.x + r.x + r.width - 2, o.y + r.y + r.height - 2);
    }

    static void startEdit() throws Exception {
        // invokeLater leaves the test thread free, since a message dialog raised by startEdit can
        // block until closeMessage closes it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                v.startEdit(true, false, true);
            }
        });
    }

    static String closeMessage() throws Exception {
        // Polls every 100 ms for up to five seconds and returns null if no dialog shows.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    // JOptionPane's dialogs carry the pane as their first content component.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    w.dispose();
                    return (String) pane.getMessage();
                }
            }
        }
        return null;
    }

    @Test
    public void lockedCellRefusesAnEditAndAnUnlockedOneTakesIt() throws Exception {
        v.setText(0, 0, "fixed");
        // Only B1 is unlocked; A1 keeps the default locked state that protection enforces.
        CellFormat f = v.getCellFormat(0, 1, 0, 1);
        f.setLocked(false);
        v.setCellFormat(f, 0, 1, 0, 1);
        v.setEnableProtection(true);

        v.setActiveCell(0, 0);
        startEdit();
        // The edit on A1 is refused with a message, and its text stays as it was.
        assertEquals("Locked cells cannot be modified.", closeMessage());
        assertEquals("fixed", v.getText(0, 0));

        v.setActiveCell(0, 1);
        startEdit();
        // Waiting, then flushing the event queue, lets the edit field be added before the View's
        // children are searched.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        EditField field = null;
        // If more than one EditField is found, the last wins.
        for (Component c : v.getComponents()) {
            if (c instanceof EditField) {
                field = (EditField) c;
            }
        }
        assertNotNull(field);
        final EditField typed = field;
        final Exception[] failed = new Exception[1];
        // Typing and endEdit run on the event thread; an exception is carried back in the array
        // and checked afterwards.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    typed.setText("42");
                    v.endEdit();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        assertEquals(null, failed[0]);
        // The typed 42 is stored as a number.
        assertEquals(42, v.getNumber(0, 1), 0);
        // Protection goes off again because the View is shared with the other test.
        v.setEnableProtection(false);
    }

    @Test
    public void fillHandleContinuesAnAutofillListDown() throws Exception {
        // List 4 holds red, amber and green; a fill from amber continues it and wraps back to red.
        v.setAutoFillItems(4, "red;amber;green");
        v.setText(2, 0, "amber");
        // Drags A3's fill handle down three rows.
        drag(corner(2, 0), 3, 0);
        assertEquals("green", v.getText(3, 0));
        assertEquals("red", v.getText(4, 0));
        assertEquals("amber", v.getText(5, 0));
    }

    static void drag(Point from, int rows, int cols) throws Exception {
        Rectangle r = new Rectangle();
        // A1's size is the step for each row and column of the drag.
        v.rangeToPixels(0, 0, 0, 0, r);
        // A click inside the cell selects it and gives the view the focus the handle needs.
        robot.mouseMove(from.x - 20, from.y - 6);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(400);
        // The pointer then moves onto the fill handle and presses.
        robot.mouseMove(from.x, from.y);
        Thread.sleep(150);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(200);
        // Six steps of a sixth each, so the View sees a drag rather than a jump, ending rows cells
        // down and cols cells right.
        for (int i = 1; i <= 6; i++) {
            robot.mouseMove(from.x + cols * r.width * i / 6, from.y + rows * r.height * i / 6);
            Thread.sleep(80);
        }
        Thread.sleep(200);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waiting after release, then flushing the event queue, lets the fill finish before the
        // test reads cells.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }
}
