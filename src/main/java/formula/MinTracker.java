/*
 * Keeps the smallest value added; hasValue makes the first value accepted unconditionally, and
 * with none added the result is 0.
 */
package formula;

final class MinTracker extends StatAccumulator {
  double minimum;
  boolean hasValue;

    final void add(double value) {
        if (!hasValue || value < minimum) {
            minimum = value;
            hasValue = true;
        }
    }

    final void writeResult(CellValue value) {
        final double d = minimum;
        value.type = 1;
        value.number = d;
    }

    public final void reset() {
        hasValue = false;
        minimum = 0.0;
    }

}
