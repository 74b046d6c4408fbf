package com.mirafen;

/**
 * Visits every stored cell of a workbook, sheet by sheet; cell holds the current one.
 */
class RecordIterator extends SheetCellIterator
{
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
        return nextInColumn() || nextSheet();
    }

    private boolean nextSheet()
    {
        while (++sheetIndex < book.getSheetCount())
        {
            sheet = book.getSheet(sheetIndex);
            if (moveToFirst())
            {
                return true;
            }
        }
        return false;
    }
}
