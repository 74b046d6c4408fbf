/*
 * Holds the grid's format state, and hasMultipleRows decides whether entries follow the series or
 * the points of one series.
 */
package chart;

/**
 * Text style that also carries the fit mode, a shown flag and a size in points that CellGrid
 * writes after layout.
 */
public class RowFormat extends TextStyle implements java.io.Serializable {
     private boolean shown;
     private short fitMode;
     public int widthPt;
     public int heightPt;

     RowFormat( Chart book ) {
          super( book );
     }

     public final void copy( RowFormat fmt ) {
          super.copy( fmt );

          shown = fmt.shown;
          fitMode = fmt.fitMode;

          widthPt = fmt.widthPt;
          heightPt = fmt.heightPt;
     }

     public final short getFitMode() {
          return fitMode;
     }

     /**
      * Defaults are fit mode 3, hidden, and 72 by 72 points.
      */
     final void reset5() {
          super.reset(false);
          fitMode = 3;
          shown = false;
          heightPt = 72;
          widthPt = 72;
     }

     final void markDirty() {
         owner.notifyElementsChanged( 1536 );
     }


     /**
      * Without line support, more than one point gives true unless the set reports minimum only,
      * and one point gives false. With line support, more than one point always gives true, and
      * one point gives true unless minimum only.
      */
     final boolean hasMultipleRows() {
          ChartSeriesSet rows = owner.plotAreaModel;
          int count = rows.countPoints();
          boolean isSinSeries = rows.hasMinimumOnly();
          if ( !owner.supportsLines() ) {
               if ( count > 1 ) {
                    return !isSinSeries;
               } else {
                    return false;
               }
          } else if ( count > 1 ) {
               return true;
          } else {
               return !isSinSeries;
          }
     }

     /**
      * Modes 0 and 2 are the only values that are not auto-fit, so the default mode 3 auto-fits.
      */
     public final boolean isAutoFit() {
          return fitMode != 2 && fitMode != 0;
     }

     public final boolean isShown() {
          return shown;
     }

     public final void setFitMode( short mode ) {
         // Out-of-range modes fall back to 3, so 7 becomes 3, and only a real change marks the
         // owner dirty.
         if ( mode < 0 || mode > 4 ) {
              mode = 3;
         }

         if ( fitMode != mode ) {
              fitMode = mode;
              markDirty();
         }
     }

     public final void setShown( boolean shown ) {
          if ( this.shown != shown ) {
               this.shown = shown;
               // Showing also forces fit mode 3 and drops stored bounds; hiding again keeps both
               // as they are.
               if ( shown ) {
                    fitMode = 3;
                    outline.setAll();
               }

               markDirty();
          }
     }
}
