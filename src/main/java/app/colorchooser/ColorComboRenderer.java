/*
 * Renders the combo's cells: list rows get the chooser's grid component itself, while the closed
 * combo's value area gets this panel, which paints the grid's bar at its own current size.
 */
package app.colorchooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ColorComboRenderer
extends JPanel
implements ListCellRenderer {

  ColorComboBox chooser;

  boolean selected;

  boolean focused;
  
  private final ColorComboBox owner;

  public ColorComboRenderer(ColorComboBox owner, ColorComboBox chooser) {
    super();
	this.owner = owner;
    selected = false;
    focused = false;
    this.chooser = chooser;
  }

  public final Component getListCellRendererComponent(
    JList list, Object value, int index, boolean isSelected,
    boolean cellHasFocus) {
    selected = isSelected;
    focused = cellHasFocus;
    // Swing passes index -1 when rendering the combo's current-value area rather than a popup row.
    if (index >= 0) {
      return (chooser.getColorGrid());
    } else {
      return (this);
    }
  }

  public final void paint(Graphics g) {
    Dimension dim = this.getSize();
    chooser.getColorGrid().paintBar(g, 0, 0, dim.width, dim.height);
  }
}
