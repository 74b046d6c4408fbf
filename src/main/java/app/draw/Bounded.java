/*
 * Declares what a drawn shape exposes for layout and painting: four edge values, opacity and
 * rotation as doubles, fill color, z-order, line width and style as ints, a lock flag, and measure
 * and paint calls that take a TextRenderer. ShapeBase.layout reads these getters and fills any
 * negative value through the setters.
 */
package app.draw;

public abstract interface Bounded
{

	public abstract void setLevel(int i);

	public abstract double getRotation();

	public abstract int getZOrder();

	public abstract double getLeft();

	public abstract int getLineWidth();

	public abstract int getLineStyle();

	public abstract double getTop();

	public abstract double getRight();

	public abstract double getBottom();

	public abstract int getFillColor();

	public abstract double getOpacity();

	public abstract int measure(TextRenderer textrenderer);

	public abstract void setBottom(double d);

	public abstract void setFillColor(int i);

	public abstract void setOpacity(double d);

	public abstract boolean isLocked();

	public abstract void paintTo(TextRenderer textrenderer, int i);

	public abstract void setRotation(double d);

	public abstract void setZOrder(int i);

	public abstract void setLeft(double d);

	public abstract void setLocked(boolean flag);

	public abstract void setLineWidth(int i);

	public abstract void setLineStyle(int i);

	public abstract void setTop(double d);

	public abstract void setRight(double d);
}
