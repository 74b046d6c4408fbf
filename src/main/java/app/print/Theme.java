package app.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * Java 2D paints and strokes for ShapeRenderer, one instance per context. Fill types 51 to 54 are
 * gradients from the first colour at the start of the box to the second at its end; line styles 2
 * to 9 are dash patterns, 6 to 8 the grey pens.
 */
public class Theme {

   public Paint createPaint(int type, Color fore, Color back, int x, int y, int w, int h) {
      switch (type) {
         case 51:
            return new GradientPaint(x, y, fore, x, y + h, back);
         case 52:
            return new GradientPaint(x, y, fore, x + w, y, back);
         case 53:
            return new GradientPaint(x, y, fore, x + w, y + h, back);
         case 54:
            return new GradientPaint(x, y + h, fore, x + w, y, back);
         default:
            return fore;
      }
   }

   public Stroke createStroke(int style, int width) {
      if (style < 0 || style >= strokes.length) style = 1;
      StrokeStyle entry = strokes[style];

      if (entry == null) {
         entry = strokes[style] = new StrokeStyle(this);
      } else if (entry.width == width) {
         return entry.stroke;
      }

      float u = Math.max(1, width);
      float[] dash = null;

      switch (style) {
         case 2:
            dash = new float[] {u, u};
            break;
         case 3:
            dash = new float[] {u, u * 2};
            break;
         case 4:
            dash = new float[] {u * 6, u * 2};
            break;
         case 5:
            dash = new float[] {u * 6, u * 2, u, u * 2};
            break;
         case 6:
            dash = new float[] {u * 3, u};
            break;
         case 7:
            dash = new float[] {u, u};
            break;
         case 8:
            dash = new float[] {u, u * 3};
            break;
         case 9:
            dash = new float[] {u * 6, u * 2, u, u * 2, u, u * 2};
            break;
      }

      entry.width = width;
      entry.joinType = BasicStroke.JOIN_MITER;
      entry.stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, entry.joinType, 10, dash, 0);
      return entry.stroke;
   }

   private StrokeStyle[] strokes = new StrokeStyle[10];

}
