/*
 * Applies edit operations to every sheet marked in the view's sheet set, one sheet at a time. Each
 * public operation calls beginIteration, which reloads the sheet set, the book and the selection
 * ranges from the view and rewinds the index, then loops on advance, which moves currentCell to
 * the next marked sheet. Because index and currentCell are shared fields, a method that calls
 * another iterating method lets that loop finish before starting its own, as setCellFormat does
 * with applyStyle. Insert and delete check or format the affected block on every sheet, then call
 * shiftCells, which also hands the block and its offset to the book's operations object.
 */
package com.mirafen;

import app.model.BaseSpec;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.TextBuffer;

public class CellRangeWriter extends CellBase implements SpreadsheetConstants, ContextAware
{
  CellEditHandler owner;
  SheetView model;
  /**
   * cursor, book, ranges and index are written only by beginIteration and advance; their values
   * persist between operations until the next beginIteration.
   */
  CellFlags cursor;
  Workbook book;
  DataValidation ranges;
  /**
   * Holds the sheet advance last found; it is not cleared when advance returns false, so after a
   * loop it still names the last marked sheet.
   */
  Sheet currentCell;
  int index;

    /**
     * Scratch ranges shared by normalizeRanges and normalizeColumns; each range processed
     * overwrites both.
     */
    CellRange2 rangeBuffer, tempRange;

    public CellRangeWriter(CellEditHandler a)
    {
        rangeBuffer = new CellRange2();
        tempRange = new CellRange2();
        owner = a;
        // The view is taken once from the handler; every later beginIteration reads the sheet set
        // and selection through it.
        model = a.getHost();
    }

    /**
     * Calls fillSeries once for each marked sheet, passing that sheet and the seven arguments
     * unchanged.
     */
    public final void setCellRange(int i, int j, int k, int l, int i1, int j1, int k1) throws CellException
    {
        for(beginIteration(); advance();)
            book.getNameList().fillSeries(currentCell, i, j, k, l, i1, j1, k1);

    }

    /**
     * A zero code skips the check entirely. An exception from one sheet stops the loop, so later
     * sheets are not checked.
     */
    public final void applyStyle(int i, int j, int k, int l, short word0) throws CellException
    {
        if(word0 != 0)
        {
            for(beginIteration(); advance();)
                currentCell.checkProtected(i, j, k, l, word0);

        }
    }

    public final void applyRangeStyle(CellRange2 a, short word0) throws CellException
    {
        applyStyle(a.row1, a.col1, a.row2, a.col2, word0);
    }

    public final void applyStyleToAll(short word0) throws CellException
    {
        if(word0 != 0)
        {
            for(beginIteration(); advance();)
            {
                // Every selection range is checked on every marked sheet, in sheet order and then
                // range order.
                for(int i = 0; i < ranges.size(); i++)
                {
                    CellRange2 cr = ranges.get(i);
                    currentCell.checkProtected(cr.row1, cr.col1, cr.row2, cr.col2, word0);
                }

            }

            // The sheets' protection checks above change nothing, so code 29 here leaves the book
            // as it was.
            if((word0 & 1) != 0 && ranges.owner.isProtected())
            {
                for(ObjectBounds2 ob = ranges.head; ob != null; ob = ob.next)
                    if(ob.target.locked)
                        throw new CellException((short)29);

            }
        }
    }

    public final void setCellFormat(int i, int j, int k, int l, boolean flag, short word0, short word1, boolean flag1) throws CellException
    {
        // The check runs on all sheets before any format is applied, so a failing check leaves
        // every sheet unformatted by this call.
        if(word0 != 0)
            applyStyle(i, j, k, l, word0);
        for(beginIteration(); advance();)
            currentCell.applyFormat(i, j, k, l, flag, (short)0, word1, flag1);

    }

    public final void setRangeFormat(CellRange2 r, boolean flag, short word0, short word1, boolean flag1) throws CellException
    {
        setCellFormat(r.row1, r.col1, r.row2, r.col2, flag, word0, word1, flag1);
    }

    /**
     * Splits each multi-row selection range into its first row and the rows below it and passes
     * both to copy. A range over rows 3 to 6 gives tempRange rows 3 to 3 and rangeBuffer rows 4 to
     * 6. Single-row ranges are skipped.
     */
    public final void normalizeRanges() throws CellException
    {
        for(int i = 0; i < ranges.size(); i++)
        {
            CellRange2 cr = ranges.get(i);
            tempRange.copy(cr);
            if(tempRange.rowCount() > 1)
            {
                rangeBuffer.copy(tempRange);
                tempRange.setRow2(tempRange.row1);
                rangeBuffer.setRow1(rangeBuffer.row1 + 1);
                // With 7 as word1, 7 & 3 is 3, not 2, so copy does not call recalcIfChanged.
                byte byte0 = 7;
                copy(rangeBuffer, tempRange, byte0, false, byte0);
            }
        }

    }

    /**
     * Copies r and r1 within each marked sheet, passing the sheet as both source and target. word1
     * 6 gives 6 & 3 = 2, so the recalculation runs on the first sheet only; word1 7 never triggers
     * it.
     */
    public final void copy(CellRange2 r, CellRange2 r1, short word0, boolean flag, short word1) throws CellException
    {
        // auto-fit is switched on only before the first sheet is copied
        boolean flag1 = (word1 & 3) == 2;
        // The update clause clears flag1 after each pass.
        for(beginIteration(); advance(); flag1 = false)
        {
            if(flag1)
                currentCell.book.recalcIfChanged(true);
            currentCell.copy(r, currentCell, r1, null, word0, flag, word1);
        }

    }

    /**
     * The column form of normalizeRanges: a range over columns 2 to 5 gives tempRange column 2 and
     * rangeBuffer columns 3 to 5.
     */
    public final void normalizeColumns() throws CellException
    {
        for(int i = 0; i < ranges.size(); i++)
        {
            CellRange2 cr = ranges.get(i);
            tempRange.copy(cr);
            if(tempRange.columnCount() > 1)
            {
                rangeBuffer.copy(tempRange);
                tempRange.setCol2(tempRange.col1);
                rangeBuffer.setCol1(rangeBuffer.col1 + 1);
                byte byte0 = 7;
                copy(rangeBuffer, tempRange, byte0, false, byte0);
            }
        }

    }

    /**
     * Mode 4 widens the block to all rows and falls into the column case 1; mode 3 widens it to
     * all columns and falls into the row case 2. The block then starts just past the deleted span
     * and ends no earlier than column 32767 or row 0x3fffffff. Deleting columns 2 to 4 gives j1 =
     * 3 and the block columns 5 to 32767. Any other mode leaves both offsets zero.
     */
    public final void deleteCells(int i, int j, int k, int l, short word0, ShiftContext xb) throws CellException
    {
        int i1 = 0;
        int j1 = 0;
        switch(word0)
        {
        case 4:
            i = 0;
            k = 0x3fffffff;
            // fall through

        case 1:
            setCellFormat(i, j, k, l, false, (short)7, (short)3, false);
            j1 = (l - j) + 1;
            j = l + 1;
            l += j1;
            if(l < 32767)
                l = 32767;
            break;
        case 3:
            j = 0;
            l = 32767;
            // fall through

        case 2:
            // The flag is true only when the block spans columns 0 to 32767, which mode 3 always
            // sets; mode 2 with a narrower column span passes false.
            setCellFormat(i, j, k, l, j == 0 && l == 32767, (short)7, (short)3, false);
            i1 = (k - i) + 1;
            i = k + 1;
            k += i1;
            // Deleting rows 10 to 12 gives i1 = 3 and a block from row 13 to row 0x3fffffff,
            // shifted up by 3.
            if(k < 0x3fffffff)
                k = 0x3fffffff;
            break;
        }
        // For any other mode both offsets are zero, so each sheet still gets a zero shift and
        // copyBlock is skipped.
        shiftCells(i, j, k, l, -i1, -j1, false, true, xb);
    }

    public final void setValueAt(MessageSink mb, int i, int j, TextBuffer sb) throws CellException
    {
        applyStyle(i, j, i, j, (short)3);
        for(beginIteration(); advance();)
            currentCell.enterValue(mb, i, j, sb);

    }

    public final void setValueRange(MessageSink mb, int i, int j, int k, int l, TextBuffer sb) throws CellException
    {
        applyStyle(i, j, k, l, (short)3);
        for(beginIteration(); advance();)
            currentCell.enterFormulaRange(mb, i, j, k, l, sb);

    }

    /**
     * Scans forward from the stored index to the next set bit. With bits 0 and 2 set, three calls
     * after beginIteration return true at 0, true at 2, then false, leaving index at the array
     * length.
     */
    public final boolean advance()
    {
        for(; ++index < cursor.bits.length;)
            if(cursor.isSetAt(index))
            {
                currentCell = cursor.owner.getSheet(index);
                return true;
            }

        return false;
    }

    public final Sheet getCurrentCell()
    {
        return currentCell;
    }

    /**
     * Uses the same mode handling as deleteCells. The cells that would be pushed past the last
     * column or row must be empty on every sheet, or code 13 is thrown. Inserting columns 2 to 4
     * gives j1 = 3, checks columns 32765 to 32767 and ends the block at column 32765.
     */
    public final void insertCells(int i, int j, int k, int l, short word0, ShiftContext xb) throws CellException
    {
        int i1 = 0;
        int j1 = 0;
        switch(word0)
        {
        case 4:
            i = 0;
            k = 0x3fffffff;
            // fall through

        case 1:
            j1 = (l - j) + 1;
            // The check runs before anything changes, so code 13 leaves every sheet as it was.
            if(!canShift(i, 32768 - j1, k, 32767))
                throw new CellException((short)13);
            // Code 6 is checked over the columns that will move, from j up to the new last column.
            applyStyle(i, j, k, 32768 - j1, (short)6);
            l = 32768 - j1;
            break;
        case 3:
            j = 0;
            l = 32767;
            // fall through

        case 2:
            i1 = (k - i) + 1;
            // Inserting rows 10 to 12 gives i1 = 3, checks rows 0x3ffffffd to 0x3fffffff on every
            // sheet, then ends the block at row 0x3ffffffd and shifts it down by 3.
            if(!canShift(0x40000000 - i1, j, 0x3fffffff, l))
                throw new CellException((short)13);
            applyStyle(i, j, 0x40000000 - i1, l, (short)6);
            k = 0x40000000 - i1;
            break;
        }
        // Skips the shift when the computed end lies before the start; for any other mode the
        // block is unchanged and the offsets are zero.
        if(k >= i && l >= j)
            shiftCells(i, j, k, l, i1, j1, true, false, xb);
    }

    /**
     * Returns false at the first sheet whose iterator finds a cell in the block, leaving later
     * sheets unvisited. With no marked sheet it returns true.
     */
    public final boolean canShift(int i, int j, int k, int l)
    {
        for(beginIteration(); advance();)
        {
            SheetCellIterator sci = new SheetCellIterator(currentCell, i, j, k, l);
            if(sci.moveToFirst())
                return false;
        }

        return true;
    }

    public final void shiftCells(int i, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1, ShiftContext xb)
        throws CellException
    {
        // The loop body is empty; the update clause does the per-sheet shift.
        for(beginIteration(); advance(); currentCell.shiftCells(i, j, k, l, i1, j1, flag));
        // The sheet index comes from currentCell after the loop, which is the last marked sheet.
        // flag1 is passed as 1 or 0.
        if((i1 | j1) != 0)
        {
            // move the references that point into the shifted block
            book.getOps().copyBlock(book, currentCell.sheetIndex, i, j, currentCell.sheetIndex, k, l, currentCell.book, currentCell.sheetIndex, i + i1, j + j1, currentCell.sheetIndex, k + i1, l + j1, flag1 ? 1 : 0, xb);
        }
    }

    /**
     * On each sheet, walks the object chain from the head while zOrder is 0 and attaches each
     * object found in the selection.
     */
    public final void detachFirstChain()
    {
        for(beginIteration(); advance();)
        {
            currentCell.objects.reset();
            GRObject nextObj2 = currentCell.objects.head;
            // Each visited object is set to zOrder 1, so the walk stops if it reaches an object
            // already visited in this pass.
            while(nextObj2 != null && nextObj2.zOrder == 0) 
            {
                nextObj2.zOrder = 1;
                // The successor is read before attachObject, since that call may relink the
                // object.
                GRObject go = nextObj2.nextObj;
                if(ranges.containsObject(nextObj2))
                    currentCell.attachObject(nextObj2);
                nextObj2 = go;
            }
        }

    }

    public final void detachSecondChain()
    {
        for(beginIteration(); advance();)
        {
            currentCell.objects.reset();
            GRObject nextObj2 = currentCell.objects.tail;
            // This is the same walk from the tail backwards, saving the predecessor before
            // insertObject.
            while(nextObj2 != null && nextObj2.zOrder == 0) 
            {
                nextObj2.zOrder = 1;
                GRObject go = nextObj2.prevObj;
                if(ranges.containsObject(nextObj2))
                    currentCell.insertObject(nextObj2);
                nextObj2 = go;
            }
        }

    }

    public final void setRowFlag(int i, int j, boolean flag) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setRowState(i, j, flag);

    }

    public final void setStringAt(int i, String s)
    {
        for(beginIteration(); advance();)
            currentCell.setColLabel(i, s);

    }

    public final void setIntAt(int i, int j, int k, boolean flag) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setColumnWidths(i, j, k, flag);

    }

    public final void setCellIndex(int i, int j, int k, boolean flag) throws CellException
    {
        // With twip widths k is passed as is; otherwise each sheet converts it from twips.
        for(beginIteration(); advance();)
            currentCell.setColumnWidths(i, j, book.isProtected() ? k : new ColumnMetrics(currentCell, currentCell.editState, currentCell.editState, false).convert(k, false), flag);

    }

    public final void setFormatIndex(int i)
    {
        for(beginIteration(); advance();)
            currentCell.deleteColumnMeta(i, true);

    }

    public final void setFlag(int i, boolean flag)
    {
        for(beginIteration(); advance();)
            currentCell.deleteRowMeta(i, flag);

    }

    public final void setGlobalFlag(boolean flag)
    {
        for(beginIteration(); advance();)
            currentCell.setAutoFit(flag);

    }

    /**
     * Each sheet gets its own buffer from the book's context, released before the next sheet.
     */
    public final void setNamedValue(int i, int j, boolean flag, String s, int k) throws CellException
    {
        for(beginIteration(); advance();)
        {
            BaseSpec bs = book.context.obtainStringBuffer(s);
            currentCell.setFormulaInternal(i, j, flag, bs, k);
            book.context.release(bs);
        }

    }

    public final void enableIndex(int i)
    {
        enableIndex(i, true);
    }

    /**
     * The one-argument form calls this with true.
     */
    public final void enableIndex(int i, boolean flag)
    {
        for(beginIteration(); advance();)
            currentCell.updateRowMeta(i, flag);

    }

    public final void disableIndex(int i)
    {
        for(beginIteration(); advance();)
            currentCell.updateColumnMeta(i);

    }

    public final void setBlockFlag(int i, int j, boolean flag) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setColumnState(i, j, flag);

    }

    public final void setNumber(int i, int j, double d) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setNumber(i, j, d);

    }

    public final void setCellFlags(int i, int j, int k, boolean flag, boolean flag1) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setRowHeights(i, j, k, flag, flag1);

    }

    public final void setRangeFlag(int i, int j, boolean flag) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setBoolean(i, j, flag);

    }

    public final void setStringCell(int i, String s)
    {
        for(beginIteration(); advance();)
            currentCell.setRowLabel(i, s);

    }

    public final void setCellText(int i, int j, String s) throws CellException
    {
        for(beginIteration(); advance();)
            currentCell.setString(i, j, s);

    }

    public final void setFormula(String s)
    {
        for(beginIteration(); advance();)
            currentCell.setComment(s);

    }

    /**
     * Rereads everything from the view so each operation sees the sheet set and selection of its
     * own call time. Starting at -1 makes the first advance test index 0.
     */
    public final void beginIteration()
    {
        cursor = model.getLayoutInfo();
        book = cursor.owner;
        ranges = model.getSelectionRanges();
        index = -1;
    }
}
