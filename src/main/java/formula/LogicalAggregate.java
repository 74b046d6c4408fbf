/*
 * Folds argument values into an AND or OR result chosen by isAnd, tracking whether all and whether
 * any values were true.
 */
package formula;

import app.model.Cell;

class LogicalAggregate extends FunctionBase2 {
	boolean isAnd, allTrue, anyTrue, hasValue, hasError;
	

	LogicalAggregate(boolean op) {
		isAnd = op;
	}
	
	final void evaluate(FormulaEvaluator ctx, CellValue value) {
		if (value.evaluateAsBoolean(ctx)) {
			boolean b = value.booleanValue();
			allTrue &= b;
			anyTrue |= b;
			hasValue = true;
		} else {
			hasError = true;
		}
	}
	
	// value types: 1 number, 3 boolean, 4 error
	final void accumulate(Cell cell) {
		// Numbers and booleans count from cells; errors are recorded and any other type is
		// skipped.
		if (cell.type == 3 || cell.type == 1) {
			boolean b = cell.booleanValue();
			allTrue &= b;
			anyTrue |= b;
			hasValue = true;
		} else if (cell.type == 4) {
			hasError = true;
		}
	}

	final void finish(CellValue value) {
		// No usable value or any error gives error 3.
		if (!hasValue || hasError) {
			value.setError((short) 3);
		} else {
			boolean b = isAnd ? allTrue : anyTrue;
			value.type = 3;
			value.number = b ? 1 : 0;
		}
	}
	
	public final void reset() {
		allTrue = true;
		anyTrue = false;
		hasValue = false;
		hasError = false;
	}
	
}
