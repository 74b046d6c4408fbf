package com.mirafen;

import app.grid.GridCell;

/**
 * Pointer tool for drawn objects over the grid. Its index is 12 while nothing has claimed the hit.
 */
class ObjectPointerTool extends GridCell {
    GRObject hitObject;

    ObjectPointerTool(CellEditHandler editHandler) {
        super(editHandler, (short) 12, false);
    }

    public final boolean finish() {
        if (hitObject != null &&
                hitObject.hitTestBounds(((SheetView) getModel()).getSelection().getObjectBounds(hitObject),
                        isMerged())) {
            // Chart-like objects make every step of this tool return false; the same check repeats
            // in the press, drag and release handlers.
            if (hitObject.isChartLike())
                return false;
            ((CellEditHandler) getOwner()).notifyRemoved(hitObject);
        }
        return true;
    }

    public final boolean mousePressed() {
        SheetView model = (SheetView) getModel();
        if (hitObject != null) {
            // Moving needs an overlay for the object; without one the press is consumed and
            // nothing moves.
            ObjectView dv = model.getLayout().findOverlayFor(hitObject);
            if (dv != null &&
                    hitObject.hitTestBounds(((SheetView) getModel()).getSelection().getObjectBounds(hitObject),
                            isMerged())) {
                if (!hitObject.isChartLike())
                    hitObject.dragTo((CellEditHandler) model.getEditHandler(), dv.bounds, getRow(), getColumn());
                else
                    return false;
            }
        }
        return true;
    }

    public final boolean hitTest() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) model.getEditHandler();
        // The hit is reset on every test, so a miss leaves no stale object for the later mouse
        // steps.
        hitObject = null;
        index = 12;
        // the search stops once a hit test changes this tool's index
        for (ObjectView dv = model.getLayout().overlays; dv != null && index == 12; dv = dv.prevView) {
            GRObject object = dv.object;
            int clientWidth = dv.getWidth();
            int clientHeight = dv.getHeight();
            // Type 1 objects are tested even with zero size; other types need a positive width and
            // height. The point passed to hitTest is relative to the overlay's left and top.
            if ((object.getType() == 1 ||
                    (clientWidth > 0 && clientHeight > 0)) &&
                    object.hitTestBounds(((SheetView) getModel()).getSelection().getObjectBounds(object),
                            isMerged()) &&
                    dv.clipBounds.contains(getRow(), getColumn()) &&
                    object.hitTest(handler, clientWidth, clientHeight,
                            getRow() - dv.bounds.left,
                            getColumn() - dv.bounds.top, false, this))
                hitObject = object;
        }
        return hitObject != null;
    }

    public final boolean mouseDragged() {
        if (hitObject != null &&
                hitObject.hitTestBounds(((SheetView) getModel()).getSelection().getObjectBounds(hitObject),
                        isMerged())) {
            if (!hitObject.isChartLike())
                hitObject.drop((CellEditHandler) getOwner(),
                        getRow(), getColumn());
            else return false;
        }
        return true;
    }

    public final boolean mouseReleased() {
        if (hitObject != null &&
                hitObject.hitTestBounds(((SheetView) getModel()).getSelection().getObjectBounds(hitObject),
                        isMerged())) {
            if (!hitObject.isChartLike())
                hitObject.nudge((CellEditHandler) getOwner(),
                        getRow(), getColumn());
            else return false;
        }
        return true;
    }
}
