package formula;

import app.model.Cell;

/// Unlike [CountAllFunction], this implementation counts a scalar argument
/// only when `CellValue.calculate(FormulaEvaluator)` returns true, and a
/// range cell only when its type is 1.
class ConditionalCountFunction extends CountFunctionBase {
    ConditionalCountFunction() {
    }

    final void evaluate(FormulaEvaluator evaluator, CellValue value) {
        if (value.calculate(evaluator)) {
            this.count++;
        }
    }

    final void accumulate(Cell cell) {
        // Only type 1 counts here; cells of any other type, including 0, are skipped.
        if (cell.type == 1) {
            this.count++;
        }
    }
}
