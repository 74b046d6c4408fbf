/*
 * Shows an image on a bevelled panel, either unscaled at 3,3 or stretched inside a one-pixel
 * margin. After an accent color is set, it also draws a 16 by 4 bar centered along the bottom
 * edge.
 */
package app.colorchooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImagePanel extends BevelPanel
{
  private Image image;
  private short scaleMode;
  private boolean drawImage;
  private Color fillRect;

  public ImagePanel(Image image)
  {
    this.image = image;
    this.scaleMode = 0;
    this.drawImage = false;
  }
  public final void paint(Graphics g)
  {
    super.paint(g);
    Dimension r = getSize();
    if (image != null)
    {
      if (scaleMode == 0)
        g.drawImage(image, 3, 3, this);
      else
        g.drawImage(image, 1, 1, r.width-2, r.height-2, this);
    }
    if (drawImage)
    {
      g.setColor(fillRect);
      // On a 40-pixel-wide panel the bar starts at x = (40-16)/2 = 12 and sits 5 pixels above the
      // bottom.
      g.fillRect((r.width-16)/2, r.height-5, 16, 4);
    }
  }
  public final void setAccentColor(Color color)
  {
    this.fillRect = color;
    drawImage = true;
  }
}
