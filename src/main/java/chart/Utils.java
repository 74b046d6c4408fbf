package chart;

/**
 * Rounding helpers of the plot layout.
 */
final class Utils {
    private Utils() {
    }

    /** Rounds up to the next whole number. */
    static final double roundUp(double d) {
        return Math.ceil(d);
    }

    /** Rounds down to the next whole number. */
    static final double roundDown(double d) {
        return Math.floor(d);
    }
}
