/*
 * Runs values through DateContext.calculateFresh and checks the text it writes: 0 as the third
 * argument gives plain General text, 1 uses the locale decimal separator.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** General display of numbers, as DateContext hands a value to its NumberFormatter. */
public class NumberFormatterTest {
    private static String general(double value) {
        TextBuffer out = new TextBuffer();
        new DateContext().calculateFresh(value, out, 0);
        return out.toString();
    }

    @Test
    public void generalDisplayKeepsFifteenDigitsAndTrimsZeros() {
        // 0.1 + 0.2 is 0.30000000000000004 in binary; fifteen significant digits round it to 0.3.
        assertEquals("0.3", general(0.1 + 0.2));
        assertEquals("0.333333333333333", general(1.0 / 3));
        assertEquals("-1234.5", general(-1234.5));
        // Negative zero prints without a sign.
        assertEquals("0", general(-0.0));
        assertEquals("42", general(42));
    }

    @Test
    public void generalDisplaySwitchesToExponentOnlyPastTheLimits() {
        // 1e20, 21 digits, still prints in full, while 1e21, 22 digits, switches to exponent form.
        assertEquals("100000000000000000000", general(1e20));
        assertEquals("1E+21", general(1e21));
        assertEquals("1.5E+300", general(1.5e300));
        assertEquals("0.000001", general(1e-6));
        assertEquals("1E-20", general(1e-20));
    }

    @Test
    public void localeSeparatorIsUsedOnlyWhenAsked() {
        TextBuffer out = new TextBuffer();
        // Only this call passes 1; the others pass 0 and expect a '.' separator.
        new DateContext().calculateFresh(2.5, out, 1);
        assertEquals("2" + sheet.format.FormatDefaults.getInstance().decimalSeparator + "5", out.toString());
    }
}
