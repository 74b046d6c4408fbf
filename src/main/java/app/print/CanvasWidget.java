/*
 * Wraps a chart in a sheet panel. The constructor builds a ChartContext for the chart, keeps it
 * both as the inherited renderer and as renderView, and registers it with a move/resize tracker on
 * the inherited model. Mouse events go to a ComponentOverlay first, and handleMouse reaches the
 * normal AWT processing.
 */
package app.print;

import java.awt.event.MouseEvent;
import app.control.ContainerControl;
import app.control.Widget;
import app.grid.LicenseManager;
import app.grid.SheetComponent;
import chart.Chart;
import chart.ChartContext;
import chart.MoveResizeTracker;

public class CanvasWidget extends SheetPanel implements ContainerControl, MouseTarget {

   public CanvasWidget() {
      this(null);
   }

   public CanvasWidget(Chart chart) {
      // A null chart, including one from the no-argument or license constructors, gets a fresh
      // Chart with its defaults reset.
      if (chart == null) {
         chart = new Chart();
         chart.resetDefaults();
      }

      renderer = renderView = new ChartContext(chart, this);
      renderView.setEnabled(false);
      renderView.setVisibleFlag(false);
      MoveResizeTracker tracker = new MoveResizeTracker((ChartContext) renderer);
      renderer.evaluate(tracker);
      model.attach(renderer, tracker);
      overlay = new ComponentOverlay(this);
   }

   public CanvasWidget(LicenseManager license) {
      // The argument is cast to Chart, so anything other than null or a Chart throws
      // ClassCastException.
      this((Chart) license);
   }

   final public Widget getRenderer() {
      return this;
   }

   final public SheetComponent getModel() {
      return renderer;
   }

   final protected void processMouseEvent(MouseEvent e) {
      // Every mouse event reaches the overlay first; handleMouse is the path to the superclass
      // handler.
      overlay.onMouse(e);
   }

   final public void activate() {
      overlay.detach();
   }

   final public void setBoundsWithClip(int x, int y, int width, int height, int bx, int by, int bw,
         int bh) {
      overlay.updateBounds(x, y, width, height, bx, by, bw, bh);
   }

   final public void setIndex(int index) {
      renderView.setSeriesType(index);
   }

   final public void handleMouse(MouseEvent me) {
      super.processMouseEvent(me);
   }

   private transient ComponentOverlay overlay;
   private transient ChartContext renderView;

   public static final long serialVersionUID = 1L;

}
