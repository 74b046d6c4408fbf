/*
 * Base for chart parts that are themselves boxes. Painting into a region hands the shape to three
 * ChartLayout plotting helpers, and drawOrHit either draws the box or hit-tests it.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;

abstract class ChartShape extends Box implements Paintable {
     public abstract Object getModel();

     public abstract short getType();

     public boolean isVisible() {
          return true;
     }

     abstract Bounds getGeometry();

     Box asRect() {
          return this;
     }

      public void paint( Region region ) {
          ChartLayout.plotRectCorners( region, (ChartShape) this );
          ChartLayout.plotVerticalCenter( region, (ChartShape) this );
          ChartLayout.plotHorizontalCenter( region, (ChartShape) this );
     }

     final boolean drawOrHit( TextRenderer renderer, DrawState state, ShapeStyle fmt ) {
          return drawOrHitRect( renderer, state, fmt, x, y, width, height );
     }

     /**
      * A null renderer means hit testing: a hit on the state's origin point records this shape as
      * pending and returns true. Drawing applies the format's line and fill and always returns
      * false.
      */
     final boolean drawOrHitRect( TextRenderer renderer, DrawState state, ShapeStyle fmt, int x, int y, int width, int height ) {
          if ( renderer == null ) {
               if ( containsPoint( state.originX, state.originY ) ) {
                    state.setPendingSeries( this );
                    return true;
               }
          } else {
               renderer.setLineStyleFrom( fmt.lineStyle );
               renderer.evaluate( fmt.fillStyle );
               renderer.drawRectAll( x, y, width, height );
          }

          return false;
     }
}
