/*
 * Holds one compiled criterion: either a comparison operator with an expected value, or a formula
 * evaluated per row. compile turns a cell's number or text into the operator and the value. The
 * matches methods fetch a row's cell, or evaluate the formula, and compare the result with the
 * expected value. Operator -1 marks an unused cell, 0 to 5 index OPERATORS, and 6 marks a formula
 * criterion.
 */
package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.DateContext;
import com.mirafen.CellAccessor;
import com.mirafen.CellPainter;
import com.mirafen.Sheet;

final class CriteriaCell {
  short operator = -1;
  short column;
  Cell expected = new Cell();
  Cell cellValue = new Cell();
  BaseSpec criterionText = new BaseSpec();
  CellPainter formula = null;
  /**
   * Two-character operators come first so that "<=5" is not read as "<" followed by "=5".
   */
  static final String[] OPERATORS = new String[]{"<=", ">=", "<>", "<", "=", ">"};

  final void reset() {
    this.operator = -1;
    this.expected.clear();
    this.criterionText.position = this.criterionText.end = 0;
    this.formula = null;
  }

  final void setFromCell(Sheet sheet, Cell value, short col) {
    this.column = col;
    compile(sheet.book.getFormat(), value);
  }

  /**
   * The criterion of COUNTIF and SUMIF, read as a criteria cell is read.
   */
  final void compile(DateContext context, Cell value) {
    // Text with no operator prefix keeps 4, the equality test.
    this.operator = 4;
    this.formula = null;
    if (value.type == 1) {
      this.expected.type = 1;
      this.expected.number = value.number;
    } else {
      this.criterionText.setText(value.text);

      for(short op = 0; op < 6; ++op) {
        if (consumePrefix(OPERATORS[op])) {
          this.operator = op;
          break;
        }
      }

      // After the prefix is consumed, the rest is parsed as a value. If parsing fails, the rest is
      // kept as a literal string; so "<=10" becomes operator 0 with whatever value parseValue
      // reads from "10".
      if (!this.expected.parseValue(context, this.criterionText, null)) {
        this.expected.setString(new String(criterionText.chars, criterionText.position,
            criterionText.end - criterionText.position));
      }

    }
  }

  private final boolean consumePrefix(String op) {
    for (int i = 0; i < op.length(); i++) {
      if (criterionText.charAt(criterionText.position + i) != op.charAt(i)) {
        return false;
      }
    }
    criterionText.position += op.length();
    return true;
  }

  final boolean matches(short row, short col, Sheet sheet) {
    Cell fetchedValue;
    // A formula criterion is evaluated at the given row and column. A boolean result decides at
    // once, and only numbers or text go on to the comparison.
    if (this.operator == 6) {
      CellAccessor accessor = sheet.book.getOps().createObject(this.formula, sheet, row, col, true);
      if (accessor.isBoolean()) {
        return accessor.booleanValue();
      }

      if (!accessor.isNumeric() && !accessor.isText()) {
        return false;
      }

      accessor.setValue(this.cellValue);
      fetchedValue = this.cellValue;
    } else {
      // Ordinary criteria read the criterion's own column, not col, and an empty cell never
      // matches.
      fetchedValue = sheet.getCell(row, this.column);
      if (fetchedValue == null) {
        return false;
      }
    }

    return matches(fetchedValue, true);
  }

  /**
   * Whether value meets the criterion. COUNTIF and SUMIF pass the sheet's legacy mode; outside
   * it, "=" and "<>" match text against * and ? wildcards.
   */
  final boolean matches(Cell fetchedValue, boolean legacy) {
    Cell expectedValue = this.expected;
    if (!legacy && fetchedValue.type == 2 && expectedValue.type == 2 && (this.operator == 2 || this.operator == 4)) {
      int[] length = new int[1];
      boolean found = fetchedValue.text.matchFrom(0, expectedValue.text, 0, true, length) == 0 && length[0] == fetchedValue.text.length;
      return found == (this.operator == 4);
    }
    // Values of different types never match, and neither does an empty fetched value, so a number
    // never meets a text criterion.
    if (fetchedValue.type != 0 && (short)fetchedValue.type == (short)expectedValue.type) {
      int order = this.expected.compare(fetchedValue);
      switch(this.operator) {
        case 0:
          return order >= 0;
        case 1:
          return order <= 0;
        case 2:
          return order != 0;
        case 3:
          return order > 0;
        case 4:
        case 6:
          return order == 0;
        default:
          return order < 0;
      }
    } else {
      return false;
    }
  }
}
