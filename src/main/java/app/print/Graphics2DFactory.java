/*
 * Extends the base factory for Java2D. It hands out pooled ShapeRenderer objects for Graphics2D
 * targets, creates PrintController renderers, builds offscreen graphics from a 1x1 RGB image and
 * repaints through EventQueue.invokeLater. Non-2D graphics and renderers of other kinds go to the
 * base class and its own pool, and both pools are synchronized on the factory.
 */
package app.print;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import app.draw.Bounded;
import app.draw.ShapeBase;
import app.draw.TextRenderer;
import app.grid.GridView;
import app.model.DateContext;

public class Graphics2DFactory extends GraphicsFactory {

   final public ShapeBase createRenderer(Bounded chart, Object canvas, GridView displayInfo,
         DateContext context) {
      return new PrintController(chart, canvas, displayInfo, context);
   }

   final public Graphics createOffscreenGraphics(Component c) {
      Graphics g = null;

      // Any failure, including an Error, yields null instead of propagating.
      try {
         g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
      } catch (Throwable e) {
         // No offscreen graphics available
      }

      return g;
   }

   final public synchronized TextRenderer obtainContext(Component canvas, Graphics graphics,
         GridView displayInfo, boolean globalSettings, DateContext context) {
      if (graphics == null) return null;

      if (graphics instanceof Graphics2D) {
         // The pool is a singly linked list through parentRenderer; the head is popped and
         // unlinked before init.
         TextRenderer result = graphicsPool;

         if (result != null) {
            graphicsPool = result.parentRenderer;
            result.parentRenderer = null;
         } else {
            result = new ShapeRenderer();
         }

         result.init(canvas, graphics, displayInfo, globalSettings, context);
         return result;
      } else {
         return super.obtainContext(canvas, graphics, displayInfo, globalSettings, context);
      }
   }

   /**
    * No RepaintEvent or PaintSurface is set up, because requestRepaint here does not use them.
    */
   final public void attachView(ViewHost host) {}

   final public boolean isEventThread() {
      return EventQueue.isDispatchThread();
   }

   final public boolean isAccelerated() {
      return true;
   }

   final public void requestRepaint(ViewHost host) {
      // The host itself is the Runnable that runs on the event thread.
      EventQueue.invokeLater(host);
   }

   final public synchronized void release(TextRenderer g) {
      // reset2 runs before pooling so the renderer drops its Graphics; other renderers go to the
      // base class's pool.
      if (g instanceof ShapeRenderer) {
         g.reset2();
         g.parentRenderer = graphicsPool;
         graphicsPool = g;
      } else {
         super.release(g);
      }
   }

   private String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment()
         .getAvailableFontFamilyNames();
   private TextRenderer graphicsPool;

}
