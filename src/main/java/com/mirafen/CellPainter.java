/*
 * Declares a painter for a cell area: its bounds, status, shared, merged and hidden states,
 * copying to a CellRange, drawing into SheetOperations, and flushing.
 */
package com.mirafen;

public interface CellPainter {

    public CellPainter copy(CellRange range);

    public int getLeft();

    public int getTop();

    public int getRight();

    public int getBottom();

    public int getStatus();

    public boolean isShared();

    public boolean isMerged();

    public boolean isHidden();

    public void drawTo(SheetOperations c, int dx, int dy, int h, int clipBottom);

    public void flush();
}
