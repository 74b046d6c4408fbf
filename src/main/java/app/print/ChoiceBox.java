/*
 * Adapts an AWT Choice to the sheet as a list control. While it has no real items it shows a
 * single blank entry, and a flag tracks this so that adding, selecting and clearing behave as if
 * the list were empty. Focus, item and mouse events are handed to a ComponentOverlay. The static
 * paintChoice draws a look-alike of the control, a box with a label and a down-pointing triangle,
 * through a TextRenderer.
 */
package app.print;

import java.awt.Choice;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import app.control.ListControl;
import app.control.Widget;
import app.draw.FontStyle;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.SheetComponent;
import app.model.TextBuffer;

public class ChoiceBox extends Choice implements ItemListener, FocusListener, ListControl,
      MouseTarget {

   public ChoiceBox(SheetComponent model) {
      // The super calls skip the overridden addItem and select, which react to placeholderShown;
      // the flag is set only after the blank entry is selected.
      super.addItem(" ");
      super.select(0);
      sheet = model;
      overlay = new ComponentOverlay(this);
      addItemListener(this);
      placeholderShown = true;
   }

   final public void addItem(String item) {
      // The first real item replaces the blank entry, so the list never shows both.
      if (placeholderShown) {
         super.removeAll();
         placeholderShown = false;
      }

      super.addItem(item);
   }

   final public void destroy() {}

   final public void focusGained(FocusEvent e) {
      overlay.onFocusGained(e);
   }

   final public void focusLost(FocusEvent e) {
      overlay.onFocusLost(e);
   }

   final public Widget getRenderer() {
      return this;
   }

   final public SheetComponent getModel() {
      return sheet;
   }

   final public boolean isConsumed() {
      return overlay.isConsumed();
   }

   final public void itemStateChanged(ItemEvent e) {
      overlay.onItemChanged(e);
   }

   final public static void paintChoice(TextRenderer context, int width, int height,
         String label) {
      // The box is one margin high, and the triangle sits in a square of side margin at its right
      // end.
      int margin = context.toPixelsY(390);
      context.setFillColor(2);
      context.setLineWidth(20, 3);
      context.drawRectAll(0, 0, width, margin);

      if (label != null) {
         // The static FontStyle, TextBuffer, Rect and points are created on first use and
         // overwritten on each later call.
         if (labelFont == null) labelFont = new FontStyle();
         labelFont.setAllFields(200, true, false, false, false, false, false, 3, "SansSerif");
         context.setFont(labelFont);
         context.setAlignment(3);

         if (labelText == null) labelText = new TextBuffer();
         labelText.setText(label);

         if (rect == null) rect = new Rect();

         int px = context.toPixelsX(60);
         // The label runs from a small left inset to where the triangle square starts.
         rect.setBounds(px, 0, width - px - margin, margin);
         context.layoutText(labelText, rect, 161);
      }

      if (points == null) {
         points = new Point2[3];
         points[0] = new Point2();
         points[1] = new Point2();
         points[2] = new Point2();
      }

      // With margin 26: t1 = (int)(6.5 + 0.5) = 7 and t2 = (int)(8.67 + 0.5) = 9, giving points
      // (width-19, 9), (width-7, 9) and (width-13, 17), a triangle pointing down.
      int t1 = (int) (margin / 4. + 0.5);
      int t2 = (int) (margin / 3. + 0.5);
      points[0].x = width - margin + t1;
      points[0].y = t2;
      points[1].x = width - t1;
      points[1].y = t2;
      points[2].x = (points[0].x + points[1].x) / 2;
      points[2].y = margin - t2;
      context.setFillColor(3);
      context.setDefaultLine();
      context.setPoints(points, 3, true);
   }

   final protected void processMouseEvent(MouseEvent e) {
      overlay.onMouse(e);
   }

   final public void clearItems() {
      overlay.detach();
   }

   final public void deselectAll() {
      // Restores the blank entry, the same state as right after construction.
      super.removeAll();
      super.addItem(" ");
      super.select(0);
      placeholderShown = true;
   }

   final public void select(int index) {
      // While only the blank entry is shown, selection requests are ignored so index 0 stays
      // selected.
      if (!placeholderShown) super.select(index);
   }

   final public void setBoundsWithClip(int x, int y, int width, int height, int bx, int by, int bw,
         int bh) {
      overlay.updateBounds(x, y, width, height, bx, by, bw, bh);
   }

   final public void handleMouse(MouseEvent me) {
      super.processMouseEvent(me);
   }

   private transient SheetComponent sheet;
   private transient ComponentOverlay overlay;
   private transient boolean placeholderShown = false;

   public static final long serialVersionUID = 1L;
   private static FontStyle labelFont = null;
   private static TextBuffer labelText = null;
   private static Rect rect = null;
   private static Point2[] points = null;

}
