package chart;

import app.model.Cell;
import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.DoubleList;
import app.model.FormulaTokenizer;
import app.model.NodeArray;
import com.mirafen.CellException;

/**
 * A chart data series holding the data points of one series.
 */
public class Series extends NodeArray implements java.io.Serializable {

        /**
         * The index of the group the series is assigned to.
         */
        int index;
        /**
         * The series set the series belongs to.
         */
        ChartSeriesSet chart;

        /**
         * Shape style assigned to the series.
         */
        public ShapeStyle format;

        /**
         * Line width of the series, clamped to 0..80.
         */
            private short styleIndex;

        public MarkerStyle labels;

        /**
         * Chart kind used to render the series.
         */
            private short kind;

        /**
         * Position of the series in the data source.
         */
            private int position;

        /**
         * Specifies whether the series is highlighted.
         */
            private boolean highlighted;

        /**
         * Series value reference taken from the data source.
         */
        private Cell cell;

        public ChartLabel group;

        /**
         * The group index starts at 0; the position is the series number in the data source.
         */
        Series(final ChartSeriesSet chart,final int no) {
                this.chart = chart;
                this.position = no;
                group = new ChartLabel(this);
                labels = new MarkerStyle();
                format = new ShapeStyle();
        }

        /**
         * Used to determine whether the series may contain a kind type.
         */
        final public boolean isValidKind(final short kind) {
                // Kinds are accepted only under chart type 5, and then only 0 to 3. Under any
                // other chart type every kind is rejected, so setKind leaves the kind unchanged.
                return getChart().getChartType() == 5
                                && (kind == 0 || kind == 1
                                                || kind == 2 || kind == 3);
        }

        /**
         * Returns a copy of this object.
         */
        public final CellBase evaluate(final DateTimeVariant tv) throws CellException {
                // The context must be a SeriesContext. The new series is created with position 0,
                // and copy then overwrites the position with this one's.
                final Series s = new Series(((SeriesContext) tv).chart.plotAreaModel, 0);
                s.copy(this, tv);
                return s;
        }

        /**
         * Invoked to copy the values from other series.
         */
        public final void copy(final CellBase cell,final DateTimeVariant tv)
                        throws CellException {
                final Series s = (Series) cell;
                ((SeriesContext) tv).series = this;
                super.copy(cell, tv);
                group.copy(s.group);
                format.copy(s.format);
                labels.copy(s.labels);
                index = s.index;
                position = s.position;
                styleIndex = s.styleIndex;
                kind = s.kind;
                highlighted = s.highlighted;
        }

        /**
         * Creates a new data point for this series.
         */
        public final DataLabel2 createLabel(final int i) {
                final DataLabel2 l = new DataLabel2(this, i);
                l.copy();
                return l;
        }

        /**
         * Sums the point magnitudes at a position over all series of the same
         * group.
         */
        private double sumSameKind(final int k) {
                // Includes this series itself. Used as the percent divisor, so a zero sum makes
                // the results infinite or NaN.
                double v = 0.0;
                int i = chart.count;
                while (i-- > 0) {
                        final Series es;
                        if (index == (es = chart.getOrCreateSeries(i)).index) {
                                v += es.getPoint(k).magnitude();
                        }
                }
                return v;
        }

        /**
         * Sums the point magnitudes of this series.
         */
        final double total() {
                int i = this.count;
                double v = 0.0;
                while (i-- > 0) {
                        v += getPoint(i).magnitude();
                }
                return v;
        }

        final Chart getChart() {
                return chart.book;
        }

        /**
        * Returns a point at a given position.
        */
        public final DataLabel2 getPoint(final int i) {
                // Reading past the end creates points, so this call can raise countPoints.
                if (i >= count) {
                        ensurePoints(i + 1);
                }
                return (DataLabel2) ((i < count) ? items[i] : null);
        }

        /**
         * Gets the number of points in this series.
         */
        final public int countPoints() {
                return count;
        }

        /**
         * The method is used to access a data source model.
         */
        final ChartDataSource getDataSource() {
                return getChart().getDataSource();
        }

        /**
         * Gets the position of this series within the series list of the set.
         */
        final public int getGroupIndex() {
                // Returns -1 when the series is not in the set's list.
                return chart.seriesList.indexOf(this);
        }

        final public String getName3() {
                return formatTo(new FormulaTokenizer()).toString();
        }

        /**
         * Computes the stacked base and top values of a point.
         */
        final void accumulate(final int k,final boolean deep,
                        final DoubleList list) {
                // a is the base and b the top of the stacked point. Only series earlier in the
                // list and in the same group add to both.
                double a = 0.0;

                double b = this.getPoint(k).firstValue();

                if (chart.hasSeries()) {

                        final int m = this.getGroupIndex();
                        for (int i = 0; i < m; i++) {
                                final Series fe;

                                if ((fe = chart.getSeriesValues(i)).index == this.index) {
                                        final double val = fe.getPoint(k).firstValue();

                                        // when requested, only same sign elements are
                                        // accounted.
                                        if (!deep || ((b > 0.0) && (val > 0.0))
                                                        || ((b < 0.0) && (val < 0.0))) {
                                                a += val;
                                                b += val;
                                        }
                                }
                        }

                        // stacked percent.
                        if (chart.isSmoothed()) {
                                // Example: magnitudes 2, 3 and 5 in the group give a sum of 10, so
                                // the third series goes from a=0.5 to b=1.0.
                                final double sum = sumSameKind(k);
                                if (sum != 0.0) {
                                        b /= sum;
                                        a /= sum;
                                }
                        }
                } else {
                        // Without series, the base is the axis total and the top is the point's
                        // own value.
                        a = ((LinearAxisScale) chart.getName(index).fillStyle).getValue();
                }

                list.setPair(a, b);
        }

        final public short getKind() {
                return kind;
        }

        /**
         * Counts the points that are shown.
         */
        final int countVisible() {

                // Stacked kinds count only points with every value present; other kinds count
                // every point.
                if (isStacked()) {

                        int m = 0;

                        int i = this.count;
                        while (i-- > 0) {
                                if (getPoint(i).allValuesPresent()) {
                                        m++;
                                }
                        }

                        return m;

                }
                return this.count;
        }

        /**
         * Gets the group index for the series.
         */
        final public int getGroup() {
                return index;
        }

        /**
         * Returns the line width of the series.
         */
        public final short getLineWidth() {
                return styleIndex;
        }

        /**
         * Returns the position of the series in the data source.
         */
        public final int getPosition() {
                return position;
        }

        /**
         * Restores the defaults, then updateKind also resets every point.
         */
        final void reset4() {
                this.styleIndex = 0;
                this.index = 0;
                this.highlighted = false;
                this.labels.applyIndex(position);
                this.format.reset(false);
                this.group.reset();

                updateKind();
        }

        /**
         * Sends notification that particular series content has been changed.
         */
        private final void notifyStyle() {
                getChart().notifyElementsSeries(48,
                                position);
        }

        /**
         * Sends notification that particular series kind has been changed.
         */
        private final void notifyKind() {
                getChart().notifyElementsSeries(
                                1536,
                                position);
        }

        /**
         * Returns true if the series is highlighted.
         */
        final public boolean isHighlighted() {
                return this.highlighted;
        }

            final public boolean isDefault() {
                return this.format.isBlank() && styleIndex == 0 && !highlighted
                                && labels.matchesIndex(position)
                                && group.position == 0;
        }

        /**
         * Identifies whether the element is rendered as a bar-series.
         */
            final public boolean isBarKind() {
                return (kind == 0 || kind == 4);
        }

        /**
        * Identifies whether the element is rendered as a line or marker series.
        */
            final public boolean isLineKind() {
                return kind == 1 || kind == 8;
        }

        /**
         * With no value reference the tokenizer is cleared. The same tokenizer is returned for
         * chaining.
         */
        final FormulaTokenizer formatTo(final FormulaTokenizer ft) {
                if (cell != null) {
                        cell.readFrom(ft, getChart().getFormat());
                } else {
                        ft.clearState();
                }
                return ft;
        }

        final public void setHighlighted(final boolean highlighted) {
                if (this.highlighted != highlighted) {
                        this.highlighted = highlighted;
                        notifyStyle();
                }
        }

        /**
         * Resizes the point list, creating the added points.
         */
        final public void ensurePoints(final int cap) {
                final int m = this.count;
                // Shrinks or grows the point list. Only the added slots receive new labels;
                // existing points are kept.
                if (m != cap) {
                        this.resize(cap, true);
                        for (int i = m; i < cap; i++) {
                                items[i] = createLabel(i);
                        }
                }
        }

        /**
         * Sets the line width, clamped to 0..80.
         */
        final public void setLineWidth(final short w) {
                // Example: -5 becomes 0, 120 becomes 80, and 40 is kept. A notification is sent
                // only when the stored width changes.
                final short styleIndex1 = (w >= 0) ? ((w <= 80) ? w : (short) 80) : (short) 0;
                if (this.styleIndex != styleIndex1) {
                        this.styleIndex = styleIndex1;
                        notifyStyle();
                }
        }

        /**
         * Sets the position of the series in the data source.
         */
        final void setPosition(final int position) {
                this.position = position;
        }

        final public void setKind(final short kind) {
                if (isValidKind(kind)) {
                        if (this.kind != kind) {
                                this.kind = kind;
                                notifyKind();
                        }
                }
        }

        /**
         * Assigns the group index of the series, growing the series set when
         * needed.
         */
        final public void setIndex(final int index) {
                if (this.index != index) {
                        // Grows the set so the index names a valid group, e.g. index 3 with two
                        // groups calls ensureSeries(4). Marks the chart dirty.
                        if (index >= chart.nameCount()) {
                                chart.setNameCount(1 + index);
                        }
                        this.index = index;
                        getChart().dirty = true;
                        notifyStyle();
                }
        }

        /**
         * Assigns the kind property of the series from the chart kind.
         */
        final void updateKind() {

                // make sure the chart kind is valid for the series.
                final short kind = getChart().getChartType();

                // Under chart type 5, kinds 0 to 3 are kept and any other kind falls back to 0.
                // Otherwise the series follows the chart type.
                if (kind == 5) {
                        if (this.kind != 0 && this.kind != 1
                                        && this.kind != 2
                                        && this.kind != 3) {
                                this.kind = 0;
                        }
                } else {
                        this.kind = kind;
                }

                int i = this.count;
                while (i-- > 0) {
                        // Every point is reset after the kind is settled.
                        getPoint(i).applyPrecision();
                }
        }

        /**
         * Resets the series points after the data source has been set.
         */
        final void resetFormat() {
                final ChartDataSource source = getChart().getDataSource();
                // Rebinds the value reference and matches the point count to the source before
                // reading each point's values.
                this.cell = (source.getSeriesValue(position));

                this.ensurePoints(source.getDataPointCount(position));

                int m = this.count;
                while (m-- > 0) {
                        this.getPoint(m).refreshValue();
                }
        }

        /**
         * Returns true for series kinds other than 2 and 3.
         */
        final boolean isStacked() {
                // Every kind except 2 and 3 counts as stacked, line kinds included.
                return ((kind != 2) && (
                                kind != 3));
        }
}
