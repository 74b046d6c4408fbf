/*
 * Base for two-argument reductions over paired cells. apply validates the arguments at args[index]
 * and args[index + 1], checks that they hold the same number of cells, and calls reduce. reduce
 * resets the subclass, feeds each numeric pair to accumulate and calls store. The result, or any
 * error, is written into the first argument.
 */
package formula;

import app.model.Cell;
import app.model.CellBase;
import app.model.CellMatrix;

abstract class PairReduction extends CellBase {
    int pairCount;
    CellValue first;
    CellValue second;
    CellMatrix firstGrid;
    CellMatrix secondGrid;
    int firstRows;
    int secondRows;
    int firstCols;
    int secondCols;

    abstract void accumulate(double left, double right);

    public void apply(FormulaEvaluator evaluator, CellValue[] args, int index) {
        this.first = args[index];
        this.second = args[index + 1];
        // Each argument must be a number, some kind of range or a matrix, and refresh must succeed
        // on both; otherwise the first argument gets error 3.
        if ((this.first.type != 1 && !this.first.isAnyRange() && !this.first.isMatrix()) || ((this.second.type != 1 && !this.second.isAnyRange() && !this.second.isMatrix()) || !this.first.refresh() || !this.second.refresh())) {
            this.first.setError((short) 3);
            return;
        }
        this.firstGrid = this.first.grid;
        this.secondGrid = this.second.grid;
        this.firstRows = this.firstGrid.getRows();
        this.secondRows = this.secondGrid.getRows();
        this.firstCols = this.firstGrid.getCols();
        this.secondCols = this.secondGrid.getCols();
        // Only the cell counts must match, not the shapes: 2x3 against 3x2 (6 cells each) goes
        // ahead, while 2x3 against 1x5 gives error 7.
        if (this.firstRows * this.firstCols != this.secondRows * this.secondCols) {
            this.first.setError((short) 7);
            return;
        }
        reduce();
        // If store left no error but no pair had two numbers, the result becomes error 2.
        if (this.first.type != 4 && this.pairCount <= 0) {
            this.first.setError((short) 2);
        }
    }

    /** Walks both grids in row-major order and feeds every pair of numeric cells to accumulate. */
    public final void reduce() {
        this.pairCount = 0;
        // Starting at row -1 with the column at its limit makes the first pass roll over to row 0,
        // column 0 and load that row.
        int firstRow = -1;
        int firstCol = this.firstCols;
        int secondRow = -1;
        int secondCol = this.secondCols;
        Cell[] firstCells = null;
        Cell[] secondCells = null;
        reset();
        while (true) {
            firstCol++;
            if (firstCol >= this.firstCols) {
                firstCol = 0;
                firstRow++;
                if (firstRow >= this.firstRows) {
                    break;
                }
                firstCells = this.firstGrid.getRow(firstRow);
            }
            secondCol++;
            // The two grids advance separately, so the k-th cells of each in row-major order are
            // paired even when the shapes differ.
            if (secondCol >= this.secondCols) {
                secondCol = 0;
                secondRow++;
                if (secondRow >= this.secondRows) {
                    break;
                }
                secondCells = this.secondGrid.getRow(secondRow);
            }
            Cell cell = firstCells[firstCol];
            if (cell.type == 1) {
                double d = cell.number;
                Cell cell2 = secondCells[secondCol];
                if (cell2.type == 1) {
                    accumulate(d, cell2.number);
                    this.pairCount++;
                }
            }
        }
        store(this.first);
    }

    abstract void store(CellValue value);

    public abstract void reset();
}
