/*
 * Computes a harmonic mean from the values fed to add, finished by writeResult. For example, 1, 2
 * and 4 give reciprocals summing to 1.75, a mean reciprocal of 0.5833 and a result of about 1.714.
 */
package formula;

class HarmonicMeanAccumulator extends StatAccumulator {
  int count;
  double reciprocalSum;
  short errorCode;

  final void add(double v) {
    if (this.errorCode == 0) {
      // The first value at or below zero records error 6, and later values are ignored. No values
      // at all also gives error 6.
      if (v <= 0.0D) {
        this.errorCode = 6;
      } else {
        this.reciprocalSum += 1.0D / v;
      }

      ++this.count;
    }
  }

  public final void apply(FormulaEvaluator context, CellValue[] items, int argCount, int All) {
    context.accumulateRange(this, All, argCount);
  }

  final void writeResult(CellValue result) {
    if (this.count > 0 && this.errorCode == 0) {
      double mean = 1.0D / (this.reciprocalSum / (double)this.count);
      result.type = 1;
      result.number = mean;
    } else if (this.errorCode == 0) {
      result.setError((short) 6);
    } else {
      result.setError(this.errorCode);
    }

  }

  public final void reset() {
    this.reciprocalSum = 0.0D;
    this.count = 0;
    this.errorCode = 0;
  }
}
