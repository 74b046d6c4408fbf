/*
 * Shows a block of text in a MessageBox, laying it out and drawing it through a renderer obtained
 * from the owning view's ViewHost. The text is measured lazily: getPreferredSize and paint call
 * ensureLayout, which lays the text out into a 400 by 14 starting rectangle whenever setText has
 * marked it dirty. paint then draws the text.
 */
package app.print;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.model.TextBuffer;

class LabelComponent extends Component {

   LabelComponent(MessageBox msgBox, MessageBox view, String text) {
      sheet = msgBox;
      drawOwner = view;
      dirty = true;
      this.text = new TextBuffer(text);
   }

   final private void ensureLayout(Graphics graphics) {
      if (sizeRect != null && !dirty) return;
      if (sizeRect == null) sizeRect = new Rect();
      dirty = false;
      sizeRect.setBounds(0, 0, 400, 14);
      paintText(graphics, true);
      // The measured width never falls below 216, whatever the text.
      if (sizeRect.right < 216) sizeRect.right = 216;
   }

   final private void paintText(Graphics g, boolean measure) {
      // With no Graphics passed, the component's own getGraphics is used, and the third argument
      // tells beginPaint so.
      TextRenderer ctx = ((ViewHost) drawOwner.sheet).beginPaint(this, (g != null) ? g : getGraphics(),
            g == null);

      if (ctx != null) {
         ctx.setFont(drawOwner.getLayoutInfo());
         int layoutFlags = (1 << 8) +
               (1 << 5) +
               (1 << 1);

         // Bits 9 and 11 are added for measuring passes and whenever no Graphics was passed.
         if (g == null || measure) {
            layoutFlags |= (1 << 9) +
                  (1 << 11);
         }

         ctx.layoutText(text, sizeRect, layoutFlags);
         ctx.reset2();
      }
   }

   final public Dimension getPreferredSize() {
      ensureLayout(null);
      return new Dimension(sizeRect.right, sizeRect.bottom);
   }

   final public void paint(Graphics g) {
      ensureLayout(g);
      paintText(g, false);
   }

   final public void setText(String text) {
      dirty = true;
      this.text.setText(text);
      repaint();
   }

   private final MessageBox drawOwner;
   private final MessageBox sheet;
   TextBuffer text;
   boolean dirty;
   Rect sizeRect;

}
