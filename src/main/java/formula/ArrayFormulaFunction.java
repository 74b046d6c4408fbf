/*
 * Evaluates array and statistical formula functions over cell grids, choosing the work by the
 * per-instance mode number. evaluate handles the forms called without an argument count and
 * evaluateChecked the forms that receive one; the same mode number selects different work in each.
 * Arguments sit in consecutive stack slots from sp, and the shown code writes its answer back into
 * stack[sp] as a number, an error or a reshaped grid. Many modes create a helper on first use,
 * cache it in a field of the FormulaEvaluator and delegate to it, so later calls share that
 * object. Matrix work runs in place on CellMatrix storage with spare rows as scratch: the
 * least-squares fit chains decomposeSvd and multiplyTranspose, the projection modes re-enter
 * evaluateChecked with a fit mode, and determinantInPlace serves both the determinant and the
 * inverse.
 */
package formula;

import app.model.Cell;
import app.model.CellMatrix;

/**
 * All behaviour comes from the mode byte, so two function ids given the same mode compute the same
 * thing within each evaluate method.
 */
class ArrayFormulaFunction extends FunctionBase {
    /**
     * Selects the switch branch in both evaluate methods; evaluateChecked overwrites it for the
     * length of one nested call when projecting a fit and restores it afterwards, so anything
     * running inside that call sees the fit mode.
     */
    byte mode;

    /**
     * Pairs each listed function id with its mode. Several ids share a mode number, and mode 0x15
     * (21) has a branch only in evaluateChecked. The ids given 0x1030 also get extraFlags 0x10,
     * and every other id gets 0x1020.
     */
    ArrayFormulaFunction() {
        new ArrayFormulaFunction((short)0x31, (byte)0).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x137, (byte)0).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x13b, (byte)1).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x135, (byte)2).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x13A, (byte)3).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x133, (byte)4).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x134, (byte)5).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x138, (byte)6).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x139, (byte)7).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x145, (byte)8).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x146, (byte)9).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x14b, (byte)10).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x148, (byte)11).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x149, (byte)0x15).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x147, (byte)12).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xFC, (byte)13).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x32, (byte)1).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x33, (byte)2).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x34, (byte)3).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xD8, (byte)4).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x13d, (byte)5).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x14a, (byte)6).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x13f, (byte)7).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x140, (byte)8).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x142, (byte)9).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x143, (byte)10).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xE3, (byte)11).protectedFlag = 0x1020;
        ArrayFormulaFunction function362 = new ArrayFormulaFunction((short)0x16A, (byte)12);
        function362.protectedFlag = 0x1030;
        function362.extraFlags = 0x10;
        ArrayFormulaFunction function363 = new ArrayFormulaFunction((short)0x16B, (byte)13);
        function363.protectedFlag = 0x1030;
        function363.extraFlags = 0x10;
        new ArrayFormulaFunction((short)0x10D, (byte)14).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x13E, (byte)15).protectedFlag = 0x1020;
        ArrayFormulaFunction function361 = new ArrayFormulaFunction((short)0x169, (byte)16);
        function361.protectedFlag = 0x1030;
        function361.extraFlags = 0x10;
        ArrayFormulaFunction function364 = new ArrayFormulaFunction((short)0x16C, (byte)17);
        function364.protectedFlag = 0x1030;
        function364.extraFlags = 0x10;
        ArrayFormulaFunction function366 = new ArrayFormulaFunction((short)0x16E, (byte)18);
        function366.protectedFlag = 0x1030;
        function366.extraFlags = 0x10;
        ArrayFormulaFunction function365 = new ArrayFormulaFunction((short)0x16D, (byte)19);
        function365.protectedFlag = 0x1030;
        function365.extraFlags = 0x10;
        ArrayFormulaFunction function367 = new ArrayFormulaFunction((short)0x16F, (byte)20);
        function367.protectedFlag = 0x1030;
        function367.extraFlags = 0x10;
        new ArrayFormulaFunction((short)0x53, (byte)14).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xA3, (byte)15).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xA4, (byte)16).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0xA5, (byte)17).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x12f, (byte)20).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x130, (byte)19).protectedFlag = 0x1020;
        new ArrayFormulaFunction((short)0x131, (byte)18).protectedFlag = 0x1020;
    }

    public ArrayFormulaFunction(short functionId, byte mode) {
        super(functionId);
        this.mode = mode;
    }

    /**
     * Runs the branch for mode on the arguments starting at stack[sp] and stores the outcome in
     * stack[sp]. Modes 10 to 12 and 14 to 17 compute here or through percentile; the others
     * delegate to a cached helper, and modes 4 and 6 share one.
     */
    @Override
    public final void evaluate(FormulaEvaluator context, CellValue[] stack, int sp) {
        switch (mode) {
            case 0:
                // The helper is built only while the evaluator field is still null, so every later
                // call on the same evaluator reuses that object and any state it keeps.
                if (context.pairB == null) {
                    context.pairB = new ScalarResult();
                }
                context.pairB.apply(context, stack, sp);
                return;
            case 1:
                if (context.pairA == null) {
                    context.pairA = new LinearRegressionFunction();
                }
                context.pairA.apply(context, stack, sp);
                return;
            case 2:
                if (context.pairJ == null) {
                    context.pairJ = new TrendFunction();
                }
                context.pairJ.apply(context, stack, sp);
                return;
            case 3:
                if (context.pairE == null) {
                    context.pairE = new StandardErrorAggregate();
                }
                context.pairE.apply(context, stack, sp);
                return;
            case 4:
            // Both mode numbers reach the same helper and the same apply call, so they give the
            // same result here.
            case 6:
                if (context.pairI == null) {
                    context.pairI = new CorrelationAccumulator();
                }
                context.pairI.apply(context, stack, sp);
                return;
            case 5:
                if (context.pairC == null) {
                    context.pairC = new SlopeFunction();
                }
                context.pairC.apply(context, stack, sp);
                return;
            case 7:
                if (context.pairD == null) {
                    context.pairD = new SquareFunction();
                }
                context.pairD.apply(context, stack, sp);
                return;
            case 8:
                if (context.statD == null) {
                    context.statD = new KthValueAccumulator();
                }
                ((KthValueAccumulator)context.statD).evaluate(context, stack, sp);
                return;
            case 9:
                if (context.statE == null) {
                    context.statE = new KthValueFunction();
                }
                ((KthValueFunction)context.statE).evaluate(context, stack, sp);
                return;
            // Trimmed mean. bindArray gathers the values into row 0 of result.grid, getCols()
            // entries wide. stack[sp + 1] holds the total fraction to drop, which is split evenly
            // between the two ends.
            case 10: {
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                CellValue result = stack[sp];
                CellValue fractionArg = stack[sp + 1];
                ((ValueCollector)context.statJ).bindArray(context, stack, sp, 1);
                // An error that bindArray leaves in result skips the computation and stays as the
                // answer.
                if (result.type != 4) {
                    if (fractionArg.calculate(context)) {
                        double fraction = fractionArg.number;
                        int count = result.grid.getCols();
                        // The fraction must lie in 0..1 inclusive, otherwise error 6.
                        if (!(fraction < 0.0) && !(fraction > 1.0)) {
                            if (count > 0) {
                                FunctionBase.sortValues(result.grid.getRow(0), count, false);
                                // Values dropped from each end, rounded down. With count 10 and
                                // fraction 0.25, (int)(0.125 * 10) = 1, so sorted indices 1..8 are
                                // averaged over kept = 8.
                                int trimmed = (int)(fraction / 2.0 * count);
                                int end = count - trimmed;
                                double sum = 0.0;
                                Cell[] values = result.grid.getRow(0);
                                for (int k = trimmed; k < end; k++) {
                                    sum += values[k].number;
                                }
                                int kept = end - trimmed;
                                // kept reaches zero only for large fractions. Fraction 1.0 with
                                // count 4 trims 2 from each end, leaves nothing and gives error 2.
                                if (kept <= 0) {
                                    result.setError((short)2);
                                    return;
                                }
                                double mean = sum / kept;
                                result.type = 1;
                                result.number = mean;
                                return;
                            }
                            // With no values collected the answer is error 2, not a mean of
                            // nothing.
                            result.setError((short)2);
                            return;
                        }
                        result.setError((short)6);
                        return;
                    }
                    // A fraction that fails calculate is left to context.propagateError instead of
                    // setting an error here.
                    context.propagateError(2, sp);
                    return;
                }
                if (result.type != 4) {
                    result.setError((short)6);
                    return;
                }
                break;
            }
            // The collector is created here because percentile calls bindArray on context.statJ
            // without checking for null.
            case 11:
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                percentile(context, stack, sp);
                return;
            // Quartile. The quart argument is floored and scaled onto a fraction before the shared
            // percentile code runs: 3.7 becomes 3 * 0.25 = 0.75, while 5 becomes 1.25, which
            // percentile rejects with error 6.
            case 12: {
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                CellValue quartileArg = stack[sp + 1];
                if (quartileArg.calculate(context)) {
                    // The slot's number is overwritten in place, so percentile reads the converted
                    // fraction from the same slot.
                    quartileArg.number = Math.floor(quartileArg.number) * 0.25;
                    percentile(context, stack, sp);
                    return;
                }
                context.propagateError(2, sp);
                return;
            }
            case 13:
                if (context.statG == null) {
                    context.statG = new PercentileAccumulator();
                }
                ((PercentileAccumulator)context.statG).computeFrom(context, stack, sp);
                return;
            // Transposes stack[sp]'s grid. When refresh fails, the branch leaves the slot as it
            // is.
            case 14: {
                CellValue value = stack[sp];
                if (!value.refresh()) {
                    break;
                }
                // transpose in place
                CellMatrix matrix = value.grid;
                int rows = matrix.getRows();
                int cols = matrix.getCols();
                // The grid takes the swapped shape before any cell moves, so a 2x3 grid becomes
                // 3x2 first.
                matrix.ensureSize(cols, rows);
                // The swap walks the upper triangle of a square as wide as the larger side, up to
                // index larger - 1 in both directions, so rows and row arrays of that size must be
                // reachable after ensureSize. For 2x3, the pairs (0,1)/(1,0), (0,2)/(2,0) and
                // (1,2)/(2,1) are exchanged.
                int larger = cols <= rows ? rows : cols;
                int smaller = cols <= rows ? cols : rows;
                for (int r = 0; r < smaller; r++) {
                    Cell[] row = matrix.getRow(r);
                    for (int c = r + 1; c < larger; c++) {
                        // Swapping Cell references moves type and number together and needs no
                        // extra cells.
                        Cell tmp = row[c];
                        Cell[] other = matrix.getRow(c);
                        row[c] = other[r];
                        other[r] = tmp;
                    }
                }
                return;
            }
            // Determinant of a square grid of numbers, returned as a single number in stack[sp].
            case 15: {
                CellValue value = stack[sp];
                if (!value.refresh()) {
                    break;
                }
                int cols = value.grid.getCols();
                int rows = value.grid.getRows();
                // A non-square grid gives error 3 before any cell is read.
                if (rows != cols) {
                    value.setError((short)3);
                    return;
                }
                for (int r = 0; r < rows; r++) {
                    Cell[] row = value.grid.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        // The first non-number cell decides the outcome: a type-4 cell passes on
                        // its own number as the error code, and any other type gives error 3.
                        if (row[c].type != 1) {
                            if (row[c].type == 4) {
                                value.setError((short)(int)row[c].number);
                                return;
                            }
                            value.setError((short)3);
                            return;
                        }
                    }
                }
                // Mode -2 asks only for the determinant, so no solve and no inverse reordering
                // happen. A pivot under 1e-12 makes the call return 0.0. The grid is left
                // eliminated, and the slot's type and number carry the answer.
                double det = determinantInPlace(context, value.grid, null, 1e-12, -2);
                value.type = 1;
                value.number = det;
                return;
            }
            // Inverts a square grid of numbers in place. Unlike the determinant branch, failures
            // come back as a 1x1 grid holding the error, so the result stays a matrix.
            case 16: {
                CellValue value = stack[sp];
                if (!value.refresh()) {
                    break;
                }
                int cols = value.grid.getCols();
                int rows = value.grid.getRows();
                if (rows != cols) {
                    value.setError((short)3);
                    return;
                }
                for (int r = 0; r < rows; r++) {
                    Cell[] row = value.grid.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        if (row[c].type != 1) {
                            if (row[c].type == 4) {
                                short error = (short)(int)row[c].number;
                                value.allocateGrid(1, 1);
                                value.grid.getCell(0, 0).setError(error);
                                return;
                            }
                            value.allocateGrid(1, 1);
                            value.grid.getCell(0, 0).setError((short) 3);
                            return;
                        }
                    }
                }
                // Mode -1 leaves the inverse in value.grid in the original row and column order;
                // [[2,0],[0,4]] becomes [[0.5,0],[0,0.25]]. A zero determinant, including the 0.0
                // returned for any pivot under 1e-12, gives error 6 instead.
                if (determinantInPlace(context, value.grid, null, 1e-12, -1) == 0.0) {
                    value.allocateGrid(1, 1);
                    value.grid.getCell(0, 0).setError((short) 6);
                    return;
                }
                break;
            }
            // Matrix product of stack[sp] (left, r x n) and stack[sp + 1] (right, n x p), written
            // over the left grid, which ends r x p.
            case 17: {
                CellValue left = stack[sp];
                CellValue right = stack[sp + 1];
                if (left.refresh() && right.refresh()) {
                    CellMatrix leftMatrix = left.grid;
                    int leftRows = leftMatrix.getRows();
                    int inner = leftMatrix.getCols();
                    CellMatrix rightMatrix = right.grid;
                    // The left column count must equal the right row count; otherwise the result
                    // is a 1x1 grid with error 3.
                    if (inner != rightMatrix.getRows()) {
                        left.allocateGrid(1, 1);
                        left.grid.getCell(0, 0).setError((short) 3);
                        return;
                    }
                    int rightCols = rightMatrix.getCols();
                    // Growing to leftRows + 1 rows and then setting leftRows rows keeps the
                    // logical shape r x p while row leftRows stays reachable through getRow as
                    // scratch.
                    leftMatrix.ensureSize(leftRows + 1, rightCols);
                    leftMatrix.ensureSize(leftRows, rightCols);
                    // spare row used as scratch for one product row
                    Cell[] scratch = leftMatrix.getRow(leftRows);
                    // Scratch cells get type 1 once here; their numbers are overwritten for every
                    // left row below.
                    for (int c = 0; c < rightCols; c++) {
                        Cell cell = scratch[c];
                        cell.type = 1;
                        cell.number = 0.0;
                    }
                    // All right-hand cells are checked before any product is written, so an error
                    // there leaves no left row half-written.
                    for (int r = 0; r < inner; r++) {
                        Cell[] row = rightMatrix.getRow(r);
                        for (int c = 0; c < rightCols; c++) {
                            if (row[c].type != 1) {
                                if (row[c].type == 4) {
                                    short error = (short)(int)row[c].number;
                                    left.allocateGrid(1, 1);
                                    left.grid.getCell(0, 0).setError(error);
                                    return;
                                }
                                left.allocateGrid(1, 1);
                                left.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                        }
                    }
                    for (int r = 0; r < leftRows; r++) {
                        Cell[] row = leftMatrix.getRow(r);
                        for (int c = 0; c < inner; c++) {
                            // Each left row is checked just before it is used. An error in a later
                            // row replaces the whole grid with the 1x1 error, even though earlier
                            // rows already hold products.
                            if (row[c].type != 1) {
                                if (row[c].type == 4) {
                                    short error = (short)(int)row[c].number;
                                    left.allocateGrid(1, 1);
                                    left.grid.getCell(0, 0).setError(error);
                                    return;
                                }
                                left.allocateGrid(1, 1);
                                left.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                        }
                        // Products go to scratch first because row[k] for k < inner is still being
                        // read while row[c] would be written. Writing directly would corrupt later
                        // sums whenever c < inner. Example: left row [1,2] times [[3,4],[5,6]]
                        // fills scratch with [13,16].
                        for (int c = 0; c < rightCols; c++) {
                            double sum = 0.0;
                            for (int k = 0; k < inner; k++) {
                                sum += row[k].number * rightMatrix.getCell(k, c).number;
                            }
                            scratch[c].number = sum;
                        }
                        for (int c = 0; c < rightCols; c++) {
                            row[c].number = scratch[c].number;
                        }
                    }
                    return;
                }
                // If either operand fails refresh, the outcome is left to context.propagateError.
                context.propagateError(2, sp);
                return;
            }
            case 18:
                if (context.pairF == null) {
                    context.pairF = new SumOfSquares();
                }
                context.pairF.apply(context, stack, sp);
                break;
            case 19:
                if (context.pairG == null) {
                    context.pairG = new SumOfSquares2();
                }
                context.pairG.apply(context, stack, sp);
                return;
            case 20:
                if (context.pairH == null) {
                    context.pairH = new SumSquaredDiff();
                }
                context.pairH.apply(context, stack, sp);
                return;
            default:
                break;
        }
    }

    /**
     * Like evaluate, but the branch also gets paramCount, the number of arguments supplied, so
     * optional arguments in stack[sp + k] are read only when paramCount reaches them. Modes 0 and
     * 2 fit, modes 1 and 3 project a fit, and modes 2 and 3 are the logarithmic forms that share
     * their partner's body by falling through.
     */
    @Override
    public final void evaluateChecked(FormulaEvaluator context, CellValue[] stack, int sp, int paramCount) {
        boolean logarithmic = false;
        switch (mode) {
            // Mode 2 sets logarithmic and falls into mode 0: the same least-squares fit runs on ln
            // y, and the coefficients are passed through exp at the end.
            case 2:
                logarithmic = true;
            case 0: {
                // least-squares fit through a singular value decomposition
                CellValue result = stack[sp];
                CellValue knownX = stack[sp + 1];
                CellValue constArg = stack[sp + 2];
                CellValue statsArg = stack[sp + 3];
                // A known-y slot that fails refresh ends the branch with the slot untouched.
                if (result.refresh()) {
                    // The optional constant and statistics flags must each evaluate under one of
                    // the two flag combinations tried. If they don't, nothing is computed and the
                    // slot is returned unchanged.
                    if ((paramCount < 3 || constArg.evaluateWithFlags(context, true, true) || constArg.evaluateWithFlags(context, false, false))
                            && (paramCount < 4 || statsArg.evaluateWithFlags(context, true, true) || statsArg.evaluateWithFlags(context, false, false))) {
                        CellMatrix matrix = result.grid;
                        int rows = matrix.getRows();
                        int cols = matrix.getCols();
                        // Three rows are needed: row 2 will hold the y values and rows 0 and 1 the
                        // coefficients and scratch. The width rows * cols fits every y value in
                        // one row and makes getCols() equal the observation count that
                        // multiplyTranspose reads.
                        matrix.ensureSize(3, cols * rows);
                        int count;
                        // A multi-row y grid is flattened row by row into row 0. Writes for source
                        // rows r >= 1 land at indices of at least cols, so row-0 cells still to be
                        // read are never overwritten first. A 3x1 column becomes row 0 = [y0, y1,
                        // y2].
                        if (rows > 1) {
                            count = rows;
                            matrix.ensureSize(3, cols * count);
                            Cell[] flat = matrix.getRow(0);
                            for (int c = 0; c < cols; c++) {
                                for (int r = 0; r < count; r++) {
                                    flat[c + r * cols].copyFrom(matrix.getCell(r, c));
                                }
                            }
                        } else {
                            // A single-row y already lies in row 0, so count is its width.
                            count = cols;
                        }
                        // the known y values move to row 2
                        Cell[] swap = matrix.cells[0];
                        matrix.cells[0] = matrix.cells[2];
                        matrix.cells[2] = swap;
                        int coefCount;
                        // A knownX slot of type 0 is treated as an absent argument.
                        if (paramCount >= 2 && knownX.type != 0) {
                            // A knownX that fails refresh gives a 1x1 grid with error 3.
                            if (!knownX.refresh()) {
                                result.allocateGrid(1, 1);
                                result.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            CellMatrix xMatrix = knownX.grid;
                            int xRows = xMatrix.getRows();
                            coefCount = xMatrix.getCols();
                            // Shape rules, error 4 otherwise: a 2-D y needs an x with the same
                            // number of cells, a y column needs an x with as many rows, and a y
                            // row needs an x with as many columns.
                            if (cols > 1 && rows > 1 && coefCount * xRows != cols * rows || cols == 1 && rows != xRows || rows == 1 && cols != coefCount) {
                                result.allocateGrid(1, 1);
                                result.grid.getCell(0, 0).setError((short) 4);
                                return;
                            }
                            // Two cases are flattened into one x column with a single regressor: a
                            // 2-D y with a multi-column x, and a y row with a one-row x. Copying
                            // backwards works because each target row c + r*coefCount is at least
                            // r, so every source is read before being overwritten. A 2x2 x becomes
                            // [x00, x01, x10, x11].
                            if (cols > 1 && rows > 1 && coefCount > 1 || cols > 1 && rows == 1 && xRows == 1) {
                                xMatrix.ensureSize(xRows * coefCount, 1);
                                for (int r = xRows - 1; r >= 0; r--) {
                                    for (int c = coefCount - 1; c >= 0; c--) {
                                        xMatrix.getCell(c + r * coefCount, 0).copyFrom(xMatrix.getCell(r, c));
                                    }
                                }
                                coefCount = 1;
                            }
                        } else {
                            // Without known x values the regressor is 1, 2, 3, ... in one column;
                            // n counts down, so the cell at row n - 1 gets the value n.
                            coefCount = 1;
                            knownX.allocateGrid(count * cols, 1);
                            Cell[][] xCells = knownX.grid.cells;
                            for (int n = count * cols; n > 0; n--) {
                                Cell cell = xCells[n - 1][0];
                                cell.type = 1;
                                cell.number = n;
                            }
                        }
                        CellMatrix xMatrix = knownX.grid;
                        // From here count is the number of observations: rows * cols for a 2-D y,
                        // while the row and column cases already hold it.
                        if (rows > 1) {
                            count *= cols;
                        }
                        // The constant is fitted unless a third argument is given and differs from
                        // exactly 1.0. Statistics are produced only when a fourth argument equals
                        // exactly 1.0.
                        boolean withConstant = !(paramCount >= 3 && constArg.number != 1.0);
                        boolean withStats = paramCount >= 4 && statsArg.number == 1.0;
                        // A column of 1s after the regressors lets the fit find the intercept,
                        // which therefore ends up as the last coefficient.
                        if (withConstant) {
                            xMatrix.ensureSize(count, coefCount + 1);
                            for (int r = 0; r < count; r++) {
                                Cell cell = xMatrix.getCell(r, coefCount);
                                cell.type = 1;
                                cell.number = 1.0;
                            }
                            coefCount++;
                        }
                        // rows from copyOffset keep a copy of the design matrix
                        int copyOffset = count + coefCount + 2;
                        // Growing to copyOffset + count rows and then setting count rows keeps the
                        // copy rows allocated while the decomposition sees only the count x
                        // coefCount design.
                        xMatrix.ensureSize(copyOffset + count, coefCount);
                        xMatrix.ensureSize(count, coefCount);
                        // Each y must be a number (error 3). In the logarithmic form it must also
                        // be positive (error 6) and is replaced by its natural log, so the fit is
                        // linear in ln y.
                        for (int r = 0; r < count; r++) {
                            Cell yCell = matrix.getCell(2, r);
                            if (yCell.type != 1) {
                                result.allocateGrid(1, 1);
                                result.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            if (logarithmic) {
                                if (yCell.number <= 0.0) {
                                    result.allocateGrid(1, 1);
                                    result.grid.getCell(0, 0).setError((short) 6);
                                    return;
                                }
                                yCell.number = Math.log(yCell.number);
                            }
                            Cell[] source = xMatrix.getRow(r);
                            Cell[] copy = xMatrix.getRow(r + copyOffset);
                            for (int c = 0; c < coefCount; c++) {
                                if (source[c].type != 1) {
                                    result.allocateGrid(1, 1);
                                    result.grid.getCell(0, 0).setError((short) 3);
                                    return;
                                }
                                copy[c].copyFrom(source[c]);
                            }
                        }
                        // A non-zero return means the decomposition did not converge; it is
                        // reported as a 1x1 grid with error 6.
                        if (decomposeSvd(xMatrix) != 0) {
                            result.allocateGrid(1, 1);
                            result.grid.getCell(0, 0).setError((short) 6);
                            return;
                        }
                        // Singular values come back unsorted, so the largest is found by scanning.
                        // Those below 1e-12 of it are set to 0, and multiplyTranspose skips them.
                        // Example: values 5 and 3e-12 give threshold 5e-12, so the second is
                        // dropped.
                        double maxSingular = 0.0;
                        Cell[] singular = xMatrix.getRow(count);
                        for (int c = 0; c < coefCount; c++) {
                            double magnitude = Math.abs(singular[c].number);
                            if (magnitude > maxSingular) {
                                maxSingular = magnitude;
                            }
                        }
                        double threshold = maxSingular * 1e-12;
                        for (int c = 0; c < coefCount; c++) {
                            if (Math.abs(singular[c].number) < threshold) {
                                singular[c].number = 0.0;
                            }
                        }
                        // Leaves the coefficients in row 0 in design-column order (regressors
                        // first, constant last) while row 2 still holds the y values.
                        multiplyTranspose(xMatrix, matrix);
                        // Without statistics the answer is one row. When no constant was fitted, a
                        // 0 intercept is appended so the row always ends with an intercept slot.
                        if (!withStats) {
                            if (!withConstant) {
                                coefCount++;
                            }
                            matrix.ensureSize(1, coefCount);
                            if (!withConstant) {
                                Cell cell = matrix.getCell(0, coefCount - 1);
                                cell.type = 1;
                                cell.number = 0.0;
                            }
                            Cell[] coefficients = matrix.getRow(0);
                            // The regressor coefficients are reversed while the last slot, the
                            // intercept, stays put: [m1, m2, b] becomes [m2, m1, b].
                            int low = 0;
                            for (int high = coefCount - 2; low < high; high--, low++) {
                                Cell tmp = coefficients[high];
                                coefficients[high] = coefficients[low];
                                coefficients[low] = tmp;
                            }
                            // Exponentiating turns the ln-scale coefficients back into bases and a
                            // leading factor; an appended 0 intercept becomes 1.
                            if (logarithmic) {
                                for (int c = 0; c < coefCount; c++) {
                                    Cell cell = matrix.getCell(0, c);
                                    cell.number = Math.exp(cell.number);
                                }
                                return;
                            }
                        } else {
                            // Statistics path. Each fitted value is rebuilt from the saved design
                            // copy, because decomposeSvd overwrote the design rows with U.
                            double sumYFit = 0.0;
                            double sumFit = 0.0;
                            double sumY = 0.0;
                            double sumYSquares = 0.0;
                            double sumFitSquares = 0.0;
                            double sumResidualSquares = 0.0;
                            Cell[] yValues = matrix.getRow(2);
                            Cell[] coefficients = matrix.getRow(0);
                            for (int r = 0; r < count; r++) {
                                double fit = 0.0;
                                double y = yValues[r].number;
                                Cell[] design = xMatrix.getRow(copyOffset + r);
                                for (int c = 0; c < coefCount; c++) {
                                    fit += design[c].number * coefficients[c].number;
                                }
                                sumYFit += y * fit;
                                sumY += y;
                                sumYSquares += y * y;
                                sumFit += fit;
                                sumFitSquares += fit * fit;
                                double residual = y - fit;
                                sumResidualSquares += residual * residual;
                            }
                            // The answer grows to five rows: coefficients, their standard errors,
                            // then rows 2 to 4, which hold two statistics each in columns 0 and 1.
                            matrix.ensureSize(5, coefCount);
                            // The coefficient covariance, before scaling by the residual variance,
                            // is V W^-2 V-transpose, built from V in rows vOffset onward while
                            // skipping zeroed singular values. It is mirrored into the top-left
                            // coefCount x coefCount corner of xMatrix.
                            int vOffset = count + 1;
                            for (int r = 0; r < coefCount; r++) {
                                for (int c = 0; c <= r; c++) {
                                    double covariance = 0.0;
                                    for (int k = 0; k < coefCount; k++) {
                                        if (singular[k].number != 0.0) {
                                            covariance += xMatrix.getCell(vOffset + r, k).number * xMatrix.getCell(vOffset + c, k).number
                                                    / (singular[k].number * singular[k].number);
                                        }
                                    }
                                    Cell cell = xMatrix.getCell(r, c);
                                    xMatrix.getCell(c, r).number = covariance;
                                    cell.number = covariance;
                                }
                            }
                            // A single coefficient still needs two columns, because rows 2 to 4
                            // use column 1.
                            if (coefCount < 2) {
                                matrix.ensureSize(5, 2);
                            }
                            // The standard error of the estimate uses count - coefCount degrees of
                            // freedom; 5 observations with one regressor and a constant give
                            // sqrt(SSres / 3).
                            double standardError = Math.sqrt(sumResidualSquares / (count - coefCount));
                            Cell errorCell = matrix.getCell(2, 1);
                            errorCell.type = 1;
                            errorCell.number = standardError;
                            // Each coefficient's standard error is the square root of its
                            // covariance diagonal times that standard error.
                            for (int c = 0; c < coefCount; c++) {
                                Cell cell = matrix.getCell(1, c);
                                double coefError = Math.sqrt(xMatrix.getCell(c, c).number) * standardError;
                                cell.type = 1;
                                cell.number = coefError;
                            }
                            matrix.getCell(3, 1).setInt(count - coefCount);
                            // The total sum of squares is taken about the mean of y, SSreg is
                            // SStot minus SSres, and r squared is 1 - SSres / SStot.
                            double totalSquares = sumYSquares - sumY * sumY / count;
                            Cell regressionCell = matrix.getCell(4, 0);
                            double regressionSquares = totalSquares - sumResidualSquares;
                            regressionCell.type = 1;
                            regressionCell.number = regressionSquares;
                            Cell residualCell = matrix.getCell(4, 1);
                            residualCell.type = 1;
                            residualCell.number = sumResidualSquares;
                            double rSquared = 1.0 - sumResidualSquares / totalSquares;
                            Cell rSquaredCell = matrix.getCell(2, 0);
                            rSquaredCell.type = 1;
                            rSquaredCell.number = rSquared;
                            // F divides r squared by the regressor count (the constant is not
                            // counted) and 1 - r squared by the degrees of freedom. With 5
                            // observations, coefCount 2 with constant and r squared 0.9: 0.9 / 1 /
                            // (0.1 / 3) = 27. An r squared within 1e-12 of 1 would divide by
                            // nearly zero, so error 6 is stored instead.
                            if (Math.abs(1.0 - rSquared) > 1e-12) {
                                Cell fCell = matrix.getCell(3, 0);
                                double fStatistic = rSquared / (coefCount - (withConstant ? 1 : 0)) / ((1.0 - rSquared) / (count - coefCount));
                                fCell.type = 1;
                                fCell.number = fStatistic;
                            } else {
                                matrix.getCell(3, 0).setError((short)6);
                            }
                            // Without a fitted constant, a 0 intercept is appended and its
                            // standard-error cell gets error 7, keeping the same layout as the
                            // constant case.
                            if (!withConstant) {
                                coefCount++;
                                matrix.ensureSize(5, coefCount);
                                Cell cell = matrix.getCell(0, coefCount - 1);
                                cell.type = 1;
                                cell.number = 0.0;
                                matrix.getCell(1, coefCount - 1).setError((short)7);
                            }
                            Cell[] coefRow = matrix.getRow(0);
                            Cell[] errorRow = matrix.getRow(1);
                            int low = 0;
                            // Coefficients and their errors are reversed together so each error
                            // stays under its coefficient; the intercept column stays last.
                            for (int high = coefCount - 2; low < high; high--, low++) {
                                Cell tmp = coefRow[high];
                                coefRow[high] = coefRow[low];
                                coefRow[low] = tmp;
                                Cell tmpError = errorRow[high];
                                errorRow[high] = errorRow[low];
                                errorRow[low] = tmpError;
                            }
                            // Only row 0 is exponentiated; standard errors and statistics stay on
                            // the ln y scale.
                            if (logarithmic) {
                                for (int c = 0; c < coefCount; c++) {
                                    Cell cell = matrix.getCell(0, c);
                                    cell.number = Math.exp(cell.number);
                                }
                            }
                            // Rows 2 to 4 carry values only in columns 0 and 1; wider rows are
                            // padded with error 7.
                            for (int c = 2; c < coefCount; c++) {
                                matrix.getCell(2, c).setError((short)7);
                                matrix.getCell(3, c).setError((short)7);
                                matrix.getCell(4, c).setError((short)7);
                            }
                        }
                    }
                    return;
                }
                break;
            }
            // Mode 3 is the logarithmic form of mode 1: it projects a fit of ln y, so the values
            // come out as products of powers.
            case 3:
                logarithmic = true;
            case 1: {
                // fits through mode 0/2, then evaluates the fit at the new x values
                CellValue result = stack[sp];
                CellValue knownX = stack[sp + 1];
                CellValue newX = stack[sp + 2];
                CellValue constArg = stack[sp + 3];
                // A known-y slot that fails refresh ends the branch with the slot left as it is.
                if (!result.refresh()) {
                    break;
                }
                if (paramCount < 4 || constArg.evaluateWithFlags(context, true, true) || constArg.evaluateWithFlags(context, false, false)) {
                    CellMatrix matrix = result.grid;
                    int rows = matrix.getRows();
                    int cols = matrix.getCols();
                    int xRows = 0;
                    int xCols = 0;
                    // An absent or type-0 knownX is replaced by positions 1, 2, 3, ... laid out
                    // row by row in y's shape; in a 2x3 y, row 1 column 0 gets 4.
                    if (paramCount >= 2 && knownX.type != 0) {
                        if (!knownX.refresh()) {
                            break;
                        }
                        xRows = knownX.grid.getRows();
                        xCols = knownX.grid.getCols();
                    }
                    CellMatrix xMatrix = knownX.grid;
                    if (xRows == 0) {
                        xMatrix = knownX.allocateGrid(rows, cols);
                        for (int r = 0; r < rows; r++) {
                            Cell[] row = xMatrix.getRow(r);
                            for (int c = 0; c < cols; c++) {
                                Cell cell = row[c];
                                double position = r * cols + c + 1;
                                cell.type = 1;
                                cell.number = position;
                            }
                        }
                        xRows = rows;
                        xCols = cols;
                    }
                    int newRows = 0;
                    int newCols = 0;
                    // An absent newX defaults to a copy of the known x values, so the projection
                    // returns the fitted values at the known points.
                    if (paramCount >= 3 && newX.type != 0) {
                        if (!newX.refresh()) {
                            break;
                        }
                        newRows = newX.grid.getRows();
                        newCols = newX.grid.getCols();
                    }
                    if (newRows == 0) {
                        CellMatrix copied = newX.allocateGrid(xRows, xCols);
                        for (int r = 0; r < xRows; r++) {
                            Cell[] target = copied.getRow(r);
                            Cell[] source = xMatrix.getRow(r);
                            for (int c = 0; c < xCols; c++) {
                                target[c].copyFrom(source[c]);
                            }
                        }
                        newRows = xRows;
                        newCols = xCols;
                    }
                    CellMatrix newMatrix = newX.grid;
                    // Shape rules, error 4 otherwise. For a y row, new x needs as many rows as
                    // known x, and known x as many columns as y. For a y column, the column counts
                    // and the known row counts must match. For a 2-D y, known x needs as many
                    // cells as y.
                    if (rows == 1 && (newRows != xRows || xCols != cols) || cols == 1 && (newCols != xCols || xRows != rows)
                            || rows > 1 && cols > 1 && cols * rows != xCols * xRows) {
                        result.allocateGrid(1, 1);
                        result.grid.getCell(0, 0).setError((short) 4);
                        return;
                    }
                    // Any non-number new x gives a 1x1 grid with error 6 before the fit runs.
                    for (int r = 0; r < newRows; r++) {
                        Cell[] row = newMatrix.getRow(r);
                        for (int c = 0; c < newCols; c++) {
                            if (row[c].type != 1) {
                                result.allocateGrid(1, 1);
                                result.grid.getCell(0, 0).setError((short) 6);
                                return;
                            }
                        }
                    }
                    // The new x grid is detached into newMatrix and its slot cleared, so stack[sp
                    // + 2] can carry the constant flag where the fit reads it.
                    newX.grid = null;
                    newX.clear();
                    // With four arguments the constant flag moves into that slot as exactly 1.0 or
                    // 0.0, because the fit keeps the constant only for exactly 1.0. With three
                    // arguments the count drops to two, so the fit sees no flag and keeps the
                    // constant.
                    if (paramCount == 4) {
                        boolean withConstant = constArg.number != 0.0;
                        newX.type = 3;
                        newX.number = withConstant ? 1.0 : 0.0;
                        paramCount = 3;
                    } else if (paramCount == 3) {
                        paramCount = 2;
                    }
                    // The fit runs through this same instance with mode switched to 0 or 2, and
                    // mode is restored right after.
                    byte savedMode = mode;
                    mode = (byte)(logarithmic ? 2 : 0);
                    evaluateChecked(context, stack, sp, paramCount);
                    mode = savedMode;
                    // Errors from the fit arrive either in the slot itself or as a grid whose
                    // first cell is type 4; either way they stay as the answer.
                    if (result.type == 4 || result.isMatrix() && result.grid.getCell(0, 0).type == 4) {
                        break;
                    }
                    // Swapping puts the coefficients in knownX and gives result the old known-x
                    // grid, so the output allocated into result below is kept apart from the
                    // coefficient row being read.
                    CellMatrix coefMatrix = result.grid;
                    result.grid = knownX.grid;
                    knownX.grid = coefMatrix;
                    // The output follows y's orientation: a y row gives one row across the new
                    // columns, a y column gives one column down the new rows, and a 2-D y gives
                    // the full new grid.
                    int outRows = rows != 1 ? newRows : 1;
                    int outCols = cols != 1 ? newCols : 1;
                    CellMatrix output = result.allocateGrid(outRows, outCols);
                    // For a 2-D y the fit flattened known x into one column, so the coefficients
                    // are just [slope, intercept], or [base, factor] in the log form.
                    boolean singleX = rows > 1 && cols > 1;
                    Cell[] coefficients = coefMatrix.getRow(0);
                    int last = coefMatrix.getCols() - 1;
                    for (int r = 0; r < outRows; r++) {
                        for (int c = 0; c < outCols; c++) {
                            double sum = 0.0;
                            double value;
                            if (logarithmic) {
                                double product = 1.0;
                                if (singleX) {
                                    value = Math.pow(coefficients[0].number, newMatrix.getCell(r, c).number) * coefficients[1].number;
                                } else {
                                    if (cols == 1) {
                                        // With several regressors the fit stored their
                                        // coefficients reversed, so the one for x index k sits at
                                        // last - (k + 1): with [m1, m0, b], k = 0 reads m0 and k =
                                        // 1 reads m1. A y column reads new x across row r, and a y
                                        // row reads it down column c.
                                        for (int k = 0; k < last; k++) {
                                            product *= Math.pow(coefficients[last - (k + 1)].number, newMatrix.getCell(r, k).number);
                                        }
                                    } else {
                                        for (int k = 0; k < last; k++) {
                                            product *= Math.pow(coefficients[last - (k + 1)].number, newMatrix.getCell(k, c).number);
                                        }
                                    }
                                    // The log form multiplies base^x over the regressors, then by
                                    // the leading factor stored last.
                                    value = product * coefficients[last].number;
                                }
                            } else if (singleX) {
                                value = coefficients[0].number * newMatrix.getCell(r, c).number + coefficients[1].number;
                            } else {
                                if (cols == 1) {
                                    for (int k = 0; k < last; k++) {
                                        sum += coefficients[last - (k + 1)].number * newMatrix.getCell(r, k).number;
                                    }
                                } else {
                                    for (int k = 0; k < last; k++) {
                                        sum += coefficients[last - (k + 1)].number * newMatrix.getCell(k, c).number;
                                    }
                                }
                                // The linear form adds the intercept stored last to the weighted
                                // sum.
                                value = sum + coefficients[last].number;
                            }
                            Cell cell = output.getCell(r, c);
                            cell.type = 1;
                            cell.number = value;
                        }
                    }
                }
                return;
            }
            // Rank of stack[sp]'s number among the values collected from stack[sp + 1]; an
            // optional third argument chooses the order.
            case 4: {
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                CellValue result = stack[sp];
                CellValue ref = stack[sp + 1];
                CellValue orderArg = stack[sp + 2];
                // The order defaults to descending. Any nonzero order argument switches to
                // ascending, and the sort below receives the negation of that flag.
                boolean ascending = false;
                if (paramCount == 3) {
                    // An order argument that fails calculate is handed to context.compareAt
                    // instead of producing an error here.
                    if (!orderArg.calculate(context)) {
                        context.compareAt(paramCount);
                        return;
                    }
                    ascending = orderArg.number != 0.0;
                }
                if (ref.refresh() && result.calculate(context)) {
                    ((ValueCollector)context.statJ).bindArray(context, stack, sp + 1, 1);
                    // bindArray gathers the values into row 0 of ref.grid; an error it leaves in
                    // ref becomes the answer.
                    if (ref.type == 4) {
                        result.setError((short)(int)ref.number);
                        return;
                    }
                    // The count comes from the collector, not from the grid width.
                    int count = ((ValueCollector)context.statJ).count;
                    if (count > 0) {
                        Cell[] values = ref.grid.getRow(0);
                        // A value to rank that is not a number gives error 7.
                        if (result.type != 1) {
                            result.setError((short)7);
                            return;
                        }
                        FunctionBase.sortValues(values, count, !ascending);
                        double number = result.number;
                        int index;
                        // A linear scan stops at the first exact match, so ties share the best
                        // rank. Values {3,5,5,1} ranking 5 give 1 in descending order {5,5,3,1}
                        // and 3 in ascending order {1,3,5,5}. A value that differs only by
                        // rounding is not found and gives error 7.
                        for (index = 0; index < count && values[index].number != number; index++) {
                        }
                        if (index >= count) {
                            result.setError((short)7);
                            return;
                        }
                        double rank = index + 1;
                        result.type = 1;
                        result.number = rank;
                        return;
                    }
                    // With nothing collected, an error in ref is passed on; otherwise the answer
                    // is error 3.
                    if (ref.type == 4) {
                        result.setError((short)(int)ref.number);
                        return;
                    }
                    result.setError((short)3);
                    return;
                }
                context.compareAt(paramCount);
                return;
            }
            // Probability that a value lies in [lower, upper], from the values in stack[sp], the
            // probabilities in stack[sp + 1], lower in stack[sp + 2] and an optional upper in
            // stack[sp + 3]. Without upper, the range is the single point lower.
            case 5: {
                CellValue values = stack[sp];
                CellValue probabilities = stack[sp + 1];
                CellValue lowerArg = stack[sp + 2];
                CellValue upperArg = stack[sp + 3];
                if (values.refresh() && probabilities.refresh() && lowerArg.calculate(context) && (paramCount < 4 || upperArg.calculate(context))) {
                    CellMatrix valueMatrix = values.grid;
                    CellMatrix probMatrix = probabilities.grid;
                    int valueRows = valueMatrix.getRows();
                    int probRows = probMatrix.getRows();
                    int valueCols = valueMatrix.getCols();
                    int probCols = probMatrix.getCols();
                    // Only the cell counts must match, not the shapes: a 1x4 value row can pair
                    // with a 2x2 probability grid.
                    if (valueRows * valueCols != probRows * probCols) {
                        values.setError((short)7);
                        return;
                    }
                    double lower = lowerArg.number;
                    double upper = paramCount != 4 ? lowerArg.number : upperArg.number;
                    // Two separate row-major cursors walk the grids in step, so the k-th value
                    // pairs with the k-th probability whatever each grid's shape.
                    int valueRow = 0;
                    int valueCol = 0;
                    int probRow = 0;
                    int probCol = 0;
                    double total = 0.0;
                    double inRange = 0.0;
                    while (true) {
                        Cell valueCell = valueMatrix.getCell(valueRow, valueCol);
                        Cell probCell = probMatrix.getCell(probRow, probCol);
                        // A non-number value or probability, or a probability outside (0, 1],
                        // stops the walk and gives error 6.
                        if (valueCell.type != 1 || probCell.type != 1 || probCell.number <= 0.0 || probCell.number > 1.0) {
                            break;
                        }
                        double probability = probMatrix.getCell(probRow, probCol).number;
                        total += probability;
                        double value = valueCell.number;
                        // Values {1,2,3} with probabilities {0.2,0.5,0.3} give 0.8 for the range
                        // 2..3 and 0.5 for the point 2.
                        if (value >= lower && value <= upper) {
                            inRange += probability;
                        }
                        if (++valueCol >= valueCols) {
                            valueCol = 0;
                            // After the last value the probabilities must sum to 1 within the
                            // narrow bounds tested here, else error 6; the answer is the sum of
                            // the probabilities inside the range.
                            if (++valueRow >= valueRows) {
                                if (!(total < 0.9999999999999901) && !(total > 1.0000000000000102)) {
                                    values.type = 1;
                                    values.number = inRange;
                                    return;
                                }
                                values.setError((short)6);
                                return;
                            }
                        }
                        if (++probCol >= probCols) {
                            probCol = 0;
                            probRow++;
                        }
                    }
                    values.setError((short)6);
                    return;
                }
                // Arguments that fail refresh or calculate go to context.propagateError with the
                // argument count.
                context.propagateError(paramCount, sp);
                return;
            }
            // Most frequent value among those ValueCollector2 gathers into row 0 of stack[sp]'s
            // grid. Ties go to the value met first in collection order, and when no value repeats
            // the answer is error 7.
            case 6: {
                if (context.zcA == null) {
                    context.zcA = new ValueCollector2();
                }
                CellValue result = stack[sp];
                CellValue sorted = stack[sp + 1];
                ((ValueCollector2)context.zcA).evaluate(context, stack, sp, paramCount);
                if (result.type == 4) {
                    break;
                }
                int count = result.grid.getCols();
                if (count > 0) {
                    // The sort runs on the grid in stack[sp + 1] after assignFrom, while row 0 of
                    // result.grid is read later as the collection order.
                    sorted.assignFrom(result);
                    Cell[] values = sorted.grid.getRow(0);
                    FunctionBase.sortValues(values, count, false);
                    // One pass over the sorted values tracks the current run, the longest run so
                    // far and how many distinct values reach it. For sorted {1,2,2,3,3}, the 2s
                    // set longestRun 2, modeValue 2 and modeCount 1; the 3s then reach 2 as well,
                    // making modeCount 2.
                    int modeCount = 0;
                    int run = 0;
                    int longestRun = 1;
                    double modeValue = 0.0;
                    for (int k = 0; k < count; k++) {
                        if (k != 0 && values[k].number == values[k - 1].number) {
                            if (++run == longestRun) {
                                modeCount++;
                            } else if (run > longestRun) {
                                longestRun = run;
                                modeCount = 1;
                                modeValue = values[k].number;
                            }
                        } else {
                            run = 1;
                        }
                    }
                    // longestRun stays 1 when every value is distinct, which falls through to
                    // error 7.
                    if (longestRun > 1) {
                        if (modeCount == 1) {
                            result.type = 1;
                            result.number = modeValue;
                            return;
                        }
                        // several values tie: take the one that comes first in the original order
                        Cell[] original = result.grid.getRow(0);
                        // Second pass: each value whose run reaches longestRun is looked up in
                        // collection order, and the earliest position is kept. With original
                        // {3,3,2,2,1}, the 2s are first found at 2 and the 3s at 0, so 3 is
                        // returned. run and modeValue restart at k = 0 through the else branch.
                        int first = count - 1;
                        for (int k = 0; k < count; k++) {
                            if (k != 0 && values[k].number == modeValue) {
                                if (++run == longestRun) {
                                    int pos = 0;
                                    while (pos < count) {
                                        if (original[pos].number != modeValue) {
                                            pos++;
                                            continue;
                                        }
                                        if (pos < first) {
                                            first = pos;
                                        }
                                        break;
                                    }
                                }
                            } else {
                                modeValue = values[k].number;
                                run = 1;
                            }
                        }
                        double value = result.grid.getCell(0, first).number;
                        result.type = 1;
                        result.number = value;
                        return;
                    }
                }
                result.setError((short)7);
                return;
            }
            case 7:
                if (context.statI == null) {
                    context.statI = new GeometricMeanAggregate();
                }
                ((GeometricMeanAggregate)context.statI).evaluate(context, stack, sp, paramCount);
                return;
            case 8:
                if (context.statC == null) {
                    context.statC = new HarmonicMeanAccumulator();
                }
                ((HarmonicMeanAccumulator)context.statC).apply(context, stack, sp, paramCount);
                return;
            case 9:
                if (context.statF == null) {
                    context.statF = new KurtosisAccumulator();
                }
                ((KurtosisAccumulator)context.statF).apply(context, stack, sp, paramCount);
                return;
            case 10:
                if (context.statH == null) {
                    context.statH = new SkewnessFunction();
                }
                ((SkewnessFunction)context.statH).evaluate(context, stack, sp, paramCount);
                return;
            // Median of the values bindArray gathers into row 0 of stack[sp]'s grid.
            case 11: {
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                CellValue result = stack[sp];
                ((ValueCollector)context.statJ).bindArray(context, stack, sp, paramCount);
                if (result.type == 4) {
                    break;
                }
                int count = result.grid.getCols();
                if (count > 0) {
                    FunctionBase.sortValues(result.grid.getRow(0), count, false);
                    // An odd count takes the middle element; an even count averages the two middle
                    // ones, so sorted {1,3,5,9} gives (5 + 3) / 2 = 4.
                    if ((count & 1) == 1) {
                        double median = result.grid.getCell(0, count / 2).number;
                        result.type = 1;
                        result.number = median;
                        return;
                    }
                    int half = count / 2;
                    double median = (result.grid.getCell(0, half).number + result.grid.getCell(0, half - 1).number) / 2.0;
                    result.type = 1;
                    result.number = median;
                    return;
                }
                // With no values the answer is error 6; an error already in the slot stays.
                if (result.type != 4) {
                    result.setError((short)6);
                    return;
                }
                break;
            }
            case 12:
                if (context.zcD == null) {
                    context.zcD = new MaxAggregate();
                }
                ((MaxAggregate)context.zcD).evaluateRange(context, stack, sp, paramCount);
                return;
            case 13:
                if (context.zcE == null) {
                    context.zcE = new MinAggregate();
                }
                ((MinAggregate)context.zcE).evaluateRange(context, stack, sp, paramCount);
                return;
            case 14:
                if (context.statA == null) {
                    context.statA = new AverageAggregate();
                }
                ((AverageAggregate)context.statA).evaluateRange(context, stack, sp, paramCount);
                return;
            case 15:
                if (context.statB == null) {
                    context.statB = new DeviationSquaresAccumulator();
                }
                ((DeviationSquaresAccumulator)context.statB).apply(context, stack, sp, paramCount);
                return;
            case 16:
                if (context.zcJ == null) {
                    context.zcJ = new SumAccumulator();
                }
                ((SumAccumulator)context.zcJ).evaluate(context, stack, sp, paramCount);
                return;
            case 17:
                if (context.zcI == null) {
                    context.zcI = new StdDevAccumulator2();
                }
                ((StdDevAccumulator2)context.zcI).bindArray(context, stack, sp, paramCount);
                return;
            case 18:
                if (context.zcH == null) {
                    context.zcH = new StdDevAccumulator();
                }
                ((StdDevAccumulator)context.zcH).iterate(context, stack, sp, paramCount);
                return;
            case 19:
                if (context.zcF == null) {
                    context.zcF = new PopulationVarianceAccumulator();
                }
                ((PopulationVarianceAccumulator)context.zcF).apply(context, stack, sp, paramCount);
                return;
            case 20:
                if (context.zcK == null) {
                    context.zcK = new VarianceAggregate();
                }
                ((VarianceAggregate)context.zcK).evaluate(context, stack, sp, paramCount);
                break;
            // Relative position of stack[sp + 1]'s number among the values gathered from
            // stack[sp], as a fraction from 0 (smallest) to 1 (largest). It is rounded to a number
            // of decimal digits given by an optional third argument.
            case 21: {
                if (context.statJ == null) {
                    context.statJ = new ValueCollector();
                }
                CellValue result = stack[sp];
                CellValue valueArg = stack[sp + 1];
                CellValue digitsArg = stack[sp + 2];
                // Three digits unless a third argument is present and not type 0; its number is
                // truncated to an int, and a digits argument that fails calculate gives error 3.
                int digits = 3;
                if (paramCount == 3) {
                    digitsArg.resolveState(context);
                    if (digitsArg.type != 0) {
                        if (!digitsArg.calculate(context)) {
                            result.setError((short)3);
                            return;
                        }
                        digits = (int)digitsArg.number;
                    }
                }
                if (result.refresh() && valueArg.calculate(context)) {
                    ((ValueCollector)context.statJ).bindArray(context, stack, sp, 1);
                    if (result.type == 4) {
                        break;
                    }
                    int count = result.grid.getCols();
                    if (count > 0) {
                        Cell[] values = result.grid.getRow(0);
                        FunctionBase.sortValues(values, count, false);
                        double target = valueArg.number;
                        int index;
                        // Finds the first sorted value not below the target. The following test
                        // accepts only targets between the smallest and largest values; anything
                        // else gives error 7.
                        for (index = 0; index < count && !(values[index].number >= target); index++) {
                        }
                        if (index < count && (index != 0 || !(values[index].number > target))) {
                            double position = index;
                            // Between two values the position is interpolated. Values {1,2,4,8}
                            // with target 3 give index 2 and position 2 - (3 - 4) / (2 - 4) = 1.5,
                            // so the rank is 1.5 / 3 = 0.5. index is at least 1 here, because a
                            // target below values[0] was already rejected.
                            if (values[index].number != target) {
                                position = index - (target - values[index].number) / (values[index - 1].number - values[index].number);
                            }
                            double rank;
                            // A single value has no spread, so a matching target ranks 1.
                            if (count == 1) {
                                rank = 1.0;
                            } else {
                                rank = position / (count - 1);
                            }
                            // Digits are checked only once a rank exists, so an out-of-range
                            // target reports error 7 before a bad digits value does. Digits of 0
                            // or less give error 6, 309 or more give error 2, and 16 to 308 are
                            // treated as 15.
                            if (digits <= 0) {
                                result.setError((short)6);
                                return;
                            }
                            if (digits >= 309) {
                                result.setError((short)2);
                                return;
                            }
                            if (digits > 15) {
                                digits = 15;
                            }
                            // Math.rint rounds half to even at the chosen scale: rank 2/3 with 3
                            // digits becomes rint(666.67) / 1000 = 0.667.
                            double scale = Math.pow(10.0, digits);
                            double rounded = Math.rint(rank * scale) / scale;
                            result.type = 1;
                            result.number = rounded;
                            return;
                        }
                        result.setError((short)7);
                        return;
                    }
                    if (result.type != 4) {
                        result.setError((short)3);
                        return;
                    }
                    break;
                }
                // When the slot or the value fails to evaluate, an error already in the slot
                // stays; otherwise error 3 is set.
                if (result.type != 4) {
                    result.setError((short)3);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Interpolated percentile of the values bindArray gathers into row 0 of stack[sp]'s grid, for
     * the fraction in stack[sp + 1]. The percentile and quartile branches of evaluate share it,
     * and both make sure context.statJ exists first.
     */
    private static void percentile(FormulaEvaluator context, CellValue[] stack, int sp) {
        CellValue res = stack[sp];
        CellValue arg = stack[sp + 1];
        if (!res.refresh()) {
            res.setError((short)3);
            return;
        }

        if (arg.calculate(context)) {
            // Fractions outside 0..1 give error 6 before any values are collected.
            if (arg.number < 0.0 || arg.number > 1.0) {
                res.setError((short)6);
                return;
            }

            ((ValueCollector)context.statJ).bindArray(context, stack, sp, 1);
            if (res.type == 4) {
                return;
            }

            int count = res.grid.getCols();
            if (count <= 0) {
                res.setError((short)6);
                return;
            }

            Cell[] values = res.grid.getRow(0);
            FunctionBase.sortValues(values, count, false);
            // The position p * (count - 1) splits into an index and a remainder. Sorted {1,2,4,8}
            // with p 0.5 gives 1.5, so the result is 2 + 0.5 * (4 - 2) = 3. At p 1.0 the remainder
            // is 0, so values[base + 1] is never read past the end.
            double pos = arg.number * (double)(count - 1);
            int base = (int)pos;
            double remainder = pos - (double)base;
            double result = values[base].number + (remainder <= 0.0 ? 0.0 : remainder * (values[base + 1].number - values[base].number));
            res.type = 1;
            res.number = result;
        } else {
            // A fraction that fails calculate is left to context.propagateError.
            context.propagateError(2, sp);
        }

    }

    // Gauss-Jordan elimination with full pivoting; returns the determinant.
    // Modes -1 and 0 also leave the inverse in m, modes 0 and 1 solve the augmented last column.
    private static double determinantInPlace(FormulaEvaluator context, CellMatrix m, CellMatrix adj, double eps, int mode) {
        // n comes from the row count. The solving modes 0 and 1 need n + 1 columns and the
        // negative modes need n; any other width returns 0.0 with m untouched.
        int n = m.getRows();
        int cols = m.getCols();
        if (mode >= 0 && cols != n + 1 || mode < 0 && cols != n) {
            return 0.0;
        }
        // The three index arrays live on the evaluator, only grow, and are reused between calls.
        // indexesC records each step's pivot row, indexesB its pivot column, and indexesA the
        // column chosen for each row.
        if (n > context.pendingCount) {
            context.indexesC = new int[n];
            context.indexesB = new int[n];
            context.indexesA = new int[n];
            context.pendingCount = n;
        }

        // Only mode 0 touches adj, so callers of other modes may pass null, as the determinant and
        // inverse branches do.
        if (mode == 0) {
            adj.ensureSize(1, n);
        }

        Cell[][] cel = m.cells;
        double det = 1.0;

        // Full pivoting: each step takes the largest magnitude among rows and columns not yet used
        // as pivots, and ties keep the first one found.
        for (int step = 0; step < n; step++) {
            double pivot = 0.0;
            for (int row = 0; row < n; row++) {
                candidates:
                for (int col = 0; col < n; col++) {
                    if (step != 0) {
                        for (int s = 0; s < step; s++) {
                            for (int t = 0; t < step; t++) {
                                if (row == context.indexesC[s] || col == context.indexesB[t]) {
                                    continue candidates;
                                }
                            }
                        }
                    }

                    if (Math.abs(cel[row][col].number) > Math.abs(pivot)) {
                        pivot = cel[row][col].number;
                        context.indexesC[step] = row;
                        context.indexesB[step] = col;
                    }
                }
            }

            // A pivot under eps treats the matrix as singular and returns 0.0 at once, leaving m
            // partly eliminated.
            if (Math.abs(pivot) < eps) {
                return 0.0;
            }

            int pR = context.indexesC[step];
            int pC = context.indexesB[step];
            // The determinant accumulates the pivots; its sign is corrected for the pivot
            // permutation further down.
            det *= pivot;

            // Dividing the pivot row by the pivot and storing 1/pivot in the pivot cell builds the
            // inverse in the same storage, with no separate identity matrix.
            for (int k = 0; k < cols; k++) {
                cel[pR][k].number /= pivot;
            }

            cel[pR][pC].number = 1.0 / pivot;

            // Every other row has the pivot row's multiple removed, and its pivot-column cell
            // becomes -f/pivot, the matching entry of the growing inverse. The augmented column,
            // when present, is updated like any other.
            for (int k = 0; k < n; k++) {
                double f = cel[k][pC].number;
                if (k != pR) {
                    cel[k][pC].number = -f / pivot;

                    for (int col = 0; col < cols; col++) {
                        if (col != pC) {
                            cel[k][col].number -= f * cel[pR][col].number;
                        }
                    }
                }
            }
        }

        // indexesA maps each pivot row to its pivot column. Mode 0 writes the solution into adj
        // and mode 1 into row 0 of m, each at the pivot column's index, taken from the augmented
        // column of the pivot row.
        for (int step = 0; step < n; step++) {
            context.indexesA[context.indexesC[step]] = context.indexesB[step];
            if (mode == 0) {
                adj.getCell(0, context.indexesB[step]).number = cel[context.indexesC[step]][cols - 1].number;
            } else if (mode == 1) {
                cel[0][context.indexesB[step]].number = cel[context.indexesC[step]][cols - 1].number;
            }
        }

        int cnt = 0;

        // Each swap in this sort fixes one out-of-order pair, so the parity of cnt equals the
        // parity of the pivot permutation. For [[0,1],[1,0]] the pivots are (0,1) then (1,0), so
        // indexesA = [1,0]; one swap turns the pivot product 1 into -1.
        for (int k = 0; k < n - 1; k++) {
            for (int r = k + 1; r < n; r++) {
                if (context.indexesA[r] < context.indexesA[k]) {
                    int tmp = context.indexesA[r];
                    context.indexesA[r] = context.indexesA[k];
                    context.indexesA[k] = tmp;
                    cnt++;
                }
            }
        }

        if ((cnt & 1) == 1) {
            det *= -1.0;
        }

        // For the inverse modes the result is still permuted by the pivot choices. Column n, added
        // temporarily, serves as scratch while rows move from pivot-row to pivot-column order and
        // columns move back, and then m returns to n x n. In mode 0 this overwrites the augmented
        // column, whose values were already copied to adj.
        if (mode == 0 || mode == -1) {
            m.ensureSize(n, n + 1);

            for (int k = 0; k < n; k++) {
                for (int i = 0; i < n; i++) {
                    cel[context.indexesB[i]][n].number = cel[context.indexesC[i]][k].number;
                }

                for (int i = 0; i < n; i++) {
                    cel[i][k].number = cel[i][n].number;
                }
            }

            for (int k = 0; k < n; k++) {
                for (int i = 0; i < n; i++) {
                    cel[context.indexesC[i]][n].number = cel[k][context.indexesB[i]].number;
                }

                for (int i = 0; i < n; i++) {
                    cel[k][i].number = cel[i][n].number;
                }
            }

            m.ensureSize(n, n);
        }

        return det;
    }

    /**
     * Length of (a, b), computed by factoring out the larger magnitude so only a ratio of at most
     * 1 is squared and it cannot overflow: a = 3, b = 4 gives 4 * sqrt(1 + 0.5625) = 5. When both
     * are zero it returns 0 without dividing.
     */
    private static double hypot(double a, double b) {
        double c = Math.abs(a);
        double d = Math.abs(b);
        double hyp;
        if (c > d) {
            hyp = c * Math.sqrt(1.0 + (b / a) * (b / a));
        } else if (d > 0.0) {
            hyp = d * Math.sqrt(1.0 + (a / b) * (a / b));
        } else {
            hyp = 0.0;
        }

        return hyp;
    }

    // solves for the coefficients from the decomposition in a and the y values in row 2 of b
    private static void multiplyTranspose(CellMatrix a, CellMatrix b) {
        // m must equal the number of U rows in a; it is read from b's width, which the fit code
        // set to the observation count. n is the coefficient count.
        int m = b.getCols();
        int n = a.getCols();
        // b is set to two rows, yet row 2 is still read for the y values, so its storage must
        // outlast that resize; row 1 is used as scratch.
        b.ensureSize(2, n);
        Cell[][] cel = a.cells;
        Cell[] singular = a.getRow(m);
        int vOffset = m + 1;
        Cell[] yValues = b.getRow(2);
        Cell[] coefficients = b.getRow(0);
        Cell[] scaled = b.getRow(1);

        // First pass: scaled[i] = (U column i dot y) / w[i], or 0 when w[i] was zeroed, so dropped
        // directions contribute nothing.
        for (int i = 0; i < n; i++) {
            double s = 0.0;
            if (singular[i].number != 0.0) {
                for (int j = 0; j < m; j++) {
                    s += cel[j][i].number * yValues[j].number;
                }

                s /= singular[i].number;
            }

            Cell cell = scaled[i];
            cell.type = 1;
            cell.number = s;
        }

        // Second pass multiplies by V, stored from row m + 1, giving the coefficients V times the
        // pseudo-inverse of W times U-transpose times y in row 0.
        for (int i = 0; i < n; i++) {
            double s = 0.0;

            for (int j = 0; j < n; j++) {
                s += cel[vOffset + i][j].number * scaled[j].number;
            }

            Cell cell = coefficients[i];
            cell.type = 1;
            cell.number = s;
        }

    }

    // Singular value decomposition in place: U replaces the first rows, the singular values
    // go to row "rows", V follows from row "rows + 1". Returns 0, or the failing index + 1.
    private static int decomposeSvd(CellMatrix m) {
        // l carries a column index between phases: the first loop leaves it at cols, and the
        // second loop reads it.
        int l = 0;
        int nm = 0;
        int rows = m.getRows();
        int cols = m.getCols();
        // The rows hold U (over the input), one row of singular values, cols rows of V and one
        // super-diagonal scratch row, so a caller storing more must start at row rows + cols + 2.
        m.ensureSize(rows + cols + 2, cols);
        Cell[][] a = m.cells;
        Cell[] w = m.getRow(rows);
        int vOffset = rows + 1;
        Cell[] rv1 = m.getRow(rows + cols + 1);
        double g = 0.0;
        double scale = 0.0;
        double anorm = 0.0;

        // Householder reduction to bidiagonal form
        for (int k = 0; k < cols; k++) {
            l = k + 1;
            // rv1[k] gets the previous step's row-reflection value, so the super-diagonal lags one
            // column behind the diagonal and rv1[0] starts at 0.
            Cell superDiagonal = rv1[k];
            double product = scale * g;
            superDiagonal.type = 1;
            superDiagonal.number = product;
            double colG = 0.0;
            double colSum = 0.0;
            double colScale = 0.0;
            // Column reflection: the column from the diagonal down is scaled by its absolute sum
            // to avoid overflow, and g takes the sign opposite to the diagonal element so that f -
            // g does not cancel.
            if (k < rows) {
                for (int r = k; r < rows; r++) {
                    colScale += Math.abs(a[r][k].number);
                }

                if (colScale != 0.0) {
                    for (int r = k; r < rows; r++) {
                        a[r][k].number /= colScale;
                        double value = a[r][k].number;
                        colSum += value * value;
                    }

                    double f = a[k][k].number;
                    colG = Math.sqrt(colSum);
                    if (f >= 0.0) {
                        colG = -colG;
                    }

                    double h = f * colG - colSum;
                    a[k][k].number = f - colG;

                    // Applies the reflection to every column to the right. h = f*g - sum is
                    // negative, so adding factor times the reflection column removes its
                    // projection.
                    for (int j = l; j < cols; j++) {
                        double s = 0.0;

                        for (int r = k; r < rows; r++) {
                            s += a[r][k].number * a[r][j].number;
                        }

                        double factor = s / h;

                        for (int r = k; r < rows; r++) {
                            a[r][j].number += factor * a[r][k].number;
                        }
                    }

                    for (int r = k; r < rows; r++) {
                        a[r][k].number *= colScale;
                    }
                }
            }

            // The diagonal of the bidiagonal form is stored unscaled in w[k].
            w[k].number = colScale * colG;
            g = 0.0;
            double rowSum = 0.0;
            scale = 0.0;
            // Row reflection on row k to the right of the diagonal, for every column but the last.
            // Its vector divided by h is parked in rv1 from l until the next step overwrites rv1[k
            // + 1] with the super-diagonal.
            if (k < rows && k != cols - 1) {
                for (int j = l; j < cols; j++) {
                    scale += Math.abs(a[k][j].number);
                }

                if (scale != 0.0) {
                    for (int j = l; j < cols; j++) {
                        a[k][j].number /= scale;
                        double value = a[k][j].number;
                        rowSum += value * value;
                    }

                    double f = a[k][l].number;
                    g = Math.sqrt(rowSum);
                    if (f >= 0.0) {
                        g = -g;
                    }

                    double h = f * g - rowSum;
                    a[k][l].number = f - g;

                    for (int j = l; j < cols; j++) {
                        rv1[j].number = a[k][j].number / h;
                    }

                    for (int r = l; r < rows; r++) {
                        double s = 0.0;

                        for (int j = l; j < cols; j++) {
                            s += a[r][j].number * a[k][j].number;
                        }

                        for (int j = l; j < cols; j++) {
                            a[r][j].number += s * rv1[j].number;
                        }
                    }

                    for (int j = l; j < cols; j++) {
                        a[k][j].number *= scale;
                    }
                }
            }

            // anorm tracks the largest |diagonal| + |super-diagonal|. Later, a value x counts as
            // negligible when anorm + |x| equals anorm in floating point.
            anorm = Math.max(anorm, Math.abs(w[k].number) + Math.abs(rv1[k].number));
        }

        // accumulation of right-hand transformations
        for (int k = cols - 1; k >= 0; k--) {
            // Builds V in rows vOffset on, last column first, from the row-reflection vectors
            // still stored in a[k][l..]. Here g is the super-diagonal of the column to the right,
            // set at the end of the previous step.
            if (k != cols - 1) {
                if (g != 0.0) {
                    for (int j = l; j < cols; j++) {
                        // Dividing by a[k][l] and then by g, rather than by their product, keeps
                        // the intermediate value in range.
                        a[vOffset + j][k].number = a[k][j].number / a[k][l].number / g;
                    }

                    for (int j = l; j < cols; j++) {
                        double s = 0.0;

                        for (int r = l; r < cols; r++) {
                            s += a[k][r].number * a[vOffset + r][j].number;
                        }

                        for (int r = l; r < cols; r++) {
                            a[vOffset + r][j].number += s * a[vOffset + r][k].number;
                        }
                    }
                }

                for (int j = l; j < cols; j++) {
                    a[vOffset + k][j].number = 0.0;
                    a[vOffset + j][k].number = 0.0;
                }
            }

            a[vOffset + k][k].number = 1.0;
            g = rv1[k].number;
            l = k;
        }

        // accumulation of left-hand transformations
        for (int k = Math.min(rows, cols) - 1; k >= 0; k--) {
            // Builds U in place over the first rows from the column-reflection vectors, last
            // column first. A zero diagonal zeroes the column, and adding 1 on the diagonal
            // completes the column of the orthogonal factor.
            int next = k + 1;
            double diagonal = w[k].number;

            for (int j = next; j < cols; j++) {
                a[k][j].number = 0.0;
            }

            if (diagonal != 0.0) {
                for (int j = next; j < cols; j++) {
                    double s = 0.0;

                    for (int r = next; r < rows; r++) {
                        s += a[r][k].number * a[r][j].number;
                    }

                    double factor = s / a[k][k].number / diagonal;

                    for (int r = k; r < rows; r++) {
                        a[r][j].number += factor * a[r][k].number;
                    }
                }

                for (int r = k; r < rows; r++) {
                    a[r][k].number /= diagonal;
                }
            } else {
                for (int r = k; r < rows; r++) {
                    a[r][k].number = 0.0;
                }
            }

            a[k][k].number += 1.0;
        }

        // diagonalization of the bidiagonal form
        double norm = anorm;

        // Diagonalizes from the last singular value back. Each k gets at most 30 shifted sweeps;
        // if it still has not converged, the method returns k + 1 with w only partly converged.
        for (int k = cols - 1; k >= 0; k--) {
            int prev = k - 1;
            int iteration = 0;

            iterations:
            while (iteration <= 30) {
                int split = k;

                // Searches down from k for a split. It stops at the first index whose
                // super-diagonal rv1[split] is negligible, or whose preceding diagonal w[split -
                // 1] is negligible, in which case rv1[split] is cancelled first. rv1[0] stays 0,
                // so the search stops by split 0.
                while (true) {
                    cancel: {
                        if (split >= 0) {
                            nm = split - 1;
                            if (norm + Math.abs(rv1[split].number) == norm) {
                                break cancel;
                            }

                            if (norm + Math.abs(w[nm].number) != norm) {
                                split--;
                                continue;
                            }
                        }

                        // With c = 0 and s = 1, the first rotation zeroes rv1[split]; each
                        // rotation also mixes columns nm and j of U.
                        double c = 0.0;
                        double s = 1.0;

                        for (int j = split; j <= k; j++) {
                            double f = s * rv1[j].number;
                            rv1[j].number *= c;
                            if (norm + Math.abs(f) == norm) {
                                break;
                            }

                            double wj = w[j].number;
                            double h = hypot(f, wj);
                            w[j].number = h;
                            c = wj / h;
                            s = -f / h;

                            for (int r = 0; r < rows; r++) {
                                double y = a[r][nm].number;
                                double z = a[r][j].number;
                                a[r][nm].number = y * c + z * s;
                                a[r][j].number = -y * s + z * c;
                            }
                        }
                    }

                    double z = w[k].number;
                    // A split at k means w[k] has converged. A negative value is made positive by
                    // flipping column k of V, so every singular value ends non-negative, though
                    // unsorted.
                    if (split == k) {
                        if (z < 0.0) {
                            w[k].number = -z;

                            for (int j = 0; j < cols; j++) {
                                a[vOffset + j][k].number *= -1.0;
                            }
                        }
                        break;
                    }

                    if (iteration == 30) {
                        return k + 1;
                    }

                    // The shift comes from the trailing 2x2 block of the bidiagonal (w[prev],
                    // w[k], rv1[prev], rv1[k]) and speeds convergence of w[k].
                    double x = w[split].number;
                    double y = w[prev].number;
                    double gPrev = rv1[prev].number;
                    double h = rv1[k].number;
                    double f = 0.5 * ((gPrev + z) / h * ((gPrev - z) / y) + y / h - h / y);
                    double hyp = hypot(f, 1.0);
                    double shift = x - z / x * z
                            + h / x * (y / (f + (f < 0.0 ? -Math.abs(hyp) : Math.abs(hyp))) - h);
                    double c = 1.0;
                    double s = 1.0;

                    // Chases the bulge from split to k with pairs of rotations, applying the
                    // right-hand ones to the V rows and the left-hand ones to the U rows, so the
                    // product U W V-transpose is unchanged throughout.
                    for (int j = split + 1; j <= k; j++) {
                        int i = j - 1;
                        double gj = rv1[j].number;
                        double yj = w[j].number;
                        double hj = s * gj;
                        double gScaled = gj * c;
                        double zj = hypot(shift, hj);
                        rv1[i].number = zj;
                        c = shift / zj;
                        s = hj / zj;
                        double fx = x * c + gScaled * s;
                        double gx = -x * s + gScaled * c;
                        double hy = yj * s;
                        double yScaled = yj * c;

                        for (int r = 0; r < cols; r++) {
                            double xv = a[vOffset + r][i].number;
                            double zv = a[vOffset + r][j].number;
                            a[vOffset + r][i].number = xv * c + zv * s;
                            a[vOffset + r][j].number = -xv * s + zv * c;
                        }

                        double zz = hypot(fx, hy);
                        w[i].number = zz;
                        // When zz is 0 the previous rotation is kept, which avoids dividing by
                        // zero.
                        if (zz != 0.0) {
                            c = fx / zz;
                            s = hy / zz;
                        }

                        shift = c * gx + s * yScaled;
                        x = -s * gx + c * yScaled;

                        for (int r = 0; r < rows; r++) {
                            double yv = a[r][i].number;
                            double zv = a[r][j].number;
                            a[r][i].number = yv * c + zv * s;
                            a[r][j].number = -yv * s + zv * c;
                        }
                    }

                    // After the sweep, rv1[split] is zeroed and the new end values of the
                    // super-diagonal and diagonal are stored before the next convergence test.
                    rv1[split].number = 0.0;
                    rv1[k].number = shift;
                    w[k].number = x;
                    iteration++;
                    continue iterations;
                }
                break;
            }
        }

        return 0;
    }
}
