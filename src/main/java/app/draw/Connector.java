/*
 * Computes and draws an end decoration for the segment (i,j)-(k,l), anchored at the start point
 * when fromStart is set and at the end point otherwise. computeHandles fills a cached array of
 * five points, sized from the two angle indexes and the renderer's line weight. draw turns those
 * points into an open stroke, a filled polygon or a filled rectangle, and computeBounds measures
 * how far they reach past the segment. The handle array and both scratch styles are reused, so
 * points from one call are overwritten by the next.
 */
package app.draw;

public class Connector
{

	public Connector()
	{
		scratchStyle = new LineStyle();
		scratchRect = new ColorStyle();
		type = 0;
		endAngleIndex = 0;
		startAngleIndex = 0;
		fromStart = false;
	}

	public Connector(boolean flag)
	{
		this();
		fromStart = flag;
	}

	/**
	 * Copies the type and both indexes but not fromStart, which keeps this instance's own value.
	 */
	public final void copyFrom(Connector connector)
	{
		type = connector.type;
		endAngleIndex = connector.endAngleIndex;
		startAngleIndex = connector.startAngleIndex;
	}

	public final void draw(TextRenderer textrenderer, int i, int j, int k, int l)
	{
		if (type == 0)
			return;
		Point2 apoint[] = computeHandles(textrenderer, i, j, k, l);
		switch (type)
		{
		case 1:
			// The renderer's line style is saved before the stroke and handed back through
			// setLineStyleFrom after it.
			scratchStyle.copy(textrenderer.getLineStyle());
			textrenderer.setLineWidth(scratchStyle.getWeight(), scratchStyle.getColor());
			textrenderer.moveToPoint(apoint[1]);
			textrenderer.lineToPoint(apoint[0]);
			textrenderer.lineToPoint(apoint[2]);
			textrenderer.setLineStyleFrom(scratchStyle);
			break;

		case 2:
		case 3:
		case 4:
			scratchRect.copy(textrenderer.getShapeStyle());
			scratchStyle.copy(textrenderer.getLineStyle());
			// The head is filled with the line's own color; the saved line and shape styles are
			// passed back once the polygon is set.
			textrenderer.setDefaultLine();
			textrenderer.setFillColor(scratchStyle.getColor());
			textrenderer.setPoints(apoint, handleCount, false);
			textrenderer.setLineStyleFrom(scratchStyle);
			textrenderer.evaluate(scratchRect);
			break;

		case 5:
			scratchRect.copy(textrenderer.getShapeStyle());
			scratchStyle.copy(textrenderer.getLineStyle());
			textrenderer.setDefaultLine();
			textrenderer.setFillColor(scratchStyle.getColor());
			textrenderer.fillRectangle(apoint[0].x, apoint[0].y, apoint[2].x - apoint[0].x, apoint[2].y - apoint[0].y);
			textrenderer.setLineStyleFrom(scratchStyle);
			textrenderer.evaluate(scratchRect);
			break;
		}
	}

	/**
	 * Writes into rect a per-side overhang, not a box: how far the handles reach beyond the
	 * segment's normalized box, plus the line weight in pixels. E.g. segment (0,0)-(100,0) with
	 * handles spanning y -5..5 and a one-pixel weight gives left 1, top 6, right 1, bottom 6.
	 */
	public final void computeBounds(TextRenderer textrenderer, int i, int j, int k, int l, Rect rect)
	{
		if (type == 0)
		{
			rect.setBounds(0, 0, 0, 0);
			return;
		}
		int i1 = i;
		int j1 = k;
		if (i > k)
		{
			i1 = k;
			j1 = i;
		}
		int k1 = j;
		int l1 = l;
		if (j > l)
		{
			k1 = l;
			l1 = j;
		}
		rect.setBounds(i1, k1, j1, l1);
		Point2 apoint[] = computeHandles(textrenderer, i, j, k, l);
		for (int i2 = 0; i2 < handleCount; i2++)
		{
			if (apoint[i2].x < i1)
				i1 = apoint[i2].x;
			else
			if (apoint[i2].x > j1)
				j1 = apoint[i2].x;
			if (apoint[i2].y < k1)
				k1 = apoint[i2].y;
			else
			if (apoint[i2].y > l1)
				l1 = apoint[i2].y;
		}

		int j2 = textrenderer.toPixelsX(textrenderer.getLineStyle().getWeight());
		int k2 = textrenderer.toPixelsY(textrenderer.getLineStyle().getWeight());
		rect.left = (rect.left - i1) + j2;
		rect.top = (rect.top - k1) + k2;
		rect.right = (j1 - rect.right) + j2;
		rect.bottom = (l1 - rect.bottom) + k2;
	}

	public final short getStartAngleIndex()
	{
		return startAngleIndex;
	}

	private Point2[] computeHandles(TextRenderer textrenderer, int i, int j, int k, int l)
	{
		if (handles == null)
		{
			handles = new Point2[5];
			for (int i1 = 0; i1 < 5; i1++)
				handles[i1] = new Point2();

		}
		handleCount = 4;
		int j1 = i;
		int k1 = j;
		if (!fromStart)
		{
			j1 = k;
			k1 = l;
		}
		Point2 apoint[] = handles;
		int l1 = 0;
		int i2 = 0;
		// Index 0, 1 or 2 selects 90, 150 or 210 before pixel conversion. The start index sets the
		// head length and the end index its width.
		switch (startAngleIndex)
		{
		case 0:
			l1 = 90;
			break;

		case 1:
			l1 = 150;
			break;

		case 2:
			l1 = 210;
			break;
		}
		switch (endAngleIndex)
		{
		case 0:
			i2 = 90;
			break;

		case 1:
			i2 = 150;
			break;

		case 2:
			i2 = 210;
			break;
		}
		int k2 = textrenderer.toPixelsX(l1);
		// Weights above 20 scale the head in proportion, so weight 40 doubles both sizes; weights
		// up to 20 leave the base size.
		int i3 = textrenderer.getLineStyle().getWeight();
		if (i3 > 20)
			k2 = k2 * i3 / 20;
		int j3 = textrenderer.toPixelsY(i2);
		int k3 = textrenderer.getLineStyle().getWeight();
		if (k3 > 20)
			j3 = j3 * k3 / 20;
		switch (type)
		{
		case 4:
			// Diamond centered on the anchor, with left, top, right and bottom points and the
			// first point repeated to close it; it does not turn with the line.
			handleCount = 5;
			apoint[0].x = j1 - k2 / 2;
			apoint[2].y = k1;
			apoint[0].y = k1;
			apoint[3].x = j1;
			apoint[1].x = j1;
			apoint[1].y = k1 - j3 / 2;
			apoint[2].x = apoint[0].x + k2;
			apoint[3].y = apoint[1].y + j3;
			apoint[4].copyFrom(apoint[0]);
			break;

		case 5:
			// Axis-aligned rectangle centered on the anchor, corners going clockwise on screen
			// from the top-left.
			apoint[0].x = apoint[3].x = j1 - k2 / 2;
			apoint[0].y = apoint[1].y = k1 - j3 / 2;
			apoint[1].x = apoint[2].x = apoint[0].x + k2;
			apoint[2].y = apoint[3].y = apoint[0].y + j3;
			break;

		case 1:
		case 2:
		case 3:
			apoint[3].x = j1;
			apoint[0].x = j1;
			apoint[3].y = k1;
			apoint[0].y = k1;
			apoint[1].x = apoint[2].x = k2 / 2;
			apoint[1].y = j3 / 2;
			apoint[2].y = apoint[1].y - j3;
			// Rotate the arrow head points along the line direction.
			double d = Math.atan2(j - l, i - k);
			double d2 = Math.cos(d);
			double d3 = Math.sin(d);
			// The atan2 angle points from the end toward the start, so adding the rotated offsets
			// at the end, or subtracting them at the start, puts the barbs back along the segment.
			// Each value is rounded half away from zero before truncation.
			for (int i4 = 1; i4 <= 2; i4++)
			{
				double d1 = apoint[i4].x * d2 - apoint[i4].y * d3;
				if (d1 < 0.0D)
					d1 -= 0.5D;
				else
					d1 += 0.5D;
				double d4 = apoint[i4].x * d3 + apoint[i4].y * d2;
				if (d4 < 0.0D)
					d4 -= 0.5D;
				else
					d4 += 0.5D;
				if (fromStart)
				{
					apoint[i4].x = (int)((double)i - d1);
					apoint[i4].y = (int)((double)j - d4);
				} else
				{
					apoint[i4].x = (int)((double)k + d1);
					apoint[i4].y = (int)((double)l + d4);
				}
			}

			if (type == 3)
			{
				// Notched head: the tip moves to index 4 and a point halfway between the base
				// midpoint and the tip is inserted. E.g. tip (0,0) with barbs (10,4) and (10,-4)
				// adds (5,0).
				handleCount = 5;
				apoint[4].copyFrom(apoint[3]);
				apoint[3].copyFrom(apoint[2]);
				double d5 = (double)apoint[1].x + (double)(apoint[3].x - apoint[1].x) * 0.5D;
				double d6 = (double)apoint[1].y + (double)(apoint[3].y - apoint[1].y) * 0.5D;
				apoint[2].x = (int)(d5 + (double)(apoint[0].x - d5) * 0.5D + 0.5D);
				apoint[2].y = (int)(d6 + (double)(apoint[0].y - d6) * 0.5D + 0.5D);
			}
			break;
		}
		return apoint;
	}

	public final short getType()
	{
		return type;
	}

	public final short getEndAngleIndex()
	{
		return endAngleIndex;
	}

	public final void setStartAngleIndex(short word0)
	{
		// Values outside 0 to 2 are ignored and the old index is kept; setType and
		// setEndAngleIndex do the same for their own ranges (0 to 5 and 0 to 2).
		if (word0 < 0 || word0 > 2)
		{
			return;
		} else
		{
			startAngleIndex = word0;
			return;
		}
	}

	public final void setFromStart(boolean flag)
	{
		fromStart = flag;
	}

	public final void setType(short word0)
	{
		if (word0 < 0 || word0 > 5)
		{
			return;
		} else
		{
			type = word0;
			return;
		}
	}

	public final void setEndAngleIndex(short word0)
	{
		if (word0 < 0 || word0 > 2)
		{
			return;
		} else
		{
			endAngleIndex = word0;
			return;
		}
	}

	private short type;
	private short endAngleIndex;
	private short startAngleIndex;
	private boolean fromStart;
	private int handleCount;
	private Point2 handles[];
	private LineStyle scratchStyle;
	private ColorStyle scratchRect;
}
