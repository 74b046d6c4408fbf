/*
 * Listener callbacks for additions and removals, each receiving a ToolBarEvent.
 */
package app.colorchooser;

import java.util.EventListener;

public interface ItemListener2 extends EventListener
{
  void notifyAdded(ToolBarEvent e);
  void notifyRemoved(ToolBarEvent e);
}
