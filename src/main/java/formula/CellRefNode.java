/*
 * A single-cell reference node in a formula tree, holding a row and column that are each either
 * absolute or an offset from a base position. Evaluation, dependency skipping and printing each
 * resolve the offsets against their own base: the evaluator's, the recalc state's or the printer's
 * first row and column. They then reach the sheet, or the span of sheets, named by the shared
 * CellRef. The areaRef flag is derived from the node kind, and setKind keeps it in step.
 */
package formula;

import com.mirafen.CellRange;
import com.mirafen.Sheet;
import com.mirafen.Workbook;
import app.model.TextBuffer;

public class CellRefNode extends RefBase {
  public int row;
  public short col;
  public boolean rowRelative;
  public boolean colRelative;
  public boolean areaRef;

  public CellRefNode(CellRef ref, int row, int col, boolean relA, boolean relB, short kind, int type) {
    super(ref, kind, type);
    this.row = row;
    this.col = (short)col;
    this.rowRelative = relA;
    this.colRelative = relB;
    // Kind bits masked by 96 that equal exactly 64 make evaluation call sheet.fillValue instead of
    // storing the cell with setCell.
    this.areaRef = ((short)this.kind & 96) == 64;
  }

  public final Node2 copy(CellRange targetRange) {
    // Row, column and relative flags are copied unchanged and only the CellRef is resolved for the
    // target range, so relative offsets stay relative.
    return new CellRefNode(this.resolve(targetRange), this.row, this.col, this.rowRelative, this.colRelative, (short)this.kind, this.arity);
  }

  public final boolean isEqual(Node2 node) {
    if (!super.isEqual(node)) {
      return false;
    } else {
      CellRefNode other = (CellRefNode)node;
      return this.row == other.row && this.col == other.col && this.rowRelative == other.rowRelative && this.colRelative == other.colRelative;
    }
  }

  public final Node2 evaluate(FormulaEvaluator context) {
    // A relative offset is added to the base and masked, so a negative sum wraps: offset -1 at
    // base row 0 gives 1073741823.
    int absRow = this.rowRelative ? this.row + context.baseRow & 1073741823 : this.row;
    int absCol = this.colRelative ? this.col + context.baseCol & 0x7fff : this.col;
    short firstIdx = this.ref.firstIndex;
    short lastIdx = this.ref.lastIndex;
    Workbook workbook = this.ref.formula.cell;
    // The slot linked after the current top becomes the new top and receives this reference, so
    // each evaluation pushes one value.
    CellValue top = context.stackTop;
    CellValue result = top.linked;
    context.stackTop = result;
    // A missing workbook or a negative sheet index gives error 4 instead of a reference.
    if (workbook != null && firstIdx >= 0 && lastIdx >= 0) {
      if (firstIdx == lastIdx) {
        Sheet sheet = workbook.getSheet(firstIdx);
        if (this.areaRef) {
          sheet.fillValue(absRow, absCol, result);
        } else {
          result.setCell(sheet, absRow, absCol);
        }
      } else {
        // Different first and last sheet indexes give a range across those sheets that covers the
        // same single cell on each.
        result.setSheetRange(workbook, firstIdx, absRow, absCol, lastIdx, absRow, absCol);
      }
    } else {
      result.setError((short)4);
    }

    return this.next;
  }

  public final void accept(RecalcEngine engine) {
    engine.shiftNode(this);
  }

  final int getIndex() {
    return this.col;
  }

  final CellRef getRef() {
    return this.ref;
  }

  public final short getTypeCode() {
    // Both parts relative gives 128, exactly one relative gives 192, and neither gives 64.
    if (this.rowRelative & this.colRelative) {
      return 128;
    } else {
      return (short)(this.rowRelative | this.colRelative ? 192 : 64);
    }
  }

  final int getRowIndex() {
    return this.row;
  }

  final boolean isSimple() {
    return this.colRelative;
  }

  final boolean isTerminal() {
    return this.rowRelative;
  }

  public final int hashCode() {
    return (super.hashCode() * 31 + this.row) * 31 + this.col;
  }

  public final void skip(RecalcState state) {
    int absRow = this.rowRelative ? this.row + state.row & 1073741823 : this.row;
    int absCol = this.colRelative ? this.col + state.col & 0x7fff : this.col;
    short firstIdx = this.ref.firstIndex;
    short lastIdx = this.ref.lastIndex;
    Workbook workbook = this.ref.formula.cell;
    if (workbook != null && firstIdx >= 0 && lastIdx >= 0) {
      if (firstIdx == lastIdx) {
        Sheet sheet = workbook.getSheet(firstIdx);
        state.visitCell(sheet, absRow, absCol);
      } else {
        state.visitRange(workbook, firstIdx, absRow, absCol, lastIdx, absRow, absCol);
      }
    } else {
      // With no resolvable sheet nothing is visited, and the state just advances to the following
      // node.
      state.node = state.node.next;
    }

  }

  final void setIndex(int i) {
    this.col = (short)i;
  }

  public final void setKind(short kind) {
    super.setKind(kind);
    // Recomputed here so that areaRef never disagrees with the new kind.
    this.areaRef = ((short)this.kind & 96) == 64;
  }

  final void setRow(int i) {
    this.row = i;
  }

  public final void write(FormulaPrinter printer) {
    super.write(printer);
    int row = this.rowRelative ? this.row + printer.firstRow & 1073741823 : this.row;
    int col = this.colRelative ? this.col + printer.firstCol & 0x7fff : this.col;
    // A dollar sign marks each absolute part. The row prints one-based: an absolute stored row 4
    // prints as 5.
    int relRow = !this.rowRelative ? 1 : 0;
    int relCol = !this.colRelative ? 1 : 0;
    TextBuffer buffer = printer.args[printer.pos];
    if (relCol != 0) {
      buffer.append('$');
    }

    Workbook.writeColumnName(col, buffer);
    if (relRow != 0) {
      buffer.append('$');
    }

    buffer.append(row + 1);
  }

  public final void emit(Emitter emitter) {
    super.emit(emitter);
    emitter.writeRef(this.row, this.col, this.rowRelative, this.colRelative, emitter.isVersion3 ? -3 : -15, (short)60);
  }
}
