/*
 * Holds a chart's selection: a pending Paintable chosen during hit-testing, the committed current
 * one, and pointBuffer, the region its points covered when last painted. Hit-testing sets the
 * origin with setOrigin and then offers a candidate through setPendingSeries. commitSeries moves
 * the pending choice to current, redraws the area the old selection covered, and tells listeners.
 * Drawing goes through the context's peer graphics, and only when they can be acquired.
 */
package chart;

import app.control.ContainerControl;
import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;
import app.model.CellBase;
import java.util.Vector;

/**
 * Tracks the series currently selected in a chart together with the region
 * covered by its points, and notifies listeners when the selection changes.
 */
public class DrawState extends CellBase {
    private ChartContext chartModel;
    private ContainerControl control;
    private Vector listeners;
    private CheckControl checkControl;
    private Paintable currentSeries;
    private Paintable pendingSeries;
    private Object lastSeriesKey;
    private Region pointBuffer;
    private boolean dirty;
    int originX;
    int originY;

    /**
     * hitTest returns the entry at the index of the first pointBuffer rectangle that contains the
     * point.
     */
    private static final short[] SERIES_ORDER = {8, (short)1, (short)2, (short)7, (short)3, (short)6, (short)5, (short)4};

    DrawState(ChartContext context, ContainerControl control) {
        chartModel = context;
        this.control = control;
        listeners = new Vector();
        pointBuffer = new Region();
        checkControl = new CheckControl(this);
    }

    /** Registers a listener that is notified when the selected series changes. */
    public final void addListener(DrawListener listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(DrawListener listener) {
        listeners.removeElement(listener);
    }

    /** Marks the state as dirty; {@link #commitSeries} is skipped until the next {@link #setOrigin}. */
    public final void markDirty() {
        dirty = true;
    }

    final void commitSeries() {
        // Commits only when no commit has happened since the last setOrigin and the pending model
        // differs from the committed one. Setting dirty keeps it to one commit per origin.
        // pendingSeries is dereferenced here, so it must be non-null.
        if (!(dirty || lastSeriesKey == pendingSeries.getModel())) {
            dirty = true;
            currentSeries = pendingSeries;
            lastSeriesKey = pendingSeries.getModel();
            Region existing = chartModel.getSeriesCollection().getPoints();
            // The old buffer is copied into the layout's point region, and the new selection is
            // painted into the buffer. Excluding the new area leaves only the places the old
            // selection covered but the new one does not, and only those are redrawn.
            existing.copyFrom(pointBuffer);
            pointBuffer.reset();
            currentSeries.paint(pointBuffer);
            existing.exclude(pointBuffer);
            publishRegion(existing);
            notifyListeners();
        }
        // The pending choice is cleared whether or not a commit happened.
        pendingSeries = null;
    }

    public final void resetSeries() {
        // The old area is drawn before the buffer is emptied, so the previous selection's marks
        // are removed from the screen.
        publishRegion(pointBuffer);
        pointBuffer.reset();
        lastSeriesKey = null;
        pendingSeries = null;
        currentSeries = null;
    }

    final void paintSeries(TextRenderer gfx, Box bounds) {
        if (gfx != null && currentSeries != null) {
            if (currentSeries.isVisible()) {
                pointBuffer.reset();
                currentSeries.paint(pointBuffer);
                gfx.drawSceneRegion(pointBuffer, bounds.x, bounds.y, bounds.width, bounds.height);
            } else {
                // A current series that is no longer visible drops the whole selection instead of
                // painting.
                resetSeries();
            }
        }
    }

    private void notifyListeners() {
        if (listeners.size() > 0) {
            int remaining = listeners.size();

            // listeners are notified from the last registered to the first
            while (remaining-- > 0) {
                ((DrawListener) listeners.elementAt(remaining)).onChange(checkControl);
            }
        }
    }

    final Paintable getCurrentSeries() {
        return currentSeries;
    }

    final short getCurrentKind() {
        return pendingSeries == null ? 0 : pendingSeries.getType();
    }

    public final Object getSeriesKey() {
        return currentSeries == null ? null : currentSeries.getModel();
    }

    public final short getSeriesType() {
        return currentSeries == null ? 0 : currentSeries.getType();
    }

    public final ContainerControl getSeriesSpec() {
        return control;
    }

    final short hitTest(int x, int y) {
        short seriesType = getSeriesType();
        if (seriesType == (short)2 || seriesType == (short)3) {
            // Only types 2 and 3 test their point rectangles; every other type, and a miss,
            // returns 0.
            int totalPoints = pointBuffer.getSize();

            for (short i = 0; i < totalPoints; ++i) {
                if (pointBuffer.getRect(i).contains(x, y)) {
                    return SERIES_ORDER[i];
                }
            }
        }

        return 0;
    }

    final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        // Clearing dirty allows the next commitSeries to take effect.
        dirty = false;
    }

    private void publishRegion(Region region) {
        // Empty regions and unavailable graphics are skipped; graphics are released right after
        // drawing.
        if (region.getSize() != 0 && chartModel.acquireHit()) {
            chartModel.hitRef.drawScene(region);
            chartModel.release();
        }
    }

    private final void setCurrent(Paintable current) {
        currentSeries = current;
    }

    /**
     * Unlike commitSeries, this leaves lastSeriesKey unchanged and does not notify listeners;
     * series must be non-null because it is painted at once.
     */
    final void setCurrentSeries(Paintable series) {
        setCurrent(series);
        pointBuffer.reset();
        currentSeries.paint(pointBuffer);
        publishRegion(pointBuffer);
    }

    final void setPendingSeries(Paintable series) {
        pendingSeries = series;
    }
}
