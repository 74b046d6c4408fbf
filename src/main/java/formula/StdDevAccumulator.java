/*
 * Computes the sample standard deviation from a running count, sum and sum of squares, keeping the
 * first error seen.
 */
package formula;

import app.model.Cell;

class StdDevAccumulator extends FunctionBase2 {
  double sum;

  double sumSquares;

  int count;

  short errorCode;

  /**
   * For range cells, text counts toward n but adds 0, and a true boolean adds 1.
   */
  final void accumulate(Cell y) {
    if (y.type == 1) {
      sum += y.number;
      sumSquares += y.number * y.number;
      count++;
    } else if (y.type == 2) {
      count++;
    } else if (y.type == 3) {
      if (y.booleanValue()) {
        sum++;
        sumSquares++;
      }
      count++;
    } else if (y.type == 4 && errorCode == 0) {
      errorCode = (short) y.number;
    }
  }

  /**
   * Direct arguments: text and booleans are coerced, with a failed coercion recording its error,
   * and empty counts as 0. Range kinds are skipped.
   */
  final void evaluate(FormulaEvaluator ctx, CellValue y) {
    if (y.type == 1 || y.type == 2 || y.type == 3) {
      if (y.type != 1 && !y.calculate(ctx)) {
        if (errorCode == 0) {
          errorCode = (short) y.number;
        }
        return;
      }
    } else if (y.type == 4) {
      if (errorCode == 0) {
        errorCode = (short) y.number;
      }
      return;
    } else if (y.type == 0) {
      y.number = 0;
    } else {
      return;
    }
    sum += y.number;
    sumSquares += y.number * y.number;
    count++;
  }

  public final void iterate(FormulaEvaluator ctx, CellValue[] args, int firstArg, int count2) {
    ctx.collectRange(this, count2, firstArg, true);
  }

  final void finish(CellValue r) {
    if (r.type != 4) {
      if (errorCode != 0) {
        r.setError(errorCode);
        return;
      }
      if (count <= 1) {
        r.setError((short) 2);
        return;
      }
      // For example, values 2 and 4 give (2*20 - 36) / (2*1) = 2, so the result is about 1.414.
      double stddev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));
      r.type = 1;
      r.number = stddev;
    }
  }

  public final void reset() {
    sum = 0.0;
    sumSquares = 0.0;
    count = 0;
    errorCode = 0;
  }
}
