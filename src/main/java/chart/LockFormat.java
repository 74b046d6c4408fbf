/*
 * ChartElement whose kind resets to 1 for radar-type charts and to 0 otherwise, and whose italic
 * flag is the inverse of the owner's support check.
 */
package chart;

public class LockFormat extends ChartElement {
    final boolean isItalicFlag() {
         boolean ok = !owner.isSupported();
         return ok;
        }

    final void onReset() {
          Chart book = getOwnerBook();
          if ( book.isRadarType() ) {
               setKind( (short) 1 );
          } else {
               setKind( (short) 0 );
          }

    }

    public final short getKind() {
          return 0;
         }

    LockFormat( ChartSeriesSet seriesSet ) {
          super( seriesSet );
    }

}
