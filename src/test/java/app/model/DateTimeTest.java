/*
 * Tests DateTime conversion between spreadsheet serial numbers and date fields, parsing of typed
 * text, and refusal of impossible dates. fromSerial fills fields from a serial, and toSerial sets
 * month, day and year, normalizes and reads julianDay, so the two act as inverses. parse runs text
 * through a DateContext buffer, releases it, and returns null when parsing or isValid fails.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateTimeTest {
    private static DateTime fromSerial(double serial) {
        DateTime d = new DateTime();
        assertTrue(d.setJulianAndFormatDateTime(serial, 0));
        return d;
    }

    private static double toSerial(int month, int day, int year) {
        DateTime d = new DateTime();
        d.setDate(month, day, year);
        assertTrue(d.normalize());
        return d.julianDay;
    }

    @Test
    public void serialDateToFieldsAndBack() {
        // 46373.75 is day 46373 plus three quarters of a day, and 0.75 × 24 gives hour 18.
        DateTime d = fromSerial(46373.75);
        assertEquals(2026, d.year);
        assertEquals(12, d.month);
        assertEquals(17, d.day);
        assertEquals(18, d.hour);
        assertEquals(5, d.weekday);
        assertEquals(46373.0, toSerial(12, 17, 2026), 0);
    }

    @Test
    public void leapDaysFollowTheSpreadsheetCalendar() {
        assertEquals(45351.0, toSerial(2, 29, 2024), 0);
        // 1900 was not a leap year, yet serial 60 maps to 29 February 1900 in both directions.
        assertEquals(60.0, toSerial(2, 29, 1900), 0);
        DateTime d = fromSerial(60);
        assertEquals(2, d.month);
        assertEquals(29, d.day);
        assertEquals(73110.0, toSerial(3, 1, 2100), 0);
        d = fromSerial(36586);
        assertEquals(2000, d.year);
        assertEquals(3, d.month);
        assertEquals(1, d.day);
    }

    private static DateTime parse(String text) {
        DateContext context = new DateContext();
        BaseSpec spec = context.obtainStringBuffer(text);
        DateTime d = new DateTime();
        boolean ok = d.parse(context, spec, new short[1]) && d.isValid();
        context.release(spec);
        return ok ? d : null;
    }

    @Test
    public void typedDatesAndTimesAreParsed() {
        assertEquals(46373.0, parse("12/17/2026").julianDay, 0);
        assertEquals(46373.0, parse("Dec 17, 2026").julianDay, 0);
        // Two-digit 99 is read as 1999: with 1 March 2000 at 36586, 60 days back gives 1 January
        // 2000 at 36526, so 36525 is 31 December 1999.
        assertEquals(36525.0, parse("12-31-99").julianDay, 0);
        assertEquals(46373.5, parse("12/17/2026 12:00").julianDay, 1e-9);
        // A time alone has no date part: 14.5 hours divided by 24.
        assertEquals(14.5 / 24, parse("2:30 PM").julianDay, 1e-9);
        // The fraction separator comes from the shared FormatDefaults, so the typed text matches
        // whatever that instance holds.
        char point = sheet.format.FormatDefaults.getInstance().decimalSeparator;
        assertEquals((10 * 3600 + 30 * 60 + 15.5) / 86400, parse("10:30:15" + point + "5").julianDay, 1e-9);
        assertEquals(0.25 / 86400, parse("0:00:00" + point + "25").julianDay, 1e-12);
    }

    @Test
    public void impossibleDatesAreRefused() {
        assertEquals(null, parse("2/30/2026"));
        // 2025 is not a leap year, so 29 February does not exist.
        assertEquals(null, parse("2/29/2025"));
        assertEquals(null, parse("13/1/2026"));
        assertEquals(null, parse("25:00"));
        assertFalse(new DateTime(2958466.0).isWithinRange());
    }
}
