package com.mirafen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.JPanel;

import app.print.WidgetEventHandler;

/**
 * Swing counterpart of app.print.ComponentOverlay: shows a Swing control over the sheet, clipped
 * to the visible part of the sheet, and relays its events to the sheet model.
 */
public class ChartUiHandler extends WidgetEventHandler {

   public ChartUiHandler(Paintable owner) {
      super(owner);
      panel = new JPanel();
      panel.setLayout(null);
      panel.setOpaque(false);
      component = (Component) owner.getRenderer();
   }

   /**
    * Paints the control itself, without the handler.
    */
   public final void paint(Graphics g) {
      ((Paintable) owner).paint2(g);
   }

   /**
    * Takes the control (or the panel holding it) out of its parent.
    */
   public final void activate() {
      if (parentContainer != null) {
         parentContainer.remove(panel);
      } else {
         Container foundParent = component.getParent();
         if (foundParent != null) foundParent.remove(component);
      }
   }

   /**
    * The first call moves the control into a null-layout panel inside its former parent, so the
    * control must already have a parent.
    */
   public final void setBoundsWithClip(int x, int y, int width, int height, int bx, int by, int bw,
         int bh) {
      bounds.setBounds(x, y, width, height);
      parentBounds.setBounds(bx, by, bw, bh);

      if (parentContainer == null) {
         parentContainer = component.getParent();
         parentContainer.remove(component);
         panel.add(component);
         parentContainer.add(panel);
      }

      if (bw <= 0 && bh <= 0) {
         panel.setBounds(0, 0, 0, 0);
         return;
      }

      if (bounds.intersects(parentBounds)) {
         Rectangle rect = bounds.intersection(parentBounds);
         panel.setBounds(rect.x, rect.y, rect.width, rect.height);
         component.setBounds(bounds.x - rect.x, bounds.y - rect.y, bounds.width, bounds.height);
      }
   }

   private transient Rectangle bounds = new Rectangle();
   private transient Rectangle parentBounds = new Rectangle();
   private transient JPanel panel;
   private transient Component component;
   private transient Container parentContainer;
   public static final long serialVersionUID = 1L;
}
