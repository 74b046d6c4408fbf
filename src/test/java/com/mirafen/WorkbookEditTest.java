/*
 * Drives a View with no screen, as a host program would, through sheets, ranges, fills, search and
 * replace, sorting, defined names and transactions. Each test builds its own View, a second one
 * where a copy needs a target, so tests share only the system properties set once in fresh.
 * Refusals are checked with refused, which needs a CellException carrying the exact message.
 * Accessors with a leading extra index take the sheet first; those without it use the active
 * sheet.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program edits a book through a View: sheets, ranges, fills, find and replace, sorts,
 * defined names and transactions.
 */
public class WorkbookEditTest {

    /**
     * One temporary folder for the whole class, removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void fresh() {
        // Headless so a View can be built without a display; both properties are set before any
        // View exists.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws a CellException with exactly this message; a normal return
     * fails with the message as its text, and other exceptions propagate.
     */
    static void refused(String message, Call call) throws Exception {
        try {
            call.run();
            fail(message);
        } catch (CellException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void sheetsCountNamesInsertDeleteAndActive() throws Exception {
        final View v = new View();
        // Sheets added this way get default names, so index 2 is "Sheet3".
        v.setNumSheets(3);
        v.setSheetName(1, "Data");
        assertEquals("Sheet3", v.getSheetName(2));
        // Two-index calls now act on sheet 1, so A1 of sheet 0 stays 0.
        v.setSheet(1);
        v.setNumber(0, 0, 7);
        assertEquals(7, v.getNumber(1, 0, 0), 0);
        assertEquals(0, v.getNumber(0, 0, 0), 0);

        // Two sheets inserted at the front move "Data" from index 1 to 3, and sheet 0 is active
        // afterwards.
        v.insertSheets(0, 2);
        assertEquals(5, v.getNumSheets());
        assertEquals("Data", v.getSheetName(3));
        assertEquals(7, v.getNumber(3, 0, 0), 0);
        assertEquals(0, v.getSheet());
        // Deleting those two moves everything back.
        v.deleteSheets(0, 2);
        assertEquals(3, v.getNumSheets());
        assertEquals("Data", v.getSheetName(1));
        assertEquals(7, v.getNumber(1, 0, 0), 0);

        // Edits through the selection reach every selected sheet.
        v.setSheet(0);
        // Sheets 0 and 2 are selected; setText writes B2 on both, while the unselected sheet 1
        // stays empty, and editClear also acts on both.
        v.setSheetSelected(2, true);
        v.setSelection(1, 1, 1, 1);
        v.setText("both");
        assertEquals("both", v.getText(2, 1, 1));
        assertEquals("", v.getText(1, 1, 1));
        v.editClear(SpreadsheetConstants.eClearValues);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(2, 1, 1));
        v.setSheetSelected(2, false);
        // Index 3 does not exist among 3 sheets, zero sheets are refused, and so is this delete;
        // the count stays 3.
        refused("Invalid argument.", new Call() { public void run() throws Exception { v.setSheet(3); } });
        refused("Invalid argument.", new Call() { public void run() throws Exception { v.setNumSheets(0); } });
        refused("Invalid argument.", new Call() { public void run() throws Exception { v.deleteSheets(2, 2); } });
        assertEquals(3, v.getNumSheets());
        try {
            // A name already in use is refused, with error code 50 from getError.
            v.setSheetName(2, "Data");
            fail();
        } catch (CellException e) {
            assertEquals(50, e.getError());
        }
    }

    @Test
    public void insertDeleteMoveCopyAndClearRanges() throws Exception {
        View v = new View();
        for (int r = 0; r < 5; r++) {
            v.setNumber(r, 0, r + 1);
        }
        // B1 = SUM(A1:A5) = 15 over values 1 to 5.
        v.setFormula(0, 1, "SUM(A1:A5)");
        // Inserting two cells at A2:A3 shifts A2 onward down by two, so the 2 lands in A4 and the
        // sum's range grows to A1:A7; the delete reverses both.
        v.insertRange(1, 0, 2, 0, SpreadsheetConstants.eShiftVertical);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(1, 0));
        assertEquals(2, v.getNumber(3, 0), 0);
        assertEquals("SUM(A1:A7)", v.getFormula(0, 1));
        v.deleteRange(1, 0, 2, 0, SpreadsheetConstants.eShiftVertical);
        assertEquals(2, v.getNumber(1, 0), 0);
        assertEquals("SUM(A1:A5)", v.getFormula(0, 1));
        // A7 = 7; inserting a cell there with a horizontal shift pushes it to B7, and the delete
        // brings it back.
        v.setNumber(6, 0, 7);
        v.insertRange(6, 0, 6, 0, SpreadsheetConstants.eShiftHorizontal);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(6, 0));
        assertEquals(7, v.getNumber(6, 1), 0);
        v.deleteRange(6, 0, 6, 0, SpreadsheetConstants.eShiftHorizontal);
        assertEquals(7, v.getNumber(6, 0), 0);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(6, 1));

        // A1:A5 moved by 0 rows and 3 columns to D1:D5; B1's reference follows the cells, so its
        // value stays 15; the next move undoes it.
        v.moveRange(0, 0, 4, 0, 0, 3);
        assertEquals(1, v.getNumber(0, 3), 0);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(0, 0));
        assertEquals("SUM(D1:D5)", v.getFormula(0, 1));
        assertEquals(15, v.getNumber(0, 1), 0);
        v.moveRange(0, 3, 4, 3, 0, -3);

        v.setFormula(0, 5, "A1*2");
        // F1's A1*2 copied to F2:F3 becomes A2*2 and A3*2, so F3 = 3*2 = 6.
        v.copyRange(0, 5, 0, 5, v, 1, 5, 2, 5);
        assertEquals("A2*2", v.getFormula(1, 5));
        assertEquals(6, v.getNumber(2, 5), 0);
        // eCopyValues writes G1 as the number 2 with no formula.
        v.copyRange(0, 5, 0, 5, v, 0, 6, 0, 6, SpreadsheetConstants.eCopyValues);
        assertEquals(SpreadsheetConstants.eTypeNumber, v.getType(0, 6));
        assertEquals("", v.getFormula(0, 6));
        assertEquals(2, v.getNumber(0, 6), 0);
        View other = new View();
        // Copying between two Views: A1:A2 lands in the other book at D4:D5, so D5 = 2.
        v.copyRange(0, 0, 1, 0, other, 3, 3, 4, 3);
        assertEquals(2, other.getNumber(4, 3), 0);

        // A1:A3 are made bold, and eCopyFormats puts that format on H1 without a value.
        CellFormat bold = v.getCellFormat(0, 0, 1, 0);
        bold.setFontBold(true);
        v.setCellFormat(bold, 0, 0, 2, 0);
        v.copyRange(0, 0, 0, 0, v, 0, 7, 0, 7, SpreadsheetConstants.eCopyFormats);
        assertTrue(v.getCellFormat(0, 7, 0, 7).isFontBold());
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(0, 7));

        // Clearing values keeps the format, clearing formats keeps the number, clearing all
        // removes both; B1 is then 2+4+5 = 11 with A1 and A3 empty.
        v.clearRange(0, 0, 0, 0, SpreadsheetConstants.eClearValues);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(0, 0));
        assertTrue(v.getCellFormat(0, 0, 0, 0).isFontBold());
        v.clearRange(1, 0, 1, 0, SpreadsheetConstants.eClearFormats);
        assertEquals(2, v.getNumber(1, 0), 0);
        assertFalse(v.getCellFormat(1, 0, 1, 0).isFontBold());
        v.clearRange(2, 0, 2, 0, SpreadsheetConstants.eClearAll);
        assertEquals(SpreadsheetConstants.eTypeEmpty, v.getType(2, 0));
        assertFalse(v.getCellFormat(2, 0, 2, 0).isFontBold());
        assertEquals(11, v.getNumber(0, 1), 0);
    }

    @Test
    public void cutAndPasteToAnotherSheetTakesTheReferencesAlong() throws Exception {
        View v = new View();
        v.setNumSheets(2);
        // Sheet index 1: B2 = 1, B3 = 2, B4 = B2+B3; sheet 0: I1 = Sheet2!B2*10.
        v.setNumber(1, 1, 1, 1);
        v.setNumber(1, 2, 1, 2);
        v.setFormula(1, 3, 1, "B2+B3");
        v.setFormula(0, 0, 8, "Sheet2!B2*10");
        v.setSheet(1);
        // B2:B4 of Sheet2 cut and pasted at A21 of Sheet1: the moved formula becomes A21+A22 = 3,
        // and I1's reference follows B2 to Sheet1!A21, still 10.
        v.setSelection(1, 1, 3, 1);
        v.editCut();
        v.setSheet(0);
        v.setSelection(20, 0, 20, 0);
        v.editPaste();
        assertEquals("A21+A22", v.getFormula(0, 22, 0));
        assertEquals(3, v.getNumber(0, 22, 0), 0);
        assertEquals("Sheet1!A21*10", v.getFormula(0, 0, 8));
        assertEquals(10, v.getNumber(0, 0, 8), 0);
    }

    @Test
    public void copyAndCutOfAFormulaThatNamesASheet() throws Exception {
        View v = new View();
        v.setNumSheets(2);
        // Sheet1 B2 = 5, Sheet2 B2 = 7, Sheet2 B4 = 1, Sheet1 B4 = 2; Sheet2 C2 = B2+Sheet1!B2 =
        // 7+5 = 12.
        v.setNumber(0, 1, 1, 5);
        v.setNumber(1, 1, 1, 7);
        v.setNumber(1, 3, 1, 1);
        v.setNumber(0, 3, 1, 2);
        v.setFormula(1, 1, 2, "B2+Sheet1!B2");
        v.setSheet(1);
        v.setSelection(1, 2, 1, 2);
        v.editCopy();
        // The copied text on this clipboard is the value, 12, with a trailing newline.
        assertEquals("12\n", app.print.CellTransferable.getClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor));
        v.setSelection(3, 2, 3, 2);
        v.editPaste();
        // A copy two rows down shifts both references, keeping the sheet name: B4+Sheet1!B4 = 1+2
        // = 3.
        assertEquals("B4+Sheet1!B4", v.getFormula(1, 3, 2));
        assertEquals(3, v.getNumber(1, 3, 2), 0);
        v.setSelection(1, 2, 1, 2);
        // Cut and paste leaves the references as they were, so the value stays 12.
        v.editCut();
        v.setSelection(5, 2, 5, 2);
        v.editPaste();
        assertEquals("B2+Sheet1!B2", v.getFormula(1, 5, 2));
        assertEquals(12, v.getNumber(1, 5, 2), 0);
    }

    @Test
    public void aBookCopyTakesLabelsAndKeepsItsOwnSheetsAndNamesLive() throws Exception {
        View v = new View();
        v.setColText(0, "Name");
        v.setRowText(0, "First");
        v.setNumSheets(2);
        v.setNumber(0, 0, 0, 5);
        v.setNumber(1, 0, 0, 7);
        // A2 = A1*2 + Sheet2!A1 = 10+7 = 17, and SUM over Total (A1:A2) = 5+17 = 22.
        v.setFormula(0, 1, 0, "A1*2+Sheet2!A1");
        v.setDefinedName("Total", "Sheet1!$A$1:$A$2");
        v.setFormula(0, 2, 0, "SUM(Total)");
        View w = new View();
        // copyAll brings labels, formulas and defined names into w.
        w.copyAll(v);
        assertEquals("Name", w.getColText(0));
        assertEquals("First", w.getRowText(0));
        assertEquals("A1*2+Sheet2!A1", w.getFormula(0, 1, 0));
        assertEquals("Sheet1!$A$1:$A$2", w.getDefinedName("Total"));
        assertEquals(22, w.getNumber(0, 2, 0), 0);
        // Changing w's own cells, Sheet2!A1 = 10 and A1 = 1, gives A2 = 2+10 = 12 and SUM = 1+12 =
        // 13, so w's formulas and name point at w's sheets.
        w.setNumber(1, 0, 0, 10);
        w.setNumber(0, 0, 0, 1);
        assertEquals(12, w.getNumber(0, 1, 0), 0);
        assertEquals(13, w.getNumber(0, 2, 0), 0);
    }

    @Test
    public void fillDownRightAndAutofillLists() throws Exception {
        View v = new View();
        v.setNumber(10, 0, 3);
        v.setFormula(10, 1, "A11+1");
        // A11:B13 selected; copy down repeats row 11 into rows 12 and 13, and A11+1 becomes A13+1
        // on row 13.
        v.setSelection(10, 0, 12, 1);
        v.editCopyDown();
        assertEquals(3, v.getNumber(12, 0), 0);
        assertEquals("A13+1", v.getFormula(12, 1));
        v.setFormula(20, 0, "A11*2");
        v.setSelection(20, 0, 20, 2);
        // A21:C21 copied right: C21 = C11*2, and B21 = B11*2 = (3+1)*2 = 8.
        v.editCopyRight();
        assertEquals("C11*2", v.getFormula(20, 2));
        assertEquals(8, v.getNumber(20, 1), 0);

        // Setting index 4 when the count is 4 adds a fifth list; after deleting index 0 it is at
        // index 3, index 4 is out of range and setting 6 is refused.
        v.setAutoFillItems(4, "red;green;blue");
        assertEquals(5, v.getAutoFillItemsCount());
        v.deleteAutoFillItems(0);
        assertEquals(4, v.getAutoFillItemsCount());
        assertEquals("red;green;blue", v.getAutoFillItems(3));
        final View w = v;
        refused("Invalid argument.", new Call() { public void run() throws Exception { w.getAutoFillItems(4); } });
        refused("Invalid argument.", new Call() { public void run() throws Exception { w.setAutoFillItems(6, "x"); } });
    }

    static String at(RangeSearcher s) {
        // "row,col" of the current match, or null when the search found nothing.
        return s == null ? null : s.getRow() + "," + s.getColumn();
    }

    @Test
    public void findFindNextAndReplace() throws Exception {
        View v = new View();
        v.setText(0, 0, "apple");
        v.setText(1, 0, "Apple pie");
        v.setText(2, 0, "banana");
        v.setText(0, 1, "APPLE");
        v.setFormula(3, 0, "A1&\"x\"");
        // Row by row, ignoring case, parts of cells, values of formulas.
        RangeSearcher s = v.findFirst(0, 0, 9, 9, "apple", 0);
        assertEquals("0,0", at(s));
        assertEquals("0,1", at(s = v.findNext("apple", 0, s)));
        assertEquals("1,0", at(s = v.findNext("apple", 0, s)));
        assertEquals("3,0", at(s = v.findNext("apple", 0, s)));
        assertNull(v.findNext("apple", 0, s));
        // 1: match case; 2: whole cell; 4: column by column; 8: formula text.
        s = v.findFirst(0, 0, 9, 9, "apple", 1);
        assertEquals("3,0", at(v.findNext("apple", 1, s)));
        // Whole-cell match skips "Apple pie" and "applex", so B1 is the last hit.
        s = v.findFirst(0, 0, 9, 9, "apple", 2);
        assertEquals("0,1", at(s = v.findNext("apple", 2, s)));
        assertNull(v.findNext("apple", 2, s));
        // Column by column, A2 comes right after A1.
        s = v.findFirst(0, 0, 9, 9, "apple", 4);
        assertEquals("1,0", at(v.findNext("apple", 4, s)));
        // Flag 8 searches formula text, finding A4's A1&"x"; no value contains "A1".
        assertEquals("3,0", at(v.findFirst(0, 0, 9, 9, "A1", 8)));
        assertNull(v.findFirst(0, 0, 9, 9, "A1", 0));
        // Within the selected ranges, and over a span of sheets.
        v.setText(6, 6, "apple");
        // Two selected ranges, A2:D5 and F6:H8; findFirst without a range searches them in turn:
        // A2, A4, then G7.
        v.setSelection(1, 0, 4, 3);
        v.addSelection(5, 5, 7, 7);
        assertEquals("1,0", at(s = v.findFirst("apple", 0)));
        assertEquals("3,0", at(s = v.findNext("apple", 0, s)));
        assertEquals("6,6", at(s = v.findNext("apple", 0, s)));
        v.setNumSheets(3);
        v.setText(2, 4, 4, "apple");
        // The only "apple" on sheet 2 is E5, found by the search spanning sheets.
        assertEquals("4,4", at(v.findFirst(1, 0, 0, 2, 9, 9, "apple", 0)));

        s = v.findFirst(0, 0, 9, 9, "banana", 0);
        // replace reports whether it changed anything; once C3 holds "cherry" there is nothing
        // left to replace.
        assertTrue(v.replace("banana", "cherry", 0, s));
        assertEquals("cherry", v.getText(2, 0));
        assertFalse(v.replace("banana", "cherry", 0, s));
        // 0x10 replaces in every matching cell.
        s = v.findFirst(0, 0, 9, 9, "apple", 0);
        // With 0x10 every match changes, keeping the rest of the text; A4's formula stays and its
        // value follows A1 to "kiwix".
        assertTrue(v.replace("apple", "kiwi", 0x10, s));
        assertEquals("kiwi", v.getText(0, 0));
        assertEquals("kiwi pie", v.getText(1, 0));
        assertEquals("kiwi", v.getText(0, 1));
        assertEquals("A1&\"x\"", v.getFormula(3, 0));
        assertEquals("kiwix", v.getText(3, 0));
    }

    @Test
    public void sortByOneAndThreeKeysBothWays() throws Exception {
        View v = new View();
        // Rows (3,1), (1,2), (2,9), (1,1) in A1:B4.
        double[][] d = {{3, 1}, {1, 2}, {2, 9}, {1, 1}};
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 2; c++) {
                v.setNumber(r, c, d[r][c]);
            }
        }
        // Keys count from 1 within the range; a negative key sorts descending.
        v.sort(0, 0, 3, 1, true, new int[] {-1, -2});
        assertEquals("3 2 1 1", column(v, 0));
        assertEquals("1 9 2 1", column(v, 1));
        // B ascending, then A ascending: the B = 1 rows order as A 1 then 3, followed by (1,2) and
        // (2,9).
        v.sort3(0, 0, 3, 1, true, 2, 1, -1);
        assertEquals("1 3 1 2", column(v, 0));
        assertEquals("1 1 2 9", column(v, 1));

        v.setText(0, 3, "b");
        v.setText(0, 4, "a");
        v.setText(0, 5, "c");
        v.setNumber(1, 3, 2);
        v.setNumber(1, 4, 1);
        v.setNumber(1, 5, 3);
        // With false the columns of D1:F2 are reordered by their first-row text, and each number
        // moves with its column, so D2 = 1.
        v.sort(0, 3, 1, 5, false, new int[] {1});
        assertEquals("abc", v.getText(0, 3) + v.getText(0, 4) + v.getText(0, 5));
        assertEquals(1, v.getNumber(1, 3), 0);
        // Numbers, text, logicals, errors; blanks last either way.
        v.setText(0, 7, "pear");
        v.setNumber(1, 7, 10);
        v.setLogical(2, 7, true);
        v.setText(4, 7, "Apple");
        v.setNumber(5, 7, -2);
        v.setFormula(6, 7, "1/0");
        v.sort(0, 7, 6, 7, true, new int[] {1});
        assertEquals("-2 10 Apple pear TRUE #DIV/0! ", texts(v, 7));
        v.sort(0, 7, 6, 7, true, new int[] {-1});
        assertEquals("#DIV/0! TRUE pear Apple 10 -2 ", texts(v, 7));
        final View w = v;
        // Key 3 lies outside a two-column range and is refused.
        refused("Invalid argument.", new Call() { public void run() throws Exception {
            w.sort(0, 0, 3, 1, true, new int[] {3}); } });
    }

    /**
     * Formatted text of rows 0 to 6 joined by spaces; a blank last cell leaves the string ending
     * in a space.
     */
    static String texts(View v, int col) throws CellException {
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < 7; r++) {
            b.append(v.getFormattedText(r, col)).append(r < 6 ? " " : "");
        }
        return b.toString();
    }

    /**
     * The first four values of a column, cut to int and joined by spaces.
     */
    static String column(View v, int col) throws CellException {
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < 4; r++) {
            b.append(r == 0 ? "" : " ").append((int) v.getNumber(r, col));
        }
        return b.toString();
    }

    @Test
    public void definedNamesAndTransactions() throws Exception {
        final View v = new View();
        v.setNumber(0, 2, 5);
        v.setNumber(1, 2, 6);
        v.setDefinedName("Total", "$B$1:$B$3");
        v.setDefinedName("Cs", "Sheet1!$C$1:$C$2");
        v.deleteDefinedName("Total");
        // A deleted name leaves the list when the background recalculation rebuilds it.
        for (int i = 0; i < 50 && v.getDefinedNameCount() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, v.getDefinedNameCount());
        // With one name left, index 1 returns it and index 2 is refused.
        assertEquals("Cs", v.getDefinedName(1));
        refused("Not found.", new Call() { public void run() throws Exception { v.getDefinedName("Total"); } });
        refused("Unable to find name.", new Call() { public void run() throws Exception { v.deleteDefinedName("Total"); } });
        // An empty name and one starting with a digit are refused.
        refused("Invalid name.", new Call() { public void run() throws Exception { v.setDefinedName("", "$A$1"); } });
        refused("Invalid name.", new Call() { public void run() throws Exception { v.setDefinedName("1abc", "$A$1"); } });
        refused("Invalid argument.", new Call() { public void run() throws Exception { v.getDefinedName(2); } });

        v.setNumber(8, 8, 1);
        // The rollback undoes every change made after transactStart: the value, the inserted row,
        // the bold format, the sheet count and the new name.
        v.transactStart();
        v.setNumber(8, 8, 2);
        // The inserted row moves C1's 5 down to C2 until the rollback restores it.
        v.insertRange(0, 0, 0, 0, SpreadsheetConstants.eShiftRows);
        CellFormat bold = v.getCellFormat(2, 0, 2, 0);
        bold.setFontBold(true);
        v.setCellFormat(bold, 2, 0, 2, 0);
        v.setNumSheets(2);
        v.setDefinedName("nm", "$A$1");
        v.transactRollback();
        assertEquals(1, v.getNumber(8, 8), 0);
        assertEquals(5, v.getNumber(0, 2), 0);
        assertFalse(v.getCellFormat(2, 0, 2, 0).isFontBold());
        assertEquals(1, v.getNumSheets());
        assertEquals(1, v.getDefinedNameCount());
        v.transactStart();
        v.setNumber(8, 8, 3);
        v.transactCommit();
        assertEquals(3, v.getNumber(8, 8), 0);
        // With no transaction open, rollback is refused.
        refused("Attempted commit or rollback with no transaction.", new Call() {
            public void run() throws Exception { v.transactRollback(); } });
    }

    @Test
    public void aRollbackRestoresFormulaValues() throws Exception {
        View v = new View();
        v.setNumber(0, 0, 5);
        // A2 = A1*2 = 10; inside the transaction it becomes 200, and the rollback restores the
        // computed value along with A1.
        v.setFormula(1, 0, "A1*2");
        v.transactStart();
        v.setNumber(0, 0, 100);
        assertEquals(200, v.getNumber(1, 0), 0);
        v.transactRollback();
        assertEquals(10, v.getNumber(1, 0), 0);
    }

    @Test
    public void rowsAndColumnsOutOfRangeAreRefused() throws Exception {
        final View v = new View();
        // A negative row, column 32768, a negative row height, a selection whose first row is
        // after its last and a negative count of fixed rows are all refused.
        final String bad = "Invalid cell reference.";
        refused(bad, new Call() { public void run() throws Exception { v.setNumber(-1, 0, 1); } });
        refused(bad, new Call() { public void run() throws Exception { v.setColWidth(32768, 100); } });
        refused(bad, new Call() { public void run() throws Exception { v.setRowHeight(-1, 100); } });
        refused(bad, new Call() { public void run() throws Exception { v.setSelection(3, 0, 1, 0); } });
        refused(bad, new Call() { public void run() throws Exception { v.setFixedRows(-2); } });
        // Row 65536 and column 255 are accepted.
        v.setNumber(65536, 255, 4);
        assertEquals(4, v.getNumber(65536, 255), 0);
    }

    @Test
    public void aMoveByNoRowsAndNoColumnsKeepsTheCells() throws Exception {
        View v = new View();
        v.setNumber(0, 0, 5);
        v.setText(0, 1, "x");
        // A move by 0 rows and 0 columns leaves both cells in place.
        v.moveRange(0, 0, 0, 1, 0, 0);
        assertEquals(5, v.getNumber(0, 0), 0);
        assertEquals("x", v.getText(0, 1));
    }

    @Test
    public void wholeColumnOrRowCopiedOverSeveralTakesItsSizeInEach() throws Exception {
        View v = new View();
        // Columns D and E start with widths other than A's 5000.
        v.setColWidth(0, 5000);
        v.setColWidth(3, 2000);
        v.setColWidth(4, 3000);
        // column A copied over columns D:F, whose widths differ (rows 0 to 1073741823: whole columns)
        v.copyRange(0, 0, 1073741823, 0, v, 0, 3, 1073741823, 5);
        assertEquals("5000 5000 5000", v.getColWidth(3) + " " + v.getColWidth(4) + " " + v.getColWidth(5));
        v.setRowHeight(0, 500);
        v.setRowHeight(3, 300);
        v.setRowHeight(4, 400);
        // row 1 copied over rows 4:6 (columns 0 to 32767: whole rows)
        v.copyRange(0, 0, 0, 32767, v, 3, 0, 5, 32767);
        assertEquals("500 500 500", v.getRowHeight(3) + " " + v.getRowHeight(4) + " " + v.getRowHeight(5));
    }
}
