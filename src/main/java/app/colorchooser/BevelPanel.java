package app.colorchooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import app.print.ViewHost;

/**
 * A panel with an optional beveled border.
 */
public class BevelPanel
  extends JPanel {
  private short style;

  private boolean raised;
  
  private boolean black;

  /**
   * Creates a new BevelPanel, initially without a bevel.
   */
  public BevelPanel() {
    super();
    // With no layout manager, children keep the bounds set on them.
    this.setLayout(null);
    style = 0;
  }

  /**
   * The border is drawn after the children so it lies on top of them. Style 1 is raised, 2 sunken,
   * 0 draws in the background color, and any other value draws black.
   */
  public void paint(Graphics g) {
    super.paint(g);
    Color upperLeft;
    Color lowerRight;
    Dimension size = this.getSize();
    // Subtracting 1 keeps the right and bottom edges on the last visible pixel.
    int width = size.width - 1;
    int height = size.height - 1;
    if (style == 1) {
      upperLeft = ViewHost.controlLtHighlightColor;
      lowerRight = ViewHost.controlShadowColor;
    } else if (style == 2) {
      upperLeft = ViewHost.controlShadowColor;
      lowerRight = ViewHost.controlLtHighlightColor;
    } else if (style == 0) {
      upperLeft = this.getBackground();
      lowerRight = upperLeft;
    } else {
      upperLeft = Color.black;
      lowerRight = upperLeft;
    }
    if (!black) {
      g.setColor(upperLeft);
      g.drawLine(0, 0, width, 0);
      g.drawLine(0, 0, 0, height);
      g.setColor(lowerRight);
      g.drawLine(0, height, width, height);
      g.drawLine(width, 0, width, height);
    } else {
      // As a divider, draws two adjacent vertical lines at the center, the first color left of
      // center and the second at center.
      g.setColor(upperLeft);
      g.drawLine(size.width / 2 - 1, 0, size.width / 2 - 1, height);
      g.setColor(lowerRight);
      g.drawLine(size.width / 2, 0, size.width / 2, height);
    }
  }

  /**
   * Defines the border style in which this panel highlights.
   */
  public final void setState(short style) {
    // Repaints only when the style actually changes.
    if (this.style != style) {
      this.style = style;
      this.repaint();
    }
  }

  /**
   * Sets if this is merely a divider.
   */
  public final void setSpacer(boolean black) {
    this.black = black;
    // Style 2 makes the divider shadow then highlight, a groove. Clearing black leaves the style
    // unchanged.
    if (black) {
      this.setState((short) 2);
    }
  }

  /**
   * Indicates whether this panel is in a raised state.
   */
  public final boolean isSelected() {
    return raised;
  }

  /**
   * Updates the raised state of this panel.
   */
  public final void setSelected(boolean raised) {
    // Only stored; painting ignores it.
    this.raised = raised;
  }

  /**
   * This method does not request the focus.
   */
  public final void requestFocus() {
    // Do not allow this method to do anything.
  }
}
