/*
 * Keeps one PointRenderer per bound point of a Series and helps DrawState decide what becomes the
 * pending selection. bindData grows the renderer array to the series' visible count and attaches
 * point labels to it. assignSeries and assignPoint compare the state's current selection key with
 * this series and its point labels to choose what setPendingSeries receives. Subclasses supply
 * painting, hit-testing, the kind id and the total check.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;
import app.model.NodeArray;

/**
 * Base class for a series painted by a {@link ChartLayout}. Holds one
 * {@link PointRenderer} per point and binds to a {@link Series} definition.
 */
abstract class AbstractSeries extends NodeArray implements Paintable {
    Series seriesView;
    ChartLayout context;

    AbstractSeries(ChartLayout context) {
        this.context = context;
    }

    void layoutPoints(Box origin) {
        // Walks the points from last to first and lets each one widen origin with its bounds; the
        // loop body is empty because that work sits in the update clause.
        for(int i = count; i-- > 0; getPointItem(i).contributeBounds(origin)) {
            ;
        }

    }

    final void assignSeries(DrawState state) {
        boolean hit = false;
        Object key = state.getSeriesKey();
        // The plot area's shape for this series becomes pending only when the selection key is
        // neither the series group nor any point's format settings; on a match the pending series
        // is left unchanged.
        if (key != seriesView.group) {
            for(int i = 0; i < count; ++i) {
                if (key == getPoint(i).formatSettings) {
                    hit = true;
                    break;
                }
            }
        } else {
            hit = true;
        }

        if (!hit) {
            state.setPendingSeries((Paintable)context.getPlotArea().getShapeFor(this));
        }

    }

    final void assignPoint(DrawState state, PointRenderer pointRenderer) {
        boolean hit = false;
        Object key = state.getSeriesKey();
        // When the current key is this series view or one of its point labels, the given point
        // renderer becomes pending; any other key makes the whole series pending.
        if (key != seriesView) {
            for(int i = 0; i < count; ++i) {
                if (key == getPoint(i)) {
                    hit = true;
                    break;
                }
            }
        } else {
            hit = true;
        }

        if (hit) {
            state.setPendingSeries((Paintable)pointRenderer);
        } else {
            state.setPendingSeries((Paintable)this);
        }

    }

    final int countVisible() {
        int total = 0;

        for(int i = count; i-- > 0; ) {
            PointRenderer renderer = getPointItem(i);
            if (renderer.dataLabel != null) {
                ++total;
            }
        }

        return total;
    }

    final DataLabel2 getPoint(int index) {
        return getPointItem(index).label;
    }

    final int getPointValue(int index) {
        return getPoint(index).getIndex();
    }

    final PointRenderer getPointItem(int index) {
        // Indexes at or past count give null instead of an array error, which bindData relies on
        // when counts disagree.
        return (PointRenderer)(index < count ? items[index] : null);
    }

    final PointRenderer findItemByKey(int key) {
        for(int i = 0; i < count; ++i) {
            PointRenderer item = getPointItem(i);
            // Linear search that returns the first renderer whose label index equals key, or null
            // if none does.
            if (item.label.getIndex() == key) {
                return item;
            }
        }

        return null;
    }

    public Object getModel() {
        return seriesView;
    }

    public abstract void paint(Region region);

    public short getType() {
        return (short)8;
    }

    abstract short getKindId();

    void bindData(Series series) {
        seriesView = series;
        int len = series.countVisible();
        int c = count;
        // Existing renderers are reused; only the slots from the old count up to len get new
        // PointRenderers, and shrinking creates nothing.
        if (c != len) {
            resize(len, true);

            for(int j = c; j < len; j++) {
                items[j] = new PointRenderer(this);
            }
        }

        int end;
        int j;
        // series.countVisible() must equal the number of points passing allValuesPresent, or
        // getPointItem returns null past count.
        if (series.isStacked()) {
            // only the points accepted by the series are bound, packed from the start
            int next = 0;

            for(j = 0, end = series.count; j < end; ++j) {
                DataLabel2 label = series.getPoint(j);
                if (label.allValuesPresent()) {
                    getPointItem(next++).setLabel(label);
                }
            }
        } else {
            j = 0;

            // Unstacked series bind renderer j to series point j for every renderer, in order. In
            // the stacked branch above, with five points where point 2 fails allValuesPresent,
            // renderers 0 to 3 get points 0, 1, 3 and 4.
            for(end = count; j < end; getPointItem(j).setLabel(series.getPoint(j++))) {
                ;
            }
        }

    }

    final void setItemCount(NodeArray items, int count) {
        int old = items.count;
        if (old != count) {
            // Same grow pattern for a list of Boxes: new Boxes fill only the slots added past the
            // old count.
            items.resize(count, true);

            for(int i = old; i < count; items.items[i++] = new Box()) {
                ;
            }
        }

    }

    abstract boolean hasTotal();

    public boolean isVisible() {
        return true;
    }

    abstract void paintPie(TextRenderer gfx);

    abstract void drawOrHit(TextRenderer gfx, DrawState state);
}
