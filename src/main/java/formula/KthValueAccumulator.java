/*
 * Finds the k-th largest of the numbers in a range and writes the answer back into the range
 * argument's slot. For k up to 5, add keeps a sorted top-k row. For larger k it stores every
 * value, and evaluate shell-sorts them once at the end. writeResult does nothing, because evaluate
 * writes the result itself.
 */
package formula;

import app.model.Cell;

class KthValueAccumulator extends StatAccumulator {
    int count;
    int capacity;
    CellValue rangeArg;
    CellValue kArg;
    app.model.Cell[] values;
    int k;

    final void add(double value) {
        // small k: keep only the k largest values, sorted in descending order
        if (this.k <= 5) {
            ++this.count;
            if (this.count == 1) {
                this.rangeArg.allocateGrid(1, this.k);
                this.values = this.rangeArg.grid.getRow(0);
                app.model.Cell first = this.values[this.count - 1];
                first.type = 1;
                first.number = value;
            } else if (this.count > this.k && !(value > this.values[this.k - 1].number)) {
                // not larger than the current k-th largest value
            } else {
                // The new value takes the last slot in use, or the k-th slot once the row is full,
                // and moves toward the front while it is larger than its neighbour. With k 3 and
                // values 5, 9, 1, 7 the row becomes [5], then [9,5], then [9,5,1]; then 7 replaces
                // 1 and moves up to give [9,7,5], so the answer is 5.
                int row = Math.min(this.count, this.k) - 2;
                app.model.Cell slot = this.values[row + 1];
                slot.type = 1;
                slot.number = value;

                while(row >= 0) {
                    if (value <= this.values[row].number) {
                        return;
                    }

                    app.model.Cell swapped = this.values[row];
                    this.values[row] = this.values[row + 1];
                    this.values[row + 1] = swapped;
                    --row;
                }

            }
        } else {
            // large k: collect every value and sort once at the end
            ++this.count;
            if (this.count > this.capacity) {
                if (this.capacity == 0) {
                    this.rangeArg.ensureGrid();
                }

                // Growth is about one eighth above the count, at least 4 and never more than 1024
                // past it; for example, count 17 gives 18.
                int newCapacity = 9 * (this.count / 8);
                if (newCapacity < 4) {
                    newCapacity = 4;
                }

                if (newCapacity - this.count > 1024) {
                    newCapacity = this.count + 1024;
                }

                this.rangeArg.grid.ensureSize(1, newCapacity);
            }

            // This makes sure the grid holds at least count cells, whatever the growth step chose.
            this.rangeArg.grid.ensureSize(1, this.count);
            app.model.Cell item = this.rangeArg.grid.getCell(0, this.count - 1);
            item.type = 1;
            item.number = value;
        }

    }

    public final void evaluate(FormulaEvaluator context, CellValue[] items, int argCount) {
        this.rangeArg = items[argCount];
        this.kArg = items[argCount + 1];
        if (this.kArg.evaluateAsInt(context)) {
            this.k = (int)this.kArg.number;
            if (this.k > 0) {
                this.capacity = this.rangeArg.isMatrix() ? this.rangeArg.grid.getRows() * this.rangeArg.grid.getCols() : 0;
                context.accumulateRange(this, 1, argCount);
                if (this.rangeArg.type == 4) {
                    return;
                }

                // Fewer numbers than k, including an empty range, gives error 6.
                if (this.count < this.k) {
                    this.rangeArg.setError((short)6);
                    return;
                }

                if (this.k > 5) {
                    this.partialSort(this.rangeArg.grid.getRow(0), this.count, true);
                }

                double kth = this.rangeArg.grid.getCell(0, this.k - 1).number;
                this.rangeArg.type = 1;
                this.rangeArg.number = kth;
            } else {
                this.rangeArg.setError((short)6);
            }
        } else {
            // A k that does not evaluate to an integer propagates error 2.
            context.propagateError(2, argCount);
        }

    }

    final void writeResult(CellValue result) {
    }

    public final void reset() {
        this.count = 0;
    }

    // shell sort; descending order when the flag is set
    private final void partialSort(app.model.Cell[] row, int n, boolean descending) {
        // Called only with n at least k, so n exceeds 5 and the gap sequence starts above 1.
        int gap = n;

        do {
            gap /= 2;
            for (int index = gap; index < n; ++index) {
                app.model.Cell e = row[index];
                int k = index;

                // XOR with the flag inverts the comparison. With descending set, smaller elements
                // shift right and larger ones move toward index 0.
                while ((row[k - gap].number > e.number) ^ descending) {
                    row[k] = row[k - gap];
                    k -= gap;
                    if (k < gap) {
                        break;
                    }
                }

                row[k] = e;
            }
        } while(gap > 1);

    }
}
