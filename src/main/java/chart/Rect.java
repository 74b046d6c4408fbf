/*
 * Line segment between two stored end points that either draws itself or, with no renderer,
 * hit-tests the state origin within a tolerance of 3.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;
import app.model.CellBase;

class Rect extends CellBase
{
	int x1;
	int y1;
	
	int x2;
	int y2;
	
	final boolean drawOrHit(TextRenderer renderer, DrawState state)
	{
		if (renderer == null)
			return app.model.DoubleCodec.isOnLine(x1, y1, x2, y2, state.originX, state.originY, 3);
		else
		{
			renderer.drawLine(x1, y1, x2, y2);
			return false;
		}
	}
	
	/**
	 * Builds the bounding box regardless of end point order: (10,5)-(4,9) gives x 4, y 5, width 6,
	 * height 4.
	 */
	final Box normalizeInto(Box into)
	{
		into.setBounds(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		return into;
	}
	
	final void setCoords(int x1, int y1, int x2, int y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
	
	Rect()
	{
	}
}
