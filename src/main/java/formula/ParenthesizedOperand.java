/*
 * Node for a bracketed operand: evaluation passes straight to target. replaceNext keeps target in
 * step with node swaps, and emit writes the kind, the byte 8, then target as a child.
 */
package formula;

import com.mirafen.CellRange;

public class ParenthesizedOperand extends Node2
{
    public Node2 target;

    public ParenthesizedOperand()
    {
        super((short)25,0);
    }

   public Node2 copy(CellRange range)
   {
      ParenthesizedOperand v = new ParenthesizedOperand();
      // The copy shares the same target node.
      v.target = target;
      return v;
   }

   public Node2 evaluate(FormulaEvaluator evaluator)
   {
      return target;
   }
   
   public void replaceNext(Node2 oldNode,Node2 newNode)
   {
     super.replaceNext(oldNode,newNode);
     if (target == oldNode) target=newNode;
   }

    public void emit(Emitter emitter)
    {
      emitter.writeKind((short)kind);
      emitter.writeByte(8);
      emitter.emitChild(target,-1);
    }

}
