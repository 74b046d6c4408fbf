/*
 * Orders formula cells so that each comes after the formula cells and names it refers to.
 * beginRecalc resets the queued cells and flags named formulas. runQueue then walks each queued
 * cell's tokens, whose skip methods call back visitCell, markRange, visitRange or
 * copy(DefinedName) to push a frame for a referenced formula cell or name. When a frame's tokens
 * run out, a cell frame appends its cell to the engine's startCell/lastCell chain through
 * FormulaCell.next, and the parent frame is restored. context.state records progress, so a call
 * interrupted by checkNotWaiting can resume where it stopped.
 */
package formula;

import com.mirafen.AreaIterator;
import com.mirafen.CellPainter;
import com.mirafen.DefinedName;
import com.mirafen.GridPoint;
import com.mirafen.Sheet;

/**
 * Frame of a depth-first walk over formula references without recursion. next links to the parent
 * frame, and popped frames go back to the engine's statePool list.
 */
class RecalcState extends BaseToken {
   Sheet sheet;
   int row;
   int col;
   AreaIterator range;
   /**
    * Non-null while this frame walks a defined name's formula rather than a cell's formula.
    */
   DefinedName nameRef;
   RecalcState next;
   FormulaCell cellRef;
   /**
    * Current token of the frame; null once the frame's tokens are used up.
    */
   Node2 node;
   RecalcEngine context;
   /**
    * True in a saved parent frame that was stepping through a range. When the child frame is
    * popped, runQueue resumes the range iterator instead of revisiting the token.
    */
   boolean pending;

   RecalcState(RecalcEngine engine) {
      context = engine;
      range = new AreaIterator(null);
   }

   private final void copy(RecalcState other) {
      sheet = other.sheet;
      row = other.row;
      col = other.col;
      range.copy(other.range);
      next = other.next;
      cellRef = other.cellRef;
      node = other.node;
      pending = other.pending;
      nameRef = other.nameRef;
   }

   // First phase: resets the queued formula cells and marks the flags of named formulas.
   private final boolean beginRecalc() throws InterruptedException {
      com.mirafen.FlaggedCellIterator iter = context.cellIterator;
      // State 0 restarts the queue iterator and gives up when the queue is empty. State 1 means an
      // earlier call was interrupted, and the loop continues from the iterator's current cell.
      if (context.state == 0 && !iter.restart())
         return false;
      boolean notify = context.showProgress;
      context.state = 1;
      do {
         if (notify)
            context.dateContext.checkNotWaiting();
         FormulaCell cell = (FormulaCell) iter.currentCell;
         // Clears the link left by a previous ordering, so the chain built in runQueue starts
         // fresh.
         cell.next = null;
         cell.unmarkLocked();
      } while (iter.next());
      com.mirafen.ObjectGroup group = context.group;
      for (int i = 0; i < group.count; i++) {
         com.mirafen.Workbook book = group.getObject(i);
         for (int j = 0; j < book.getDefinedNameCount(); j++) {
            DefinedName name = book.getDefinedName(j);
            if (name != null && name.formula != null)
               markOwnerFlags(name);
         }
      }
      // State 2 tells recalc and runQueue that this phase is done.
      context.state = 2;
      return true;
   }

   final void markRange(int firstRow, int firstCol, int lastRow, int lastCol) {
      range.book = sheet.book;
      range.sheetFrom = range.sheetTo = cellRef.sheet.getSheetIndex();
      // Corners are normalized: (5, 3) to (2, 1) becomes rows 2 to 5 and columns 1 to 3.
      if (firstRow > lastRow) {
         int swap = firstRow;
         firstRow = lastRow;
         lastRow = swap;
      }
      if (firstCol > lastCol) {
         int swap = firstCol;
         firstCol = lastCol;
         lastCol = swap;
      }
      range.row1 = firstRow;
      range.col1 = firstCol;
      range.row2 = lastRow;
      range.col2 = lastCol;
      // A range with no cells moves straight to the next token.
      if (range.start())
         visitRange();
      else
         node = node.next;
   }

   final void visitRange(com.mirafen.Workbook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
      range.book = book;
      range.sheetFrom = firstSheet;
      range.row1 = firstRow;
      range.col1 = firstCol;
      range.sheetTo = lastSheet;
      range.row2 = lastRow;
      range.col2 = lastCol;
      if (range.start())
         visitRange();
      else
         node = node.next;
   }

   // Second phase: walks the tokens of each queued cell and follows its references depth first.
   private final void runQueue() throws InterruptedException {
      com.mirafen.FlaggedCellIterator iter = context.cellIterator;
      new GridPoint();
      boolean notify = context.showProgress;
      // Only a fresh walk restarts the iterator; at state 3 the frame already held in this object
      // is resumed.
      if (context.state == 2) {
         iter.restart();
         loadCell((FormulaCell) iter.currentCell);
      }
      context.state = 3;
      outer: while (true) {
         // The token either advances node or pushes a frame for something it references.
         node.skip(this);
         if (node == null) {
            do {
               int advance = 0;
               // A finished cell frame marks its cell locked and appends it to the ordered chain,
               // after every frame it pushed.
               if (nameRef == null) {
                  cellRef.markLocked();
                  if (context.lastCell == null)
                     context.startCell = cellRef;
                  else
                     context.lastCell.next = cellRef;
                  context.lastCell = cellRef;
                  // With no parent frame the root cell is done, and the next queued cell without
                  // the 0x2000 flag becomes the new root; the walk ends when the queue runs out.
                  if (next == null) {
                     do {
                        if (!iter.next())
                           return;
                     } while ((iter.currentCell.flags & 0x2000) != 0);
                     loadCell((FormulaCell) iter.currentCell);
                     if (notify)
                        context.dateContext.checkNotWaiting();
                     continue outer;
                  }
               } else {
                  CellPainter expression = nameRef.formula;
                  if ((0x1b0 & ((ParsedFormula) expression).flags) == 0)
                     ((ParsedFormula) expression).flags = (short) (((ParsedFormula) expression).flags & 0xff7f);
                  // A finished name frame unmarks the name and moves the parent past the token
                  // that referred to it.
                  nameRef.setMarked(false);
                  nameRef = null;
                  advance = 1;
               }
               RecalcState parent = next;
               // Restores the parent frame into this object and returns the parent's object to the
               // pool.
               copy(parent);
               RecalcEngine engine = context;
               parent.next = engine.statePool;
               engine.statePool = parent;
               if (pending) {
                  pending = false;
                  if (range.advance())
                     visitRange();
                  else
                     advance = 1;
               }
               // A cell frame popped without a pending range leaves the parent's node unchanged,
               // so skip visits that token again.
               if (advance != 0)
                  node = node.next;
            } while (node == null);
            if (notify)
               context.dateContext.checkNotWaiting();
         }
      }
   }

   final void copy(DefinedName definedName) {
      // The mark stops a name already on the stack from being entered again; only formulas
      // carrying 0x80 from markOwnerFlags are followed.
      if (!definedName.isMarked()) {
         ParsedFormula formula = (ParsedFormula) definedName.formula;
         if (formula != null && (formula.flags & 0x80) != 0) {
            push(this, sheet, cellRef, definedName, context.getBottom());
            return;
         }
      }
      node = node.next;
   }

   private final void visitRange() {
      do {
         // Cells already carrying 0x4000 are not entered again; meeting one sets iterative.
         if ((range.current.flags & 0x4000) == 0) {
            // Set before propagate so the saved parent copy carries it; the child frame starts
            // with it cleared.
            pending = true;
            propagate(this, range.sheet, (FormulaCell) range.current);
            return;
         }
         context.iterative = true;
      } while (range.advance());
      node = node.next;
   }

   final void visitCell(Sheet targetSheet, int cellRow, int cellCol) {
      com.mirafen.GraphicObject target = targetSheet.getCell(cellRow, cellCol);
      // Only formula cells, with 0x1000 set and 0x2000 clear, are followed; empty or other cells
      // just advance the token.
      if (target != null && (target.flags & 0x3000) == 4096) {
         if ((target.flags & 0x4000) == 0) {
            propagate(this, targetSheet, (FormulaCell) target);
            return;
         }
         context.iterative = true;
      }
      node = node.next;
   }

   private final void propagate(RecalcState state, Sheet targetSheet, FormulaCell cell) {
      // The current frame is copied into a pooled object that becomes the parent, and this object
      // then walks the referenced cell.
      RecalcState saved = context.getBottom();
      saved.copy(state);
      state.loadCellWithParent(targetSheet, cell, saved);
      // For a hidden formula, the anchor cell is also walked, with its position read from the head
      // token. This happens only when this cell is not the anchor itself.
      if (cell.formula.isHidden()) {
         ParsedFormula formula = cell.formula;
         int anchorRow = formula.getRight();
         int anchorCol = formula.getLeft();
         if (cell.row != anchorRow || cell.col != anchorCol) {
            com.mirafen.GraphicObject anchor = targetSheet.getCell(anchorRow, anchorCol);
            // The anchor frame is pushed above the referenced cell's frame, so the anchor finishes
            // and is ordered before that cell; an anchor carrying 0x4000 only sets iterative.
            if ((anchor.flags & 0x3000) == 4096) {
               if ((anchor.flags & 0x4000) != 0)
                  context.iterative = true;
               else
                  propagate(this, targetSheet, (FormulaCell) anchor);
            }
         }
      }
   }

   private final static void push(RecalcState state, Sheet targetSheet, FormulaCell cell, DefinedName definedName, RecalcState saved) {
      saved.copy(state);
      state.sheet = targetSheet;
      // The name's tokens run with the referring cell's sheet, row, column and cellRef; the name
      // stays marked until its frame is popped.
      state.node = ((ParsedFormula) definedName.formula).head;
      state.row = cell.row;
      state.col = cell.col;
      state.cellRef = cell;
      cell.markSelected();
      state.next = saved;
      state.nameRef = definedName;
      definedName.setMarked(true);
   }

   private final void loadCell(FormulaCell cell) {
      sheet = cell.sheet;
      node = cell.formula.head;
      cellRef = cell;
      cell.markSelected();
      row = cell.row;
      col = cell.col;
      nameRef = null;
      pending = false;
   }

   private final void loadCellWithParent(Sheet targetSheet, FormulaCell cell, RecalcState parent) {
      sheet = targetSheet;
      node = cell.formula.head;
      cellRef = cell;
      cell.markSelected();
      row = cell.row;
      col = cell.col;
      nameRef = null;
      pending = false;
      next = parent;
   }

   private final void markOwnerFlags(DefinedName definedName) {
      ParsedFormula formula = (ParsedFormula) definedName.formula;
      short bits = formula.flags;
      // Any nonzero flags gain 0x80, and all other bits are kept: 0x04 becomes 0x84, while 0 stays
      // 0 and the name is then not followed.
      if (bits != 0)
         bits |= 0x80;
      formula.flags = (short) (formula.flags & ~0x1f0 | bits);
   }

   final void recalc() throws InterruptedException {
      // Skips the first phase once it is complete, so an interrupted walk resumes in runQueue.
      if (context.state >= 2 || beginRecalc())
         runQueue();
   }
}
