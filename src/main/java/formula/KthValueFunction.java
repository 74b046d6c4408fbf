/*
 * Finds the k-th smallest number fed through add during a range accumulation. The result goes into
 * the first argument, which also hosts the grid of collected values. evaluate reads k, runs the
 * accumulation and takes the answer from row 0 of that grid. add stores values differently for
 * small and large k, and reset clears only size between runs.
 */
package formula;

import app.model.Cell;

/// Returns the **k-th smallest** of the collected values.
///
/// - for `k <= 5` only the `k` smallest values are kept, in ascending
///   order, by inserting each new value into place;
/// - for larger `k` every value is collected into the grid of the first
///   argument (grown in steps), then sorted with [KthValueFunction#shellSort].
///
/// A `k` that is not positive, or larger than the number of values, gives
/// error code 6.

class KthValueFunction extends StatAccumulator {
    int size;
    int capacity;
    CellValue ref;
    CellValue kArg;
    Cell[] values;
    int k;

    KthValueFunction() {
    }

    final void add(double d) {
        if (this.k <= 5) {
            this.size++;
            if (this.size == 1) {
                this.ref.allocateGrid(1, this.k);
                this.values = this.ref.grid.getRow(0);
                Cell y = this.values[this.size - 1];
                y.type = 1;
                y.number = d;
            } else if (this.size <= this.k || d < this.values[this.k - 1].number) {
                int i = (this.size > this.k ? this.k : this.size) - 2;
                Cell y = this.values[i + 1];
                y.type = 1;
                y.number = d;

                while (i >= 0) {
                    if (d >= this.values[i].number) {
                        break;
                    }

                    Cell tmp = this.values[i];
                    this.values[i] = this.values[i + 1];
                    this.values[i + 1] = tmp;
                    i--;
                }
            }
        } else {
            this.size++;
            if (this.size > this.capacity) {
                if (this.capacity == 0) {
                    this.ref.ensureGrid();
                }

                // The step grows by about an eighth, is at least 4, and goes no more than 1024
                // beyond size: size 17 asks for 9 * 2 = 18.
                int i = 9 * (this.size / 8);
                if (i < 4) {
                    i = 4;
                }

                if (i - this.size > 1024) {
                    i = this.size + 1024;
                }

                this.ref.grid.ensureSize(1, i);
            }

            // This call ensures room for the new value even when the step above falls below size,
            // as it does for size 5, where the step is 4.
            this.ref.grid.ensureSize(1, this.size);
            Cell y = this.ref.grid.getCell(0, this.size - 1);
            y.type = 1;
            y.number = d;
        }
    }

    public final void evaluate(FormulaEvaluator evaluator, CellValue[] args, int i) {
        this.ref = args[i];
        this.kArg = args[i + 1];
        // A k that cannot be read as an integer passes code 2 and the argument index to
        // propagateError, and nothing is accumulated.
        if (!this.kArg.evaluateAsInt(evaluator)) {
            evaluator.propagateError(2, i);
        } else {
            this.k = (int) this.kArg.number;
            if (this.k > 0) {
                this.capacity = this.ref.isMatrix() ? this.ref.grid.getRows() : 0;
                evaluator.accumulateRange(this, 1, i);
                // Skipped when the accumulation left type 4 in the first argument, so that value
                // stays as it is.
                if (this.ref.type != 4) {
                    if (this.size < this.k) {
                        this.ref.setError((short) 6);
                    } else {
                        if (this.k > 5) {
                            this.shellSort(this.ref.grid.getRow(0), this.size, false);
                        }

                        CellValue target = this.ref;
                        double d = this.ref.grid.getCell(0, this.k - 1).number;
                        target.type = 1;
                        target.number = d;
                    }
                }
            } else {
                this.ref.setError((short) 6);
            }
        }
    }

    final void writeResult(CellValue value) {
    }

    public final void reset() {
        this.size = 0;
    }

    /**
     * Gap-halving insertion sort. reverse flips the comparison to give descending order, and the j
     * < h check stops before the index drops below zero.
     */
    private final void shellSort(Cell[] table, int n, boolean reverse) {
        int h = n;

        do {
            h /= 2;

            for (int i = h; i < n; i++) {
                Cell tmp = table[i];

                int j;
                for (j = i; table[j - h].number > tmp.number ^ reverse; ) {
                    table[j] = table[j - h];
                    j -= h;
                    if (j < h) {
                        break;
                    }
                }

                table[j] = tmp;
            }
        } while (h > 1);
    }
}
