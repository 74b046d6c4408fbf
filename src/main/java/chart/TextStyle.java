/*
 * Text formatting for chart elements: the shape style plus an outline, alignment and two font
 * indices. A font index of -1 means inherit from the owner chart's xAxisModel, which is given
 * concrete defaults on reset.
 */
package chart;

public class TextStyle extends ShapeStyle {
  public Bounds outline;
  public short horizontalAlign;
  public short verticalAlign;

  Chart owner;
  private int fontSetIndex;
  private int fontIndex;

  public TextStyle (Chart chart) {
    outline = new Bounds();
    owner = chart;
  }

  public final void copy(TextStyle other) {
    super.copy(other);
    outline.copyFrom(other.outline);
    // The font index is translated through the owner chart rather than copied; the font set index
    // is copied as is.
    fontIndex = owner.mapFontIndex(other.fontIndex);
    fontSetIndex = other.fontSetIndex;
    horizontalAlign = other.horizontalAlign;
    verticalAlign = other.verticalAlign;
  }

  public final boolean sameAs(TextStyle other) {
    return super.equalsStyle(other) &&
      fontIndex == other.fontIndex &&
      fontSetIndex == other.fontSetIndex &&
      horizontalAlign == other.horizontalAlign &&
      verticalAlign == other.verticalAlign;
  }

  /**
   * A stored index is replaced by that font's status in the data source; -1 stays inherited.
   */
  final void resolveFont() {
    if (fontIndex != -1) {
      fontIndex = dataSource().getFont(fontIndex).getStatus();
    }
  }

  private final void resetToDefault() {
    // Only the chart's base style gets concrete font defaults; every other style inherits through
    // -1.
    if (this == owner.xAxisModel) {
      fontIndex = dataSource().getDefaultFontIndex();
      fontSetIndex = 0;
    }
    else {
      fontSetIndex = -1;
      fontIndex = -1;
    }
  }

  private final ChartDataSource dataSource() {
    return owner.getDataSource();
  }

  public final int getFontSetIndex() {
    if (fontSetIndex == -1) {
      return owner.xAxisModel.getFontSetIndex();
    }
    return fontSetIndex;
  }

  public final int getFontIndex() {
    if (fontIndex == -1) {
      return owner.xAxisModel.getFontIndex();
    }
    return fontIndex;
  }

  @Override
  public final void reset(boolean flag) {
    super.reset(flag);
    outline.setAll();
    resetToDefault();
    // Alignment 2 on both axes is the reset value that isDefault checks for.
    horizontalAlign = 2;
    verticalAlign = 2;
  }

  boolean isDefault() {
    return super.isTransparent()
        && fontIndex == -1
        && fontSetIndex == -1
        && horizontalAlign == 2
        && verticalAlign == 2;
  }

  public final void setFontSetIndex(int id) {
    fontSetIndex = id;
  }

  public final void setFontIndex(int settings) {
    fontIndex = settings;
  }
}
