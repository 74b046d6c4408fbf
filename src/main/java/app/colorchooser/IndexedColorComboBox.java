package app.colorchooser;

/**
 * A color combo box that also forwards a selection index to its indicator.
 */
public class IndexedColorComboBox
  extends ColorComboBox {
      private IndicatorPanel selection;
  public IndexedColorComboBox() {
    super();
  }

  /**
   * Updates the indicator's level, then repaints so the combo shows it.
   */
  public final void setSelectionIndex(int index) {
    selection.setLevel(index);
    this.repaint();
  }
}
