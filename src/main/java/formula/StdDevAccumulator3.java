/*
 * Computes a variance or a standard deviation from running sums, with ddof 1 for the sample form
 * and 0 for the population form.
 */
package formula;

final class StdDevAccumulator3 extends StatAccumulator {
  int ddof;
  boolean sqrtResult;
  int count;
  double sum;
  double sumSquares;

  StdDevAccumulator3(boolean ddof, boolean sqrtResult) {
    this.ddof = ddof ? 1 : 0;
    this.sqrtResult = sqrtResult;
  }

  final void add(double v) {
    this.sum += v;
    this.sumSquares += v * v;
    ++this.count;
  }

  final void writeResult(CellValue result) {
    if (this.count > this.ddof) {
      double variance = (this.count * this.sumSquares - this.sum * this.sum) / ((double) this.count * (this.count - this.ddof));
      result.type = 1;
      result.number = variance;
      // A false sqrtResult returns the square root. For example, values 2 and 4 with ddof 1 give
      // variance 2, or about 1.414 as its square root.
      if (!this.sqrtResult) {
        result.number = Math.sqrt(result.number);
      }
    } else {
      result.setError((short)2);
    }
  }

  public final void reset() {
    this.count = 0;
    this.sum = this.sumSquares = 0.0D;
  }
}
