/*
 * Token that names a workbook defined name. Evaluation runs the name's parsed formula on the
 * evaluator and uses the name's mark to stop a name that reaches itself. It pushes error 5 when
 * the name has no formula or is already being evaluated. When range.isSheetUnused() holds, copying
 * rebinds the token to the same-named definition in range.startSheet, and isVolatile reports that
 * same condition so ParsedFormula duplicates the formula. skip hands the name to RecalcState so
 * recalculation can follow it.
 */
package formula;

import com.mirafen.CellException;
import com.mirafen.CellRange;
import com.mirafen.DefinedName;

public class CellRefToken extends Node2 {
   public DefinedName name;

   public CellRefToken(DefinedName ref, short kind, int arity) {
      super(kind, arity);
      name = ref;
   }

   @Override
   public final Node2 copy(CellRange range) {
      return new CellRefToken(copy(name, range), (short) kind, arity);
   }

   /**
    * Returns ref unchanged unless the range condition holds; otherwise a lookup by name text finds
    * or creates the target definition.
    */
   final static DefinedName copy(DefinedName ref, CellRange range) {
      if (range.isSheetUnused()) {
         String text = ref.getName();
         com.mirafen.Workbook book = range.startSheet;
         DefinedName found = book.getNamedDefinition(text);
         if (found == null)
            try {
               // A CellException is rethrown unchecked, so no token is built with an unbound name.
               book.defineNameFormula(0, 0, text, null, 256);
               found = book.getNamedDefinition(text);
               // A newly created name receives a copy of the source name's formula, adjusted for
               // the same range.
               if (ref.formula != null)
                  found.formula = ref.formula.copy(range);
            } catch (CellException e) {
               throw new IllegalStateException(e);
            }
         ref = found;
      }
      return ref;
   }

   @Override
   public final boolean isEqual(Node2 other) {
      if (!super.isEqual(other))
         return false;
      CellRefToken token = (CellRefToken) other;
      return (name == token.name) ? true : false;
   }

   @Override
   public final Node2 evaluate(FormulaEvaluator evaluator) {
      DefinedName definedName = name;
      ParsedFormula formula = (ParsedFormula) definedName.formula;
      // The mark is cleared in finally, so an exception during evaluation does not leave the name
      // blocked.
      if (formula != null && !definedName.isMarked()) {
         definedName.setMarked(true);
         try {
            evaluator.evaluateParsed(formula);
         } finally {
            definedName.setMarked(false);
         }
      } else
         evaluator.pushError((short) 5);
      // Only when bits 0x60 of kind equal exactly 0x40 is the top stack value resolved further.
      if ((kind & 0x60) == 64)
         evaluator.stackTop.resolveState(evaluator);
      return next;
   }

   @Override
   public final short getTypeCode() {
      return 256;
   }

   @Override
   public final int hashCode() {
      return super.hashCode() * 31 + name.hashCode();
   }

   @Override
   public final void skip(RecalcState state) {
      state.copy(name);
   }

   @Override
   public final boolean isVolatile(CellRange range) {
      return range.isSheetUnused();
   }

   @Override
   public final void finish() {
      name.revalidate();
   }

   @Override
   public final void write(FormulaPrinter printer) {
      // Pushes the name text as a new operand in the printer's next buffer.
      printer.args[++printer.pos].append(name.getName());
   }

   @Override
   public final void emit(Emitter emitter) {
      emitter.writeKind((short) kind);
      // Writes the status plus 1, then a zero word.
      emitter.writeInt(name.getStatus() + 1);
      emitter.writeInt(0);
      if (!emitter.legacyFormat)
         emitter.writeOpcode(10);
   }
}
