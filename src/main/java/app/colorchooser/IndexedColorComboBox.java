package app.colorchooser;

/**
 * A color combo box that also forwards a selection index to its indicator.
 */
public class IndexedColorComboBox
  extends ColorComboBox {
      private IndicatorPanel selection;
  /**
   * The indicator is the combo's grid: its cells draw the line styles in the indicated colour.
   */
  public IndexedColorComboBox(IndicatorPanel selection) {
    super();
    colorModel = this.selection = selection;
  }

  /**
   * Updates the indicator's level, then repaints so the combo shows it.
   */
  public final void setSelectionIndex(int index) {
    selection.setLevel(index);
    this.repaint();
  }
}
