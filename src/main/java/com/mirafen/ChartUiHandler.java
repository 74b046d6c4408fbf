package com.mirafen;

import java.awt.Graphics;
import javax.swing.JPanel;

import app.print.ComponentOverlay;

/**
 * Swing counterpart of app.print.ComponentOverlay: shows a Swing control over the sheet, clipped
 * to the visible part of the sheet, in a transparent Swing panel.
 */
public class ChartUiHandler extends ComponentOverlay {

   public ChartUiHandler(Paintable owner) {
      super(owner, transparentPanel());
   }

   private static JPanel transparentPanel() {
      JPanel panel = new JPanel();
      panel.setOpaque(false);
      return panel;
   }

   /**
    * Paints the control itself, without the handler.
    */
   public final void paint(Graphics g) {
      ((Paintable) owner).paint2(g);
   }

   public final void activate() {
      detach();
   }

   public final void setBoundsWithClip(int x, int y, int width, int height, int bx, int by, int bw,
         int bh) {
      updateBounds(x, y, width, height, bx, by, bw, bh);
   }
}
