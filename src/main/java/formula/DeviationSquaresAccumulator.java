/*
 * Sums the squared deviations from the mean in two passes over the same arguments. The first
 * writeResult call after values arrive turns the running sum into the mean and sets meanComputed.
 * reset then keeps that state, and the second pass adds squared deviations. Values 1, 2 and 3 give
 * mean 2 and result 2.
 */
package formula;

class DeviationSquaresAccumulator extends StatAccumulator {
  int count;
  double runningSum;
  boolean meanComputed;
  double mean;

  final void add(double value) {
    if (this.meanComputed) {
      double deviation = value - this.mean;
      this.runningSum += deviation * deviation;
    } else {
      this.runningSum += value;
      ++this.count;
    }

  }

  // the first pass yields the mean, the second sums the squared deviations
  public final void apply(FormulaEvaluator context, CellValue[] items, int argCount, int All) {
    this.meanComputed = false;
    context.accumulateRange(this, All, argCount);
    // No second pass runs once the argument slot holds an error.
    if (items[argCount].type != 4) {
      context.accumulateRange(this, All, argCount);
    }

  }

  final void writeResult(CellValue result) {
    if (!this.meanComputed && this.count != 0) {
      this.mean = this.runningSum / (double)this.count;
      this.meanComputed = true;
      this.runningSum = 0.0D;
    } else if (this.count != 0) {
      double total = this.runningSum;
      result.type = 1;
      result.number = total;
    } else {
      result.setError((short)2);
    }

  }

  public final void reset() {
    if (!this.meanComputed) {
      this.count = 0;
      this.runningSum = 0.0D;
    }

  }
}
