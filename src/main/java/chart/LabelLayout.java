package chart;

import app.draw.TextRenderer;

class LabelLayout extends MarkerSeries {
  LabelLayout(BarGroup group) { super(group); }
  @Override
  final short getKind() { return 8; }

  @Override
  final void drawShapes(TextRenderer renderer) {
    // The second value is positioned on the primary axis and the first value on the secondary
    // axis.
    CellWriterBase primaryAxis = owner.getPrimaryAxis(axisSet);
    CellWriterBase secondaryAxis = owner.getSecondaryAxis(axisSet);
    for (int i = 0; i < count; i++) {
      DataLabel2 datalabel2 = getLabel(i);
      int x = primaryAxis.valueToPixel(datalabel2.secondValue());
      int y = secondaryAxis.valueToPixel(datalabel2.firstValue());
      drawShape(renderer, i, x, y);
    }
  }
}
