package app.colorchooser;

import java.awt.Color;

/**
 * This class acts as a swatch for the user's color selection. The swatch may be
 * in one of three states: unselected, selected, or hovered upon.
 */
public class ColorSwatch
  extends BorderPreview {

  /**
   * The basic color this swatch appears as.
   */
  private Color baseColor;

  /**
   * The "hover state" of this swatch; this will be the base color with 192
   * added to each component, wrapped to a byte.
   */
  private Color hoverColor;

  /**
   * This current state of this swatch. State 0: unselected state 1: selected
   * state 2: hover state
   */
  private short state;

  /**
   * Creates a new color swatch with the specified base color and background.
   */
  public ColorSwatch(Color baseColor, Color background) {
    super((short) 0, background);
    // -1 marks that no state has been chosen yet.
    state = -1;
    this.setBaseColor(baseColor);
    this.setKind((short) 1);
    this.setState((short) 3);
  }

  /**
   * Without hover, any nonzero style counts as selected (state 1), and only then is it applied as
   * the second style. Hover sets state 2 and clears the second style, leaving the color as it was.
   */
  public final void setState(boolean hover, short style, Color color) {
    if (!hover) {
      state = (short) ((style != 0) ? 1 : 0);
      this.setBackground(baseColor);
      this.setStyle2((state == 1) ? style : (short) 0);
      this.setColor(color);
    } else {
      state = 2;
      this.setBackground(hoverColor);
      this.setStyle2((short) 0);
    }
  }

  /**
   * Determines the state of this swatch.
   */
  public final short getState() {
    return state;
  }

  /**
   * Updates the base color, and adjusts the "hover" color.
   */
  public final void setBaseColor(Color color) {
    // This compares references, so an equal but distinct Color still recomputes the hover color.
    if (baseColor != color) {
      baseColor = color;
      int rr = baseColor.getRed();
      int gg;
      int blue;
    
      // Each channel wraps, so a red of 100 becomes (100 + 192) & 0xFF = 36.
      hoverColor = new Color(
    		    (rr + 192) & 0xFF,
    		    ((gg = baseColor.getGreen()) + 192) & 0xFF,
    		    ((blue = baseColor.getBlue()) + 192) & 0xFF
    		);

      repaint();
    }
  }
  
  public final Color getHoverColor() {
    return hoverColor;
  }
}
