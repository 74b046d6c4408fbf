/*
 * Mutable integer point; clone builds a new Point2 from x and y instead of calling super.clone,
 * and copyFrom overwrites both coordinates.
 */
package app.draw;

import app.model.CellBase;

public class Point2 extends CellBase
{

	public Point2()
	{
	}

	public Point2(int i, int j)
	{
		set(i, j);
	}

	public final Object clone()
	{
		return new Point2(x, y);
	}

	public final void copyFrom(Point2 point)
	{
		x = point.x;
		y = point.y;
	}

	public final void set(int i, int j)
	{
		x = i;
		y = j;
	}

	public int x;
	public int y;
}
