/*
 * Multi-way branch token. evaluate pops an operand, and when it reads as an integer from 1 to
 * items.length, the walk continues at that item. Otherwise it continues at target. copy shares the
 * item nodes with the source, and ParsedFormula's copy later calls replaceNext so the items point
 * at the copied nodes.
 */
package formula;

import com.mirafen.CellRange;

public class ArrayToken extends ParenthesizedOperand {
   public Node2[] items;

   @Override
   public final Node2 copy(CellRange range) {
      ArrayToken result = new ArrayToken();
      result.target = target;
      int length = items.length;
      result.items = new Node2[length];
      // Only references are copied here; replaceNext repoints them once the new chain is built.
      for (int i = 0; i < length; i++)
         result.items[i] = items[i];
      return result;
   }

   @Override
   public final Node2 evaluate(FormulaEvaluator evaluator) {
      CellValue operand = evaluator.popOperand();
      if (operand.evaluateAsInt(evaluator)) {
         // The index is 1-based: with three items, 2 selects items[1], while 0 or 4 falls through
         // to target.
         int i = (int) operand.number;
         if (i > 0 && i <= items.length)
            return items[i - 1];
         operand.setError((short) 3);
      }
      evaluator.stackTop = evaluator.stackTop.linked;
      return target;
   }

   @Override
   public final void replaceNext(Node2 oldNode, Node2 newNode) {
      super.replaceNext(oldNode, newNode);
      if (items != null) {
         int length = items.length;
         // Scans from the last item down to the first and replaces every matching slot.
         while (true) {
            int i = length;
            length = i - 1;
            if (i <= 0)
               return;
            if (items[length] == oldNode)
               items[length] = newNode;
         }
      }
   }

   @Override
   public final void emit(Emitter emitter) {
      emitter.writeKind((short) kind);
      emitter.writeByte(4);
      int length = items.length;
      emitter.writeInt(length);
      for (int i = 0; i < length; i++)
         emitter.emitChild(items[i], (i + 1) * 2);
      emitter.emitChild(target, (length - 1) * 2);
   }
}
