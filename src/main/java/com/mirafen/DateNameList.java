/*
 * Keeps delimited name lists, seeded with short and long weekday and month names, and uses them to
 * continue text fill series. findFillSeries checks whether a text cell, and the cells just before
 * it, match consecutive entries of one list. It reports the list, the entry after the match and
 * the run length. fillSeries then writes the following entries into the next cells, wrapping past
 * the list's end.
 */
package com.mirafen;

import sheet.format.FormatDefaults;
import app.model.Cell;
import app.model.DelimitedText;
import app.model.NodeArray;

public class DateNameList extends NodeArray {
    Workbook localeInfo;

    DateNameList(Workbook localeInfo) {
        this.localeInfo = localeInfo;
        addNameList("Sun;Mon;Tue;Wed;Thu;Fri;Sat");
        addNameList("Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday");
        addNameList("Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec");
        addNameList("January;February;March;April;May;June;July;August;September;October;November;December");
    }

    public final void addNameList(String values) {
        // Appends after the current last entry.
        addName(count, values);
    }

    public final void setNameCount(int count) {
        removeRange(count, 1);
        invalidate();
    }

    public final String getName4(int index) {
        return new String(((DelimitedText) items[index]).chars);
    }

    public final void addName(int index, String values) {
        // Fields are split with the list separator FormatDefaults reports at the moment the list
        // is added.
        DelimitedText list = new DelimitedText(FormatDefaults.getInstance().listSeparator);
        list.setText(values);
        ensureSize(index + 1);
        // ensureSize makes the index valid; any entry already there is cleared and replaced.
        nullAt(index);
        items[index] = list;
    }

    /**
     * stepRow and stepCol count the cells still to fill below and to the right, and rows are used
     * up first. The do-while writes at least once, so callers need one of them positive.
     */
    final void fillSeries
            (Sheet sheet,
             int startRow, int startCol, int stepRow, int stepCol,
             int searchStepRow, int searchStepCol, int fillCount) throws CellException {
        DelimitedText[] list = new DelimitedText[1];
        int[] startPos = new int[1];
        int[] itemCount = new int[1];
        // Fails with GENERAL when no list matches or the matched run is shorter than fillCount.
        if (!findFillSeries
                (sheet, startRow, startCol, list, startPos, itemCount, searchStepRow, searchStepCol) ||
                itemCount[0] < fillCount)
            throw new CellException(CellException.GENERAL);

        int listSize = list[0].fieldCount();
        do {
            if (stepRow > 0) {
                startRow++;
                stepRow--;
            } else {
                startCol++;
                stepCol--;
            }
            // Example: the start cell holds Tue in the short weekday list, so startPos is 3 and
            // the cells get Wed, Thu, Fri, Sat, then Sun after the wrap to 0.
            String text = list[0].fieldAt(startPos[0]);
            sheet.setString(startRow, startCol, text);
            startPos[0] = (startPos[0] + 1) % listSize;
        } while ((stepRow | stepCol) != 0);
    }

    final boolean findFillSeries
            (Sheet sheet, int row, int col,
             DelimitedText[] ppList,
             int[] pOffset,
             int[] pItemCount,
             int rowDelta, int colDelta) throws CellException {
        Cell cell = sheet.getCell(row, col);
        DelimitedText list = null;
        int position = 0;
        int itemCount = 0;
        if (cell != null && cell.type == 2) {
            for (int i = 0; i < count; i++) {
                DelimitedText currentList = (DelimitedText) items[i];
                int listSize = currentList.fieldCount();
                for (int index = 0; index < listSize; index++)
                    if (currentList.matchesAt(cell.text, index)) {
                        int matchCount = 1;
                        // Looks back at most max(rowDelta, colDelta) cells, and never past one
                        // full cycle of the list.
                        int maxSteps = (rowDelta > colDelta ? rowDelta : colDelta);
                        int matchPosition = index;
                        int searchRow = row;
                        int searchCol = col;
                        for (; matchCount < listSize && maxSteps-- > 0; ) {
                            if (rowDelta != 0)
                                searchRow--;
                            else
                                searchCol--;
                            Cell current = sheet.getCell(searchRow, searchCol);
                            if (current == null || current.type != 2)
                                break;
                            // The entry before index 0 is the last one, so Sun is expected to be
                            // preceded by Sat.
                            if (matchPosition == 0)
                                matchPosition = listSize;
                            matchPosition--;
                            if (!currentList.matchesAt(current.text, matchPosition))
                                break;
                            matchCount++;
                        }
                        // Strictly greater keeps the earlier list on ties, so a lone May resolves
                        // to the short month list.
                        if (matchCount > itemCount) {
                            position = (index + 1) % listSize;
                            list = currentList;
                            itemCount = matchCount;
                        }
                        // Only the first matching entry of each list is tried.
                        break;
                    }
            }
        }
        if (pItemCount != null)
            pItemCount[0] = itemCount;
        ppList[0] = list;
        pOffset[0] = position;
        return itemCount != 0;
    }
}
