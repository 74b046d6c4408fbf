/*
 * Connects a Chart model to its ChartLayout and DrawState inside a sheet component. The
 * constructor registers this object as the chart's axis listener and destroy removes it; every
 * chart event it receives is passed to the layout's onChange. Painting hands the renderer and the
 * shared DrawState to the layout. After each update, an action of 1 commits the draw state's
 * pending selection. hitRef holds peer graphics only between acquireHit and release.
 */
package chart;

import app.control.ContainerControl;
import app.draw.Palette;
import app.draw.TextRenderer;
import app.grid.SheetComponent;

/** Hosts a chart's layout and draw state and forwards the chart's events to the layout. */
public class ChartContext extends SheetComponent implements AxisListener {
    /**
     * The layout owns the Chart, so getModel and getChartData both read through it.
     */
    private ChartLayout seriesCollection;
    private DrawState drawState;
    private boolean enabled;
    private boolean visibleFlag;
    /**
     * Read by update: 1 commits the pending selection. It is reset to 0 after every prepare.
     */
    short action = 0;
    /**
     * Guards update against re-entry.
     */
    private boolean busy;
    TextRenderer hitRef;

    public ChartContext(Chart model, ContainerControl ctl) {
        super(model, ctl.getTextControl());
        seriesCollection = new ChartLayout(model, this);
        drawState = new DrawState(this, ctl);
        // Registration comes last, once the layout and draw state both exist, so forwarded events
        // always find a layout.
        model.addListener((AxisListener)this);
        visibleFlag = true;
        enabled = true;
    }

    public final void elementsChanged(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void elementsResized(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void elementsAdded(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void destroy() {
        Chart chart = getModel();
        if (chart != null) {
            // Removing the listener is bracketed by beginUpdate and endUpdate; the finally block
            // makes sure endUpdate runs even if removal throws.
            beginUpdate();

            try {
                chart.removeListener((AxisListener)this);
            } finally {
                endUpdate();
            }
        }

        super.destroy();
    }

    final void release() {
        release(hitRef);
        // Clearing hitRef means acquireHit must be called again before DrawState draws through it.
        hitRef = null;
    }

    public final Chart getModel() {
        return seriesCollection.chart;
    }

    public final ChartDataSource getChartData() {
        return seriesCollection.getModel2();
    }

    public final ChartLayout getSeriesCollection() {
        return seriesCollection;
    }

    public final Palette createStyle() {
        Chart model = getModel();
        return model.getPaletteFromSource();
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
     * The layout takes the component's bounds before relayout.
     */
    public final void onLayoutChanged() {
        super.onLayoutChanged();
        getCellBounds(seriesCollection);
        seriesCollection.reset6();
    }

    public final void elementsLaidOut(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void refreshed() {
    }

    public final void paintBorder(TextRenderer gfx, int x, int y, int width, int height) {
        // The x, y, width and height arguments are ignored; the layout draws with its own bounds
        // and the shared draw state.
        seriesCollection.draw(gfx, drawState);
    }

    public final void elementsScaled(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void rangeChanged(ChartEvent event, int adjustX, int adjustY) {
        seriesCollection.onChange(event);
    }

    public final void seriesChanged(ChartEvent event, int type) {
        seriesCollection.onChange(event);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Disabling drops the selection through resetSeries, which also redraws the region the
            // old selection covered.
            drawState.resetSeries();
        }

    }

    public final void setVisibleFlag(boolean visible) {
        visibleFlag = visible;
    }

    public final void setSeriesType(int seriesType) {
        // An unchanged value does nothing; otherwise the layout is reset and the component laid
        // out again.
        if (seriesCollection.getPercent() != seriesType) {
            seriesCollection.setPercent(seriesType);
            seriesCollection.reset6();
            relayout();
        }
    }

    final boolean acquireHit() {
        // Returns true only when peer graphics are available; callers must pair a true result with
        // release.
        hitRef = getPeerGraphics();
        return hitRef != null;
    }

    public final void elementsMoved(ChartEvent event) {
        seriesCollection.onChange(event);
    }

    public final void update() {
        if (!busy) {
            busy = true;

            try {
                super.update();
                switch (action) {
                    case 0:
                    default:
                        break;
                    case 1:
                        drawState.commitSeries();
                }
            } finally {
                // If super.update throws, commitSeries is skipped, but the finally still clears
                // busy and action, so a commit request is consumed only once.
                busy = false;
                action = 0;
            }

        }
    }
}
