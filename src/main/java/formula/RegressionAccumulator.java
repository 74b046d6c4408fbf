/*
 * Sums values from a range into a 1x3 array of sumX, sumY and a bit mask. Numbers add only to
 * sumX. Text is evaluated as an array whose first row gives the x, y and mask parts. The first
 * error seen is kept and reported in place of a result. iterateRange must run first, because it
 * sets the evaluator used by accumulate and by the work value.
 */
package formula;

import app.model.Cell;

class RegressionAccumulator extends FunctionBase2 {
  double sumX;

  double sumY;

  int count;

  int mask;

  short errorCode;

  FormulaEvaluator context;

  CellValue work = new CellValue(null, null);

  /**
   * An error cell sets the error code only if none is set yet. Kinds other than number, text and
   * error give error 6.
   */
  final void accumulate(Cell y) {
    if (y.type == 1) {
      sumX += y.number;
      count++;
    } else if (y.type == 2) {
      if (ArrayEvaluator.evaluateArray(context, y, work)) {
        Cell[] pair = work.grid.getRow(0);
        sumX += pair[0].number;
        sumY += pair[1].number;
        mask |= (int) pair[2].number;
        count++;
      } else if (errorCode == 0) {
        errorCode = 6;
      }
    } else if (y.type == 4) {
      if (errorCode == 0) {
        errorCode = (short) y.number;
      }
    } else if (errorCode == 0) {
      errorCode = 6;
    }
  }

  /**
   * Same as accumulate, but uses the evaluator passed in.
   */
  final void evaluate(FormulaEvaluator ctx, CellValue y) {
    if (y.type == 1) {
      sumX += y.number;
      count++;
    } else if (y.type == 2) {
      if (ArrayEvaluator.evaluateArray(ctx, y, work)) {
        Cell[] pair = work.grid.getRow(0);
        sumX += pair[0].number;
        sumY += pair[1].number;
        mask |= (int) pair[2].number;
        count++;
      } else if (errorCode == 0) {
        errorCode = 6;
      }
    } else if (y.type == 4) {
      if (errorCode == 0) {
        errorCode = (short) y.number;
      }
    } else if (errorCode == 0) {
      errorCode = 6;
    }
  }

  final void iterateRange(FormulaEvaluator ctx, int trend, int arrayMode) {
    this.context = ctx;
    work.context = ctx;
    work.dateFormat = ctx.context.dateContext;
    ctx.collectRange(this, trend, arrayMode, false);
  }

  /**
   * Builds the 1x3 row in work and stores it into r, unless r already holds an error.
   */
  final void finish(CellValue r) {
    if (r.type != 4) {
      if (errorCode != 0) {
        r.setError(errorCode);
        return;
      }
      Cell[] regressionValues = work.allocateGrid(1, 3).getRow(0);
      regressionValues[0].type = 1;
      regressionValues[0].number = sumX;
      regressionValues[1].type = 1;
      regressionValues[1].number = sumY;
      regressionValues[2].type = 1;
      regressionValues[2].number = mask;
      ArrayEvaluator.storeArray(r, work, context);
    }
  }

  public final void reset() {
    sumX = sumY = 0.0;
    mask = count = 0;
    errorCode = 0;
  }
}
