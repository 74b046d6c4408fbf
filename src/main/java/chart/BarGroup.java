/*
 * Lays out a group of plot entries and drives drawing and hit-testing through them. Group indexes
 * 0 and 1 share the first entry, and each later index gets its own entry. refreshChildren creates
 * and binds the entries. layoutBoxes then splits the group rectangle among them by each entry's
 * level and hands every entry the combined axis extents. The draw paths reach series drawing only
 * when every entry reports space.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;
import app.model.NodeArray;

/**
 * Plot group laying out grouped bar series through axis entries.
 */
abstract class BarGroup extends ChartNodeBase {

        /**
         * The axis entries of the group.
         */
        private NodeArray boxes;
        /**
         * Together with the next two fields, these are the combined axis extents. layoutBoxes
         * resets them, updateExtent widens them one renderer at a time, and layoutBoxes pushes
         * them to every entry.
         */
        private int maxEnd;
        private int minStart;
        private int maxSpacing;

        /**
         * Creates a new chart group with a given parent.
         */
        BarGroup(final ChartLayout owner) {
                super(owner);
                this.boxes = new NodeArray();
        }

        /**
         * Contributes to the chart bounds.
         */
        final void collectBounds(final Box b) {
                super.collectBounds(b);
                int m = this.boxes.count;
                while (m-- > 0) {
                        this.getEntry(m).attachTo(b);
                }
        }

        final void updateExtent(final CellWriterBase renderer) {
                if (this.isVertical()) {
                        // Vertical groups track the x ends of the axis line, horizontal groups the y ends.
                        maxEnd = Math.max(maxEnd, renderer.bounds.x1);
                        minStart = Math.min(minStart, renderer.bounds.x2);
                } else {
                        maxEnd = Math.max(maxEnd, renderer.bounds.y1);
                        minStart = Math.min(minStart, renderer.bounds.y2);
                }
                maxSpacing = Math.max(maxSpacing, renderer.spacing);
        }

        final void drawOrHitTest(final TextRenderer rc,final DrawState s) {
                this.updateIfDirty(rc);
                if (this.hasVisibleArea()) {
                        if (rc == null) {
                                drawOrHit(rc, s, model.shapeStyle);
                        }
                        // Every entry is laid out before applyToVisible, and every entry is
                        // rendered after it. So no entry renders before all are laid out.
                        if (this.allChildrenReady()) {
                                final int n = boxes.count;
                                for (int m = 0; m < n; m++) {
                                        getEntry(m).layoutAll(rc, s);
                                }
                                applyToVisible(rc, s);
                                for (int m = 0; m < n; m++) {
                                        getEntry(m).renderAll(rc, s);
                                }
                                applyToChildren(rc, s);
                                notifyChange(rc, s);
                        }
                }
        }

        /**
         * Returns null for any index at or past the entry count rather than throwing.
         */
        private final PlotLayout getEntry(final int i) {
                return (PlotLayout) ((boxes.count > i) ? boxes.items[i] : null);
        }

        /**
         * Group indexes 0 and 1 both use the first entry's primary axis. An index k of 2 or more
         * uses entry k-1, matching how refreshChildren binds entry i to name i+1 for i above 0.
         */
        final CellWriterBase getValueRenderer(final Series series) {
                switch (series.index) {
                case 0:
                        ;
                case 1:
                        {
                                return getEntry(0).primaryAxis;
                        }
                default:
                        {
                                return getEntry(series.index - 1).primaryAxis;
                        }
                }
        }

        /**
         * Index 0 takes the first entry's secondary axis and index 1 its third axis. Index 3, for
         * example, maps to entry 2's secondary axis.
         */
        final CellWriterBase getCategoryRenderer(final Series series) {
                switch (series.index) {
                case 0:
                        {
                                return getEntry(0).secondaryAxis;
                        }
                case 1:
                        {
                                return getEntry(0).thirdAxis;
                        }
                default:
                        {
                                return getEntry(series.index - 1).secondaryAxis;
                        }
                }
        }

        /**
         * Refreshes the frame children series.
         */
        void refreshChildren() {
                super.refreshChildren();
                int n = this.model.nameCount();
                // The first two names share entry 0. With 4 names there are 3 entries, bound below
                // to names 0, 2 and 3.
                final int entryCount = (n <= 1) ? n : (n - 1);
                int m = this.boxes.count;
                if (m != entryCount) {
                        boxes.resize(entryCount, true);
                        while (m < entryCount) {
                                boxes.items[m++] = new PlotLayout(this);
                        }
                }
                // The third axis of entry 0 carries group index 1, so it is enabled only when a
                // second name exists.
                this.getEntry(0).setThirdAxisEnabled(n > 1);
                for (int i = 0; i < entryCount; i++) {
                        this.getEntry(i).bindModel(model.getName(i != 0 ? (1 + i) : 0));
                }
        }

        private final boolean allChildrenReady() {
                final int n = boxes.count;
                for (int m = 0; m < n; m++) {
                        if (!this.getEntry(m).hasSpace()) {
                                return false;
                        }
                }
                return true;
        }

        final boolean isVertical() {
                return this.model.isSupported();
        }

        final void draw(final TextRenderer rc) {
                this.refreshChildren();
                this.layoutBoxes(rc);
                if (allChildrenReady()) {
                        this.applyToVisibleOne(rc);

                        // lay out bars.
                        final int n = this.boxes.count;
                        for (int m = 0; m < n; m++) {
                                this.getEntry(m).drawSeries(rc);
                        }
                }
        }

        /**
         * Splits the group area among the axis entries.
         */
        private final void layoutBoxes(final TextRenderer rc) {
                // This is the divisor for each entry's share and must be nonzero, or the integer
                // divisions below throw.
                final int points = this.model.maxLabelCount();
                int m = this.boxes.count;

                boolean b;
                int total;

                b = this.isVertical();

                // Starts the extents as an empty range, with the near edge as the largest end and
                // the far edge as the smallest start.
                maxEnd = (b) ? this.x : this.y;
                minStart = (b) ? (this.x + this.width) : (this.y + this.height);

                maxSpacing = -1;

                total = (b) ? this.y : this.x;

                for (int i = 0; i < m; i++) {
                        final PlotLayout entry;
                        final short level;
                        final int v;

                        entry = getEntry(i);
                        level = ((LevelFormat) entry.secondaryAxis.plot).level;

                        if (b) {
                                // Rounds the share to the nearest pixel. Level 1 of 3 points in a
                                // 300-pixel height gives (300 + 1) / 3 = 100.
                                v = (level * this.height + points / 2) / points;
                                entry.setBounds(this.x, total, this.width, v);
                        } else {
                                v = (level * this.width + points / 2) / points;
                                entry.setBounds(total, this.y, v, this.height);
                        }
                        total += v;

                        entry.arrange(rc);
                }

                // update the corresponding axis.
                for (int i = 0; i < m; i++) {
                        final PlotLayout entry;
                        entry = getEntry(i);
                        // This runs only after every entry is arranged, so each entry receives the
                        // same combined maxEnd, minStart and maxSpacing.
                        entry.setBounds(maxEnd, minStart, maxSpacing);
                }
        }
}
