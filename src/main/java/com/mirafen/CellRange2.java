/*
 * Holds a rectangular block of grid cells as the inclusive corners (row1, col1) and (row2, col2).
 * Rows run from 0 to 1073741823, and columns run from 0 up to the column limit written as a char
 * constant. Ranges are shaped through the setters, setBounds, clamp and normalize, and tested with
 * contains, isInvalid and the all-rows or all-columns checks. They are combined through intersect,
 * enclose and subtractInto, and subtract guards one shared static scratch array by synchronizing
 * on it.
 */
package com.mirafen;

public class CellRange2 extends app.model.CellBase {
   public int row1;
   public int col1;
   public int row2;
   public int col2;
   /**
    * Four preallocated ranges because subtractInto writes at most four pieces; the array is shared
    * by all instances, so it is only touched inside a block synchronized on it.
    */
   private static CellRange2[] scratchRanges = new CellRange2[]{new CellRange2(), new CellRange2(), new CellRange2(), new CellRange2()};

   public CellRange2() {
   }

   public CellRange2(int row1, int col1) {
      this.row2 = row1;
      this.row1 = row1;
      this.col2 = col1;
      this.col1 = col1;
   }

   public CellRange2(int row1, int col1, int row2, int col2) {
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
   }

   public CellRange2(CellRange2 cellRangeRef) {
      this.row1 = cellRangeRef.row1;
      this.col1 = cellRangeRef.col1;
      this.row2 = cellRangeRef.row2;
      this.col2 = cellRangeRef.col2;
   }

   /**
    * Rows are left alone when the range spans every row, and columns when it spans every column,
    * so whole-row or whole-column ranges stay anchored at 0; offset shifts all four fields without
    * this check.
    */
   public final void move(int deltaRow, int deltaCol) {
      if (!this.isAllRows()) {
         this.row1 += deltaRow;
         this.row2 += deltaRow;
      }

      if (!this.isAllColumns()) {
         this.col1 += deltaCol;
         this.col2 += deltaCol;
      }

   }

   /**
    * A row1 of -1 selects every row and a col1 of -1 every column, ignoring the passed end values.
    * The result must then be ordered and in bounds, or CellException is thrown with nothing
    * changed. Example: (-1, 2, 0, 5) becomes rows 0..1073741823, columns 2..5.
    */
   public final void setBounds(int rowRef1, int colRef1, int rowRef2, int colRef2) throws CellException {
      if (rowRef1 == -1) {
         rowRef1 = 0;
         rowRef2 = 1073741823;
      }

      if (colRef1 == -1) {
         colRef1 = 0;
         colRef2 = '翿';
      }

      if (!(rowRef1 < 0) && !(rowRef1 > rowRef2) && !(rowRef2 > 1073741823) && !(colRef1 < 0) && !(colRef1 > colRef2) && !(colRef2 > '翿')) {
         this.setRange(rowRef1, colRef1, rowRef2, colRef2);
      } else {
         throw new CellException((short)7);
      }
   }

   /**
    * Each field is pulled into its legal range on its own; corners are not reordered, so row1 >
    * row2 can remain.
    */
   public final void clamp() {
      if (this.row1 < 0) {
         this.row1 = 0;
      } else if (this.row1 > 1073741823) {
         this.row1 = 1073741823;
      }

      if (this.row2 < 0) {
         this.row2 = 0;
      } else if (this.row2 > 1073741823) {
         this.row2 = 1073741823;
      }

      if (this.col1 < 0) {
         this.col1 = 0;
      } else if (this.col1 > '翿') {
         this.col1 = '翿';
      }

      if (this.col2 < 0) {
         this.col2 = 0;
      } else if (this.col2 > '翿') {
         this.col2 = '翿';
      }

   }

   public final boolean contains(int row, int col) {
      return row >= this.row1 && row <= this.row2 && col >= this.col1 && col <= this.col2;
   }

   public final boolean containsCell(GridPoint cellRef) {
      return cellRef.row >= this.row1 && cellRef.row <= this.row2 && cellRef.col >= this.col1 && cellRef.col <= this.col2;
   }

   public final void copy(CellRange2 cellRangeRef) {
      this.row1 = cellRangeRef.row1;
      this.col1 = cellRangeRef.col1;
      this.row2 = cellRangeRef.row2;
      this.col2 = cellRangeRef.col2;
   }

   /**
    * Counts are inclusive: col1 2 and col2 5 give 4, while an unnormalized range gives zero or
    * less.
    */
   public final int columnCount() {
      return this.col2 - this.col1 + 1;
   }

   public final int rowCount() {
      return this.row2 - this.row1 + 1;
   }

   /**
    * The overlap is written into this range's own bounds, replacing its previous extent even when
    * the result is false.
    */
   public final boolean intersects(CellRange2 cellRangeRef) {
      return this.intersect(this, cellRangeRef);
   }

   /**
    * Takes the larger start and the smaller end on each axis, then reports whether that is valid.
    * Example: rows 0..9 and 5..20 give 5..9, while rows 0..3 and 5..9 give 5..3, which isInvalid
    * rejects. Either argument may be this, since each field is read before it is written.
    */
   public final boolean intersect(CellRange2 cellRangeRef1, CellRange2 cellRangeRef2) {
      this.col1 = cellRangeRef1.col1 <= cellRangeRef2.col1 ? cellRangeRef2.col1 : cellRangeRef1.col1;
      this.col2 = cellRangeRef1.col2 >= cellRangeRef2.col2 ? cellRangeRef2.col2 : cellRangeRef1.col2;
      this.row1 = cellRangeRef1.row1 <= cellRangeRef2.row1 ? cellRangeRef2.row1 : cellRangeRef1.row1;
      this.row2 = cellRangeRef1.row2 >= cellRangeRef2.row2 ? cellRangeRef2.row2 : cellRangeRef1.row2;
      return !this.isInvalid();
   }

   public final boolean isInvalid() {
      return this.row1 < 0 || this.row1 > this.row2 || this.row2 > 1073741823 || this.col1 < 0 || this.col1 > this.col2 || this.col2 > '翿';
   }

   public final boolean isSingleCell() {
      return this.row1 == this.row2 && this.col1 == this.col2;
   }

   /**
    * True only for a span of exactly 1073741824 rows, as setBounds produces from a row1 of -1.
    */
   public final boolean isAllRows() {
      return this.rowCount() == 1073741824;
   }

   public final boolean isAllColumns() {
      return this.columnCount() == 32768;
   }

   public final boolean isAll() {
      return this.isAllRows() & this.isAllColumns();
   }

   public void normalize() {
      if (this.row1 > this.row2) {
         this.swapRows();
      }

      if (this.col1 > this.col2) {
         this.swapColumns();
      }

   }

   public final void setCell(int row, int col) {
      this.row2 = row;
      this.row1 = row;
      this.col2 = col;
      this.col1 = col;
   }

   public void setRange(int row1, int col1, int row2, int col2) {
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
   }

   public final void setFrom(GridPoint ref1, GridPoint ref2) {
      this.row1 = ref1.row;
      this.col1 = ref1.col;
      this.row2 = ref2.row;
      this.col2 = ref2.col;
   }

   public final void setCol1(int col1) {
      this.col1 = col1;
   }

   public final void setCol2(int col2) {
      this.col2 = col2;
   }

   public final void setColumn(int col) {
      this.col2 = col;
      this.col1 = col;
   }

   public final void setColumns(int col1, int col2) {
      this.col1 = col1;
      this.col2 = col2;
   }

   public final void setRow1(int row1) {
      this.row1 = row1;
   }

   public final void setRow2(int row2) {
      this.row2 = row2;
   }

   public final void setRows(int row) {
      this.row2 = row;
      this.row1 = row;
   }

   public final void setRowRange(int row1, int row2) {
      this.row1 = row1;
      this.row2 = row2;
   }

   /**
    * Copies the pieces out, so callers never hold the scratch ranges that the next call
    * overwrites.
    */
   public final CellRange2[] subtract(CellRange2 cellRangeRef) {
      synchronized(scratchRanges) {
         CellRange2[] cellRange = null;
         int numCellRanges = this.subtractInto(cellRangeRef, scratchRanges);
         cellRange = new CellRange2[numCellRanges];

         for(int n = 0; n < numCellRanges; ++n) {
            cellRange[n] = new CellRange2(scratchRanges[n]);
         }

         return cellRange;
      }
   }

   /**
    * Writes this range minus the other as up to four non-overlapping pieces into ranges, which
    * needs at least four non-null entries, and returns the count. With no overlap it returns one
    * piece equal to this; with full cover it returns zero. Example: rows 0..9, cols 0..9 minus
    * rows 3..5, cols 2..4 gives rows 0..2 full width, then rows 3..5 cols 0..1, then rows 3..5
    * cols 5..9, then rows 6..9 full width, so 4.
    */
   public final int subtractInto(CellRange2 cellRangeRef, CellRange2[] ranges) {
      int numRanges = 1;
      // keep an unmodified copy, ranges[0] is overwritten below
      CellRange2 cellRef0 = new CellRange2(this);
      ranges[0].copy(this);
      CellRange2 intersectRef = new CellRange2();
      if (intersectRef.intersect(cellRef0, cellRangeRef)) {
         // ranges[0] already holds this range, so the top band only needs its end trimmed; without
         // a top band the count drops to 0 so the next piece reuses slot 0.
         if (cellRef0.row1 < intersectRef.row1) {
            ranges[0].setRow2(intersectRef.row1 - 1);
         } else {
            numRanges = 0;
         }

         // Side bands take only the overlap's rows; the full-width top and bottom bands cover the
         // rest.
         if (cellRef0.col1 < intersectRef.col1) {
            ranges[numRanges++].setRange(intersectRef.row1, cellRef0.col1, intersectRef.row2, intersectRef.col1 - 1);
         }

         if (cellRef0.col2 > intersectRef.col2) {
            ranges[numRanges++].setRange(intersectRef.row1, intersectRef.col2 + 1, intersectRef.row2, cellRef0.col2);
         }

         if (cellRef0.row2 > intersectRef.row2) {
            ranges[numRanges++].setRange(intersectRef.row2 + 1, cellRef0.col1, cellRef0.row2, cellRef0.col2);
         }
      }

      return numRanges;
   }

   final void swapColumns() {
      int hold = this.col1;
      this.col1 = this.col2;
      this.col2 = hold;
   }

   final void swapRows() {
      int hold = this.row1;
      this.row1 = this.row2;
      this.row2 = hold;
   }

   /**
    * Smallest range covering both, so rows 2..4 and 6..8 give 2..8, which includes the gap row 5.
    */
   public final void enclose(CellRange2 cellRangeRef1, CellRange2 cellRangeRef2) {
      this.col1 = cellRangeRef1.col1 >= cellRangeRef2.col1 ? cellRangeRef2.col1 : cellRangeRef1.col1;
      this.col2 = cellRangeRef1.col2 <= cellRangeRef2.col2 ? cellRangeRef2.col2 : cellRangeRef1.col2;
      this.row1 = cellRangeRef1.row1 >= cellRangeRef2.row1 ? cellRangeRef2.row1 : cellRangeRef1.row1;
      this.row2 = cellRangeRef1.row2 <= cellRangeRef2.row2 ? cellRangeRef2.row2 : cellRangeRef1.row2;
   }

   /**
    * Labels have no separators, for example row1:2row2:5col1:0col2:3.
    */
   public String toString() {
      return (new StringBuffer()).append("row1:").append(this.row1).append("row2:").append(this.row2).append("col1:").append(this.col1).append("col2:").append(this.col2).toString();
   }

   final void offset(int deltaRow, int deltaCol) {
      this.row1 += deltaRow;
      this.row2 += deltaRow;
      this.col1 += deltaCol;
      this.col2 += deltaCol;
   }
}
