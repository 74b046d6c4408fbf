/*
 * Grid of color cells that shows palette entries from index 8 upward, optionally with a labelled
 * top cell and a bottom cell that map to fixed palette indexes. Each cell is filled with its
 * palette color, darkened while the component is disabled. setSwatchColor writes a new color into
 * the palette and repaints.
 */
package app.colorchooser;

import java.awt.Color;
import java.awt.Graphics;

import app.draw.Palette;

public class ColorSwatchButton
    extends GridPanel {

  private Palette palette;

  private int topIndex = 0;
  private int bottomIndex;

  public ColorSwatchButton() {
    super(8 /*sw*/, 7 /*sh*/, 14 /*cw*/, 14 /*ch*/, 4 /*sx*/, 4 /*sy*/, "Automatic", null);
    palette = new Palette();
  }

  public ColorSwatchButton(Palette p) {
    super(8 /*sw*/, 7 /*sh*/, 14 /*cw*/, 14 /*ch*/, 4 /*sx*/, 4 /*sy*/, null, null);
    bottomIndex = 0;
    palette = p;
  }

  /**
   * Converts a grid cell number to a palette index. The top label cell maps to topIndex, and the
   * last cell maps to bottomIndex when a bottom label exists. Any other cell counts from palette
   * entry 8 after skipping the top cell; for example, cell 3 with a top label gives 8+2=10. A
   * negative result, such as a selected cell of -1, means no palette entry.
   */
  private int toPaletteIndex(int paletteIndex) {
    if(topLabel!=null && paletteIndex==0)
      return topIndex;
    if(bottomLabel!=null && paletteIndex>=getCellCount()-1)
      return bottomIndex;
    if(topLabel!=null)
      paletteIndex--;
    if(paletteIndex>=0)
      return 8+paletteIndex;
    else
      return -1;
  }

  public final int currentIndex() {
    return toPaletteIndex(getSelectedCell());
  }

  public final int currentColor() {
    return palette.getColor(currentIndex());
  }

  public final void paintCell(Graphics g, int paletteIndex,
                              int fillx, int filly, int fillw, int fillh) {
    // Cell index 0 paints palette entry 8; no shift for the top label is applied here.
    Color current = new Color(palette.getColor(paletteIndex+8));
    if(!isEnabled()) current = current.darker();
    g.setColor(current);
    g.fillRect(fillx, filly, fillw, fillh);
  }

  /**
   * Takes a raw palette index, without the offset of 8 that paintCell adds.
   */
  public final void setSwatchColor(int paletteIndex, Color color) {
    palette.setColor(paletteIndex, color.getRed(), color.getGreen(), color.getBlue());
    repaint();
  }
}
