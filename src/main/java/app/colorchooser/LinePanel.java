package app.colorchooser;

import java.awt.Dimension;
import java.awt.Graphics;

import app.draw.TextRenderer;
import app.print.ViewHost;

class LinePanel extends TitledPanel
{
  ViewHost renderer;
  RadioPanel controls;

  LinePanel(String title)
  {
    super(title);
  }

  /**
   * Draws a sample of the current style from controls, 5 pixels in from each side and just below
   * centre.
   */
  public final void paint(Graphics g)
  {
    super.paint(g);
    TextRenderer gs =
      renderer.beginPaintIn(this, g, renderer, false);
    gs.setLineStyleFrom(controls.getState());
    Dimension rect = getSize();
    // For a height of 40, s is 24.
    int s = rect.height/2 + 4;
    gs.moveTo(5, s);
    gs.lineTo(rect.width - 5, s);
    renderer.release(gs);
  }
}
