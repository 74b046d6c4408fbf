/*
 * Grid tool that hit-tests drawing object overlays under the pointer and forwards the pointer
 * gesture to the object found. isHidden picks hitObject. refresh, isVisible and isEditable then
 * call beginMove, dragTo and endDrag, and isActive calls notifyRemoved. Each acts only if
 * isNeither accepts the object's selection state, and each returns false instead for a control
 * object.
 */
package com.mirafen;

import app.grid.GridCell;

class ObjectPointerTool extends GridCell {
    /**
     * Set by isHidden and read by the other callbacks; null means the pointer is over no object.
     */
    GRObject hitObject;

    ObjectPointerTool(CellEditHandler editHandler) {
        super(editHandler, (short) 12, false);
    }

    public final boolean isActive() {
        if (hitObject != null &&
                hitObject.isNeither(((SheetView) getModel()).getSelectionRanges().containsObject(hitObject),
                        isMerged())) {
            if (hitObject.isControl())
                return false;
            ((CellEditHandler) getOwner()).notifyRemoved(hitObject);
        }
        return true;
    }

    public final boolean refresh() {
        SheetView model = (SheetView) getModel();
        if (hitObject != null) {
            // beginMove needs the object's overlay bounds, so an object with no overlay in the
            // layout is skipped.
            ObjectView dv = model.getLayout().findOverlayFor(hitObject);
            if (dv != null &&
                    hitObject.isNeither(((SheetView) getModel()).getSelectionRanges().containsObject(hitObject),
                            isMerged())) {
                if (!hitObject.isControl())
                    hitObject.beginMove((CellEditHandler) model.getOwner(), dv.bounds, getRow(), getColumn());
                else
                    return false;
            }
        }
        return true;
    }

    public final boolean isHidden() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) model.getOwner();
        hitObject = null;
        // Resetting to 12 lets the loop start. A hit test that changes index ends the search, so
        // hitObject is the last match made before that.
        index = 12;
        // the search stops once a hit test changes this tool's index
        for (ObjectView dv = model.getLayout().overlays; dv != null && index == 12; dv = dv.prevView) {
            GRObject object = dv.object;
            int clientWidth = dv.getWidth();
            int clientHeight = dv.getHeight();
            // Objects of type 1 are tested even at zero size, while others need a positive width
            // and height. The coordinates passed to the hit test are relative to the overlay's
            // left and top.
            if ((object.getType() == 1 ||
                    (clientWidth > 0 && clientHeight > 0)) &&
                    object.isNeither(((SheetView) getModel()).getSelectionRanges().containsObject(object),
                            isMerged()) &&
                    dv.clipBounds.contains(getRow(), getColumn()) &&
                    object.hitTestBrush(handler, clientWidth, clientHeight,
                            getRow() - dv.bounds.left,
                            getColumn() - dv.bounds.top, false, this))
                hitObject = object;
        }
        return hitObject != null;
    }

    public final boolean isVisible() {
        if (hitObject != null &&
                hitObject.isNeither(((SheetView) getModel()).getSelectionRanges().containsObject(hitObject),
                        isMerged())) {
            if (!hitObject.isControl())
                hitObject.dragTo((CellEditHandler) getOwner(),
                        getRow(), getColumn());
            else return false;
        }
        return true;
    }

    public final boolean isEditable() {
        if (hitObject != null &&
                hitObject.isNeither(((SheetView) getModel()).getSelectionRanges().containsObject(hitObject),
                        isMerged())) {
            if (!hitObject.isControl())
                hitObject.endDrag((CellEditHandler) getOwner(),
                        getRow(), getColumn());
            else return false;
        }
        return true;
    }
}
