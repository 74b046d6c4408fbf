/*
 * Ties one series point to its optional data label and paints the focus handles for that point.
 * setLabel decides whether a DataLabel exists. Every label method is a no-op without one. paint
 * chooses handle positions from the owning series' kind id.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;
import app.model.CellBase;

/**
 * A paintable point of a series. The PointRenderer object maintains the
 * DataLabel object bounds of the point.
 */
class PointRenderer extends CellBase implements Paintable {

        DataLabel2 label;
        DataLabel dataLabel;
        AbstractSeries series;

        PointRenderer(final AbstractSeries series) {
                this.series = series;
        }

        final void contributeBounds(final Box bd) {
                if (hasLabel()) {
                        bd.unionWith(dataLabel);
                }
        }

        /**
         * The method is used to draw the frame data labels.
         */
        final void draw(final TextRenderer rc,final DrawState s) {
                if (hasLabel()) {
                        dataLabel.drawOrHit(rc, s);
                }
        }

        final Rect getRect() {
                // Returns null when the point has no data label.
                return hasLabel() ? dataLabel.getRun() : null;
        }

        final public Object getModel() {
                return label;
        }

        /**
         * The utility method is used when the focus bounds need repainting.
         */
        public final void paint(final Region rgn) {
                // A point no longer found in its series paints nothing.
                int i = series.indexOf(this);
                if (i == -1) {
                        return;
                }
                // The cast in each case requires the series class to match its kind id. Ids not
                // listed here paint nothing.
                switch (series.getKindId()) {
                case 0:
                case 4:
                        {
                                final Box b = ((ClusteredBarLayout) series).getBox(i);
                                ChartLayout.plotRectCorners(rgn, b);
                                ChartLayout.plotVerticalCenter(rgn, b);
                                ChartLayout.plotHorizontalCenter(rgn, b);
                                break;
                        }
                case 1:
                case 8:
                        {
                                // Plots a single handle at the centre of the marker box.
                                final Box b = ((MarkerSeries) series).getChild(i);
                                ChartLayout.plotPoint(rgn, b.x + (b.width / 2), b.y + (b.height / 2));
                                break;
                        }
                case 7:
                        {
                                final ArcRenderer is = (ArcRenderer) series;
                                final ShapePolygon al = is.getSlice(i);
                                // Plots the first and last vertices and the two around the middle.
                                // With npoints = 8 these are indices 0, 7, 4 and 3.
                                ChartLayout.plotPoint(rgn, al.xpoints[0], al.ypoints[0]);
                                ChartLayout.plotPoint(rgn, al.xpoints[al.npoints - 1],
                                                al.ypoints[al.npoints - 1]);
                                ChartLayout.plotPoint(rgn, al.xpoints[al.npoints / 2],
                                                al.ypoints[al.npoints / 2]);
                                ChartLayout.plotPoint(rgn, al.xpoints[(al.npoints / 2) - 1],
                                                al.ypoints[(al.npoints / 2) - 1]);
                                ChartLayout.plotFirstQuarter(rgn, al);
                                break;
                        }
                case 6:
                        {
                                final PieSeries ps = (PieSeries) series;
                                final ShapePolygon pa = ps.getSlice(i);
                                final int x1 = pa.xpoints[0];
                                final int y1 = pa.ypoints[0];
                                // Draws a frame between the first two vertices, then plots the
                                // last vertex and the midpoint between first and last. With x1 =
                                // 10 and x2 = 30, the midpoint x is 20.
                                ChartLayout.plotFrame(rgn, x1, y1, pa.xpoints[1], pa.ypoints[1], true, true);
                                final int x2 = pa.xpoints[pa.npoints - 1];
                                final int y2 = pa.ypoints[pa.npoints - 1];
                                ChartLayout.plotPoint(rgn, x2, y2);
                                ChartLayout.plotPoint(rgn, x1 + ((x2 - x1) / 2), y1 + ((y2 - y1) / 2));
                                ChartLayout.plotMiddle(rgn, pa);
                                break;
                        }
                case 9:
                        {
                                final PieRenderer pieRenderer = (PieRenderer) series;
                                // Plots only the horizontal centre of the slice's bounding box.
                                ChartLayout.plotHorizontalCenter(rgn, pieRenderer.getSlice(i).toBox(new Box()));
                                break;
                        }
                }
        }

            public final short getType() {
                return 10;
        }

        final void setLabel(final DataLabel2 label) {
                this.label = label;
                // A data label exists only while isDefault() returns true. An existing one is
                // reused, and otherwise the label is dropped.
                if (label.formatSettings.isDefault()) {
                        if (dataLabel == null) {
                                dataLabel = new DataLabel(this);
                        }
                        dataLabel.setDataPoint(label.formatSettings);
                } else {
                        dataLabel = null;
                }
        }

        private final boolean hasLabel() {
                return dataLabel != null;
        }

            public final boolean isVisible() {
                return true;
        }

        final void placeLabel(final TextRenderer rc,final Box r, final boolean up) {
                if (hasLabel()) {
                        dataLabel.placeNear(rc, r, up);
                }
        }

        final void placeLabelAt(final TextRenderer rc,final int x, final int y,final int xi) {
                if (hasLabel()) {
                        dataLabel.placeByOffset(rc, x, y, xi);
                }
        }

        final void placeLabelRect(final TextRenderer rc,final int xa,final int ya,
                        final int xi,final int yi) {
                if (hasLabel()) {
                        dataLabel.placeInRange(rc, xa, ya, xi, yi);
                }
        }
}
