/*
 * Computes sample excess kurtosis in two passes. The first writeResult with more than three values
 * stores the mean and the sample standard deviation, using an n−1 denominator, and sets finalized.
 * reset then keeps those sums, and the second pass adds the fourth powers of the standardized
 * values for the final formula.
 */
package formula;

class KurtosisAccumulator extends StatAccumulator {
  int count;
  double sum;
  double sumSquares;
  double stdDev;
  double sumFourth;
  boolean finalized;
  double mean;

  final void add(double value) {
    // With zero deviation, the values go back into the first-pass sums instead, and the result
    // later becomes error 2.
    if (this.finalized && this.stdDev != 0.0D) {
      double standardized = (value - this.mean) / this.stdDev;
      this.sumFourth += standardized * standardized * standardized * standardized;
    } else {
      this.sum += value;
      this.sumSquares += value * value;
      ++this.count;
    }

  }

  // the first pass yields mean and standard deviation, the second sums the fourth powers
  public final void apply(FormulaEvaluator context, CellValue[] items, int argCount, int All) {
    this.finalized = false;
    context.accumulateRange(this, All, argCount);
    if (items[argCount].type != 4) {
      context.accumulateRange(this, All, argCount);
    }

  }

  final void writeResult(CellValue result) {
    // Three or fewer values give error 2 at once, as does a zero standard deviation on the second
    // pass.
    if (this.finalized || this.count <= 3) {
      if (this.count > 3 && this.stdDev != 0.0D) {
        double countLess1 = (double)(this.count - 1);
        double countLess2 = (double)(this.count - 2);
        double countLess3 = (double)(this.count - 3);
        double kurtosis = (double)this.count * (double)(this.count + 1) * this.sumFourth / (countLess1 * countLess2 * countLess3) - 3.0D * countLess1 * countLess1 / (countLess2 * countLess3);
        result.type = 1;
        result.number = kurtosis;
      } else {
        result.setError((short)2);
      }
    } else {
      this.mean = this.sum / (double)this.count;
      this.stdDev = Math.sqrt(((double)this.count * this.sumSquares - this.sum * this.sum) / ((double)this.count * (double)(this.count - 1)));
      this.finalized = true;
    }

  }

  public final void reset() {
    if (!this.finalized) {
      this.count = 0;
      this.sumFourth = this.sum = this.sumSquares = 0.0D;
    }

  }
}
