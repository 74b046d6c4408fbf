/*
 * Array of cells owned by a ChartElement that formats the value at an index into a caller's
 * tokenizer buffer. Two flags, customized and valueFormat, notify the owner of a style change only
 * when their value actually changes.
 */
package chart;

import app.draw.TextWrapper;
import app.model.Cell;
import app.model.CellBase;
import app.model.DateContext;
import app.model.DateTimeVariant;
import app.model.FormulaTokenizer;
import app.model.NodeArray;

public abstract class FormattedCell extends NodeArray
{
	ChartElement owner;
	
	final ChartDataSource getFormats()
	{
		return owner.getFontTable();
	}
	
	void formatItem(Cell cell, FormulaTokenizer into, DateContext fmt)
	{
		cell.readFrom(into, fmt);
	}
	
	abstract int getCount();
	
	abstract int measure(CellWriterBase renderer, TextWrapper drawer);
	
	/**
	 * An index at or past count yields null.
	 */
	final Cell getItem(int index)
	{
		return (Cell) ((index < count) ? items[index] : null);
	}

     void resetFlags() {
          this.customized = false;
          this.valueFormat = false;
        }

     void refresh() {
          this.owner.notifyStyleChanged();
        }

     public final boolean isValueFormat() {
          return this.valueFormat;
        }

     public final boolean isCustomized() {
          return this.customized;
        }

     public final void setValueFormat( boolean valueFormat ) {
          if ( this.valueFormat != valueFormat ) {
               this.valueFormat = valueFormat;
               this.refresh();
        }

        }

     public final void setCustomized( boolean customized ) {
          if ( this.customized != customized ) {
               this.customized = customized;
               this.refresh();
        }

        }

     /**
      * An index past the end resets the buffer. A visible owner formats through formatItem, which
      * subclasses can override; otherwise the font table's value format for the owner's type is
      * used. The same buffer is returned.
      */
     final FormulaTokenizer formatValue( int index, FormulaTokenizer into ) {
          Cell cell = getItem( index );
          if ( cell == null ) {
            into.reset();
        } else {
            DateContext dateFormat = this.getSheet().getFormat();
               if ( this.owner.visible ) {
                this.formatItem( cell, into, dateFormat );
            } else {
                this.getFormats().getValueFormat( this.owner.type ).format( dateFormat, cell, into );
              }
        }

          return into;
        }

     /**
      * True only when exactly one flag is set: customized alone gives true, and both set gives
      * false.
      */
     final boolean needsRefresh() {
          return ( this.customized || this.valueFormat ) && this.customized != this.valueFormat;
        }

     /**
      * Only the two flags are copied; the cells themselves are left as they are.
      */
     public void copy( CellBase source, DateTimeVariant context ) {
          FormattedCell other = (FormattedCell) source;
          this.valueFormat = other.valueFormat;
          this.customized = other.customized;
        }

     final Chart getSheet() {
          return this.owner.getOwnerBook();
        }

     public abstract short getKind();

     FormattedCell( ChartElement owner ) {
          this.owner = owner;
        }

    private boolean valueFormat;

    private boolean customized;
}
