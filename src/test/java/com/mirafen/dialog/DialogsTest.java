package com.mirafen.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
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

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static View v;
    static JFrame frame;

    interface Ui { void run() throws Exception; }

    static void ui(final Ui u) throws Exception {
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            try { u.run(); } catch (Exception e) { ex[0] = e; } } });
        if (ex[0] != null) throw ex[0];
    }

    static Object f(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field fd = c.getDeclaredField(name);
                fd.setAccessible(true);
                return fd.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static JTextComponent t(Object o, String n) throws Exception { return (JTextComponent) f(o, n); }
    static AbstractButton b(Object o, String n) throws Exception { return (AbstractButton) f(o, n); }
    static JComboBox c(Object o, String n) throws Exception { return (JComboBox) f(o, n); }
    static ColorPalettePanel p(Object o, String n) throws Exception { return (ColorPalettePanel) f(o, n); }

    @BeforeClass
    public static void show() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        ui(new Ui() { public void run() {
            v = new View();
            frame = new JFrame("dialogs");
            frame.setUndecorated(true);
            frame.getContentPane().add(v);
            frame.setBounds(0, 0, 900, 600);
            frame.setVisible(true);
        } });
        Thread.sleep(300);
    }

    static void open(final Dialog d) throws Exception {
        SwingUtilities.invokeLater(new Runnable() { public void run() { d.setVisible(true); } });
        for (int i = 0; i < 60 && !d.isShowing(); i++) Thread.sleep(50);
        assertTrue(d.isShowing());
        assertEquals(frame, d.getOwner());
        ui(new Ui() { public void run() { } });
    }

    static void press(final AbstractButton button, Dialog d) throws Exception {
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
        for (int i = 0; i < 60 && d.isShowing(); i++) Thread.sleep(50);
        assertFalse(d.getClass().getSimpleName() + " closed", d.isShowing());
    }

    static Component tab(Object dlg, final int i) throws Exception {
        final JTabbedPane tabs = (JTabbedPane) f(dlg, dlg instanceof FormatObjectDlg ? "pageSet" : "tabs");
        ui(new Ui() { public void run() { tabs.setSelectedIndex(i); } });
        return tabs.getComponentAt(i);
    }

    /** The text of the message box that the dialog raised; closes the box. */
    static String message() throws Exception {
        for (int k = 0; k < 60; k++) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (ws[i] instanceof JDialog && ws[i].isShowing() && !(ws[i] instanceof BaseDialog)) {
                    final JDialog box = (JDialog) ws[i];
                    String s = label(box.getContentPane());
                    ui(new Ui() { public void run() { box.dispose(); } });
                    return s;
                }
            Thread.sleep(50);
        }
        return null;
    }

    static String label(Container c) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            String s = cs[i] instanceof JLabel ? ((JLabel) cs[i]).getText() : cs[i] instanceof Container ? label((Container) cs[i]) : null;
            if (s != null && s.length() > 0) return s;
        }
        return null;
    }

    @Test
    public void formatCellsShowsAndAppliesTheCellFormat() throws Exception {
        ui(new Ui() { public void run() throws Exception {
            v.setNumber(0, 0, 3.5);
            v.setSelection(0, 0, 0, 0);
            CellFormat c = v.getCellFormat();
            c.setFontBold(true); c.setHorizontalAlignment((short) 2); c.setNumberFormat("0.00");
            c.setPattern((short) 1); c.setPatternFG(v.getPaletteEntry(5));
            v.setCellFormat(c);
        } });
        final FormatCellsDlg d = new FormatCellsDlg(v);
        open(d);
        assertEquals("0.00", t(tab(d, 0), "codeField").getText());
        assertEquals(2, c(tab(d, 1), "horizontalCombo").getSelectedIndex());
        final Component font = tab(d, 2);
        assertEquals(1, c(font, "styleCombo").getSelectedIndex());
        assertEquals(5, p(tab(d, 4), "palette").getSelectedIndex());
        ui(new Ui() { public void run() throws Exception {
            c(font, "styleCombo").setSelectedIndex(2);
            c(font, "sizeCombo").setSelectedItem("18");
        } });
        final Component borders = tab(d, 3);
        ui(new Ui() { public void run() throws Exception {
            JCheckBox[] boxes = (JCheckBox[]) f(borders, "borderBoxes");
            boxes[3].setSelected(true);
            c(borders, "styleCombo").setSelectedIndex(5);
        } });
        press(d.okButton, d);
        CellFormat c = v.getCellFormat();
        assertTrue(c.isFontItalic() && !c.isFontBold());
        assertEquals(360, c.getFontSize());
        assertEquals("0 0 0 5", c.getTopBorder() + " " + c.getLeftBorder() + " " + c.getRightBorder() + " " + c.getBottomBorder());
        assertEquals(1, c.getPattern());
        assertEquals(3.5, v.getNumber(0, 0), 0);
    }

    @Test
    public void formatSheetAndRenamePrompt() throws Exception {
        ui(new Ui() { public void run() throws Exception { v.setSheetName(0, "First"); } });
        final boolean enterDown = v.isEnterMovesDown();
        final FormatSheetDlg d = new FormatSheetDlg(v, 0x1F);
        open(d);
        final Component general = tab(d, 0);
        assertEquals("First", t(general, "sheetNameField").getText());
        final Component view = tab(d, 1);
        assertTrue(b(view, "showGridLinesBox").isSelected());
        final Component edit = tab(d, 2);
        final Component sel = tab(d, 3);
        final Component color = tab(d, 4);
        ui(new Ui() { public void run() throws Exception {
            t(general, "sheetNameField").setText("Renamed");
            b(view, "showGridLinesBox").doClick();
            t(view, "viewScaleField").setText("150");
            ((JCheckBox[]) f(edit, "boxes"))[4].doClick();
            c(sel, "showSelectionsCombo").setSelectedIndex(1);
            p(color, "backColorPalette").setSelectedIndex(10, true);
        } });
        press(d.okButton, d);
        assertEquals("Renamed", v.getSheetName(0));
        assertFalse(v.isShowGridLines());
        assertEquals(150, v.getViewScale());
        assertEquals(!enterDown, v.isEnterMovesDown());
        assertEquals(1, v.getShowSelections());
        assertEquals(v.getPaletteEntry(10), v.getBackColor());

        // double-clicking the sheet tab asks for the new name
        ui(new Ui() { public void run() throws Exception { v.setShowTabs((short) 1); v.setViewScale(100); } });
        Thread.sleep(300);
        Point o = v.getLocationOnScreen();
        Robot r = new Robot();
        r.mouseMove(o.x + 60, o.y + v.getHeight() - 9);
        for (int i = 0; i < 2; i++) {
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        TextEntryDialog prompt = null;
        for (int k = 0; k < 60 && prompt == null; k++) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (ws[i] instanceof TextEntryDialog && ws[i].isShowing()) prompt = (TextEntryDialog) ws[i];
            Thread.sleep(50);
        }
        assertNotNull("rename prompt", prompt);
        final JTextComponent in = t(prompt, "inputField");
        assertEquals("Renamed", in.getText());
        ui(new Ui() { public void run() { in.setText("Third"); } });
        press((AbstractButton) f(prompt, "okButton"), prompt);
        Thread.sleep(200);
        assertEquals("Third", v.getSheetName(0));
    }

    @Test
    public void optionsShowAndApply() throws Exception {
        final boolean bar = v.isShowEditBar();
        final OptionsDlg d = new OptionsDlg(v, 15);
        open(d);
        final Component general = tab(d, 0);
        assertEquals(v.getShowTabs(), c(general, "showTabsCombo").getSelectedIndex());
        final Component calc = tab(d, 1);
        assertEquals("" + v.getIterationMax(), t(calc, "maxIterationsField").getText());
        final Component palette = tab(d, 3);
        ui(new Ui() { public void run() throws Exception {
            c(general, "showTabsCombo").setSelectedIndex(2);
            b(general, "editBarCheck").doClick();
            b(calc, "iterationCheck").doClick();
            t(calc, "maxIterationsField").setText("55");
            t(calc, "maxChangeField").setText("0.5");
            p(palette, "colorPanel").setSelectedIndex(3, true);
            ((javax.swing.JScrollBar) f(palette, "redSlider")).setValue(17);
        } });
        press(d.okButton, d);
        assertEquals(2, v.getShowTabs());
        assertEquals(!bar, v.isShowEditBar());
        assertEquals(55, v.getIterationMax());
        assertEquals(0.5, v.getIterationMaxChange(), 0);
        assertEquals(17, v.getPaletteEntry(3).getRed());
    }

    @Test
    public void formatObjectShowsAndAppliesColours() throws Exception {
        final GRObject[] o = new GRObject[1];
        ui(new Ui() { public void run() throws Exception {
            o[0] = v.addObject((short) 3, 1, 1, 3, 4);
            o[0].setPattern((short) 1);
            o[0].setPatternFG(v.getPaletteEntry(5).getRGB());
            o[0].setLineColor(v.getPaletteEntry(2).getRGB());
            v.setSelection(o[0]);
        } });
        final FormatObjectDlg d = new FormatObjectDlg(v, 0x1F);
        open(d);
        final Component fill = tab(d, 0);
        assertEquals(5, p(fill, "colorPalette").getSelectedIndex());
        final Component line = tab(d, 1);
        assertEquals(2, p(line, "colorPalette").getSelectedIndex());
        ui(new Ui() { public void run() throws Exception {
            p(fill, "colorPalette").setSelectedIndex(7, true);
            p(line, "colorPalette").setSelectedIndex(4, true);
        } });
        press(d.okButton, d);
        assertEquals(v.getPaletteEntry(7), new Color(o[0].getPatternFG()));
        assertEquals(v.getPaletteEntry(4), new Color(o[0].getLineColor()));
        ui(new Ui() { public void run() throws Exception { v.removeObject(o[0]); v.setSelection(0, 0, 0, 0); } });
    }

    @Test
    public void findReplaceGoToInsertDelete() throws Exception {
        ui(new Ui() { public void run() throws Exception {
            v.setText(20, 0, "alpha"); v.setText(21, 0, "beta"); v.setText(24, 2, "beta two"); v.setSelection(20, 0, 20, 0);
        } });
        final FindReplaceDlg fd = new FindReplaceDlg(v, (short) 0);
        open(fd);
        ui(new Ui() { public void run() throws Exception { t(fd, "searchField").setText("beta"); b(fd, "findButton").doClick(); } });
        assertEquals("21,0", v.getRow() + "," + v.getCol());
        ui(new Ui() { public void run() throws Exception { b(fd, "findButton").doClick(); } });
        assertEquals("24,2", v.getRow() + "," + v.getCol());
        press(b(fd, "confirmButton"), fd);
        final FindReplaceDlg rd = new FindReplaceDlg(v, (short) 1);
        open(rd);
        ui(new Ui() { public void run() throws Exception {
            t(rd, "searchField").setText("beta"); t(rd, "replaceField").setText("gamma"); b(rd, "replaceAllButton").doClick();
        } });
        assertEquals("gamma gamma two", v.getText(21, 0) + " " + v.getText(24, 2));
        press(b(rd, "confirmButton"), rd);

        ui(new Ui() { public void run() throws Exception { v.setSelection(5, 1, 6, 2); } });
        final GotoDlg g = new GotoDlg(v);
        open(g);
        assertEquals("B6:C7", t(g, "cellField").getText());
        ui(new Ui() { public void run() throws Exception { t(g, "cellField").setText("D7"); } });
        press(g.okButton, g);
        assertEquals("6,3", v.getRow() + "," + v.getCol());

        ui(new Ui() { public void run() throws Exception { v.setSelection(20, 0, 20, 0); } });
        final InsertDlg ins = new InsertDlg(v);
        open(ins);
        ui(new Ui() { public void run() throws Exception { b(ins, "shiftDown").setSelected(true); } });
        press(ins.okButton, ins);
        assertEquals("|alpha|gamma", v.getText(20, 0) + "|" + v.getText(21, 0) + "|" + v.getText(22, 0));
        final DeleteDlg del = new DeleteDlg(v);
        open(del);
        ui(new Ui() { public void run() throws Exception { b(del, "entireRowBox").setSelected(true); } });
        press(del.okButton, del);
        // the whole row goes: C25 moves up to C24
        assertEquals("alpha|gamma two|", v.getText(20, 0) + "|" + v.getText(23, 2) + "|" + v.getText(24, 2));
    }

    @Test
    public void clearAndPasteSpecial() throws Exception {
        String[] clearBoxes = { "clearAllBox", "middleOptionBox", "lastOptionBox" };
        for (int k = 0; k < 3; k++) {
            final int col = k;
            ui(new Ui() { public void run() throws Exception {
                v.setNumber(30, col, 5); v.setSelection(30, col, 30, col);
                CellFormat c = v.getCellFormat(); c.setFontBold(true); v.setCellFormat(c);
            } });
            final ClearDlg d = new ClearDlg(v);
            open(d);
            final String box = clearBoxes[k];
            ui(new Ui() { public void run() throws Exception { b(d, box).setSelected(true); } });
            press(d.okButton, d);
        }
        // labels: Values, Formats, All
        assertEquals("|5|", v.getText(30, 0) + "|" + v.getText(30, 1) + "|" + v.getText(30, 2));
        assertEquals("true false false", v.getCellFormat(30, 0, 30, 0).isFontBold() + " " + v.getCellFormat(30, 1, 30, 1).isFontBold()
                + " " + v.getCellFormat(30, 2, 30, 2).isFontBold());

        ui(new Ui() { public void run() throws Exception {
            v.setNumber(31, 0, 2); v.setFormula(32, 0, "A32+1"); v.setSelection(32, 0, 32, 0);
            CellFormat c = v.getCellFormat(); c.setFontItalic(true); v.setCellFormat(c); v.editCopy();
            v.setSelection(32, 3, 32, 3);
        } });
        final PasteSpecialDlg d = new PasteSpecialDlg(v);
        open(d);
        ui(new Ui() { public void run() throws Exception { b(d, "formulasBox").doClick(); } });
        assertEquals("Values", b(d, "formulasBox").getText());
        press(d.okButton, d);
        assertEquals("3 '' false", v.getText(32, 3) + " '" + v.getFormula(32, 3) + "' " + v.getCellFormat().isFontItalic());
    }

    @Test
    public void namesFontAndSizes() throws Exception {
        ui(new Ui() { public void run() throws Exception { v.setDefinedName("Things", "$A$1:$A$2"); } });
        final DefinedNameDlg d = new DefinedNameDlg(v);
        open(d);
        final JList list = (JList) f(d, "definedNameList");
        ui(new Ui() { public void run() throws Exception { list.setSelectedIndex(0); } });
        assertEquals("Things", t(d, "nameField").getText());
        assertTrue(t(d, "refersToArea").getText().endsWith("$A$1:$A$2"));
        ui(new Ui() { public void run() throws Exception {
            b(d, "deleteButton").doClick();
            t(d, "nameField").setText("Other"); t(d, "refersToArea").setText("$B$2");
        } });
        press(d.okButton, d);
        assertEquals("Other", v.getDefinedName(v.getDefinedNameCount()));
        assertTrue(v.getDefinedName("Other").endsWith("$B$2"));

        final FontDlg fd = new FontDlg(v);
        open(fd);
        assertEquals("" + v.getDefaultFontSize() / 20, c(fd, "sizeBox").getSelectedItem());
        ui(new Ui() { public void run() throws Exception { c(fd, "sizeBox").setSelectedItem("14"); } });
        press(fd.okButton, fd);
        assertEquals(280, v.getDefaultFontSize());

        ui(new Ui() { public void run() throws Exception { v.setSelection(1, 1, 1, 1); v.setRowHeight(1, 720); } });
        final RowHeightDlg rh = new RowHeightDlg(v);
        open(rh);
        assertEquals("0.5", t(rh, "heightField").getText());
        ui(new Ui() { public void run() throws Exception { t(rh, "heightField").setText("1"); } });
        press(rh.okButton, rh);
        assertEquals(1440, v.getRowHeight(1));

        ui(new Ui() { public void run() throws Exception { v.setColWidth(1, 2688); } });
        final ColWidthDlg cw = new ColWidthDlg(v);
        open(cw);
        assertEquals("10.5", t(cw, "widthField").getText());
        ui(new Ui() { public void run() throws Exception { c(cw, "unitCombo").setSelectedIndex(0); t(cw, "widthField").setText("abc"); } });
        SwingUtilities.invokeLater(new Runnable() { public void run() { cw.okButton.doClick(); } });
        assertEquals("You have entered an invalid number format.", message());
        assertTrue(cw.isShowing());
        ui(new Ui() { public void run() throws Exception { t(cw, "widthField").setText("10"); } });
        press(cw.okButton, cw);
        assertEquals(2560, v.getColWidth(1));

        final DefColWidthDlg dc = new DefColWidthDlg(v);
        open(dc);
        ui(new Ui() { public void run() throws Exception { c(dc, "unitCombo").setSelectedIndex(2); t(dc, "widthField").setText("1"); } });
        press(dc.okButton, dc);
        assertEquals(1440, v.getDefaultColWidth());
    }

    @Test
    public void pageSetupShowsAndApplies() throws Exception {
        ui(new Ui() { public void run() throws Exception { v.setPrintHeader("Head &P"); v.setPrintTopMargin(1.0); } });
        final PageSetupDlg d = new PageSetupDlg(v);
        open(d);
        final Component sheet = tab(d, 0);
        final JCheckBox[] boxes = (JCheckBox[]) f(sheet, "checkBoxes");
        assertEquals(v.isPrintGridLines(), boxes[0].isSelected());
        assertEquals("100", ((JTextComponent[]) f(sheet, "scaleFields"))[2].getText());
        final Component margins = tab(d, 1);
        final JTextComponent[] mf = (JTextComponent[]) f(margins, "marginFields");
        final Component hf = tab(d, 2);
        assertEquals("Head &P", t(hf, "headerArea").getText());
        ui(new Ui() { public void run() throws Exception {
            boxes[0].doClick();
            ((JTextComponent[]) f(sheet, "scaleFields"))[2].setText("80");
            c(margins, "unitCombo").setSelectedIndex(1);
            mf[0].setText("2");
            t(hf, "footerArea").setText("Foot");
        } });
        boolean grid = v.isPrintGridLines();
        press(d.okButton, d);
        assertEquals(!grid, v.isPrintGridLines());
        assertEquals(80, v.getPrintScale());
        assertEquals(2.0, v.getPrintTopMargin(), 1e-9);
        assertEquals("Foot", v.getPrintFooter());
    }
}
