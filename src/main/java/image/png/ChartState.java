/*
 * Holds the drawing settings for a chart: colours, pens, offsets and a source coordinate range
 * that scaleX and scaleY map onto the pixel width and height. clone gives a shallow copy, so
 * copies share the PaintStyle and Graphics objects.
 */
package image.png;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

class ChartState implements Cloneable
{
	public Color foreground	= Color.black;
	public Color background	= Color.white;
	public PaintStyle axisPen, gridPen, tickPen, labelPen, bounds, font;
	public int xOffset=0, yOffset=0, marginLeft=0, marginTop=0, spacing=2;
	public short minX=0, minY=0, sourceWidth=1, sourceHeight=1;
	public Graphics graphics;
	private int width, height;

	ChartState(int width, int height, int minX, int minY)
	{
		// The source range starts equal to the pixel size, so scaling is 1:1 until sourceWidth or
		// sourceHeight are changed. The short casts truncate sizes above 32767.
		sourceWidth = (short)(this.width = width);
		sourceHeight = (short)(this.height = height);
		this.minX = (short)minX;
		this.minY = (short)minY;
		// Bounds are a rectangle starting at (minX, minY) with the source width and height.
		bounds = new PaintStyle(this.minX, this.minY, (short)(this.minX + sourceWidth), (short)(this.minY + sourceHeight));

		axisPen		= new PaintStyle(0, 1, Color.black);
		gridPen		= new PaintStyle(Color.white, 2);
		tickPen		= new PaintStyle(Color.white, 6);
		labelPen	= new PaintStyle(Color.white, 4);
		font		= new PaintStyle(new Font("Courier", Font.PLAIN, 12), 0, 0, 0);
	}

	public final Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
	
	final int scaleY(short y)
	{
		// Linear mapping into pixels: with minY 10, height 200 and sourceHeight 100, y = 60 maps
		// to (50*200)/100 = 100. The multiply runs before the divide to keep integer precision.
		return (y - minY) * height / sourceHeight;
	}

	final int scaleX(short x)
	{
		return (x - minX) * width / sourceWidth;
	}
}
