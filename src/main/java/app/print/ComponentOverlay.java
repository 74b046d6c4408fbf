/*
 * Shows a control only inside a clipping rectangle by moving it into a null-layout panel that sits
 * in the control's original parent. updateBounds sizes the panel to the overlap of the control's
 * bounds and the clip, and places the control inside it so that only the overlapping part shows.
 * detach removes the panel, or removes the bare control if updateBounds has not yet run.
 */
package app.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.Rectangle;

public class ComponentOverlay extends WidgetEventHandler {

   public ComponentOverlay(MouseTarget owner) {
      this(owner, new Panel());
   }

   /**
    * The panel holds the component while it is clipped; a Swing control passes a Swing panel.
    */
   public ComponentOverlay(MouseTarget owner, Container panel) {
      super(owner);
      this.panel = panel;
      // Null layout stops the panel from resizing the control placed by updateBounds.
      panel.setLayout(null);
      component = (Component) owner.getRenderer();
   }

   final public void detach() {
      if (parentContainer != null) {
         parentContainer.remove(panel);
      } else {
         Container foundParent = component.getParent();
         if (foundParent != null) foundParent.remove(component);
      }
   }

   final public void updateBounds(int x, int y, int width, int height, int bx, int by, int bw,
         int bh) {
      bounds.setBounds(x, y, width, height);
      parentBounds.setBounds(bx, by, bw, bh);

      // The first call re-parents the control: it must already have a parent then, and the panel
      // takes its place there.
      if (parentContainer == null) {
         parentContainer = component.getParent();
         parentContainer.remove(component);
         panel.add(component);
         parentContainer.add(panel);
      }

      // The panel collapses to nothing only when both clip sizes are zero or less.
      if (bw <= 0 && bh <= 0) {
         panel.setBounds(0, 0, 0, 0);
         return;
      }

      if (bounds.intersects(parentBounds)) {
         Rectangle rect = bounds.intersection(parentBounds);
         panel.setBounds(rect.x, rect.y, rect.width, rect.height);
         // Offsets are relative to the panel: bounds (-20, 5, 100, 50) against a clip (0, 0, 60,
         // 40) overlap in (0, 5, 60, 35), so the control goes at (-20, 0) in a panel at (0, 5).
         component.setBounds(bounds.x - rect.x, bounds.y - rect.y, bounds.width, bounds.height);
      }
   }

   private transient Rectangle bounds = new Rectangle();
   private transient Rectangle parentBounds = new Rectangle();
   private transient Container panel;
   private transient Component component;
   private transient Container parentContainer;
   public static final long serialVersionUID = 1L;

}
