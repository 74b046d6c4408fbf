/*
 * Format state for a range of cells: size, mask, visibility, lock, hidden, wrap and alignment,
 * plus prev and next links. applyBlock reads its row field as the last column a column-metadata
 * entry covers. compare returns 0 when all format fields match and 1 otherwise; index and row are
 * not compared. Copying with a CellRange context can remap the mask between the cell-format tables
 * of two sheets. The prev and next links are never copied.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.DateTimeVariant;

class CellFormatState extends CellBase
{
   int index;
   int row;
   int size;
   int mask;
   boolean visible;
   boolean locked;
   boolean hidden;
   boolean wrap;
   byte align;
   CellFormatState prev;
   CellFormatState next;

   CellFormatState(int row, int size, boolean locked)
   {
      this.row = row;
      init(size, locked);
   }

   CellFormatState(CellFormatState other)
   {
      copy(other);
   }

   CellFormatState(CellFormatState other, DateTimeVariant context)
      throws CellException
   {
      copy(other, context);
   }

   public final CellFormatState copyWithContext(CellRange range)
      throws CellException
   {
      // The range is passed as the DateTimeVariant context, so the copy's mask may be remapped.
      return new CellFormatState(this, range);
   }

   final int compare(CellFormatState other)
   {
      return (this.size != other.size) || (this.mask != other.mask) || (this.visible != other.visible) || (this.locked != other.locked) || (this.align != other.align) || (this.hidden != other.hidden) || (this.wrap != other.wrap) ? 1 : 0;
   }

   private final void copy(CellFormatState other)
   {
      this.index = other.index;
      this.row = other.row;
      this.size = other.size;
      this.mask = other.mask;
      this.visible = other.visible;
      this.locked = other.locked;
      this.align = other.align;
      this.hidden = other.hidden;
      this.wrap = other.wrap;
   }

   public final void copy(CellFormatState other, DateTimeVariant context)
      throws CellException
   {
      copy(other);
      CellRange range = (CellRange)context;
      // Remapping happens only when a range is given and reports isSheetUnused; otherwise the
      // copied mask is kept unchanged.
      if ((range != null) && (range.isSheetUnused()))
      {
         this.mask = range.startSheet.cellFormats.resolveEntry(range.endSheet.cellFormats, this.mask, range);
      }
   }

   private final void init(int size, boolean locked)
   {
      this.size = size;
      this.locked = locked;
      this.visible = true;
      // New states start visible, unwrapped, unhidden, with alignment 0 and mask 15.
      this.mask = 15;
      this.wrap = false;
      this.hidden = false;
      this.align = 0;
   }

   final void setMask(int mask)
   {
      this.mask = mask;
   }

   final void setSizeAndFlags(int size, boolean visible, boolean locked)
   {
      // A size of 0 turns wrap on and keeps the stored size. A negative size keeps the stored size
      // and turns wrap off. Only a positive size replaces the stored size.
      this.wrap = (size == 0);
      if (size > 0)
      {
         this.size = size;
      }
      this.visible = visible;
      this.locked = locked;
   }

   public final String toString()
   {
      return super.toString();
   }
}
