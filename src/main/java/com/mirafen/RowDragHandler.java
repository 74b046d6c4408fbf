/*
 * Drives the drag of a row separator along the other axis. isHidden finds the row edge near
 * getColumn(), isVisible moves the feedback line, isEditable writes the new height and isActive
 * auto-fits rows. A targetCell of -1 stands for the axis start edge and changes the default
 * height.
 */
package com.mirafen;

/**
 * Interactive dragging of row separator
 */
class RowDragHandler extends app.grid.GridCell {

    int anchorCell;
    int startCell;
    int offset;
    int targetCell;

    RowDragHandler(CellEditHandler eh) {
        super(eh, (short) 10, false);
    }

    public final boolean isActive() {
        SheetView host = (SheetView) getModel();
        try {
            // Auto-fits only targetCell when it lies in no selected range covering all columns,
            // and does nothing when it is -1; otherwise it auto-fits every such selected range.
            // Errors are shown, not thrown.
            if (isOutsideRange()) {
                if (targetCell >= 0) {
                    host.getSheet().autoFitRows(host.getLayout().colBreaks, targetCell, 0, targetCell, 32767, true, false);
                }
            } else {
                DataValidation areas = host.getSelectionRanges();

                // apply to selected row ranges
                for (int i = 0; i < areas.size(); i++) {
                    if (areas.get(i).isAllColumns()) {
                        int start = areas.get(i).row1;
                        int end = areas.get(i).row2;
                        host.getSheet().autoFitRows(host.getLayout().colBreaks, start, 0, end, 32767, true, false);
                   }
                }
            }
        } catch (CellException ce) {
            getModel().showError(ce);
        }
        return true;
    }

    public final boolean refresh() {
        refreshCell();
        return true;
    }

    public final boolean isHidden() {
        SheetView host = (SheetView) getModel();
        GridPainter axis = host.getLayout();
        host.getSelectionRanges();
        if (!((CellEditHandler) owner).isEditing()) {
            // Works only while not editing and when getRow() lies between 0 and the column axis
            // start. Run -1 takes the axis start edge, with offset measured from baseIndex; a hit
            // lies within 4 units of an edge.
            if (getRow() >= 0 && getRow() < axis.colAxis.startPos) {
                TextLine rowAxis = axis.rowAxis;
                for (int run = -1; run < rowAxis.runCount; run++) {
                    if (run == -1) {
                        this.targetCell = -1;
                        startCell = anchorCell = rowAxis.startPos;
                        offset  = rowAxis.startPos - rowAxis.baseIndex;
                    } else {
                        this.targetCell = rowAxis.cells[run].index;
                        startCell = anchorCell = rowAxis.cells[run].end;
                        offset = rowAxis.cells[run].getSize();
                    }

                    // got separator position
                    int delta = getColumn() - anchorCell;
                    if (delta >= -4 && delta <= 4) {

                        // skip empty rows below
                        while (delta > 0 && targetCell < rowAxis.getMax() && targetCell >= rowAxis.spanStart && !rowAxis.isFilled(targetCell + 1)) {
                            // Below the edge, targetCell skips the following rows that are not
                            // filled, up to getMax(), and offset becomes 0, so the last of them
                            // grows from zero. Example: the edge of row 10 with rows 11 and 12
                            // unfilled and 13 filled gives target 12.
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

    public final void refreshCell() {
        if (((SheetView) getModel()).getLayout().isEnabled()) {
            app.draw.TextRenderer renderer = getModel().getPeerGraphics();
            // A full-width, one-unit-high line at anchorCell, drawn only when the layout is
            // enabled.
            renderer.strokeRectBatched(0, anchorCell, 32000, 1);
            getModel().release(renderer);
        }
    }

    private final boolean isOutsideRange() {
        SheetView host = (SheetView) getModel();
        DataValidation ranges = host.getSelectionRanges();
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i).isAllColumns()) {
                int start = ranges.get(i).row1;
                int end = ranges.get(i).row2;
                if (start <= targetCell && end >= targetCell) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isVisible() {
        // Only a move made while not locked redraws; with the layout disabled the height is
        // written straight away.
        if (!isLocked() && getColumn() != anchorCell) {
            refreshCell();
            anchorCell = getColumn();
            refreshCell();
            if (!((SheetView) getModel()).getLayout().isEnabled()) {
                isEditable();
            }
        }
        return true;
    }

    public final boolean isEditable() {
        refreshCell();

        // work out new row height
        int unit = ((SheetView) getModel()).getLayout().pageHeight;

        // Example: offset 20, drag 5 and pageHeight 96 give (25 * 1440 + 48) / 96 = 375, which is
        // then clamped to 0 through 28800.
        int newUnit = (offset + (anchorCell - startCell)) * 1440;
        newUnit = (newUnit + (unit / 2)) / unit; // round
        if (newUnit > 28800) {
            newUnit = 28800;
        }
        if (newUnit < 0) {
            newUnit = 0;
        }
        CellEditHandler handler = (CellEditHandler) owner;
        DataValidation range = handler.host.getSelectionRanges();
        CellRangeWriter writer = handler.getFormatter();

        // no row index, change the default height
        if (targetCell != -1) {
            // Same test as isOutsideRange: stays true when no all-columns range of the selection
            // holds targetCell.
            boolean noSelection = true;
            for (int i = 0; i < range.size(); i++) {
                if (range.get(i).isAllColumns()) {
                    int start = range.get(i).row1;
                    int end = range.get(i).row2;
                    if ((start <= targetCell && end >= targetCell)) {
                        noSelection = false;
                        break;
                    }
                }
            }
            try {
                if (handler.hasActiveChild()) {
                    // The option value sets bits 0x4000000 and 0x1000000, so the row metadata of
                    // every selected sheet is copied before the heights change. Here the snapshot
                    // goes to handler.render before the writes rather than after them.
                    handler.render(new CellSnapshot(handler, 83886082));
                }

                // set height
                if (noSelection) {
                    writer.setCellFlags(targetCell, targetCell, newUnit, false, false);
                } else {
                    for (int i = 0; i < range.size(); i++) {

                        // update range
                        if (range.get(i).isAllColumns()) {
                            writer.setCellFlags(range.get(i).row1, range.get(i).row2, newUnit, false, false);
                        }
                    }
                }
            } catch (CellException ce) {
                getModel().showError(ce);
            }
        } else {
            writer.enableIndex(newUnit, false);
        }
        return true;
    }
}
