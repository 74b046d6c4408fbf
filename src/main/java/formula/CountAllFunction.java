package formula;

import app.model.Cell;

/// Bumps the count for every scalar argument unconditionally, and for
/// every range cell whose type is not 0.
class CountAllFunction extends CountFunctionBase {
    CountAllFunction() {
    }

    /**
     * Every scalar counts, even one of a kind that a range cell would skip.
     */
    final void evaluate(FormulaEvaluator evaluator, CellValue value) {
        this.count++;
    }

    final void accumulate(Cell cell) {
        if (cell.type != 0) {
            this.count++;
        }
    }
}
