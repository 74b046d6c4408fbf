/*
 * Holds the two ends of a range as sheets and their workbooks, plus two reference counts. retain
 * and release move both counts together, and isSheetUnused and isCellUnused read them back.
 */
package com.mirafen;

public class CellRange extends app.model.DateTimeVariant {
   public Sheet start;
   public Sheet end;
   public Workbook endSheet;
   public Workbook startSheet;
   int sheetRefs;
   int cellRefs;

   /**
    * Starts both counts at 1 with no ends set.
    */
   public CellRange() {
      this.cellRefs = 1;
      this.sheetRefs = 1;
   }

   CellRange(Workbook startBook, Workbook endBook) {
      this.initSheets(startBook, endBook);
   }

   CellRange(Sheet first, Sheet last) {
      this.init(first, last);
   }

   /**
    * Counts can go below zero, and the unused checks test for exactly zero.
    */
   final void release() {
      --this.sheetRefs;
      --this.cellRefs;
   }

   final void retain() {
      ++this.sheetRefs;
      ++this.cellRefs;
   }

   /**
    * cellRefs always becomes 1, but sheetRefs is set to 1 only when both books are the same
    * object; otherwise it keeps its previous value, which is 0 for a new object.
    */
   private final void initSheets(Workbook startBook, Workbook endBook) {
      this.endSheet = endBook;
      this.startSheet = startBook;
      this.cellRefs = 1;
      if(this.endSheet == this.startSheet) {
         this.sheetRefs = 1;
      }

   }

   /**
    * Takes each workbook from its sheet's book field, so neither sheet may be null. A count is set
    * to 1 only when its two ends are the same object.
    */
   final void init(Sheet first, Sheet last) {
      this.end = last;
      this.endSheet = last.book;
      this.start = first;
      this.startSheet = first.book;
      if(last == first) {
         this.cellRefs = 1;
      }

      if(this.endSheet == this.startSheet) {
         this.sheetRefs = 1;
      }

   }

   public final boolean isSheetUnused() {
      return this.sheetRefs == 0;
   }

   public final boolean spansSheets() {
      return this.isSheetUnused() && this.endSheet.host != this.startSheet.host;
   }

   public final boolean isCellUnused() {
      return this.cellRefs == 0;
   }
}
