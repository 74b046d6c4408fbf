/*
 * Runs parsed formulas as chains of Node2 steps over a linked stack of 100 CellValue slots, and
 * supplies the operators, cell loaders and range walkers that those nodes call. setFrame,
 * evaluateFrames and evaluateChain point the evaluator at a FormulaCell. Each resets stackTop to
 * the base entry, sets the base row and column for relative references, swaps in the sheet's row
 * table and clears the row cache when the sheet changes, then steps nodes until one returns null.
 * The result is read from stack[0] and written back into the cell. Binary operators leave their
 * result in the lower of their two slots and make it the top. Range functions feed the argument
 * slots into a FunctionBase2 or StatAccumulator, write the result into the first argument slot,
 * and spread errors across the arguments with propagateError.
 */
package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellMatrix;
import app.model.DateTime;
import app.model.FormulaTokenizer;
import app.model.NumberFormat2;
import com.mirafen.CellRange2;
import com.mirafen.CellSlotList;
import com.mirafen.GraphicObject;
import com.mirafen.RangeList;
import com.mirafen.Sheet;
import com.mirafen.SheetCellIterator;
import com.mirafen.Workbook;
import sheet.format.FormatDefaults;

public class FormulaEvaluator extends BaseToken
{
    // top of the value stack
    public CellValue stackTop;

    // position and frame
    public Sheet sheet;
    /**
     * Row that relative row offsets are added to; setBase sets it from the frame's cell, or from
     * formula.getRight() when the formula isHidden(), and evaluateIn replaces it for a while.
     */
    public int baseRow;
    public int baseCol;
    /**
     * FormulaCell being evaluated; resolveRef and resolveCellOffset read its row, col and formula
     * to pick one cell from a range, and evaluateIn leaves it unchanged.
     */
    public FormulaCell frame;

    // workbook of the current sheet and its row count
    public Workbook externalResolver;
    /**
     * Holds sheet.count, the number of entries in columns, which is indexed by row; a row index at
     * or above it is treated as a row with no cells.
     */
    public int sheetCols;

    // cells of the cached row
    public GraphicObject[] cachedCells;
    /**
     * One CellSlotList per row of the current sheet; an entry's cells array is indexed by column
     * and its count bounds that index.
     */
    public CellSlotList[] columns;
    /**
     * Number of usable entries in cachedCells; it is 0 when cachedRow has no slot list, so no
     * column lookup reaches a stale cachedCells array.
     */
    public int cachedCount;
    /**
     * Row whose cells sit in cachedCells; -1 forces the next lookup to reload, and it must be
     * reset whenever columns changes because the cache points at the old sheet's rows.
     */
    public int cachedRow;

    FormatDefaults defaults;

    // parent evaluator / recalc engine
    FormulaEvaluator parent;
    /**
     * Supplies dateContext to every stack slot and currentCell to evaluateChain.
     */
    RecalcEngine context;

    // single value stack (100 cells)
    public CellValue[] stack;
    /**
     * Set by compareAdjacent to the two slots it checked, so the caller can read them afterwards.
     */
    CellValue leftCell;
    CellValue rightCell;

    short errorCode;

    // set when a collected range had missing cells
    boolean incomplete;

    /**
     * Only bit 0 is read here: when it is clear and the formula's sheet is suspended,
     * accumulateRange and accumulateSheetRange count non-numeric cells too.
     */
    int evalFlags;
    int mode;
    int depth;

    long startTime;
    int marker;
    int limit;

    /**
     * Shared empty Cell that the fetch and push methods return for a cell with no entry, so a
     * missing cell never yields null, which those methods use to signal an error.
     */
    public Cell blank;

    // allocated scratch values (numbers)
    double tempA;
    double tempB;
    double tempC;
    double tempD;
    double tempE;
    // allocated scratch values (dates)
    DateTime dateA;
    DateTime dateB;
    DateTime dateC;
    DateTime dateD;
    DateTime dateE;
    DateTime dateF;
    DateTime dateG;
    // allocated scratch matrices
    CellMatrix matrixA;
    CellMatrix matrixB;
    CellMatrix matrixC;
    CellMatrix matrixD;
    CellMatrix matrixE;
    // allocated scratch double arrays
    double[] valuesA;
    double[] valuesB;
    double[] valuesC;
    double[] valuesD;
    double[] valuesE;
    // allocated scratch int arrays
    int[] indexesA;
    int[] indexesB;
    int[] indexesC;
    int pendingCount;
    // allocated scratch range lists
    RangeList rangesA;
    RangeList rangesB;
    // allocated scratch objects
    BaseSpec spec;
    NumberFormat2 numberFormat;
    FormulaTokenizer tokenizer;
    
    CellRange2 rangeA;
    CellRange2 rangeB;
    CellMatrix matrixF;

    // reusable stat accumulators
    StatAccumulator statA;
    StatAccumulator statB;
    StatAccumulator statC;
    StatAccumulator statD;
    StatAccumulator statE;
    StatAccumulator statF;
    StatAccumulator statG;
    StatAccumulator statH;
    StatAccumulator statI;
    StatAccumulator statJ;
    StatAccumulator statK;
    StatAccumulator statL;
    // reusable function specs
    FunctionBase2 zcA;
    FunctionBase2 zcB;
    FunctionBase2 zcC;
    FunctionBase2 zcD;
    FunctionBase2 zcE;
    FunctionBase2 zcF;
    FunctionBase2 zcG;
    FunctionBase2 zcH;
    FunctionBase2 zcI;
    FunctionBase2 zcJ;
    FunctionBase2 zcK;
    FunctionBase2 zcL;
    FunctionBase2 zcM;

    RangeAggregate aggregate;
    SheetCellIterator cellIterator;
    
    PairReduction pairA;
    PairReduction pairB;
    PairReduction pairC;
    PairReduction pairD;
    PairReduction pairE;
    PairReduction pairF;
    PairReduction pairG;
    PairReduction pairH;
    PairReduction pairI;
    PairReduction pairJ;
    PairReduction pairK;

    Workspace workspace;

    /**
     * Entry below stack[0], flagged -1; stackTop is reset to it before each formula so that the
     * first push lands in stack[0], where the result is read.
     */
    CellValue baseCell;
    /**
     * Seed of the generator in RAND, shared by every evaluator; the OR with 1 makes it odd, so it
     * is never zero, a value that would keep the generator at zero for good.
     */
    private static int randomSeed = Math.abs((int)System.currentTimeMillis()) | 1;

    /**
     * Builds the fixed stack: baseCell, then 100 slots linked upward through linked and downward
     * through chained, each slot's flags holding its index. The scratch dates, matrices, ranges
     * and helpers are made once here and reused by each evaluation.
     */
    FormulaEvaluator(RecalcEngine engine)
    {
        this.blank = new Cell();
        this.defaults = FormatDefaults.getInstance();
        this.context = engine;

        // create the special base entry
        CellValue regLast = this.baseCell = new CellValue(this, engine.dateContext);
        // -1 sets the base apart from the real slots, whose flags run 0 to 99; compareWith uses
        // flags as an index into stack.
        regLast.flags = -1;

        // create the value stack (100 cells) and link them
        CellValue[] chainArray = new CellValue[100];
        CellValue chainNext = regLast;

        // The chain ends at stack[99], whose linked stays null, so a formula can hold at most 100
        // pending values at once.
        for (int i = 0; i < 100; i++) {
             CellValue newCell = new CellValue(this, engine.dateContext);
             chainNext.linked = newCell;
             chainArray[i] = newCell;

             newCell.flags = (short) i;
             // chained points one slot down, so popping is stackTop = stackTop.chained;
             // stack[0].chained is baseCell.
             newCell.chained = chainNext;
             chainNext = newCell;
        }
        this.stack = chainArray;

        this.dateG = new DateTime();

        this.dateA = new DateTime();
        this.dateB = new DateTime();
        this.dateC = new DateTime();
        this.dateD = new DateTime();
        this.dateE = new DateTime();
        this.dateF = new DateTime();

        this.matrixA = new CellMatrix();
        this.matrixB = new CellMatrix();
        this.matrixC = new CellMatrix();
        this.matrixD = new CellMatrix();
        this.matrixE = new CellMatrix();
        
        this.spec = new BaseSpec();
        this.cellIterator = new SheetCellIterator();
        this.workspace = new Workspace();
        this.numberFormat = new NumberFormat2();
        this.tokenizer = new FormulaTokenizer();
        this.rangeA = new CellRange2();
        this.rangeB = new CellRange2();
        this.rangesA = new RangeList();
        this.rangesB = new RangeList();
        this.matrixF = new CellMatrix();
    }

    /**
     * Unary operators like this one change the top slot in place and do nothing further when
     * peekNumber returns null.
     */
    public final void absolute()
    {
        CellValue item = peekNumber();
        if (item != null) {
            item.number = Math.abs(item.number);
        }
    }

    /**
     * peekOperand has already lowered stackTop to the left operand, so item.linked is the right
     * one and the sum replaces the left; with 2 then 3 pushed, the lower slot becomes the top and
     * holds 5.
     */
    public final void add()
    {
        CellValue item = peekOperand();
        if (item != null) {
            item.number += item.linked.number;
        }
    }

    /**
     * Checks the slots at start and start + 1 with calculate. If the right one fails, its state is
     * copied into the left slot so the caller finds the error at start; a failing left slot keeps
     * its own state and the right is not examined.
     */
    final boolean compareAdjacent(int start)
    {
        leftCell = stack[start];
        if (!leftCell.calculate(this)) {
            return false;
        }
        rightCell = stack[start + 1];
        if (!rightCell.calculate(this)) {
            leftCell.assignFrom(rightCell);
            return false;
        }
        return true;
    }

    /**
     * Pops the right operand of a comparison and resolves both; returns true only when neither is
     * type 4. An error in the left slot stays as the result; an error only in the right is copied
     * into the left. Either way stackTop ends on the left slot.
     */
    final boolean compareTop()
    {
        CellValue prev = stackTop;
        stackTop.resolveState(this);
        stackTop = stackTop.chained;
        stackTop.resolveState(this);

        if (stackTop.type != 4) {
            if (prev.type != 4) {
                return true;
            }
            stackTop.assignFrom(prev);
        }
        return false;
    }

    /**
     * Evaluates count slots upward from the index stored in stackTop.flags, so stackTop must
     * already sit on the first argument.
     */
    public final boolean compareWith(int count)
    {
        return evaluateArgs(count, stackTop.flags);
    }

    /**
     * Runs calculate on each argument in order and stops at the first failure; propagateError then
     * carries an error down so that stack[start] reports one.
     */
    final boolean evaluateArgs(int count, int start)
    {
        for (int i = 0; i < count; i++) {
            if (!stack[start + i].calculate(this)) {
                propagateError(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * Same walk as evaluateArgs, but through evaluateAsText for text arguments.
     */
    final boolean evaluateArgsDirect(int count, int start)
    {
        for (int i = 0; i < count; i++) {
            if (!stack[start + i].evaluateAsText(this)) {
                propagateError(count, start);
                return false;
            }
        }
        return true;
    }

    /**
     * peekTextOperand leaves stackTop on the left text and the right text is appended to its
     * buffer, so "ab" then "cd" give "abcd" in the left slot.
     */
    public final void concatenate()
    {
        CellValue item = peekTextOperand();
        if (item != null) {
            item.text.append(item.linked.text);
        }
    }

    /**
     * A zero divisor puts error 0x02 on the left slot, which is already the top: 6 / 0 gives that
     * error, while 6 / 3 gives 2.
     */
    public final void divide()
    {
        CellValue item = peekOperand();
        if (item != null) {
            if (item.linked.number != 0.0) {
                item.number /= item.linked.number;
            } else {
                item.setError((short)0x02);
            }
        }
    }

    /**
     * compareValues returns a sign; the left slot becomes type 3 holding 1.0 for true and 0.0 for
     * false. When compareTop returns false, the left slot already carries the error, as in the
     * other comparison operators.
     */
    public final void equal()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) == 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    // An array formula's relative references are offsets from the block's first cell.
    private void setBase(FormulaCell cell)
    {
        // For a hidden formula both values come from the formula itself, so every cell sharing it
        // gets the same base; otherwise the cell's own position is the base.
        this.baseRow = cell.formula.isHidden() ? cell.formula.getRight() : cell.row;
        this.baseCol = cell.formula.isHidden() ? cell.formula.getLeft() : cell.col;
    }

    /**
     * Prepares for one FormulaCell and runs it. stackTop goes back to baseCell, the base is set,
     * sheet data are swapped only when the sheet differs, and the node loop ends when evaluate
     * returns null. The result stays in stack[0]; setFrame does not copy it into the cell.
     */
    final void setFrame(FormulaCell newFrame)
    {
        this.stackTop = this.baseCell;
        setBase(newFrame);
        Sheet newSheet = newFrame.sheet;
        this.frame = newFrame;

        if (this.sheet != newSheet) {
            this.sheet = newSheet;
            this.externalResolver = newSheet.book;
            this.sheetCols = newSheet.count;
            this.columns = newSheet.columns;
            // cachedRow refers to the old sheet's columns, so it must be cleared whenever the
            // sheet changes.
            this.cachedRow = -1;
        }

        Node2 node = newFrame.formula.head;
        // Each Node2 works on this evaluator and returns the next node to run; null ends the
        // formula.
        while ((node = node.evaluate(this)) != null) {
            // executing node
        }
    }

    /**
     * Runs a formula without resetting stackTop or the base, so its values are pushed on top of
     * whatever the caller already has on the stack.
     */
    final void evaluateParsed(ParsedFormula formula)
    {
        Node2 node = formula.head;
        while ((node = node.evaluate(this)) != null) {
            // executing node
        }
    }

    /**
     * Evaluates a formula as if it stood at row and col of newSheet, then restores the sheet, row
     * table and base. stackTop and frame are not saved, so the result stays pushed and resolveRef
     * still reads the outer frame.
     */
    public final void evaluateIn(ParsedFormula formula, Sheet newSheet, int row, int col)
    {
        Workbook prevExt = this.externalResolver;
        Sheet prevSheet = this.sheet;
        int prevCols = this.sheetCols;
        CellSlotList[] prevColumns = this.columns;
        int prevBaseRow = this.baseRow;
        int prevBaseCol = this.baseCol;

        if (this.sheet != newSheet) {
            this.sheet = newSheet;
            this.externalResolver = newSheet.book;
            this.sheetCols = newSheet.count;
            this.columns = newSheet.columns;
            this.cachedRow = -1;
        }

        this.baseRow = row;
        this.baseCol = col;
        this.evaluateParsed(formula);

        // The row cache now refers to newSheet, so it is cleared again when switching back; if the
        // sheet was the same, the cache is still valid and is kept.
        if (prevSheet != newSheet) {
            this.externalResolver = prevExt;
            this.sheet = prevSheet;
            this.sheetCols = prevCols;
            this.columns = prevColumns;
            this.cachedRow = -1;
        }

        this.baseRow = prevBaseRow;
        this.baseCol = prevBaseCol;
    }

    public final void pushError(short error)
    {
        stackTop = stackTop.linked;
        stackTop.setError(error);
    }

    /**
     * Feeds every value in count argument slots, from start upward, to a FunctionBase2, and finish
     * writes the result into stack[start]. Single cells, areas, multi-range references, sheet
     * ranges and matrices are walked cell by cell; other slots go to accumulator.evaluate. With
     * checkErrors false, the first type 4 value ends the call with that error spread by
     * propagateError, and finish is not called; with checkErrors true, error values are handed to
     * the accumulator like any other.
     */
    final void collectRange(FunctionBase2 accumulator, int count, int start, boolean checkErrors)
    {
        // incomplete covers the whole call, so it is cleared before the walk; cells with no entry
        // and ranges cut short by the stored data set it.
        incomplete = false;
        accumulator.reset();

        for (int i = 0; i < count; i++) {
            CellValue cell = stack[start + i];

            if (cell.isCell()) {
                if (cell.provider == null) {
                    // A single-cell reference with no provider gets error 0x04, the same code
                    // collectSheetRange uses for a missing sheet.
                    cell.setError((short)0x04);
                    propagateError(count, start);
                    return;
                }

                GraphicObject graphicObj = cell.provider.getCell(cell.getFirstRow(), cell.getFirstCol());
                // getCell is asked for the reference's first row and column; a null answer marks
                // incomplete rather than failing.
                if (graphicObj != null) {
                    if (graphicObj.type == 4 && !checkErrors) {
                        cell.setError(graphicObj.getErrorCode());
                        propagateError(count, start);
                        return;
                    }
                    accumulator.accumulate(graphicObj);
                } else {
                    incomplete = true;
                }

            } else if (cell.isArea()) {
                // When a walk fails, collectSheetRange has already put the error on stack[start];
                // propagateError then aligns the other arguments.
                if (!collectSheetRange(accumulator, cell.provider, cell.getFirstRow(), cell.getFirstCol(), cell.getLastRow(), cell.getLastCol(), start, checkErrors)) {
                    propagateError(count, start);
                    return;
                }

            } else if (cell.isReference()) {
                for (int j = 0; j < cell.reference.size(); j++) {
                    CellRange2 rng = cell.reference.get(j);
                    if (!collectSheetRange(accumulator, cell.reference.sheet, rng.row1, rng.col1, rng.row2, rng.col2, start, checkErrors)) {
                        propagateError(count, start);
                        return;
                    }
                }

            } else if (cell.isSheetRange()) {
                // Sheet indexes run from firstSheet to lastSheet inclusive; a null from getSheet
                // makes collectSheetRange fail with 0x04.
                for (int s = cell.firstSheet; s <= cell.lastSheet; s++) {
                    if (!collectSheetRange(accumulator, cell.sheet.getSheet(s), cell.firstRow, cell.firstCol, cell.lastRow, cell.lastCol, start, checkErrors)) {
                        propagateError(count, start);
                        return;
                    }
                }

            } else if (cell.isMatrix()) {
                CellMatrix matrix = cell.grid;
                int rows = matrix.getRows();
                int cols = matrix.getCols();

                for (int r = 0; r < rows; r++) {
                    Cell[] matrixRow = matrix.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        Cell matCell = matrixRow[c];

                        if (checkErrors || matCell.type != 4) {
                            accumulator.accumulate(matCell);
                        } else {
                            // The error is copied into the matrix slot itself, so that
                            // propagateError finds it and carries it down to stack[start].
                            cell.copyFrom(matCell);
                            propagateError(count, start);
                            return;
                        }
                    }
                }

            } else {
                // A scalar that is already an error needs no setError; propagateError picks the
                // code up from its own slot.
                if (cell.type == 4 && !checkErrors) {
                    propagateError(count, start);
                    return;
                }
                accumulator.evaluate(this, cell);
            }
        }

        accumulator.finish(stack[start]);
    }

    /**
     * Walks a rectangle row by row, clamped to the rows the sheet stores and, per row, to the
     * columns that row stores. Example: rows 0 to 9 on a sheet whose count is 4 are cut to 0 to 3
     * and incomplete is set; a row storing 2 cells, read for columns 0 to 4, stops at column 1 and
     * also sets it. Errors go into stack[index], the first argument slot, not into the range's own
     * slot.
     */
    private final boolean collectSheetRange(FunctionBase2 accumulator, Sheet rangeSheet, int firstRow, int firstCol, int lastRow, int lastCol, int index, boolean checkErrors)
    {
        if (rangeSheet == null) {
            stack[index].setError((short)0x04);
            return false;
        }

        if (lastRow > rangeSheet.count - 1) {
            lastRow = rangeSheet.count - 1;
            incomplete = true;
        }

        for (int r = firstRow; r <= lastRow; r++) {
            // A row without a slot list, like a null cell below, adds nothing but marks the result
            // incomplete.
            CellSlotList rowSlots = r >= rangeSheet.count ? null : rangeSheet.columns[r];
            if (rowSlots != null) {
                int lastC = lastCol;
                if (lastC > rowSlots.count - 1) {
                    lastC = rowSlots.count - 1;
                    incomplete = true;
                }

                for (int col = firstCol; col <= lastC; col++) {
                    GraphicObject graphicObj = col >= rowSlots.count ? null : rowSlots.cells[col];
                    if (graphicObj != null) {
                        if (checkErrors || graphicObj.type != 4) {
                            accumulator.accumulate(graphicObj);
                        } else {
                            stack[index].setError(graphicObj.getErrorCode());
                            return false;
                        }
                    } else {
                        incomplete = true;
                    }
                }
            } else {
                incomplete = true;
            }
        }
        return true;
    }

    /**
     * Numeric counterpart of collectRange. Only type 1 values from references are added, and a
     * type 4 ends the call. Other cell types are skipped unless the current sheet is suspended and
     * bit 0 of evalFlags is clear; then text counts as 0 and any other type as 0 or 1, depending
     * on whether its number is zero. Cells with no entry are skipped silently. writeResult puts
     * the statistic in stack[start].
     */
    final void accumulateRange(StatAccumulator accumulator, int count, int start)
    {
        accumulator.reset();

        for (int i = 0; i < count; i++) {
            CellValue cell = stack[start + i];

            if (cell.isCell()) {
                if (cell.provider == null) {
                    cell.setError((short)0x04);
                    propagateError(count, start);
                    return;
                }

                GraphicObject graphicObj = cell.provider.getCell(cell.getFirstRow(), cell.getFirstCol());
                if (graphicObj != null) {
                    if (graphicObj.type == 1) {
                        accumulator.add(graphicObj.number);
                    } else if (graphicObj.type == 4) {
                        cell.setError(graphicObj.getErrorCode());
                        propagateError(count, start);
                        return;
                    } else if (this.sheet.suspended && (evalFlags & 1) == 0) {
                        if (graphicObj.type == 2) {
                            accumulator.add(0.0);
                        } else {
                            accumulator.add(graphicObj.number == 0.0 ? 0.0 : 1.0);
                        }
                    }
                }

            } else if (cell.isArea()) {
                if (!accumulateSheetRange(accumulator, cell.provider, cell.getFirstRow(), cell.getFirstCol(), cell.getLastRow(), cell.getLastCol(), start)) {
                    propagateError(count, start);
                    return;
                }

            } else if (cell.isReference()) {
                for (int j = 0; j < cell.reference.size(); j++) {
                    CellRange2 rng = cell.reference.get(j);
                    if (!accumulateSheetRange(accumulator, cell.reference.sheet, rng.row1, rng.col1, rng.row2, rng.col2, start)) {
                        propagateError(count, start);
                        return;
                    }
                }

            } else if (cell.type == 1) {
                // A type 1 slot is added at once, without calling calculate.
                accumulator.add(cell.number);

            } else if (cell.isSheetRange()) {
                for (int s = cell.firstSheet; s <= cell.lastSheet; s++) {
                    if (!accumulateSheetRange(accumulator, cell.sheet.getSheet(s), cell.firstRow, cell.firstCol, cell.lastRow, cell.lastCol, start)) {
                        propagateError(count, start);
                        return;
                    }
                }

            } else if (cell.isMatrix()) {
                CellMatrix matrix = cell.grid;
                int rows = matrix.getRows();
                int cols = matrix.getCols();

                for (int r = 0; r < rows; r++) {
                    Cell[] matrixRow = matrix.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        Cell matCell = matrixRow[c];

                        // Non-numeric matrix elements are always skipped, whatever suspended says,
                        // unlike cells read from a sheet.
                        if (matCell.type == 1) {
                            accumulator.add(matCell.number);
                        } else if (matCell.type == 4) {
                            cell.setError(matCell.getErrorCode());
                            propagateError(count, start);
                            return;
                        }
                    }
                }

            } else if (!cell.calculate(this)) {
                // calculate failed; a slot that is not already an error is marked 0x03, so
                // propagateError has a code to spread.
                if (cell.type != 4) {
                    cell.setError((short)0x03);
                }
                propagateError(count, start);
                return;

            } else {
                accumulator.add(cell.number);
            }
        }

        accumulator.writeResult(stack[start]);
    }

    /**
     * Same clamping as collectSheetRange, but incomplete is never touched: absent rows and cells
     * simply add nothing.
     */
    private final boolean accumulateSheetRange(StatAccumulator accumulator, Sheet rangeSheet, int firstRow, int firstCol, int lastRow, int lastCol, int index)
    {
        if (rangeSheet == null) {
            stack[index].setError((short)0x04);
            return false;
        }

        if (lastRow > rangeSheet.count - 1) {
            lastRow = rangeSheet.count - 1;
        }

        for (int r = firstRow; r <= lastRow; r++) {
            CellSlotList rowSlots = r >= rangeSheet.count ? null : rangeSheet.columns[r];
            if (rowSlots != null) {
                int lastC = lastCol;
                if (lastC > rowSlots.count - 1) {
                    lastC = rowSlots.count - 1;
                }

                for (int col = firstCol; col <= lastC; col++) {
                    GraphicObject graphicObj = col >= rowSlots.count ? null : rowSlots.cells[col];
                    if (graphicObj != null) {
                        if (graphicObj.type == 1) {
                            accumulator.add(graphicObj.number);
                        } else if (graphicObj.type == 4) {
                            stack[index].setError(graphicObj.getErrorCode());
                            return false;
                        } else if (this.sheet.suspended && (evalFlags & 1) == 0) {
                            if (graphicObj.type == 2) {
                                accumulator.add(0.0);
                            } else {
                                accumulator.add(graphicObj.number == 0.0 ? 0.0 : 1.0);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Math.exp overflows to Infinity for arguments above about 709.78.
     */
    public final void exponential()
    {
        CellValue item = peekNumber();
        if (item != null) {
            item.number = Math.exp(item.number);
        }
    }

    /**
     * Drops the references to the last sheet and frame. Because sheet becomes null, the next
     * setFrame, evaluateIn, evaluateFrames or evaluateChain sees a changed sheet, reloads columns
     * and clears cachedRow.
     */
    public final void reset()
    {
        externalResolver = null;
        sheet = null;
        frame = null;
        columns = null;
        cachedCells = null;
    }

    public final void greaterOrEqual()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) >= 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    /**
     * Makes sure both operands of a binary operator are numbers and lowers stackTop to the left
     * one, returning it with item.linked as the right. If the right fails, the left takes its
     * state unless the left fails too; then the left keeps its own, so with both in error the left
     * error wins. Null means stackTop already holds the error result.
     */
    public final CellValue peekOperand()
    {
        CellValue item = stackTop;

        if (item.type == 1 || item.calculate(this)) {
            item = stackTop = item.chained;
            if (item.type == 1 || item.calculate(this)) {
                return item;
            }
            return null;
        }

        stackTop = item.chained;
        if (stackTop.calculate(this)) {
            stackTop.assignFrom(item);
        }
        return null;
    }

    /**
     * Same protocol as peekOperand, with type 2 and evaluateAsText in place of type 1 and
     * calculate.
     */
    public final CellValue peekTextOperand()
    {
        CellValue item = stackTop;

        if (item.type == 2 || item.evaluateAsText(this)) {
            item = stackTop = item.chained;
            if (item.type == 2 || item.evaluateAsText(this)) {
                return item;
            }
            return null;
        }

        stackTop = item.chained;
        if (stackTop.evaluateAsText(this)) {
            stackTop.assignFrom(item);
        }
        return null;
    }

    /**
     * Picks one cell of a range by lining it up with the formula's position and fills target from
     * targetSheet. Example: base row 5 and a single column 2 over rows 1 to 10 pick row 5, column
     * 2; base row 12 lies outside, so target gets error 3. In a hidden formula, a dimension
     * spanning several cells is offset by the cell's place in the block: frame.row 12, getRight()
     * 10 and rows 1 to 5 give row 3.
     */
    public final void resolveRef(Sheet targetSheet, int rowFirst, int colFirst, int rowLast, int colLast, CellValue target)
    {
        // initialize base row and col from current frame
        int baseRowVal = this.baseRow;
        int baseColVal = this.baseCol;
        FormulaCell currentFrame = this.frame;

        ParsedFormula currentFormula = null;
        // currentFormula is assigned whenever a frame exists, and the error code chosen below is 7
        // only when that formula isHidden().
        if (currentFrame != null && (currentFormula = currentFrame.formula).isHidden()) {
            // use formula frame to calculate cell references
            baseRowVal = rowFirst == rowLast ? rowFirst : rowFirst + (currentFrame.row - currentFormula.getRight());
            baseColVal = colFirst == colLast ? colFirst : colFirst + (currentFrame.col - currentFormula.getLeft());
        } else if (colFirst == colLast && baseRowVal >= rowFirst && baseRowVal <= rowLast) {
            // A one-column range keeps the base row and takes its column, the next branch does the
            // same for a one-row range, and a single-cell range is used whatever the base.
            baseColVal = colFirst;
        } else if (rowFirst == rowLast && baseColVal >= colFirst && baseColVal <= colLast) {
            baseRowVal = rowFirst;
        } else if (rowFirst == rowLast && colFirst == colLast) {
            baseRowVal = rowFirst;
            baseColVal = colFirst;
        }

        // A range with several rows and columns outside a hidden formula keeps the base unchanged,
        // so this bounds test alone decides whether a cell is found.
        if (baseRowVal >= rowFirst && baseRowVal <= rowLast && baseColVal >= colFirst && baseColVal <= colLast) {
            // check if ref is inside range specified
            targetSheet.fillValue(baseRowVal, baseColVal, target);
        } else {
            target.setError((short)(currentFormula != null && currentFormula.isHidden() ? 7 : 3));
        }
    }

    /**
     * Chooses the cell exactly as resolveRef does, but reads it from the current sheet through the
     * row cache via loadCachedCell, so no sheet is passed.
     */
    public final void resolveCellOffset(int rowFirst, int colFirst, int rowLast, int colLast, CellValue target)
    {
        // initialize base row and col from current frame
        int baseRowVal = this.baseRow;
        int baseColVal = this.baseCol;

        FormulaCell currentFrame = this.frame;
        ParsedFormula currentFormula = null;
        if (currentFrame != null && (currentFormula = currentFrame.formula).isHidden()) {
            // use formula frame to calculate cell references
            baseRowVal = rowFirst == rowLast ? rowFirst : rowFirst + (currentFrame.row - currentFormula.getRight());
            baseColVal = colFirst == colLast ? colFirst : colFirst + (currentFrame.col - currentFormula.getLeft());
        } else if (colFirst == colLast && baseRowVal >= rowFirst && baseRowVal <= rowLast) {
            baseColVal = colFirst;
        } else if (rowFirst == rowLast && baseColVal >= colFirst && baseColVal <= colLast) {
            baseRowVal = rowFirst;
        } else if (rowFirst == rowLast && colFirst == colLast) {
            baseRowVal = rowFirst;
            baseColVal = colFirst;
        }

        if (baseRowVal >= rowFirst && baseRowVal <= rowLast && baseColVal >= colFirst && baseColVal <= colLast) {
            // check if ref is inside range specified
            loadCachedCell(baseRowVal, baseColVal, target);
        } else {
            target.setError((short)(currentFormula != null && currentFormula.isHidden() ? 7 : 3));
        }
    }

    /**
     * Fills target from the current sheet at an absolute row and column. Text is copied whole with
     * copyFrom, and any other type copies only type and number. A missing row, a column past the
     * row's count, or a null slot give type 0 with number 0.
     */
    public final void loadCachedCell(int rowIdx, int colIdx, CellValue target)
    {
        // lookup cell using row cache
        if (rowIdx != this.cachedRow) {
            // The row is reloaded only when it differs, so repeated reads along one row reuse
            // cachedCells.
            this.cachedRow = rowIdx;
            CellSlotList rowSlots = rowIdx >= this.sheetCols ? null : this.columns[rowIdx];

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        // if cell exists (has content) initialize CellValue from cell data
        GraphicObject graphicObj;
        if (colIdx < this.cachedCount &&
            (graphicObj = this.cachedCells[colIdx]) != null)
        {
            target.type = graphicObj.type;

            if (target.type == 2) {
                target.copyFrom(graphicObj);
            } else {
                target.number = graphicObj.number;
            }
        } else {
            // empty cell is treated as 0
            target.type = 0;
            target.number = 0;
        }
    }

    /**
     * Reads one cell for a node without pushing. The current top must first be numeric; if
     * calculate fails, null is returned and the top keeps its state. Numbers, empties and type 3
     * cells come back as the stored object. Text is converted in the scratch slot above stackTop,
     * which the next push overwrites. Other types put an error on stackTop and return null.
     */
    public final Cell fetchCell(int rowNum, boolean rowRel, int colNum, boolean colRel)
    {
        if (stackTop.type != 1 && !stackTop.calculate(this)) {
            return null;
        }

        // apply the relative offsets and use the row cache
        if (rowRel) {
            rowNum = this.baseRow + rowNum;
            // Masking keeps 30 bits, so a negative sum wraps: base row 0 with offset -1 gives
            // 1073741823, which has no slot unless sheetCols is larger, so the blank cell is
            // returned.
            rowNum &= 0x3fffffff;
        }

        if (rowNum != this.cachedRow) {
            this.cachedRow = rowNum;
            CellSlotList rowSlots;
            if (rowNum >= this.sheetCols) {
                rowSlots = null;
            } else {
                rowSlots = this.columns[rowNum];
            }

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        if (colRel) {
            colNum = this.baseCol + colNum;
            // Columns keep 15 bits in the same way, so base column 0 with offset -1 gives 32767.
            colNum &= 0x7fff;
        }

        if (colNum < this.cachedCount) {
            GraphicObject target = this.cachedCells[colNum];
            if (target != null) {
                if (target.type == 1 || target.type == 0 || target.type == 3) {
                    return target;
                }
                if (target.type == 2) {
                    // While the sheet is suspended, text is not converted; TEXT_PLACEHOLDER is
                    // returned in its place.
                    if (this.sheet.suspended) {
                        return Cell.TEXT_PLACEHOLDER;
                    }
                    CellValue workVal = this.stackTop.linked;
                    workVal.copyFrom(target);
                    if (workVal.calculate(this)) {
                        return workVal;
                    }
                    this.stackTop.assignFrom(workVal);
                    return null;
                }

                // A type 4 cell passes on its own error code; any other type not handled above
                // gives 3.
                this.stackTop.setError((short)((target.type != 4) ? 3 : target.getErrorCode()));
                return null;
            }
        }
        
        // missing cell: return the blank cell
        return this.blank;
    }

    /**
     * Same as fetchCell, with both offsets always taken as relative to the base.
     */
    public final Cell fetchCellAt(int rowNum, int colNum)
    {
        if (stackTop.type != 1 && !stackTop.calculate(this)) {
            return null;
        }
        rowNum += baseRow;
        rowNum &= 0x3fffffff;

        if (rowNum != cachedRow) {
            this.cachedRow = rowNum;
            CellSlotList rowSlots;

            if (rowNum >= this.sheetCols) {
                rowSlots = null;
            } else {
                rowSlots = this.columns[rowNum];
            }

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        colNum = (this.baseCol + colNum) & 0x7fff;

        if (colNum < this.cachedCount) {
            GraphicObject target = this.cachedCells[colNum];
            if (target != null) {
                if (target.type == 1 || target.type == 0 || target.type == 3) {
                    return target;
                }
                if (target.type != 2) {
                    this.stackTop.setError((short)((target.type != 4) ? 3 : target.getErrorCode()));
                    return null;
                }
                if (this.sheet.suspended) {
                    return Cell.TEXT_PLACEHOLDER;
                }
                CellValue temp = this.stackTop.linked;
                temp.copyFrom(target);
                if (temp.calculate(this)) {
                    return temp;
                }
                this.stackTop.assignFrom(temp);
                return null;
            }
        }
        return this.blank;
    }

    /**
     * Leaves stackTop in place and returns it once it is type 1 or calculate succeeds; null tells
     * the caller to leave the slot as calculate left it.
     */
    public final CellValue peekNumber()
    {
        CellValue item = stackTop;

        if (item.type != 1) {
            if (!item.calculate(this)) {
                return null;
            }
        }
        return item;
    }

    /**
     * Returns the old top; its contents stay readable until a later push reuses that slot.
     */
    public final CellValue popOperand()
    {
        CellValue item = this.stackTop;
        this.stackTop = item.chained;
        return item;
    }

    /**
     * Pushes a slot typed 1 and returns the cell to read from; the slot's number is not set here.
     * Offsets and the row cache work as in fetchCell, but the scratch slot for text is two above
     * the old top, and errors land in the newly pushed slot.
     */
    public final Cell pushCell(int rowNum, boolean rowRel, int colNum, boolean colRel)
    {
        this.stackTop = this.stackTop.linked;
        this.stackTop.type = 1;
        
        // apply the relative offsets and use the row cache
        if (rowRel) {
            rowNum += this.baseRow;
            rowNum &= 0x3fffffff;
        }
        
        if (rowNum != this.cachedRow) {
            CellSlotList rowSlots;
            this.cachedRow = rowNum;

            if (rowNum >= this.sheetCols) {
                rowSlots = null;
            } else {
                rowSlots = this.columns[rowNum];
            }

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        if (colRel) {
            colNum += this.baseCol;
            colNum &= 0x7fff;
        }

        if (colNum < this.cachedCount) {
            GraphicObject target = this.cachedCells[colNum];
            if (target != null) {
                if (target.type == 1 || target.type == 0 || target.type == 3) {
                    return target;
                }
                if (target.type == 2) {
                    if (this.sheet.suspended) {
                        return Cell.TEXT_PLACEHOLDER;
                    }
                    CellValue temp = this.stackTop.linked;
                    temp.copyFrom(target);
                    if (temp.calculate(this)) {
                        return temp;
                    }
                    this.stackTop.assignFrom(temp);
                    return null;
                }
                
                this.stackTop.setError((short)((target.type != 4) ? 3 : target.getErrorCode()));
                return null;
            }
        }
        return this.blank;
    }

    /**
     * pushCell with both offsets always relative.
     */
    public final Cell pushCellAt(int rowNum, int colNum)
    {
        this.stackTop = this.stackTop.linked;
        this.stackTop.type = 1;
        rowNum += this.baseRow;
        rowNum &= 0x3fffffff;

        if (rowNum != this.cachedRow) {
            this.cachedRow = rowNum;
            CellSlotList rowSlots = this.cachedRow >= this.sheetCols ? null : this.columns[this.cachedRow];

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        // + binds tighter than &, so (baseCol + colNum) is masked as a whole.
        colNum = this.baseCol + colNum & 0x7fff;

        if (colNum >= this.cachedCount) {
            return this.blank;
        }
        GraphicObject cellObj = this.cachedCells[colNum];
        if (cellObj != null) {
            if (cellObj.type == 1 || cellObj.type == 0 || cellObj.type == 3) {
                return cellObj;
            }
            if (cellObj.type == 2) {
                if (this.sheet.suspended) {
                    return Cell.TEXT_PLACEHOLDER;
                }
                CellValue cell = this.stackTop.linked;
                cell.copyFrom(cellObj);
                if (cell.calculate(this)) {
                    return cell;
                }
                this.stackTop.assignFrom(cell);
                return null;
            }
            this.stackTop.setError((short)((cellObj.type != 4) ? 3 : cellObj.getErrorCode()));
            return null;
        }
        return this.blank;
    }

    /**
     * Leaves stackTop in place and accepts it when it is type 2 or evaluateAsText succeeds; null
     * means that conversion failed.
     */
    public final CellValue peekBoolean()
    {
        CellValue item = stackTop;

        if(item.type != 2) {
            if (!item.evaluateAsText(this)) {
                return null;
            }
        }
        return item;
    }

    public final void greaterThan()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) > 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    /**
     * Pops the right operand. Both operands must reduce to rectangles through containsRange, on
     * the same provider, and the rectangles must intersect. On failure, compareAt(2) keeps an
     * error already in the left slot, else copies one from the right; failing that, the left slot
     * gets 0x01 when both were ranges and 0x03 when either was not. On success the left rectangle
     * is kept as the result, as a single cell when it spans one.
     */
    public final void compareRanges()
    {
        CellValue item = stackTop;
        stackTop = stackTop.chained;

        // containsRange fills rangeA and rangeB, which are evaluator fields, so their contents
        // last only until the next range operator.
        boolean valid = stackTop.containsRange(rangeA) && item.containsRange(rangeB);
        
        if (!valid || 
            stackTop.provider != item.provider ||
            !rangeA.intersects(rangeB)) 
        {
            compareAt(2);
            if (stackTop.type != 4) {
                 stackTop.setError(valid ? (short)0x01 : (short)0x03);
            }
            return;
        }

        if (rangeA.row1 == this.rangeA.row2 && rangeA.col1 == this.rangeA.col2) {
            stackTop.setCell(stackTop.provider, rangeA.row1, rangeA.col1); 
        } else {
            stackTop.setRangeFrom(stackTop.provider, rangeA);
        }
    }

    public final void lessOrEqual()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) <= 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    public final void logarithm()
    {
        CellValue item = peekNumber();
        if (item != null) {
            // This is the natural logarithm. Zero gives -Infinity and negatives give NaN; the
            // result check turns both into error 6.
            item.number = Math.log(item.number);
        }
    }

    public final void lessThan()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) < 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    public final void multiply()
    {
        CellValue item = peekOperand();
        if (item != null) {
            item.number *= item.linked.number;
        }
    }

    public final void notEqual()
    {
        if (compareTop()) {
            CellValue item = stackTop;
            boolean result = stackTop.compareValues(stackTop.linked, this) != 0;
            item.type = 3;
            item.number = result ? 1.0 : 0.0;
        }
    }

    /**
     * Scales by one hundredth: 50 becomes 0.5.
     */
    public final void percent()
    {
        CellValue item = peekNumber();
        if (item != null) {
            item.number /= 100.0;
        }
    }

    /**
     * Pushes a copy of one cell's value: text is copied whole, other types by type and number, and
     * an absent cell pushes type 0 with 0.0. Unlike pushCell, nothing is converted and stored
     * errors are pushed as they are.
     */
    public final void loadCell(int rowNum, boolean rowRel, int colNum, boolean colRel)
    {
        // apply the relative offsets and use the row cache
        if (rowRel) {
            rowNum = this.baseRow + rowNum;
            rowNum = rowNum & 0x3fffffff;
        }

        if (rowNum != this.cachedRow) {
            this.cachedRow = rowNum;
            CellSlotList rowSlots;
            if (rowNum >= this.sheetCols) {
                rowSlots = null;
            } else {
                rowSlots = this.columns[rowNum];
            }

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        GraphicObject target;
        if (colRel) {
            colNum = this.baseCol + colNum;
            colNum &= 0x7fff;
        }

        if (colNum < this.cachedCount) {
            target = this.cachedCells[colNum];
            if (target != null) {
                this.stackTop = this.stackTop.linked;
                // The assignment sets the pushed type before testing it for text.
                if (!((this.stackTop.type = target.type) == 2)) {
                    this.stackTop.number = target.number;
                } else {
                    this.stackTop.copyFrom(target);
                }
                return;
            }
        }

        this.stackTop = this.stackTop.linked;
        this.stackTop.type = 0;
        this.stackTop.number = 0.0;
    }

    /**
     * loadCell with both offsets always relative.
     */
    public final void loadCellDirect(int rowNum, int colNum)
    {
        rowNum += this.baseRow;
        rowNum &= 0x3fffffff;

        if (rowNum != this.cachedRow) {
            this.cachedRow = rowNum;
            CellSlotList rowSlots = this.cachedRow >= this.sheetCols ? null : this.columns[this.cachedRow];

            if (rowSlots != null) {
                this.cachedCells = rowSlots.cells;
                this.cachedCount = rowSlots.count;
            } else {
                this.cachedCount = 0;
            }
        }

        colNum = this.baseCol + colNum & 0x7fff;

        GraphicObject cellObj;

        if (colNum < this.cachedCount && (cellObj = this.cachedCells[colNum]) != null) {
            this.stackTop = this.stackTop.linked;
            if (!((this.stackTop.type = cellObj.type) == 2)) {
                this.stackTop.number = cellObj.number;
            } else {
                this.stackTop.copyFrom(cellObj);
            }
            return;
        }

        this.stackTop = this.stackTop.linked;
        this.stackTop.type = 0;
        this.stackTop.number = 0.0;
    }

    /**
     * Each call pushes one number and advances the shared seed.
     */
    public final void RAND()
    {
        // Park-Miller minimal standard generator using Schrage's method
        int seed = randomSeed;
        // Schrage's split, with q = 127773 and r = 2836, computes 16807 * seed modulo 2147483647
        // without overflowing an int.
        int rem = seed - 127773 * (seed / 127773);
        int randVal = rem * 16807 - 2836 * (seed / 127773);

        // A negative intermediate is brought back into range by adding the modulus,
        // Integer.MAX_VALUE.
        if (randVal < 0) {
            randVal += Integer.MAX_VALUE;
        }

        this.stackTop = this.stackTop.linked;
        // The factor is 1 / 2147483647, so the result lies strictly between 0 and 1. Example: seed
        // 1 gives rem 1 and randVal 16807, a value of about 7.83E-6, and 16807 becomes the next
        // seed.
        double resultValue = 4.656612875245797E-10 * randVal;
        randomSeed = randVal;

        this.stackTop.type = 1;
        this.stackTop.number = resultValue;
    }

    /**
     * Pops the right operand. Both operands must reduce to rectangles on one provider; otherwise
     * errors are chosen as in compareRanges, with 0x03 as the default. rangeA is then rebuilt by
     * enclose from both rectangles and becomes the left slot's range.
     */
    public final void intersect()
    {
        CellValue item = stackTop;
        stackTop = stackTop.chained;

        if (!stackTop.containsRange(rangeA) || !item.containsRange(rangeB) || stackTop.provider != item.provider) {
            compareAt(2);
            if (stackTop.type != 4) {
                 stackTop.setError((short)0x03);
            }
            return;
        }

        this.rangeA.enclose(this.rangeA, this.rangeB);
        stackTop.setRangeFrom(stackTop.provider, rangeA);
    }

    /**
     * Evaluates every FormulaCell in the list from headCell, in list order, with the same per-cell
     * setup as setFrame, then stores each result from stack[0] into its cell.
     */
    final void evaluateFrames(FormulaCell headCell)
    {
        CellValue anchor = stack[0];

        for (FormulaCell current = headCell; current != null; current = current.next) {
            stackTop = this.baseCell;
            setBase(current);

            Sheet workSheet = this.sheet;
            frame = current;

            if (workSheet != current.sheet) {
                this.sheet = current.sheet;
                externalResolver = this.sheet.book;
                sheetCols = this.sheet.count;
                columns = this.sheet.columns;
                cachedRow = -1;
            }

            Node2 node = current.formula.head;
            while ((node = node.evaluate(this)) != null) {
                // executing node
            }

            // Fast path: a numeric cell receiving a finite number only has its number replaced.
            // NaN fails both comparisons, so NaN and the infinities take the general path through
            // resolveState.
            if (current.type == 1 && anchor.type == 1) {
                if (anchor.number > Double.NEGATIVE_INFINITY && anchor.number < Double.POSITIVE_INFINITY) {
                    current.number = anchor.number;
                    continue;
                }
            }

            anchor.resolveState(this);
            // An empty result is cleared before it is copied into the cell.
            if (anchor.type == 0) {
                anchor.clear();
            }
            current.copyFrom(anchor);
        }
    }

    /**
     * Like evaluateFrames, but the list position lives in context.currentCell and advances only
     * after each cell is stored. checkNotWaiting runs before each cell; if it throws, currentCell
     * still names the cell not yet evaluated, so a later call resumes there.
     */
    final void evaluateChain() throws InterruptedException
    {
        CellValue anchor = stack[0];

        while (true) {
            FormulaCell current = context.currentCell;
            if (current == null) {
                return;
            }

            context.dateContext.checkNotWaiting(); // check for interrupts

            stackTop = this.baseCell;
            setBase(current);

            Sheet workSheet = this.sheet;
            frame = current;

            if (workSheet != current.sheet) {
                this.sheet = current.sheet;
                externalResolver = this.sheet.book;
                sheetCols = this.sheet.count;
                columns = this.sheet.columns;
                cachedRow = -1;
            }

            Node2 node = current.formula.head;
            while ((node = node.evaluate(this)) != null) {
                // executing node
            }

            if (current.type == 1 && anchor.type == 1) {
                if (anchor.number > Double.NEGATIVE_INFINITY && anchor.number < Double.POSITIVE_INFINITY) {
                    current.number = anchor.number;
                    context.currentCell = current.next;
                    continue;
                }
            }

            anchor.resolveState(this);
            if (anchor.type == 0) {
                anchor.clear();
            }
            current.copyFrom(anchor);
            context.currentCell = current.next;
        }
    }

    /**
     * Zero stays as it is; values below zero give -1.0 and all others 1.0, so -3.5 gives -1.0.
     */
    public final void sign()
    {
        CellValue item = peekNumber();
        if (item != null && item.number != 0.0) {
            item.number = item.number <= 0.0 ? -1.0 : 1.0;
        }
    }

    /**
     * Math.sqrt returns NaN for a negative argument.
     */
    public final void squareRoot()
    {
        CellValue item = peekNumber();
        if (item != null) {
            item.number = Math.sqrt(item.number);
        }
    }

    public final void subtract()
    {
        CellValue item = peekOperand();
        if (item != null) {
            item.number -= item.linked.number;
        }
    }

    public final void negate()
    {
        CellValue item = peekNumber();
        if (item != null) {
            item.number = -item.number;
        }
    }

    /**
     * Pops the right operand and passes it to containsCell along with rangesA. On failure, errors
     * follow compareAt(2) with 0x03 as the default; on success the left slot becomes a reference
     * holding rangesA.
     */
    public final void union()
    {
        CellValue item = stackTop;
        stackTop = stackTop.chained;

        if (!item.containsCell(rangesA)) {
            compareAt(2);
            if (stackTop.type != 4) {
                 stackTop.setError((short)0x03);
            }
            return;
        }

        stackTop.setReference(rangesA);
    }

    /**
     * Raises the left operand to the power of the right. 0^0 is error 6. A negative base with an
     * exponent strictly between 0 and 1 is allowed only when the exponent is the reciprocal of an
     * odd integer, giving the real odd root. Other exponents go straight to Math.pow, which yields
     * NaN for a negative base with a non-integer exponent.
     */
    public final void power()
    {
        CellValue item = peekOperand();
        if (item != null) {
        
            try {
                double base = item.number;
                double exp = item.linked.number;

                if (base == 0.0 && exp == 0.0) {
                    item.setError((short)0x06);
                    return;
                }

                // Example: for (-8)^(1/3), 1/exp is 3.0, which truncates to 3, an odd number, so
                // the result is -(8^(1/3)) = -2. (-4)^0.5 gives 2, which is even, so error 6;
                // (-8)^0.4 gives 2.5, off by 0.5, so also error 6.
                if (base < 0.0 && exp < 1.0 && exp > 0.0) {
                    double val = 1.0 / exp;
                    int truncated = (int)val;

                    if (Math.abs(val - truncated) < truncated * 1.0E-15) {
                        if ((truncated & 0x1) == 1) {
                            item.number = -Math.pow(-base, exp);
                            return;
                        }
                        item.setError((short)0x06);
                        return;
                    }
                    item.setError((short)0x06);
                    return;
                }

                item.number = Math.pow(base, exp);

            } catch (ArithmeticException ae) {
                item.setError((short)0x06);
            }
        }
    }

    /**
     * Scans offset slots upward from stackTop and copies the first type 4 found into stackTop.
     * With offset 2, stackTop is checked and then stackTop.linked, so an error in stackTop wins,
     * and an error only in the linked slot is copied down. An offset of 0 or 1 checks stackTop
     * alone.
     */
    final void compareAt(int offset)
    {
        CellValue item = stackTop;

        while (true) {
            if (item.type == 4) {
                stackTop.setError(item.getErrorCode());
                return;
            }

            if (--offset <= 0) {
                break;
            }
            item = item.linked;
        }
    }

    /**
     * Walks the slots from start + limit - 1 down to start. errorCode tracks the latest type 4
     * seen, so each slot ends with the nearest error at or above it. Example: in three slots where
     * slot 1 holds 0x03 and slot 2 holds 0x02, slot 2 keeps 0x02, while slots 1 and 0 end with
     * 0x03. A limit of 0 changes nothing.
     */
    final void propagateError(int limit, int start)
    {
        // walk the arguments from the last one down; once an error is seen, it is copied to all lower ones
        short errorCode = 0;

        do {
            if (limit-- <= 0) return;

            CellValue item = stack[start + limit];

            if (item.type == 4) {
                errorCode = item.getErrorCode();
            }

            if (errorCode != 0) {
                item.setError(errorCode);
            }

        } while (true);
    }

    /**
     * Puts an error already present among the top offset slots into stackTop, or the given error
     * when none is found.
     */
    final void errorAt(int offset, short error)
    {
        compareAt(offset);
        if (stackTop.type != 4) {
            stackTop.setError(error);
        }
    }

}
