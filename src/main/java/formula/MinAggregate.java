package formula;

import app.model.Cell;

class MinAggregate extends FunctionBase2 {
	double min;
	int count;
	short errorCode;
	

	// value types: 0 empty, 1 number, 2 string, 3 boolean, 4 error
	final void evaluate(EvalContext ctx, CellValue value) {
		if (value.valueType == 1);
		else if (value.valueType == 2 || value.valueType == 3) {
			if (!value.calculate(ctx)) {
				if (errorCode == 0) {
				    errorCode = (short) value.numeric;
				}
				return;
			}
		}
		else if (value.valueType == 4) {
            if (errorCode == 0) {
                errorCode = (short) value.numeric;
            }
            return;
        }
        else if (value.valueType != 0) {
            return;
        } else {
            value.numeric = 0.0;
        }
		if (value.numeric < min) {
			min = value.numeric;
		}
		count++;
	}

	final void accumulate(Cell cell) {
		if (cell.valueType == 1) {
			if (cell.numeric < min) {
				min = cell.numeric;
			}
			count++;
		}
		else if (cell.valueType == 2) {
			if (min > 0) {
				min = 0;
			}
			count++;
		}
		else if (cell.valueType == 3) {
			if (cell.numeric < min) {
				min = cell.numeric;
			}
			count++;
		}
		else if (cell.valueType == 4 && errorCode == 0) {
			errorCode = (short) cell.numeric;
		}
	}
	
	public final void evaluateRange(EvalContext ctx, CellValue[] stack, int top, int args) {
	    ctx.accumulate(this, args, top, true);
	}

	final void finish(CellValue value) {
        if (value.valueType == 4) {
            return;
        } else if (errorCode != 0) {
            value.setError(errorCode);
        } else if (count == 0) {
			value.valueType = 1;
			value.numeric = 0.0;
		} else {
            final double d = min;
            value.valueType = 1;
            value.numeric = d;
        }
	}
	
	final void reset() {
		min = Double.MAX_VALUE;
		count = 0;
		errorCode = 0;
	}
	
}
