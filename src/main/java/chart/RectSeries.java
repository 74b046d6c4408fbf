/*
 * Holds the rectangles of one selectable chart element, whose type is set by the constructor.
 * paintGroup sets the line and fill styles from the attached SeriesView and fills each box; with
 * null graphics it instead makes itself the pending selection when a box contains the draw state's
 * origin. attachView replaces the view and empties the list.
 */
package chart;

import app.draw.Box;
import app.draw.ColorStyle;
import app.draw.Region;
import app.draw.TextRenderer;
import app.model.NodeArray;

class RectSeries extends NodeArray implements Paintable {
    private SeriesView seriesView;
    private ChartLayout owner;
    private short type;

    RectSeries(ChartLayout parent, short type) {
        owner = parent;
        this.type = type;
    }

    final void addPoint(int x, int y, int w, int h) {
        add(new Box(x, y, w, h));
    }

    final void paintGroup(TextRenderer gfx, DrawState drawState) {
        ShapeStyle style;
        ColorStyle lineStyle;
        if (gfx != null) {
            // seriesView is dereferenced here, so attachView must have been called before drawing.
            style = seriesView;
            gfx.setLineStyleFrom(style.lineStyle);
            lineStyle = style.fillStyle;
            int myType;
            if (lineStyle.isAuto()) {
                // Automatic fill picks 1 for type 15 and 0 for any other type; otherwise the
                // style's own fill colour is used.
                myType = type == (short)15 ? 1 : 0;
            } else {
                myType = lineStyle.getFillColor();
            }

            gfx.setShapeStyle(lineStyle.getStyle(), myType, lineStyle.getPatternColor());
        }

        for(int i = 0; i < count; ++i) {
            Box selectable = pointAt(i);
            if (gfx == null) {
                if (selectable.containsPoint(drawState.originX, drawState.originY)) {
                    drawState.setPendingSeries(this);
                    return;
                }
            } else {
                owner.fillRect(gfx, selectable);
            }
        }

    }

    private final Box pointAt(int index) {
        return (Box)(index < count ? items[index] : null);
    }

    public final Object getModel() {
        return seriesView;
    }

    public final void paint(Region points) {
        // Adds each box's corners to the region, last box first.
        for(int i = count; i-- > 0; ChartLayout.plotRectCorners(points, pointAt(i))) {
            ;
        }

    }

    public final short getType() {
        return type;
    }

    final void attachView(SeriesView view) {
        seriesView = view;
        // Switching views empties the rectangle list; boxes must be added again with addPoint.
        resize(0, false);
    }

    public final boolean isVisible() {
        // Shown while the series set has up/down bars.
        return owner.seriesSet.isStacked();
    }
}
