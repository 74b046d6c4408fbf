package app.colorchooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The drop-down of a ColorComboBox. In place of the list it shows the combo box's colour grid;
 * mouse events on it go to the grid, and a release, which picks a cell, closes the drop-down.
 */
class CanvasHolder extends BasicComboPopup
{
  final GridCanvas target;

  CanvasHolder(ColorComboBox combo)
  {
    super(combo);
    target = new GridCanvas(combo);
    removeAll();
    add(target);
    target.addMouseListener(new MouseForwarder(this, this));
    target.addMouseMotionListener(new CanvasMouseForwarder(this, this));
  }

  /**
   * Closing the drop-down counts as the mouse leaving the grid, which puts back the picked cell
   * when it closes without a pick (Escape).
   */
  public void hide()
  {
    if (isVisible())
      target.getMouseListener().mouseExited(new MouseEvent(target, MouseEvent.MOUSE_EXITED, 0, 0, -1, -1, 0, false));
    super.hide();
  }

  /**
   * Paints the grid, which stays outside the component tree, at its preferred size. The grid is
   * looked up on each use, as the combo box gets it after its popup is made.
   */
  static final class GridCanvas extends JComponent
  {
    private final ColorComboBox combo;
    private final CellRendererPane pane = new CellRendererPane();

    GridCanvas(ColorComboBox combo)
    {
      this.combo = combo;
      add(pane);
    }

    public final Dimension getPreferredSize()
    {
      return combo.getColorGrid().getPreferredSize();
    }

    protected final void paintComponent(Graphics g)
    {
      pane.paintComponent(g, combo.getColorGrid(), this, 0, 0, getWidth(), getHeight());
    }

    final MouseListener getMouseListener()
    {
      return combo.getColorGrid();
    }

    final MouseMotionListener getMotionListener()
    {
      return combo.getColorGrid();
    }
  }
}
