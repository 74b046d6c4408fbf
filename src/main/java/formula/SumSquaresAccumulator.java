/*
 * Sums the squares of every value added, so 2 and 3 give 13, and no values give 0.
 */
package formula;

final class SumSquaresAccumulator extends StatAccumulator {
  double sumSquares;

  final void add(double value) {
    this.sumSquares += value * value;
  }

  final void writeResult(CellValue result) {
    double total = this.sumSquares;
    result.type = 1;
    result.number = total;
  }

  public final void reset() {
    this.sumSquares = 0.0D;
  }
}
