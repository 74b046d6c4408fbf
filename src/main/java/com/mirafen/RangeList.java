/*
 * Growable list of CellRange2 items with an optional sheet. Each addition replaces items with a
 * longer array, so items is null when empty and its length is the size. get can widen a stored
 * range over the sheet's merged ranges. appendRanges writes ranges as text, and toString uses it
 * with no '$' and no sheet prefix.
 */
package com.mirafen;

import sheet.format.FormatDefaults;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.TextBuffer;

/**
 * internally an array of cell range objects
 */
public class RangeList extends CellBase implements ContextAware
{
    
    public Sheet sheet;
    public CellRange2[] items;
    
    public RangeList() {

    }

    /**
     * Each range of the other list is wrapped in a new CellRange2, and the other list's sheet is
     * taken over.
     */
    public RangeList(RangeList other) {
        copy(other);
    }

    public void addBounds(int row0, int col0, int row1, int col1)
    {
        CellRange2 base = appendRange();
        base.setRange(row0, col0, row1, col1);
    }

    public final void addRanges(int itemCount, CellRange2[] array)
    {
        // A count of zero or less changes nothing; array must hold at least itemCount entries.
        if(itemCount > 0)
        {
            int oldSize = size();
            CellRange2[] nw = new CellRange2[oldSize + itemCount];
            if(oldSize > 0) {
                System.arraycopy(items, 0, nw, 0, oldSize);
            }
            for(int i = 0; i < itemCount; i++) {
                nw[oldSize + i] = new CellRange2(array[i]);
            }
            items = nw;
        }
    }

    public final void addAll(RangeList other)
    {
        addRanges(other.size(), other.items);
    }

    public final void addSpan(GridPoint start, GridPoint end)
    {
        CellRange2 base = appendRange();
        base.setFrom(start, end);
    }

    public void add(CellRange2 base)
    {
        CellRange2 base2 = appendRange();
        base2.copy(base);
    }

    public void clear()
    {
        // Sets items to null, so size becomes 0.
        items = null;
    }

    public final void copy(RangeList other)
    {
        clear();
        sheet = other.sheet;
        addRanges(other.size(), other.items);
    }

    public final int size()
    {
        if(items == null) {
            return 0;
        } else {
            return items.length;
        }
    }

    /**
     * Returns the range at index i, widened over the merged ranges of the
     * sheet that it touches.
     */
    public CellRange2 get(int i)
    {
       // The element stored in the list is returned, not base2. When a merged range meets it,
       // adjustMatching widens that element in place, so later calls see the widened range.
       CellRange2 base = items[i];
       CellRange2 base2 = new CellRange2(base);
       // With no sheet or no merged ranges the range comes back unchanged.
       if(sheet!=null && sheet.mergedRanges!=null)
       if(sheet.mergedRanges.containsMatching(base2)) {
           sheet.mergedRanges.adjustMatching(base);
       }
       return base;

       
    }

    /**
     * Appends another CellRange2 onto the list
     * @return the cell range just added
     */
    public final CellRange2 appendRange()
    {
        // Every append copies the whole array, so appending n ranges one by one copies on the
        // order of n squared elements.
        int oldSize = size();
        CellRange2 bases2[] = new CellRange2[oldSize + 1];
        if(oldSize > 0) {
            System.arraycopy(items, 0, bases2, 0, oldSize);
        }
        bases2[oldSize] = new CellRange2();
        items = bases2;
        return items[oldSize];
    }
    
    public final TextBuffer buildRanges(int i)
    {
        TextBuffer buffer = new TextBuffer();
        appendRanges(size(), items, buffer, false, null, i);
        return buffer;
    }

    /**
     * Writes the ranges as A1 style references into the buffer, with '$'
     * markers when flag is set and a sheet prefix when a sheet is given.
     */
    public static final void appendRanges(int blockA, CellRange2[] array, TextBuffer stringbuffer, boolean flag, Sheet sheet,
            int i)

    {
        // A nonzero low byte of i selects the list separator from FormatDefaults; zero gives ','.
        // toRangeString passes 1.
        char c = (i & 0xFF) != 0 ? FormatDefaults.getInstance()
                .listSeparator : ',';
        // The buffer is emptied first, so earlier contents are lost.
        stringbuffer.reset();
        for(int j = 0; j < blockA; j++)
        {
            CellRange2 base2 = array[j];
            // A separator goes before each range except the first, judged by the buffer length.
            if(stringbuffer.length != 0) {
                stringbuffer.append(c);
            }
            if(sheet != null)
            {
                stringbuffer.append(sheet.getSheetName());
                stringbuffer.append('!');
            }
           
            int b1 = base2.row1;
            int b2 = base2.col1;
            if(flag) {
                stringbuffer.append('$');
            }
            
            Workbook.writeColumnName(b2, stringbuffer);
            if(flag) {
                stringbuffer.append('$');
            }
            // Rows are written 1-based: row index 4 is written as 5.
            stringbuffer.append(b1 + 1);
            
            // A single cell is written once; otherwise ':' and the second corner follow, each with
            // its own '$' markers when flag is set.
            if(!base2.isSingleCell())
            {
                stringbuffer.append(':');
                b1 = base2.row2;
                b2 = base2.col2;
                if(flag){
                    stringbuffer.append('$');
                }
                Workbook.writeColumnName(b2, stringbuffer);
                if(flag){
                    stringbuffer.append('$');
                }
                stringbuffer.append(b1 + 1);
            }
        }
        return;
        
    }

    /**
     * sets a singular range to be one item in the array
     */
    public final void setSheetRange(Sheet sheet2, int row0, int col0, int row1, int col1)
    {
        // A list of exactly one range reuses it; any other size is reset to one fresh range.
        if(size()!=1){
            clear();
            appendRange();
            
        }
        sheet = sheet2;
        items[0].setRange(row0, col0, row1, col1);
        
    }

    public final String toString() {
       return toRangeString(this);
    }

    public static final String toRangeString(RangeList rangeList2) {
       TextBuffer tb=new TextBuffer();
       appendRanges(rangeList2.size(),rangeList2.items,tb,false,null,1);
      
      
       return tb.toString();
    }

}
