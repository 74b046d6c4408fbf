package app.colorchooser;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * This is a custom user interface object for the color chooser combo boxes.
 */
public class ColorComboBoxUI
  extends BasicComboBoxUI {
  private ColorComboBox combo;

  /**
   * Creates a new <code>ColorComboBoxUI</code> with the specified combo box.
   */
  public ColorComboBoxUI(ColorComboBox box) {
    super();
    this.combo = box;
  }

  /**
   * Creates the popup and registers the combo box's color model for its
   * mouse events.
   */
  protected final ComboPopup createPopup() {
    // The popup is a CanvasHolder, and the color model gets both click and motion events so a pick
    // can follow a drag.
    CanvasHolder canvasHolder = new CanvasHolder(combo);
    // Reports the combo box as the popup's accessible parent.
    canvasHolder.getAccessibleContext().setAccessibleParent(comboBox);
    canvasHolder.addMouseListener(combo.getColorGrid());
    canvasHolder.addMouseMotionListener(combo.getColorGrid());
    return (canvasHolder);
  }
}
