/*
 * A combo box whose selected index and action listeners are handed to a GridPanel held in
 * colorModel, and which installs its own popup UI and cell renderer.
 */
package app.colorchooser;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * This class represents a drop-down (combo box) for a color chooser bar.
 */
public class ColorComboBox
  extends JComboBox {

  
  /**
   * Stays null until a subclass such as IndexedColorComboBox assigns it; until then
   * getSelectedIndex reports -1 and setSelectedIndex does nothing.
   */
  GridPanel colorModel;
  JComboBox box;

  public ColorComboBox() {
    super();
    this.box = this;
    this.setUI(new ColorComboBoxUI(this));
    this.setRenderer(new ColorComboRenderer(this, this));
  }

  public final void addActionListener(ActionListener l) {
    // Registered on the grid with this combo as source and the name chooserChanged; colorModel
    // must already be set.
    colorModel.addListenerWithSource(this, l, "chooserChanged");
  }

  public final GridPanel getColorGrid() {
    return colorModel;
  }

  public final int getSelectedIndex() {
    if (colorModel == null) {
      return (-1);
    } else {
      return (colorModel.getSelectedCell());
    }
  }

  public final void removeActionListener(ActionListener l) {
    colorModel.removeActionListener(l);
  }

  public final void setSelectedIndex(int anIndex) {
    if (colorModel != null) {
      colorModel.setSelectedCell(anIndex);
    }
  }
}
