/*
 * Averages argument values. Direct operands count when numeric, when types 2 and 3 convert through
 * calculate, and as 0 for type 0. Range cells count as numbers, as 1 or 0 for booleans, and as 0
 * for type 2. The first error code is kept, and finish reports it, or error 2 when nothing was
 * counted.
 */
package formula;

import app.model.Cell;

class SumAccumulator extends FunctionBase2 {
	double total;
	int count;
	short errorCode;

	@Override
	final void evaluate(FormulaEvaluator evaluator, CellValue operand) {
		if (operand.type != 1) {
			if (operand.type != 2 && operand.type != 3) {
				if (operand.type == 4) {
					if (errorCode == 0)
						errorCode = (short) (int) operand.number;
					return;
				}
				if (operand.type != 0)
					return;
				// A type 0 operand counts as 0 and still raises count.
				operand.number = 0.0;
			} else if (!operand.calculate(evaluator)) {
				if (errorCode == 0)
					errorCode = (short) (int) operand.number;
				return;
			}
		}
		total += operand.number;
		count++;
	}

	@Override
	final void accumulate(Cell cell) {
		if (cell.type == 1) {
			total += cell.number;
			count++;
			return;
		}
		if (cell.type == 2) {
			// A type 2 cell raises the count without adding to the total, so it lowers the
			// average.
			count++;
			return;
		}
		if (cell.type == 3) {
			if (cell.booleanValue())
				total += 1.0;
			count++;
			return;
		}
		if (cell.type == 4 && errorCode == 0)
			errorCode = (short) (int) cell.number;
	}

	public final void evaluate(FormulaEvaluator evaluator, CellValue[] operands, int argIndex, int argCount) {
		evaluator.collectRange(this, argCount, argIndex, true);
	}

	@Override
	final void finish(CellValue result) {
		if (result.type == 4)
			return;
		if (errorCode != 0)
			result.setError(errorCode);
		else if (count <= 0)
			result.setError((short) 2);
		else {
			// Example: cells 4 and 2 with a true boolean give (4 + 2 + 1) / 3 = 7/3.
			double average = total / count;
			result.type = 1;
			result.number = average;
		}
	}

	@Override
	public final void reset() {
		total = 0.0;
		count = 0;
		errorCode = 0;
	}
}
