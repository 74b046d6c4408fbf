/*
 * Multiplies a running product by one plus each numeric cell, so 0.1 and 0.2 scale it by 1.1 × 1.2
 * = 1.32. Blank cells are skipped, and any other cell type sets error 3 and freezes the product.
 */
package formula;

import app.model.Cell;

final class ProductAccumulator extends FunctionBase2 {
    double product;
    short errorCode;

    final void evaluate(FormulaEvaluator evaluator, CellValue value) {
        accumulate((Cell) value);
    }

    final void accumulate(Cell cell) {
        if (this.errorCode == 0) {
            if (cell.type == 1) {
                this.product *= cell.number + 1.0d;
            } else if (cell.type != 0) {
                this.errorCode = (short) 3;
            }
        }
    }

    final void finish(CellValue value) {
        if (this.errorCode == 0) {
            double d = this.product;
            value.type = 1;
            value.number = d;
            return;
        }
        value.setError(this.errorCode);
    }

    public final void reset() {
        this.errorCode = (short) 0;
    }
}
