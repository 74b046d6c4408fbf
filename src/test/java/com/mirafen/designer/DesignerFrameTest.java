/*
 * Starts the designer once through its main method, then drives it through its menu items, tool
 * bar and keyboard, checking the results on the shared DesignerFrame's view and status bar. Each
 * test fetches the same showing frame with find, so a test sees whatever book and selection the
 * tests before it left. Menu actions run on the event thread: click waits for the action to
 * finish, while choose clicks later and answers the file chooser from the test thread. Typing goes
 * through a Robot, so it needs a real display with the designer window visible.
 */
package com.mirafen.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The designer starts as its main starts it (on a display), and works from its menus and tool bar.
 */
public class DesignerFrameTest {

    /**
     * One temporary folder for the whole class; it serves as the "home" location and holds the
     * files the tests save and open.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        // Set before main runs so that anything the designer reads from "home" sees this empty
        // folder rather than the user's own.
        System.setProperty("home", home.getRoot().getPath());
        // main is called on the test thread and the window may only show later, which is why find
        // polls for it.
        DesignerFrame.main(new String[0]);
    }

    @Test
    public void startsAndOpensEditsAndSavesAFile() throws Exception {
        final DesignerFrame frame = find();
        JFrame window = (JFrame) SwingUtilities.getWindowAncestor(frame);
        // The DesignerFrame is the window's content pane: the menu bar is installed on the JFrame,
        // while the view and tool bar are its direct children.
        assertSame(frame.menuBar, window.getJMenuBar());
        assertSame(frame, frame.view.getParent());
        assertSame(frame, frame.toolBar.getParent());
        assertEquals("File", frame.menuBar.getMenu(0).getText());
        assertEquals("Save As...", frame.menuBar.saveAsItem.getText());
        assertEquals("Language", frame.menuBar.getMenu(6).getText());
        // Ctrl+O is expected as Open's accelerator.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), frame.menuBar.openItem.getAccelerator());

        File file = new File(home.getRoot(), "book.xls");
        frame.view.setText(0, 0, "kept");
        // The formula is given without a leading "=", and after the save and reopen below it must
        // read back as the number 42.
        frame.view.setFormula(1, 0, "2*21");
        // Save As asks for a name, so it goes through choose, which answers the file chooser with
        // book.xls.
        choose(frame.menuBar.saveAsItem, file);
        assertTrue(file.length() > 0);
        click(frame.menuBar.newItem);
        // After New an empty cell reads back as the empty string, not null.
        assertEquals("", frame.view.getText(0, 0));
        choose(frame.menuBar.openItem, file);
        assertEquals("kept", frame.view.getText(0, 0));
        assertEquals(42.0, frame.view.getNumber(1, 0), 0);
        // After opening, the frame's status message is the opened file's path.
        assertEquals(file.getPath(), frame.currentMessage);

        // an edit saved again under the same name by Save, without asking
        frame.view.setNumber(2, 0, 7);
        // click uses invokeAndWait, so a file chooser opening here would block the test; returning
        // at all shows Save reused the name.
        click(frame.menuBar.saveItem);
        click(frame.menuBar.newItem);
        // Opens by path directly, without a chooser.
        frame.open(file.getPath());
        assertEquals(7.0, frame.view.getNumber(2, 0), 0);
    }

    @Test
    public void saveAfterATextFileAsksForANameAndLeavesTheTextFile() throws Exception {
        DesignerFrame frame = find();
        File text = new File(home.getRoot(), "notes.txt");
        FileWriter out = new FileWriter(text);
        out.write("one\t2\n");
        out.close();
        // A tab-separated text file loads "one" into A1 and 2 into B1.
        frame.open(text.getPath());
        assertEquals("one", frame.view.getText(0, 0));
        File file = new File(home.getRoot(), "notes.xls");
        // Save after a text file must ask for a name, so choose answers the chooser with an .xls
        // name.
        choose(frame.menuBar.saveItem, file);
        assertTrue(file.length() > 0);
        // "one\t2\n" is 6 characters, so the text file is unchanged by the save.
        assertEquals(6, text.length());
    }

    @Test
    public void theToolBarShowsItsHintAndItsButtonsActOnTheSelection() throws Exception {
        final DesignerFrame frame = find();
        // Button 9 is the one whose hint the next assertion expects to be "Bold".
        final Component bold = frame.toolBar.getButton(9);
        select(frame, 0);
        // The synthetic mouse events are sent on the event thread and finish before the status
        // text is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mouse(bold, MouseEvent.MOUSE_ENTERED);
            }
        });
        assertEquals("Bold", statusText(frame));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A press and release over the button toggles bold on the selected A1; the exit
                // restores the status bar's usual message.
                mouse(bold, MouseEvent.MOUSE_PRESSED);
                mouse(bold, MouseEvent.MOUSE_RELEASED);
                mouse(bold, MouseEvent.MOUSE_EXITED);
            }
        });
        assertTrue(frame.view.getCellFormat(0, 0, 0, 0).isFontBold());
        // the pressed look follows the current cell's format
        assertTrue(frame.toolBar.getButton(9).isSelected());
        // off the buttons, the status bar shows the frame's message (the file's name), else "Ready"
        assertEquals(frame.currentMessage == null ? "Ready" : frame.currentMessage, statusText(frame));
        // A2 is not bold, so moving the selection there must release the button's pressed look.
        select(frame, 1);
        assertFalse(frame.toolBar.getButton(9).isSelected());
    }

    @Test
    public void menuItemsActOnTheSelection() throws Exception {
        final DesignerFrame frame = find();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // Column D rows 1 to 3 get 3, 1 and 2, selected with D1 active, so the sort
                    // and formats apply to that range.
                    frame.view.setNumber(0, 3, 3);
                    frame.view.setNumber(1, 3, 1);
                    frame.view.setNumber(2, 3, 2);
                    frame.view.setSelection(0, 3, 2, 3);
                    frame.view.setActiveCell(0, 3);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // All four items run in one event-thread task, each acting on the selection or
                // view left by the one before.
                frame.menuBar.sortDescItem.doClick();
                frame.menuBar.wrapTextItem.doClick();
                frame.menuBar.zoomInItem.doClick();
                frame.menuBar.gridlinesItem.doClick();
            }
        });
        // A descending sort turns 3, 1, 2 into 3, 2, 1.
        assertEquals(3.0, frame.view.getNumber(0, 3), 0);
        assertEquals(2.0, frame.view.getNumber(1, 3), 0);
        assertEquals(1.0, frame.view.getNumber(2, 3), 0);
        assertTrue(frame.view.getCellFormat(0, 3, 2, 3).isWordWrap());
        assertTrue(frame.menuBar.wrapTextItem.isSelected());
        // One zoom in is expected to leave the view scale at 125.
        assertEquals(125, frame.view.getViewScale());
        assertFalse(frame.view.isShowGridLines());
        // Clearing formats must remove word wrap while keeping the value 3 in D1.
        click(frame.menuBar.clearFormatItem);
        assertFalse(frame.view.getCellFormat(0, 3, 2, 3).isWordWrap());
        assertEquals(3.0, frame.view.getNumber(0, 3), 0);
    }

    @Test
    public void undoPutsBackTheValueAnEntryReplaced() throws Exception {
        DesignerFrame frame = enterThreeValues();
        click(frame.menuBar.undoItem);
        // Undo takes back only the last entry (100 in A1), so A1 is 5 again and A2, holding =A1*2,
        // recalculates to 10.
        assertEquals(5.0, frame.view.getNumber(0, 0), 0);
        assertEquals(10.0, frame.view.getNumber(1, 0), 0);
    }

    @Test
    public void redoTakesAgainWhatUndoTookBack() throws Exception {
        DesignerFrame frame = enterThreeValues();
        click(frame.menuBar.undoItem);
        click(frame.menuBar.redoItem);
        // Redo re-enters 100 in A1, and A2 follows to 200.
        assertEquals(100.0, frame.view.getNumber(0, 0), 0);
        assertEquals(200.0, frame.view.getNumber(1, 0), 0);
    }

    /** On a new book, types 5 in A1, =A1*2 in A2 and 100 in A1, as a user does. */
    private static DesignerFrame enterThreeValues() throws Exception {
        // New first, so the three entries land on an empty book.
        final DesignerFrame frame = find();
        click(frame.menuBar.newItem);
        String[] entries = {"5", "=A1*2", "100"};
        Robot robot = new Robot();
        // 20 ms between Robot events gives the event thread time to handle each key and click.
        robot.setAutoDelay(20);
        for (int i = 0; i < entries.length; i++) {
            final Rectangle cell = new Rectangle();
            // i % 2 gives rows 0, 1, 0, so the entries go to A1, A2 and A1 again.
            final int row = i % 2;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        // The cell's rectangle is in view coordinates; adding the view's screen
                        // origin turns it into a screen position for the Robot.
                        frame.view.rangeToPixels(row, 0, row, 0, cell);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    Point origin = frame.view.getLocationOnScreen();
                    cell.translate(origin.x, origin.y);
                }
            });
            // Clicking the cell's centre makes it the current cell before typing.
            robot.mouseMove(cell.x + cell.width / 2, cell.y + cell.height / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            for (int j = 0; j < entries[i].length(); j++) {
                char c = entries[i].charAt(j);
                // "*" is typed as Shift+8 and "=" as the equals key, which assumes a US-style key
                // layout; other characters use their extended key code.
                boolean shift = c == '*' || Character.isUpperCase(c);
                int code = c == '=' ? KeyEvent.VK_EQUALS : c == '*' ? KeyEvent.VK_8 : KeyEvent.getExtendedKeyCodeForChar(c);
                if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
                robot.keyPress(code);
                robot.keyRelease(code);
                if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
            }
            // Enter commits the entry.
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            // Waits until the typed events are processed before the next cell's position is
            // measured.
            robot.waitForIdle();
        }
        // A2 at 200 shows the formula followed the last entry: 100 * 2.
        assertEquals(200.0, frame.view.getNumber(1, 0), 0);
        return frame;
    }

    private static DesignerFrame find() throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, for a showing JFrame whose content
        // pane is a DesignerFrame.
        for (int tries = 0; tries < 100; tries++) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i].isShowing() && windows[i] instanceof JFrame && ((JFrame) windows[i]).getRootPane() != null
                        && ((JFrame) windows[i]).getContentPane() instanceof DesignerFrame) {
                    return (DesignerFrame) ((JFrame) windows[i]).getContentPane();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no designer window");
    }

    private static void select(final DesignerFrame frame, final int row) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    frame.view.setSelection(row, 0, row, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // the View reports a new selection when it next updates its display
        new java.awt.Robot().waitForIdle();
    }

    /**
     * Runs the item on the event thread and returns after its action ends; not for items that open
     * a modal chooser, which would block here.
     */
    private static void click(final JMenuItem item) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    /** Clicks a menu item that asks for a file, and answers its file chooser. */
    private static void choose(final JMenuItem item, final File file) throws Exception {
        // invokeLater, because the click opens a modal file chooser and would not return until the
        // chooser closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
        // Checks every 100 ms, up to about 10 seconds, for a showing window that contains a
        // JFileChooser.
        for (int tries = 0; tries < 100; tries++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                final JFileChooser chooser = windows[i].isShowing() ? chooser(windows[i]) : null;
                if (chooser != null) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // Approving closes the chooser, and the menu action continues with
                            // this file.
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        }
                    });
                    // The empty task runs only after the events already queued, so the save or
                    // open the approval started has finished before the caller checks files or
                    // cells.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                        }
                    });
                    return;
                }
            }
        }
        throw new AssertionError("no file chooser");
    }

    /**
     * Depth-first search of a component tree for the first JFileChooser; null when there is none.
     */
    private static JFileChooser chooser(Component c) {
        if (c instanceof JFileChooser) {
            return (JFileChooser) c;
        }
        if (c instanceof java.awt.Container) {
            Component[] children = ((java.awt.Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                JFileChooser found = chooser(children[i]);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void mouse(Component c, int id) {
        // Dispatched straight to the component at (5, 5) with one click and no modifiers, so no
        // real pointer movement is needed.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    private static String statusText(DesignerFrame frame) throws Exception {
        // The status bar's shown text is read from its private "text" field by reflection.
        Field text = frame.statusBar.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(frame.statusBar);
    }
}
