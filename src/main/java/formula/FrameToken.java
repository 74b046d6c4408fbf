package formula;

import com.mirafen.CellRange;

/**
 * The IF jump. A true condition goes on into the first branch, a false one to target: the second
 * branch, or past the IF with the value false when there is none (shortForm). An error skips the
 * IF and stays its result.
 */
public class FrameToken extends ParenthesizedOperand {
  public boolean shortForm;

  public Node2 copy(CellRange range) {
    FrameToken frame = new FrameToken();
    frame.target = target;
    frame.shortForm = shortForm;
    return frame;
  }

  public Node2 evaluate(FormulaEvaluator evaluator) {
    CellValue cond = evaluator.stackTop;
    if (!cond.evaluateAsBoolean(evaluator)) {
      if (shortForm) {
        return target;
      }
      // The jump ending the first branch leads past the IF.
      Node2 node = this;
      while (node.next != target) {
        node = node.next;
      }
      return ((ParenthesizedOperand) node).target;
    }
    if (cond.number != 0.0) {
      evaluator.stackTop = cond.chained;
      return next;
    }
    if (shortForm) {
      return target;
    }
    evaluator.stackTop = cond.chained;
    return target;
  }

  public void emit(Emitter emitter) {
    emitter.writeKind((short) kind);
    emitter.writeByte(2);
    // The offset leads past the first branch and its jump: to target, or to the IF call (four
    // bytes before target) in the short form.
    emitter.emitChild(target, shortForm ? -4 : 0);
  }
}
