/*
 * A formula-tree node that calls a function with an argument count recorded in the node.
 * Evaluation hands that count to the shared FunctionBase and then continues at the next node in
 * the chain. Printing, hashing and emitting all combine the function with the same count.
 */
package formula;

import com.mirafen.CellRange;

public class ArgFunctionNode extends Node2 {
  public byte argCount;
  public FunctionBase function;

  public ArgFunctionNode(FunctionBase function, int argCount, short kind, int type) {
    super(kind, type);
    this.function = function;
    // The count is narrowed to a byte, so a count above 127 would be stored as a negative value.
    this.argCount = (byte)argCount;
  }

  public Node2 copy(CellRange targetRange) {
    return new ArgFunctionNode(this.function, this.argCount, (short)this.kind, this.arity);
  }

  public final boolean isEqual(Node2 node) {
    if (!super.isEqual(node)) {
      return false;
    } else {
      ArgFunctionNode other = (ArgFunctionNode)node;
      return this.function == other.function && this.argCount == other.argCount;
    }
  }

  public Node2 evaluate(FormulaEvaluator context) {
    this.function.evaluate(context, this.argCount);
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
    return (super.hashCode() * 31 + this.function.getCode()) * 31 + this.argCount;
  }

  public final void write(FormulaPrinter printer) {
    printer.pos = this.function.writeCall(printer, this.argCount, printer.pos);
  }

  public void emit(Emitter emitter) {
    short functionCode = this.function.getCode();
    if (!emitter.isVersion3) {
      switch(functionCode) {
        // In the non-version-3 format, function code 70 called with more than one argument sets
        // the emitter's flag before the record is written.
        case 70:
          if (this.argCount > 1) {
            emitter.flagged = true;
          }
      }
    }

    emitter.writeKind((short)this.kind);
    emitter.writeByte(this.argCount);
    emitter.writeInt(functionCode);
  }
}
