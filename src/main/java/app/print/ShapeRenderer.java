/*
 * Draws filled shapes on a Graphics2D using colours from the model's palette and, when a Theme is
 * available, a paint and stroke that Theme builds for the current style code. Ovals and polygons
 * are either filled directly, with the paint anchored to the shape's box, or, for gradient styles,
 * clipped to the shape and filled through strokeRectangle. strokeRectangle builds the composite
 * codes 55 to 64 from halves, quarters or triangles drawn with the codes 51 to 54, swapping fill
 * and pattern colours between parts. init must run before drawing, because it sets the Graphics2D
 * that the drawing methods use.
 */
package app.print;

import app.draw.ShapePolygon;
import app.grid.GridView;
import app.model.DateContext;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class ShapeRenderer extends AwtGraphics
{
	// FIELDS
	
	private Theme paintStyle;
    private Graphics2D graphics2;
	private static int[] xs = new int[3];
	private static int[] ys = new int[3];
	private int savedMode = -79;
	private int savedX;
	private int savedY;

	// ACCESS

	public final void fillRectangle(int x, int y, int w, int h)
	{
        // Fills the ellipse inscribed in a box one pixel smaller than w by h. In the gradient case
        // that ellipse becomes the clip, and strokeRectangle paints the whole box, so only the
        // ellipse shows; the old clip is then put back.
        if (this.shapeStyle.isGradient())
        {
    		Shape clip = this.graphics2.getClip();
            Ellipse2D.Double oval = new Ellipse2D.Double((double)x, (double)y, (double)(w - 1), (double)(h - 1));
            this.graphics2.clip(oval);
            this.strokeRectangle(x, y, w, h);
		    this.graphics2.setClip(clip);
        }
        else
        {
            this.applyPaint(x, y, w, h);
		    this.graphics2.fillOval(x, y, w - 1, h - 1);
        }
	}

	public final void drawPath(ShapePolygon path)
	{
		Rectangle pathBounds = path.getBounds();
		// Gradient paths are clipped to the polygon and filled over its bounding box, which keeps
		// composite styles inside the path.
		if (this.shapeStyle.isGradient())
		{
			Shape clip = this.graphics2.getClip();
			this.graphics2.clip(path);
			this.strokeRectangle(pathBounds.x, pathBounds.y, pathBounds.width, pathBounds.height);
			this.graphics2.setClip(clip);
		}
		else
		{
			this.applyPaint(pathBounds.x, pathBounds.y, pathBounds.width, pathBounds.height);
            this.graphics2.fillPolygon(path);
        }
    }

	public final void fillPolygon(int[] xpoints, int[] ypoints, int npoints)
    {
        if (this.shapeStyle.isGradient())
            this.drawPath(new ShapePolygon(xpoints, ypoints, npoints));
        else
        {
            int minX, maxX, minY, maxY;
            // Only pattern styles need the bounding box to anchor their paint. Example: points
            // (4,2), (10,8), (1,6) give applyPaint(1, 2, 9, 6). Index 0 is read without a check,
            // so npoints must be at least 1.
            if (this.shapeStyle.isPattern())
            {
                int n = xpoints[0];
                minX = n;
                maxX = n;
                n = ypoints[0];
                minY = n;
                maxY = n;

                for (int i = 1; i < npoints; i++)
                {
                    if (xpoints[i] < minX)
                        minX = xpoints[i];
                    else
                    {
                        if (xpoints[i] > maxX)
                            maxX = xpoints[i];
                    }
                    if (ypoints[i] < minY)
                        minY = ypoints[i];
                    else
                    {
                        if (ypoints[i] > maxY)
                            maxY = ypoints[i];
                    }
                }
                this.applyPaint(minX, minY, maxX - minX, maxY - minY);
            }
            else
                this.applyPaint(0, 0, 0, 0);
            this.graphics2.fillPolygon(xpoints, ypoints, npoints);
        }
    }

	public final void strokeRectangle(int x, int y, int w, int h)
	{
	    Point middle = null;
	    int w1, h1;
		// Each composite case sets a simpler code while drawing and sets the original code back
		// before break, and swaps colours an even number of times, so the caller sees shapeStyle
		// unchanged. Codes 51 to 54 are not cases here, so recursive calls with them reach default
		// and fill their box.
		switch (this.shapeStyle.getStyle())
		{
			case 55:
				this.shapeStyle.setStyle(51);
                // Top and bottom halves, the bottom in swapped colours; an odd height gives the
                // extra row to the bottom, so h 7 draws rows of 3 and 4.
                h1 = h / 2;
				this.strokeRectangle(x, y, w, h1);
				this.swapColors();
				this.strokeRectangle(x, y + h1, w, h - h1);
				this.swapColors();
				this.shapeStyle.setStyle(55);
                break;
			case 56:
		        // The first swap covers the left half and the second restores the colours for the
		        // right half.
		        this.swapColors();
				this.shapeStyle.setStyle(52);
                w1 = w / 2;
				this.strokeRectangle(x, y, w1, h);
				this.swapColors();
				this.strokeRectangle(x + w1, y, w - w1, h);
				this.shapeStyle.setStyle(56);
                break;
			case 57:
				this.swapColors();
				this.shapeStyle.setStyle(53);
				// The triangles meet on the diagonal from bottom-left to top-right. The second
				// triangle keeps vertices 1 and 2 and moves only vertex 0 to the bottom-right
				// corner.
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y;

                // Each triangle's paint spans between a control point and the diagonal's midpoint.
                // Example: a 10 by 10 box at the origin gives middle (5,5) and first control
                // (0,0), so applyPaint(0,0,5,5); the second control is (10,10), giving
                // applyPaint(5,5,5,5).
                middle = new Point((int)(((double)(xs[1] + xs[2]) * 0.5) + 0.5), (int)(((double)(ys[1] + ys[2]) * 0.5) + 0.5));
                Point control = this.computeControlPoint(xs[1], ys[1], xs[2], ys[2], 0);
                this.applyPaint(control.x, control.y, middle.x - control.x, middle.y - control.y);
                this.graphics2.fillPolygon(xs, ys, 3);
                this.swapColors();
				xs[0] = x + w;
				ys[0] = y + h;
                control = this.computeControlPoint(xs[1], ys[1], xs[2], ys[2], 1);
                this.applyPaint(middle.x, middle.y, control.x - middle.x, control.y - middle.y);
				this.graphics2.fillPolygon(xs, ys, 3);

                this.shapeStyle.setStyle(57);
                break;
			case 58:
				this.shapeStyle.setStyle(54);
				this.swapColors();
                w1 = w / 2;
                h1 = h / 2;
				// The diagonal runs top-left to bottom-right; the bottom-left triangle comes
				// first, then vertex 1 moves to the top-right corner.
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y + h;

                middle = new Point((int)(((double)(xs[0] + xs[2]) * 0.5) + 0.5), (int)(((double)(ys[0] + ys[2]) * 0.5) + 0.5));
                control = this.computeControlPoint(xs[0], ys[0], xs[2], ys[2], 2);
                this.applyPaint(control.x, middle.y, middle.x - control.x, control.y - middle.y);
                this.graphics2.fillPolygon(xs, ys, 3);
                this.swapColors();
				xs[1] = x + w;
				ys[1] = y;
                control = this.computeControlPoint(xs[0], ys[0], xs[2], ys[2], 3);
                this.applyPaint(middle.x, control.y, control.x - middle.x, middle.y - control.y);
				this.graphics2.fillPolygon(xs, ys, 3);

                this.shapeStyle.setStyle(58);
                break;

			case 59:
				// No colour swap: code 51 paints the bottom-left triangle and 52 the top-right
				// one; case 60 exchanges the two codes.
				this.shapeStyle.setStyle(51);
				this.applyPaint(x, y, w, h);
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
		        this.shapeStyle.setStyle(52);
				this.applyPaint(x, y, w, h);
				xs[1] = x + w;
				ys[1] = y;
				this.graphics2.fillPolygon(xs, ys, 3);
		        this.shapeStyle.setStyle(59);
                break;
			case 60:
		        this.shapeStyle.setStyle(52);
				this.applyPaint(x, y, w, h);
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.shapeStyle.setStyle(51);
				this.applyPaint(x, y, w, h);
				xs[1] = x + w;
				ys[1] = y;
				this.graphics2.fillPolygon(xs, ys, 3);
		        this.shapeStyle.setStyle(60);
                break;
			case 61:
		        // Code 51 paints the top-left triangle in the current colours and 52 the
		        // bottom-right one in swapped colours; case 62 exchanges the codes.
		        this.shapeStyle.setStyle(51);
				this.applyPaint(x, y, w, h);
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.swapColors();
				this.shapeStyle.setStyle(52);
				this.applyPaint(x, y, w, h);
				xs[0] = x + w;
				ys[0] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.swapColors();
				this.shapeStyle.setStyle(61);
				break;
			case 62:
		        this.shapeStyle.setStyle(52);
				this.applyPaint(x, y, w, h);
				xs[0] = x;
				ys[0] = y;
				xs[1] = x;
				ys[1] = y + h;
				xs[2] = x + w;
				ys[2] = y;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.swapColors();
		        this.shapeStyle.setStyle(51);
				this.applyPaint(x, y, w, h);
				xs[0] = x + w;
				ys[0] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.swapColors();
                this.shapeStyle.setStyle(62);
                break;
			case 63:
                // Four triangles meet at the centre: top and left in the current colours, bottom
                // and right in swapped ones, with the fourth swap restoring them.
                h1 = h / 2;
				w1 = w / 2;
				this.shapeStyle.setStyle(51);
				this.applyPaint(x, y, w, h1);
				xs[0] = x;
				ys[0] = y;
				xs[1] = x + w1;
				ys[1] = y + h1;
				xs[2] = x + w;
				ys[2] = y;
				this.graphics2.fillPolygon(xs, ys, 3);
                this.swapColors();
				this.applyPaint(x, y + h1, w, h1);
				ys[0] = y + h;
				ys[2] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
                this.swapColors();
				this.shapeStyle.setStyle(52);
				this.applyPaint(x, y, w1, h);
				xs[0] = x;
				ys[0] = y;
				xs[2] = x;
				ys[2] = y + h;
				this.graphics2.fillPolygon(xs, ys, 3);
                this.swapColors();
				this.applyPaint(x + w1, y, w1, h);
				xs[0] = x + w;
				xs[2] = x + w;
				this.graphics2.fillPolygon(xs, ys, 3);
				this.swapColors();
				this.shapeStyle.setStyle(63);
                break;
			case 64:
                h1 = h / 2;
				w1 = w / 2;
				this.shapeStyle.setStyle(53);
				// Quadrants: top-left 53, bottom-left 54, top-right 54 swapped, bottom-right 53
				// swapped; odd sizes give the extra pixel to the right column and bottom row.
				this.strokeRectangle(x, y, w1, h1);
				this.shapeStyle.setStyle(54);
				this.strokeRectangle(x, y + h1, w1, h - h1);
				this.swapColors();
				this.strokeRectangle(x + w1, y, w - w1, h1);
				this.shapeStyle.setStyle(53);
				this.strokeRectangle(x + w1, y + h1, w - w1, h - h1);
				this.swapColors();
				this.shapeStyle.setStyle(64);
                break;
			default:
                this.applyPaint(x, y, w, h);
		        this.graphics2.fillRect(x, y, w, h);
                break;
		}
    }

	/**
	 * Shifts both points so the smaller x and y sit at the origin, then exchanges the y values,
	 * which mirrors the segment vertically. It intersects the segment's perpendicular bisector
	 * with a parallel line whose intercept depends on which. deltaY, the larger original y, maps
	 * the result back to screen coordinates.
	 */
	private Point computeControlPoint(int fromX, int fromY, int toX, int toY, int which)
	{
		int origX = Math.min(fromX, toX);
        int origY = Math.min(fromY, toY);
		int deltaY = Math.max(fromY, toY);
		fromX -= origX;
		fromY -= origY;
		toX -= origX;
		toY -= origY;
        // Swap the two y values.
        int temp = fromY;
        fromY = toY;
        toY = temp;

		if (fromX > toX)
        {
            int temp2 = fromX;
			fromX = toX;
			toX = temp2;
		}
		double midX = (fromX + toX) * 0.5;
		double midY = (fromY + toY) * 0.5;
		double slope = (double)(toY - fromY) / (double)(toX - fromX);
		double yIntercept = 0.0;
		switch (which)
		{
			// Traced for a 10 by 10 box at the origin: local points (0,0) and (10,10), slope 1,
			// perpendicular slope -1 with intercept 10. which 0 gives intersectionX 0, mapped back
			// to (0,0); which 1 gives x 10 and the point (10,10).
			case 0: yIntercept = (double)toY; break;
			case 1: yIntercept = (double)-toY; break;
			case 2: yIntercept = 0.0; break;
            case 3: yIntercept = (double)2 * fromY; break;
        }

		double perpendicularSlope = -1.0 / slope;
		double perpendicularYIntercept = midY - (perpendicularSlope * midX);
        double intersectionX = (perpendicularYIntercept - yIntercept) / (slope - perpendicularSlope);

		return new Point((int)(intersectionX + 0.5) + origX, deltaY - (int)(((perpendicularSlope * intersectionX) + perpendicularYIntercept) + 0.5));
	}

    // Overrides AwtGraphics's init to also keep the Graphics2D and look up the paint style.
	public final void init(Object component, Object imageContext, GridView connector, boolean initColors, DateContext guise)
    {
        super.init(component, imageContext, connector, initColors, guise);
		// The cast throws ClassCastException for a context that is not a Graphics2D. With a null
		// guise, paintStyle keeps its earlier value, possibly null.
		this.graphics2 = (Graphics2D)this.graphics;
        if (guise != null)
            this.paintStyle = (Theme)guise.getInstance("app.print.Theme"); 
    }

	// GRAPHICS

	public final void drawBatched(int x, int y, int w, int h)
    {
        // A thin solid outline with no fill is drawn as four one-pixel bands. Example: x 0, y 0, w
        // 5, h 4 become w 4 and h 3: rows 0 and 3 span columns 0 to 3, column 0 covers rows 1 and
        // 2, and column 4 covers rows 0 to 3, tracing the 5 by 4 border once.
        if (this.shapeStyle.isNone() && !this.lineStyle.isPatterned() && !this.lineStyle.isNone() && this.toPixelsX(this.lineStyle.getWeight()) <= 1)
        {
            // Calling the inherited methods directly skips the fill-colour save and restore done
            // by this class's beginDraw and endPaint.
            super.beginDraw();
            --w;
            --h;
            this.graphics2.fillRect(x, y, w, 1);
            this.graphics2.fillRect(x, y + 1, 1, h - 1);
            this.graphics2.fillRect(x, y + h, w, 1);
            this.graphics2.fillRect(x + w, y, 1, h + 1);
            super.endPaint();
        }
        else
            super.drawBatched(x, y, w, h);
    }

	// OPERATIONS

	public final void endPaint()
	{
		super.endPaint();
		// -79 means nothing was saved, so an endPaint without a matching beginDraw leaves the
		// style alone.
		if (this.savedMode != -79)
		{
            this.setShapeStyle(this.savedMode, this.savedX, this.savedY);
			this.savedMode = -79;
		}
	}

	public final void beginDraw()
	{
		// Must be paired with endPaint, since a second beginDraw would save the fill colour that
		// was already replaced with 4.
		this.savedMode = this.shapeStyle.getStyle();
		this.savedX = this.shapeStyle.getFillColor();
		this.savedY = this.shapeStyle.getPatternColor();
        super.beginDraw();
		this.setShapeStyle(this.savedMode, 4, this.savedY);
	}

	// PAINT-RELATED

	private void swapColors()
	{
        int temp = this.shapeStyle.getFillColor();
        this.shapeStyle.setFillColor(this.shapeStyle.getPatternColor());
        this.shapeStyle.setPatternColor(temp);
    }

	protected final void applyForeground()
	{
        this.applyPaint(0, 0, 0, 0);
    }

	protected final void applyPaint(int x, int y, int w, int h)
    {
        // Without a model nothing changes. Without a Theme only the palette colour index is set; a
        // Theme also gets the style code, both palette colours and the region to anchor its paint.
        if (this.model != null)
        {
            this.setColorIndex(this.shapeStyle.getFillColor());
            if (this.paintStyle != null)
                this.graphics2.setPaint(this.paintStyle.createPaint(this.shapeStyle.getStyle(), this.model.paletteColor(this.shapeStyle.getFillColor()), this.model.paletteColor(this.shapeStyle.getPatternColor()), x, y, w, h));
        }
    }

	protected final void applyBackground()
	{
        this.setColorIndex(this.lineStyle.getColor());
		// Width is the line weight in pixels; a Theme may build a styled stroke, otherwise a plain
		// BasicStroke of that width is used.
		this.graphics2.setStroke((this.paintStyle != null) ? this.paintStyle.createStroke(this.lineStyle.getStyle(), this.toPixelsX(this.lineStyle.getWeight())) : new BasicStroke(this.toPixelsX(this.lineStyle.getWeight())));
	}
}
