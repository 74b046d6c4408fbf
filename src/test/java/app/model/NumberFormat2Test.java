/*
 * Parses number format codes into NumberFormat2 and renders a numeric cell through them, comparing
 * the text produced. show builds a cell of type 1 holding the value and formats it into a buffer
 * that starts as "stale", so each expected result also shows the output replaces the buffer's text
 * rather than adding to it.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A cell shows its value in its number format, parsed as CellFormat2.setNumberFormat does. */
public class NumberFormat2Test {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own DateContext.
     */
    private final DateContext context = new DateContext();

    private String show(String code, double value) {
        NumberFormat2 format = new NumberFormat2(0, false);
        assertTrue(code, format.parse(context, new TextBuffer(code), null, 256));
        Cell cell = new Cell();
        cell.type = 1;
        cell.number = value;
        TextBuffer out = new TextBuffer("stale");
        assertTrue(code, format.format(context, cell, out));
        return out.toString();
    }

    @Test
    public void digitPlacesGroupingPercentExponentAndFractions() {
        assertEquals("3.14", show("0.00", 3.14159));
        // 1234567.8 rounds to 1234568 with no decimals, then groups of three digits are separated.
        assertEquals("1,234,568", show("#,##0", 1234567.8));
        assertEquals("26%", show("0%", 0.256));
        assertEquals("1.23E+04", show("0.00E+00", 12345));
        // 1.25 splits into whole 1 and fraction 1/4; below, "?/4" has no whole part, so 1.25
        // becomes 5/4.
        assertEquals("1 1/4", show("# ?/?", 1.25));
        assertEquals("5/4", show("?/4", 1.25));
    }

    @Test
    public void datesAndTimes() {
        // serial 45000 is 15 March 2023; 0.75 of a day is 18:00
        assertEquals("2023-03-15", show("yyyy-mm-dd", 45000));
        // Built through the decimal separator in FormatDefaults? No; 0.75 is 18:00, and 1815
        // seconds over 86400 adds 30 minutes 15 seconds.
        assertEquals("18:30:15", show("hh:mm:ss", 0.75 + (30 * 60 + 15) / 86400.0));
        assertEquals("6:30 PM", show("h:mm AM/PM", 0.75 + 30 / 1440.0));
    }

    @Test
    public void sectionsAndQuotedText() {
        // The second section serves negatives and supplies its own parentheses, so no minus sign
        // appears.
        assertEquals("(2.50)", show("0.00;(0.00)", -2.5));
        assertEquals("2.50", show("0.00;(0.00)", 2.5));
        assertEquals("5 kg", show("0 \"kg\"", 5));
    }

    @Test
    public void parseSetsTheCategory() {
        String[] codes = {"General", "0.00", "$#,##0", "yyyy-mm-dd h:mm", "[h]:mm", "0%", "# ?/?", "0.00E+00", "@"};
        for (int i = 0; i < codes.length; i++) {
            NumberFormat2 format = new NumberFormat2(0, false);
            assertTrue(codes[i], format.parse(context, new TextBuffer(codes[i]), null, 256));
            // The codes are listed in category order, so the expected type is the array index,
            // from General at 0 to "@" at 8.
            assertEquals(codes[i], i, format.getType());
        }
    }
}
