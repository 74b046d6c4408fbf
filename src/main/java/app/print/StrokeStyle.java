/*
 * Holds a line width, a join type and a cached BasicStroke, tied to the Theme passed at
 * construction.
 */
package app.print;

import java.awt.BasicStroke;

public class StrokeStyle {

   public StrokeStyle(Theme owner) {
      this.owner = owner;
   }

   public int width;
   public int joinType;
   public BasicStroke stroke;

   private final Theme owner;

}
