package com.mirafen;

/**
 * Iterates over the formula cells not yet placed in the recalculation chain (flag 0x1000 without
 * 0x2000) in a block of rows and columns over the sheets sheetFrom..sheetTo of one workbook.
 */
public class AreaIterator extends CellRange2
{
    public Workbook book;
    public int sheetFrom;
    public int sheetTo;
    public Sheet sheet;
    public GraphicObject current;
    int sheetIndex;
    int row;
    int col;

    public AreaIterator(Workbook book)
    {
        this.book = book;
    }

    public final void copy(AreaIterator other)
    {
        super.copy(other);
        book = other.book;
        sheetFrom = other.sheetFrom;
        sheetTo = other.sheetTo;
        sheet = other.sheet;
        current = other.current;
        sheetIndex = other.sheetIndex;
        row = other.row;
        col = other.col;
    }

    // Returns false when the block holds no such cell on any of the sheets. Reversed spans are
    // put in order first.
    public final boolean start()
    {
        if (sheetFrom > sheetTo)
        {
            int swap = sheetFrom;
            sheetFrom = sheetTo;
            sheetTo = swap;
        }
        setRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
        sheetIndex = sheetFrom - 1;
        return nextSheet();
    }

    // Moves on from the current cell: the rest of this sheet's block, then the later sheets.
    public final boolean advance()
    {
        return nextCell() || nextSheet();
    }

    private final boolean nextSheet()
    {
        while (++sheetIndex <= sheetTo && sheetIndex < book.getSheetCount())
        {
            sheet = book.getSheet(sheetIndex);
            row = row1;
            col = col1 - 1;
            if (nextCell())
                return true;
        }
        return false;
    }

    private final boolean nextCell()
    {
        for (; row <= row2 && row < sheet.count; row++, col = col1 - 1)
        {
            CellSlotList cells = sheet.columns[row];
            if (cells == null)
                continue;
            while (++col <= col2 && col < cells.count)
            {
                GraphicObject cell = cells.cells[col];
                if (cell != null && (cell.flags & 0x3000) == 0x1000)
                {
                    current = cell;
                    return true;
                }
            }
        }
        return false;
    }
}
