package app.colorchooser;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

import app.print.ViewHost;

/**
 * A panel that shows a label and draws its own bevel.
 */
public class LabelPanel
  extends Panel {
  private String text;

  /**
   * Creates a new LabelPanel with its default text.
   */
  public LabelPanel() {
    super();
    this.setBackground(ViewHost.controlColor);
    this.setFont(new Font("SansSerif", Font.PLAIN, 12));
    text = Messages.getMessage(31); //$NON-NLS-1$
  }

  /**
   * Changes the label text to the one specified.
   */
  public final void showMessage(String newText) {
    // A null text throws here; an equal text skips the repaint.
    if (newText.equals(text)) {
      return;
    } else {
      text = newText;
      this.repaint();
    }
  }

  /**
   * Obtains a preferred size.
   */
  public final Dimension getPreferredSize() {
    // Fixed at 20 x 20 whatever the text length.
    return (new Dimension(20, 20));
  }

  /**
   * Paints the label.
   */
  public final void paint(Graphics g) {
    Dimension size = this.getSize();
    FontMetrics metrics = g.getFontMetrics();
    int height = metrics.getAscent();
    g.setColor(ViewHost.controlShadowColor);
    // The frame starts two rows down, and with shadow top-left and highlight bottom-right it looks
    // sunken.
    g.drawLine(0, 2, size.width - 1, 2);
    g.drawLine(0, 2, 0, size.height - 1);
    g.setColor(ViewHost.controlLtHighlightColor);
    g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
    g.drawLine(size.width - 1, 2, size.width - 1, size.height - 1);
    g.setColor(ViewHost.controlTextColor);
    // Baseline at half height plus half the ascent roughly centers the text: height 20 and ascent
    // 12 give 16.
    g.drawString(text, 5, size.height / 2 + height / 2);
  }
}
