/*
 * A formula-tree node for a function call whose argument count is not stored in the node.
 * Evaluation delegates to the shared FunctionBase and continues with the next node. Printing uses
 * the function's minArgs as the count.
 */
package formula;

import com.mirafen.CellRange;

public class FunctionNode extends Node2 {
  public FunctionBase function;

  public FunctionNode(FunctionBase function, short kind, int type) {
    super(kind, type);
    this.function = function;
  }

  public Node2 copy(CellRange targetRange) {
    return new FunctionNode(this.function, (short)this.kind, this.arity);
  }

  public final boolean isEqual(Node2 node) {
    if (!super.isEqual(node)) {
      return false;
    } else {
      FunctionNode other = (FunctionNode)node;
      return this.function == other.function;
    }
  }

  public Node2 evaluate(FormulaEvaluator context) {
    this.function.evaluate(context);
    return this.next;
  }

  public final short getTypeCode() {
    return this.function.getTypeCode();
  }

  public final int getSize() {
    return this.function.getSize();
  }

  public final int getDepth() {
    return this.function.getDepth();
  }

  public final int hashCode() {
    return super.hashCode() * 31 + this.function.getCode();
  }

  public final void write(FormulaPrinter printer) {
    printer.pos = this.function.writeCall(printer, this.function.minArgs, printer.pos);
  }

  /**
   * Only the kind and the function code are emitted here, with no argument-count byte as in the
   * variable-count node.
   */
  public final void emit(Emitter emitter) {
    emitter.writeKind((short)this.kind);
    emitter.writeInt(this.function.getCode());
  }
}
