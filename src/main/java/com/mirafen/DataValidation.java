package com.mirafen;

/**
 * The selection of one sheet view: the cell ranges, the active cell, the fixed and the moving
 * corner of the last range, the header flags and the selected drawing objects.
 */
public class DataValidation extends RangeList {
    public CellFormat2 owner;
    public GridPoint activeCell = new GridPoint();
    public GridPoint anchor = new GridPoint();
    public GridPoint extendCell = new GridPoint();
    /** index of the range holding the active cell */
    public int activeRange;
    public boolean rowHeader;
    public boolean columnHeader;
    public boolean topLeft;
    /** selected drawing objects, in selection order */
    public ObjectBounds2 head;
    private ObjectBounds2 cursor;

    public DataValidation(CellFormat2 owner) {
        this.owner = owner;
    }

    public final void copy(DataValidation other) {
        super.copy(other);
        activeCell.copy(other.activeCell);
        anchor.copy(other.anchor);
        extendCell.copy(other.extendCell);
        activeRange = other.activeRange;
        rowHeader = other.rowHeader;
        columnHeader = other.columnHeader;
        topLeft = other.topLeft;
        head = null;
        ObjectBounds2 last = null;
        for (ObjectBounds2 ob = other.head; ob != null; ob = ob.next) {
            ObjectBounds2 c = ob.copyShell();
            if (last == null) {
                head = c;
            } else {
                last.next = c;
            }
            last = c;
        }
    }

    /** a copy of this selection that belongs to owner */
    public final DataValidation copy(CellFormat2 owner) {
        DataValidation dv = new DataValidation(owner);
        dv.copy(this);
        return dv;
    }

    /** empties the ranges, the header flags and the object selection; the active cell goes to A1 */
    public final void reset() {
        clearSelection();
        activeCell.set(0, 0);
        anchor.set(0, 0);
        extendCell.set(0, 0);
    }

    public final void clearSelection() {
        clear();
        activeRange = 0;
        rowHeader = columnHeader = topLeft = false;
        clearObjects();
    }

    /**
     * One range from (row1, col1) to (row2, col2) with the active cell at (row, col). The first
     * corner stays fixed when the selection is extended.
     */
    public final void setSelection(int row1, int col1, int row2, int col2, int row, int col) {
        clearObjects();
        setSheetRange(sheet, row1, col1, row2, col2);
        items[0].normalize();
        anchor.set(row1, col1);
        extendCell.set(row2, col2);
        activeCell.set(row, col);
        activeRange = 0;
        changed();
    }

    /** tells the owner's view that the selection changed (repaint and selection event) */
    private void changed() {
        if (owner != null && owner.listener != null)
            owner.listener.setSize(256, 0);
    }

    /** the ranges of list, with the active cell at the top left of the first */
    public final void applyRange(RangeList list) {
        clearSelection();
        if (list.size() > 0) {
            CellRange2 r = list.items[0];
            setSelection(r.row1, r.col1, r.row2, r.col2, r.row1, r.col1);
            for (int i = 1; i < list.size(); i++) {
                add(list.items[i]);
            }
        }
    }

    /**
     * Moves the active cell inside the selection. A cell that is selected keeps the ranges;
     * any other cell becomes the whole selection.
     */
    public final void setActiveCell(int row, int col) {
        for (int i = 0; i < size(); i++) {
            if (items[i].contains(row, col)) {
                activeRange = i;
                activeCell.set(row, col);
                changed();
                return;
            }
        }
        setSelection(row, col, row, col, row, col);
    }

    /** adds range as the last range, fixed at its first corner, with the active cell there */
    public final void selectRange(CellRange2 range) {
        add(range);
        anchor.set(range.row1, range.col1);
        extendCell.set(range.row2, range.col2);
        activeCell.set(range.row1, range.col1);
        activeRange = size() - 1;
        changed();
    }

    /** moves the free corner of the last range to (row, col); the active cell stays */
    public final void extendTo(int row, int col) {
        if (size() == 0) {
            setSelection(row, col, row, col, row, col);
            return;
        }
        extendCell.set(row, col);
        CellRange2 r = items[size() - 1];
        r.setFrom(anchor, extendCell);
        r.normalize();
        changed();
    }

    /**
     * Steps the active cell to the next selected cell, along the row when across is set and down
     * the column otherwise, backwards when back is set. Past the end of a range it goes on in the
     * next range. A single selected cell moves the selection with it.
     */
    public final void moveActiveCell(boolean across, boolean back) {
        int n = size();
        if (n == 0) {
            return;
        }
        int step = back ? -1 : 1;
        int row = activeCell.getRow();
        int col = activeCell.getCol();
        if (activeRange >= n) {
            activeRange = 0;
        }
        CellRange2 r = items[activeRange];
        if (n == 1 && r.isSingleCell()) {
            if (across) {
                col += step;
            } else {
                row += step;
            }
            if (row >= 0 && col >= 0 && row <= 1073741823 && col <= 32767) {
                setSelection(row, col, row, col, row, col);
            }
            return;
        }
        if (across) {
            col += step;
            if (col > r.col2) {
                col = r.col1;
                row++;
            } else if (col < r.col1) {
                col = r.col2;
                row--;
            }
        } else {
            row += step;
            if (row > r.row2) {
                row = r.row1;
                col++;
            } else if (row < r.row1) {
                row = r.row2;
                col--;
            }
        }
        if (!r.contains(row, col)) {
            activeRange = (activeRange + step + n) % n;
            r = items[activeRange];
            row = back ? r.row2 : r.row1;
            col = back ? r.col2 : r.col1;
        }
        activeCell.set(row, col);
        changed();
    }

    public final boolean isRowHeader() {
        return rowHeader;
    }

    public final boolean isColumnHeader() {
        return columnHeader;
    }

    public final boolean isTopLeft() {
        return topLeft;
    }

    public final void setRowHeader(boolean flag) {
        rowHeader = flag;
    }

    public final void setColumnHeader(boolean flag) {
        columnHeader = flag;
    }

    public final void setTopLeft(boolean flag) {
        topLeft = flag;
    }

    public final void setHeaderSelection(boolean left, boolean top, boolean corner) {
        rowHeader = left;
        columnHeader = top;
        topLeft = corner;
    }

    public final GRObject firstObject() {
        cursor = head;
        return nextObject();
    }

    public final GRObject nextObject() {
        if (cursor == null) {
            return null;
        }
        GRObject obj = cursor.target;
        cursor = cursor.next;
        return obj;
    }

    public final int getObjectCount() {
        int n = 0;
        for (ObjectBounds2 ob = head; ob != null; ob = ob.next) {
            n++;
        }
        return n;
    }

    public final GRObject getObjectAt(int index) {
        ObjectBounds2 ob = head;
        for (int i = 0; ob != null && i < index; i++) {
            ob = ob.next;
        }
        return ob == null || index < 0 ? null : ob.target;
    }

    public final ObjectBounds2 getObjectBounds(GRObject obj) {
        for (ObjectBounds2 ob = head; ob != null; ob = ob.next) {
            if (ob.target == obj) {
                return ob;
            }
        }
        return null;
    }

    public final boolean containsObject(GRObject obj) {
        return getObjectBounds(obj) != null;
    }

    /** adds obj to the selected objects; a cell selection gives way to it */
    public final void addObject(GRObject obj) {
        clear();
        if (containsObject(obj)) {
            return;
        }
        ObjectBounds2 ob = new ObjectBounds2(obj);
        if (head == null) {
            head = ob;
        } else {
            ObjectBounds2 last = head;
            while (last.next != null) {
                last = last.next;
            }
            last.next = ob;
        }
    }

    public final void selectOnly(GRObject obj) {
        clearObjects();
        addObject(obj);
    }

    /** drops obj from the selected objects */
    public final void resetObject(GRObject obj) {
        ObjectBounds2 before = null;
        for (ObjectBounds2 ob = head; ob != null; before = ob, ob = ob.next) {
            if (ob.target == obj) {
                if (before == null) {
                    head = ob.next;
                } else {
                    before.next = ob.next;
                }
                return;
            }
        }
    }

    public final void clearObjects() {
        head = null;
        cursor = null;
    }
}
