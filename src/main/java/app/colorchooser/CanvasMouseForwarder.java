/*
 * Relays mouse motion: every drag or move event goes unchanged to the motion listener of the owner
 * holder's target, which is looked up again on each event.
 */
package app.colorchooser;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class CanvasMouseForwarder
    extends MouseMotionAdapter {

  private final CanvasHolder owner;
  private final CanvasHolder source;

  protected CanvasMouseForwarder(CanvasHolder mouseSrc, CanvasHolder recips) {
    source = mouseSrc;
    owner = recips;
  }

  public final void mouseDragged(MouseEvent e) {
    owner.target.getMotionListener().mouseDragged(e);
  }

  public final void mouseMoved(MouseEvent e) {
    owner.target.getMotionListener().mouseMoved(e);
  }
}
