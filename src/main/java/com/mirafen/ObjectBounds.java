/*
 * Places an object on the grid as a cell range from CellRange2 plus a sub-cell offset at each
 * edge, splitting rows into 256 units and columns into 1024. Each edge can be packed into one int,
 * with the cell index in the high 16 bits and the offset in the low 16. readFrom, writeTo,
 * normalize and offset2 all work through that packed form. setBounds builds the fields from
 * fractional cell coordinates, and toPosition turns them back into such coordinates.
 */
package com.mirafen;

public class ObjectBounds extends CellRange2 {
   /**
    * Sub-cell offsets: top and bottom are in 1/256 of a row, left and right in 1/1024 of a column,
    * as toPosition and setBounds use them.
    */
   public short top;
   public short left;
   public short bottom;
   public short right;

   ObjectBounds() {}

   final void copy(ObjectBounds other) {
      super.copy(other);
      this.top = other.top;
      this.left = other.left;
      this.bottom = other.bottom;
      this.right = other.right;
   }

   final void readFrom(app.draw.Rect position) {
      this.setTopPacked(position.top);
      this.setLeftPacked(position.left);
      this.setBottomPacked(position.bottom);
      this.setRightPacked(position.right);
   }

   final void writeTo(app.draw.Rect position) {
      position.top = this.packTop();
      position.left = this.packLeft();
      position.bottom = this.packBottom();
      position.right = this.packRight();
   }

   private final int packBottom() {
      return this.row2 << 16 | this.bottom & '\uffff';
   }

   final int packLeft() {
      return this.col1 << 16 | this.left & '\uffff';
   }

   /**
    * For example, col1 = 3 with left = 512 gives 3 + 512/1024 = 3.5, and row1 = 2 with top = 64
    * gives 2.25.
    */
   final GRObjectPos toPosition() {
      return new GRObjectPos((double)this.left / 1024.0D + (double)this.col1, (double)this.top / 256.0D + (double)this.row1, (double)this.right / 1024.0D + (double)this.col2, (double)this.bottom / 256.0D + (double)this.row2);
   }

   private final int packRight() {
      return this.col2 << 16 | this.right & '\uffff';
   }

   final int packTop() {
      return this.row1 << 16 | this.top & '\uffff';
   }

   /**
    * XOR with Integer.MIN_VALUE makes the top and bottom comparison unsigned, so a packed row with
    * its high bit set still sorts after smaller rows; left and right use a plain signed compare.
    * Swapping whole packed values keeps each cell index with its own offset.
    */
   public final void normalize() {
      int first;
      int second;
      if(((first = this.packTop()) ^ Integer.MIN_VALUE) > ((second = this.packBottom()) ^ Integer.MIN_VALUE)) {
         this.setTopPacked(second);
         this.setBottomPacked(first);
      }

      if((first = this.packLeft()) > (second = this.packRight())) {
         this.setLeftPacked(second);
         this.setRightPacked(first);
      }

   }

   /**
    * The deltas are added to the packed values, so they change the offset and carry into the cell
    * index. A rowDelta of 65536 moves exactly one row, while a small delta changes only the offset
    * until the low 16 bits overflow.
    */
   final void offset2(int rowDelta, int colDelta) {
      this.setTopPacked(this.packTop() + rowDelta);
      this.setBottomPacked(this.packBottom() + rowDelta);
      this.setLeftPacked(this.packLeft() + colDelta);
      this.setRightPacked(this.packRight() + colDelta);
   }

   /**
    * Ends are first swapped into order. A temporary is then filled and copied over this, so input
    * outside columns 0 to 32767 or rows 0 to 2^30 leaves this unchanged, with no error. Example:
    * fromCol 3.5 and fromRow 2.25 give col1 3 with left 512, and row1 2 with top 64.
    */
   final void setBounds(double fromCol, double fromRow, double toCol, double toRow) {
      if(fromCol > toCol) {
         double swap = fromCol;
         fromCol = toCol;
         toCol = swap;
      }

      if(fromRow > toRow) {
         double swap = fromRow;
         fromRow = toRow;
         toRow = swap;
      }

      if(fromCol >= 0.0D && toCol < 32768.0D && fromRow >= 0.0D && toRow < 1.073741824E9D) {
         ObjectBounds bounds = new ObjectBounds();
         // The (int) cast truncates toward zero, which for these non-negative values yields the
         // whole cell index.
         bounds.setRange((int)fromRow, (int)fromCol, (int)toRow, (int)toCol);
         bounds.top = (short)((int)((fromRow - (double)bounds.row1) * 256.0D));
         bounds.bottom = (short)((int)((toRow - (double)bounds.row2) * 256.0D));
         bounds.left = (short)((int)((fromCol - (double)bounds.col1) * 1024.0D));
         bounds.right = (short)((int)((toCol - (double)bounds.col2) * 1024.0D));
         this.copy(bounds);
      }

   }

   public final void setRange(int row1, int col1, int row2, int col2) {
      super.setRange(row1, col1, row2, col2);
   }

   final void setAll(int row1, short topOffset, int col1, short leftOffset, int row2, short bottomOffset, int col2, short rightOffset) {
      super.setRange(row1, col1, row2, col2);
      this.top = topOffset;
      this.left = leftOffset;
      this.bottom = bottomOffset;
      this.right = rightOffset;
   }

   /**
    * The >>> 16 shift takes the cell index from the high half, and the short cast keeps the low 16
    * bits as the offset.
    */
   private final void setBottomPacked(int packed) {
      this.setRow2(packed >>> 16);
      this.bottom = (short)packed;
   }

   private final void setLeftPacked(int packed) {
      this.setCol1(packed >>> 16);
      this.left = (short)packed;
   }

   private final void setRightPacked(int packed) {
      this.setCol2(packed >>> 16);
      this.right = (short)packed;
   }

   private final void setTopPacked(int packed) {
      this.setRow1(packed >>> 16);
      this.top = (short)packed;
   }

   public final String toString() {
      return super.toString();
   }
}
