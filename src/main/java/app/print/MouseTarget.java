/*
 * Lets an overlay reach a control's widget and model and pass mouse events on to the control's own
 * AWT handling.
 */
package app.print;

import java.awt.event.MouseEvent;
import app.control.Widget;
import app.grid.SheetComponent;

public interface MouseTarget {

   Widget getRenderer();

   SheetComponent getModel();

   void handleMouse(MouseEvent me);

}
