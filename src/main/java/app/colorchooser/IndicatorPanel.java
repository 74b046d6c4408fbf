/*
 * Grid panel whose cells each get a horizontal line at mid-height, 5 pixels in from both sides, in
 * a line style built from x, a fixed 20 and the current level; setLevel stores the level and
 * repaints, so every cell picks up the new style.
 */
package app.colorchooser;

import java.awt.Graphics;

import app.draw.TextRenderer;
import app.print.ViewHost;

public class IndicatorPanel extends GridPanel {
	private int level;
	private ViewHost colorPalette;

	public IndicatorPanel(ViewHost colorPalette) {
		this.colorPalette = colorPalette;
	}
	
	public final void paintCell(Graphics g, int x, int x1, int y, int width, int height) {
		getSize();
		TextRenderer drawinitializer = colorPalette.beginPaintIn(this, g, colorPalette, false);
		drawinitializer.setLineStyle(x + 3, 20, level);
		drawinitializer.moveTo(x1 + 5, y + height / 2);
		drawinitializer.lineTo(x1 + width - 5, y + height / 2);
		colorPalette.release(drawinitializer);
	}
	
	public final void setLevel(int i) {
		level = i;
		repaint();
	}
}
