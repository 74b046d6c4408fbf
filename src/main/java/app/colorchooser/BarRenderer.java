/*
 * Paints grid cells through a TextRenderer borrowed from a ViewHost, and keeps an origin pair that
 * is passed into each cell's shape style. Cells are drawn only while x plus 51 stays within 64,
 * and setting the origin repaints the panel.
 */
package app.colorchooser;

import java.awt.Graphics;

import app.draw.TextRenderer;
import app.print.ViewHost;

public class BarRenderer extends GridPanel
{
  private ViewHost painterPool;
  private int originX, originY;

  public BarRenderer(ViewHost painterPool)
  {
    this.painterPool = painterPool;
  }

  protected final int cellIndexAt(int start, int end)
  {
    int newIndex = super.cellIndexAt(start, end);
    // Keeps the superclass index only while the index plus 51 stays at or below 64, so index 13
    // passes and index 14 gives -1.
    if (newIndex + 51 <= 64)
      return newIndex;
    return -1;
  }
  public final void paintCell(Graphics g, int x, int y, int width, int height, int index)
  {
    if (51+x <= 64)
    {
      TextRenderer gs =
        painterPool.beginPaintIn(this, g, painterPool, false);
      gs.setDefaultLine();
      gs.setShapeStyle(x + 51, originX, originY);
      gs.drawRectAll(y, width, height, index);
      // Hands the borrowed renderer back to the host once the rectangle is drawn.
      painterPool.release(gs);
    }
  }
  public final void setOrigin(int x, int y)
  {
    this.originX = x;
    this.originY = y;
    repaint();
  }
  public final void setOriginX(int x)
  {
    setOrigin(x, originY);
  }
  public final void setOriginY(int y)
  {
    setOrigin(originX, y);
  }
}
