/*
 * Lets the user drag the fill handle at the bottom-right corner of a single selected range to
 * extend it down or to the right, and fills the added cells from that range. isHidden checks
 * whether the pointer is on the small box at the range's corner. If it is, isHidden records the
 * range in currentRange and the corner in savedRange. isVisible then reshapes the selection from
 * the pointer along one axis, and isEditable fills whatever the selection gained over
 * currentRange. Because these calls share currentRange and savedRange, isVisible and isEditable
 * depend on an earlier successful isHidden.
 */
package com.mirafen;

import app.draw.Rect;
import app.grid.GridCell;

class FillDragHandler extends GridCell implements SpreadsheetConstants {

    /**
     * Bottom-right corner (row2, col2) of the range when the drag began; isVisible keeps both
     * coordinates of the selection end at or beyond it.
     */
    GridPoint savedRange = new GridPoint();
    /**
     * The single selected range at drag start; isEditable subtracts it from the final selection to
     * find the cells to fill.
     */
    CellRange2 currentRange = new CellRange2();
    DataValidation snapshot;

    FillDragHandler(CellEditHandler cellEditHandler) {
        super(cellEditHandler, (short) 9, true);
    }

    /**
     * Snapshot of the selection before the drag; it is passed to the undo record in isEditable.
     */
    public final boolean refresh() {
        SheetView sheetView = (SheetView) owner.getModel();
        snapshot = sheetView.getSelectionRanges().copy(sheetView.getRenderState());
        return true;
    }

    public final boolean isHidden() {
        CellEditHandler cellEditHandler = (CellEditHandler) owner;
        SheetView sheetView = (SheetView) getModel();
        DataValidation dataValidation = sheetView.getSelectionRanges();
        boolean bl = false;
        Rect region = new Rect();

        // A fill drag starts only when the render state's isUnderline flag is set, no cell is
        // being edited and exactly one range is selected.
        if (sheetView.getRenderState().isUnderline() && !cellEditHandler.isEditing() && dataValidation.size() == 1) {
            currentRange.copy(dataValidation.get(0));

            // The region is used only when hitTestRange returns true; it then holds the on-screen
            // rectangle of currentRange.
            if (sheetView.getLayout().hitTestRange(currentRange.row1, currentRange.col1, currentRange.row2, currentRange.col2, region, true, true)) {
                // hit area just past the bottom-right corner of the range
                region.left = region.right - 1;
                // With right = 100 and bottom = 40, the box spans 99..105 across and 39..45 down,
                // straddling the corner.
                region.right += 5;
                region.top = region.bottom - 1;
                region.bottom += 5;

                // savedRange keeps the original bottom-right corner; isVisible measures the
                // drag against it.
                if (bl = (region.hasPoint((getRow()), getColumn()))) {
                    savedRange.set(currentRange.row2, currentRange.col2);
                    // Resets the selection to exactly currentRange and keeps the active cell where
                    // it was.
                    dataValidation.setSelection(currentRange.row1, currentRange.col1, currentRange.row2, currentRange.col2, dataValidation.activeCell.getRow(), dataValidation.activeCell.getCol());
                }
            }
        }

        return bl;
    }

    public final boolean isVisible() {
        // While isLocked is true, the drag is ignored and false is returned.
        if (!isLocked()) {
            SheetView sheetView = (SheetView) getModel();
            GridPoint selectPoint = new GridPoint(sheetView.getSelectionRanges().extendCell);
            // selectPoint starts at the selection's extendCell and is updated from the pointer
            // position by setAxisEntries.
            sheetView.getLayout().setAxisEntries(getRow(), getColumn(), selectPoint, flag, initFlag);

            // Clamping here and for the row below means the selection can only grow down or to the
            // right of the original corner.
            if (selectPoint.getCol() < savedRange.getCol()) {
                selectPoint.setCol(savedRange.getCol());
            }

            if (selectPoint.getRow() < savedRange.getRow()) {
                selectPoint.setRow(savedRange.getRow());
            }

            // fill extends in one direction only, whichever is further
            if (selectPoint.getCol() - savedRange.getCol() >= selectPoint.getRow() - savedRange.getRow()) {
                selectPoint.setRow(savedRange.getRow());
            } else {
                selectPoint.setCol(savedRange.getCol());
            }

            ((CellEditHandler) owner).setSelectionPosition(selectPoint.getRow(), selectPoint.getCol(), true);
            return true;
        }

        return false;
    }

    public final boolean isEditable() {
        CellEditHandler cellEditHandler = (CellEditHandler) owner;
        SheetView sheetView = cellEditHandler.host;
        // These are the cells of the enlarged selection outside currentRange, and only the first
        // piece is filled; an empty result means the drag added nothing, so false is returned.
        CellRange2[] autoFillRanges = sheetView.getSelectionRanges().get(0).subtract(currentRange);
        sheetView.getSheet();

        if (autoFillRanges.length != 0) {
            try {
                CellRangeWriter formatter = cellEditHandler.getFormatter();
                formatter.applyRangeStyle(currentRange, (short) 7);
                formatter.applyRangeStyle(autoFillRanges[0], (short) 7);

                // The undo record is added before any cell changes, using the snapshot from
                // refresh.
                if (cellEditHandler.hasActiveChild()) {
                    cellEditHandler.render(new CellSnapshot(cellEditHandler, autoFillRanges[0], snapshot, 335544337));
                }

                formatter.setRangeFormat(autoFillRanges[0], autoFillRanges[0].isAllColumns(), (short) 7, (short) 3, false);
                formatter.copy(autoFillRanges[0], currentRange, (short) 0, false, (short) 7);

                // When the render state is locked, setCellRange is also called if the fill area's
                // last row equals currentRange's first row, or else its last column equals
                // currentRange's first column; other shapes get no extra call.
                if (sheetView.getRenderState().isLocked()) {
                    if (currentRange.row1 == autoFillRanges[0].row2) {
                        formatter.setCellRange(autoFillRanges[0].row1, autoFillRanges[0].col1 - 1, 0, autoFillRanges[0].columnCount(), 0, autoFillRanges[0].col1 - 1, currentRange.columnCount());
                    } else if (currentRange.col1 == autoFillRanges[0].col2) {
                        formatter.setCellRange(autoFillRanges[0].row1 - 1, autoFillRanges[0].col1, autoFillRanges[0].rowCount(), 0, autoFillRanges[0].row1 - 1, 0, currentRange.rowCount());
                    }
                }
            } catch (CellException cellException) {
                // A CellException with error code 1 is dropped silently and any other code goes to
                // showError; in both cases the method still returns true.
                if (cellException.getError() != 1) {
                    sheetView.showError(cellException);
                }
            }

            return true;
        }

        return false;
    }
}
