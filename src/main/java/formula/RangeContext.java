/*
 * Holds the state for walking one parsed formula: the workbook, the sheet, the formula, the
 * current node, and the base row and column. init starts at the formula's head node, or at null
 * when there is no formula.
 */
package formula;

import com.mirafen.Sheet;
import com.mirafen.Workbook;

class RangeContext extends BaseToken {
  Workbook jxSheet;
  Sheet sheetModel;
  ParsedFormula ref;
  Node2 node;
  int firstRow;
  int firstCol;

  final void init(Workbook jxSheet, Sheet sheetModel, ParsedFormula ref, int row, int col) {
    this.jxSheet = jxSheet;
    this.sheetModel = sheetModel;
    this.ref = ref;
    this.node = ref == null ? null : ref.head;
    this.firstRow = row;
    this.firstCol = col;
  }
}
