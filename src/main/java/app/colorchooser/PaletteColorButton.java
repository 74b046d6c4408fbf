/*
 * Palette picker grid with a top cell labelled "Automatic" followed by cells for palette entries
 * from index 8 upward. Indexes are converted both ways. getSelectedIndex maps the selected cell to
 * a palette index, while setSelectedIndex and setSelectedColor map back to a cell, adding one to
 * skip the top cell. Colors come from the Palette unless a ViewHost is set, in which case its
 * paletteColor supplies them.
 */
package app.colorchooser;

import java.awt.Color;
import java.awt.Graphics;

import app.draw.Palette;
import app.print.ViewHost;

public class PaletteColorButton
    extends GridPanel {

  private Palette palette;
  private ViewHost colorPool;
  private int topIndex = 0;
  private int bottomIndex;

  public PaletteColorButton(Palette palette) {
    super(8 /*sw*/, 7 /*sh*/, 14 /*cw*/, 14 /*ch*/, 4 /*sx*/, 4 /*sy*/, "Automatic", null);
    this.palette = palette;
  }

  /**
   * The top cell gives topIndex and, with a bottom label, the last cell gives bottomIndex; other
   * cells give 8 plus their position after the top cell, for example cell 1 gives 8.
   */
  private int toPaletteIndex(int barIndex) {
    if (topLabel != null && barIndex == 0) {
      return topIndex;
    }
    if (bottomLabel != null && barIndex >= getCellCount() - 1) {
      return bottomIndex;
    }
    if (topLabel != null) {
      barIndex--;
    }
    if (barIndex >= 0) {
      return 8 + barIndex;
    } else {
      return -1;
    }
  }

  public final int getSelectedIndex() {
    return toPaletteIndex(getSelectedCell());
  }

  public final void paintCell(Graphics g, int barIndex,
                              int fillx, int filly, int fillw, int fillh) {
    Color current;
    if (colorPool == null) {
      current = new Color(palette.getColor(barIndex + 8));
    } else {
      current = colorPool.paletteColor(barIndex + 8);
    }

    if (!isEnabled()) {
      current = current.darker();
    }

    g.setColor(current);
    g.fillRect(fillx, filly, fillw, fillh);
  }

  public final void setSelectedColor(Color color) {
    // Packs the color as 0xRRGGBB, finds the nearest palette entry and removes the offset of 8;
    // for example, nearest entry 10 gives cell 2, or 3 with the top cell.
    int index = palette.nearestIndex(color.getRed() << 16 | color.getGreen() << 8 | color.getBlue(), 8) - 8;
    if (topLabel != null) {
      index++;
    }
    super.setSelectedCell(index);
  }

  /**
   * Labelled cells are checked first. Entries 8 to 63 then map directly to cells, and any other
   * index falls back to selecting the cell nearest its color.
   */
  public final void setSelectedIndex(int paletteIndex) {
    if (topLabel != null && topIndex == paletteIndex) {
      super.setSelectedCell(0);
    } else if (bottomLabel != null && bottomIndex == paletteIndex) {
      super.setSelectedCell(getCellCount() - 1);
    } else if (paletteIndex >= 8 && paletteIndex <= 63) {
      paletteIndex -= 8;
      if (topLabel != null) {
        paletteIndex++;
      }
      super.setSelectedCell(paletteIndex);
    } else {
      setSelectedColor(colorPool == null ? new Color(palette.getColor(paletteIndex)) : colorPool.paletteColor(paletteIndex));
    }
  }

}
