/*
 * Color combo box whose color model is a PaletteCell. The range, start and end setters pass a
 * position, row or column to that cell and then repaint.
 */
package app.colorchooser;

public class SecondaryBar extends ColorComboBox
{
  private PaletteCell bar;

  public SecondaryBar(PaletteCell bar)
  {
    this.bar = bar;
    colorModel = bar;
  }

  public final void setRange(int from, int to)
  {
    this.bar.setPosition(from, to);
    repaint();
  }
  public final void setStart(int x)
  {
    this.bar.setRow(x);
    repaint();
  }
  public final void setEnd(int y)
  {
    this.bar.setColumn(y);
    repaint();
  }
}
