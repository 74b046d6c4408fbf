/*
 * Collects numeric argument values, in order, into the array held by operands[argIndex], at cells
 * (0, 0), (0, 1) and onward. Error values keep the first error code. Any other direct operand
 * gives error 3, while other range cells are skipped. finish only reports the error; the values
 * stay in the target.
 */
package formula;

import app.model.Cell;

class ValueCollector2 extends FunctionBase2 {
	int size;
	int capacity;
	CellValue target;
	short errorCode;

	// Grows the grid by about an eighth, at least to 4 and by at most 1024 cells.
	private final void store(double number) {
		if (++size > capacity) {
			// Example: size 17 gives 9 · 2 = 18, size 3 gives 0 and is raised to 4, and size 10000
			// gives 11250, capped to 11024.
			int newSize = 9 * (size / 8);
			if (newSize < 4)
				newSize = 4;
			if (newSize - size > 1024)
				newSize = size + 1024;
			target.grid.ensureSize(1, newSize);
		}
		target.grid.ensureSize(1, size);
		Cell cell = target.grid.getCell(0, size - 1);
		cell.type = 1;
		cell.number = number;
	}

	@Override
	final void evaluate(FormulaEvaluator evaluator, CellValue operand) {
		if (operand.type == 1) {
			store(operand.number);
			return;
		}
		if (operand.type == 4) {
			if (errorCode == 0)
				errorCode = (short) (int) operand.number;
			return;
		}
		if (errorCode == 0)
			errorCode = 3;
	}

	@Override
	final void accumulate(Cell cell) {
		if (cell.type == 1) {
			store(cell.number);
			return;
		}
		if (cell.type == 4 && errorCode == 0)
			errorCode = (short) (int) cell.number;
	}

	public final void evaluate(FormulaEvaluator evaluator, CellValue[] operands, int argIndex, int argCount) {
		target = operands[argIndex];
		// The target becomes an array that the values are collected into.
		if (target.refresh()) {
			// Capacity starts from the rows already in the refreshed target.
			capacity = target.grid.getRows();
			evaluator.collectRange(this, argCount, argIndex, true);
		}
	}

	@Override
	final void finish(CellValue result) {
		if (errorCode != 0)
			result.setError(errorCode);
	}

	@Override
	public final void reset() {
		// Capacity is kept across resets.
		size = 0;
		errorCode = 0;
	}
}
