package com.mirafen;

import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.GridCell;
import app.model.DateTimeVariant;
import java.io.IOException;

/**
 * Shape object like a regular rect,oval etc.
 */
public class ShapeObject extends GRObject {
    /** brush to paint shape with */
    ColorStyle brush;
    /** pen to paint outline with */
    LineStyle pen;
    /**
     * quadrant to paint in: 1 normal, 0 mirrored horizontally,
     * 2 mirrored vertically, 3 mirrored both ways
     */
    short quadrant;
    /** area of shape */
    Rect shapeRect = new Rect();
    /** outline area of all pen related items */
    Rect penRect = new Rect();
    /** current quadrant after adjusts */
    short pos;

    /**
     * The constructor.
     */
    public ShapeObject(Sheet p)
    {
        // The base constructor runs first; a new shape gets an empty brush, an empty pen and
        // quadrant 1, the unmirrored orientation.
        super(p);
        brush = new ColorStyle();
        pen = new LineStyle();
        quadrant = 1;
    }

    /**
     * Duplicate shape object
     * @param p the destination parent if not sheet.
     * @return the new shape object
     */
    GRObject duplicate(Sheet p, DateTimeVariant scan) throws CellException
    {
        ShapeObject shape = new ShapeObject(p);
        shape.copy(this, scan);
        return shape;
    }
    
    /**
     * Copy data from another object
     * @param o source object
     */
    void copy(GRObject o, DateTimeVariant scan) throws CellException
    {
        super.copy(o, scan);
        // The source must be a ShapeObject, or this cast throws ClassCastException. Base fields
        // are copied first by super.copy.
        ShapeObject shape = (ShapeObject)o;
        brush.copy(shape.brush);
        pen.copy(shape.pen);
        quadrant = shape.quadrant;
    }

    /**
     * Draw shape object to painter.
     * @param painter painter to draw to.
     * @param view the variant to paint for.
     * @param pw logical pixel width
     * @param ph logical pixel height
     */
    void renderFill(GridPainter painter, ObjectView view, int pw, int ph, Rect rect)
    {
        painter.canvas.evaluate(brush);
        painter.canvas.setLineStyleFrom(pen);

        // Layout must run before the clip is set, since both penRect and shapeRect are rebuilt by
        // it on every call.
        computeLayout(pw, ph);

        painter.canvas.isEqual(penRect);
        // shapeRect can reach past penRect, so only the part inside the clip set above is drawn.
        painter.canvas.drawSegment(shapeRect.left,
            shapeRect.top,
            shapeRect.getWidth(),
            shapeRect.getHeight());
        painter.canvas.flush();
    }

    /**
     * Get the brush.
     * @return he brush.
     */
    public ColorStyle getBrush()
    {
        return brush;
    }

    /**
     * Compute the margins the pen stroke adds on each side.
     * @param g the renderer
     * @param r receives the margins
     */
    void computeBounds(TextRenderer g, Rect r)
    {
        // Each margin is half the pen width in device units, rounded to nearest. For example, 3
        // device pixels gives (int)(1.5 + 0.5) = 2 on every side.
        int pw = getPen().getWeight();
        int halfX = (int)(g.toPixelsX(pw)/2.0 + 0.5);
        int halfY = (int)(g.toPixelsY(pw)/2.0 + 0.5);
        r.left = halfX;
        r.top = halfY;
        r.right = halfX;
        r.bottom = halfY;
    }   
    
    private Rect tmpPenRect; 
    
    /**
     * Get the pen margins, or null when the pen adds none.
     */
    Rect getBounds(TextRenderer g_, int pxl, int pyl)
    {
        // One rect is reused for every call, so the returned instance is overwritten by the next
        // call. Callers must copy it to keep it.
        if (tmpPenRect == null)
        {
            tmpPenRect = new Rect();
        }
        computeBounds(g_, tmpPenRect);
        // A pen whose half width rounds to zero adds no margin, and this is reported as null.
        if (tmpPenRect.left == 0 &&
            tmpPenRect.top == 0 &&
            tmpPenRect.right == 0 &&
            tmpPenRect.bottom == 0)
        {
            return null;
        }
        return tmpPenRect;
    }
    
    
    /**
     * Get the pen.
     * @return the pen.
     */
    public LineStyle getPen()
    {
        return pen;
    }

    /**
     * Get the current pos for shape.
     * @return the pos.
     */
    public GRObjectPos getPos()
    {
        acquireLock();

        GRObjectPos pos = super.getPos();

        // Quadrant 3 falls through so that both axes are flipped. Quadrant 1 leaves the base
        // position as it is.
        switch (quadrant)
        {
        case 3 :
            pos.flipVertical();
            // falls through to also flip horizontally
        case 0 :
            pos.flipHorizontal();
            break;
        case 2 :
            pos.flipVertical();
            break;
        }

        releaseLock();
        return pos;
    }

    /**
     * Normalized layout but with negative width and height
     * @param cx the width
     * @param cy the height
     */
    private final void computeLayout(int cx, int cy)
    {
        // pos starts from the stored quadrant and is mirrored once per negative axis. For example,
        // quadrant 1 with cx < 0 becomes 0, and with cy < 0 as well it becomes flipTableB[0] = 3.
        pos = quadrant;
        Rect adjustedRect =
            new Rect(0, 0, cx - 1, cy - 1);
        if (cx < 0)
        {
            // A negative size puts the box before the origin. For example, cx = -10 gives left =
            // -9, right = 0, and the rest of the layout uses cx = 10.
            adjustedRect.left = cx + 1;
            adjustedRect.right = 0;
            cx = -cx;
            pos = flipTableA[pos];
        }
        if (cy < 0)
        {
            adjustedRect.top = cy + 1;
            adjustedRect.bottom = 0;
            cy = -cy;
            pos = flipTableB[pos];
        }

        // build pen outline rect
        penRect.setBounds(adjustedRect.left, adjustedRect.top,
            adjustedRect.right + 1, adjustedRect.bottom + 1);

        // Example for pos 1 with cx = 10, cy = 5: adjustedRect is (0,0,9,4), shapeRect is
        // (0,0,19,9) and penRect is (-1000,-1000,10,5). The rect is therefore cut at right 10 and
        // bottom 5. Each case pushes the clip 1000 units out on two sides and keeps the other two
        // at the outline.
        switch (pos)
        {
        case 1:
            shapeRect.setBounds(adjustedRect.left,
                adjustedRect.top,
                adjustedRect.right + cx,
                adjustedRect.bottom + cy);
            penRect.left -= 1000;
            penRect.top -= 1000;
            break;
        case 0:
            shapeRect.setBounds(adjustedRect.left - cx + 1,
                adjustedRect.top,
                adjustedRect.right + 1,
                adjustedRect.bottom + cy);
            penRect.right += 1000;
            penRect.top -= 1000;
            break;
        case 2:
            shapeRect.setBounds(adjustedRect.left,
                adjustedRect.top - cy + 1,
                adjustedRect.right + cx,
                adjustedRect.bottom + 1);
            penRect.left -= 1000;
            penRect.bottom += 1000;
            break;
        case 3:
            shapeRect.setBounds(adjustedRect.left - cx + 1,
                adjustedRect.top - cy + 1,
                adjustedRect.right + 1,
                adjustedRect.bottom + 1);
            penRect.right += 1000;
            penRect.bottom += 1000;
            break;
        }
    }

    /**
     * Get the object type.
     * @return the object type.
     */
    public short getType()
    {
        // Type 4 is one of the types ObjectView widens by the pen margins.
        return 4;
    }

    /**
     * Check for hit in a object
     * @param width the object width
     * @param height the object height
     * @param x the x position to test
     * @param y the y position to test
     * @param solidOnly whether to test the filled area first
     * @return true on a hit
     */
    boolean hitTestBrush(CellEditHandler result, int width, int height,
        int x, int y, boolean solidOnly, GridCell row)
    {        
        // hitKind is 8 after this call whether or not a hit is found.
        hitKind = 8;
        
        // With solidOnly the fill is tested first, and the outline test below runs only if that
        // misses.
        boolean hitFound =
            solidOnly && hitTestHandle(result,width, height, x, y, row);

        // Points up to 3 units outside the object still get the outline test.
        if (!hitFound &&
            (x >= -3 &&
             x < width + 3 &&
             y >= -3 &&
             y < height + 3))
        {
            // Layout is recomputed for the given size, and the point is made relative to the shape
            // rect's top left.
            computeLayout(width, height);
            hitFound = GRObject.isInsideEllipse(
                shapeRect.getWidth(), 
                shapeRect.getHeight(),
                x - shapeRect.left, 
                y - shapeRect.top, 
                brush.isNone());
        }
        return hitFound;
    }

    /**
     * Paint shape
     * @param result CellEditHandler
     * @param g TextRenderer
     * @param width int
     * @param height int
     */
    void drawNormalized(CellEditHandler result, TextRenderer g, int width, int height)
    {
        // Uses the same layout as renderFill; the renderer bounds follow the pen outline.
        computeLayout(width, height);
        g.setBoundsFrom(penRect);
        g.drawBatchedRect(shapeRect.left, shapeRect.top, shapeRect.getWidth(), shapeRect.getHeight());
    }


    /**
     * Callback after drag operation completes.
     * @param cx the width
     * @param cy the height
     */
    void moveAndRefresh(CellEditHandler result, int cx, int cy)
     {
        // let anchor baseline change
        moveInternal(result, cx, cy);

        // The flag is cleared before the bounds are resolved, so it is reset even if resolveBounds
        // fails.
        if (needsRecalc)
        {
            refreshOverlay(result);
            needsRecalc = false;

            Rect newPos = new Rect();
            // On success the quadrant takes pos, the orientation left by the latest computeLayout.
            if (moveRect(result, needsRefresh(result), 
                newPos, cx, cy))
            {
                // update baseline
                updateBounds(result,  newPos);

                // update quadrant
                quadrant = pos;
            }
        }
    }


    /**
     * Read the common record data.
     * @param stream the stream to read from.
     */
    int read(BiffSheetReader stream) throws IOException
    {
        int closeLen = super.read(stream);

        // The order is brush, pen, then quadrant, the same order writeHeader writes them.
        readBrush(stream, brush);
        readPen(stream, pen);

        // Extended Excel 97 records take the quadrant from getSheetCount rather than from stream
        // bytes.
        if (isExcel97(stream) && stream.extended)
        {
            quadrant = stream.getSheetCount();
        }
        else
        {
            // Otherwise the quadrant is one unsigned byte followed by one reserved byte, matching
            // the two bytes writeHeader emits.
            quadrant = (short)stream.readUnsignedByte();
            stream.skip(1); // read reserved
        }

        return closeLen;
    }

    /**
     * The internal object bounds in pixels or other 
     * coordinate system.
     * @param x1 left pos
     * @param y1 top pos
     * @param x2 right pos
     * @param y2 bottom pos
     * @throws CellException base has bounds exception
     */
	public void setPos(
    	double x1,
        double y1,
        double x2,
        double y2)
        throws CellException
    {
        acquireLock();

        // endChange sits in finally, so the change is closed even when super.setPos throws.
        try
        {
            super.setPos(x1, y1, x2, y2);
                
    	    quadrant = 1;
            // The quadrant follows the corner order. For example, (10,0)-(0,5) has only x1 > x2,
            // giving 0. Equal coordinates count as not reversed.
            if (x1 > x2)
            {
                if (y1 > y2)
                {
                    quadrant = 3;
                }
                else
                {
                    quadrant = 0;
                }
            }
            else if (y1 > y2)
            {
                quadrant = 2;
            }
        }
        finally
        {
            releaseLock();  
        }
    }

    /**
     * Write the base.
     * @param result the resulting stream to write to.
     * @return the result.
     */
    protected boolean writeHeader(DataWriter result) throws IOException
    {
        // If the base header is not written, brush, pen and quadrant are skipped and false is
        // returned.
        if (!super.writeHeader(result))
        {
            return false;
        }
        
        writeBrush(result, brush);
        writePen(result, pen);
        
        // the quadrant is written twice
        result.writeByte((byte)quadrant);
        // The cast keeps the low 8 bits; quadrants 0 to 3 fit.
        result.writeByte((byte)quadrant);
        
        return true;
    }  

    // quadrant after mirroring horizontally
    static final short[] flipTableA = new short[]{
       1,
       0,
       3,
       2
    };
    // quadrant after mirroring vertically
    static final short[] flipTableB = new short[]{
       3,
       2,
       1,
       0
    };
}
