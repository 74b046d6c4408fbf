/*
 * Keeps the largest value added since reset, taking the first value whatever its size, and writes
 * it as a number of type 1.
 */
package formula;

final class MaxTracker extends StatAccumulator {
  double maximum;
  boolean hasValue;

    final void add(double value) {
        if (!hasValue || value > maximum) {
            maximum = value;
            hasValue = true;
        }
    }

    final void writeResult(CellValue value) {
        final double d = maximum;
        value.type = 1;
        value.number = d;
    }

    public final void reset() {
        hasValue = false;
        maximum = 0.0;
    }

}
