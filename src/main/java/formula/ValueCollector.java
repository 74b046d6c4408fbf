/*
 * Collects numbers into row 0 of a target value's grid, one cell per added value, growing the row
 * as needed. bind and bindArray set the target and hand this collector to
 * evaluator.accumulateRange.
 */
package formula;

import app.model.Cell;

class ValueCollector extends StatAccumulator {
    int count;
    int capacity;
    CellValue target;

    final void add(double d) {
        this.count++;
        if (this.count > this.capacity) {
            // grow the backing row ahead of the current count
            int growth = 9 * (this.count / 8);
            if (growth < 4) {
                growth = 4;
            }
            if (growth - this.count > 1024) {
                growth = this.count + 1024;
            }
            this.target.grid.ensureSize(1, this.count + growth);
            this.capacity = this.target.grid.getCols();
            // If the grid still did not reach count, the value is dropped and count is rolled
            // back.
            if (this.count > this.capacity) {
                this.count--;
                return;
            }
        }
        this.target.grid.ensureSize(1, this.count);
        Cell cell = this.target.grid.getCell(0, this.count - 1);
        cell.type = 1;
        cell.number = d;
    }

    public final void bind(FormulaEvaluator evaluator, CellValue value, int index, int count) {
        this.target = value;
        // A blank target is calculated first; if refresh then fails, nothing is collected.
        if (this.target.type == 0) {
            this.target.calculate(evaluator);
        }
        if (this.target.refresh()) {
            this.capacity = this.target.grid.getCols();
            evaluator.accumulateRange(this, count, index);
        }
    }

    public final void bindArray(FormulaEvaluator evaluator, CellValue[] args, int index, int count) {
        this.target = args[index];
        if (this.target.type == 0) {
            this.target.calculate(evaluator);
        }
        if (this.target.refresh()) {
            this.capacity = this.target.grid.getCols();
            evaluator.accumulateRange(this, count, index);
        }
    }

    final void writeResult(CellValue value) {
    }

    public final void reset() {
        this.count = 0;
    }
}
