/*
 * Abstract shape that keeps the Bounded properties in plain fields, each starting at -1 to mean
 * unset so that ShapeBase.layout can put in its defaults. The constructor gets its ShapeBase
 * painter from the grid view, and refresh passes straight to it; subclasses supply measure.
 */
package app.draw;

import app.grid.GridView;
import app.model.CellBase;
import com.mirafen.CellException;

public abstract class Shape2 extends CellBase
	implements Bounded
{

	public Shape2(GridView gridView)
	{
		bottom = -1D;
		locked = false;
		right = -1D;
		top = -1D;
		left = -1D;
		opacity = -1D;
		rotation = -1D;
		lineStyle = -1;
		lineWidth = -1;
		fillColor = -1;
		zOrder = -1;
		// The painter is requested last, after every field holds -1, because this object is passed
		// to newPainter.
		handler = gridView.newPainter(this);
	}

	public final void refresh(boolean flag, boolean flag1)
		throws CellException
	{
		handler.refresh(flag, flag1);
	}

	/**
	 * The level is not stored; paintTo below is likewise empty unless a subclass overrides it.
	 */
	public void setLevel(int i)
	{
	}

	public double getRotation()
	{
		return rotation;
	}

	public int getZOrder()
	{
		return zOrder;
	}

	public double getLeft()
	{
		return left;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public abstract int measure(TextRenderer textrenderer);

	public int getLineStyle()
	{
		return lineStyle;
	}

	public double getTop()
	{
		return top;
	}

	public double getRight()
	{
		return right;
	}

	public double getBottom()
	{
		return bottom;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public double getOpacity()
	{
		return opacity;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void paintTo(TextRenderer textrenderer, int i)
	{
	}

	public void setRotation(double d)
	{
		rotation = d;
	}

	public void setZOrder(int i)
	{
		zOrder = i;
	}

	public void setLeft(double d)
	{
		left = d;
	}

	public void setLocked(boolean flag)
	{
		locked = flag;
	}

	public void setLineWidth(int i)
	{
		lineWidth = i;
	}

	public void setLineStyle(int i)
	{
		lineStyle = i;
	}

	public void setTop(double d)
	{
		top = d;
	}

	public void setRight(double d)
	{
		right = d;
	}

	public void setBottom(double d)
	{
		bottom = d;
	}

	public void setFillColor(int i)
	{
		fillColor = i;
	}

	public void setOpacity(double d)
	{
		opacity = d;
	}

	private ShapeBase handler;
	/**
	 * Unlike the other properties, bottom is public and can be written without setBottom.
	 */
	public double bottom;
	private boolean locked;
	private double right;
	private double top;
	private double left;
	private double opacity;
	private double rotation;
	private int lineStyle;
	private int lineWidth;
	private int fillColor;
	private int zOrder;
}
