package formula;

import com.mirafen.CellRange;

/**
 * Head of an array or shared formula (kind 1): the block of cells the formula covers.
 */
public class RefToken extends Node2 {
  public int row;
  public short col;
  public int rowEnd;
  public short colEnd;

  public RefToken() {
    super((short) 1, 0);
  }

  public Node2 copy(CellRange range) {
    RefToken head = new RefToken();
    head.row = row;
    head.col = col;
    head.rowEnd = rowEnd;
    head.colEnd = colEnd;
    return head;
  }

  public boolean isEqual(Node2 other) {
    if (!super.isEqual(other)) {
      return false;
    }
    RefToken head = (RefToken) other;
    return row == head.row && col == head.col && rowEnd == head.rowEnd && colEnd == head.colEnd;
  }

  public int hashCode() {
    return (((super.hashCode() * 31 + row) * 31 + col) * 31 + rowEnd) * 31 + colEnd;
  }

  int getIndex() {
    return col;
  }

  int getIndexValue() {
    return colEnd;
  }

  int getRowIndex() {
    return row;
  }

  int getRowIndexValue() {
    return rowEnd;
  }

  // The block moves like an absolute range when cells are inserted, deleted or moved.
  public void accept(RecalcEngine rv) {
    rv.shiftNode(this);
  }

  void setRow(int i) {
    row = i;
  }

  void setIndex(int i) {
    col = (short) i;
  }

  void setColumn(int i) {
    rowEnd = i;
  }

  void setCount(int i) {
    colEnd = (short) i;
  }

  public void emit(Emitter emitter) {
    emitter.writeKind((short) kind);
    emitter.writeRef(row, col, rowEnd, colEnd, false, false, false, false, -1, (short) kind);
  }
}
