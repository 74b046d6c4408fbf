/*
 * Computes the population variance, dividing by n rather than n−1. evaluate takes single argument
 * values and accumulate takes range cells. Both update the same sums and keep only the first error
 * code, which finish reports ahead of any result.
 */
package formula;

import app.model.Cell;

class PopulationVarianceAccumulator extends FunctionBase2 {
  double sum;
  double sumSquares;
  int count;
  short errorCode;

  final void evaluate(FormulaEvaluator context, CellValue target) {
    if (target.type != 1) {
      if (target.type != 2 && target.type != 3) {
        if (target.type == 4) {
          if (this.errorCode == 0) {
            this.errorCode = (short)((int)target.number);
          }

          return;
        }

        if (target.type != 0) {
          return;
        }

        // An empty argument counts as zero.
        target.number = 0.0D;
      } else if (!target.calculate(context)) {
        if (this.errorCode == 0) {
          this.errorCode = (short)((int)target.number);
        }

        return;
      }
    }

    this.sum += target.number;
    this.sumSquares += target.number * target.number;
    ++this.count;
  }

  final void accumulate(app.model.Cell item) {
    if (item.type == 1) {
      this.sum += item.number;
      this.sumSquares += item.number * item.number;
      ++this.count;
    } else if (item.type == 2) {
      ++this.count;
    } else if (item.type == 3) {
      if (item.booleanValue()) {
        this.sum += 1.0D;
        this.sumSquares += 1.0D;
      }

      ++this.count;
    } else if (item.type == 4 && this.errorCode == 0) {
      this.errorCode = (short)((int)item.number);
    }

  }

  public final void apply(FormulaEvaluator context, CellValue[] items, int argCount, int All) {
    context.collectRange(this, All, argCount, true);
  }

  final void finish(CellValue result) {
    // An error already in the result slot is left as it is. Otherwise a recorded error comes
    // first, and no values at all gives error 2.
    if (result.type != 4) {
      if (this.errorCode != 0) {
        result.setError(this.errorCode);
      } else if (this.count <= 0) {
        result.setError((short)2);
      } else {
        // For example, values 2 and 4 give (2·20 − 36) / 4 = 1.
        double variance = ((double)this.count * this.sumSquares - this.sum * this.sum) / ((double)this.count * (double)this.count);
        result.type = 1;
        result.number = variance;
      }
    }

  }

  public final void reset() {
    this.sumSquares = this.sum = 0.0D;
    this.errorCode = 0;
    this.count = 0;
  }
}
