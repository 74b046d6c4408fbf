/*
 * Supplies the process-wide factory for renderers and repaint plumbing. The static initializer
 * picks Graphics2DFactory on modern Java and falls back to this class if building it throws.
 * Drawing contexts are AwtGraphics objects kept in a synchronized free list linked through
 * parentRenderer: obtainContext pops or creates one and calls init, and release resets it and
 * pushes it back. attachView must run for a host before requestRepaint, which then posts the
 * host's RepaintEvent to the system event queue or, without a queue, repaints the host's
 * PaintSurface component.
 */
package app.print;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import app.draw.Bounded;
import app.draw.ShapeBase;
import app.draw.TextRenderer;
import app.grid.GridView;
import app.model.CellBase;
import app.model.DateContext;

public class GraphicsFactory extends CellBase {

   public static final GraphicsFactory getInstance() {
      return instance;
   }

   public Graphics createOffscreenGraphics(Component c) {
      return null;
   }

   public ShapeBase createRenderer(Bounded chart, Object canvas, GridView displayInfo,
         DateContext context) {
      return new PrintJobTask(chart, canvas, displayInfo, context);
   }

   public synchronized TextRenderer obtainContext(Component canvas, Graphics graphics,
         GridView displayInfo, boolean globalSettings, DateContext context) {
      // A null Graphics returns null without touching the pool.
      if (graphics == null) return null;
      TextRenderer result = rendererPool;

      if (result != null) {
         rendererPool = result.parentRenderer;
         result.parentRenderer = null;
      } else {
         result = new AwtGraphics();
      }

      result.init(canvas, graphics, displayInfo, globalSettings, context);
      return result;
   }

   public boolean isAccelerated() {
      return false;
   }

   public void attachView(ViewHost host) {
      // Double-checked: the unlocked test skips the lock after the first host, and because
      // initialized is static the setup runs once for the process.
      if (!initialized) {
         synchronized (this) {
            if (!initialized) {
               try {
                  eventQueue = host.container.getToolkit().getSystemEventQueue();
                  paintSurface = new PaintSurface(null);
               } catch (Throwable e) {
                  // Without an event queue, repaints go through a component
               }
               // initialized is set even when the setup throws, so a failed lookup is not retried
               // and every host then uses the component path.
               initialized = true;
            }
         }
      }

      if (eventQueue != null) {
         // Each host gets its own event, and all of them target the one shared PaintSurface.
         host.lastEvent = new RepaintEvent(paintSurface, host);
      } else {
         host.container.add(host.component = new PaintSurface(host));
      }
   }

   public boolean isEventThread() {
      String threadClass = Thread.currentThread().getClass().getName();

      // The thread is recognised only by its class name, so any thread whose class name contains
      // either string counts.
      if (threadClass.indexOf("EventDispatchThread") >= 0) return true;

      if (threadClass.indexOf("JMEventQueue") >= 0) return true;

      return false;
   }

   public void requestRepaint(ViewHost host) {
      if (eventQueue != null) {
         eventQueue.postEvent(host.lastEvent);
      } else {
         host.component.repaint();
      }
   }

   public synchronized void release(TextRenderer g) {
      // reset2 clears the renderer's Graphics before pooling; the caller must not use the renderer
      // afterwards.
      g.reset2();
      g.parentRenderer = rendererPool;
      rendererPool = g;
   }

   EventQueue eventQueue;
   PaintSurface paintSurface;

   private static GraphicsFactory instance;
   static {
      if (CellBase.isModernJava()) {
         try {
            // Prefer the Graphics2D factory when available
            instance = new Graphics2DFactory();
         } catch (Throwable e) {
            instance = new GraphicsFactory();
         }
      } else {
         instance = new GraphicsFactory();
      }
   }
   private String[] fontList = Toolkit.getDefaultToolkit().getFontList();
   private TextRenderer rendererPool;
   static boolean initialized;

}
