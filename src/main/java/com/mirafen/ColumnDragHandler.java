/*
 * Drives the drag of a column separator. isHidden hit-tests the pointer against column edges and
 * sets targetCell, anchorCell, startCell and offset. isVisible follows the pointer, moving
 * anchorCell and redrawing the feedback line. isEditable turns the drag distance into a width and
 * writes it, while isActive auto-fits the column or the selected full-column ranges instead. A
 * targetCell of -1 stands for the edge at the axis start, which sets the default width.
 */
package com.mirafen;

/**
 * interactive dragging of column separator
 */
class ColumnDragHandler extends app.grid.GridCell {

    int anchorCell;
    int startCell;
    int offset;
    int targetCell;

    ColumnDragHandler(CellEditHandler eh) {
        super(eh, (short) 11, false);
    }

    /**
     * Auto-fits only targetCell when it lies in no full-column selection, and does nothing when it
     * is -1; otherwise it auto-fits each selected full-column range. Errors are shown on the host
     * rather than thrown.
     */
    public final boolean isActive() {
        SheetView host = (SheetView) getModel();
        DataValidation ranges = host.getSelectionRanges();
        try {
            if (isOutsideRange()) {
                if (targetCell >= 0) {
                    host.getSheet().autoFitColumns(host.getRenderState(), 0, targetCell, 1073741823, targetCell, true);
                }
            } else {

                // apply to all selected column ranges
                for (int i = 0; i < ranges.size(); i++) {
                    if (ranges.get(i).isAllRows()) {
                        int start = ranges.get(i).col1;
                        int end = ranges.get(i).col2;
                        host.getSheet().autoFitColumns(host.getRenderState(), 0, start, 1073741823, end , true);
                    }
                }
            }
        } catch (CellException e) {
            host.showError(e);
        }
        return true;
    }

    public final boolean refresh() {
        refreshCell();
        return true;
    }

    /**
     * Works only while not editing and when getColumn() lies between 0 and the row axis start. Run
     * -1 tests the axis start edge, then each run's end; a hit is any edge within 4 units either
     * side.
     */
    public final boolean isHidden() {
        SheetView host = (SheetView) getModel();
        host.getSelectionRanges();
        if (!((CellEditHandler) owner).isEditing()) {

            // scan for exact column
            if (getColumn() >= 0 && getColumn() < host.getLayout().rowAxis.startPos) {
                TextLine colAxis = host.getLayout().colAxis;
                for (int run = -1; run < colAxis.runCount; run++) {
                    if (run == -1) {
                        this.targetCell = -1;
                        startCell = anchorCell = colAxis.startPos;
                        offset = colAxis.startPos;
                    } else {
                        this.targetCell = colAxis.cells[run].index;
                        startCell = anchorCell = colAxis.cells[run].end;
                        offset = colAxis.cells[run].getSize();
                    }

                    // got separator position
                    int delta = getRow() - anchorCell;
                    if (delta >= -4 && delta <= 4) {
                        
                        // skip empty columns to the right
                        while (delta > 0 && targetCell < 32767 && targetCell >= colAxis.spanStart && !colAxis.isFilled(targetCell + 1)) {
                            // Right of the edge, targetCell moves over the following columns that
                            // are not filled and offset drops to 0, so the last of them is resized
                            // from zero. Example: the edge of column 3 with columns 4 and 5
                            // unfilled and 6 filled gives target 5.
                            targetCell++;
                            offset = 0;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final void refreshCell() {
        // Draws a one-unit-wide line at anchorCell, only when the layout is enabled; calls come in
        // pairs around each move of anchorCell.
        if (((SheetView) getModel()).getLayout().isEnabled()) {
            app.draw.TextRenderer renderer = getModel().getPeerGraphics();
            renderer.strokeRectBatched(anchorCell, 0, 1, 32000);
            getModel().release(renderer);
        }
    }

    private final boolean isOutsideRange() {
        // True when no full-column selected range contains targetCell. Example: a range over
        // columns 2 to 5 puts column 4 inside and column 7 outside.
        SheetView host = (SheetView) getModel();
        DataValidation ranges = host.getSelectionRanges();
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i).isAllRows()) {
                int start = ranges.get(i).col1;
                int end = ranges.get(i).col2;
                if (start <= targetCell && end >= targetCell) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isVisible() {
        // Only a move made while not locked redraws the line. With the layout disabled no line is
        // drawn, and the width is committed at once.
        if (!isLocked() && getRow() != anchorCell) {
            refreshCell();
            anchorCell = getRow();
            refreshCell();
            if (!((SheetView) getModel()).getLayout().isEnabled()) {
                isEditable();
            }
        }
        return true;
    }

    public final boolean isEditable() {
        SheetView host = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) this.owner;
        DataValidation range = host.getSelectionRanges();
        refreshCell();

        // work out new column width
        int newUnit;
        // The width is the original size plus the drag distance, scaled and rounded to nearest by
        // adding half the divisor. In the protected case, offset 64, drag 10 and dpiX 96 give (74
        // * 1440 + 48) / 96 = 1110. Otherwise the factor is 256 over countRows of the render
        // state.
        if (host.getWorkbook().isProtected()) {
            int oldUnit = app.model.CellBase.dpiX;
            newUnit = (offset + (anchorCell - startCell)) * 1440;
            newUnit = (newUnit + (oldUnit / 2)) / oldUnit; // round
        } else {
            int oldUnit = host.getSheet().countRows(host.getRenderState());
            newUnit = (offset + (anchorCell - startCell)) * 256;
            newUnit = (newUnit + (oldUnit / 2)) / oldUnit; // round
        }
        if (newUnit > 65280) {
            newUnit = 65280;
        } else if (newUnit < 0) {
            newUnit = 0;
        }
        CellRangeWriter writer = handler.getFormatter();

        // no column index, change the default width
        if (targetCell == -1) {
            writer.disableIndex(newUnit);
        } else {
            if (host.getRenderState().isBordered()) {
                newUnit /= 2;
            }
            try {
                CellSnapshot snapshot = null;
                if (handler.hasActiveChild()) {
                    // The option value sets bits 0x4000000 and 0x800000, so the snapshot copies
                    // the column metadata of every selected sheet before the widths are written;
                    // it is passed to handler.render afterwards.
                    snapshot = new CellSnapshot(handler, 75497475);
                }

                // not inside a selected range, set exact column
                if (isOutsideRange()) {
                    writer.setIntAt(targetCell, targetCell, newUnit, false);
                } else {

                    // set width for all selected ranges
                    for (int i = 0; i < range.size(); i++) {
                        if (range.get(i).isAllRows()) {
                            writer.setIntAt(range.get(i).col1, range.get(i).col2, newUnit, false);
                        }
                    }
                }
                if (snapshot != null) {
                    handler.render(snapshot);
                }
            } catch (CellException ce) {
                host.showError(ce);
            }
        }
        return true;
    }
}
