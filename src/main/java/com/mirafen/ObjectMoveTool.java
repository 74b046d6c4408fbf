/*
 * Grid tool that places a newly created drawing object and drags it with the pointer. refresh
 * creates an object for the handler's current mode if none is held, flags it and places it at the
 * pointer. isVisible then moves it by the pointer's offset from the grab point, and isEditable
 * applies the final offset. dropObject commits the object, while releaseHeldObject abandons it and
 * takes it off the sheet. getRow is stored as the Point2 x and compared against colAxis, and
 * getColumn as y against rowAxis.
 */
package com.mirafen;

import app.draw.Point2;
import app.draw.TextRenderer;
import app.grid.GridCell;

class ObjectMoveTool extends GridCell {
    Point2 grabOffset = new Point2();
    Point2 lastPosition = new Point2();
    GRObject heldObject;

    ObjectMoveTool(CellEditHandler handler) {
        super(handler, (short) 9, true);
    }

    /**
     * Clears the field before the callbacks, so any reentrant call sees nothing held, and removes
     * the object from the sheet instead of committing it.
     */
    final void releaseHeldObject() {
        if (heldObject != null) {
            GRObject held = heldObject;
            heldObject = null;
            CellEditHandler handler = (CellEditHandler) getOwner();
            held.onSelect(handler);
            held.refreshOverlay(handler);
            Sheet sheet = handler.getActiveSheet();
            if (sheet.objects.locate(held) != null) {
                held.flagged = false;
                sheet.objects.remove(held);
            }
        }
    }

    final void drawHeldObject(CellEditHandler handler, TextRenderer g) {
        if (heldObject != null)
            heldObject.paintTo(handler, g);
    }

    public final boolean isActive() {
        endDragSession();
        return true;
    }

    public final boolean refresh() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) model.getOwner();
        grabOffset.set(getRow(), getColumn());
        lastPosition.set(getRow(), getColumn());
        Workbook wb = model.getWorkbook();
        // If creation fails the error is shown and heldObject stays null, so placement is skipped.
        if (heldObject == null) {
            try {
                heldObject = model.getSheet().createObject(handler.getMode());
            } catch (CellException e) {
                model.showError(e);
            }
        }
        if (heldObject != null) {
            heldObject.flagged = true;
            // placeAt returning true finishes placement at once, without the onSelect call that
            // endDragSession makes.
            if (heldObject.placeAt(handler, getRow(), getColumn()))
                dropObject(false);
        }
        return true;
    }

    private void endDragSession() {
        dropObject(true);
    }

    private void dropObject(boolean detachFromHandler) {
        if (heldObject != null) {
            GRObject held = heldObject;
            heldObject = null;
            CellEditHandler handler = (CellEditHandler) getOwner();
            Sheet sheet = handler.getActiveSheet();
            if (detachFromHandler)
                held.onSelect(handler);
            // Only an object still in the sheet's list is unflagged, updated and rendered; the
            // mode reset below happens either way.
            if (sheet.objects.locate(held) != null) {
                held.flagged = false;
                held.update(true);

                if (handler.hasActiveChild()) {
                    try {
                        handler.render
                                (new CellSnapshot
                                        (handler,
                                                33554457, held));
                    } catch (Exception ex) {
                        // Rendering errors are reported rather than thrown, so the mode is still
                        // reset.
                        getModel().showError(ex);
                    }
                }
            }

            handler.setMode((short) 0);
        }
    }

    public final boolean isHidden() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) owner;
        return handler.isValidKeyCode(handler.getMode()) &&
                getRow() > model.getLayout().colAxis.startPos &&
                getRow() <= model.getLayout().colAxis.tailEnd &&
                getColumn() > model.getLayout().rowAxis.startPos &&
                getColumn() <= model.getLayout().rowAxis.tailEnd;
    }

    final boolean isHoldingObject() {
        return heldObject != null;
    }

    public final boolean isVisible() {
        // moveBy gets the total offset from the grab point, not the step since the last call: a
        // grab at (10,10) with the pointer at (15,12) gives moveBy(5,2).
        if (heldObject != null && (lastPosition.x != getRow() || lastPosition.y != getColumn())) {
            heldObject.moveBy((CellEditHandler) getOwner(),
                    getRow() - grabOffset.x,
                    getColumn() - grabOffset.y);
            lastPosition.set(getRow(), getColumn());
        }
        return true;
    }

    public final void layout(int dx, int dy) {
        if (heldObject != null) {
            lastPosition.x += dx;
            lastPosition.y += dy;
            heldObject.offsetBy(dx, dy);
        }
    }

    public final boolean isEditable() {
        if (heldObject != null) {
            int moveX = getRow() - grabOffset.x;
            int moveY = getColumn() - grabOffset.y;
            // When isLocked is true the object is committed with zero offset from where it was
            // placed.
            if (isLocked()) {
                moveX = 0;
                moveY = 0;
            }
            if (heldObject.selectAt((CellEditHandler) getOwner(),
                    moveX, moveY)) {
                dropObject(false);
            }
        }
        return true;
    }

    public final boolean isReadOnly() {
        return heldObject != null && heldObject.getType() == 9;
    }
}
