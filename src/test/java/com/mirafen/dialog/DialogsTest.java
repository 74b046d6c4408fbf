/*
 * Opens each dialog of the package over one View shown in an undecorated 900 by 600 window, reads
 * its controls' current values, changes them as a user would, presses OK or Cancel and checks what
 * reached the View. Controls are private fields, reached by reflection through f and its typed
 * shortcuts t, b, c and p, and changed on the event thread by set. Dialogs are modal, so open and
 * press start them with invokeLater and poll from the test thread until they show or close; ui
 * runs other work on the event thread and rethrows its exceptions. All tests share the static
 * View, mostly working in rows of their own, and some tidy up after themselves.
 */
package com.mirafen.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mirafen.CellFormat;
import com.mirafen.GRObject;
import com.mirafen.TextEntryDialog;
import com.mirafen.View;

/**
 * Each dialog opens over a View in a window, shows the current values and applies a change.
 */
public class DialogsTest {

    /**
     * One temporary folder for the whole class, set as "home" before the View is made.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Set once by show and shared by every test, so a test's changes stay visible to the later
     * ones.
     */
    static View v;
    static JFrame frame;

    /**
     * Like Runnable but allowed to throw checked exceptions, so event-thread code can call the
     * reflective helpers.
     */
    interface Ui { void run() throws Exception; }

    static void ui(final Ui u) throws Exception {
        // The array is a final holder the anonymous Runnable can write to; the caught exception is
        // rethrown on the test thread after invokeAndWait returns.
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            try { u.run(); } catch (Exception e) { ex[0] = e; } } });
        if (ex[0] != null) throw ex[0];
    }

    /**
     * Looks for a declared field of that name from the object's runtime class up through its
     * superclasses, so fields inherited from a base dialog or page are found too.
     */
    static Object f(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field fd = c.getDeclaredField(name);
                fd.setAccessible(true);
                return fd.get(o);
            } catch (NoSuchFieldException e) {
                // Only Object has no superclass, so the search ends there and the last
                // NoSuchFieldException reaches the caller.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static JTextComponent t(Object o, String n) throws Exception { return (JTextComponent) f(o, n); }
    static AbstractButton b(Object o, String n) throws Exception { return (AbstractButton) f(o, n); }
    static JComboBox c(Object o, String n) throws Exception { return (JComboBox) f(o, n); }
    static ColorPalettePanel p(Object o, String n) throws Exception { return (ColorPalettePanel) f(o, n); }

    /** Sets a control of o as a user would: text, combo index or item, box state (null clicks), palette index. */
    static void set(final Object o, final String name, final Object value) throws Exception {
        ui(new Ui() { public void run() throws Exception {
            Object c = f(o, name);
            // Order of checks: text components take the string, combo boxes take a String as an
            // item and an Integer as an index, palettes and scroll bars take an index or value,
            // and any other button is clicked for null (toggling it) or set directly from a
            // Boolean.
            if (c instanceof JTextComponent) ((JTextComponent) c).setText((String) value);
            else if (c instanceof JComboBox && value instanceof String) ((JComboBox) c).setSelectedItem(value);
            else if (c instanceof JComboBox) ((JComboBox) c).setSelectedIndex(((Integer) value).intValue());
            else if (c instanceof ColorPalettePanel) ((ColorPalettePanel) c).setSelectedIndex(((Integer) value).intValue(), true);
            else if (c instanceof javax.swing.JScrollBar) ((javax.swing.JScrollBar) c).setValue(((Integer) value).intValue());
            else if (value == null) ((AbstractButton) c).doClick();
            else ((AbstractButton) c).setSelected(((Boolean) value).booleanValue());
        } });
    }

    @BeforeClass
    public static void show() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        ui(new Ui() { public void run() {
            v = new View();
            frame = new JFrame("dialogs");
            // Undecorated at (0, 0), so the View's screen position is predictable for the Robot
            // clicks in formatSheetAndRenamePrompt.
            frame.setUndecorated(true);
            frame.getContentPane().add(v);
            frame.setBounds(0, 0, 900, 600);
            frame.setVisible(true);
        } });
        // Gives the window time to appear before the first dialog needs an owner on screen.
        Thread.sleep(300);
    }

    static void open(final Dialog d) throws Exception {
        // A modal dialog's setVisible blocks until the dialog closes, so it is started later on
        // the event thread instead of waited for.
        SwingUtilities.invokeLater(new Runnable() { public void run() { d.setVisible(true); } });
        // Polls every 50 ms for up to 60 times, about 3 seconds.
        for (int i = 0; i < 60 && !d.isShowing(); i++) Thread.sleep(50);
        assertTrue(d.isShowing());
        // Each dialog must be owned by the window that holds the View.
        assertEquals(frame, d.getOwner());
        // Lets the dialog's pending events, such as its first layout, finish before its controls
        // are read.
        ui(new Ui() { public void run() { } });
    }

    static void press(final AbstractButton button, Dialog d) throws Exception {
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
        // The click runs later on the event thread; the loop waits up to about 3 seconds for the
        // dialog to close, and the assertion names the dialog that stayed open.
        for (int i = 0; i < 60 && d.isShowing(); i++) Thread.sleep(50);
        assertFalse(d.getClass().getSimpleName() + " closed", d.isShowing());
    }

    static Component tab(Object dlg, final int i) throws Exception {
        // FormatObjectDlg keeps its pages in a field named "pageSet", the other dialogs in "tabs";
        // the page is selected before it is returned so it is the one showing.
        final JTabbedPane tabs = (JTabbedPane) f(dlg, dlg instanceof FormatObjectDlg ? "pageSet" : "tabs");
        ui(new Ui() { public void run() { tabs.setSelectedIndex(i); } });
        return tabs.getComponentAt(i);
    }

    /** The first showing window of class k, other than a BaseDialog, within 3 s. */
    static Window shown(Class k) throws Exception {
        // Sleeps 50 ms after each pass over the windows, up to 60 passes, and returns null when
        // nothing matched.
        for (int n = 0; n < 60; n++, Thread.sleep(50)) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (k.isInstance(ws[i]) && ws[i].isShowing() && !(ws[i] instanceof BaseDialog)) return ws[i];
        }
        return null;
    }

    /** The text of the message box that the dialog raised; closes the box. */
    static String message() throws Exception {
        // Assumes a message box is showing; a null from shown would fail this line.
        final JDialog box = (JDialog) shown(JDialog.class);
        String s = label(box.getContentPane());
        ui(new Ui() { public void run() { box.dispose(); } });
        return s;
    }

    static String label(Container c) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // JLabel is checked before Container because a JLabel is itself a Container; the
            // search is depth first and skips labels with empty text.
            String s = cs[i] instanceof JLabel ? ((JLabel) cs[i]).getText() : cs[i] instanceof Container ? label((Container) cs[i]) : null;
            if (s != null && s.length() > 0) return s;
        }
        return null;
    }

    @Test
    public void formatCellsShowsAndAppliesTheCellFormat() throws Exception {
        // A1 is given 3.5, bold, alignment 2, number format "0.00" and fill pattern 1 with palette
        // colour 5, so each page has a known value to show.
        v.setNumber(0, 0, 3.5);
        v.setSelection(0, 0, 0, 0);
        CellFormat c = v.getCellFormat();
        c.setFontBold(true); c.setHorizontalAlignment((short) 2); c.setNumberFormat("0.00");
        c.setPattern((short) 1); c.setPatternFG(v.getPaletteEntry(5));
        v.setCellFormat(c);
        final FormatCellsDlg d = new FormatCellsDlg(v);
        open(d);
        assertEquals("0.00", t(tab(d, 0), "codeField").getText());
        assertEquals(2, c(tab(d, 1), "horizontalCombo").getSelectedIndex());
        final Component font = tab(d, 2);
        // Style index 1 is expected for a bold font; index 2 below must give italic without bold.
        assertEquals(1, c(font, "styleCombo").getSelectedIndex());
        assertEquals(5, p(tab(d, 4), "palette").getSelectedIndex());
        set(font, "styleCombo", 2);
        set(font, "sizeCombo", "18");
        final Component borders = tab(d, 3);
        // Box index 3 of the borders page is the bottom one, as the bottom-border check after OK
        // shows.
        final JCheckBox bottom = ((JCheckBox[]) f(borders, "borderBoxes"))[3];
        ui(new Ui() { public void run() { bottom.setSelected(true); } });
        set(borders, "styleCombo", 5);
        press(d.okButton, d);
        c = v.getCellFormat();
        assertTrue(c.isFontItalic() && !c.isFontBold());
        // Font sizes are stored at 20 per point, so 18 becomes 360, as 14 becomes 280 in the Font
        // dialog test.
        assertEquals(360, c.getFontSize());
        // Only the bottom border gets style 5; top, left and right stay 0.
        assertEquals("0 0 0 5", c.getTopBorder() + " " + c.getLeftBorder() + " " + c.getRightBorder() + " " + c.getBottomBorder());
        assertEquals(1, c.getPattern());
        // Changing the format must not touch the cell's value.
        assertEquals(3.5, v.getNumber(0, 0), 0);
    }

    @Test
    public void formatCellsSinglePagesLayOutAndApplyAFillColour() throws Exception {
        // A45, row 40, is a cell no other test formats, so the fill check at the end sees only
        // this test's change.
        v.setSelection(40, 0, 40, 0);
        // the designer's Alignment, Font, Borders, Fill and Validation pages, each opened alone
        int[] masks = { 0x02, 0x04, 0x08, 0x10, 0x40 };
        for (int k = 0; k < masks.length; k++) {
            final FormatCellsDlg d = new FormatCellsDlg(v, masks[k]);
            open(d);
            // Waits, then flushes the event queue, so the preview's size is read after the page is
            // laid out.
            Thread.sleep(300);
            ui(new Ui() { public void run() { } });
            View preview = (View) f(d, "previewView");
            assertTrue("preview of " + masks[k], preview.getWidth() > 100 && preview.getHeight() > 30);
            // On these pages the first tab holds a palette that must be laid out at its preferred
            // size; the Alignment and Validation pages have no such palette.
            if (masks[k] != 0x02 && masks[k] != 0x40) {
                ColorPalettePanel palette = p(tab(d, 0), "palette");
                assertEquals("palette of " + masks[k], palette.getPreferredSize(), palette.getSize());
            }
            // Only the Fill page's palette is set to index 10 and confirmed with OK; every other
            // page is cancelled.
            if (masks[k] == 0x10) set(tab(d, 0), "palette", 10);
            press(masks[k] == 0x10 ? d.okButton : d.cancelButton, d);
        }
        // Fill pattern 1 with palette entry 10 as its colour must come from the Fill page alone.
        CellFormat c = v.getCellFormat();
        assertEquals(1, c.getPattern());
        assertEquals(v.getPaletteEntry(10), new Color(c.getPatternFG()));
    }

    @Test
    public void formatSheetAndRenamePrompt() throws Exception {
        v.setSheetName(0, "First");
        final boolean enterDown = v.isEnterMovesDown();
        // Pages are read in tab order: general, view, edit, selection and colour.
        final FormatSheetDlg d = new FormatSheetDlg(v, 0x1F);
        open(d);
        final Component general = tab(d, 0);
        assertEquals("First", t(general, "sheetNameField").getText());
        final Component view = tab(d, 1);
        assertTrue(b(view, "showGridLinesBox").isSelected());
        final Component edit = tab(d, 2);
        final Component sel = tab(d, 3);
        final Component color = tab(d, 4);
        set(general, "sheetNameField", "Renamed");
        set(view, "showGridLinesBox", null);
        set(view, "viewScaleField", "150");
        // Box index 4 of the edit page toggles whether Enter moves down; the check after OK
        // expects the opposite of the starting value.
        final JCheckBox enter = ((JCheckBox[]) f(edit, "boxes"))[4];
        ui(new Ui() { public void run() { enter.doClick(); } });
        set(sel, "showSelectionsCombo", 1);
        set(color, "backColorPalette", 10);
        press(d.okButton, d);
        assertEquals("Renamed", v.getSheetName(0));
        assertFalse(v.isShowGridLines());
        assertEquals(150, v.getViewScale());
        assertEquals(!enterDown, v.isEnterMovesDown());
        assertEquals(1, v.getShowSelections());
        assertEquals(v.getPaletteEntry(10), v.getBackColor());

        // double-clicking the sheet tab asks for the new name
        v.setShowTabs((short) 1); v.setViewScale(100);
        // Waits and flushes so the sheet tabs are painted at the new settings before the Robot
        // clicks.
        Thread.sleep(300);
        ui(new Ui() { public void run() { } });
        Point o = v.getLocationOnScreen();
        Robot r = new Robot();
        // 60 pixels in and 9 above the View's bottom edge is where the test expects the first
        // sheet tab, given the tabs shown and the scale at 100.
        r.mouseMove(o.x + 60, o.y + v.getHeight() - 9);
        Thread.sleep(100);
        // Two clicks 30 ms apart make a double click on the tab.
        for (int i = 0; i < 2; i++) {
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(30);
        }
        TextEntryDialog prompt = (TextEntryDialog) shown(TextEntryDialog.class);
        assertNotNull("rename prompt", prompt);
        final JTextComponent in = t(prompt, "inputField");
        // The prompt starts with the sheet's current name.
        assertEquals("Renamed", in.getText());
        ui(new Ui() { public void run() { in.setText("Third"); } });
        press((AbstractButton) f(prompt, "okButton"), prompt);
        Thread.sleep(200);
        // The short wait lets the rename reach the View after the prompt closes.
        assertEquals("Third", v.getSheetName(0));
    }

    @Test
    public void optionsShowAndApply() throws Exception {
        final boolean bar = v.isShowEditBar();
        final OptionsDlg d = new OptionsDlg(v, 15);
        open(d);
        final Component general = tab(d, 0);
        // The Show Tabs combo's index matches the View's getShowTabs value.
        assertEquals(v.getShowTabs(), c(general, "showTabsCombo").getSelectedIndex());
        final Component calc = tab(d, 1);
        assertEquals("" + v.getIterationMax(), t(calc, "maxIterationsField").getText());
        // Pages 0, 1 and 3 are used: general, calculation and palette.
        final Component palette = tab(d, 3);
        set(general, "showTabsCombo", 2);
        set(general, "editBarCheck", null);
        set(calc, "iterationCheck", null);
        set(calc, "maxIterationsField", "55");
        set(calc, "maxChangeField", "0.5");
        set(palette, "colorPanel", 3);
        set(palette, "redSlider", 17);
        press(d.okButton, d);
        assertEquals(2, v.getShowTabs());
        assertEquals(!bar, v.isShowEditBar());
        assertEquals(55, v.getIterationMax());
        assertEquals(0.5, v.getIterationMaxChange(), 0);
        // Choosing palette entry 3 and moving the red slider to 17 must change that entry's red
        // component after OK.
        assertEquals(17, v.getPaletteEntry(3).getRed());
    }

    @Test
    public void formatObjectShowsAndAppliesColours() throws Exception {
        final GRObject[] o = new GRObject[1];
        o[0] = v.addObject((short) 3, 1, 1, 3, 4);
        o[0].setPattern((short) 1);
        o[0].setPatternFG(v.getPaletteEntry(5).getRGB());
        o[0].setLineColor(v.getPaletteEntry(2).getRGB());
        // Selecting the object makes it the target of FormatObjectDlg.
        v.setSelection(o[0]);
        final FormatObjectDlg d = new FormatObjectDlg(v, 0x1F);
        open(d);
        final Component fill = tab(d, 0);
        // The fill and line pages show the object's colours as indexes 5 and 2 of the View's
        // palette.
        assertEquals(5, p(fill, "colorPalette").getSelectedIndex());
        final Component line = tab(d, 1);
        assertEquals(2, p(line, "colorPalette").getSelectedIndex());
        set(fill, "colorPalette", 7);
        set(line, "colorPalette", 4);
        press(d.okButton, d);
        assertEquals(v.getPaletteEntry(7), new Color(o[0].getPatternFG()));
        assertEquals(v.getPaletteEntry(4), new Color(o[0].getLineColor()));
        // Removing the object and selecting A1 again leaves the shared View with a cell selection
        // for the other tests.
        v.removeObject(o[0]); v.setSelection(0, 0, 0, 0);
    }

    @Test
    public void findReplaceGoToInsertDelete() throws Exception {
        v.setText(20, 0, "alpha");
        v.setText(21, 0, "beta");
        v.setText(24, 2, "beta two");
        // The search starts from A21, which holds "alpha".
        v.setSelection(20, 0, 20, 0);
        final FindReplaceDlg fd = new FindReplaceDlg(v, (short) 0);
        open(fd);
        set(fd, "searchField", "beta"); set(fd, "findButton", null);
        // The first Find moves to A22, the first "beta" after A21; the second moves on to C25,
        // which holds "beta two".
        assertEquals("21,0", v.getRow() + "," + v.getCol());
        set(fd, "findButton", null);
        assertEquals("24,2", v.getRow() + "," + v.getCol());
        // The confirm button closes the Find dialog.
        press(b(fd, "confirmButton"), fd);
        // The same dialog class opened with 1 instead of 0 is the Replace form.
        final FindReplaceDlg rd = new FindReplaceDlg(v, (short) 1);
        open(rd);
        set(rd, "searchField", "beta");
        set(rd, "replaceField", "gamma");
        set(rd, "replaceAllButton", null);
        // Replace All replaces "beta" inside longer text too, giving "gamma two".
        assertEquals("gamma gamma two", v.getText(21, 0) + " " + v.getText(24, 2));
        press(b(rd, "confirmButton"), rd);

        v.setSelection(5, 1, 6, 2);
        final GotoDlg g = new GotoDlg(v);
        open(g);
        // The dialog shows the current selection: rows 5 to 6 and columns 1 to 2 read as B6:C7.
        assertEquals("B6:C7", t(g, "cellField").getText());
        set(g, "cellField", "D7");
        press(g.okButton, g);
        // D7 is row index 6, column index 3.
        assertEquals("6,3", v.getRow() + "," + v.getCol());

        v.setSelection(20, 0, 20, 0);
        final InsertDlg ins = new InsertDlg(v);
        open(ins);
        set(ins, "shiftDown", Boolean.TRUE);
        press(ins.okButton, ins);
        // Inserting with cells shifted down at A21 empties it and moves "alpha" and "gamma" one
        // row down.
        assertEquals("|alpha|gamma", v.getText(20, 0) + "|" + v.getText(21, 0) + "|" + v.getText(22, 0));
        final DeleteDlg del = new DeleteDlg(v);
        open(del);
        set(del, "entireRowBox", Boolean.TRUE);
        // Deleting the entire row 21, now empty, moves "alpha" back to A21 and everything below up
        // by one row.
        press(del.okButton, del);
        // the whole row goes: C25 moves up to C24
        assertEquals("alpha|gamma two|", v.getText(20, 0) + "|" + v.getText(23, 2) + "|" + v.getText(24, 2));
    }

    @Test
    public void clearAndPasteSpecial() throws Exception {
        String[] clearBoxes = { "clearAllBox", "middleOptionBox", "lastOptionBox" };
        for (int k = 0; k < 3; k++) {
            // Each pass gives one cell of row 31 the value 5 and bold, then clears it with a
            // different box.
            v.setNumber(30, k, 5); v.setSelection(30, k, 30, k);
            CellFormat c = v.getCellFormat(); c.setFontBold(true); v.setCellFormat(c);
            final ClearDlg d = new ClearDlg(v);
            open(d);
            set(d, clearBoxes[k], Boolean.TRUE);
            press(d.okButton, d);
        }
        // labels: Values, Formats, All
        assertEquals("|5|", v.getText(30, 0) + "|" + v.getText(30, 1) + "|" + v.getText(30, 2));
        // Column A lost its value but kept bold, column B kept 5 but lost bold, and column C lost
        // both.
        assertEquals("true false false", v.getCellFormat(30, 0, 30, 0).isFontBold() + " " + v.getCellFormat(30, 1, 30, 1).isFontBold()
                + " " + v.getCellFormat(30, 2, 30, 2).isFontBold());

        // A33 holds =A32+1, which is 3, and is made italic before it is copied.
        v.setNumber(31, 0, 2); v.setFormula(32, 0, "A32+1"); v.setSelection(32, 0, 32, 0);
        CellFormat c = v.getCellFormat(); c.setFontItalic(true); v.setCellFormat(c); v.editCopy();
        v.setSelection(32, 3, 32, 3);
        final PasteSpecialDlg d = new PasteSpecialDlg(v);
        open(d);
        set(d, "formulasBox", null);
        press(d.okButton, d);
        // Pasted into D33 with the formulas box clicked, the cell gets the value 3 with no formula
        // and no italic.
        assertEquals("3 '' false", v.getText(32, 3) + " '" + v.getFormula(32, 3) + "' " + v.getCellFormat().isFontItalic());
    }

    @Test
    public void namesFontAndSizes() throws Exception {
        v.setDefinedName("Things", "$A$1:$A$2");
        final DefinedNameDlg d = new DefinedNameDlg(v);
        open(d);
        final JList list = (JList) f(d, "definedNameList");
        // Selecting the list's first entry fills the name and refers-to fields.
        ui(new Ui() { public void run() throws Exception { list.setSelectedIndex(0); } });
        assertEquals("Things", t(d, "nameField").getText());
        assertTrue(t(d, "refersToArea").getText().endsWith("$A$1:$A$2"));
        set(d, "deleteButton", null);
        set(d, "nameField", "Other");
        set(d, "refersToArea", "$B$2");
        press(d.okButton, d);
        // The new name is read at the index equal to the name count after the old one was deleted.
        assertEquals("Other", v.getDefinedName(v.getDefinedNameCount()));
        assertTrue(v.getDefinedName("Other").endsWith("$B$2"));

        final FontDlg fd = new FontDlg(v);
        open(fd);
        // The size box shows the default font size in points, the stored value divided by 20.
        assertEquals("" + v.getDefaultFontSize() / 20, c(fd, "sizeBox").getSelectedItem());
        set(fd, "sizeBox", "14");
        press(fd.okButton, fd);
        assertEquals(280, v.getDefaultFontSize());

        // Row height 720 shows as "0.5", so one unit here is 1440.
        v.setSelection(1, 1, 1, 1); v.setRowHeight(1, 720);
        final RowHeightDlg rh = new RowHeightDlg(v);
        open(rh);
        assertEquals("0.5", t(rh, "heightField").getText());
        set(rh, "heightField", "1");
        press(rh.okButton, rh);
        // "1" is stored as 1440.
        assertEquals(1440, v.getRowHeight(1));

        v.setDefaultRowHeight(360);
        final DefRowHeightDlg dr = new DefRowHeightDlg(v);
        open(dr);
        // 360 shows as "0.25" on the same scale of 1440 per unit.
        assertEquals("0.25", t(dr, "heightField").getText());
        set(dr, "heightField", "0.5");
        press(dr.okButton, dr);
        // Entering a default row height also turns the automatic default height off.
        assertEquals(720, v.getDefaultRowHeight());
        assertFalse(v.isDefaultRowHeightAutomatic());

        // 2688 shows as "10.5", so one unit here is 256.
        v.setColWidth(1, 2688);
        final ColWidthDlg cw = new ColWidthDlg(v);
        open(cw);
        assertEquals("10.5", t(cw, "widthField").getText());
        set(cw, "unitCombo", 0); set(cw, "widthField", "abc");
        // invokeLater, because the invalid entry raises a modal message box instead of closing the
        // dialog.
        SwingUtilities.invokeLater(new Runnable() { public void run() { cw.okButton.doClick(); } });
        assertEquals("You have entered an invalid number format.", message());
        // After the message the width dialog stays open for another try.
        assertTrue(cw.isShowing());
        set(cw, "widthField", "10");
        press(cw.okButton, cw);
        // "10" in unit 0 is stored as 2560, ten times 256.
        assertEquals(2560, v.getColWidth(1));

        final DefColWidthDlg dc = new DefColWidthDlg(v);
        open(dc);
        set(dc, "unitCombo", 2); set(dc, "widthField", "1");
        press(dc.okButton, dc);
        // In unit index 2 a width of "1" is stored as 1440.
        assertEquals(1440, v.getDefaultColWidth());
    }

    @Test
    public void pageSetupShowsAndApplies() throws Exception {
        // A known header and a top margin of 1.0 give the header and margin pages values to show.
        v.setPrintHeader("Head &P"); v.setPrintTopMargin(1.0);
        final PageSetupDlg d = new PageSetupDlg(v);
        open(d);
        final Component sheet = tab(d, 0);
        final JCheckBox[] boxes = (JCheckBox[]) f(sheet, "checkBoxes");
        assertEquals(v.isPrintGridLines(), boxes[0].isSelected());
        assertEquals("100", ((JTextComponent[]) f(sheet, "scaleFields"))[2].getText());
        final Component margins = tab(d, 1);
        final JTextComponent[] mf = (JTextComponent[]) f(margins, "marginFields");
        // Margin unit index 1 shows the top margin 1.0 as "1.0".
        assertEquals("1 1.0", c(margins, "unitCombo").getSelectedIndex() + " " + mf[0].getText());
        final Component hf = tab(d, 2);
        assertEquals("Head &P", t(hf, "headerArea").getText());
        // Toggles the first sheet box (print grid lines), sets scale field 2 to 80 and the top
        // margin field to 2 in one event-thread task.
        ui(new Ui() { public void run() throws Exception {
            boxes[0].doClick(); ((JTextComponent[]) f(sheet, "scaleFields"))[2].setText("80"); mf[0].setText("2"); } });
        set(hf, "footerArea", "Foot");
        boolean grid = v.isPrintGridLines();
        press(d.okButton, d);
        assertEquals(!grid, v.isPrintGridLines());
        assertEquals(80, v.getPrintScale());
        assertEquals(2.0, v.getPrintTopMargin(), 1e-9);
        assertEquals("Foot", v.getPrintFooter());
    }

    @Test
    public void sizeDialogsTakeTheirOwnValueInACommaLocale() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        // A German default locale formats decimals with a comma.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            v.setSelection(2, 2, 2, 2); v.setColWidthUnits((short) 0);
            v.setColWidth(2, 2688); v.setRowHeight(2, 720);
            final ColWidthDlg cw = new ColWidthDlg(v);
            open(cw);
            // 2688 shows as "10,5" in this locale.
            assertEquals("10,5", t(cw, "widthField").getText());
            press(cw.okButton, cw);
            // OK with the field untouched must keep exactly 2688, so the dialog reads back its own
            // comma-formatted text.
            assertEquals(2688, v.getColWidth(2));
            final RowHeightDlg rh = new RowHeightDlg(v);
            open(rh);
            assertTrue(t(rh, "heightField").getText().indexOf(',') > 0);
            press(rh.okButton, rh);
            assertEquals(720, v.getRowHeight(2));
        } finally {
            // The default locale is put back even when an assertion fails, since the other tests
            // expect decimal points.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void formatSheetWithAnEmptyScaleChangesNothing() throws Exception {
        final boolean grid = v.isShowGridLines();
        final FormatSheetDlg d = new FormatSheetDlg(v, 0x1F);
        open(d);
        final Component view = tab(d, 1);
        set(view, "showGridLinesBox", null);
        set(view, "viewScaleField", "");
        // With an empty scale, OK raises a message box instead of closing.
        SwingUtilities.invokeLater(new Runnable() { public void run() { d.okButton.doClick(); } });
        assertNotNull(message());
        // Because OK failed, the grid-lines toggle made before it is not applied.
        assertEquals(grid, v.isShowGridLines());
        // Cancel closes the dialog, leaving the View as it was.
        press(d.cancelButton, d);
    }
}
