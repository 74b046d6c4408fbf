/*
 * Line appearance as a style code, color and weight, plus an auto flag; style 1 is solid, 2 to 9
 * are patterned and 255 is none. Turning auto on resets the style to solid with color and weight
 * 0, and setting any single value turns auto off.
 */
package app.draw;

import app.model.CellBase;

public class LineStyle extends CellBase
{

	public LineStyle()
	{
		setAuto(true);
	}

	public final void copy(LineStyle linestyle)
	{
		color = linestyle.color;
		style = linestyle.style;
		weight = linestyle.weight;
		auto = linestyle.auto;
	}

	public final boolean sameAs(LineStyle linestyle)
	{
		return color == linestyle.color && style == linestyle.style && weight == linestyle.weight && auto == linestyle.auto;
	}

	public final int getColor()
	{
		return color;
	}

	public final int getStyle()
	{
		return style;
	}

	public final int getWeight()
	{
		return weight;
	}

	public final boolean isAuto()
	{
		return auto;
	}

	public final boolean isPatterned()
	{
		return style >= 2 && style <= 9;
	}

	public final boolean isNone()
	{
		return style == 255;
	}

	public final boolean isSolid()
	{
		return style == 1;
	}

	/**
	 * Writes all four values only when one differs, and returns true only in that case; e.g.
	 * setAll(1,0,0,true) on a new style returns false.
	 */
	public final boolean setAll(int i, int j, int k, boolean flag)
	{
		boolean flag1 = style != i || color != j || weight != k || auto != flag;
		if (flag1)
		{
			style = i;
			color = j;
			weight = k;
			auto = flag;
		}
		return flag1;
	}

	public final void setAuto(boolean flag)
	{
		auto = flag;
		if (flag)
			setAll(1, 0, 0, flag);
	}

	public final void setColor(int i)
	{
		color = i;
		auto = false;
	}

	public final void setStyle(int i)
	{
		style = i;
		auto = false;
	}

	public final void setWeight(int i)
	{
		weight = i;
		auto = false;
	}

	public final String toString()
	{
		return (new StringBuffer("Style:")).append(style).append(" Color:").append(color).append(" Weight:").append(weight).append(" Auto:").append(auto).toString();
	}

	private int color;
	private int style;
	private int weight;
	private boolean auto;
}
