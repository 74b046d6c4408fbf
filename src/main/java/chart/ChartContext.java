package chart;

import app.control.ContainerControl;
import app.draw.Palette;
import app.draw.TextRenderer;
import app.grid.SheetComponent;

/** Hosts a chart's layout and draw state and forwards the chart's events to the layout. */
public class ChartContext extends SheetComponent implements AxisListener {
    private ChartLayout seriesCollection;
    private DrawState drawState;
    private boolean enabled;
    private boolean visibleFlag;
    /**
     * Read by onPrepare: 1 commits the pending selection. It is reset to 0 after every prepare.
     */
    short action = 0;
    /**
     * Guards onPrepare against re-entry.
     */
    private boolean busy;
    TextRenderer hitRef;

    public ChartContext(Chart model, ContainerControl ctl) {
        super(model, ctl.getWidget());
        seriesCollection = new ChartLayout(model, this);
        drawState = new DrawState(this, ctl);
        model.addListener((AxisListener)this);
        visibleFlag = true;
        enabled = true;
    }

    public final void onTick(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void onRange(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void onTitle(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    /**
     * The listener is removed between drainFormat and endPeerFormat. endPeerFormat runs even if
     * removal throws, and super.destroy runs last.
     */
    public final void destroy() {
        Chart chart = getModel();
        if (chart != null) {
            drainFormat();

            try {
                chart.removeListener((AxisListener)this);
            } finally {
                endPeerFormat();
            }
        }

        super.destroy();
    }

    /**
     * Clears hitRef, so the next use needs a fresh acquireHit.
     */
    final void release() {
        release(hitRef);
        hitRef = null;
    }

    public final Chart getModel() {
        return seriesCollection.model;
    }

    public final ChartDataSource getChartData() {
        return seriesCollection.getDataSource();
    }

    public final ChartLayout getSeriesCollection() {
        return seriesCollection;
    }

    public final Palette createStyle() {
        Chart model = getModel();
        return model.setPalette();
    }

    public final DrawState getDrawState() {
        return drawState;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isVisibleFlag() {
        return visibleFlag;
    }

    /**
     * The layout itself is passed as the event before relayout.
     */
    public final void onLayoutChanged() {
        super.onLayoutChanged();
        onTick(seriesCollection);
        seriesCollection.relayout();
    }

    public final void onLabel(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void onIdle() {
    }

    /**
     * The bounds are ignored; the whole layout is drawn.
     */
    public final void paintBorder(TextRenderer gfx, int x, int y, int width, int height) {
        seriesCollection.drawAll(gfx, drawState);
    }

    public final void onScale(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void onResize(ChartEvent event, int adjustX, int adjustY) {
        seriesCollection.onChange(event);
    }

    public final void onMove(ChartEvent event, int type) {
        seriesCollection.onChange(event);
    }

    /**
     * Disabling drops the selection and repaints its area.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            drawState.resetSeries();
        }

    }

    public final void setVisibleFlag(boolean visible) {
        visibleFlag = visible;
    }

    /**
     * Relayout and refresh run only when the stored value changes.
     */
    public final void setSeriesType(int seriesType) {
        if (seriesCollection.getPercent() != seriesType) {
            seriesCollection.setPercent(seriesType);
            seriesCollection.relayout();
            refreshLayout();
        }
    }

    /**
     * Returns false when no peer graphics are available. A true result must be paired with
     * release.
     */
    final boolean acquireHit() {
        hitRef = getPeerGraphics();
        return hitRef != null;
    }

    public final void onFormat(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    /**
     * Nested calls are ignored. action is reset even if the commit throws.
     */
    public final void onPrepare() {
        if (!busy) {
            busy = true;

            try {
                super.onPrepare();
                switch (action) {
                    case 0:
                    default:
                        break;
                    case 1:
                        drawState.commitSeries();
                }
            } finally {
                busy = false;
                action = 0;
            }

        }
    }
}
