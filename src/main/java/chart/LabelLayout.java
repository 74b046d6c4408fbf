/*
 * Draws one marker per point: x maps the point's second value on the value-axis renderer, and y
 * maps its first value on the category renderer.
 */
package chart;

import app.draw.TextRenderer;

class LabelLayout extends MarkerSeries {
  LabelLayout(BarGroup group) { super(group); }
  @Override
  final short getKindId() { return 8; }

  @Override
  final void paintPie(TextRenderer renderer) {
    CellWriterBase primaryAxis = owner.getValueRenderer(seriesView);
    CellWriterBase secondaryAxis = owner.getCategoryRenderer(seriesView);
    for (int i = 0; i < count; i++) {
      DataLabel2 datalabel2 = getPoint(i);
      int x = primaryAxis.valueToPixel(datalabel2.secondValue());
      int y = secondaryAxis.valueToPixel(datalabel2.firstValue());
      drawShape(renderer, i, x, y);
    }
  }
}
