/*
 * Grid tool that turns a pointer press into a cell, row or column selection and then extends it as
 * the pointer moves. refresh maps the press through the layout axes to a rectangle and an anchor.
 * It then sets header flags, extends the selection, adds a range or starts a fresh selection,
 * depending on isMerged and isWrapped. isVisible later moves the selection position to the
 * pointer's cell. initFlag and flag are cleared when the press lands in a header band and are
 * handed to setAxisEntries while extending.
 */
package com.mirafen;

import app.control.TextControl;
import java.awt.KeyboardFocusManager;

class RangeDragTool extends EditHeaderAction {
    CellRange2 selectionRect = new CellRange2();
    GridPoint dragPoint = new GridPoint();

    RangeDragTool(CellEditHandler handler) {
        super(handler, true);
    }

    public final boolean refresh() {
        SheetView model = (SheetView) getModel();
        CellEditHandler editHandler = (CellEditHandler) model.getOwner();
        boolean hasEditor = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof TextControl;
        // While a text editor owns keyboard focus during editing, the press is ignored, so the
        // editor keeps focus and the selection is unchanged.
        if (editHandler.isEditing() && hasEditor) {
            return true;
        }
        model.requestFocus();
        DataValidation dvs = model.getSelectionRanges();
        GridPainter layout = model.getLayout();

        initFlag = true;
        flag = true;

        int mouseRow = getRow();
        int mouseCol = getColumn();

        // A press in the colAxis header band spans every column, 0 to 32767; a press that hits no
        // column leaves the selection as it was.
        if (mouseRow >= layout.colAxis.baseIndex
                && mouseRow <= layout.colAxis.startPos) {
            selectionRect.setColumns(0, 32767);
            dragPoint.setCol(layout.colAxis.getTop());
            initFlag = false;
        } else if (layout.colAxis.hitTest(mouseRow, dragPoint, false)) {
            selectionRect.setColumn(dragPoint.getCol());
        } else
            return true;

        if (mouseCol <= layout.rowAxis.startPos) {
            selectionRect.setRowRange(0, 1073741823);
            dragPoint.setRow(layout.rowAxis.getTop());
            flag = false;
        } else if (layout.rowAxis.hitTest(mouseCol, dragPoint, false)) {
            selectionRect.setRows(dragPoint.getRow());
        } else
            return true;

        boolean fillsRowOfSheet = selectionRect.isAllColumns();
        boolean fillsColOfSheet = selectionRect.isAllRows();

        // With both flags set and a full span, only header flags are set, and both spans full
        // marks the top-left corner.
        if (isMerged() && isWrapped()
                && (fillsRowOfSheet || fillsColOfSheet)) {
            if (fillsRowOfSheet) {
                if (fillsColOfSheet)
                    dvs.setTopLeft(true);
                else
                    dvs.setRowHeader(true);
            } else
                dvs.setColumnHeader(true);
        } else {
            boolean createSelection = true;
            // With either flag and an existing selection, the press extends it (isWrapped) or adds
            // the rectangle (isMerged) instead of replacing it. Otherwise the old selection is
            // cleared unless its only entry is null.
            if (isMerged() || isWrapped()) {
                if (dvs.size() > 0) {
                    createSelection = false;
                    if (isWrapped())
                        dvs.extendTo(selectionRect.row1, selectionRect.col1);
                    else
                        dvs.selectRange(selectionRect);
                }
            } else if (!(dvs.size() == 1 && dvs.get(0) == null))
                dvs.clearSelection();

            // A single clicked cell inside a merge snaps to the merge's top-left cell, and the
            // range becomes the whole merge.
            if (dragPoint.getRow() == selectionRect.row2 &&
                    dragPoint.getCol() == selectionRect.col2 &&
                    model.isMergedPoint(dragPoint)) {
                CellRange2 merged = model.getMergedOf(dragPoint);
                dragPoint = new GridPoint(merged.row1, merged.col1);
                selectionRect = new CellRange2(merged);
            }
            if (createSelection)
                model.setRangeBounds(selectionRect.row1, selectionRect.col1,
                    selectionRect.row2, selectionRect.col2,
                    dragPoint.getRow(), dragPoint.getCol(), true);
        }
        return true;
    }

    public final boolean isVisible() {
        SheetView model = (SheetView) getModel();
        DataValidation dvs = model.getSelectionRanges();
        if (dvs.size() != 0) {
            GridPoint point = new GridPoint(dvs.extendCell);
            model.getLayout().setAxisEntries(getRow(), getColumn(), point, flag, initFlag);
            // The extended point snaps to its merge's top-left cell, so the position never lands
            // inside a merge.
            if (model.isMergedPoint(point)) {
                CellRange2 rect = model.getMergedOf(point);
                if (rect != null) {
                    point = new GridPoint(rect.row1, rect.col1);
                }
            }
            CellEditHandler handler = (CellEditHandler) (owner);
            handler.setSelectionPosition(point.getRow(), point.getCol(), true);
        }
        return true;
    }
}
