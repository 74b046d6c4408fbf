package formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal rounding as the worksheet functions do it: on the shortest decimal form of the number,
 * so 2.675 rounds to 2.68. Digits may be negative, rounding left of the point.
 */
final class Numeric {
    private Numeric() {
    }

    private static double scale(double x, int digits, RoundingMode mode) {
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            return x;
        }
        return new BigDecimal(Double.toString(x)).setScale(digits, mode).doubleValue();
    }

    /** Half away from zero. */
    static double round(double x, int digits) {
        return scale(x, digits, RoundingMode.HALF_UP);
    }

    /** Away from zero when up, toward zero otherwise (ROUNDUP, ROUNDDOWN, TRUNC). */
    static double roundTo(double x, int digits, boolean up) {
        return scale(x, digits, up ? RoundingMode.UP : RoundingMode.DOWN);
    }
}
