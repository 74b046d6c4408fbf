/*
 * Draws a doughnut series as concentric rings. paintPie sizes the shared pieCell box for this
 * group's ring and sets ringWidth before paintSlices runs. Each buildSlice call then closes the
 * superclass's outer arc with an inner arc ringWidth pixels further in. paint and drawSliceLabel
 * both work from the shapes built there.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;

class ArcRenderer extends PieSeries {
  private int ringWidth;

  ArcRenderer(PieGroup source) {
    super(source, source.owner);
  }

  @Override
  public final void paint(Region drawContext) {
    int i = sliceShapes.length;
    while (i-- > 0) {
      ChartLayout.plotFirstQuarter(drawContext, sliceShapes[i]);
    }
  }

  @Override
  final short getKindId() {
    return 7;
  }

  @Override
  final void paintPie(TextRenderer renderer) {
    pieCell.copyFrom(seriesRef);

    pieCell.inflate(-context.insetX, -context.insetY);
    seriesRef.fitCell(pieCell);

    int sliceCount = seriesRef.childCount();

    int usableWidth = pieCell.width;
    int donutPercent = seriesView.getLineWidth();
    // Shrinks the width by the line-width percent plus half a percent: width 200 at 10 percent
    // gives (2000 + 100) / 100 = 21, leaving 179.
    int innerDiameter = usableWidth - (usableWidth * donutPercent + usableWidth / 2) / 100;

    int holePercent = seriesRef.model.getMarkerSize();
    int holeDiameter = innerDiameter - (innerDiameter * holePercent + innerDiameter / 2) / 100;

    ringWidth = holeDiameter / (sliceCount * 2);

    // Lower group indexes are pushed further inward: with three rings of 14 pixels, group 0 is
    // inset 28 and group 2 not at all.
    int inset = sliceCount * ringWidth - (seriesView.getGroupIndex() + 1) * ringWidth;
    pieCell.inflate(-inset, -inset);

    paintSlices(renderer);
  }

  @Override
  final void drawSliceLabel(TextRenderer renderer, int sliceIndex, ShapePolygon shape) {
    int xPoints = shape.npoints;
    int shadowX = shape.xpoints[xPoints * 75 / 100];
    int shadowY = shape.ypoints[xPoints * 75 / 100];
    int edgeX = shape.xpoints[xPoints * 25 / 100];
    int edgeY = shape.ypoints[xPoints * 25 / 100];
    PointRenderer slice = getPointItem(sliceIndex);
    slice.placeLabelRect(renderer, shadowX, shadowY, edgeX, edgeY);
  }

  @Override
  final void buildSlice(ShapePolygon shape, double startAngle, double sweep, boolean skipFirst) {
    super.buildSlice(shape, startAngle, sweep, false);

    int radius = pieCell.width / 2;
    Box b = pieCell;
    int centerX = b.x + b.width / 2;
    int centerY = b.y + b.height / 2;

    // Larger radii get finer steps: radius 50 gives 7 degrees, radius 100 or more is clamped to 3,
    // and radius 0 gives 12.
    int stepAngle = Math.min(12, 12 - radius / 10);
    stepAngle = Math.max(3, stepAngle);
    int innerRadius = pieCell.width / 2 - ringWidth;

    int angleOffset = 0;
    while (true) {
      // Walks from the end angle back toward the start and clamps the last point onto startAngle,
      // so the inner arc ends exactly there. Sweep 20 with step 7 visits offsets 20, 13, 6 and 0.
      double currentAngle = Math.max(startAngle + sweep - angleOffset, startAngle);
      double cosVal = Math.cos(currentAngle * Math.PI / 180);
      double sinVal = Math.sin(currentAngle * Math.PI / 180);
      int pointX = (int)(centerX + innerRadius * cosVal + 0.5);
      int pointY = (int)(centerY + innerRadius * sinVal + 0.5);
      shape.addPoint(pointX, pointY);
      if (startAngle + sweep - angleOffset <= startAngle) {
        break;
      }
      angleOffset += stepAngle;
    }
  }
}
