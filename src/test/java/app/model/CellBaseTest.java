/*
 * Checks CellBase.matchPattern on buffers from a fresh DateContext: '?' must consume exactly one
 * character, '*' any run including none, and the pattern must cover the whole text.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wildcard match behind find and criteria: '?' one char, '*' any run, case ignored. */
public class CellBaseTest {
    private static boolean matches(String pattern, String text) {
        DateContext context = new DateContext();
        return CellBase.matchPattern(context.obtainStringBuffer(pattern), context.obtainStringBuffer(text));
    }

    @Test
    public void wildcardsMatchAsInFind() {
        assertTrue(matches("ab?d", "ABcD"));
        assertTrue(matches("a*", "a"));
        assertTrue(matches("*ber", "December"));
        assertTrue(matches("d*m*r", "December"));
        // "abd" is one character short of "ab?d", so '?' cannot match nothing.
        assertFalse(matches("ab?d", "abd"));
        assertFalse(matches("*x", "December"));
        // Without a trailing '*', the extra "d" is left over and the match fails.
        assertFalse(matches("abc", "abcd"));
    }
}
