/*
 * Holds one formula operand and turns it into the plain value a function needs. The operand can be
 * a value, an error, or a reference to a cell, an area, a list of ranges, a range across sheets or
 * an in-memory array. The inherited type code decides which fields count: provider with the row
 * and column bounds for cells and areas, reference for lists, sheet with the sheet bounds for
 * multi-sheet ranges, and grid for arrays. Coercion methods first reduce references through
 * resolveState, calculate, evaluateRange or resolveFromRange, picking the element that lines up
 * with the current formula position, then convert in place. On failure they return false, and
 * errors are stored in the value itself rather than thrown.
 */
package formula;

import com.mirafen.CellAccessor;
import com.mirafen.CellRange2;
import com.mirafen.RangeList;
import com.mirafen.Sheet;
import com.mirafen.Workbook;
import app.model.Cell;
import app.model.BaseSpec;
import app.model.CellMatrix;
import app.model.DateContext;
import app.model.TextBuffer;

/**
 * Formula result cache cell; wraps evaluated values with grid, range,
 * reference, and error handling for use by the formula engine.
 *
 * <p>Kinds: 0 empty, 1 number, 2 text, 3 boolean, 4 error, 5 single cell,
 * 6 cell range, 7 range list, 8 multi-sheet range, 9 array.
 */
public class CellValue extends Cell implements CellAccessor, Copyable {

  public FunctionBase arrayInfo;

  /**
   * Evaluator used by isTrue, which has no evaluator argument of its own.
   */
  FormulaEvaluator context;

  /**
   * Parses text into numbers in calculate and formats values as text in evaluateAsText and
   * setFromRecord.
   */
  DateContext dateFormat;

  public CellValue linked;

  /**
   * Both arguments may be null, as RegressionAccumulator passes; that class assigns both fields
   * before the value is used.
   */
  CellValue(FormulaEvaluator ctx, DateContext df) {
    this.context = ctx;
    this.dateFormat = df;
  }


  /**
   * Lets callers treat a single cell as a one-cell area. Only an area with a sheet returns true. A
   * reference with no sheet becomes error 4, and any non-range kind becomes error 7 unless it
   * already holds an error.
   */
  public final boolean prepareRange() {
    switch (type) {
      case 5:
        lastRow = firstRow;
        lastCol = firstCol;
        type = 6;
        break;
      case 6:
        break;
      default:
        if (type != 4) {
          setError((short) 7);
        }
        return false;
    }
    if (provider != null) {
      return true;
    }
    setError((short) 4);
    return false;
  }


  /**
   * Adds b's ranges to this value as a range list. An existing list is extended in place only when
   * it is on b's sheet. Otherwise a new list is built from this cell, area or list, and the merge
   * happens only if that list's sheet matches b's. Any other kind or sheet gives error 3.
   */
  public final void setReference(RangeList b) {
    try {
      if (type == 7 && reference.sheet == b.sheet) {
        reference.addAll(b);
        return;
      }
      // containsCell fills this list and sets its sheet, so the sheet test must follow that call.
      RangeList ranges = new RangeList();
      if (containsCell(ranges) && ranges.sheet == b.sheet) {
        ranges.addAll(b);
        type = 7;
        reference = ranges;
      } else {
        setError((short) 3);
      }
    } catch (OutOfMemoryError m) {
      setError((short) 7);
    }
  }

  /**
   * Coerces to boolean while keeping the stored number, so 2.5 becomes a boolean still holding
   * 2.5. With isArray set, only values that are already boolean succeed.
   */
  public final boolean evaluateWithFlag(FormulaEvaluator ctx, boolean isArray) {
    if (type == 3) {
      return true;
    }
    if (type == 1 && !isArray) {
      type = 3;
      return true;
    }

    resolveState(ctx);
    boolean ok = false;
    // Runs at most twice: calculate always leaves a number (type 1) or an error (type 4), and the
    // next pass either turns the number into a boolean or stops on the error.
    while (true) {
      switch (type) {
        case 1:
          if (!isArray) {
            type = 3;
            ok = true;
          }
          break;
        case 3:
          ok = true;
          break;
        default:
          if (type != 4 && !isArray) {
            calculate(ctx);
            continue;
          }
          break;
      }
      return ok;
    }
  }

  /**
   * Normalises the number after coercion: 2.5 or -1 becomes 1.0, and 0 stays 0.0.
   */
  public final boolean evaluateAsBoolean(FormulaEvaluator ctx) {
    if (type == 3) {
      return true;
    }
    boolean ok = evaluateWithFlag(ctx, false);
    if (ok) {
      number = number == 0 ? 0.0 : 1.0;
      type = 3;
    }
    return ok;
  }

  /**
   * The range check is inclusive and does not round, so 65.4 passes unchanged while 65535.5 and
   * -0.5 give error 3.
   */
  public final boolean evaluateAsChar(FormulaEvaluator ctx) {
    boolean ok = calculate(ctx);
    if (ok && (number < 0 || number > 0xFFFF)) {
      setError((short) 3);
      ok = false;
    }
    return ok;
  }

  /**
   * An empty argument takes the default without the range check.
   */
  public final boolean evaluateAsCharOrDefault(FormulaEvaluator ctx, int defaultValue) {
    if (type != 0) {
      return evaluateAsChar(ctx);
    }
    setInt(defaultValue);
    return true;
  }

  public final boolean evaluateAsShort(FormulaEvaluator ctx) {
    boolean ok = calculate(ctx);
    if (ok && (number < -32768.0 || number > 32767.0)) {
      setError((short) 3);
      ok = false;
    }
    return ok;
  }

  /**
   * Same pattern as evaluateAsShort, with 32-bit int bounds.
   */
  public final boolean evaluateAsInt(FormulaEvaluator ctx) {
    boolean ok = calculate(ctx);
    if (ok && (number < -2147483648.0 || number > 2147483647.0)) {
      setError((short) 3);
      ok = false;
    }
    return ok;
  }

  public final boolean evaluateAsIntOrDefault(FormulaEvaluator ctx, int defaultValue) {
    if (type != 0) {
      return evaluateAsInt(ctx);
    }
    setInt(defaultValue);
    return true;
  }

  /**
   * For an empty value, isArray picks the boolean result, 1.0 when true and 0.0 when false.
   * Otherwise bool is passed on as the array flag of evaluateWithFlag.
   */
  public final boolean evaluateWithFlags(FormulaEvaluator ctx, boolean isArray, boolean bool) {
    if (type != 0) {
      return evaluateWithFlag(ctx, bool);
    }
    type = 3;
    number = isArray ? 1.0 : 0.0;
    return true;
  }

  /**
   * Numeric coercion. References are reduced first, and booleans and empty values then become
   * numbers that keep their stored number. Text is parsed with dateFormat, errors stay as they
   * are, and lists and multi-sheet ranges give error 3.
   */
  public final boolean calculate(FormulaEvaluator ctx) {
    if (type == 1) {
      return true;
    }
    if (isCell()) {
      if (provider == null) {
        setError((short) 4);
        return false;
      }
      // Fast path: the sheet writes the number straight into this value. Otherwise the whole cell
      // is copied and coerced below.
      boolean ok = provider.tryGetNumber(firstRow, firstCol, this);
      if (ok) {
        return true;
      }
      Cell n = provider.getCell(firstRow, firstCol);
      copyFrom(n);
    } else if (isArea()) {
      evaluateRange(ctx);
    } else if (isMatrix()) {
      resolveFromRange(ctx);
    }
    if (type == 1) {
      return true;
    }
    if (type != 3 && type != 0) {
      if (type == 2) {
        // While the sheet is suspended, text counts as zero instead of being parsed.
        if (ctx.sheet.suspended) {
          type = 1;
          number = 0.0;
          return true;
        }
        // The buffer is released whether or not parsing succeeds.
        BaseSpec spec = dateFormat.obtainBufferFor(text);
        boolean ok = parseValue(dateFormat, spec, null);
        dateFormat.release(spec);
        if (ok) {
          return true;
        }
      }
      if (type != 4) {
        setError((short) 3);
      }
      return false;
    }
    type = 1;
    return true;
  }

  /**
   * Turns the value into an array (type 9) and always returns true. An area with a sheet is read
   * whole into the grid. Anything else is first resolved to a scalar, then wrapped as a 1x1 array.
   */
  public final boolean refresh() {
    if (type != 9) {
      if (isArea() && provider != null) {
        CellMatrix m = allocateGrid(getRowCount(), getColCount());
        provider.readRange(firstRow, firstCol, lastRow, lastCol, m);
      } else {
        resolveState(null);
        // allocateGrid switches the type to 9 through ensureGrid, so the scalar kind is saved and
        // restored before copying this value into the grid's only cell.
        short state = (short) type;
        CellMatrix out = allocateGrid(1, 1);
        type = (byte) state;
        Cell g = out.getCell(0, 0);
        g.copyFrom(this);
        type = 9;
      }
    }
    return true;
  }

  /** Comparison tolerance relative to the given value, capped for large magnitudes. */
  private static double tolerance(double d) {
    // The two bounds meet the linear formula, since 3.9999999999999956E14 times 2.5e-16 is about
    // 0.1. For example, 1.0 gets 2.5e-16 and 1e20 gets the cap.
    double t = d < -3.9999999999999956E14 ? -0.0999999999999999
        : d > 3.9999999999999956E14 ? 0.0999999999999999 : d * 2.5e-16;
    return t >= 0.0 ? t : -t;
  }

  /**
   * Returns a negative, zero or positive result. Numbers within tolerance of the left value are
   * equal: 1.0 and 1.0000000000000002 differ by about 2.2e-16, below 2.5e-16, so the result is 0.
   * Booleans compare by difference and errors by code.
   */
  public final int compareValues(Cell r, FormulaEvaluator ctx) {
    if (type == r.type) {
      if (type == 1) {
        double n1 = number;
        double n2 = r.number;
        if (n1 < n2 && n2 - n1 > tolerance(n1)) {
          return -1;
        }
        if (n1 > n2 && n1 - n2 > tolerance(n1)) {
          return 1;
        }
      } else if (type == 2) {
        return compare(r);
      } else if (type == 3) {
        return (int) number - (int) r.number;
      } else if (type == 4) {
        int l1 = (int) number;
        int l2 = (int) r.number;
        if (l1 < l2) {
          return -1;
        } else if (l1 > l2) {
          return 1;
        }
      }
      return 0;
    }
    // While the sheet is suspended, empty, number, text and boolean compare as numbers, with
    // empty and text counting as zero.
    if (ctx.sheet.suspended) {
      if ((type == 0 || type == 1 || type == 2 || type == 3)
          && (r.type == 0 || r.type == 1 || r.type == 2 || r.type == 3)) {
        double n1 = (type == 1 || type == 3) ? number : 0.0;
        double n2 = (r.type == 1 || r.type == 3) ? r.number : 0.0;
        if (n1 < n2 && n2 - n1 > tolerance(n1)) {
          return -1;
        } else if (n1 > n2 && n1 - n2 > tolerance(n1)) {
          return 1;
        }
        return 0;
      }
    } else if (r.type == 0) {
      if (type == 1) {
        double n1 = number;
        if (n1 < 0.0 && -n1 > tolerance(n1)) {
          return -1;
        }
        if (n1 > 0.0 && n1 > tolerance(n1)) {
          return 1;
        }
        return 0;
      }
      if (type == 2 && text.length == 0) {
        return 0;
      }
    } else if (type == 0) {
      if (r.type == 1) {
        double n2 = r.number;
        // Here any positive number is greater than empty with no tolerance applied.
        if (n2 > 0.0) {
          return -1;
        } else if (n2 < 0.0 && -n2 > 0.0) {
          return 1;
        }
        return 0;
      }
      if (r.type == 2 && r.text.length == 0) {
        return 0;
      }
    }
    // Remaining mixed kinds order by type code, so a number (1) sorts before text (2) and text
    // before a boolean (3).
    if (type < r.type) {
      return -1;
    } else if (type > r.type) {
      return 1;
    }
    return 0;
  }

  /**
   * Reduces the value in place. A cell is fetched from its sheet, and a range or array picks the
   * element for the current formula position. Lists and multi-sheet ranges give error 3, NaN and
   * infinite numbers give error 6, and other kinds stay as they are.
   */
  public final void resolveState(FormulaEvaluator ctx) {
    switch (type) {
      case 1:
        // Written as a range test so that NaN, for which every comparison is false, also gives
        // error 6.
        if (!(number > Double.NEGATIVE_INFINITY && number < Double.POSITIVE_INFINITY)) {
          setError((short) 6);
        }
        return;
      case 5:
        if (provider == null) {
          setError((short) 4);
          return;
        }
        provider.fillValue(firstRow, firstCol, this);
        return;
      case 6:
        evaluateRange(ctx);
        return;
      case 7:
      case 8:
        setError((short) 3);
        return;
      case 9:
        resolveFromRange(ctx);
        return;
      default:
        return;
    }
  }

  /**
   * Formats a non-text value into text, reusing the existing buffer. While the sheet is suspended
   * this gives error 3 instead.
   */
  public final boolean evaluateAsText(FormulaEvaluator ctx) {
    if (type == 2) {
      return true;
    }
    resolveState(ctx);
    if (type == 2) {
      return true;
    }
    if (ctx.sheet.suspended) {
      setError((short) 3);
    } else if (type != 4) {
      try {
        // The buffer is created once and then reused by later conversions.
        if (text == null) {
          text = new TextBuffer();
        }
        readFrom(text, dateFormat);
        type = 2;
        return true;
      } catch (OutOfMemoryError m) {
        setError((short) 7);
      }
    }
    return false;
  }

  public final boolean evaluateAsTextOrDefault(FormulaEvaluator ctx, String defaultValue) {
    if (type != 0) {
      return evaluateAsText(ctx);
    }
    setString(defaultValue);
    return true;
  }

  /**
   * Writes the bounds into r and returns true only for a single cell or an area, leaving r
   * untouched otherwise.
   */
  public final boolean containsRange(CellRange2 r) {
    if (isCell()) {
      r.setRange(firstRow, firstCol, firstRow, firstCol);
    } else if (isArea()) {
      r.setRange(firstRow, firstCol, lastRow, lastCol);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Also covers range lists, whose whole contents are copied into ranges.
   */
  public final boolean containsCell(RangeList ranges) {
    if (isCell()) {
      ranges.setSheetRange(provider, firstRow, firstCol, firstRow, firstCol);
    } else if (isArea()) {
      ranges.setSheetRange(provider, firstRow, firstCol, lastRow, lastCol);
    } else if (isReference()) {
      ranges.copy(reference);
    } else {
      return false;
    }
    return true;
  }

  /**
   * The row argument is stored in firstRow and col in firstCol.
   */
  public final void setCell(Sheet sheet, int row, int col) {
    provider = sheet;
    firstRow = row;
    firstCol = col;
    type = 5;
  }


  /**
   * Corners may come in any order and are normalised, so (5,7) to (1,2) is stored as rows 1 to 5
   * and columns 2 to 7.
   */
  public final void setRange(Sheet sheet, int row1, int col1, int row2, int col2) {
    provider = sheet;
    if (row1 <= row2) {
      firstRow = row1;
      lastRow = row2;
    } else {
      firstRow = row2;
      lastRow = row1;
    }
    if (col1 <= col2) {
      firstCol = col1;
      lastCol = col2;
    } else {
      firstCol = col2;
      lastCol = col1;
    }
    type = 6;
  }


  public final void setRangeFrom(Sheet sheet, CellRange2 r) {
    setRange(sheet, r.row1, r.col1, r.row2, r.col2);
  }


  /**
   * col1 and col2 are stored in firstRow and lastRow, and row1 and row2 in firstCol and lastCol.
   * Each pair, like the sheet pair, is put in ascending order.
   */
  public final void setSheetRange(Workbook book, int sheet1, int col1, int row1, int sheet2,
      int col2, int row2) {
    sheet = book;
    if (sheet1 <= sheet2) {
      firstSheet = sheet1;
      lastSheet = sheet2;
    } else {
      firstSheet = sheet2;
      lastSheet = sheet1;
    }
    if (col1 <= col2) {
      firstRow = col1;
      lastRow = col2;
    } else {
      firstRow = col2;
      lastRow = col1;
    }
    if (row1 <= row2) {
      firstCol = row1;
      lastCol = row2;
    } else {
      firstCol = row2;
      lastCol = row1;
    }
    type = 8;
  }


  public final int getFirstCol() {
    return firstCol;
  }


  public final int getFirstRow() {
    return firstRow;
  }


  /**
   * Inclusive count: firstRow 2 and lastRow 4 give 3.
   */
  public final int getRowCount() {
    return lastRow - firstRow + 1;
  }


  public final int getColCount() {
    return lastCol - firstCol + 1;
  }


  public final int getLastRow() {
    return lastRow;
  }


  public final int getLastCol() {
    return lastCol;
  }


  public final boolean isAnyRange() {
    return isCell() || isArea();
  }


  public final boolean isCell() {
    return type == 5;
  }


  public final boolean isArea() {
    return type == 6;
  }


  public final boolean isReference() {
    return type == 7;
  }


  public final boolean isSheetRange() {
    return type == 8;
  }


  public final boolean isMatrix() {
    return type == 9;
  }


  public final boolean isBlank() {
    return type == 0;
  }


  public final boolean isNumeric() {
    return type == 1;
  }


  public final boolean isText() {
    return type == 2;
  }


  public final boolean isBoolean() {
    return type == 3;
  }


  /**
   * Uses the evaluator given at construction, and changes this value in place when coercion is
   * needed.
   */
  public final boolean isTrue() {
    return (type == 3 || evaluateAsBoolean(context)) && booleanValue();
  }


  /**
   * Length of the value seen as a vector: the larger dimension for areas and arrays, so a 3x5 area
   * gives 5. An area without a sheet gives 0, as do empty, boolean, error and list values.
   */
  public final int getCount() {
    int s = 0;
    switch (type) {
      case 1:
      case 2:
      case 5:
        s = 1;
        break;
      case 6:
        if (provider == null) {
          break;
        }
        s = Math.max(getRowCount(), getColCount());
        break;
      case 9:
        s = Math.max(grid.getRows(), grid.getCols());
        break;
      default:
    }
    return s;
  }


  /**
   * Returns the n-th element along the longer dimension, walking rows when both are equal. Index 0
   * of a number or text is this value itself. For example, in a 3x1 area starting at row 4, n = 2
   * reads row 6. Out-of-range n gives null.
   */
  public final Cell getCellAt(int n) {
    Cell out = null;
    switch (type) {
      case 5:
        if (provider != null && n == 0) {
          out = provider.getCell(firstRow, firstCol);
        }
        break;
      case 6:
        if (provider == null) {
          break;
        }
        int x = firstRow;
        int y = firstCol;
        if (getRowCount() >= getColCount()) {
          x += n;
        } else {
          y += n;
        }
        if (x < firstRow || x > lastRow || y < firstCol || y > lastCol) {
          break;
        }
        out = provider.getCell(x, y);
        break;
      case 9:
        int col = 0;
        int row = 0;
        CellMatrix mat = grid;
        int ro = mat.getRows();
        int co = mat.getCols();
        if (ro >= co) {
          col += n;
        } else {
          row += n;
        }
        if (col < 0 || col >= ro || row < 0 || row >= co) {
          break;
        }
        out = mat.getCell(col, row);
        break;
      case 1:
      case 2:
        if (n == 0) {
          out = this;
        }
        break;
      default:
    }
    return out;
  }


  public final CellMatrix getGrid() {
    return grid;
  }


  public final Sheet getWorkbook() {
    return provider;
  }


  /**
   * Reduces this value in place before copying it into r. With no evaluator, an array gives its
   * top-left element.
   */
  public final void setValue(Cell r) {
    resolveState(null);
    r.copyFrom(this);
  }


  /**
   * Switches the kind to array even if the value held something else, and keeps any existing grid
   * for reuse.
   */
  public final CellMatrix ensureGrid() {
    if (grid == null) {
      grid = new CellMatrix();
    }
    type = 9;
    return grid;
  }


  public final CellMatrix allocateGrid(int r, int c) {
    ensureGrid().ensureSize(r, c);
    return grid;
  }


  /**
   * Picks the array element for the current formula cell. When the frame's formula is hidden, the
   * cell's offset from getRight and getLeft chooses the element. A one-row or one-column array
   * repeats its single row or column, since that index is forced to 0. For example, in a 3x1 array
   * a cell offset by 2 rows reads element (2,0), while an offset of 3 gives error 7.
   */
  public final void resolveFromRange(FormulaEvaluator ctx) {
    int col = 0;
    int row = 0;
    if (ctx != null) {
      FormulaCell n = ctx.frame;
      if (n != null) {
        ParsedFormula f = n.formula;
        if (f.isHidden()) {
          col = n.row - f.getRight();
          row = n.col - f.getLeft();
        }
      }
    }
    int nrows = grid.getRows();
    if (nrows == 1) {
      col = 0;
    }
    int ncols = grid.getCols();
    if (ncols == 1) {
      row = 0;
    }
    if (col < nrows && row < ncols) {
      Cell r = grid.getCell(col, row);
      copyFrom(r);
      return;
    }
    setError((short) 7);
  }

  /**
   * Picks one cell of the area for the current position, defaulting to the evaluator's base row
   * and column. For example, an area of rows 3 to 8 in column 2 with base row 5 reads cell (5,2).
   * A position outside the area gives error 3, or error 7 for a hidden formula.
   */
  public final void evaluateRange(FormulaEvaluator ctx) {
    int col = 0;
    int row = 0;
    FormulaCell n = null;
    if (ctx != null) {
      col = ctx.baseRow;
      row = ctx.baseCol;
      n = ctx.frame;
    }
    ParsedFormula f = null;
    if (n != null && (f = n.formula).isHidden()) {
      // Offsets apply only along a dimension that spans more than one cell. A single row or column
      // is repeated.
      col = firstRow != lastRow ? firstRow + (n.row - f.getRight()) : firstRow;
      row = firstCol != lastCol ? firstCol + (n.col - f.getLeft()) : firstCol;
    } else if (firstCol == lastCol && col >= firstRow && col <= lastRow) {
      row = firstCol;
    } else if (firstRow == lastRow && row >= firstCol && row <= lastCol) {
      col = firstRow;
    } else if (firstRow == lastRow && firstCol == lastCol) {
      col = firstRow;
      row = firstCol;
    }
    if (provider != null && col >= firstRow && col <= lastRow && row >= firstCol
        && row <= lastCol) {
      provider.fillValue(col, row, this);
      return;
    }
    setError((short) ((f != null && f.isHidden()) ? 7 : 3));
  }


  public final void copy(CellAccessor r) {
    // The cast throws ClassCastException unless r is a CellValue.
    CellValue c = (CellValue) r;
    assignFrom(c);
  }

  /**
   * Copies every bound, then deep-copies a list or grid into this value's own objects, creating
   * them when missing, before copying the cell content itself.
   */
  public final void assignFrom(CellValue v) {
    sheet = v.sheet;
    provider = v.provider;
    firstSheet = v.firstSheet;
    firstCol = v.firstCol;
    firstRow = v.firstRow;
    lastSheet = v.lastSheet;
    lastCol = v.lastCol;
    lastRow = v.lastRow;
    if (v.isReference()) {
      if (reference != null) {
        reference.copy(v.reference);
      } else {
        reference = new RangeList(v.reference);
      }
    } else if (v.isMatrix()) {
      if (grid == null) {
        grid = new CellMatrix();
      }
      grid.copy(v.grid);
    }
    super.copyFrom(v);
  }


  public final void setFromRecord(TextBuffer raw) {
    super.readFrom(raw, dateFormat);
  }


  /**
   * Drops every sheet, list and grid link so a reused value keeps nothing from earlier use.
   */
  public final void clear() {
    super.clear();
    sheet = null;
    provider = null;
    reference = null;
    grid = null;
  }


  public final int compare(Cell n) {
    return super.compare(n);
  }


  /**
   * Flips the number field whatever the kind.
   */
  public final void negate() {
    number = -number;
  }


  public final void copy(Copyable r) {
    CellValue c = (CellValue) r;
    assignFrom(c);
  }


  /**
   * Sheet for single cells and areas. resolveState, calculate and prepareRange give error 4 when
   * it is null.
   */
  public Sheet provider;

  /**
   * Sheet bounds used with the sheet field for multi-sheet ranges (type 8).
   */
  public int firstSheet;

  public int lastSheet;

  public Workbook sheet;

  public short flags;

  public CellValue chained;

  public int firstCol;

  public int lastCol;

  public int firstRow;

  public int lastRow;

  /**
   * Contents of an array value (type 9).
   */
  public CellMatrix grid;

  /**
   * Ranges of a range list value (type 7).
   */
  public RangeList reference;
}
