package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;
import app.model.DoubleList;
import app.model.NodeArray;
import chart.Utils;

/**
 * The class is used for the bars of a single series and is laid out inside
 * a parent BarGroup object.
 */
class ClusteredBarLayout extends AbstractSeries {

    /**
     * The owning bar group.
     */
    private BarGroup barGroup;

    /**
     * Bar bounds, one box per point.
     */
    private NodeArray boxes;

    /**
     * Creates the layout for a series of the given bar group.
     */
    ClusteredBarLayout(final BarGroup owner) {
        super(owner.owner);
        this.barGroup = owner;
        boxes = new NodeArray();
    }

    /**
     * Draws the bars; without a renderer the bar at the state location is
     * hit-tested instead.
     */
    final void drawOrHit(
            final TextRenderer rc,
            final DrawState s) {
        final boolean highlighted = seriesView.isHighlighted();
        int m = 0;

        // Without a renderer this is a hit test: the first box containing s.x, s.y is drawn and
        // the loop stops.
        while (m < this.count) {
            final Box b = this.getBox(m);
            if (rc == null) {
                if (b.containsPoint(s.originX, s.originY)) {
                    assignPoint(s, getPointItem(m));
                    return;
                }
            } else {

                final DataLabel2 l = getPoint(m);

                context.drawPointLabel(rc, l);

                // show only bar boxes when highlighted.
                if (highlighted) {
                    rc.setDefaultLine();
                    rc.drawBox(b.x, b.y, b.width, b.height);
                } else {
                    rc.setLineStyleFrom(l.style.lineStyle);
                    context.fillRect(rc, b);

                }
            }
            m++;
        }
    }

    /**
     * Gets the clustered bars number.
     */
    private int countBarsInGroup() 
    {
        // Includes this series, so the count is at least 1 when this series is a bar kind.
        int i = 0;
        int m = barGroup.model.count;
        while (m-- > 0) 
        {
            final Series other = barGroup.model.getOrCreateSeries(m);
            if ((other.index == seriesView.index) && (other.isBarKind())) 
            {
                i++;
            }
        }
        return i;
    }

    /**
     * Counts the bar series placed before this one in the same group.
     */
    private int countPriorBars() {
        // Only series earlier in the list count, which gives this bar's slot inside the cluster.
        int i = 0;
        int m = seriesView.getGroupIndex();
        while (m-- > 0) {
            final Series other = barGroup.model.getSeriesValues(m);
            if ((other.index == seriesView.index) && (other.isBarKind())) {
                i++;
            }
        }
        return i;
    }

    final Box getBox(final int m) {
        // Returns null for an index past the boxes.
        return (Box) ((m < boxes.count) ? boxes.items[m] : null);
    }


    final public void paint(final Region rgn) {
        ChartLayout.plotCenters(rgn, boxes);
    }

    final short getKindId() {
        return 0;
    }

    final void bindData(final Series fe) {
        super.bindData(fe);
        // Keeps exactly one box per bound point.
        setItemCount(boxes, count);
    }

    final boolean hasTotal() {
        return true;
    }

    final void paintPie(TextRenderer rc) 
    {

        final CellWriterBase valueRenderer = barGroup.getValueRenderer(seriesView);
        final CellWriterBase categoryRenderer = barGroup.getCategoryRenderer(seriesView);
        final boolean highlighted = seriesView.isHighlighted();
        double k;
        double m;
        double n;

        final boolean vertical = barGroup.isVertical();
        final boolean reversed = valueRenderer.series.isCustomized();

        final int barCount = this.countBarsInGroup();
        final int priorBars = this.countPriorBars();

        // Gap and overlap are percentages, turned into fractions of one bar width.
        final double gap = (seriesView.chart.getLabelRotation() / 100.0);

        final double overlap = -(seriesView.chart.getAxisType() / 100.0);
        final double overlapTotal = ((barCount - 1) * overlap);

        for (int i = 0; i < this.count; ++i) 
        {
            final int index = getPointValue(i);
            final int origin = valueRenderer.indexToCoord(index);
            final int extent = valueRenderer.segmentLength(index);
            // Example: extent 120, two bars, overlap 0 and gap 1 give u 40. Offsets are 20 for the
            // first bar and 60 for the second.
            final double u = (extent / (barCount + overlapTotal + gap));

            // offset of the bar inside its category.
            final int offset;
            offset = (int) ((extent - (u * (barCount + overlapTotal))) / 2.0 + priorBars * (u + (u * overlap)));

            // make the bar width always correct.
            final int width = (int) ((u >= 0.0) ? Utils.roundUp(u) : Utils.roundDown(u));

            // k and m are the pixel positions of the pair's two values.
            final DoubleList pair = context.selectPen(seriesView, index, true);
            k = categoryRenderer.valueToPixel(pair.get(0));
            m = categoryRenderer.valueToPixel(pair.get(1));

            // Assign axis coordinates.
            final Box box = this.getBox(i);

            if (vertical) {
                // Vertical bars.
                box.x = (reversed ? origin - offset - width : origin + offset);
                box.y = (int) Math.min(k, m);
                box.width = width;
                n = Math.abs((m - k));
                box.height = (int) n;

                // a highlighted bar collapses to a 1-pixel line.
                if (highlighted) {
                    box.x += box.width / 2;
                    box.width = 1;
                }

                this.getPointItem(i).placeLabel(rc, box, m > k);
            } else {
                // Horizontal bars.
                box.x = (int) Math.min(k, m);
                box.y = (reversed ? origin + offset : origin - offset - width);
                n = Math.abs((m - k));
                box.width = (int) n;
                box.height = width;

                // The same 1-pixel collapse as for vertical bars, centred in the bar height.
                if (highlighted) {
                    box.y += box.height / 2;
                    box.height = 1;
                }
                this.getPointItem(i).placeLabel(rc, box, m < k);
            }
        }
    }
}
