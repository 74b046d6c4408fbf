package com.mirafen;

import app.grid.GridCell;

/**
 * Selects a drawing object by clicking it (with the control key it is added to the selection),
 * then moves it, or resizes it by a handle of a selected object. Its index is 13, or the handle's
 * cursor. Only while object selections are allowed.
 */
class BoxSelectTool extends GridCell {
    GRObject hitObject;
    int pressX;
    int pressY;
    CellSnapshot snapshot;

    BoxSelectTool(CellEditHandler handler) {
        super(handler, (short) 13, false);
    }

    /**
     * The topmost object under the pointer wins; a selected object is also hit on its handles.
     */
    public final boolean isHidden() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) owner;
        hitObject = null;
        index = 13;
        if (!handler.getSheetState().isJustify())
            return false;
        for (ObjectView dv = model.getLayout().overlays; dv != null && hitObject == null; dv = dv.prevView) {
            GRObject object = dv.object;
            if ((object.getType() == 1 || (dv.getWidth() > 0 && dv.getHeight() > 0)) &&
                    dv.clipBounds.contains(getRow(), getColumn()) &&
                    object.hitTestBrush(handler, dv.getWidth(), dv.getHeight(),
                            getRow() - dv.bounds.left, getColumn() - dv.bounds.top,
                            model.getSelectionRanges().containsObject(object), this))
                hitObject = object;
        }
        return hitObject != null;
    }

    public final boolean refresh() {
        SheetView model = (SheetView) getModel();
        ObjectView dv = hitObject == null ? null : model.getLayout().findOverlayFor(hitObject);
        if (dv != null) {
            pressX = getRow();
            pressY = getColumn();
            snapshot = null;
            hitObject.setRectAt((CellEditHandler) owner, dv.bounds, pressX, pressY);
            model.markDirty2();
        }
        return true;
    }

    /**
     * The undo step is taken before the first move, so a plain click records none.
     */
    public final boolean isVisible() {
        if (hitObject != null) {
            CellEditHandler handler = (CellEditHandler) owner;
            int dx = getRow() - pressX;
            int dy = getColumn() - pressY;
            if (snapshot == null && (dx | dy) != 0 && handler.hasActiveChild()) {
                try {
                    snapshot = new CellSnapshot(handler, 0x200000);
                } catch (CellException e) {
                    getModel().showError(e);
                }
            }
            hitObject.moveInternal(handler, dx, dy);
        }
        return true;
    }

    public final boolean isEditable() {
        if (hitObject != null) {
            CellEditHandler handler = (CellEditHandler) owner;
            int dx = getRow() - pressX;
            int dy = getColumn() - pressY;
            // a click that did not move places the object back where it was
            if (isLocked()) {
                dx = 0;
                dy = 0;
            }
            hitObject.moveAndRefresh(handler, dx, dy);
            if (snapshot != null) {
                handler.render(snapshot);
                snapshot = null;
            }
            ((SheetView) getModel()).markDirty2();
        }
        return true;
    }
}
