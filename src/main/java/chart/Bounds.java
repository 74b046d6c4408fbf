/*
 * Extends a box with separate horizontal and vertical flags that are copied, set and read apart
 * from its coordinates; -1 in every coordinate counts as unset.
 */
package chart;

import app.draw.Box;

public class Bounds extends Box {
	private boolean horizontalSet;
	private boolean verticalSet;

	public final void copyFrom(Bounds other) {
		super.copyFrom(other);
		horizontalSet = other.horizontalSet;
		verticalSet = other.verticalSet;
		}
	public final boolean isSet()
{	return x != -1 || y != -1 || width != -1 || height != -1;
}
/**
 * Both flags become true while the coordinates are cleared, so isSet returns false afterwards.
 */
public final void setAll()
{	verticalSet = true;
	horizontalSet = true;
	clearValues();
}
final boolean bothSet()
{	return horizontalSet && verticalSet;
}
public final boolean isHorizontal()
{	return horizontalSet;
}
public final boolean isVertical()
{	return verticalSet;
}
final void clearValues()
{	x = y = width = height = -1;
}
public final void setBoth(boolean flag)
{	horizontalSet = flag;
	verticalSet = flag;
}
public final void setHorizontal(boolean flag)
{	horizontalSet = flag;
}
public final void setVertical(boolean flag)
{	verticalSet = flag;
}
}
