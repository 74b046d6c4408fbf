/*
 * java.awt.Polygon that can report its bounding rectangle as a Box.
 */
package app.draw;

import java.awt.Polygon;
import java.awt.Rectangle;

public class ShapePolygon extends Polygon
{

	public ShapePolygon()
    {
    }

	public ShapePolygon(int ai[], int ai1[], int i)
    {
        super(ai, ai1, i);
    }

	/**
	 * Fills the caller's box from getBounds and returns that same box.
	 */
	public final Box toBox(Box box)
    {
        Rectangle rectangle = getBounds();
        box.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        return box;
    }
}
