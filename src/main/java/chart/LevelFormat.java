/*
 * ChartElement carrying an enabled flag and a level, restored to true and 1 on reset, with setters
 * that signal a style change only when the value changes.
 */
package chart;

import app.model.CellBase;
import app.model.DateTimeVariant;
import com.mirafen.CellException;

public class LevelFormat extends ChartElement {
    boolean enabled;
     short level;

    /**
     * Produces a fresh copy owned by the context element's owner; the context must be a
     * SeriesContext or the cast fails.
     */
    public final CellBase evaluate(DateTimeVariant context) throws CellException {
           LevelFormat result  = new LevelFormat( ( (SeriesContext) context).element.owner );
          result.copy(this, context);
          return result;
     }

     public final void copy( CellBase source, DateTimeVariant context ) throws CellException {
          super.copy( source, context );
          LevelFormat other = (LevelFormat) source;
          this.enabled = other.enabled;
          this.level = other.level;
        }

     public final short getLevel() {
          return this.level;
        }

     public final short getKind() {
          return 1;
        }

     final void resetElement() {
          super.resetElement();
          this.enabled = true;
          this.level = 1;
        }

     public final boolean isEnabled() {
          return this.enabled;
        }

     /**
      * Follows the owner's support check directly, the reverse of LockFormat.
      */
     final boolean isItalicFlag() {
          return owner.isSupported();
        }

     public final void setLevel( short level ) {
          if ( this.level != level ) {
            this.level = level;
            this.notifyStyleChanged();
               }
        }

     public final void setEnabled( boolean enabled ) {
          if ( this.enabled != enabled ) {
            this.enabled = enabled;
            this.notifyStyleChanged();
              }
        }

     final void onReset() {
          this.setKind( (short) 1 );
        }

     LevelFormat( ChartSeriesSet seriesSet ) {
          super( seriesSet );
        }

}
