/*
 * Formula stored as a singly linked chain of tokens from head. Bit 1 of flags marks it merged and
 * bit 4 shared, and RecalcState uses 0x80 to mark names to follow. Equality and hashCode depend on
 * the tokens, so RecalcEngine can intern equal formulas in its internTable. Copying for a range
 * returns this same object unless a token must change; in that case a duplicate is built and
 * passed to the engine. drawTo moves the anchor RefToken while keeping the intern table
 * consistent.
 */
package formula;

import app.model.CellBase;
import app.model.StatefulNode;
import com.mirafen.CellPainter;
import com.mirafen.CellRange;
import com.mirafen.SheetOperations;

public class ParsedFormula extends StatefulNode
   implements CellPainter {
   public Node2 head;
   public short flags;

   // Returns this formula itself unless one of its tokens has to change for the target range.
   @Override
   public final CellPainter copy(CellRange range) {
      // No target workbook, so no token can need rebinding.
      if (range.startSheet == null)
         return this;
      // Within one sheet, the formula is shared unless some token reports isVolatile; across
      // sheets it is always duplicated.
      if (!range.spansSheets()) {
         Node2 node = head;
         while (!node.isVolatile(range))
            if ((node = node.next) == null)
               return this;
      }
      return ((RecalcEngine) range.startSheet.getOps()).internFormula(duplicate(range));
   }

   final ParsedFormula duplicate(CellRange range) {
      ParsedFormula result = new ParsedFormula();
      result.copy(this, range);
      return result;
   }

   private final void copy(ParsedFormula source, CellRange range) {
      Node2 node = source.head;
      head = node.copy(range);
      Node2 last = head;
      while ((node = node.next) != null) {
         Node2 copied = node.copy(range);
         // Only copies already linked into the new chain are scanned. A token that refers to a
         // later token, such as an ArrayToken item, is repointed when that later token is copied.
         for (Node2 cur = head; cur != null; cur = cur.next)
            cur.replaceNext(node, copied);
         last.next = copied;
         last = copied;
      }
      // Only the merged bit carries over into the new formula's flags.
      setDirtyFlag(source.isMerged());
   }

   final boolean sameTokens(ParsedFormula other) {
      // Formulas with different flags never compare equal, even when their tokens match.
      if (flags != other.flags)
         return false;
      Node2 node = other.head;
      for (Node2 cur = head; cur != null; cur = cur.next) {
         if (node == null || !cur.isEqual(node))
            return false;
         node = node.next;
      }
      // Both chains must end together, so a prefix of the other chain is not equal.
      return (node == null) ? true : false;
   }

   @Override
   public final boolean isEqual(CellBase other) {
      return sameTokens((ParsedFormula) other);
   }

   // The engine interns formulas in a Hashtable, which compares by equals.
   @Override
   public final boolean equals(Object other) {
      return other instanceof ParsedFormula && sameTokens((ParsedFormula) other);
   }

   @Override
   public final int getLeft() {
      return head.getIndex();
   }

   @Override
   public final int getTop() {
      return head.getIndexValue();
   }

   @Override
   public final int getRight() {
      return head.getRowIndex();
   }

   @Override
   public final int getBottom() {
      return head.getRowIndexValue();
   }

   @Override
   public final boolean isShared() {
      return (flags & 4) != 0;
   }

   @Override
   public final int hashCode() {
      Node2 node = head;
      int hashCode = node.hashCode();
      // Folds token hashes with a factor of 31; flags are left out, which stays consistent with
      // equality because equal formulas have equal flags.
      while ((node = node.next) != null)
         hashCode = 31 * hashCode + node.hashCode();
      return hashCode;
   }

   public final boolean isMerged() {
      return (flags & 1) != 0;
   }

   public final boolean isHidden() {
      // Kind 1 at the head marks a hidden formula, whose head is a RefToken naming the anchor
      // cell.
      return head.kind == 1;
   }

   private final void setDirtyFlag(boolean merged) {
      flags &= 0xfffe;
      if (merged)
         flags |= 1;
   }

   @Override
   public final void drawTo(SheetOperations sheetOps, int row, int col, int rowEnd, int colEnd) {
      RefToken ref = (RefToken) head;
      RecalcEngine engine = (RecalcEngine) sheetOps;
      // The entry is removed before the RefToken changes, because the table keys on hashCode and
      // equality, which follow the tokens; it is put back only if it was present.
      int wasPresent = engine.internTable.remove(this) != null ? 1 : 0;
      ref.row = row;
      ref.col = (short) col;
      ref.rowEnd = rowEnd;
      ref.colEnd = (short) colEnd;
      if (wasPresent != 0)
         engine.internTable.put(this, this);
   }

   @Override
   public final void flush() {
      if (isDirty()) {
         // Tokens are finished only while the formula is dirty; CellRefToken, for example,
         // revalidates its name.
         revalidate();
         for (Node2 node = head; node != null; node = node.next)
            node.finish();
      }
   }

   @Override
   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      // Hidden formulas are wrapped in braces and others in brackets, with the kind names
      // separated by commas.
      buffer.append(isHidden() ? '{' : '[');
      for (Node2 node = head; node != null; node = node.next) {
         if (node != head)
            buffer.append(',');
         buffer.append(BaseToken.kindName((short) node.kind));
      }
      buffer.append(isHidden() ? '}' : ']');
      return buffer.toString();
   }
}
