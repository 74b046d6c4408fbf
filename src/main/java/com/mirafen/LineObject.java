/*
 * Models a line drawing object whose only extent is the padding its pen needs. computeBounds sets
 * all four sides of the given Rect to half the pen weight in pixels, rounded separately for each
 * axis. getBounds fills one cached Rect and returns null when that padding is zero. duplicate
 * creates a LineObject on the target sheet and copies this object's state into it.
 */
package com.mirafen;

import app.draw.LineStyle;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.model.DateTimeVariant;

/**
 * LineObject represents a line drawing object.
 */

public class LineObject extends BrushPenRecord
{
	private Rect bounds;

    public LineObject (Sheet sheet)
    {
        super (sheet);
    }

    final GRObject duplicate (Sheet sheet, DateTimeVariant context) throws CellException
    {
        LineObject copy = new LineObject (sheet);

        copy.copy (this, context);

        return copy;
    }

	final void computeBounds (TextRenderer canvas, Rect bounds)
	{
		LineStyle pen = this.getPen ();

		int penSize = pen.getWeight ();

		// Rounds half the pixel width to the nearest integer: 3 px gives 2, 1 px gives 1, and 0
		// gives 0.
		int outX = (int)(canvas.toPixelsX (penSize) / 2.0 + 0.5);
		int outY = (int)(canvas.toPixelsY (penSize) / 2.0 + 0.5);

		bounds.left = outX;
		bounds.top = outY;
		bounds.right = outX;
		bounds.bottom = outY;
	}

	/**
	 * The returned Rect is shared and is overwritten by the next call, so callers must copy it
	 * before keeping it.
	 */
	final Rect getBounds (TextRenderer canvas, int row, int rowSize)
	{
		if (this.bounds == null)
		{
			this.bounds = new Rect ();
		}

		this.computeBounds (canvas, this.bounds);

		if (this.bounds.left == 0 && this.bounds.top == 0 &&
			this.bounds.right == 0 && this.bounds.bottom == 0)
		{
			return null;
		}

		return this.bounds;
	}

	public final short getType ()
	{
		return 2;
	}
}
