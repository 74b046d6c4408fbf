/*
 * Gathers count, sum and sum of squares from argument values (evaluate) and from range cells
 * (accumulate), keeping the first error code met. finish turns these into a population standard
 * deviation, and reset zeroes all four for the next set.
 */
package formula;

import app.model.Cell;

class StdDevAccumulator2 extends FunctionBase2 {
    double sum;
    double sumSquares;
    int count;
    short errorCode;

    final void evaluate(FormulaEvaluator evaluator, CellValue value) {
        // Types 2 and 3 are converted by calculate first, and when that fails its number is kept
        // as the error code. A type-0 value counts as 0, and other non-numeric types are ignored.
        if (value.type != 1) {
            if (value.type == 2 || value.type == 3) {
                if (!value.calculate(evaluator)) {
                    if (this.errorCode == 0) {
                        this.errorCode = (short) ((int) value.number);
                        return;
                    }
                    return;
                }
            } else if (value.type == 4) {
                if (this.errorCode == 0) {
                    this.errorCode = (short) ((int) value.number);
                    return;
                }
                return;
            } else if (value.type != 0) {
                return;
            } else {
                value.number = 0.0d;
            }
        }
        this.sum += value.number;
        this.sumSquares += value.number * value.number;
        this.count++;
    }

    final void accumulate(Cell cell) {
        if (cell.type == 1) {
            this.sum += cell.number;
            this.sumSquares += cell.number * cell.number;
            this.count++;
        } else if (cell.type == 2) {
            this.count++;
        } else if (cell.type == 3) {
            if (cell.booleanValue()) {
                this.sum += 1.0d;
                this.sumSquares += 1.0d;
            }
            this.count++;
        } else if (cell.type == 4 && this.errorCode == 0) {
            this.errorCode = (short) ((int) cell.number);
        }
    }

    public final void bindArray(FormulaEvaluator evaluator, CellValue[] args, int index, int count) {
        evaluator.collectRange(this, count, index, true);
    }

    final void finish(CellValue value) {
        // An error already in value is kept. Example: values 1, 2, 3 give count 3, sum 6 and
        // squares 14, so (3·14 − 36) / 9 = 0.667, and the result is about 0.816.
        if (value.type != 4) {
            if (this.errorCode != 0) {
                value.setError(this.errorCode);
            } else if (this.count <= 0) {
                value.setError((short) 2);
            } else {
                // population standard deviation
                double sqrt = Math.sqrt((this.count * this.sumSquares - this.sum * this.sum) / ((double) this.count * this.count));
                value.type = 1;
                value.number = sqrt;
            }
        }
    }

    public final void reset() {
        this.sum = 0.0d;
        this.sumSquares = 0.0d;
        this.count = 0;
        this.errorCode = 0;
    }
}
