package com.mirafen;

import app.draw.Point2;
import app.draw.TextRenderer;
import app.grid.GridCell;

/**
 * Tool that creates a new object of the handler's mode and places it. Its index is 9.
 */
class ObjectMoveTool extends GridCell {
    Point2 grabOffset = new Point2();
    Point2 lastPosition = new Point2();
    GRObject heldObject;

    ObjectMoveTool(CellEditHandler handler) {
        super(handler, (short) 9, true);
    }

    /**
     * The field is cleared first, so isHoldingObject is already false while detach and reattach
     * run. No undo step is recorded here.
     */
    final void releaseHeldObject() {
        if (heldObject != null) {
            GRObject held = heldObject;
            heldObject = null;
            CellEditHandler handler = (CellEditHandler) getOwner();
            held.detach(handler);
            held.reattach(handler);
            Sheet sheet = handler.getActiveSheet();
            if (sheet.objects.locate(held) != null) {
                held.held = false;
                sheet.objects.remove(held);
            }
        }
    }

    final void drawHeldObject(CellEditHandler handler, TextRenderer g) {
        if (heldObject != null)
            heldObject.draw(handler, g);
    }

    public final boolean finish() {
        endDragSession();
        return true;
    }

    /**
     * The press point is both the grab origin and the last seen position. If creation fails, the
     * error is shown and nothing is held.
     */
    public final boolean mousePressed() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) model.getEditHandler();
        grabOffset.set(getRow(), getColumn());
        lastPosition.set(getRow(), getColumn());
        Workbook wb = (Workbook) getModel().getWorkbook();
        if (heldObject == null) {
            try {
                heldObject = model.getSheet().createObject(handler.getMode());
            } catch (CellException e) {
                model.showError(e);
            }
        }
        if (heldObject != null) {
            heldObject.held = true;
            // When beginHold returns true, the object is dropped at once without detaching it from
            // the handler.
            if (heldObject.beginHold(handler, getRow(), getColumn()))
                dropObject(false);
        }
        return true;
    }

    private void endDragSession() {
        dropObject(true);
    }

    /**
     * An undo step is pushed only if the object is still in the sheet's list and the handler is
     * recording. A failing push is shown, not rethrown. The mode returns to 0 whenever something
     * was held.
     */
    private void dropObject(boolean detachFromHandler) {
        if (heldObject != null) {
            GRObject held = heldObject;
            heldObject = null;
            CellEditHandler handler = (CellEditHandler) getOwner();
            Sheet sheet = handler.getActiveSheet();
            if (detachFromHandler)
                held.detach(handler);
            if (sheet.objects.locate(held) != null) {
                held.held = false;
                held.update(true);

                if (handler.isRecording()) {
                    try {
                        handler.pushUndo
                                (new CellSnapshot
                                        (handler,
                                                33554457, held));
                    } catch (Exception ex) {
                        getModel().showError(ex);
                    }
                }
            }

            handler.setMode((short) 0);
        }
    }

    public final boolean hitTest() {
        SheetView model = (SheetView) getModel();
        CellEditHandler handler = (CellEditHandler) owner;
        // Hits only in a valid mode and only past the headers, up to lastIndex on both axes.
        return handler.isValidKeyCode(handler.getMode()) &&
                getRow() > model.getLayout().colAxis.headerEnd &&
                getRow() <= model.getLayout().colAxis.lastIndex &&
                getColumn() > model.getLayout().rowAxis.headerEnd &&
                getColumn() <= model.getLayout().rowAxis.lastIndex;
    }

    final boolean isHoldingObject() {
        return heldObject != null;
    }

    public final boolean mouseDragged() {
        // Moves are relative to the press point. For example, a press at (10,20) and a drag to
        // (15,22) gives moveTo(5,2). An unchanged position is ignored.
        if (heldObject != null && (lastPosition.x != getRow() || lastPosition.y != getColumn())) {
            heldObject.moveTo((CellEditHandler) getOwner(),
                    getRow() - grabOffset.x,
                    getColumn() - grabOffset.y);
            lastPosition.set(getRow(), getColumn());
        }
        return true;
    }

    public final void shiftHeldObject(int dx, int dy) {
        if (heldObject != null) {
            // lastPosition is shifted too, so the next drag compares against the shifted spot.
            lastPosition.x += dx;
            lastPosition.y += dy;
            heldObject.shift(dx, dy);
        }
    }

    public final boolean mouseReleased() {
        if (heldObject != null) {
            int moveX = getRow() - grabOffset.x;
            int moveY = getColumn() - grabOffset.y;
            // When locked, the object is placed with zero offset. It is dropped only if place
            // accepts the position.
            if (isLocked()) {
                moveX = 0;
                moveY = 0;
            }
            if (heldObject.place((CellEditHandler) getOwner(),
                    moveX, moveY)) {
                dropObject(false);
            }
        }
        return true;
    }

    public final boolean isHoldingChart() {
        return heldObject != null && heldObject.getType() == 9;
    }
}
