/*
 * One marker-and-label entry, painted from either a whole Series or a single DataLabel2.
 * setLineSource and setBoxSource each clear the other, so paint works from one source.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;
import app.model.CellBase;
import app.model.FormulaTokenizer;

class CellItem extends CellBase {
     private ChartLayout host;
     private Series lineSource;
     private DataLabel2 boxSource;
     private Box labelRect;
     private Box anchorRect;

     CellItem( ChartLayout layout ) {
          this.host = layout;
          this.anchorRect = new Box();
          this.labelRect = new Box();
     }

     /**
      * Line-kind sources draw a horizontal stroke through the marker's vertical middle; other
      * sources set their line style and fill the marker box. In both cases the label text is then
      * formatted into the host's shared text buffer and drawn into labelRect.
      */
     final void paint( TextRenderer renderer, DrawState state ) {
          FormulaTokenizer format = host.getTextBuffer();
          if ( lineSource != null ) {
                if (lineSource.isLineKind()) {
                     host.setColorForLabel( renderer, lineSource );
                     renderer.drawLine(this.anchorRect.x, this.anchorRect.y + this.anchorRect.height / 2, this.anchorRect.x + this.anchorRect.width, this.anchorRect.y + this.anchorRect.height / 2);
                } else {
                     renderer.setLineStyleFrom(lineSource.format.lineStyle);
                     host.drawLabel( renderer, lineSource );
                     host.fillRect( renderer, this.anchorRect );
                }


               lineSource.formatTo( format );
          } else {
                DataLabel2 src = this.boxSource;
                if (src.source.isLineKind()) {
                       host.setColorFor( renderer, boxSource);
                       renderer.drawLine(this.anchorRect.x, this.anchorRect.y + this.anchorRect.height / 2, this.anchorRect.x + this.anchorRect.width, this.anchorRect.y + this.anchorRect.height / 2);
                } else {
                     renderer.setLineStyleFrom( boxSource.style.lineStyle );
                     host.drawPointLabel( renderer, boxSource );
                     host.fillRect( renderer, anchorRect );
                }

               this.host.seriesSet.titleStyle.fillStyle.formatValue(boxSource.getIndex(), format);
          }

          host.drawText( renderer, format, labelRect );
     }

     final void setBoxSource( DataLabel2 seq ) {
          this.lineSource = null;
          this.boxSource = seq;
     }

     final void setLineSource( Series seq ) {
          this.lineSource = seq;
          this.boxSource = null;
     }

     /**
      * labelY is the label's bottom edge: its box spans labelHeight upward from it and has zero
      * width, so labelY 20 with height 8 gives a top of 12.
      */
     final void setBounds( int left, int top, int width, int height, int labelX, int labelY, int labelHeight ) {
          anchorRect.setBounds(left, top, width, height);
          labelRect.setBounds(labelX, labelY - labelHeight, 0, labelHeight);
     }

     /**
      * Both boxes move together, so the marker and the label keep their spacing when the block
      * origin is applied.
      */
     final void offset( int left, int top ) {
          anchorRect.offset( left, top );
          labelRect.offset( left, top );
     }
}
