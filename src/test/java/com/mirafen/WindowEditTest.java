/*
 * Drives one shared View, shown in an undecorated 800 by 600 frame at the screen origin, with
 * java.awt.Robot keystrokes and mouse moves, then checks cell contents, the selection and the
 * logged listener calls. In show, every listener interface from View's package that the View
 * accepts gets a dynamic proxy that appends the method name, plus any edit string or refused
 * entry, to the shared events list. Tests push marker strings into that list and read back only
 * what follows them. Methods run in name order and share state, so values and scroll position left
 * by one test are where the next starts. Each robot action ends with idle so that queued events
 * are handled before an assertion.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.*;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * A user drives a View in a window with the keyboard and the mouse: editing, validation,
 * selection, resizing, fill and move drags, hyperlinks, the clipboard and the listeners.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowEditTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * The one View every test drives; it is created on the event thread in show.
     */
    static View v;
    /**
     * Generates real input events; an autoDelay of 20 ms pauses after each generated event.
     */
    static Robot robot;
    /**
     * One string per listener call plus the marker strings tests add; proxies append from the
     * event thread while tests read from the main thread, and Vector's methods are synchronized.
     */
    static final Vector events = new Vector();
    /**
     * kinds gets each listener interface registered in show and heard each one that received a
     * call; g_everyListenerKindHears compares the two sets.
     */
    static final HashSet kinds = new HashSet(), heard = new HashSet();

    /**
     * A body to run on the event thread that may return a value or throw a checked exception.
     */
    interface Ui { Object run() throws Exception; }

    /**
     * Runs u on the event dispatch thread and blocks until it finishes; only an Exception is
     * caught there and rethrown here, so anything else thrown inside reaches invokeAndWait itself.
     */
    static Object ui(final Ui u) throws Exception {
        // Two slots because the anonymous Runnable can only write through a final reference: the
        // result goes in the first, a caught exception in the second.
        final Object[] out = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            try { out[0] = u.run(); } catch (Exception e) { out[1] = e; } } });
        if (out[1] != null) throw (Exception) out[1];
        return out[0];
    }

    /** Listens on every add*Listener of View; logs each call with the edit string or the refused entry. */
    @BeforeClass
    public static void show() throws Exception {
        // Set on the test thread before the View is constructed.
        System.setProperty("home", home.getRoot().getPath());
        ui(new Ui() { public Object run() throws Exception {
            v = new View();
            Method[] ms = View.class.getMethods();
            for (int i = 0; i < ms.length; i++) {
                // Methods with other than one parameter take Object as their type, whose package
                // never matches View's, so the next check skips them.
                final Class type = ms[i].getParameterTypes().length == 1 ? ms[i].getParameterTypes()[0] : Object.class;
                // getMethods also returns the add*Listener methods View inherits from Swing, whose
                // parameter types live in java.awt packages; the package test keeps only this
                // program's own listener kinds.
                if (!ms[i].getName().matches("add.*Listener") || type.getPackage() != View.class.getPackage()) continue;
                kinds.add(type);
                // The proxy implements only that one interface and logs every method called on it,
                // returning null.
                ms[i].invoke(v, Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        heard.add(type);
                        String s = m.getName();
                        // Edit and validation events get their text appended, so assertions can
                        // match strings such as "endEdit hello"; any other call logs only the
                        // method name.
                        if (a[0] instanceof ValidationFailedEvent) {
                            ValidationFailedEvent e = (ValidationFailedEvent) a[0];
                            // Logged as name, then sheet,row,col, then entry and action, e.g.
                            // "validationFailed 0,5,0 -5 1" in test b.
                            s += " " + e.getSheet() + "," + e.getRow() + "," + e.getCol() + " " + e.getEntry() + " " + e.getAction();
                        } else if (a[0] instanceof StartEditEvent) s += " " + ((StartEditEvent) a[0]).getEditString();
                        else if (a[0] instanceof EndEditEvent) s += " " + ((EndEditEvent) a[0]).getEditString();
                        events.add(s);
                        return null;
                    } }));
            }
            // Undecorated at 0,0 with a fixed size so the cells the tests use lie on screen where
            // the robot can reach them.
            JFrame f = new JFrame("sheet");
            f.setUndecorated(true);
            f.getContentPane().add(v);
            f.setBounds(0, 0, 800, 600);
            f.setVisible(true);
            return null;
        } });
        // Built only after the frame is showing.
        robot = new Robot();
        robot.setAutoDelay(20);
        // Lets the window appear and paint; the click at 700,500 lands inside the frame so later
        // keystrokes go to it.
        idle(500);
        click(new Point(700, 500));
    }

    /**
     * The sleep gives the system time to queue the robot's events; the empty invokeAndWait then
     * returns only after everything queued before it was dispatched.
     */
    static void idle(int ms) throws Exception {
        Thread.sleep(ms);
        ui(new Ui() { public Object run() { return null; } });
    }

    /**
     * rangeToPixels fills r with the cell's area in View coordinates; shifting by the View's
     * screen origin gives the screen coordinates the robot needs.
     */
    static Rectangle rect(final int row, final int col) throws Exception {
        return (Rectangle) ui(new Ui() { public Object run() throws Exception {
            Rectangle r = new Rectangle();
            v.rangeToPixels(row, col, row, col, r);
            Point o = v.getLocationOnScreen();
            r.translate(o.x, o.y);
            return r; } });
    }

    /**
     * Centre of the cell: a cell at x 100 with width 80 gives x 140.
     */
    static Point cell(int row, int col) throws Exception {
        Rectangle r = rect(row, col);
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    static void click(Point p) throws Exception {
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle(150);
    }

    /**
     * Presses, then moves in six steps with pauses so the View sees a series of drag events
     * instead of one jump; with a.x 100 and b.x 160 the steps are 110, 120 up to exactly 160.
     */
    static void drag(Point a, Point b) throws Exception {
        robot.mouseMove(a.x, a.y);
        idle(50);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        idle(50);
        for (int i = 1; i <= 6; i++) {
            robot.mouseMove(a.x + (b.x - a.x) * i / 6, a.y + (b.y - a.y) * i / 6);
            idle(30);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle(150);
    }

    /**
     * Shift is held around the key for capitals and shifted symbols.
     */
    static void key(int code, boolean shift) throws Exception {
        if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(code);
        robot.keyRelease(code);
        if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
        idle(30);
    }

    /**
     * '=' and '+' share the equals key, '+' with Shift, and '*' is Shift+8, which matches a US key
     * layout; every other character goes through getExtendedKeyCodeForChar, with Shift added for
     * capitals.
     */
    static void type(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' || c == '+') key(KeyEvent.VK_EQUALS, c == '+');
            else if (c == '*') key(KeyEvent.VK_8, true);
            else key(KeyEvent.getExtendedKeyCodeForChar(c), Character.isUpperCase(c));
        }
        idle(100);
    }

    /**
     * Reads the active sheet from the test thread, outside ui.
     */
    static String text(int row, int col) throws Exception {
        return v.getText(row, col);
    }

    static String selection() throws Exception {
        // e.g. "C4 3,2": the selection text, then the active row and column counted from 0.
        return v.getSelection() + " " + v.getRow() + "," + v.getCol();
    }

    /** The edit and validation events since the mark. */
    static String since(String mark) {
        // lastIndexOf picks the latest copy of the mark; with no mark it gives -1 and the scan
        // starts at 0; only edit and validation calls are kept, each in brackets, so recalculation
        // calls don't disturb the comparison.
        String s = "";
        for (int i = events.lastIndexOf(mark) + 1; i < events.size(); i++)
            if (((String) events.get(i)).matches("(startEdit|endEdit|cancelEdit|validationFailed).*"))
                s += "[" + events.get(i) + "]";
        return s;
    }

    /** The first component of class k under c; with k null, the first label's text. */
    static Object find(Container c, Class k) {
        // Depth first over nested containers, returning the first hit in component order.
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // With k null a non-label yields null and a label yields its text.
            Object o = k == null ? (cs[i] instanceof JLabel ? ((JLabel) cs[i]).getText() : null) : k.isInstance(cs[i]) ? cs[i] : null;
            if (o == null && cs[i] instanceof Container) o = find((Container) cs[i], k);
            // An empty label text is passed over so the search continues to one that has text.
            if (o != null && !"".equals(o)) return o;
        }
        return null;
    }

    @Test
    public void a_typesIntoCellsAndTheEditBar() throws Exception {
        // A1 = 4 and A2 = 5 feed the formula entered below.
        v.setNumber(0, 0, 4); v.setNumber(1, 0, 5); v.setShowEditBar(true);
        idle(200);
        // Typing into the active C3 starts an edit; startEdit reports only the first character
        // typed, "h".
        click(cell(2, 2));
        events.add("mark1");
        type("hello");
        key(KeyEvent.VK_ENTER, false);
        assertEquals("hello", text(2, 2));
        // Enter commits and moves the active cell down one row, to C4.
        assertEquals("C4 3,2", selection());
        type("abc");
        key(KeyEvent.VK_ESCAPE, false);
        assertEquals("", text(3, 2));
        // Escape cancels the second edit, so C4 stays empty and cancelEdit follows.
        assertEquals("[startEdit h][endEdit hello][startEdit a][cancelEdit]", since("mark1"));
        // The committed edit led to a recalculation call after the mark.
        assertTrue(events.lastIndexOf("startRecalc") > events.indexOf("mark1"));

        // a formula typed into a cell is computed
        click(cell(2, 0));
        // The formula is kept without its '=': 4 + 5*2 = 14.
        type("=A1+A2*2");
        key(KeyEvent.VK_ENTER, false);
        assertEquals("A1+A2*2", v.getFormula(2, 0));
        assertEquals(14.0, v.getNumber(2, 0), 0);
        // while a formula is typed, arrow keys point at a cell and put its reference in
        click(cell(2, 1));
        type("=");
        // Left from B3 points at A3 and inserts that reference; A3 holds 14, so A3+1 = 15.
        key(KeyEvent.VK_LEFT, false);
        type("+1");
        key(KeyEvent.VK_ENTER, false);
        assertEquals("A3+1 15.0", v.getFormula(2, 1) + " " + v.getNumber(2, 1));

        // the edit bar edits the active cell; Escape there leaves the cell as it was
        final EditField bar = (EditField) find(v, EditField.class);
        assertNotNull(bar);
        click(cell(3, 3));
        events.add("mark2");
        Point p = bar.getLocationOnScreen();
        // Clicking 40 px into the bar starts an edit there; startEdit reports an empty string
        // because D4 was empty.
        click(new Point(p.x + 40, p.y + bar.getHeight() / 2));
        type("xyz");
        key(KeyEvent.VK_ENTER, false);
        assertEquals("xyz", text(3, 3));
        // Clicking the cell again reloads its content into the bar.
        click(cell(3, 3));
        assertEquals("xyz", bar.getText());
        click(new Point(p.x + 40, p.y + bar.getHeight() / 2));
        type("qq");
        key(KeyEvent.VK_ESCAPE, false);
        assertEquals("xyz", text(3, 3));
        assertEquals("xyz", bar.getText());
        // The second edit starts from the cell's "xyz", and Escape leaves both cell and bar
        // unchanged.
        assertEquals("[startEdit ][endEdit xyz][startEdit xyz][cancelEdit]", since("mark2"));
    }

    @Test
    public void b_validationRuleRefusesAWrongValue() throws Exception {
        // A6 gets the rule A6>0, whose text is shown when an entry breaks it.
        v.setSelection(5, 0, 5, 0);
        CellFormat c = v.getCellFormat();
        c.setValidationRule(v.getBook(), "A6>0", 5, 0);
        c.setValidationText("positive only");
        v.setCellFormat(c);
        click(cell(5, 0));
        events.add("mark3");
        type("-5");
        key(KeyEvent.VK_ENTER, false);
        JDialog box = null;
        // The message box opens on its own; this polls up to 40 times 50 ms, 2 seconds, for any
        // JDialog that is showing.
        for (int i = 0; i < 40 && box == null; i++) {
            Window[] ws = Window.getWindows();
            for (int k = 0; k < ws.length; k++)
                if (ws[k] instanceof JDialog && ws[k].isShowing()) box = (JDialog) ws[k];
            Thread.sleep(50);
        }
        assertNotNull("the rule's message box", box);
        // With a null class, find returns the first label text that is not empty.
        assertEquals("positive only", find(box.getContentPane(), null));
        final javax.swing.JButton ok = (javax.swing.JButton) find(box.getContentPane(), javax.swing.JButton.class);
        // OK is pressed on the event thread, so no screen coordinates for the button are needed.
        ui(new Ui() { public Object run() { ok.doClick(); return null; } });
        idle(200);
        // the refused entry stays in the editor for the user to mend; Escape drops it
        assertEquals("", text(5, 0));
        key(KeyEvent.VK_ESCAPE, false);
        // The refused -5 is reported for sheet 0, row 5, column 0 with action 1, and the edit is
        // then cancelled.
        assertEquals("[startEdit -][endEdit -5][validationFailed 0,5,0 -5 1][cancelEdit]", since("mark3"));
        // A value that meets the rule is accepted.
        click(cell(5, 0));
        type("7");
        key(KeyEvent.VK_ENTER, false);
        assertEquals("7", text(5, 0));
    }

    @Test
    public void c_selectsWithMouseAndKeys() throws Exception {
        // From B2, Down makes B3 active; Shift+Right and Shift+Down then extend to B3:C4 while B3
        // stays active.
        click(cell(1, 1));
        key(KeyEvent.VK_DOWN, false);
        assertEquals("B3 2,1", selection());
        key(KeyEvent.VK_RIGHT, true);
        key(KeyEvent.VK_DOWN, true);
        assertEquals("B3:C4 2,1", selection());
        // Dragging from B5 to D7 selects that block with B5 active.
        drag(cell(4, 1), cell(6, 3));
        assertEquals("B5:D7 4,1", selection());
    }

    @Test
    public void d_dragsBordersFillHandleAndRange() throws Exception {
        Rectangle col = rect(0, 1);
        // Grabs the right edge of column B 8 px above the first row, in the column header, and
        // drags 40 px right; the width may differ by up to 2 px.
        drag(new Point(col.x + col.width, col.y - 8), new Point(col.x + col.width + 40, col.y - 8));
        assertEquals(col.width + 40, rect(0, 1).width, 2);
        Rectangle row = rect(1, 0);
        // Grabs the bottom edge of row 2, 10 px left of the cells in the row header, and drags 20
        // px down.
        drag(new Point(row.x - 10, row.y + row.height), new Point(row.x - 10, row.y + row.height + 20));
        assertEquals(row.height + 20, rect(1, 0).height, 2);

        // the fill handle continues a name list down and across
        v.setText(10, 0, "Jan"); v.setText(11, 0, "Feb"); v.setText(15, 1, "Mon");
        // A11:A12 holding Jan and Feb is selected so the fill continues that series.
        drag(cell(10, 0), cell(11, 0));
        Rectangle r = rect(11, 0);
        // The fill handle is the selection's bottom-right pixel; dropping about three row heights
        // below A12 extends the selection to A15 and fills Mar, Apr, May.
        drag(new Point(r.x + r.width - 1, r.y + r.height - 1), new Point(r.x + r.width - 5, r.y + r.height * 3 + 5));
        assertEquals("A11:A15 10,0", selection());
        assertEquals("Mar Apr May", text(12, 0) + " " + text(13, 0) + " " + text(14, 0));
        // Mon alone, dragged right from its handle, continues as Tue, Wed, Thu in the cells after
        // it.
        click(cell(15, 1));
        r = rect(15, 1);
        drag(new Point(r.x + r.width - 1, r.y + r.height - 1), new Point(r.x + r.width * 3 - 5, r.y + r.height - 3));
        assertEquals("Tue Wed Thu", text(15, 2) + " " + text(15, 3) + " " + text(15, 4));

        // a range dragged by its border moves
        v.setText(20, 1, "mv"); v.setSelection(20, 1, 20, 1);
        r = rect(20, 1);
        Point to = cell(22, 3);
        // Grabs the bottom border midway and drops it one pixel above D23's bottom edge, so the
        // cell lands on D23 with the same grab offset.
        drag(new Point(r.x + r.width / 2, r.y + r.height - 1), new Point(to.x, to.y + r.height / 2 - 1));
        assertEquals("", text(20, 1));
        assertEquals("mv", text(22, 3));
        // The selection follows the moved cell.
        assertEquals("D23 22,3", selection());
    }

    @Test
    public void e_followsHyperlinks() throws Exception {
        // Three sheets so that Sheet2 exists for the link's target.
        v.setNumSheets(3);
        HLinkRecord h = new HLinkRecord();
        // A type 4 link to Sheet2!C5 on B31; clicking it makes sheet index 1 active with row 4,
        // column 2 selected.
        h.setLinkType(4); h.setAddress("Sheet2!C5"); h.setRange(new RangeRef(30, 1)); h.setDescription("go");
        v.addHyperlink(h);
        h = new HLinkRecord();
        // nanoTime makes the address unique, so a line left in the log by an earlier run cannot
        // satisfy the check.
        h.setLinkType(1); h.setAddress("http://example.test/page" + System.nanoTime()); h.setRange(new RangeRef(31, 1));
        v.addHyperlink(h);
        v.setTopRow(25);
        idle(200);
        // The link cell shows its address, read before clicking so the log can be searched for it.
        String url = text(31, 1);
        click(cell(30, 1));
        assertEquals("1 4,2", v.getSheet() + " " + v.getRow() + "," + v.getCol());
        // Back to the first sheet, scrolled so row 32 is on screen again.
        v.setSheet(0); v.setTopRow(25);
        idle(200);
        // the browser stand-in (stubs/bin/netscape, on PATH) logs each URL it is given
        File log = new File(System.getenv().getOrDefault("NETSCAPE_LOG", System.getenv().getOrDefault("TMPDIR", "/tmp") + "/netscape.log"));
        click(cell(31, 1));
        // Polls up to 2 seconds for the address to appear in the log.
        for (int i = 0; i < 40 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(url)); i++)
            Thread.sleep(50);
        // Requiring a newline after the address keeps a longer address with the same start from
        // counting.
        assertTrue(url + " in " + log, log.exists() && new String(Files.readAllBytes(log.toPath())).contains(url + "\n"));
        v.setTopRow(0);
        idle(200);
    }

    @Test
    public void f_cutsCopiesAndPastes() throws Exception {
        // A41 = 1, A42 = 2, A43 = A41+A42 = 3, and A41 is made bold.
        v.setNumber(40, 0, 1); v.setNumber(41, 0, 2); v.setFormula(42, 0, "A41+A42");
        v.setSelection(40, 0, 40, 0);
        CellFormat c = v.getCellFormat(); c.setFontBold(true); v.setCellFormat(c);
        v.setTopRow(38);
        idle(200);
        drag(cell(40, 0), cell(42, 0));
        v.editCopy();
        // Copy puts the cell values on the system clipboard as lines, each ending in a newline,
        // with the formula shown as 3.
        assertEquals("1\n2\n3\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        click(cell(40, 2));
        v.editPaste();
        // Pasting at C41 moves relative references two columns right and carries the bold format.
        assertEquals("C41+C42", v.getFormula(42, 2));
        assertTrue(v.getCellFormat(40, 2, 40, 2).isFontBold());

        drag(cell(40, 0), cell(42, 0));
        v.editCut();
        click(cell(40, 4));
        v.editPaste();
        // Cut empties the source once the paste at E41 lands.
        assertEquals("", text(40, 0) + text(42, 0));
        assertEquals("1 E41+E42", text(40, 4) + " " + v.getFormula(42, 4));

        // text that another program put on the system clipboard is pasted as cells
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("7\t8\n9\tten"), null);
        click(cell(45, 1));
        v.editPaste();
        assertEquals("7 8 9 ten", text(45, 1) + " " + text(45, 2) + " " + text(46, 1) + " " + text(46, 2));
        assertEquals("B46:C47 45,1", selection());

        // while a cell is edited, paste and cut work on the editor's text
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("XYZ"), null);
        click(cell(45, 4));
        // Typing keeps the editor open, so editPaste inserts into its text: "ab" then "XYZ".
        type("ab");
        v.editPaste();
        key(KeyEvent.VK_ENTER, false);
        assertEquals("abXYZ", text(45, 4));
        Point p = cell(45, 4);
        robot.mouseMove(p.x, p.y);
        idle(50);
        // Two presses in quick succession reopen the editor on E46.
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        idle(200);
        key(KeyEvent.VK_END, false);
        // End then Shift+Left twice selects the last two characters, "YZ", which the cut removes
        // and puts on the clipboard.
        for (int i = 0; i < 2; i++) key(KeyEvent.VK_LEFT, true);
        v.editCut();
        key(KeyEvent.VK_ENTER, false);
        assertEquals("abX", text(45, 4));
        assertEquals("YZ", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // paste special: formulas (1), values (2), formats (4)
        v.setSelection(40, 2, 42, 2); v.editCopy();
        // k takes 1, 2 and 4, pasting C41:C43 in turn at B51, C51 and E51.
        for (int k = 1; k <= 4; k *= 2) { v.setSelection(50, k, 50, k); v.editPasteSpecial((short) k); }
        // Formulas only: references move, the bold format does not.
        assertEquals("B51+B52", v.getFormula(52, 1));
        assertFalse(v.getCellFormat(50, 1, 50, 1).isFontBold());
        // Values only: a plain 3 with no formula.
        assertEquals("", v.getFormula(52, 2));
        assertEquals(3.0, v.getNumber(52, 2), 0);
        // Formats only: the cells stay empty but bold.
        assertEquals("", v.getText(50, 4) + v.getText(52, 4));
        assertTrue(v.getCellFormat(50, 4, 50, 4).isFontBold());
        v.setTopRow(0);
        idle(200);
    }

    @Test
    public void g_everyListenerKindHears() throws Exception {
        // An object added with these arguments; a click 8 px inside the top-left of G3 must then
        // produce an objectValueChanged call after the mark.
        v.addObject((short) 102, 6, 2, 8, 4);
        idle(300);
        events.add("mark4");
        Rectangle r = rect(2, 6);
        click(new Point(r.x + 8, r.y + 8));
        assertTrue(events.subList(events.indexOf("mark4"), events.size()).contains("objectValueChanged"));
        // Eleven listener interfaces were registered in show, and by this point each has received
        // at least one call.
        assertEquals(11, kinds.size());
        assertEquals(kinds, heard);
    }

    @Test
    public void h_entersAnArrayFormulaOverABlock() throws Exception {
        v.setNumber(30, 0, 1); v.setNumber(31, 0, 2); v.setNumber(32, 0, 3);
        v.setTopRow(25);
        idle(200);
        // =a31:a33*2 typed over C31:C33 (':' is Shift+;) and entered with Ctrl+Shift+Enter
        drag(cell(30, 2), cell(32, 2));
        type("=a31");
        key(KeyEvent.VK_SEMICOLON, true);
        type("a33*2");
        robot.keyPress(KeyEvent.VK_CONTROL);
        key(KeyEvent.VK_ENTER, true);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        idle(200);
        String s = "";
        for (int r = 30; r <= 32; r++) s += v.getNumber(r, 2) + " " + v.getFormula(r, 2) + "; ";
        // Every cell of the block holds the same formula, in upper case, with values 1, 2, 3
        // doubled.
        assertEquals("2.0 A31:A33*2; 4.0 A31:A33*2; 6.0 A31:A33*2; ", s);
        v.setTopRow(0);
        idle(200);
    }

    @Test
    public void i_clickInAMergeSelectsAllOfItAndLeavesItMerged() throws Exception {
        // B61:C62 is merged, then the view scrolls so it is on screen.
        v.setSelection(60, 1, 61, 2);
        v.mergeCell();
        v.setTopRow(58);
        idle(200);
        // a click on C62 inside B61:C62 selects the whole merge, as the arrow keys do
        click(cell(61, 2));
        assertEquals("B61:C62 60,1", selection());
        // the next click elsewhere leaves the merge where it was
        click(cell(63, 4));
        assertEquals("E64 63,4", selection());
        // isCellMerge is true for any cell inside the merge.
        assertTrue(v.isCellMerge(61, 2));
        assertFalse(v.isCellMerge(63, 4));
        v.setTopRow(0);
        idle(200);
    }
}
