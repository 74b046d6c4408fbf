/*
 * Draws a pie series with one ShapePolygon slice per bound point. bindData records the series
 * total and reallocates slices when the point count changes. paintPie lays out pieCell through the
 * grid layout, optionally shrinks it, and then paintSlices builds each slice from the label
 * position minus 90 degrees, with an arc proportional to the point's share of the total. drawOrHit
 * either draws the slices with their labels or, given null graphics, hit-tests the draw state's
 * origin.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;

class PieSeries extends AbstractSeries {
    Box pieCell;
    ShapePolygon[] sliceShapes;
    GridLayout seriesRef;
    private double total;

    PieSeries(GridLayout series, ChartLayout parent) {
        super(parent);
        seriesRef = series;
        pieCell = new Box();
    }

    final void drawOrHit(TextRenderer gfx, DrawState drawState) {
        for(int i = 0; i < count; ++i) {
            ShapePolygon shape = sliceShapes[i];
            // Null graphics means hit-testing: the first slice containing the origin hands its
            // renderer to assignPoint, and the loop stops.
            if (gfx == null) {
                if (shape.contains(drawState.originX, drawState.originY)) {
                    assignPoint(drawState, this.getPointItem(i));
                    return;
                }
            } else {
                DataLabel2 label = this.getPoint(i);
                gfx.setLineStyleFrom(label.style.lineStyle);
                context.drawPointLabel(gfx, label);
                gfx.drawPathAll(shape);
            }
        }

    }

    final ShapePolygon getSlice(int index) {
        return sliceShapes[index];
    }

    public void paint(Region region) {
        // Adds every slice shape to the region through plotMiddle, last slice first.
        for(int i = sliceShapes.length; i-- > 0; ChartLayout.plotMiddle(region, sliceShapes[i])) {
            ;
        }

    }

    short getKindId() {
        return 6;
    }

    final void bindData(Series series) {
        super.bindData(series);
        total = series.total();
        if (sliceShapes == null || sliceShapes.length != count) {
            sliceShapes = new ShapePolygon[count];

            for(int i = count; i-- > 0; sliceShapes[i] = new ShapePolygon(new int[30], new int[30], 30)) {
                ;
            }

        }
    }

    boolean hasTotal() {
        // False for a zero or negative total; paintSlices divides by total.
        return total > (double)0.0F;
    }

    void paintPie(TextRenderer gfx) {
        seriesRef.layoutCell(pieCell, seriesView.getGroupIndex());
        if (seriesRef.model.isHighlighted()) {
            double ratio = total / seriesRef.ratio;
            // Shrinks the cell in proportion to this total against the layout's ratio: width 200
            // and ratio 0.5 give off = (200 - 100) / 2 = 50.
            int off = (int)(((double)pieCell.width - ratio * (double)pieCell.width) / (double)2.0F);
            pieCell.inflate(-off, -off);
        }

        paintSlices(gfx);
    }

    void drawSliceLabel(TextRenderer gfx, int index, ShapePolygon slice) {
        int x0 = slice.xpoints[0];
        int y0 = slice.ypoints[0];
        // The label is placed from the polygon's first point, which is the centre for closed
        // slices, and from its middle point on the arc.
        int xm = slice.xpoints[slice.npoints / 2];
        int ym = slice.ypoints[slice.npoints / 2];
        this.getPointItem(index).placeLabelRect(gfx, x0, y0, xm, ym);
    }

    final void paintSlices(TextRenderer gfx) {
        double angle = seriesRef.model.getLabelPosition() - 90;

        for(int i = 0; i < count; ++i) {
            double arc = (double)360.0F * (this.getPoint(i).magnitude() / total);
            ShapePolygon slice = sliceShapes[i];
            // The cell bounds are saved because buildSlice may shrink and shift pieCell for an
            // offset slice; restoring them lets every slice start from the same cell.
            int x = pieCell.x;
            int y = pieCell.y;
            int w = pieCell.width;
            int h = pieCell.height;
            buildSlice(slice, angle, arc, true);
            pieCell.setBounds(x, y, w, h);
            angle += arc;
            this.drawSliceLabel(gfx, i, slice);
        }

    }

    void buildSlice(ShapePolygon path, double startDeg, double arcDeg, boolean closePath) {
        short percent = seriesView.getLineWidth();
        if (percent != 0) {
            // Offset is half of percent of the width, with rounding: width 200 and percent 10 give
            // (2000 + 100) / 100 / 2 = 10, moved along the slice's middle angle st.
            int move = (pieCell.width * percent + pieCell.width / 2) / 100 / 2;
            pieCell.inflate(-move, -move);
            double st = startDeg + arcDeg / (double)2.0F;
            pieCell.offset((int)((double)move * Math.cos(st * Math.PI / (double)180.0F) + (double)0.5F), (int)((double)move * Math.sin(st * Math.PI / (double)180.0F) + (double)0.5F));
        }

        // Radius and centre come from the width alone, so the cell is treated as square.
        int radius = pieCell.width / 2;
        int cx = pieCell.x + radius;
        int cy = pieCell.y + radius;
        path.npoints = 0;
        if (closePath) {
            path.addPoint(cx, cy);
        }

        // angular step in degrees between arc points, smaller for larger pies
        int stride = 12 - radius / 10;
        // Clamped to 3 to 12 degrees: radius 50 gives 7, radius 150 gives 3, radius 0 gives 12.
        stride = Math.max(3, Math.min(12, stride));
        int step = 0;

        while (true) {
            // Math.min puts the last point exactly at the arc's end: an arc of 20 with stride 7
            // adds points at 0, 7, 14 and 20 degrees past the start.
            double a = startDeg + Math.min(step, arcDeg);
            path.addPoint((int)((double)cx + (double)radius * Math.cos(a * Math.PI / (double)180.0F) + (double)0.5F), (int)((double)cy + (double)radius * Math.sin(a * Math.PI / (double)180.0F) + (double)0.5F));
            if (step >= arcDeg) {
                return;
            }
            step += stride;
        }

    }
}
