/*
 * Models a two-corner cell area inside a formula node chain. It holds each corner's row and
 * column, plus one flag per part that marks the part as an offset rather than a fixed index.
 * evaluate, skip and write all turn the stored parts into positions the same way: each relative
 * part is added to a base and the sum is masked. They then push the area onto the evaluator stack,
 * hand it to a recalculation visit, or print it. emit sends the stored parts unadjusted, and
 * hasStyle, derived from kind, must be recomputed whenever kind changes.
 */
package formula;

import app.model.TextBuffer;
import com.mirafen.CellRange;
import com.mirafen.Sheet;
import com.mirafen.Workbook;

/// `CellAreaRef` represents a range of cells, e.g., A1:C5,
/// that is, the range between A1 and C5, which includes
/// each of the cells from A1 to C5.

public class CellAreaRef extends RefBase {
    /**
     * When a rel flag is set, the matching row or column is an offset added to a base position
     * before use; when clear, it is a fixed index.
     */
    public boolean relCol1;
    public boolean relCol2;
    public boolean relRow1;
    public boolean relRow2;
    public boolean hasStyle;
    public short col1;
    public short col2;
    public int row1;
    public int row2;

    public CellAreaRef(CellRef ref, int row1, int col1, int row2, int col2, boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2, short kind, int arity) {
        super(ref, kind, arity);
        this.row1 = row1;
        this.col1 = (short)col1;
        this.row2 = row2;
        this.col2 = (short)col2;
        this.relRow1 = relRow1;
        this.relCol1 = relCol1;
        this.relRow2 = relRow2;
        this.relCol2 = relCol2;
        // True only when bits 32 and 64 of kind read exactly 64: kind 64 gives true, while 32 or
        // 96 give false. evaluate uses it to choose resolveRef over a plain range.
        this.hasStyle = ((short)this.kind & 96) == 64;
    }

    public final Node2 copy(CellRange range) {
        return new CellAreaRef(this.resolve(range), this.row1, this.col1, this.row2, this.col2, this.relRow1, this.relCol1, this.relRow2, this.relCol2, (short) this.kind, this.arity);
    }

    public final boolean isEqual(Node2 node) {
        if (!super.isEqual(node)) {
            return false;
        } else {
            CellAreaRef other = (CellAreaRef)node;
            return this.row1 == other.row1 && this.col1 == other.col1 && this.row2 == other.row2 && this.col2 == other.col2 && this.relRow1 == other.relRow1 && this.relCol1 == other.relCol1 && this.relRow2 == other.relRow2 && this.relCol2 == other.relCol2;
        }
    }

    public final Node2 evaluate(FormulaEvaluator evaluator) {
        // Relative parts wrap: rows are masked to 30 bits and columns to 15, so a column offset of
        // 32767 with base column 5 gives (32767 + 5) & 32767 = 4.
        int firstRow = this.relRow1 ? this.row1 + evaluator.baseRow & 1073741823 : this.row1;
        int firstCol = this.relCol1 ? (this.col1 + evaluator.baseCol & 32767): this.col1;
        int lastRow = this.relRow2 ? this.row2 + evaluator.baseRow & 1073741823 : this.row2;
        int lastCol = this.relCol2 ? (this.col2 + evaluator.baseCol & 32767) : this.col2;
        short firstSheet = this.ref.firstIndex;
        short lastSheet = this.ref.lastIndex;
        Workbook workbook = this.ref.formula.cell;

        // the range is placed on the next slot of the evaluation stack
        CellValue target = evaluator.stackTop = evaluator.stackTop.linked;
        // A missing workbook or a negative sheet index on either end leaves error code 4 in the
        // stack slot instead of a range.
        if (workbook != null && firstSheet >= 0 && lastSheet >= 0) {
            // One sheet gives a plain or resolved area depending on hasStyle; differing indexes
            // give an area spanning every sheet from firstSheet to lastSheet.
            if (firstSheet == lastSheet) {
                Sheet sheet = workbook.getSheet(firstSheet);
                if (this.hasStyle) {
                    evaluator.resolveRef(sheet, firstRow, firstCol, lastRow, lastCol, target);
                } else {
                    target.setRange(sheet, firstRow, firstCol, lastRow, lastCol);
                }
            } else {
                target.setSheetRange(workbook, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
            }
        } else {
            target.setError((short) 4);
        }
        return this.next;
    }

    public final void accept(RecalcEngine engine) {
        engine.shiftNode(this);
    }

    /**
     * getIndex and getIndexValue give col1 and col2, getRowIndex and getRowIndexValue give row1
     * and row2, and isSimple, isSimpleValue, isTerminal and isTerminalValue give relCol1, relCol2,
     * relRow1 and relRow2.
     */
    final int getIndex() {
        return this.col1;
    }

    final int getIndexValue() {
        return this.col2;
    }

    final CellRef getRef() {
        return this.ref;
    }

    public final short getTypeCode() {
        // Returns 128 when all four parts are relative, 192 for a mix and 64 when none is.
        if (this.relRow1 & this.relCol1 & this.relRow2 & this.relCol2) {
            return 128;
        } else {
            return (short)(this.relRow1 | this.relCol1 | this.relRow2 | this.relCol2 ? 192 : 64);
        }
    }

    final int getRowIndex() {
        return this.row1;
    }

    final int getRowIndexValue() {
        return this.row2;
    }

    /**
     * The relative flags are left out of the hash, which stays consistent with isEqual because
     * nodes it calls equal share all four coordinates.
     */
    public final int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + this.row1;
        hash = 31 * hash + this.col1;
        hash = 31 * hash + this.row2;
        hash = 31 * hash + this.col2;
        return hash;
    }

    final boolean isSimple() {
        return this.relCol1;
    }

    final boolean isSimpleValue() {
        return this.relCol2;
    }

    final boolean isTerminal() {
        return this.relRow1;
    }

    final boolean isTerminalValue() {
        return this.relRow2;
    }

    /**
     * Computes the same adjusted corners as evaluate, but from the state's row and column. Without
     * a usable workbook or sheet index it only advances state.node, so the walk moves on. hasStyle
     * plays no part here, and one-sheet and multi-sheet areas take the same visitRange call.
     */
    public final void skip(RecalcState state) {
        int firstRow = this.relRow1 ? this.row1 + state.row & 1073741823 : this.row1;
        int firstCol = this.relCol1 ? (this.col1 + state.col & 32767) : this.col1;
        int lastRow = this.relRow2 ? this.row2 + state.row & 1073741823 : this.row2;
        int lastCol = this.relCol2 ? (this.col2 + state.col & 32767) : this.col2;
        short firstSheet = this.ref.firstIndex;
        short lastSheet = this.ref.lastIndex;
        Workbook workbook = this.ref.formula.cell;
        if (workbook != null && firstSheet >= 0 && lastSheet >= 0) {
            state.visitRange(workbook, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
        } else {
            state.node = state.node.next;
        }

    }

    final void setIndex(int col) {
        this.col1 = (short)col;
    }

    final void setCount(int col) {
        this.col2 = (short)col;
    }

    /**
     * hasStyle depends on kind, so it is recomputed here to stay in step with the constructor's
     * rule.
     */
    public final void setKind(short kind) {
        super.setKind(kind);
        this.hasStyle = ((short)this.kind & 96) == 64;
    }

    final void setRow(int row) {
        this.row1 = row;
    }

    final void setColumn(int row) {
        this.row2 = row;
    }

    public final void write(FormulaPrinter printer) {
        super.write(printer);
        int firstRow = this.relRow1 ? this.row1 + printer.firstRow & 1073741823 : this.row1;
        int firstCol = this.relCol1 ? (this.col1 + printer.firstCol & 32767) : this.col1;
        int lastRow = this.relRow2 ? this.row2 + printer.firstRow & 1073741823 : this.row2;
        int lastCol = this.relCol2 ? (this.col2 + printer.firstCol & 32767) : this.col2;
        TextBuffer buffer = printer.args[printer.pos];
        // A dollar sign goes before each absolute column name and row number. Rows are stored from
        // zero, so a stored row 0 prints as 1.
        boolean absoluteRow = this.relRow1 ^ true;
        boolean absoluteCol = this.relCol1 ^ true;
        if (absoluteCol) {
            buffer.append('$');
        }

        Workbook.writeColumnName(firstCol, buffer);
        if (absoluteRow) {
            buffer.append('$');
        }

        buffer.append(firstRow + 1);
        buffer.append(':');
        absoluteRow = this.relRow2 ^ true;
        absoluteCol = this.relCol2 ^ true;
        if (absoluteCol) {
            buffer.append('$');
        }

        Workbook.writeColumnName(lastCol, buffer);
        if (absoluteRow) {
            buffer.append('$');
        }

        buffer.append(lastRow + 1);
    }

    public final void emit(Emitter emitter) {
        super.emit(emitter);
        // Unlike evaluate and write, this adds no base, so relative parts are sent in their stored
        // offset form.
        emitter.writeRef(this.row1, this.col1, this.row2, this.col2, this.relRow1, this.relCol1, this.relRow2, this.relCol2, emitter.isVersion3 ? -3 : -15, (short)61);
    }
}
