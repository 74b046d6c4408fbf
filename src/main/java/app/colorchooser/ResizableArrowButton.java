package app.colorchooser;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * This class represents a directional arrow with which the user may modify the
 * level (or value) represented in a text box. The <code>ResizableArrowButton</code>
 * differs from <code>BasicArrowButton</code> in its size, which is derived
 * from the preferred height of the reference's value field.
 */
public class ResizableArrowButton
  extends BasicArrowButton {

  private final NumberSpinner reference;
  
  private final NumberSpinner source;

  /**
   * Creates a new <code>ResizableArrowButton</code> with the specified
   * source and reference hosts.
   */
  public ResizableArrowButton(NumberSpinner source, NumberSpinner reference, int direction) {
    super(direction);
    this.source = source;
    this.reference = reference;
  }

  /**
   * Keeping the minimum at the preferred size stops layouts from shrinking the arrow.
   */
  public final Dimension getMinimumSize() {
    return (getPreferredSize());
  }

  /**
   * Size follows the reference field's preferred height: width is 7/8 of it, truncated, and height
   * is half of it, rounded half up. A 21 px field gives 18 x 11.
   */
  public final Dimension getPreferredSize() {
    float prefHeight = reference.valueField.getPreferredSize().height;
    return (
      new Dimension(
        (int) (prefHeight * 7f / 8f),
        (int) (prefHeight / 2 + 0.5)
      )
    );
  }

  public final void paintTriangle(
    Graphics g,
    int x,
    int y,
    int size,
    int direction,
    boolean isEnabled) {
    // Grows the triangle by 2 and moves it one pixel up and left to offset the growth.
    size = size + 2;
    x--;
    y--;
    super.paintTriangle(g, x, y, size, direction, isEnabled);
  }
}
