/*
 * Keeps a column-indexed array of GraphicObject slots on top of the base list, and setArray points
 * cells at the same array as items. Slots are created on demand by cellAt and deep-copied by copy,
 * which evaluate uses to build a clone.
 */
package com.mirafen;

/**
 * List holding cell slots by column
 */
public class CellSlotList extends app.model.NodeArray {

    /**
     * individual cell slots
     */
    public GraphicObject[] cells;

    final void ensureCapacity(int index) {
        if (index >= count) {
            resize(index + 1, false);
        }
    }

    public final app.model.CellBase evaluate(app.model.DateTimeVariant c) throws CellException {

        // create clone
        CellSlotList clone = new CellSlotList();
        clone.copy(this, c);
        return clone;
    }

    final boolean isInRange(int col, int col2) {
        return col < count;
    }

    /**
     * Resizes to the source count, then handles each slot: a null source clears the target, an
     * existing target with the same 0x1000 flag bit is updated in place by copy, and any other
     * case is replaced by the source cell's evaluate result.
     */
    public final void copy(app.model.CellBase n, app.model.DateTimeVariant c) throws CellException {
        CellSlotList source = (CellSlotList) n;
        int sourceCount = source.count;
        GraphicObject[] sourceCells = source.cells;
        resize(sourceCount, true);
        GraphicObject[] targetCells = cells;
        final int numCells = sourceCount;
        GraphicObject lhs = null, rhs;
        for (int i = 0; i < numCells; i++, lhs = null) {
            if ((lhs = sourceCells[i]) != null) {
                if (((rhs = targetCells[i]) != null) && ((lhs.flags & 0x1000) != 0) == ((rhs.flags & 0x1000) != 0)) {
                    rhs.copy(lhs, c);
                } else {
                    targetCells[i] = (GraphicObject) lhs.evaluate(c);
                }
            } else {
                targetCells[i] = null;
            }
        }
    }

    public final void ensureSize2(int size) {
        if (size >= count) {
            resize(size + 1, false);
        }
    }

    public final void growTo(int i, boolean b) {
        if (i >= count) {
            resize(i + 1, b);
        }
    }

    /**
     * Creates cell at full column if not currently instantiated
     */
    final GraphicObject cellAt(final Sheet s, final int fullCol) {
        // A slot whose cell lacks flag 0x1000 is returned as it is. A cell with that bit is
        // discarded after invalidating the workbook and rebuilt with only its low twelve flag
        // bits; example: flags 0x1005 give a new cell with flags 5. An empty slot gets a new cell
        // with flags 15, growing the list first.
        int defaultFlags = 15;

        // return current cell
        GraphicObject cell = fullCol >= count ? null : cells[fullCol];
        if (cell != null) {
            if ((cell.flags & 0x1000) == 0) {
                return cell;
            }

            // replace the flagged cell, keeping its low flag bits
            defaultFlags = cell.flags & 0xfff;
            s.book.invalidate();
            nullAt(fullCol);
            cell = null;
        } else {
            ensureSize2(fullCol);
        }

        // create cell
        if (cell == null) {
            setCell(fullCol, cell = new GraphicObject(s, defaultFlags));
        }
        return cell;
    }

    protected final app.model.CellBase[] newArray(int i) {
        return new GraphicObject[i];
    }

    final void setCell(int col, GraphicObject cell) {
        cells[col] = cell;
    }

    protected final void setArray(app.model.CellBase[] z) {
        this.items = z;
        // cache value also
        this.cells = (GraphicObject[]) z;
    }
}
