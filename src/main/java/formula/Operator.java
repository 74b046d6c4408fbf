/*
 * Defines the formula operators as a static linked list, each entry holding its symbol, a numeric
 * code, a precedence and flags for prefix, postfix or reference use. The static block builds the
 * list once, and emit uses it when printing a formula. Printing works on the printer's stack of
 * text buffers.
 */
package formula;

import app.model.CellBase;
import app.model.TextBuffer;

public class Operator extends BaseToken {
  char[] chars;

  Operator next;

  public short code;

  byte precedence;

  boolean prefix;

  boolean postfix;

  boolean reference;

  static Operator head;

  /**
   * Each new operator is pushed onto head, so searches see the most recently made one first.
   */
  private Operator(String str, short t, int p) {
    chars = str.toCharArray();
    code = t;
    precedence = (byte) p;
    next = head;
    head = this;
  }

  /**
   * Returns null when no operator has the code.
   */
  public static final Operator find(short t) {
    Operator op = head;
    while (op.code != t) {
      op = op.next;
      if (op == null) {
        break;
      }
    }
    return op;
  }

  public final int getArity() {
    return prefix || postfix ? 1 : 2;
  }

  /**
   * Postfix symbols are appended to the top buffer. Other symbols are inserted into the top
   * buffer. For binary operators that buffer is then appended to the one below, and the stack
   * shrinks by one.
   */
  public static final void emit(short t, FormulaPrinter ctx) {
    Operator op = find(t);
    TextBuffer buf = ctx.args[ctx.pos];
    if (op.postfix) {
      buf.append(op.chars, 0, op.chars.length);
      return;
    }
    buf.insertChars(op.chars, 0, op.chars.length, 0, 0);
    if (!op.prefix) {
      ctx.args[--ctx.pos].append(buf);
    }
  }

  static {
    // The union symbol is the argument separator from configuration.
    new Operator(CellBase.getConfig().argSeparatorText, (short) 16, 2).reference = true;
    new Operator(" ", (short) 15, 1).reference = true;
    new Operator(":", (short) 17, 0).reference = true;
    new Operator("%", (short) 20, 4).postfix = true;
    new Operator("+", (short) 18, 3).prefix = true;
    new Operator("-", (short) 19, 3).prefix = true;
    new Operator("+", (short) 3, 7);
    new Operator("-", (short) 4, 7);
    new Operator("*", (short) 5, 6);
    new Operator("/", (short) 6, 6);
    new Operator("^", (short) 7, 5);
    new Operator("&", (short) 8, 8);
    new Operator("=", (short) 11, 9);
    // The list is searched from the last one made, so the two-character operators come after
    // the one-character ones they begin with.
    new Operator("<", (short) 9, 9);
    new Operator(">", (short) 13, 9);
    new Operator("<>", (short) 14, 9);
    new Operator("<=", (short) 10, 9);
    new Operator(">=", (short) 12, 9);
  }
}
