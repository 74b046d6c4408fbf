/*
 * Sheet object that holds one cell's parsed formula and position. Copying for a range creates a
 * new cell on range.start and copies the formula through ParsedFormula's copy. The exception is a
 * non-anchor cell of a hidden formula, which takes the formula of the anchor cell named by the
 * head RefToken. The next field links cells into the order that RecalcState builds during
 * recalculation.
 */
package formula;

import app.model.Cell;
import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.TextBuffer;
import com.mirafen.CellException;
import com.mirafen.CellPainter;
import com.mirafen.CellRange;
import com.mirafen.ExpressionHost;
import com.mirafen.GraphicObject;
import com.mirafen.Sheet;

public class FormulaCell extends GraphicObject
   implements ExpressionHost {
   int row;
   short col;
   ParsedFormula formula;
   FormulaCell next;
   static StringBuffer buffer = new StringBuffer();
   static TextBuffer scratch = new TextBuffer();

   FormulaCell(Sheet owner) {
      super(owner);
      // RecalcState treats an object as a formula cell only when 0x1000 is set and 0x2000 is
      // clear.
      flags |= 0x1000;
   }

   FormulaCell(Sheet owner, int rowIndex, int colIndex) {
      super(owner);
      flags |= 0x1000;
      row = rowIndex;
      col = (short) colIndex;
   }

   @Override
   public final CellBase evaluate(DateTimeVariant context) throws CellException {
      CellRange range = (CellRange) context;
      FormulaCell result = new FormulaCell(range.start);
      result.copy(this, range);
      return result;
   }

   private final void copy(FormulaCell source, CellRange range) throws CellException {
      super.copyState(source, range);
      row = source.row;
      col = source.col;
      ParsedFormula sourceFormula = source.formula;
      if (sourceFormula.isHidden()) {
         RefToken ref = (RefToken) sourceFormula.head;
         // Only the cell at the RefToken's position copies the hidden formula itself; any other
         // cell reads the formula held by the cell at that anchor position on this sheet.
         if (row != ref.row || col != ref.col) {
            formula = (ParsedFormula) sheet.getCell(ref.row, ref.col).getExpression();
            return;
         }
      }
      // ParsedFormula's copy may return the same instance when no token changes for the range.
      formula = (ParsedFormula) sourceFormula.copy(range);
   }

   @Override
   public final void copy(CellBase other, DateTimeVariant context) throws CellException {
      copy((FormulaCell) other, (CellRange) context);
   }

   @Override
   public final int getRow() {
      return col;
   }

   @Override
   public final CellPainter getExpression() {
      return formula;
   }

   @Override
   public final int getCol() {
      return row;
   }

   @Override
   public final Sheet getCell() {
      return sheet;
   }

   @Override
   public final boolean isVisible() {
      return formula.isShared();
   }

   @Override
   public final void setShape(CellPainter expression) {
      formula = (ParsedFormula) expression;
   }

   @Override
   public final void setOffset(int rowIndex, int colIndex) {
      row = rowIndex;
      col = (short) colIndex;
   }

   final void applyValue(Cell cell) {
      if (flags == 1 && cell.type == 1)
         number = cell.number;
      else
         copyFrom(cell);
   }

   @Override
   public final CellPainter swapExpression(CellPainter expression) {
      // Returns the replaced formula so the caller can put it back.
      ParsedFormula old = formula;
      formula = (ParsedFormula) expression;
      return old;
   }
}
