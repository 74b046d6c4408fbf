/*
 * Grid panel whose cells draw shape styles rather than plain colors. Each cell index below 48 is
 * drawn with a renderer borrowed from the view host, using style number index+2 together with the
 * stored row and column. Indexes whose style would pass 49 are reported as no cell.
 */
package app.colorchooser;

import java.awt.Graphics;

import app.draw.TextRenderer;
import app.print.ViewHost;

public class PaletteCell
    extends GridPanel {
  private ViewHost colorPool;
  private int row;
  private int column;

  public PaletteCell(ViewHost colorPool) {
    this.colorPool = colorPool;
  }

  /**
   * Keeps indexes up to 47 so that styles 2 to 49 map onto cells; for example, index 48 gives
   * style 50 and returns -1.
   */
  protected final int cellIndexAt(int index, int max) {
    int paletteIndex = super.cellIndexAt(index, max);
    return (paletteIndex + 2 <= 49) ? paletteIndex : -1;
  }

  public final void paintCell(Graphics g, int paletteIndex,
                              int fillx, int filly, int fillw, int fillh) {
    if (paletteIndex < 48) {
      // Each renderer obtained from beginPaintIn is handed back through release after drawing.
      TextRenderer pb = colorPool.beginPaintIn(this, g, colorPool, false);
      pb.setLineColor(0);
      pb.setShapeStyle(paletteIndex + 2, row, column);
      pb.drawRectAll(fillx, filly, fillw, fillh);
      colorPool.release(pb);
    }
  }

  public final void setPosition(int row, int column) {
    this.row = row;
    this.column = column;
    repaint();
  }

  /**
   * setRow and setColumn both go through setPosition, so every change triggers a repaint.
   */
  public final void setRow(int row) {
    setPosition(row, column);
  }

  public final void setColumn(int column) {
    setPosition(row, column);
  }
}
