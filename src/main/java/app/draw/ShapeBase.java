/*
 * Base for a shape's painter that holds the Bounded shape, the grid view and a date context.
 * layout prepares the shape before drawing, calling the subclass hooks computePoints and
 * reportError, and reportError receives numeric codes.
 */
package app.draw;

import app.grid.GridView;
import app.model.CellBase;
import app.model.DateContext;
import com.mirafen.CellException;

public abstract class ShapeBase extends CellBase
{

	public ShapeBase(Bounded bounds1, GridView gridView, DateContext dateContext)
	{
		spacing = -1;
		pointCount = -1;
		strokeWidth = -1;
		pivotX = -1;
		pivotY = -1;
		bounds = bounds1;
		connector = gridView;
		context = dateContext;
	}

	protected abstract void reportError(int i)
		throws CellException;

	public abstract void refresh(boolean flag, boolean flag1)
		throws CellException;

	protected abstract int computePoints()
		throws CellException;

	/**
	 * Defaults map in order to right, top, left, opacity, bottom and rotation, then to fill color,
	 * z-order, line width and line style.
	 */
	protected final void layout(double d, double d1, double d2, double d3, double d4, double d5, int i, int j, int k, int l)
		throws CellException
	{
		boolean flag = bounds.isLocked();
		// Values still unset (negative) take the given defaults.
		if (bounds.getRight() < 0.0D)
			bounds.setRight(d);
		if (bounds.getTop() < 0.0D)
			bounds.setTop(d1);
		if (bounds.getLeft() < 0.0D)
			bounds.setLeft(d2);
		if (bounds.getOpacity() < 0.0D)
			bounds.setOpacity(d3);
		if (bounds.getBottom() < 0.0D)
			bounds.setBottom(d4);
		if (bounds.getRotation() < 0.0D)
			bounds.setRotation(d5);
		if (bounds.getFillColor() < 0)
			bounds.setFillColor(i);
		if (bounds.getZOrder() < 0)
			bounds.setZOrder(j);
		if (bounds.getLineWidth() < 0)
			bounds.setLineWidth(k);
		if (bounds.getLineStyle() < 0)
			bounds.setLineStyle(l);
		// Code 22 is reported when left plus bottom reaches right, or when opacity plus rotation
		// reaches top.
		if (bounds.getLeft() + bounds.getBottom() >= bounds.getRight() || bounds.getOpacity() + bounds.getRotation() >= bounds.getTop())
			reportError(22);
		try
		{
			pointCount = computePoints();
		}
		catch (CellException cellexception)
		{
			// pointCount then keeps its earlier value, -1 on first use, so code 21 follows if
			// reportError returns.
			reportError(cellexception.getError());
		}
		if (pointCount <= 0)
			reportError(21);
		strokeWidth = bounds.getLineWidth();
		if (strokeWidth <= 0)
			strokeWidth = 1;
		// A shape that was unlocked on entry but is locked now is unlocked again, so layout leaves
		// an unlocked shape unlocked.
		if (!flag && bounds.isLocked())
			bounds.setLocked(false);
	}

	public Bounded bounds;
	public GridView connector;
	public DateContext context;
	protected TextRenderer painter;
	public int spacing;
	public int pointCount;
	public int strokeWidth;
	protected int pivotX;
	protected int pivotY;
}
