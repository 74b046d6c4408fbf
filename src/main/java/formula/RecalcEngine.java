package formula;

import com.mirafen.CellAccessor;
import com.mirafen.CellException;
import com.mirafen.CellGroup;
import com.mirafen.CellPainter;
import com.mirafen.DefinedName;
import com.mirafen.ExpressionHost;
import com.mirafen.ExpressionRecord;
import com.mirafen.FlaggedCellIterator;
import com.mirafen.GRObject;
import com.mirafen.GraphicObject;
import com.mirafen.ObjectBounds;
import com.mirafen.ObjectCursor;
import com.mirafen.ObjectGroup;
import com.mirafen.ShiftContext;
import com.mirafen.RecordSource;
import com.mirafen.Renderer;
import com.mirafen.Sheet;
import com.mirafen.SheetOperations;
import com.mirafen.Workbook;
import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellBase;
import app.model.CellMatrix;
import app.model.DateContext;
import app.model.DependencyList;
import app.model.NodeArray;
import app.model.StatefulNode;
import app.model.TextBuffer;
import app.model.ThreadPool;

import java.util.Hashtable;

public class RecalcEngine extends BaseToken implements SheetOperations, Runnable
{
    /** Set when references must be cleaned up before the next use */
    boolean dirty;

    public DateContext dateContext;

    static boolean sharedFlag;

    /** Scratch range used when shifting object anchors */
    CellRangeRef scratchRange = new CellRangeRef(0, 0, 0, 0, false, false, false, false, (short)37, 0);

    /** Set while a recalculation job is scheduled */
    private boolean initialized;

    /** State for pending recalculation */
    RecalcState pendingState;

    /** Iterator for visiting all formulas */
    FlaggedCellIterator cellIterator;

    /** Current recalculation state */
    short state;

    /** Reusable formula evaluator instance */
    FormulaEvaluator evaluator;

    FormulaCell lastCell;

    /** Head of current result chain */
    FormulaCell startCell;

    /** Cell currently being evaluated */
    FormulaCell currentCell;

    boolean iterative;

    /** When set, the date context is checked between evaluations */
    boolean showProgress;

    /** All loaded workbooks */
    ObjectGroup group;

    /** True while recalculation is in progress */
    boolean running;

    /** Current iteration count */
    int iteration;

    /** Max delta seen in the current iteration */
    double maxDelta;

    DependencyList formulas;

    boolean truncate;

    DependencyList cellRefs;

    DependencyList staleNodes;

    /** For interning formulas to avoid duplicates */
    Hashtable internTable;

    CellAccessor accessor;

    LogicalAggregate andAgg;
    LogicalAggregate orAgg;

    ConditionalCountFunction countIf;

    CountAllFunction countAll;

    AverageAccumulator averageAcc;
    ReciprocalSumAggregate reciprocalAcc;
    MaxTracker maxTracker;
    MinTracker minTracker;
    WeightedAverage weightedAcc;
    ProductAccumulator2 productAcc;
    StdDevAccumulator3 sumSquaresA;
    StdDevAccumulator3 sumSquaresB;
    StdDevAccumulator3 sumSquaresC;
    StdDevAccumulator3 sumSquaresD;
    SumSquaresAccumulator sumSquaresAcc;

    /** Move/copy context: source book and range */
    Workbook srcBook;
    int affectedFirst, srcFirstRow, srcFirstCol;

    /** Move/copy context: last affected range */
    int affectedLast, srcLastRow, srcLastCol;

    /** Move/copy context: destination book and range */
    Workbook dstBook;
    int dstFirstSheet, dstFirstRow, dstFirstCol;
    int dstLastSheet, dstLastRow, dstLastCol;

    /** Truncate references that partly overlap the destination */
    boolean truncateFlag;

    /** Skip the leading range node of a formula */
    boolean skipFirst;

    /** Position of the formula cell being adjusted */
    int rowOffset, colOffset;

    /** Row/col delta between src and dst */
    int rowDelta, colDelta;

    /** True after the cell formulas have been processed */
    boolean inSecondPass;

    /** Set while the current formula still has to be copied before it is changed */
    boolean headDirty;

    /** Flag for reverse shifting of relative references */
    boolean reverseShift;

    /** Current formula node being processed */
    Node2 currentNode;

    /** Set when the current reference must be dropped */
    boolean dropped;

    /** Formula currently being adjusted */
    ParsedFormula currentFormula;

    boolean hasVolatile, hasCircular;

    /** Max iterations */
    int maxIterations;

    /** Max delta threshold */
    double maxDeltaLimit;

    /** Free-list for listener holders */
    private FormulaParser listenerPool;

    /** Free-list for formula evaluators */
    FormulaEvaluator evaluatorPool;

    /** Free-list for formula printers */
    FormulaPrinter printerPool;

    /** Text buffers for printer */
    TextBuffer[] textBuffers;

    /** Recalc state free-list */
    RecalcState statePool;

    /** Tail of formula token list */
    protected Node2 tailNode;

    /** Head of formula token list */
    protected Node2 headNode;

    /** Stack of expression nodes during parse */
    protected Node2[] nodeStack;

    /** Current depth of node stack */
    protected int nodeTop;

    /** Stack of tokens waiting for their target node */
    protected ParenthesizedOperand[] tokenStack;

    /** Depth counter for token stack */
    protected int tokenTop;

    /** Counter for expression builds */
    protected int buildCount;

    protected final void pushOp(ParenthesizedOperand token)
    {
        try
        {
            // Grows the stack when the new top reaches its capacity.
            if (++tokenTop == tokenStack.length)
            {
                tokenStack = (ParenthesizedOperand[])CellBase.growArray(ParenthesizedOperand.class, tokenStack, tokenTop + 1, tokenTop / 2);
            }

            tokenStack[tokenTop] = token;
        }
        catch (Throwable ex)
        {
            ;
        }
    }

    /**
     * Sets the kind of a node in the expression token list.
     *
     * @param node - node being changed
     * @param kind - new kind
     */
    protected void applyStyle(Node2 node, short kind)
    {
        node.setKind(kind);
    }

    /**
     * Recalculates the first ready workbook of the book's cell group if the group is dirty.
     *
     * @param book - workbook whose cell group is checked
     * @param ignoreConfig - passed on to recalcInternal
     * @throws InterruptedException - InterruptedException
     */
    public void recalc(Workbook book, boolean ignoreConfig) throws InterruptedException
    {
        // Must precede reading book.cellGroup, because cleanupRefs may replace the group.
        getLeft();
        CellGroup cellGroup = book.cellGroup;

        if (cellGroup.dirty)
        {
            Workbook[] cells = cellGroup.cells;

            // Scans from the last book backwards. Only the first ready book found is recalculated.
            // If none is ready, the group stays dirty.
            for (int i = cells.length; i > 0;)
            {
                Workbook current = cells[--i];

                if (current.isInRecalc())
                {
                    markDirty(current, ignoreConfig);

                    return;
                }
            }
        }
    }

    /**
     * Set the kinds of the operand nodes depending upon the operator.
     *
     * @param op - operator
     */
    protected final void adjustKinds(Operator op)
    {
        // For each operand on top of the node stack, only bits 0x60 of its kind are read. A reference
        // operator turns 64 into 32. Otherwise 32 becomes 64, and 64 becomes 96 when the head
        // node's kind is 1. Other values are left alone, and a node is written only on change.
        int i = op.getArity();

        for (int j = 0; j < i; j++)
        {
            Node2 node = nodeStack[nodeTop - j];
            short base = (short)((short)node.kind & 0x60);
            short kind = base;

            if (op.reference)
            {
                if (base == 64)
                {
                    kind = 32;
                }
            }
            else
            {
                if (base == 32)
                {
                    kind = 64;
                }

                if (kind == 64 && (short)headNode.kind == 1)
                {
                    kind = 96;
                }
            }

            if (kind != base)
            {
                applyStyle(node, kind);
            }
        }
    }

    /**
     * Cleans up references if they were marked dirty.
     */
    public void getLeft()
    {
        if (dirty)
        {
            cleanupRefs();
        }
    }

    /**
     * Copies the current formula before its first change and optionally replaces the current node.
     *
     * @param appendFlag - when true, the current node is replaced by a constant node
     */
    private final void commitPending(boolean appendFlag)
    {
        // Copy-on-write. The first change copies the formula, and both node lists are walked in
        // step to find the node at the same position in the copy. The copy must have at least as
        // many nodes as the path to currentNode.
        if (headDirty)
        {
            ParsedFormula copy = currentFormula.duplicate(Workbook.sharedRange);
            Node2 node1 = currentFormula.head;
            Node2 node2 = copy.head;

            while (node1 != currentNode)
            {
                node1 = node1.next;
                node2 = node2.next;
            }

            currentNode = node2;
            currentFormula = copy;
            headDirty = false;
        }

        // The replacing constant takes over the arity of the dropped node.
        if (appendFlag)
        {
            Node2 node = currentNode;
            ConstantValue constant = new ConstantValue((short)28, node.arity);
            constant.type = 4;
            constant.number = 4.0;
            currentFormula.head = replaceNode(currentFormula.head, currentNode, constant);
            currentNode = constant;
        }
    }

    /**
     * Tests whether the cell lies in the destination rows and columns.
     *
     * @param row - row
     * @param col - column
     * @return boolean
     */
    private final boolean containsCell(int row, int col)
    {
        return row >= dstFirstRow && row <= dstLastRow && col >= dstFirstCol && col <= dstLastCol;
    }

    /**
     * Calculate formula at given address and return value.
     *
     * @param printer - formula expression
     * @param sheet - sheet of the cell
     * @param row - row of the cell
     * @param col - column of the cell
     * @param recalc - resolve state after evaluation
     * @return Cell value.
     */
    public CellAccessor createObject(CellPainter printer, Sheet sheet, int row, int col, boolean recalc)
    {
        getLeft();
        FormulaEvaluator evaluator = acquireEvaluator();
        // The value holder is the evaluator's result cell, made the stack top before evaluating.
        CellValue cv = (evaluator.stackTop = evaluator.baseCell).linked;

        try
        {
            if (false)
            {
                throw new InterruptedException();
            }

            evaluator.evaluateIn((ParsedFormula)printer, sheet, row, col);

            if (recalc)
            {
                cv.resolveState(evaluator);
            }
        }
        catch (InterruptedException ex)
        {
            return cv;
        }
        finally
        {
            releaseEvaluator(evaluator);
        }

        return cv;
    }

    /**
     * Parses the given formula text and evaluates it.
     *
     * @param expr - formula text
     * @param sheet - sheet of the cell
     * @param row - row of the cell
     * @param col - column of the cell
     * @param recalc - resolve state after evaluation
     * @param options - parse options
     * @return Cell value.
     * @throws CellException - when the text is empty
     */
    public CellAccessor createNamedObject(String expr, Sheet sheet, int row, int col, boolean recalc, int options) throws CellException
    {
        CellPainter printer = insertNamedObject(expr, sheet.getWorkbook(), sheet, row, col, 0, options);

        if (printer == null)
        {
            // Raised for null or empty formula text.
            throw new CellException((short)4);
        }
        
        return createObject(printer, sheet, row, col, recalc);
    }

    /**
     * Builds a formula from the pushed nodes and interns it.
     */
    protected final ParsedFormula getRight()
    {
        ParsedFormula p = new ParsedFormula();
        p.head = headNode;
        short flags = 0;

        // The flags are the OR of every node's type code.
        for (Node2 node = headNode; node != null; node = node.next)
        {
            flags |= node.getTypeCode();
        }

        p.flags = flags;
        buildCount++;

        return internFormula(p);
    }

    /**
     * Lets every node of the formula adjust itself; returns the interned copy if it changed.
     *
     * @param formula - formula to adjust
     * @return the given formula or its adjusted copy
     */
    private final ParsedFormula reduceFormula(ParsedFormula formula)
    {
        // headDirty marks the formula as not yet copied. If no node changes, the original is
        // returned unchanged. Otherwise the changed copy is interned.
        currentFormula = formula;
        headDirty = true;
        currentNode = formula.head;

        // Flag bit 2 skips a leading node of kind 1. Past that, the formula must still hold at
        // least one node.
        if (currentNode.kind == 1 && skipFirst)
        {
            currentNode = currentNode.next;
        }

        do
        {
            currentNode.accept(this);
        }
        while ((currentNode = currentNode.next) != null);

        return formula == currentFormula ? formula : internFormula(currentFormula);
    }

    /**
     * Shifts a reference node for the current move/copy operation.
     *
     * @param node - node to shift
     */
    final void shiftNode(Node2 node)
    {
        // Sheets the reference points to
        CellRef ref = node.getRef();
        CellRef newRef = ref;
        // The sheet span of the reference. Without an explicit sheet reference, it is the sheet
        // the iterator is on, or for a cell moved into the destination the sheet it came from.
        Workbook book;
        int first;
        int last;

        if (ref != null)
        {
            book = ref.formula.cell;

            // A reversed span is put in order. A negative last index is kept as it is.
            if ((first = ref.firstIndex) > (last = ref.lastIndex) && last >= 0)
            {
                int swap = first;
                first = last;
                last = swap;
            }
        }
        else if (reverseShift)
        {
            book = srcBook;
            first = last = cellIterator.sheetIndex - dstFirstSheet + affectedFirst;
        }
        else
        {
            book = cellIterator.workbook;
            first = last = cellIterator.sheetIndex;
        }

        boolean inSource = book == srcBook && first >= affectedFirst && last <= affectedLast;
        boolean inDest = book == dstBook && first >= dstFirstSheet && last <= dstLastSheet;
        // In the second pass (names, queries, objects) there is no host cell, so relative parts
        // are never shifted.
        boolean relativeShiftable = !inSecondPass;

        // References touching neither the source nor the destination are left alone, unless the
        // formula cell itself lies in the destination.
        if (!inSource && !inDest && !reverseShift)
        {
            return;
        }

        boolean sameSheets = srcBook == dstBook && affectedFirst == dstFirstSheet && affectedLast == dstLastSheet;

        // Relative coordinates are made absolute first
        int row1 = node.getRowIndex();
        int oldRow1 = row1;
        boolean row1Shiftable = true;
        // Relative ends become absolute, using the host cell position, before any comparison. Only
        // ends that are absolute, or that are shiftable in this pass, take part in the range tests
        // below.
        boolean row1Relative = node.isTerminal();

        if (row1Relative)
        {
            row1Shiftable = relativeShiftable;
            row1 = shiftRowEnd(row1);
        }

        int col1 = node.getIndex();
        int oldCol1 = col1;
        boolean col1Shiftable = true;
        boolean col1Relative = node.isSimple();

        if (col1Relative)
        {
            col1Shiftable = relativeShiftable;
            col1 = shiftColEnd(col1);
        }

        int row2 = node.getRowIndexValue();
        int oldRow2 = row2;
        boolean row2Shiftable = true;
        boolean row2Relative = node.isTerminalValue();

        if (row2Relative)
        {
            row2Shiftable = relativeShiftable;
            row2 = shiftRowEnd(row2);
        }

        // Ends are swapped only when both have the same relativity and both can move. Otherwise
        // swapping would mix an absolute and a relative coordinate.
        if (row1 > row2 && row1Relative == row2Relative && row1Shiftable && row2Shiftable)
        {
            int swap = row1;
            row1 = row2;
            row2 = swap;
        }

        int col2 = node.getIndexValue();
        int oldCol2 = col2;
        boolean col2Shiftable = true;
        boolean col2Relative = node.isSimpleValue();

        if (col2Relative)
        {
            col2Shiftable = relativeShiftable;
            col2 = shiftColEnd(col2);
        }

        if (col1 > col2 && col1Relative == col2Relative && col1Shiftable && col2Shiftable)
        {
            int swap = col1;
            col1 = col2;
            col2 = swap;
        }

        // A span of columns 0..32767 or rows 0..1073741823 is treated as covering the whole
        // dimension.
        boolean allCols = col1 == 0 && col2 == 32767;
        boolean allRows = row1 == 0 && row2 == 1073741823;
        // A source covering every row contains every reference's rows, even ones that cannot be
        // shifted.
        boolean rowsInside = srcFirstRow == 0 && srcLastRow == 1073741823;
        boolean rowsOverlap = rowsInside;

        if (!rowsInside && row1Shiftable && row2Shiftable && row1 <= srcLastRow && row2 >= srcFirstRow)
        {
            rowsOverlap = true;

            if (row1 >= srcFirstRow && row2 <= srcLastRow)
            {
                rowsInside = true;
            }
        }

        boolean colsInside = srcFirstCol == 0 && srcLastCol == 32767;
        boolean colsOverlap = colsInside;

        if (!colsInside && col1Shiftable && col2Shiftable && col1 <= srcLastCol && col2 >= srcFirstCol)
        {
            colsOverlap = true;

            if (col1 >= srcFirstCol && col2 <= srcLastCol)
            {
                colsInside = true;
            }
        }

        dropped = false;
        int origRow1 = row1;
        int origCol1 = col1;
        int origRow2 = row2;
        int origCol2 = col2;

        if (inSource && rowsInside && colsInside)
        {
            // A reference wholly inside the moved block moves with it by rowDelta and colDelta. If
            // any shifted end leaves rows 0..1073741823 or columns 0..32767, the reference is
            // dropped. Example: source rows 10..20 moved to row 15 gives rowDelta 5, so rows
            // 12..14 become 17..19. Once one test fails, the later ends are not shifted, but by
            // then the reference is dropped anyway.
            if (row1Shiftable && ((row1 += rowDelta) < 0 || row1 > 1073741823) || row2Shiftable && ((row2 += rowDelta) < 0 || row2 > 1073741823) || col1Shiftable && ((col1 += colDelta) < 0 || col1 > 32767) || col2Shiftable && ((col2 += colDelta) < 0 || col2 > 32767))
            {
                dropped = true;
            }

            // An explicit sheet reference follows the block to the destination sheets.
            if (ref != null && !sameSheets)
            {
                newRef = findOrAddCellRefIn(dstBook, dstFirstSheet, dstLastSheet, cellIterator.workbook);
            }
        }
        else if (inSource && rowsInside && colsOverlap && rowDelta == 0 && !allCols && sameSheets)
        {
            if (col1Shiftable && col1 >= srcFirstCol)
            {
                if (col1 + colDelta <= col2)
                {
                    col1 += colDelta;
                }
            }
            else if (col2Shiftable)
            {
                if (col2 <= srcLastCol)
                {
                    if (col2 + colDelta >= col1)
                    {
                        col2 += colDelta;
                    }
                }
                else if (truncateFlag && col2 >= dstFirstCol)
                {
                    col2 = dstFirstCol - 1;
                }
            }
        }
        else if (inSource && colsInside && rowsOverlap && colDelta == 0 && !allRows && sameSheets)
        {
            if (row1Shiftable && row1 >= srcFirstRow)
            {
                if (row1 + rowDelta <= row2)
                {
                    row1 += rowDelta;
                }
            }
            else if (row2Shiftable)
            {
                if (row2 <= srcLastRow)
                {
                    if (row2 + rowDelta >= row1)
                    {
                        row2 += rowDelta;
                    }
                }
                else if (truncateFlag && row2 >= dstFirstRow)
                {
                    row2 = dstFirstRow - 1;
                }
            }
        }

        // The destination test only runs when the source step left the reference untouched. Each
        // dimension must either be shiftable at both ends or be fully covered by the destination.
        if (inDest && row1 == origRow1 && row2 == origRow2 && col1 == origCol1 && col2 == origCol2 && (row1Shiftable && row2Shiftable || dstFirstRow == 0 && dstLastRow == 1073741823) && (col1Shiftable && col2Shiftable || dstFirstCol == 0 && dstLastCol == 32767))
        {
            // A reference lying entirely in the destination is dropped, because the destination
            // cells are overwritten. With truncation, a reference that sticks out on one side
            // loses the overlapping part. Example: destination columns 5..8 and reference columns
            // 2..6 give columns 2..4.
            if (row1 >= dstFirstRow && row2 <= dstLastRow)
            {
                if (col1 >= dstFirstCol && col2 <= dstLastCol)
                {
                    dropped = true;
                }
                else if (truncateFlag)
                {
                    if (col1 < dstFirstCol)
                    {
                        if (col2 >= dstFirstCol && col2 <= dstLastCol)
                        {
                            col2 = dstFirstCol - 1;
                        }
                    }
                    else if (col2 > dstLastCol && col1 <= dstLastCol)
                    {
                        col1 = dstLastCol + 1;
                    }
                }
            }
            else if (col1 >= dstFirstCol && col2 <= dstLastCol && truncateFlag)
            {
                if (row1 < dstFirstRow)
                {
                    if (row2 >= dstFirstRow && row2 <= dstLastRow)
                    {
                        row2 = dstFirstRow - 1;
                    }
                }
                else if (row2 > dstLastRow && row1 <= dstLastRow)
                {
                    row1 = dstLastRow + 1;
                }
            }
        }

        // Object anchors arrive with currentNode null, so their callers read dropped instead of
        // getting a replaced node.
        if (dropped && currentNode != null)
        {
            commitPending(true);
            return;
        }

        // Whole-column and whole-row ranges are restored after the shift so they never become
        // partial ranges.
        if (allCols)
        {
            col1 = 0;
            col2 = 32767;
        }

        if (allRows)
        {
            row1 = 0;
            row2 = 1073741823;
        }

        // Relative coordinates go back to offsets from the host cell. The masks then keep 30 row
        // bits and 15 column bits, so negative offsets wrap. Example: host row 10 and target row 5
        // give -5 & 0x3fffffff = 1073741819.
        if (row1Relative)
        {
            row1 -= rowOffset;
        }

        if (col1Relative)
        {
            col1 -= colOffset;
        }

        if (row2Relative)
        {
            row2 -= rowOffset;
        }

        if (col2Relative)
        {
            col2 -= colOffset;
        }

        int newRow1 = row1 & 0x3fffffff;
        int newCol1 = col1 & 0x7fff;
        int newRow2 = row2 & 0x3fffffff;
        int newCol2 = col2 & 0x7fff;

        // The non-short-circuit ORs compare all four ends. Writing only on change keeps unchanged
        // interned formulas shared.
        if (newRow1 != oldRow1 | newCol1 != oldCol1 | newRow2 != oldRow2 | newCol2 != oldCol2 | newRef != ref)
        {
            // The formula is copied before its first change so the interned instance, shared by
            // other cells, stays intact. Afterwards the node in the copy is the one written.
            if (headDirty)
            {
                commitPending(false);
                node = currentNode;
            }

            node.setRow(newRow1);
            node.setIndex(newCol1);
            node.setColumn(newRow2);
            node.setCount(newCol2);

            if (newRef != ref)
            {
                ((RefBase)node).ref = newRef;
            }
        }
    }

    /**
     * Adjust references after move/copy/delete operation.
     *
     * @param srcBook - source book
     * @param affectedFirst - first affected sheet
     * @param srcFirstRow - affected range first row
     * @param srcFirstCol - affected range first column
     * @param affectedLast - last affected sheet
     * @param srcLastRow - affected range last row
     * @param srcLastCol - affected range last column
     * @param dstBook - destination book
     * @param dstFirstSheet - destination first sheet
     * @param dstFirstRow - destination range first row
     * @param dstFirstCol - destination range first column
     * @param dstLastSheet - destination last sheet
     * @param dstLastRow - destination range last row
     * @param dstLastCol - destination range last column
     * @param flags - bit 0: truncate, bit 1: leave object anchors, bit 2: skip leading range node
     * @param listener - handler notified of changes
     */
    public void copyBlock(Workbook srcBook, int affectedFirst, int srcFirstRow, int srcFirstCol, int affectedLast, int srcLastRow, int srcLastCol, Workbook dstBook, int dstFirstSheet, int dstFirstRow, int dstFirstCol, int dstLastSheet, int dstLastRow, int dstLastCol, int flags, ShiftContext listener)
    {
        this.srcBook = srcBook;
        this.affectedFirst = affectedFirst;
        this.srcFirstRow = srcFirstRow;
        this.srcFirstCol = srcFirstCol;
        this.affectedLast = affectedLast;
        this.srcLastRow = srcLastRow;
        this.srcLastCol = srcLastCol;
        this.dstBook = dstBook;
        this.dstFirstSheet = dstFirstSheet;
        this.dstFirstRow = dstFirstRow;
        this.dstFirstCol = dstFirstCol;
        this.dstLastSheet = dstLastSheet;
        this.dstLastRow = dstLastRow;
        this.dstLastCol = dstLastCol;
        // Bit 0 truncates partly overlapping references, bit 1 leaves object anchors in place, and
        // bit 2 skips a leading range node.
        truncateFlag = (flags & 1) != 0;
        skipFirst = (flags & 4) != 0;
        // Deltas come from the first corners. Example: source row 10 and destination row 15 give
        // rowDelta 5.
        rowDelta = dstFirstRow - srcFirstRow;
        colDelta = dstFirstCol - srcFirstCol;
        // The same iterator is kept in cellIterator, which shiftNode reads for references without
        // an explicit sheet.
        FlaggedCellIterator iterator = formulaIterator();
        inSecondPass = false;

        if (iterator.restart())
        {
            do
            {
                FormulaCell cell = (FormulaCell)iterator.currentCell;
                // rowOffset and colOffset give the host position used to make relative references
                // absolute.
                cell.setOffset(rowOffset = iterator.rowIndex, colOffset = iterator.columnIndex);
                ParsedFormula formula = cell.formula;
                // A shared formula is one instance over a block of cells. It is adjusted only
                // once, at the cell that has no neighbour above or to the left holding the same
                // instance.
                boolean shared = formula.isHidden();

                if (shared)
                {
                    int row = iterator.rowIndex;
                    int col = iterator.columnIndex;

                    // Skip cells sharing the formula of the cell above or to the left
                    if (row > 0)
                    {
                        GraphicObject neighbour = iterator.currentSheet.getCell(row - 1, col);

                        if (neighbour != null && neighbour.getExpression() == formula)
                        {
                            continue;
                        }
                    }

                    if (col > 0)
                    {
                        GraphicObject neighbour = iterator.currentSheet.getCell(row, col - 1);

                        if (neighbour != null && neighbour.getExpression() == formula)
                        {
                            continue;
                        }
                    }
                }

                // A formula cell sitting in the destination has its relative references shifted
                // back by the move delta.
                reverseShift = iterator.workbook == this.dstBook && iterator.sheetIndex >= this.dstFirstSheet && iterator.sheetIndex <= this.dstLastSheet && containsCell(rowOffset, colOffset);
                ParsedFormula reduced = reduceFormula(formula);

                if (reduced != formula)
                {
                    if (shared)
                    {
                        // The head of a changed shared formula gives the block extent, and every
                        // member cell gets the new formula. The listener is told before each cell
                        // is changed, so it still sees the old formula on the cell.
                        RefToken range = (RefToken)reduced.head;

                        for (int row = range.row; row <= range.rowEnd; ++row)
                        {
                            for (int col = range.col; col <= range.colEnd; ++col)
                            {
                                FormulaCell member = (FormulaCell)iterator.currentSheet.getCell(row, col);

                                if (listener != null)
                                {
                                    listener.onEvent(member, reduced);
                                }

                                member.formula = reduced;
                            }
                        }
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onEvent(cell, reduced);
                        }

                        cell.formula = reduced;
                    }
                }
            }
            while (iterator.next());
        }

        // Second pass: names, queries and object formulas have no host cell, so the offsets are
        // zero and relative parts stay as they are.
        colOffset = rowOffset = 0;
        ObjectGroup sheets = group;
        inSecondPass = true;
        reverseShift = false;

        for (int i = 0; i < sheets.count; ++i)
        {
            Workbook sheet = sheets.getObject(i);

            if (!sheet.readOnly)
            {
                int nameIndex = sheet.getDefinedNameCount();

                while (nameIndex > 0)
                {
                    DefinedName name = sheet.getDefinedName(--nameIndex);
                    ParsedFormula expression = (ParsedFormula)name.formula;

                    if (expression != null)
                    {
                        ParsedFormula reduced = reduceFormula(expression);

                        if (reduced != expression)
                        {
                            if (listener != null)
                            {
                                listener.onEvent(name, reduced);
                            }

                            name.formula = reduced;
                        }
                    }
                }

                int queryIndex = sheet.getExpressionCount();

                while (queryIndex > 0)
                {
                    ExpressionRecord query = sheet.getExpression(--queryIndex);
                    ParsedFormula expression = (ParsedFormula)query.expression;

                    if (expression != null)
                    {
                        ParsedFormula reduced = reduceFormula(expression);

                        if (reduced != expression)
                        {
                            if (listener != null)
                            {
                                listener.onEvent(query, reduced);
                            }

                            query.expression = reduced;
                        }
                    }
                }

                // With no current node, shiftNode reports a dropped anchor through dropped instead
                // of replacing a node.
                currentNode = null;
                int groupIndex = sheet.getSheetCount();

                while (groupIndex > 0)
                {
                    ObjectCursor cursor = sheet.getSheet(--groupIndex).getObjectsView();

                    if (cursor.moveToTail())
                    {
                        do
                        {
                            GRObject object = cursor.current;
                            boolean notified = false;

                            if ((flags & 2) == 0)
                            {
                                // Shift the object's anchor like a range reference on its sheet
                                cellIterator.workbook = sheet;
                                // The anchor is checked against the sheet range using the group
                                // index as the sheet index.
                                cellIterator.sheetIndex = groupIndex;
                                // Cleared so shiftNode writes straight into scratchRange instead
                                // of copying a formula.
                                headDirty = false;
                                ObjectBounds bounds = object.m_pos;
                                scratchRange.row1 = bounds.row1;
                                scratchRange.col1 = (short)bounds.col1;
                                scratchRange.row2 = bounds.row2;
                                scratchRange.col2 = (short)bounds.col2;
                                shiftNode(scratchRange);

                                // A changed or dropped anchor is reported once per object. When
                                // that happens, the per-formula events for the same object are
                                // suppressed.
                                if (dropped || bounds.row1 != scratchRange.row1 || bounds.col1 != scratchRange.col1 || bounds.row2 != scratchRange.row2 || bounds.col2 != scratchRange.col2)
                                {
                                    if (listener != null)
                                    {
                                        listener.onBoundsChanged(object);
                                        notified = true;
                                    }

                                    if (dropped)
                                    {
                                        object.m_bDeleted = true;
                                    }
                                    else
                                    {
                                        bounds.row1 = (short)scratchRange.row1;
                                        bounds.col1 = scratchRange.col1;
                                        bounds.row2 = (short)scratchRange.row2;
                                        bounds.col2 = scratchRange.col2;
                                    }
                                }
                            }

                            for (int formulaIndex = object.getFormulaCount(); formulaIndex > 0;)
                            {
                                --formulaIndex;
                                ParsedFormula expression = (ParsedFormula)object.getFormula(formulaIndex);
                                ParsedFormula reduced = reduceFormula(expression);

                                if (reduced != expression)
                                {
                                    ExpressionHost container = object.getFormulaContainer(formulaIndex);

                                    if (listener != null && !notified)
                                    {
                                        listener.onEvent(container, reduced);
                                    }

                                    container.swapExpression(reduced);
                                }
                            }
                        }
                        while (cursor.previousVisible());
                    }
                }
            }
        }

        currentFormula = null;
    }

    /**
     * Applies the column offset, less the column delta when shifting back.
     *
     * @param x - current column index
     * @return int - shifted column index
     */
    private final int shiftColEnd(int x)
    {
        // Example: colOffset 3 and x 2 give 5, and with reverseShift and colDelta 4 give 1. The
        // mask keeps 15 bits, so -1 wraps to 32767.
        return (reverseShift ? x + colOffset - colDelta : x + colOffset) & 32767;
    }

    /**
     * Applies the row offset, less the row delta when shifting back.
     *
     * @param y - current row index
     * @return int - shifted row index
     */
    private final int shiftRowEnd(int y)
    {
        // Same as shiftColEnd for rows, with a 30-bit mask.
        return (reverseShift ? y + rowOffset - rowDelta : y + rowOffset) & 1073741823;
    }

    /**
     * Cuts the sheet spans of references into the given book that overlap the given sheets.
     *
     * @param book - book whose references are checked
     * @param firstIndex - first sheet index
     * @param lastIndex - last sheet index
     * @param shift - references are only changed when negative
     * @param listener - handler notified of changes
     */
    public void fillRange(Workbook book, int firstIndex, int lastIndex, int shift, ShiftContext listener)
    {
        int i = cellRefs.count;

        while (i > 0)
        {
            i--;
            NodeArray nodes = cellRefs;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellRef ref = (CellRef) item;

            if (ref.formula.cell == book && shift < 0)
            {
                int start = ref.firstIndex;
                int end = ref.lastIndex;

                // Only spans overlapping the removed sheets are cut. A span that strictly encloses
                // them is left unchanged, and nothing changes unless shift is negative. Example:
                // span 2..6 with sheets 4..8 removed becomes 2..3. A span lying wholly inside
                // becomes -1..-1.
                if (end >= firstIndex && start <= lastIndex && (start >= firstIndex || end <= lastIndex))
                {
                    if (listener != null)
                    {
                        listener.onBoundsChanged(ref.formula);
                        listener.onBoundsChanged(item);
                    }

                    if (start < firstIndex)
                    {
                        end = firstIndex - 1;
                    }
                    else if (end > lastIndex)
                    {
                        start = lastIndex + 1;
                    }
                    else
                    {
                        end = -1;
                        start = -1;
                    }

                    ref.firstIndex = (short)start;
                    ref.lastIndex = (short)end;
                }
            }
        }

        // Runs even when no reference changed, so the cell groups are rebuilt on the next use.
        isHidden();
    }

    /**
     * Resets the caches, ignoring any failure.
     */
    public void getTop()
    {
        try
        {
            getLeft();
            resetCaches(false, false);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Drops cached state and rebuilds the dependency lists.
     *
     * @return boolean - true if any of the lists changed size
     */
    public final boolean resetCaches(boolean flushResults, boolean flush) throws InterruptedException
    {
        // Pools, stacks and printer buffers are dropped. They are recreated on next use, because
        // their acquire methods test for null.
        pendingState = null;
        cellIterator = null;
        evaluator = null;
        lastCell = null;
        currentCell = null;
        dstBook = null;
        srcBook = null;
        currentNode = null;
        currentFormula = null;
        tailNode = null;
        headNode = null;
        nodeStack = null;
        tokenStack = null;
        listenerPool = null;
        evaluatorPool = null;
        printerPool = null;
        textBuffers = null;
        statePool = null;

        boolean modified = false;
        // Sizes are saved so the return value can tell whether rebuilding changed any list.
        int kCount1 = staleNodes.count;
        int fCount1 = formulas.count;
        int cCount1 = cellRefs.count;
        staleNodes.invalidateAll();
        formulas.invalidateAll();
        cellRefs.invalidateAll();

        for (int i = 0; i < group.count; ++i)
        {
            // Between books, the date context is checked for a waiting caller.
            if (flushResults)
            {
                dateContext.checkNotWaiting();
            }

            group.getObject(i).clearDerived(null, true, true);
        }

        if (flushResults)
        {
            dateContext.checkNotWaiting();
        }

        cellRefs.removeDeleted(0);
        int index = cellRefs.count;

        while (index > 0)
        {
            index--;
            NodeArray nodes = cellRefs;
            CellBase item = index < nodes.count ? nodes.items[index] : null;
            ((CellRef) item).formula.markStale();
        }

        formulas.removeDeleted(0);
        index = formulas.count;

        while (index > 0)
        {
            index--;
            NodeArray nodes = formulas;
            CellBase item = index < nodes.count ? nodes.items[index] : null;
            ((CellFormula) item).dependents.invalidate();
        }

        boolean removed = false;
        index = staleNodes.count;

        while (index > 0)
        {
            index--;
            NodeArray nodes = staleNodes;
            CellBase item = index < nodes.count ? nodes.items[index] : null;

            // Interned formulas no longer in use are removed from the intern table.
            if (((StatefulNode) item).isDirty())
            {
                internTable.remove(item);
                removed = true;
            }
        }

        if (removed)
        {
            staleNodes.removeDeleted(0);
        }

        if (kCount1 != staleNodes.count || fCount1 != formulas.count || cCount1 != cellRefs.count)
        {
            modified = true;
        }

        dateContext.clearBuffers();
        return modified;
    }

    /**
     * Create new cell object owned by given sheet.
     *
     * @param sheet - sheet owning the object
     * @param row - row index
     * @param col - column index
     */
    public GraphicObject getCellView(Sheet sheet, int row, int col)
    {
        return new GraphicObject(sheet);
    }

    /**
     * Acquire formula evaluator from pool or create new one.
     */
    private final FormulaEvaluator acquireEvaluator()
    {
        FormulaEvaluator evaluator = evaluatorPool;

        if (evaluator != null)
        {
            evaluatorPool = evaluator.parent;
            evaluator.parent = null;
        }
        else
        {
            evaluator = new FormulaEvaluator(this);
        }

        return evaluator;
    }

    /**
     * Returns the interned equal formula, or interns the given one.
     *
     * @param formula - parsed formula
     * @return ParsedFormula
     */
    final ParsedFormula internFormula(ParsedFormula formula)
    {
        // Equal formulas, as judged by their equals and hashCode, share one instance. An interned
        // formula must therefore never be changed in place. New entries are also added to
        // staleNodes, so resetCaches can later drop unused ones.
        Object obj = internTable.get(formula);

        if (obj != null)
        {
            formula = (ParsedFormula) obj;
        }
        else
        {
            staleNodes.add(formula);
            internTable.put(formula, formula);
        }

        return formula;
    }

    /**
     * Create formula cell at specified address in given sheet.
     *
     * @param sheet - sheet owning cell
     * @param rowIndex - row index
     * @param colIndex - column index
     * @param expression - cell expression
     * @return the new formula cell
     */
    public GraphicObject getCellViewWith(Sheet sheet, int rowIndex, int colIndex, CellPainter expression)
    {
        FormulaCell cell = new FormulaCell(sheet, rowIndex, colIndex);
        cell.formula = (ParsedFormula)expression;
        return cell;
    }

    /**
     * Lazily create the formula iterator over all loaded books.
     *
     * @return - iterator
     */
    private final FlaggedCellIterator formulaIterator()
    {
        if (cellIterator == null)
        {
            this.cellIterator = new FlaggedCellIterator(group);
        }

        return this.cellIterator;
    }

    /**
     * Acquire a recalc state from the free pool or create a new one.
     *
     * @return - recalc state
     */
    final RecalcState getBottom()
    {
        RecalcState state = statePool;

        if (state != null)
        {
            statePool = state.next;
            state.next = null;
        }
        else
        {
            state = new RecalcState(this);
        }

        return state;
    }

    /**
     * Obtain listener from pool or create new one, and initialize it.
     *
     * @param book - current workbook
     * @param sheet - current sheet
     * @param row - row index
     * @param col - column index
     * @param deferred - deferred flag
     */
    final FormulaParser acquireListener(Workbook book, Sheet sheet, int row, int col, boolean deferred)
    {
        FormulaParser holder = listenerPool;

        if (holder != null)
        {
            listenerPool = holder.previousParser;
            holder.previousParser = null;
        }
        else
        {
            holder = new FormulaParser(this);
        }

        // Pooled holders are reinitialised here, so releaseListener does not clear them.
        holder.init(book, sheet, null, row, col);
        holder.loadAllowed = deferred;
        return holder;
    }

    /**
     * Record writer factory.
     *
     * @param book - workbook to create renderer for
     * @param flags - flags
     * @return Renderer - created renderer
     */
    public Renderer getFormat(Workbook book, short flags)
    {
        return new ReferenceTable(this, book, flags);
    }

    /**
     * Acquire formula printer, allocate text buffers if needed.
     */
    private final FormulaPrinter acquirePrinter(Workbook book, Sheet sheet, ParsedFormula formula, int row, int col)
    {
        if (textBuffers == null)
        {
            // 51 buffers are shared by every printer this engine creates.
            TextBuffer[] buffers = new TextBuffer[51];

            for (int i = 0; i < 51; ++i)
            {
                buffers[i] = new TextBuffer();
            }

            textBuffers = buffers;
        }

        FormulaPrinter printer = printerPool;

        if (printer != null)
        {
            printerPool = printer.parent;
            printer.parent = null;
        }
        else
        {
            printer = new FormulaPrinter(this, textBuffers);
        }

        printer.init(book, sheet, formula, row, col);
        return printer;
    }

    /**
     * Creates an empty cell value.
     *
     * @return CellAccessor - cell value
     */
    public CellAccessor isMerged()
    {
        return new CellValue(null, dateContext);
    }

    /**
     * Record source factory.
     *
     * @param book - workbook
     * @param flags - flags
     * @return RecordSource - created record source
     */
    public RecordSource getStyle(Workbook book, short flags)
    {
        return new ReferenceTable(this, book, flags);
    }

    /**
     * Initializes the engine.
     *
     * @param sheets - all loaded books
     * @param context - date context
     */
    public void applyStyle(ObjectGroup sheets, DateContext context)
    {
        group = sheets;
        dateContext = context;
        accessor = new CellValue(null, context);
        andAgg = new LogicalAggregate(true);
        orAgg = new LogicalAggregate(false);
        countIf = new ConditionalCountFunction();
        countAll = new CountAllFunction();
        averageAcc = new AverageAccumulator();
        reciprocalAcc = new ReciprocalSumAggregate();
        maxTracker = new MaxTracker();
        minTracker = new MinTracker();
        weightedAcc = new WeightedAverage();
        productAcc = new ProductAccumulator2();
        sumSquaresA = new StdDevAccumulator3(true, false);
        sumSquaresB = new StdDevAccumulator3(false, false);
        sumSquaresC = new StdDevAccumulator3(true, true);
        sumSquaresD = new StdDevAccumulator3(false, true);
        sumSquaresAcc = new SumSquaresAccumulator();
        formulas = new DependencyList();
        cellRefs = new DependencyList();
        staleNodes = new DependencyList();
        internTable = new Hashtable();
    }

    /**
     * Resets the state of the book's cell group and marks it dirty.
     *
     * @param book - book to requeue
     */
    public void clearCells(Workbook book)
    {
        // State 0 forces a new dependency scan, because the scan is skipped only at state 4.
        book.cellGroup.state = 0;
        clearFormats(book);
    }

    /**
     * Mark a book as dirty and schedule a recalculation.
     *
     * @param book - book to mark as dirty
     */
    public void clearFormats(Workbook book)
    {
        book.cellGroup.dirty = true;
        // A cleared position makes the next run start from the head of the chain.
        book.cellGroup.secondHandle = null;
        scheduleRecalc();
    }

    /**
     * Mark references dirty and schedule a recalculation.
     */
    public void isHidden()
    {
        dirty = true;
        scheduleRecalc();
    }

    /**
     * Hands this engine to the thread pool unless already scheduled.
     *
     * @return boolean - true if scheduled
     */
    private boolean scheduleRecalc()
    {
        // At most one job is queued at a time. run clears the flag in its finally block. With no
        // thread pool, nothing is scheduled and false is returned.
        if (!initialized)
        {
            ThreadPool pool = dateContext.getTable();

            if (pool != null)
            {
                initialized = true;
                pool.execute(this);
            }
        }

        return initialized;
    }

    /**
     * Has the dependency scan completed?
     * @return boolean - true if done
     */
    private final boolean isFinished()
    {
        return state == 4;
    }

    /**
     * Returns the matching cell reference, or adds a new one to cellRefs.
     *
     * @param formula - referenced formula
     * @param first - first index
     * @param last - last index
     * @return CellRef - matching node
     */
    final CellRef findOrAddCellRef(CellFormula formula, int first, int last)
    {
        for (int i = 0; i < cellRefs.count; ++i)
        {
            NodeArray nodes = cellRefs;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellRef ref = (CellRef) item;

            // Linear search. A hit gets its position refreshed. A new reference takes the current
            // count as its index.
            if (ref.formula == formula && ref.firstIndex == first && ref.lastIndex == last)
            {
                ref.setIndex(i);
                return ref;
            }
        }

        CellRef ref = new CellRef(formula, first, last);
        NodeArray nodes = cellRefs;
        ref.setIndex(nodes.count);
        cellRefs.add(ref);
        return ref;
    }

    /**
     * Returns the cell reference into the given book.
     *
     * @param book - referenced book
     * @param first - first sheet index
     * @param last - last sheet index
     * @param srcBook - referencing book
     * @return CellRef
     */
    final CellRef findOrAddCellRefIn(Workbook book, int first, int last, Workbook srcBook)
    {
        return findOrAddCellRef(findOrAddFormula(book, false, null, srcBook), first, last);
    }

    /**
     * Returns the matching formula entry, or adds a new one.
     *
     * @param book - referenced book
     * @param local - local flag
     * @param name - text used when there is no book
     * @param srcBook - referencing book
     */
    final CellFormula findOrAddFormula(Workbook book, boolean local, String name, Workbook srcBook)
    {
        for (int i = 0; i < formulas.count; ++i)
        {
            NodeArray nodes = formulas;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellFormula formula = (CellFormula) item;

            if (formula.matches(book, local, name))
            {
                formula.setIndex(i);
                formula.addDependent(srcBook);
                return formula;
            }
        }

        // New entries set dirty so the next use rebuilds the cell groups. Without a book, the
        // given name is the text.
        CellFormula formula = new CellFormula(this);
        formula.cell = book;
        formula.local = local;
        formula.setText(book == null ? name : book.getWorkbookName());
        NodeArray nodes = formulas;
        formula.setIndex(nodes.count);
        formula.addDependent(srcBook);
        formulas.add(formula);
        dirty = true;
        return formula;
    }

    /**
     * Parse the text in the given buffer into an expression.
     *
     * @param textBuffer - text
     * @param book - current workbook
     * @param sheet - current sheet
     * @param row - row index
     * @param col - column index
     * @param options - parse options
     * @param flags - parse flags
     * @return CellPainter - parsed expression
     * @throws CellException - CellException
     */
    public CellPainter insertObject(TextBuffer textBuffer, Workbook book, Sheet sheet, int row, int col, int options, int flags)
            throws CellException
    {
        BaseSpec expression = dateContext.obtainBufferFor(textBuffer);

        CellPainter painter;

        try
        {
            painter = insertObjectFrom(expression, book, sheet, row, col, options, flags);
        }
        finally
        {
            // The buffer is released even when parsing throws.
            dateContext.release(expression);
        }

        return painter;
    }

    /**
     * Parse the given expression.
     *
     * @param expression - expression
     * @param book - current workbook
     * @param sheet - current sheet
     * @param row - row index
     * @param col - column index
     * @param options - parse options
     * @param flags - parse flags
     * @return CellPainter - parsed expression
     * @throws CellException - CellException
     */
    public CellPainter insertObjectFrom(BaseSpec expression, Workbook book, Sheet sheet, int row, int col, int options, int flags)
            throws CellException
    {
        getLeft();
        // Options bit 0 marks the parse as deferred. Bit 1 clear and bit 2 set are passed to the
        // parse. The listener returns to the pool even when parsing throws.
        FormulaParser listener = acquireListener(book, sheet, row, col, (options & 1) != 0);

        CellPainter node;

        try
        {
            node = listener.parse(expression, (options & 2) == 0, (options & 4) != 0, flags);
        }
        finally
        {
            releaseListener(listener);
        }

        return node;
    }

    /**
     * Parse the given text; returns null for empty text.
     *
     * @param expr - text
     * @param book - current workbook
     * @param sheet - current sheet
     * @param row - row index
     * @param col - column index
     * @param options - parse options
     * @param flags - parse flags
     * @return CellPainter - parsed expression
     * @throws CellException - CellException
     */
    public CellPainter insertNamedObject(String expr, Workbook book, Sheet sheet, int row, int col, int options, int flags)
            throws CellException
    {
        CellPainter painter;

        // Null or empty text gives null, which evaluateNamed turns into an exception.
        if (expr == null || expr.length() == 0)
        {
            painter = null;
        }
        else
        {
            BaseSpec spec = dateContext.obtainStringBuffer(expr);

            try
            {
                painter = insertObjectFrom(spec, book, sheet, row, col, options, flags);
            }
            finally
            {
                dateContext.release(spec);
            }
        }

        return painter;
    }

    /**
     * Adjust the kinds of the operands and push a token for the operator.
     *
     * @param operator - operator to push
     * @param flags - flags
     */
    protected void pushOperator(Operator operator, int flags)
    {
        adjustKinds(operator);
        // Stack change 1 - arity: a binary operator takes two entries and leaves one.
        pushToken(operator.code, flags, 1 - operator.getArity());
    }

    /**
     * Appends a node to the token list and puts it on the node stack.
     *
     * @param node - newly created node
     * @param stackChange - change of the node stack depth
     */
    protected final void pushNode(Node2 node, int stackChange)
    {
        // Appends the node to the token list and replaces the top of the node stack by it after
        // the depth change. Example: a binary operator has a change of -1, so two operands become
        // one entry.
        try
        {
            if (tailNode != null)
            {
                tailNode.next = node;
            }
            else
            {
                headNode = node;
            }

            tailNode = node;

            if ((nodeTop += stackChange) >= nodeStack.length)
            {
                nodeStack = (Node2[])CellBase.growArray(Node2.class, nodeStack, nodeTop + 1, nodeTop / 2);
            }

            nodeStack[nodeTop] = node;

            // Waiting tokens point to the newly pushed node
            while (tokenTop >= 0)
            {
                tokenStack[tokenTop--].target = node;
            }
        }
        catch (Throwable ex)
        {
            ;
        }
    }

    /**
     * Push a plain token.
     *
     * @param code - token code
     * @param value - token value
     * @param stackChange - change of the node stack depth
     */
    protected void pushToken(short code, int value, int stackChange)
    {
        pushNode(new Node2(code, value), stackChange);
    }

    /**
     * Push a cell range reference.
     */
    protected final void pushRangeRef(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative, short code, int flags)
    {
        pushNode(new CellRangeRef(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, code, flags), 1);
    }

    /**
     * Push a cell range reference into other sheets.
     */
    protected final void pushAreaRef(CellRef area, int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative, short code, int flags)
    {
        pushNode(new CellAreaRef(area, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, code, flags), 1);
    }

    /**
     * Push an array constant.
     */
    protected final void pushArrayConst(CellMatrix data, boolean flag, short code, int flags)
    {
        pushNode(new ArrayConstant(data, flag, code, flags), 1);
    }

    protected final void pushArrayToken()
    {
        pushNode(new ArrayToken(), 1);
    }

    /**
     * Push a function; functions with a variable argument count go through pushFunctionCall.
     *
     * @param code - function code
     * @param style - style flags
     * @param flags - flags
     */
    protected void pushFunction(short code, short style, int flags)
    {
        FunctionBase function = FunctionBase.forCode(code);
        
        // Variable-argument functions go through pushFunctionCall with their minimum count and the
        // style raised by 1. Fixed ones consume minArgs operands.
        if (function.varArgs) {
            pushFunctionCall(code, function.minArgs, (short)(style + 1), flags);
        } else {
            pushNode(function.isOperator ? new OpToken(function, style, flags) : new FunctionNode(function, style, flags), 1 - function.minArgs);
        }
    }

    /**
     * Push an n-arg function call; nothing is pushed if the argument count is out of range.
     *
     * @param code - function code
     * @param argCount - argument count
     * @param style - style flags
     * @param flags - flags
     */
    protected final void pushFunctionCall(short code, int argCount, short style, int flags)
    {
        FunctionBase function = FunctionBase.forCode(code);

        // A return class of 255 forces bits 0x60 of the style to 0x40.
        if (function.returnClass == 255)
        {
            style = (short)(style & ~0x60 | 0x40);
        }

        // With an argument count outside minArgs..maxArgs nothing is pushed, and the operands stay
        // on the node stack.
        if (argCount >= function.minArgs && argCount <= function.maxArgs)
        {
            ArgFunctionNode call;

            if (function.isOperator)
            {
                if (code != 4)
                {
                    call = new SpinButton(function, argCount, style, flags);
                }
                else
                {
                    call = new SumFunction(argCount, flags);
                }
            }
            else
            {
                call = new ArgFunctionNode(function, argCount, style, flags);
            }

            // Function code 1 applied over jump tokens. The jump tokens sit at fixed depths under the
            // arguments, and the collapsed stack slots are read before pushNode overwrites the
            // lowest of them. With three arguments the frame's target becomes the node after the
            // middle token. The middle and end tokens are then queued so they target the next node
            // pushed.
            if (code == 1 && nodeStack[nodeTop - 2] instanceof ParenthesizedOperand)
            {
                if (argCount == 3)
                {
                    ParenthesizedOperand frame = (FrameToken)nodeStack[nodeTop - 4];
                    ParenthesizedOperand middle = (ParenthesizedOperand)nodeStack[nodeTop - 2];
                    ParenthesizedOperand end = (ParenthesizedOperand)nodeStack[nodeTop];
                    pushNode((Node2)call, -5);
                    frame.target = middle.next;
                    pushOp(end);
                    pushOp(middle);
                }
                else
                {
                    FrameToken frame = (FrameToken)nodeStack[nodeTop - 2];
                    ParenthesizedOperand end = (ParenthesizedOperand)nodeStack[nodeTop];
                    pushNode((Node2)call, -3);
                    pushOp(frame);
                    pushOp(end);
                    frame.shortForm = true;
                }
            }
            else
            {
                // Code 100 expects an ArrayToken followed by argCount - 1 pairs of token and
                // value, which is 2*count + 2 slots collapsed into the call. The loop reads those
                // slots just above the new top. They still hold the collapsed entries because
                // pushNode only writes the new top slot. Each item is the node that follows its jump
                // token. Example: argCount 3 gives count 2, a stack change of -5 and six slots.
                if (code == 100)
                {
                    int count = argCount - 1;
                    // nodeStack[nodeTop + 1] after this push is the first collapsed slot.
                    pushNode((Node2)call, count * -2 - 1);
                    ArrayToken array = (ArrayToken)nodeStack[nodeTop + 1];
                    array.items = new Node2[count];
                    int index = 0;

                    while (true)
                    {
                        ParenthesizedOperand token = (ParenthesizedOperand)nodeStack[nodeTop + index * 2 + 1];
                        pushOp(token);

                        if (index == count)
                        {
                            break;
                        }

                        array.items[index++] = token.next;
                    }
                }
                else
                {
                    pushNode((Node2)call, 1 - argCount);
                }
            }

        }
    }

    protected final void pushBuffer()
    {
        pushNode(new ParenthesizedOperand(), 1);
    }

    protected final void pushFrame()
    {
        pushNode(new FrameToken(), 1);
    }

    /**
     * Increments the arity of the last pushed node.
     */
    protected final void closeFrame()
    {
        // Only the low 5 bits of the arity are kept before adding 1. Example: arity 0x23 becomes
        // 4.
        tailNode.setArity((tailNode.arity & 31) + 1);
    }

    /**
     * Push a cell address.
     */
    protected void pushCellAddress(int row, int col, boolean rowRelative, boolean colRelative, short code, int flags)
    {
        pushNode(new CellAddress(row, col, rowRelative, colRelative, code, flags), 1);
    }

    /**
     * Push a cell address into other sheets.
     */
    protected final void pushCellRefNode(CellRef ref, int row, int col, boolean rowRelative, boolean colRelative, short code, int flags)
    {
        pushNode(new CellRefNode(ref, row, col, rowRelative, colRelative, code, flags), 1);
    }

    /**
     * Push a sum function.
     *
     * @param size - argument count
     * @param flags - flags
     */
    protected final void pushSum(int size, int flags)
    {
        pushNode(new SumFunction(size, flags), 1 - size);
    }

    /**
     * Push a constant value.
     *
     * @param value - constant value
     * @param flags - flags
     */
    protected void pushConstant(Cell value, int flags)
    {
        pushNode(new ConstantValue(value, flags), 1);
    }

    /**
     * Perform recalculation of the book's cell group.
     *
     * @param book - recalculate this workbook
     * @param isMove - check the date context between evaluations
     * @throws InterruptedException - InterruptedException
     */
    public void markDirty(Workbook book, boolean isMove) throws InterruptedException
    {
        // Guards against re-entry. A nested call while running does nothing.
        if (!running)
        {
            getLeft();
            CellGroup cellGroup = book.cellGroup;
            Workbook[] cells = cellGroup.cells;
            // State and chain positions are restored from the group, so an interrupted run resumes
            // where it stopped.
            state = cellGroup.state;
            startCell = (FormulaCell)cellGroup.firstHandle;
            currentCell = (FormulaCell)cellGroup.secondHandle;
            lastCell = (FormulaCell)cellGroup.thirdHandle;
            showProgress = isMove;
            hasCircular = false;
            hasVolatile = false;
            maxIterations = 0;
            maxDeltaLimit = 0.0;

            // Circular and volatile flags are ORed over all books of the group. The iteration
            // limit and delta threshold take the largest value.
            for (int i = cells.length; i > 0;)
            {
                Workbook cell = cells[--i];
                cell.notifyFlushed();
                this.hasCircular |= cell.isIterative();
                this.hasVolatile |= cell.isLocked();

                if (cell.getIterationLimit() > maxIterations)
                {
                    maxIterations = cell.getIterationLimit();
                }

                if (cell.getTolerance() > maxDeltaLimit)
                {
                    maxDeltaLimit = cell.getTolerance();
                }
            }

            boolean interrupted = false;
            running = true;

            try
            {
                // The dependency scan is skipped when state is already 4.
                if (!isFinished())
                {
                    runRecalc(cellGroup);
                }

                if (startCell != null)
                {
                    // A fresh pass starts at the head of the chain. A resumed one keeps its cell,
                    // iteration count and delta.
                    if (currentCell == null)
                    {
                        currentCell = startCell;
                        iteration = 1;
                        maxDelta = 0.0D;
                    }

                    if (evaluator == null)
                    {
                        evaluator = acquireEvaluator();
                    }

                    CellValue cv = evaluator.stack[0];

                    // Iterative evaluation needs iterative, a circular reference and more than one
                    // allowed iteration. It repeats full passes over the chain until the limit is
                    // reached or the largest change is at most maxDeltaLimit.
                    if (iterative && hasCircular && maxIterations > 1)
                    {
                        do
                        {
                            if (currentCell == null)
                            {
                                currentCell = startCell;
                                maxDelta = 0.0D;
                            }

                            do
                            {
                                if (isMove)
                                {
                                    dateContext.checkNotWaiting();
                                }

                                evaluator.setFrame(currentCell);
                                cv.resolveState(evaluator);

                                if (cv.type == 0)
                                {
                                    cv.clear();
                                }
                                else if (evaluator.externalResolver.isLocked() && cv.type == 1)
                                {
                                    currentCell.getStyle().applyTo(dateContext, cv);
                                }

                                if (cv.type == 1)
                                {
                                    // For cells of value type 1 the change is the difference
                                    // between the new value and the old one. Otherwise it is the
                                    // new value itself. Example: old 2.5 and new 2.0 give 0.5. It
                                    // must be taken before assignFrom overwrites the cell.
                                    double dd = currentCell.type != 1 ? cv.number : cv.number - currentCell.number;

                                    if (dd < 0.0D)
                                    {
                                        dd = -dd;
                                    }

                                    if (maxDelta < dd)
                                    {
                                        maxDelta = dd;
                                    }
                                }

                                currentCell.copyFrom(cv);
                            }
                            while ((currentCell = currentCell.next) != null);
                        }
                        while (++iteration <= maxIterations && maxDelta > maxDeltaLimit);
                    }
                    else if (hasVolatile)
                    {
                        evaluateChain();
                    }
                    else if (isMove)
                    {
                        evaluator.evaluateChain();
                    }
                    else
                    {
                        evaluator.evaluateFrames(currentCell);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                interrupted = true;
                throw ex;
            }
            finally
            {
                if (evaluator != null)
                {
                    evaluator.reset();
                }

                for (int ix = cells.length; ix > 0;)
                {
                    cells[--ix].setRecalcFlags(interrupted);
                }

                // Positions are written back even on interruption. The group stays dirty only when
                // interrupted, so a finished group is not run again.
                cellGroup.thirdHandle = lastCell;
                cellGroup.firstHandle = startCell;
                cellGroup.secondHandle = currentCell;
                cellGroup.dirty = interrupted;
                cellGroup.state = state;
                running = false;
            }
        }
    }

    /**
     * Recalculates one formula cell.
     *
     * @param sheet - sheet of the cell
     * @param row - row index
     * @param col - column index
     */
    public void resetView(Sheet sheet, int row, int col)
    {
        getLeft();
        GraphicObject object = sheet.getCell(row, col);

        try
        {
            // Only objects with bit 4096 set are evaluated.
            if (object != null && (object.flags & 4096) != 0)
            {
                if (evaluator == null)
                {
                    evaluator = acquireEvaluator();
                }

                FormulaCell cell = currentCell = (FormulaCell) object;
                // The chain is cut after this cell, so evaluateChain evaluates it alone. The link
                // is restored afterwards.
                FormulaCell next = cell.next;
                cell.next = null;
                showProgress = false;

                try
                {
                    evaluateChain();
                }
                finally
                {
                    cell.next = next;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            if (evaluator != null)
            {
                evaluator.reset();
            }
        }
    }

    /**
     * Evaluates cells and assigns results along the result chain.
     *
     * @throws InterruptedException - InterruptedException
     */
    public final void evaluateChain() throws InterruptedException
    {
        // Needs currentCell and evaluator set. Walks the chain to its end, so currentCell is null
        // afterwards.
        CellValue cv = evaluator.stack[0];

        do
        {
            if (showProgress)
            {
                dateContext.checkNotWaiting();
            }

            evaluator.setFrame(currentCell);
            cv.resolveState(evaluator);

            if (cv.type == 0)
            {
                cv.clear();
            }
            else if (cv.type == 1 && evaluator.externalResolver.isLocked())
            {
                currentCell.getStyle().applyTo(dateContext, cv);
            }

            currentCell.copyFrom(cv);
        }
        while ((currentCell = currentCell.next) != null);
    }

    /**
     * Return evaluator to pool of unused evaluators.
     *
     * @param evaluator - evaluator to release
     */
    private final void releaseEvaluator(FormulaEvaluator evaluator)
    {
        evaluator.reset();
        evaluator.parent = evaluatorPool;
        evaluatorPool = evaluator;
    }

    /**
     * Return listener to pool of unused listeners.
     *
     * @param listener - listener to release
     */
    final void releaseListener(FormulaParser listener)
    {
        listener.previousParser = listenerPool;
        listenerPool = listener;
    }

    /**
     * Replace oldNode with new node throughout expression token list.
     *
     * @param head - head node
     * @param oldNode - old node
     * @param newNode - new node
     * @return new head node
     */
    protected final Node2 replaceNode(Node2 head, Node2 oldNode, Node2 newNode)
    {
        // The new node takes over the old node's successor. Every node is asked to swap its links
        // to the old node.
        newNode.next = oldNode.next;

        for (Node2 t = head; t != null; t = t.next)
        {
            t.replaceNext(oldNode, newNode);
        }

        return head == oldNode ? newNode : head;
    }

    /**
     * Recalculates all attached books; reschedules itself when interrupted.
     */
    public final void run()
    {
        boolean flag = false;
        dateContext.acquire();

        try
        {
            getLeft();

            for (int i = 0; i < group.count; ++i)
            {
                Workbook book = group.getObject(i);

                if (!book.readOnly && book.needsRecalc())
                {
                    recalc(book, true);
                }
            }

            resetCaches(true, group.count == 0);
        }
        catch (InterruptedException ex)
        {
            flag = true;
        }
        finally
        {
            // Cleared before any reschedule so scheduleRecalc can queue this job again.
            initialized = false;
            dateContext.releaseLock();
        }

        // An interrupted run yields and queues itself again.
        if (flag)
        {
            Thread.yield();
            scheduleRecalc();
        }
    }

    /**
     * Runs the dependency scan for the given cell group.
     *
     * @param cellGroup - primary cell group
     * @throws InterruptedException - InterruptedException
     */
    private final void runRecalc(CellGroup cellGroup) throws InterruptedException
    {
        // A scan with no pending state, or one requeued since (state 0), starts from scratch. An
        // interrupted scan leaves pendingState set, so the next call resumes it.
        if (pendingState == null || state == 0)
        {
            currentCell = null;
            lastCell = null;
            startCell = null;
            iterative = false;
            pendingState = getBottom();
            formulaIterator();
            state = 0;
        }

        try
        {
            cellIterator.filter = cellGroup;
            pendingState.recalc();
            pendingState = null;
            // State 4 marks the scan as finished and is tested by isFinished.
            state = 4;
        }
        catch (InterruptedException ex)
        {
            throw ex;
        }
        catch (OutOfMemoryError ex)
        {
            // After running out of memory, every pending target is unmarked and the chain head is
            // cleared, so nothing is evaluated from a partial scan.
            RecalcState recalcState;

            while (pendingState != null)
            {
                recalcState = pendingState;
                pendingState = recalcState.next;

                if (recalcState.cellRef != null)
                {
                    recalcState.cellRef.unmarkLocked();
                }
            }

            startCell = null;
            throw ex;
        }
        finally
        {
            // The group is detached from the iterator on every exit.
            cellIterator.filter = null;
        }
    }

    /**
     * Prepare token and node stacks for a new tokenization.
     */
    protected final void initStack(boolean withHead)
    {
        if (nodeStack == null)
        {
            tokenStack = new ParenthesizedOperand[10];
            nodeStack = new Node2[10];
        }

        // Tops of -1 mean empty stacks. Stacks of 10 are allocated once and reused.
        tokenTop = -1;
        nodeTop = -1;
        tailNode = headNode = withHead ? new RefToken() : null;
    }

    /**
     * Prints the given formula.
     *
     * @param printer - formula expression to print
     * @param book - current workbook
     * @param sheet - current sheet
     * @param row - row index
     * @param col - column index
     * @param flags - print flags
     * @return TextBuffer - printed text
     */
    public TextBuffer findObject(CellPainter printer, Workbook book, Sheet sheet, int row, int col, int flags)
    {
        getLeft();
        return acquirePrinter(book, sheet, (ParsedFormula)printer, row, col).print(-1, flags);
    }

    /**
     * Drops dependents that are no longer loaded, rebuilds the cell groups and clamps reference sheet indices.
     */
    private final void cleanupRefs()
    {
        int i = formulas.count;

        while (i > 0)
        {
            i--;
            NodeArray nodes = formulas;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellFormula formula = (CellFormula) item;

            // Dependents that are no longer among the loaded books are removed.
            for (int n = formula.dependentCount(); --n >= 0;)
            {
                Workbook book = formula.cellAt(n);

                if (!group.containsObject(book))
                {
                    formula.removeDependent(book);
                }
            }

            formula.recalculate();
        }

        for (i = 0; i < group.count; ++i)
        {
            Workbook book = group.getObject(i);

            // Every book sharing a group gets its own group first. The loop below then merges
            // groups along the dependencies.
            if (book.cellGroup.cells.length != 1)
            {
                book.cellGroup = new CellGroup(book);
            }
        }

        i = formulas.count;

        while (i > 0)
        {
            i--;
            NodeArray nodes = formulas;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellFormula formula = (CellFormula) item;
            Workbook cell = formula.cell;

            // The group of a referenced book absorbs each attached book that refers to it, so
            // linked books are recalculated together.
            if (cell != null && !cell.readOnly)
            {
                int j = formula.dependentCount();

                while (j > 0)
                {
                    Workbook book = formula.cellAt(--j);

                    if (!book.readOnly && !cell.cellGroup.contains(book))
                    {
                        cell.cellGroup.absorb(book);
                    }
                }
            }
        }

        for (i = 0; i < cellRefs.count; ++i)
        {
            NodeArray nodes = cellRefs;
            CellBase item = i < nodes.count ? nodes.items[i] : null;
            CellRef ref = (CellRef) item;
            int start = ref.firstIndex;
            int end = ref.lastIndex;
            CellFormula formula = ref.formula;
            Workbook cell = formula.cell;

            // Sheet indices are clamped to the referenced book's sheet count and ordered. Example:
            // 3 sheets and a span of 1..5 give 1..2. A pair of -2, -2 is kept. Any other negative
            // index turns both ends into -1.
            if (cell == null || cell.isInRecalc() && !cell.readOnly)
            {
                int n = formula.refCount();

                if (start >= n)
                {
                    start = n - 1;
                }

                if (end >= n)
                {
                    end = n - 1;
                }

                if (start >= 0 && end >= 0)
                {
                    if (start > end)
                    {
                        int x = start;
                        start = end;
                        end = x;
                    }
                }
                else if (start != -2 || end != -2)
                {
                    end = -1;
                    start = -1;
                }

                ref.firstIndex = (short)start;
                ref.lastIndex = (short)end;
            }
        }

        // The recalculation is scheduled before dirty is cleared.
        scheduleRecalc();
        dirty = false;
    }
}
