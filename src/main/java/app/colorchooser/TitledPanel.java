/*
 * Panel with a titled border and fixed insets that leave 20 pixels above for the title. The title
 * dims to the system inactive-text color when the panel is disabled and returns to the border's
 * initial title color when it is enabled.
 */
package app.colorchooser;

import java.awt.Color;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class TitledPanel extends JPanel
{
  private TitledBorder border;
  private Color color1, color2;

  public TitledPanel(String title)
  {
    this.border = new TitledBorder(title);
    this.color1 = border.getTitleColor();
    this.color2 = SystemColor.textInactiveText;
    setBorder(border);
  }
  public final Insets getInsets()
  {
    return new Insets(20,10,10,10);
  }
  public final void setEnabled(boolean value)
  {
    super.setEnabled(value);
    border.setTitleColor(value?color1:color2);
    repaint();
  }
  public final void setTitle(String title)
  {
    border.setTitle(title);
    repaint();
  }
}
