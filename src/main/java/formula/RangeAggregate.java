/*
 * Filters the rows of a source table by a criteria table and gathers statistics on one field of
 * the matching rows. The criteria range is stored through setResultRange and the table through
 * setSourceRange. buildCriteria then compiles the criteria grid, collectMatchingRows fills
 * matchedRows, and evaluate reads the chosen field of those rows into the count, sum, min, max and
 * product fields. Each range's first row holds headers, and criteria headers are matched to source
 * headers by name, ignoring case.
 */
package formula;

import app.model.Cell;

import app.model.TextBuffer;
import com.mirafen.CellException;
import com.mirafen.CellPainter;
import com.mirafen.CellRange2;
import com.mirafen.GraphicObject;
import com.mirafen.RangeList;
import com.mirafen.Sheet;

public class RangeAggregate {
  Sheet sourceSheet = null;
  Sheet resultSheet = null;
  Sheet criteriaSheet = null;
  String sourceSheetName = null;
  String resultSheetName = null;
  String criteriaSheetName = null;
  RangeList sourceRange = new RangeList();
  RangeList resultRange = new RangeList();
  RangeList criteriaRange = new RangeList();
  /**
   * Holds one row of compiled criteria for each data row of the criteria table, and each row ends
   * with a cell whose operator is -1.
   */
  CriteriaCell[][] criteriaCells = (CriteriaCell[][])null;
  CellRange2 sourceBounds = new CellRange2();
  CellRange2 resultBounds = new CellRange2();
  int rowCount = 0;
  int allocatedRows = 0;
  int allocatedCols = 0;
  int[] matchedRows = null;
  int matchedCapacity = 0;
  int matchCount;
  int[] scratchRows = null;
  int scratchCount = 0;
  int[] scratchIndexes = null;
  double count;
  double countNumeric;
  double countAll;
  double maxValue;
  double minValue;
  double sum;
  double sumOther;
  double sumSquares;
  double product;
  int targetRow;
  /**
   * Receives a copy of the field value in the first matched row, or is cleared when that cell is
   * empty.
   */
  app.model.Cell cellStats = new app.model.Cell();

  final void collectMatchingRows() {
    CellRange2 bounds = this.sourceRange.get(0);
    Sheet sheet = this.sourceRange.sheet;
    int beginRow = bounds.row1;
    int endRow = bounds.row2;
    int criteriaCol = bounds.col1;
    // The header row is excluded, so a source spanning rows 10 to 15 allows at most 5 matches. The
    // array is reallocated only when it must grow.
    int maxMatches = endRow - beginRow;
    matchCount = 0;
    if (maxMatches > matchedCapacity) {
      matchedRows = new int[maxMatches];
      matchedCapacity = maxMatches;
    }

    // a row matches when every criterion of at least one criteria row holds
    for (int row = beginRow + 1; row <= endRow; ++row) {
      boolean matches = false;
      // A criteria row with no criteria, where the sentinel sits at index 0, matches every source
      // row.
      for (int criteriaRow = 0; !matches && criteriaRow < rowCount; ++criteriaRow) {
        matches = true;
        CriteriaCell[] criteriaRowCells = criteriaCells[criteriaRow];

        for (int col = 0; matches && criteriaRowCells[col].operator != -1; ++col) {
          // criteriaCol serves only formula criteria, as their evaluation column; other criteria
          // read their own column.
          matches = criteriaRowCells[col].matches((short) row, (short) criteriaCol, sheet);
        }

        if (matches) {
          matchedRows[matchCount++] = row;
          break;
        }
      }
    }
  }

  private final void ensureCapacity(int desiredRows, int desiredCols) {
    // New rows are created at the wider of the requested and current widths, so only rows that
    // already existed need widening below.
    int effectiveCols = Math.max(desiredCols, allocatedCols);
    if (desiredRows > allocatedRows) {
      CriteriaCell[][] newGrid = new CriteriaCell[desiredRows][];
      if (allocatedRows > 0) {
        System.arraycopy(criteriaCells, 0, newGrid, 0, allocatedRows);
      }

      int row;
      for (row = allocatedRows; row < desiredRows; ++row) {
        CriteriaCell[] rowCells = new CriteriaCell[effectiveCols];
        newGrid[row] = rowCells;

        for (int col = 0; col < effectiveCols; ++col) {
          rowCells[col] = new CriteriaCell();
        }
      }

      criteriaCells = newGrid;
    }

    if (desiredCols > allocatedCols) {
      // allocatedRows still holds the old count here, which limits this loop to the rows copied
      // from the previous grid.
      for (int row = 0; row < allocatedRows; ++row) {
        CriteriaCell[] rowCells = new CriteriaCell[desiredCols];
        if (allocatedCols > 0) {
          System.arraycopy(criteriaCells[row], 0, rowCells, 0, allocatedCols);
        }

        for (int col = allocatedCols; col < desiredCols; ++col) {
          rowCells[col] = new CriteriaCell();
        }

        criteriaCells[row] = rowCells;
      }

      allocatedCols = desiredCols;
    }

    if (desiredRows > allocatedRows) {
      allocatedRows = desiredRows;
    }

  }

  /**
   * Scans the header row of the source range for a text cell equal to the given text, ignoring
   * case, and returns its absolute column or -1.
   */
  private final int findMatchingColumn(TextBuffer criteriaHeader, Sheet sheet, CellRange2 sourceRange) {
    int headerRow = sourceRange.row1;
    int endCol = sourceRange.col2;

    for (int col = sourceRange.col1; col <= endCol; ++col) {
      GraphicObject header = sheet.getCell(headerRow, col);
      if (header != null && header.type == 2
          && criteriaHeader.equalsIgnoreCase(header.text)) {
        return col;
      }
    }

    return -1;
  }

  final void evaluate(FormulaEvaluator context, CellValue result, Cell outputCell) {
    result.type = 1;
    result.number = 0.0D;
    this.count = 0.0D;
    this.countNumeric = 0.0D;
    this.countAll = 0.0D;
    this.maxValue = -Double.MAX_VALUE;
    this.minValue = Double.MAX_VALUE;
    this.sum = 0.0D;
    this.sumOther = 0.0D;
    this.sumSquares = 0.0D;
    this.product = 1.0D;
    CellRange2 sourceBounds = this.sourceRange.get(0);
    Sheet sourceSheet = this.sourceRange.sheet;
    int firstCol = sourceBounds.col1;
    int lastCol = sourceBounds.col2;
    if (outputCell == null) {
      // Without an output field, only the number of matched rows is reported.
      this.countNumeric = (double) this.matchCount;
      this.countAll = (double) this.matchCount;
    } else {
      if (outputCell.type != 1) {
        // A text field must name a source header; any other type, or an unknown name, gives error
        // 3.
        if (outputCell.type != 2 || (this.targetRow = this.findMatchingColumn(outputCell.text, sourceSheet, sourceBounds)) == -1) {
          result.setError((short) 3);
          return;
        }
      } else {
        // A numeric field is a one-based position in the source range. With source columns 3 to 6,
        // field 2 reads column 4, while 0 or 5 gives error 3.
        this.targetRow = (int) outputCell.number;
        if (this.targetRow < 1 || this.targetRow > lastCol - firstCol + 1) {
          result.setError((short) 3);
          return;
        }

        this.targetRow += firstCol - 1;
      }

      for (int i = 0; i < this.matchCount; ++i) {
        GraphicObject value = sourceSheet.getCell(this.matchedRows[i], this.targetRow);
        if (value != null) {
          if (i == 0) {
            cellStats.copyFrom(value);
          }

          double d;
          if (value.type == 1) {
            d = value.number;
            this.count += 1.0D;
            this.countNumeric += 1.0D;
            this.countAll += 1.0D;
            if (d > this.maxValue) {
              this.maxValue = d;
            }

            if (d < this.minValue) {
              this.minValue = d;
            }

            this.sum += d;
            this.sumOther += d;
            this.sumSquares += d * d;
            this.product *= d;
          } else if (value.type == 3) {
            this.countAll += 1.0D;
            d = value.booleanValue() ? 1.0D : 0.0D;
            if (d > this.maxValue) {
              this.maxValue = d;
            }

            if (d < this.minValue) {
              this.minValue = d;
            }

            if (context.sheet.suspended) {
              ++this.countNumeric;
            }

            this.sum += d;
            this.product *= d;
          } else if (value.type == 2) {
            this.countAll += 1.0D;
            if (this.maxValue < 0.0D) {
              this.maxValue = 0.0D;
            }

            if (this.minValue > 0.0D) {
              this.minValue = 0.0D;
            }

            if (context.sheet.suspended) {
              ++this.countNumeric;
            }

            this.product = 0.0D;
          } else if (value.type == 4) {
            this.countAll += 1.0D;
            if (result.type != 4) {
              result.setError(value.getErrorCode());
            }
          }
        } else if (i == 0) {
          cellStats.clear();
        }
      }

    }
  }

  public final void setResultRange(RangeList resultRange) {
    this.resultSheet = resultRange.sheet;
    this.resultSheetName = "";
    this.resultRange.copy(resultRange);
  }

  public final void setSourceRange(RangeList sourceRange) {
    this.sourceSheet = sourceRange.sheet;
    this.sourceSheetName = "";
    this.sourceRange.copy(sourceRange);
  }

  final void buildCriteria() throws CellException {
    CellRange2 bounds = this.resultRange.get(0);
    CellRange2 sourceBounds = this.sourceRange.get(0);
    Sheet criteriaSheet = this.resultRange.sheet;
    Sheet sourceSheet = this.sourceRange.sheet;
    int firstRow = bounds.row1;
    int lastRow = bounds.row2;
    int firstCol = bounds.col1;
    int lastCol = bounds.col2;
    // The header row is excluded, so criteria rows 1 to 3 under a header at row 0 give 3 rows. One
    // extra column is allocated for each row's sentinel.
    int criteriaRows = lastRow - firstRow;
    int criteriaCols = lastCol + 1 - firstCol;
    int sourceRow = sourceBounds.row1;
    int sourceCol = sourceBounds.col1;
    this.ensureCapacity(criteriaRows, criteriaCols + 1);

    int row;
    for (row = firstRow + 1; row <= lastRow; ++row) {
      int targetRow = row - (firstRow + 1);
      int targetCol = 0;

      for (int col = firstCol; col <= lastCol; ++col) {
        GraphicObject criteriaCell = criteriaSheet.getCell(row, col);
        if (criteriaCell != null) {
          app.model.Cell header = criteriaSheet.getCell(firstRow, col);
          // A non-empty criteria cell without a text header, or whose header names no source
          // column, fails with error 2.
          if (header == null || header.type != 2) {
            throw new CellException((short) 2);
          }

          int sourceColIdx = this.findMatchingColumn(header.text, sourceSheet, sourceBounds);
          if (sourceColIdx == -1) {
            throw new CellException((short) 2);
          }

          CriteriaCell criteriaCellObj = criteriaCells[targetRow][targetCol];
          // formula criterion: compiled against the first data row of the source range
          if ((criteriaCell.flags & 4096) != 0) {
            criteriaCellObj.reset();
            TextBuffer formulaText = criteriaSheet.formatFormula(criteriaCell, row, col, 768);
            CellPainter formula = sourceSheet.book.getOps().insertObject(formulaText, sourceSheet.book, sourceSheet, sourceRow + 1, sourceCol, 3, 768);
            short column = (short) sourceColIdx;
            criteriaCellObj.operator = 6;
            criteriaCellObj.formula = formula;
            criteriaCellObj.column = column;
            ++targetCol;
          } else if (criteriaCell.type == 2 || criteriaCell.type == 1) {
            criteriaCellObj.setFromCell(criteriaSheet, criteriaCell, (short) sourceColIdx);
            ++targetCol;
          }
        }
      }

      // marks the end of this criteria row
      CriteriaCell sentinel = criteriaCells[targetRow][targetCol];
      sentinel.reset();
    }

    this.rowCount = criteriaRows;
  }
}
