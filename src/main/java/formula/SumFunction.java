/*
 * Evaluates the SUM function directly on the evaluator's stack. The arguments occupy argCount
 * stack entries linked from the first. evaluate walks them and adds numbers from plain values,
 * single cells, ranges, range lists, sheet spans and matrices. It writes the total or an error
 * into the first argument's entry, which becomes the new stack top. sumRange reads a rectangle
 * straight from a sheet's row lists, and emit serializes the call.
 */
package formula;

import app.model.Cell;
import app.model.CellMatrix;
import com.mirafen.CellRange;
import com.mirafen.CellRange2;
import com.mirafen.CellSlotList;
import com.mirafen.GraphicObject;
import com.mirafen.RangeList;
import com.mirafen.Sheet;

public class SumFunction extends ArgFunctionNode {
    public SumFunction(int kind, int arity) {
        super(FunctionBase.table[4], kind, (short) 34, arity);
    }

    public final Node2 copy(CellRange cellRange) {
        return new SumFunction(this.argCount, this.arity);
    }

    public final Node2 evaluate(FormulaEvaluator evaluator) {
        // errorCode is cleared first because sumRange records an error only while it is still
        // zero.
        evaluator.errorCode = (short) 0;
        double d = 0.0d;
        int remaining = this.argCount;
        // With stackTop.flags 10 and 3 arguments, the walk starts at stack[8], and that entry also
        // receives the result.
        CellValue argument = evaluator.stackTop = evaluator.stack[(evaluator.stackTop.flags - remaining) + 1];
        // leaving this loop early keeps remaining above zero and reports evaluator.error
        scan:
        while (remaining > 0) {
            switch (argument.type) {
                case 1:
                    d += argument.number;
                    break;
                case 5: {
                    // A single-cell reference needs a sheet; without one the sum stops with error
                    // 4.
                    Sheet sheet = argument.provider;
                    if (sheet == null) {
                        evaluator.errorCode = 4;
                        break scan;
                    }
                    GraphicObject cell = sheet.getCell(argument.getFirstRow(), argument.getFirstCol());
                    if (cell != null) {
                        if (cell.type == 1) {
                            d += cell.number;
                            break;
                        }
                        if (cell.type == 4) {
                            evaluator.errorCode = cell.getErrorCode();
                            break scan;
                        }
                        // A type-3 cell is summed only while evaluator.sheet.suspended is set;
                        // other types add nothing.
                        if (evaluator.sheet.suspended && cell.type == 3) {
                            d += cell.number;
                        }
                    }
                    break;
                }
                case 6: {
                    Sheet sheet = argument.provider;
                    if (sheet == null) {
                        evaluator.errorCode = 4;
                        break scan;
                    }
                    // sumRange records only the first error but keeps summing, so the check
                    // follows the call.
                    d += sumRange(evaluator, sheet, argument.getFirstRow(), argument.getFirstCol(), argument.getLastRow(), argument.getLastCol());
                    if (evaluator.errorCode != 0) {
                        break scan;
                    }
                    break;
                }
                case 7: {
                    RangeList rangeList = argument.reference;
                    // Every area is summed before the error is checked, so an error in the first
                    // area still lets later areas run.
                    for (int index = 0; index < rangeList.size(); index++) {
                        CellRange2 cellRange2 = rangeList.get(index);
                        d += sumRange(evaluator, rangeList.sheet, cellRange2.row1, cellRange2.col1, cellRange2.row2, cellRange2.col2);
                    }
                    if (evaluator.errorCode != 0) {
                        break scan;
                    }
                    break;
                }
                case 8:
                    // The same rectangle is summed on each sheet from firstSheet to lastSheet
                    // inclusive.
                    for (int sheetIndex = argument.firstSheet; sheetIndex <= argument.lastSheet; sheetIndex++) {
                        d += sumRange(evaluator, argument.sheet.getSheet(sheetIndex), argument.getFirstRow(), argument.getFirstCol(), argument.getLastRow(), argument.getLastCol());
                    }
                    if (evaluator.errorCode != 0) {
                        break scan;
                    }
                    break;
                case 9: {
                    CellMatrix cellMatrix = argument.grid;
                    int rows = cellMatrix.getRows();
                    int cols = cellMatrix.getCols();
                    for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                        Cell[] row = cellMatrix.getRow(rowIndex);
                        for (int colIndex = 0; colIndex < cols; colIndex++) {
                            Cell cell = row[colIndex];
                            if (cell.type == 1) {
                                d += cell.number;
                            } else if (cell.type == 4) {
                                evaluator.errorCode = cell.getErrorCode();
                                break scan;
                            }
                        }
                    }
                    break;
                }
                // Anything else is converted by calculate. On failure the error is the value's own
                // code if it holds an error, else 3.
                default:
                    if (argument.calculate(evaluator)) {
                        d += argument.number;
                        break;
                    }
                    evaluator.errorCode = argument.type != 4 ? (short) 3 : argument.getErrorCode();
                    break scan;
            }
            if (--remaining == 0) {
                break;
            }
            argument = argument.linked;
        }
        // An early exit leaves remaining above zero: the error goes into the first entry, and
        // compareAt receives the count of arguments from the failing one onward.
        if (remaining > 0) {
            evaluator.stackTop.setError(evaluator.errorCode);
            evaluator.compareAt(remaining);
        } else {
            CellValue result = evaluator.stackTop;
            result.type = 1;
            result.number = d;
        }
        return this.next;
    }

    private double sumRange(FormulaEvaluator evaluator, Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        double d = 0.0d;
        int row = firstRow;
        // Rows beyond the sheet's last stored row are dropped: lastRow 1000 on a sheet with count
        // 50 becomes 49.
        if (lastRow > sheet.count - 1) {
            lastRow = sheet.count - 1;
        }
        CellSlotList[] slots = sheet.columns;
        // With more than one column, each row is scanned from the lower of its last slot and
        // lastCol back down to firstCol; a row list with count 3 and lastCol 10 starts at column
        // 2.
        if (lastCol > firstCol) {
            while (row <= lastRow) {
                // Missing row lists and empty slots are skipped.
                CellSlotList cellSlotList = slots[row];
                row++;
                if (cellSlotList != null) {
                    int col = cellSlotList.count - 1;
                    if (col > lastCol) {
                        col = lastCol;
                    }
                    GraphicObject[] cells = cellSlotList.cells;
                    while (col >= firstCol) {
                        GraphicObject cell = cells[col];
                        col--;
                        if (cell != null) {
                            if (cell.type == 1) {
                                d += cell.number;
                            } else if (cell.type == 4 && evaluator.errorCode == 0) {
                                evaluator.errorCode = cell.getErrorCode();
                            } else if (evaluator.sheet.suspended && cell.type == 3) {
                                d += cell.number;
                            }
                        }
                    }
                }
            }
        } else {
            while (row <= lastRow) {
                CellSlotList cellSlotList = slots[row];
                row++;
                // On the single-column path, the column is read only if the row list reaches it.
                if (cellSlotList != null && firstCol <= cellSlotList.count - 1) {
                    GraphicObject cell = cellSlotList.cells[firstCol];
                    if (cell != null) {
                        if (cell.type == 1) {
                            d += cell.number;
                        } else if (cell.type == 4 && evaluator.errorCode == 0) {
                            evaluator.errorCode = cell.getErrorCode();
                        } else if (evaluator.sheet.suspended && cell.type == 3) {
                            d += cell.number;
                        }
                    }
                }
            }
        }
        return d;
    }

    public final void emit(Emitter emitter) {
        emitter.writeKind((short) this.kind);
        emitter.writeByte(this.argCount);
        // Function number 4, the same index used for table in the constructor.
        emitter.writeInt(4);
    }
}
