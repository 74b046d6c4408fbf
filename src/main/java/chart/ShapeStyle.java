package chart;

import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.model.CellBase;

public class ShapeStyle extends CellBase {
  public ColorStyle lineStyle;
  public LineStyle fillStyle;

  public ShapeStyle() {
    lineStyle = new ColorStyle();
    fillStyle = new LineStyle();
  }

  public final void copy(ShapeStyle other) {
    fillStyle.copy(other.fillStyle);
    lineStyle.copy(other.lineStyle);
  }

  public final boolean equalsStyle(ShapeStyle other) {
    // Fill is compared with sameAs and line with evaluate.
    return fillStyle.sameAs(other.fillStyle) && lineStyle.evaluate(other.lineStyle);
  }

  /**
   * Both styles become automatic; flag also sets fill style 255 and line style 0.
   */
  public void reset(boolean flag) {
    fillStyle.setAuto(true);
    lineStyle.setAuto(true);
    if (flag) {
      fillStyle.setStyle(255);
      lineStyle.setStyle(0);
    }
  }

  public final boolean isBlank() {
    return fillStyle.isAuto() && lineStyle.isAuto();
  }

  /**
   * Transparent tests for none, whereas isBlank tests for auto.
   */
  public final boolean isTransparent() {
    return fillStyle.isNone() && lineStyle.isNone();
  }
}
