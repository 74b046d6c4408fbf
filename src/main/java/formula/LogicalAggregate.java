package formula;

import app.model.Cell;

class LogicalAggregate extends FunctionBase2 {
	boolean isAnd, allTrue, anyTrue, hasValue, hasError;
	

	LogicalAggregate(boolean op) {
		isAnd = op;
	}
	
	final void evaluate(EvalContext ctx, CellValue value) {
		if (value.evaluateAsBoolean(ctx)) {
			boolean b = value.asBoolean();
			allTrue &= b;
			anyTrue |= b;
			hasValue = true;
		} else {
			hasError = true;
		}
	}
	
	// value types: 1 number, 3 boolean, 4 error
	final void accumulate(Cell cell) {
		if (cell.valueType == 3 || cell.valueType == 1) {
			boolean b = cell.asBoolean();
			allTrue &= b;
			anyTrue |= b;
			hasValue = true;
		} else if (cell.valueType == 4) {
			hasError = true;
		}
	}

	final void finish(CellValue value) {
		if (!hasValue || hasError) {
			value.setError((short) 3);
		} else {
			boolean b = isAnd ? allTrue : anyTrue;
			value.valueType = 3;
			value.numeric = b ? 1 : 0;
		}
	}
	
	final void reset() {
		allTrue = true;
		anyTrue = false;
		hasValue = false;
		hasError = false;
	}
	
}
