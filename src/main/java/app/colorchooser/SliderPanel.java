/*
 * Color combo box whose color model is a BarRenderer. The range, start and end setters move that
 * renderer's origin, which repaints the renderer, and then repaint this box as well.
 */
package app.colorchooser;

public class SliderPanel extends ColorComboBox
{
  private BarRenderer renderer;

  public SliderPanel(BarRenderer renderer)
  {
    this.renderer = renderer;
    colorModel = renderer;
  }

  public final void setRange(int from, int to)
  {
    this.renderer.setOrigin(from, to);
    repaint();
  }
  public final void setStart(int x)
  {
    this.renderer.setOriginX(x);
    repaint();
  }
  public final void setEnd(int y)
  {
    this.renderer.setOriginY(y);
    repaint();
  }
}
