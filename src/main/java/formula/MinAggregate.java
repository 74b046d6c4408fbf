/*
 * Finds the smallest argument, taking direct values in evaluate and range cells in accumulate;
 * finish keeps an error already in the result, else reports the first recorded error, else the
 * minimum, or 0 when nothing was counted.
 */
package formula;

import app.model.Cell;

class MinAggregate extends FunctionBase2 {
	double min;
	int count;
	short errorCode;
	

	// value types: 0 empty, 1 number, 2 string, 3 boolean, 4 error
	final void evaluate(FormulaEvaluator ctx, CellValue value) {
		if (value.type == 1);
		else if (value.type == 2 || value.type == 3) {
			// A string or boolean that fails to convert is skipped, and its code kept if no error
			// was seen yet.
			if (!value.calculate(ctx)) {
				if (errorCode == 0) {
				    errorCode = (short) value.number;
				}
				return;
			}
		}
		else if (value.type == 4) {
            if (errorCode == 0) {
                errorCode = (short) value.number;
            }
            return;
        }
        else if (value.type != 0) {
            return;
        } else {
            value.number = 0.0;
        }
		if (value.number < min) {
			min = value.number;
		}
		count++;
	}

	final void accumulate(Cell cell) {
		if (cell.type == 1) {
			if (cell.number < min) {
				min = cell.number;
			}
			count++;
		}
		else if (cell.type == 2) {
			// Range text acts as zero, lowering only a positive minimum.
			if (min > 0) {
				min = 0;
			}
			count++;
		}
		else if (cell.type == 3) {
			if (cell.number < min) {
				min = cell.number;
			}
			count++;
		}
		else if (cell.type == 4 && errorCode == 0) {
			errorCode = (short) cell.number;
		}
	}
	
	public final void evaluateRange(FormulaEvaluator ctx, CellValue[] stack, int top, int args) {
	    ctx.collectRange(this, args, top, true);
	}

	final void finish(CellValue value) {
        if (value.type == 4) {
            return;
        } else if (errorCode != 0) {
            value.setError(errorCode);
        } else if (count == 0) {
			value.type = 1;
			value.number = 0.0;
		} else {
            final double d = min;
            value.type = 1;
            value.number = d;
        }
	}
	
	public final void reset() {
		// Every finite value is at most this start, so the first counted one replaces it.
		min = Double.MAX_VALUE;
		count = 0;
		errorCode = 0;
	}
	
}
