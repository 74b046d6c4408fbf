/*
 * Draws a frame or ruled-line preview in the chosen line color on top of a bevelled panel. kind
 * selects the shape and style2 the number of strokes, and each setter repaints only when the value
 * actually changes.
 */
package app.colorchooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class BorderPreview extends BevelPanel
{
  private short kind = 0; // 0...フレーム, 1...罫線
  private short style2; // 0...なし, 以下有効
  private Color drawLine;

  public BorderPreview(short style2, Color drawLine)
  {
    this.style2 = style2;
    this.drawLine = drawLine;
  }
  public final void paint(Graphics g)
  {
    super.paint(g);
    Dimension r = getSize();
    g.setColor(drawLine);
    if (kind == 0)
    {
      if (style2 != 0)
      {
        // Style 1 draws one rectangle inset by 4 and style 2 adds the inset-5 rectangle beside it.
        // Other nonzero styles also draw the inset-6 rectangle, and style 6 draws the middle one
        // in white so that two separate lines show.
        g.drawRect(4, 4, r.width-9, r.height-9);
        if (style2 != 1)
        {
          if (style2 != 2)
            g.drawRect(6, 6, r.width-13, r.height-13);
          if (style2 == 6)
            g.setColor(Color.white);
          g.drawRect(5, 5, r.width-11, r.height-11);
        }
      }
      else
      {
        // Style 0 centers the text instead of drawing strokes. For a height of 30 and an ascent of
        // 12 the baseline is (30-12)/2 + 12 - 1 = 20.
        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent();
        int width = fm.stringWidth("None");
        g.drawString("None", (r.width - width)/2,
          (r.height - ascent)/2 + ascent - 1);
      }
    }
    else if ((kind == 1) && (style2 != 0))
    {
      // Line mode follows the frame rules on three rows around mid-height. For a height of 20
      // these are rows 9, 10 and 11, and style 6 paints the middle row in the background color.
      int x2 = r.width-5;
      int s2 = r.height/2 - 1;
      int y2 = s2+1;
      int y4 = y2+1;
      g.drawLine(5, s2, x2, s2);
      if (style2 != 1)
      {
        if (style2 != 2)
          g.drawLine(5, y4, x2, y4);
        if (style2 == 6)
          g.setColor(this.getBackground());
        g.drawLine(5, y2, x2, y2);
      }
    }
  }
  public final void setKind(short value)
  {
    if (kind != value)
    {
      kind = value;
      repaint();
    }
  }
  public final void setStyle2(short value)
  {
    if (style2 != value)
    {
      style2 = value;
      repaint();
    }
  }
  public final short getStyle()
  {
    return style2;
  }
  public final void setColor(Color color)
  {
    if (drawLine != color)
    {
      drawLine = color;
      repaint();
    }
  }
  public final Color getColor()
  {
    return drawLine;
  }
}
