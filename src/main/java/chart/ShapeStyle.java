package chart;

import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.model.CellBase;

public class ShapeStyle extends CellBase {
  public ColorStyle fillStyle;
  public LineStyle lineStyle;

  public ShapeStyle() {
    fillStyle = new ColorStyle();
    lineStyle = new LineStyle();
  }

  public final void copy(ShapeStyle other) {
    lineStyle.copy(other.lineStyle);
    fillStyle.copy(other.fillStyle);
  }

  public final boolean equalsStyle(ShapeStyle other) {
    // Line is compared with sameAs and fill with evaluate.
    return lineStyle.sameAs(other.lineStyle) && fillStyle.evaluate(other.fillStyle);
  }

  /**
   * Both styles become automatic; flag also sets line style 255 and fill style 0.
   */
  public void reset(boolean flag) {
    lineStyle.setAuto(true);
    fillStyle.setAuto(true);
    if (flag) {
      lineStyle.setStyle(255);
      fillStyle.setStyle(0);
    }
  }

  public final boolean isBlank() {
    return lineStyle.isAuto() && fillStyle.isAuto();
  }

  /**
   * Transparent tests for none, whereas isBlank tests for auto.
   */
  public final boolean isTransparent() {
    return lineStyle.isNone() && fillStyle.isNone();
  }
}
