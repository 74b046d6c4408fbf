/*
 * Renders a token chain to text using a stack of TextBuffers in args, where pos indexes the top
 * operand. Each token's write reads and pushes buffers. The top buffer is then wrapped in as many
 * parentheses as the low five bits of the token's arity give. The final top buffer is the formula
 * text.
 */
package formula;

import app.model.Cell;
import app.model.TextBuffer;
import sheet.format.FormatDefaults;

public class FormulaPrinter extends RangeContext {
   public TextBuffer[] args;
   public RecalcEngine ctx;
   public int pos;
   public int row;
   public char listSep;
   public char colSep;
   public char arraySep;
   public Cell value;
   FormulaPrinter parent;

   FormulaPrinter(RecalcEngine engine, TextBuffer[] textBuffers) {
      ctx = engine;
      args = textBuffers;
      value = new Cell();
      value.clear();
   }

   public final TextBuffer print(int start, int flags) {
      row = flags;
      FormatDefaults defaults = FormatDefaults.getInstance();
      // A nonzero low byte of flags selects the locale separators from FormatDefaults; otherwise
      // commas and a semicolon are used.
      if ((flags & 0xff) != 0) {
         listSep = defaults.listSeparator;
         colSep = defaults.rowSeparator;
         arraySep = defaults.arraySeparator;
      } else {
         colSep = ',';
         listSep = ',';
         arraySep = ';';
      }
      pos = start;
      Node2 node = this.node;
      do {
         // The slot above the top is emptied, so a token that pushes starts from an empty buffer.
         args[pos + 1].reset();
         node.write(this);
         for (int parens = node.arity & 0x1f; parens > 0; parens--) {
            TextBuffer buffer = args[pos];
            buffer.insertRepeated('(', 0, 1);
            buffer.append(')');
         }
      } while ((node = node.next) != null);
      return args[pos];
   }
}
