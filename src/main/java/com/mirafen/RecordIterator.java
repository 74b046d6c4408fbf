package com.mirafen;

/**
 * Visits every stored cell of a workbook, sheet by sheet; record holds the current cell.
 */
class RecordIterator extends SheetCellIterator
{
    GraphicObject record;
    private final Workbook book;
    private int sheetIndex;

    RecordIterator(Workbook book)
    {
        this.book = book;
    }

    final boolean first()
    {
        sheetIndex = -1;
        return nextSheet();
    }

    final boolean next()
    {
        if (nextInColumn())
        {
            record = cell;
            return true;
        }
        return nextSheet();
    }

    private boolean nextSheet()
    {
        while (++sheetIndex < book.getSheetCount())
        {
            sheet = book.getSheet(sheetIndex);
            if (moveToFirst())
            {
                record = cell;
                return true;
            }
        }
        return false;
    }
}
