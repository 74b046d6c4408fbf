/*
 * A drawing object with a brush and pen. It paints by loading the brush and pen into the canvas
 * and drawing one segment from the origin to the far corner of its paint box. For bounds, it
 * reports a margin of half the pen width that is reused from one cached Rect. Hit tests try the
 * selection handles first and then an ellipse test. duplicate copies the object into another
 * sheet, and getType returns 3.
 */
package com.mirafen;

import app.draw.LineStyle;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.GridCell;
import app.model.DateTimeVariant;

public class DrawingObject extends BrushPenRecord {

    private Rect cachedRect;

    public DrawingObject(Sheet sheet) {
        super(sheet);
    }

    final GRObject duplicate(Sheet sheet, DateTimeVariant range) throws CellException {
        DrawingObject co = new DrawingObject(sheet);
        co.copy(this, range);
        return co;
    }

    final void renderFill(GridPainter pdl, ObjectView pdm, int paintWidth, int paintHeight, Rect r) {
        pdl.canvas.evaluate(this.brush);
        pdl.canvas.setLineStyleFrom(this.pen);
        pdl.canvas.drawSegment(0, 0, paintWidth, paintHeight);
    }

    final void computeBounds(TextRenderer g, Rect r) {
        LineStyle pen = this.getPen();
        int width = pen.getWeight();
        // Half the pen width in pixels, rounded to nearest. If toPixelsX gives 3 pixels, the
        // margin is (int)(1.5 + 0.5) = 2.
        int left = (int) ((double) g.toPixelsX(width) / 2.0 + 0.5);
        int top = (int) ((double) g.toPixelsY(width) / 2.0 + 0.5);
        // r is filled in place. right and bottom get the same values as left and top, so the
        // margin is equal on opposite edges.
        r.left = left;
        r.top = top;
        r.right = left;
        r.bottom = top;
    }

    final Rect getBounds(TextRenderer g, int paintWidth, int paintHeight) {
        // One Rect is reused for every call, so the next getBounds call overwrites the returned
        // object and callers must not keep it.
        if (this.cachedRect == null) {
            this.cachedRect = new Rect();
        }
        Rect rect = this.cachedRect;
        this.computeBounds(g, rect);
        // When every edge is zero, for example with a pen that rounds to 0 pixels, the method
        // returns null instead of an empty rectangle.
        if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0) {
            return null;
        }
        return rect;
    }

    public final short getType() {
        return 3;
    }

    final boolean hitTestBrush(CellEditHandler ecc, int paintWidth, int paintHeight, int x, int y, boolean filled, GridCell sheetView) {
        // hitKind is set to 8 before either test runs, whatever the outcome.
        this.hitKind = 8;
        boolean selected = filled ? this.hitTestHandle(ecc, paintWidth, paintHeight, x, y, sheetView) : false;
        // If no handle was hit, points up to 3 pixels outside the box still go to the ellipse
        // test, along with whether the brush is none.
        if (!selected && x >= -3 && x < paintWidth + 3 && y >= -3 && y < paintHeight + 3) {
            selected = GRObject.isInsideEllipse(paintWidth, paintHeight, x, y, this.brush.isNone());
        }
        return selected;
    }

    final void drawNormalized(CellEditHandler ecc, TextRenderer g, int paintWidth, int paintHeight) {
        int x = 0;
        int y = 0;
        // A negative size means the box runs up or left from the origin. The origin moves to the
        // far corner and the size flips sign, so a width of -20 draws from x = -20 with width 20.
        if (paintWidth < 0) {
            x = paintWidth;
            paintWidth = -paintWidth;
        }
        if (paintHeight < 0) {
            y = paintHeight;
            paintHeight = -paintHeight;
        }
        g.drawBatchedRect(x, y, paintWidth, paintHeight);
    }

}
