/*
 * Titled panel that, after its normal painting, draws a rectangle in colorSource's color through a
 * renderer from host, inset 5 pixels at the sides and bottom and 17 at the top, then releases the
 * renderer; both fields must be set before the first paint.
 */
package app.colorchooser;

import java.awt.Dimension;
import java.awt.Graphics;

import app.draw.TextRenderer;
import app.print.ViewHost;

class ColorSwatchPanel extends TitledPanel
{
	ColorSource colorSource;
	ViewHost host;

	ColorSwatchPanel(String title)
	{
		super(title);
	}

	public final void paint( Graphics g) 
	{
		super.paint(g);
		TextRenderer drawinitializer = host.beginPaintIn(this,g, host, false);
		drawinitializer.setDefaultLine();
		drawinitializer.evaluate(colorSource.getColor());
		Dimension dimension = getSize();
		drawinitializer.drawRectAll(5, 17, dimension.width - 10,
				dimension.height - 22);
		host.release(drawinitializer);
	}
}
