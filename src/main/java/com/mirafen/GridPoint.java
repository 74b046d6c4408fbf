/*
 * Mutable row and column pair with row-major ordering, copying, single-step moves and in-place
 * offset and difference arithmetic.
 */
package com.mirafen;

public class GridPoint extends app.model.CellBase {
   int row;
   int col;

   public GridPoint() {}

   public GridPoint(int row, int col) {
      this.row = row;
      this.col = col;
   }

   public GridPoint(GridPoint other) {
      this.row = other.row;
      this.col = other.col;
   }

   /**
    * Overwrites this with origin plus the offsets, ignoring the previous value. origin may be this
    * point itself, since each field is read before it is written. For example, offsets (2,-1) from
    * (5,5) give (7,4).
    */
   public final void offsetBy(int rowOffset, int colOffset, GridPoint origin) {
      this.row = rowOffset + origin.row;
      this.col = colOffset + origin.col;
   }

   public final GridPoint duplicate() {
      return new GridPoint(this.row, this.col);
   }

   /**
    * Orders by row first, then by column: (2,5) against (2,7) gives -1, and (3,0) against (2,9)
    * gives 1 whatever the columns are.
    */
   public final int compareTo(GridPoint other) {
      if(this.row < other.row) {
         return -1;
      } else {
         return this.row == other.row?(this.col < other.col?-1:(this.col != other.col?1:0)):1;
      }
   }

   public final void copy(GridPoint other) {
      this.row = other.row;
      this.col = other.col;
   }

   /**
    * The increment and decrement methods return the field's new value.
    */
   public final int decrementCol() {
      return --this.col;
   }

   public final int decrementRow() {
      return --this.row;
   }

   public final boolean equalsAt(int row, int col) {
      return this.row == row && this.col == col;
   }

   public final int getCol() {
      return this.col;
   }

   public final int getRow() {
      return this.row;
   }

   public final int incrementCol() {
      return ++this.col;
   }

   public final int incrementRow() {
      return ++this.row;
   }

   public final void set(int row, int col) {
      this.row = row;
      this.col = col;
   }

   public final void setCol(int col) {
      this.col = col;
   }

   public final void setRow(int row) {
      this.row = row;
   }

   public final void subtract(GridPoint other) {
      this.row -= other.row;
      this.col -= other.col;
   }

   /**
    * Sets this to minuend minus subtrahend, so (7,4) minus (5,5) gives (2,-1). subtract does the
    * same with this point as the minuend.
    */
   public final void setDifference(GridPoint minuend, GridPoint subtrahend) {
      this.row = minuend.row - subtrahend.row;
      this.col = minuend.col - subtrahend.col;
   }
}
