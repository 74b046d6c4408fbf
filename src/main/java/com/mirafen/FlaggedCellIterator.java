/*
 * Three nested cursors walk a group: nextItem over workbooks, nextSheet over their sheets and
 * nextRow over the row slots in sheet.columns. next first resumes the column scan in currentRow,
 * then falls back to each outer level in turn. restart must run before the first next. All
 * position state sits in public fields, and row2 and col2 from CellRange2 are reset for each sheet
 * and each row.
 */
package com.mirafen;

/**
 * Iterates over the cells carrying flag 0x1000 in every sheet of the
 * workbooks of a group, skipping read-only workbooks and those the filter
 * does not contain.
 */

public class FlaggedCellIterator extends CellRange2
{

    public Workbook workbook;
    public GraphicObject currentCell;
    public int itemIndex;
    public int columnIndex;
    public int rowIndex;
    public int sheetIndex;
    public CellSlotList currentRow;
    public Sheet currentSheet;
    public CellGroup filter;
    ObjectGroup items;

    public FlaggedCellIterator(ObjectGroup ints)
    {
        items = ints;
    }

    public final boolean restart()
    {
        // The pre-increment in nextItem then starts at index 0.
        itemIndex = -1;
        return nextItem();
    }

    public final boolean next()
    {
        // columnIndex still points at the last match, so the scan continues from the slot after
        // it.
        while(columnIndex < col2)
        {
            columnIndex++;
            GraphicObject cell = currentRow.cells[columnIndex];
            if(cell != null && (cell.flags & 0x1000) != 0)
            {
                currentCell = cell;
                return true;
            }
        }
        // The short-circuit tries the next row first, then the next sheet, then the next workbook.
        return nextRow() || nextSheet() || nextItem();
    }

    private final boolean nextItem()
    {
        while(++itemIndex < items.count)
        {
            workbook = items.getObject(itemIndex);
            if(!workbook.readOnly && (filter == null || filter.contains(workbook)))
            {
                sheetIndex = -1;
                if(nextSheet())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean nextRow()
    {
        while(rowIndex < row2)
        {
            rowIndex++;
            // Null row slots are skipped.
            CellSlotList row = currentRow = currentSheet.columns[rowIndex];
            if(row != null)
            {
                col1 = 0;
                columnIndex = 0;
                col2 = currentRow.count - 1;
                for(; columnIndex <= col2; columnIndex++)
                {
                    GraphicObject cell = currentRow.cells[columnIndex];
                    if(cell != null && (cell.flags & 0x1000) != 0)
                    {
                        currentCell = cell;
                        return true;
                    }
                }

            }
        }
        return false;
    }

    private final boolean nextSheet()
    {
        do
        {
            if(++sheetIndex >= workbook.getSheetCount())
            {
                return false;
            }
            currentSheet = workbook.getSheet(sheetIndex);
            // row2 becomes the sheet's last row index, which bounds nextRow.
            setRowRange(0, currentSheet.count - 1);
            rowIndex = -1;
        } while(!nextRow());
        return true;
    }
}
