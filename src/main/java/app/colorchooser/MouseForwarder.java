/*
 * Relays each mouse event to the mouse listener of the owner's target, and hides the owner after a
 * button release.
 */
package app.colorchooser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseForwarder extends MouseAdapter
{
  private final CanvasHolder owner;
  private final CanvasHolder caller;

  protected MouseForwarder(CanvasHolder caller, CanvasHolder owner)
  {
    this.caller = caller;
    this.owner = owner;
  }
  public final void mouseClicked(MouseEvent e)
  {
    owner.target.getMouseListener().mouseClicked(e);
  }
  public final void mouseEntered(MouseEvent e)
  {
    owner.target.getMouseListener().mouseEntered(e);
  }
  public final void mouseExited(MouseEvent e)
  {
    owner.target.getMouseListener().mouseExited(e);
  }
  public final void mousePressed(MouseEvent e)
  {
    owner.target.getMouseListener().mousePressed(e);
  }
  public final void mouseReleased(MouseEvent e)
  {
    // The release is delivered before the owner is hidden, so the target gets the whole press and
    // release pair while the owner is still showing.
    owner.target.getMouseListener().mouseReleased(e);
    owner.hide();
  }
}
