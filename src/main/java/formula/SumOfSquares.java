/*
 * Adds x squared plus y squared for each pair, writing the total unless the result is already an
 * error.
 */
package formula;

class SumOfSquares extends PairReduction {
  double sum;

  final void accumulate(double x, double y) {
    sum += x * x + y * y;
  }

  final void store(CellValue r) {
    if (r.type != 4) {
      r.type = 1;
      r.number = sum;
    }
  }

  public final void reset() {
    sum = 0;
  }
}
