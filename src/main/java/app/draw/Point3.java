/*
 * Mutable holder for an integer x and y.
 */
package app.draw;

public class Point3 {
	public int x;
	public int y;
}
