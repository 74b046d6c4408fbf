/*
 * Represents a rectangular cell range reference inside a formula node chain: two corners, with
 * each row and column flagged relative or absolute. Relative parts are offset by a base row and
 * column before use. evaluate takes that base from the evaluator, skip from a RecalcState, and
 * write from the printer's first row and column, so one node yields different ranges for different
 * host cells. arrayForm is derived from kind in the constructor and again in setKind, and it
 * decides how evaluate pushes the range.
 */
package formula;

import app.model.TextBuffer;
import com.mirafen.CellRange;
import com.mirafen.Workbook;

public class CellRangeRef extends Node2 {
    public int row1;
    public short col1;
    public int row2;
    public short col2;
    public boolean row1Relative;
    public boolean colRelative1;
    public boolean row2Relative;
    public boolean col2Relative;
    public boolean arrayForm;

    public CellRangeRef(int row1, int col1, int row2, int col2, boolean row1Relative, boolean colRelative1, boolean row2Relative, boolean col2Relative, short kind, int arity) {
        super(kind, arity);
        this.row1 = row1;
        this.col1 = (short) col1;
        this.row2 = row2;
        this.col2 = (short) col2;
        this.row1Relative = row1Relative;
        this.colRelative1 = colRelative1;
        this.row2Relative = row2Relative;
        this.col2Relative = col2Relative;
        // arrayForm holds when the 32 and 64 bits of kind read exactly 64: kind 68 gives 68 & 96 =
        // 64, so true, while kind 36 gives 32, so false.
        this.arrayForm = ((short) this.kind & 96) == 64;
    }

    public final Node2 copy(CellRange cellRange) {
        // The range argument is not used; the copy keeps the same offsets, flags and kind.
        return new CellRangeRef(this.row1, this.col1, this.row2, this.col2, this.row1Relative, this.colRelative1, this.row2Relative, this.col2Relative, (short) this.kind, this.arity);
    }

    public final boolean isEqual(Node2 node) {
        if (!super.isEqual(node)) {
            return false;
        }
        CellRangeRef cellRangeRef = (CellRangeRef) node;
        // Relative flags are compared too, so the same four numbers with different relative flags
        // are different nodes.
        return this.row1 == cellRangeRef.row1 && this.col1 == cellRangeRef.col1 && this.row2 == cellRangeRef.row2 && this.col2 == cellRangeRef.col2 && this.row1Relative == cellRangeRef.row1Relative && this.colRelative1 == cellRangeRef.colRelative1 && this.row2Relative == cellRangeRef.row2Relative && this.col2Relative == cellRangeRef.col2Relative;
    }

    public final Node2 evaluate(FormulaEvaluator evaluator) {
        // Each relative part is base plus offset, masked with 1073741823 for rows and
        // Short.MAX_VALUE for columns so that a negative sum wraps into range. A row offset of -1
        // with baseRow 5 gives 4, while an offset of -3 with baseRow 1 gives -2 & 1073741823 =
        // 1073741822. Both branches first advance stackTop to its linked entry and write the range
        // there.
        if (this.arrayForm) {
            evaluator.resolveCellOffset(this.row1Relative ? (this.row1 + evaluator.baseRow) & 1073741823 : this.row1, this.colRelative1 ? (this.col1 + evaluator.baseCol) & Short.MAX_VALUE : this.col1, this.row2Relative ? (this.row2 + evaluator.baseRow) & 1073741823 : this.row2, this.col2Relative ? (this.col2 + evaluator.baseCol) & Short.MAX_VALUE : this.col2, evaluator.stackTop = evaluator.stackTop.linked);
        } else {
            (evaluator.stackTop = evaluator.stackTop.linked).setRange(evaluator.sheet, this.row1Relative ? (this.row1 + evaluator.baseRow) & 1073741823 : this.row1, this.colRelative1 ? (this.col1 + evaluator.baseCol) & Short.MAX_VALUE : this.col1, this.row2Relative ? (this.row2 + evaluator.baseRow) & 1073741823 : this.row2, this.col2Relative ? (this.col2 + evaluator.baseCol) & Short.MAX_VALUE : this.col2);
        }
        return this.next;
    }

    public final void accept(RecalcEngine recalcEngine) {
        recalcEngine.shiftNode(this);
    }

    final int getRowIndex() {
        return this.row1;
    }

    final int getIndex() {
        return this.col1;
    }

    final int getIndexValue() {
        return this.col2;
    }

    public final short getTypeCode() {
        // Gives 32 when all four parts are relative, 48 for a mix and 16 when none is.
        if (this.row1Relative & this.colRelative1 & this.row2Relative & this.col2Relative) {
            return (short) 32;
        }
        return (short) (this.row1Relative | this.colRelative1 | this.row2Relative | this.col2Relative ? 48 : 16);
    }

    final int getRowIndexValue() {
        return this.row2;
    }

    public final int hashCode() {
        // Leaves out the relative flags; nodes that isEqual accepts still hash alike, because the
        // flags only narrow equality.
        return (((((((super.hashCode() * 31) + this.row1) * 31) + this.col1) * 31) + this.row2) * 31) + this.col2;
    }

    final boolean isSimple() {
        return this.colRelative1;
    }

    final boolean isSimpleValue() {
        return this.col2Relative;
    }

    final boolean isTerminal() {
        return this.row1Relative;
    }

    final boolean isTerminalValue() {
        return this.row2Relative;
    }

    /**
     * Marks the same resolved corners evaluate would use, but with state.row and state.col as the
     * base.
     */
    public final void skip(RecalcState state) {
        state.markRange(this.row1Relative ? (this.row1 + state.row) & 1073741823 : this.row1, this.colRelative1 ? (this.col1 + state.col) & Short.MAX_VALUE : this.col1, this.row2Relative ? (this.row2 + state.row) & 1073741823 : this.row2, this.col2Relative ? (this.col2 + state.col) & Short.MAX_VALUE : this.col2);
    }

    final void setIndex(int i) {
        this.col1 = (short) i;
    }

    final void setCount(int i) {
        this.col2 = (short) i;
    }

    public final void setKind(short kind) {
        super.setKind(kind);
        // Must follow every kind change, since evaluate branches on arrayForm and never rereads
        // kind.
        this.arrayForm = (this.kind & 96) == 64;
    }

    final void setRow(int i) {
        this.row1 = i;
    }

    final void setColumn(int i) {
        this.row2 = i;
    }

    public final void write(FormulaPrinter printer) {
        TextBuffer textBuffer = printer.args[printer.pos + 1];
        printer.pos++;
        // Rows are printed one-based: a resolved row of 0 is written as 1.
        int row = this.row1Relative ? (this.row1 + printer.firstRow) & 1073741823 : this.row1;
        int col = this.colRelative1 ? (this.col1 + printer.firstCol) & Short.MAX_VALUE : this.col1;
        boolean rowAbsolute = !this.row1Relative;
        boolean colAbsolute = !this.colRelative1;
        // A '$' goes before each absolute column name and each absolute row number, so relative
        // parts print bare.
        if (colAbsolute) {
            textBuffer.append('$');
        }
        Workbook.writeColumnName(col, textBuffer);
        if (rowAbsolute) {
            textBuffer.append('$');
        }
        textBuffer.append(row + 1);
        textBuffer.append(':');
        // The second corner is resolved and printed by the same rules after the colon.
        int lastRow = this.row2Relative ? (this.row2 + printer.firstRow) & 1073741823 : this.row2;
        int lastCol = this.col2Relative ? (this.col2 + printer.firstCol) & Short.MAX_VALUE : this.col2;
        boolean lastRowAbsolute = !this.row2Relative;
        boolean lastColAbsolute = !this.col2Relative;
        if (lastColAbsolute) {
            textBuffer.append('$');
        }
        Workbook.writeColumnName(lastCol, textBuffer);
        if (lastRowAbsolute) {
            textBuffer.append('$');
        }
        textBuffer.append(lastRow + 1);
    }

    public final void emit(Emitter emitter) {
        short s = (short) this.kind;
        // The kind code is written plus 8 when the 2 bit of emitter.flagsIn is clear, so kind 68
        // becomes 76; otherwise it is written unchanged.
        emitter.writeKind((emitter.flagsIn & 2) == 0 ? s + 8 : s);
        // Offsets and flags are written raw, not resolved against any base.
        emitter.writeRef(this.row1, this.col1, this.row2, this.col2, this.row1Relative, this.colRelative1, this.row2Relative, this.col2Relative, -1, (short) 43);
    }
}
