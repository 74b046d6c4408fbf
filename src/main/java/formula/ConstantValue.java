/*
 * Wraps one literal value (a number, a string kept as chars, or another cell type kept as a
 * number) as a formula node. The node kind comes from the source cell's type. evaluate puts the
 * value in the evaluator's next stack slot. write prints it as formula text, quoting strings. emit
 * writes a kind code followed by a compact payload, and isEqual and hashCode compare by type and
 * value so matching constants can be recognised.
 */
package formula;

import app.model.Cell;
import app.model.TextBuffer;
import com.mirafen.CellRange;

public class ConstantValue extends Node2
{
   public double number;
   public char chars[];
   public byte type;

   public ConstantValue(Cell cell,int arity)
   {
      // token code by value type: number, string, boolean, error, other
      super( (short)(cell.type==1?31:
                    cell.type==2?23:
                    cell.type==3?29:
                    cell.type==4?28:22),arity);
      // The cell type is kept as a byte so that evaluate, write, isEqual and emit can tell strings
      // (type 2) apart from the number-backed types.
      type=(byte)cell.type;
      // A string keeps a char copy of its text and leaves number at 0; every other type keeps only
      // number and leaves chars null.
      if (type==2) chars = cell.text.toString().toCharArray();
      else number =cell.number;
   }

   /**
    * copy uses this constructor, which leaves number, chars and type at their defaults for the
    * caller to fill in.
    */
   public ConstantValue(short kind,int arity)
   {
      super(kind,arity);
   }

   public final Node2 copy(CellRange range)
   {
      ConstantValue v = new ConstantValue((short)kind,arity);
      v.number=number;
      // The copy shares the same chars array instead of cloning it, so neither node may change the
      // array in place.
      v.chars=chars;
      v.type=type;
      return v;
   }

   public final boolean isEqual(Node2 other)
   {
      if (! super.isEqual(other)) return false;
      ConstantValue c = (ConstantValue)other;
      if (type != c.type) return false;
      // Strings are compared by length and then char by char from the end. Other types use double
      // ==, so a NaN constant never equals another NaN.
      if (type == 2)
      {
         if (chars.length != c.chars.length) return false;
         int index = chars.length;
         while (--index>=0)
         {
            if (chars[index] != c.chars[index]) return false;
         }
      }
      else
      {
         if (number != c.number) return false;
      }
      return true;
   }

   public final Node2 evaluate(FormulaEvaluator evaluator)
   {
      // stackTop moves to its linked CellValue and that slot is filled, so each constant takes the
      // next pre-linked stack entry. Returning next lets evaluation go on with the following node.
      CellValue v = evaluator.stackTop = evaluator.stackTop.linked;
      v.type = type;
      if (type != 2) v.number=number;
      else  v.textBuffer(chars.length).append(chars, 0, chars.length);
      return next;
   }

   public final int hashCode()
   {
      int hash = super.hashCode();
      if (type==2)
      {
         int index = chars.length;
         while (--index >=0)
         {
            hash = hash * 31 + chars[index];
         }
      }
      else hash = hash * 31 + (int)number;
      return hash;
   }

   public final void write(FormulaPrinter printer)
   {
      Cell cell = printer.value;
      if (type != 2)
      {
         cell.type=type;
         cell.number = number;
      }
      else cell.textBuffer(chars.length).append(chars, 0, chars.length);
      boolean quoted =cell.type == 2;
      // The pre-increment makes the constant's text go into the next argument buffer of the
      // printer.
      TextBuffer sb = printer.args[++printer.pos];
      if (quoted)
      {
         sb.append('\"');
         for (int i=0; i < cell.text.length; i++)
         {
            char c = cell.text.chars[i];
            // Each embedded quote is doubled, so the text a"b prints as "a""b".
            if (c=='\"') sb.append('\"');
            sb.append(c);
         }
         sb.append('\"');
      }
      else
      {
         cell.format(sb,printer.row);
      }
   }

   public final void emit(Emitter emitter)
   {
      // Kinds with no case here, such as 22, write nothing after this switch.
      switch((short)kind)
      {
         case 23:
         emitter.writeKind((short) 23);
         emitter.writeChars(chars, false);
         break;
         case 29:
            emitter.writeKind((short) 29);
            // Any nonzero number is written as 1, so a boolean always takes one byte of 0 or 1.
            emitter.writeByte(number==0.0?0:1);
            break;
         case 31:
            // The 16-bit mask keeps the short kind 30 for whole numbers from 0 to 65535. 5.0 gives
            // 30 with 5. 70000 masks to 4464, 2.5 cuts to 2 and -1 masks to 65535; none of these
            // equals the original, so all three fall back to kind 31 with the full double.
            int n = ((int)number) & 0xffff;
            if (n == number)
            {
               emitter.writeKind((short) 30);
               emitter.writeInt(n);
            }
            else
            {
               emitter.writeKind((short) 31);
               emitter.writeDouble(number);
            }
            break;
         case 28:
            emitter.writeKind((short) 28);
            // An error constant holds its code in number; Cell.errorCode turns that into the byte
            // that is written.
            emitter.writeByte(Cell.errorCode((short)(int)number));
            break;
      }
   }
}
