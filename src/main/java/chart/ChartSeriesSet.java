/*
 * The series set of a chart: its own items hold Series objects, seriesList holds the series in
 * listed order, and seriesNames holds LevelFormat entries that a series' index field refers to.
 * Flag and short setters store only real changes and report them to the chart, mostly with code 3.
 * updateSeriesValues matches the series count to the chart's data source and sets the ranges of
 * the title and name fills from point values. The resolveFont and applyFonts passes walk the
 * title, every name, each series group and each point.
 */
package chart;

import com.mirafen.CellException;

public class ChartSeriesSet extends app.model.NodeArray
    implements java.io.Serializable
{
    /**
     * Style sub-objects get this set as owner, and book is assigned last.
     */
    ChartSeriesSet(Chart g_)
    {
        shapeStyle = new ShapeStyle();
        bounds = new Bounds();
        titleStyle = new LockFormat(this);
        xAxis = new SeriesView(this);
        yAxis = new SeriesView(this);
        legendStyle = new ChartContent(this);
        plotStyle = new OwnerBinding(this);
        frameStyle = new StyleHolder(this);
        seriesList = new app.model.NodeArray();
        seriesNames = new app.model.NodeArray();
        book = g_;
    }

    /**
     * The superclass copy runs first, then styles and scalars. seriesList is rebuilt so that entry
     * i is this set's own series at the position the source's entry i has. The order is copied,
     * but the Series objects stay this set's. Example: source list [pos 2, pos 0] gives own items
     * 2 and 0, and a position past count grows this set.
     */
    public final void copy(app.model.CellBase n_, app.model.DateTimeVariant c_)
        throws CellException
    {
        super.copy(n_, c_);
        ChartSeriesSet cz = (ChartSeriesSet)n_;
        titleStyle.copy(cz.titleStyle, c_);
        seriesNames.copy(cz.seriesNames, c_);
        legendStyle.copy(cz.legendStyle);
        plotStyle.copy(cz.plotStyle);
        frameStyle.copy(cz.frameStyle);
        xAxis.copy(cz.xAxis);
        yAxis.copy(cz.yAxis);
        shapeStyle.copy(cz.shapeStyle);
        bounds.copyFrom(cz.bounds);
        bold = cz.bold;
        smoothed = cz.smoothed;
        highlighted = cz.highlighted;
        stacked = cz.stacked;
        hasMin = cz.hasMin;
        labelRotation = cz.labelRotation;
        axisPosition = cz.axisPosition;
        axisType = cz.axisType;
        labelPosition = cz.labelPosition;
        markerSize = cz.markerSize;
        seriesList.resize(count, true);
        for(int i = 0; i < count; i++)
            seriesList.items[i] = getOrCreateSeries(cz.getSeriesValues(i).getPosition());

    }

    /**
     * True for a bold or smoothed set on a bar-type chart; updateSeriesValues then uses stacked
     * fractions for name ranges.
     */
    final boolean hasSeries()
    {
        return (bold || smoothed) && book.isBarType();
    }

    final boolean hasMinimum()
    {
        return hasMin && book.isSingleSeriesValid();
    }

    final boolean isSupported()
    {
        return book.getChartType() != 4;
    }

    public final boolean isStacked()
    {
        return stacked;
    }

    public final boolean isSmoothed()
    {
        return smoothed;
    }

    public final boolean isHighlighted()
    {
        return highlighted;
    }

    public final boolean isBold()
    {
        return bold;
    }

    public final boolean hasMinimumOnly()
    {
        return hasMin;
    }

    /**
     * Runs resolveFont on the title, every name, each series group and each point's
     * formatSettings.
     */
    final void clearSeriesState()
    {
        titleStyle.resolveFont();
        for(int i = 0; i < nameCount(); i++)
            getName(i).resolveFont();

        for(int j = 0; j < count; j++)
        {
            Series jz = getOrCreateSeries(j);
            jz.group.resolveFont();
            int k = jz.count;
            for(int l = 0; l < k; l++)
                jz.getPoint(l).formatSettings.resolveFont();

        }

    }

    public final short getAxisType()
    {
        return axisType;
    }

    /**
     * flag true returns the minimum of secondValue over every point of every series, false the
     * maximum. The first point seeds the result, and the result is 0 when there are no points.
     * Example: 4, -2, 7 give -2 or 7.
     */
    private double extremeValue(boolean flag)
    {
        int i = 1;
        double d = 0.0D;
        for(int j = 0; j < count; j++)
        {
            Series jz = getOrCreateSeries(j);
            int k = jz.count;
            for(int l = 0; l < k; l++)
            {
                double d1 = jz.getPoint(l).secondValue();
                if(i != 0)
                {
                    i = 0;
                    d = d1;
                } else
                if(flag)
                    d = Math.min(d1, d);
                else
                    d = Math.max(d1, d);
            }

        }

        return d;
    }

    /**
     * Like extremeValue but over firstValue, and only for series whose index equals i.
     */
    private double seriesExtreme(int i, boolean flag)
    {
        int j = 1;
        double d = 0.0D;
        for(int k = 0; k < count; k++)
        {
            Series jz = getOrCreateSeries(k);
            if(jz.index == i)
            {
                int l = jz.count;
                for(int i1 = 0; i1 < l; i1++)
                {
                    double d1 = jz.getPoint(i1).firstValue();
                    if(j != 0)
                    {
                        j = 0;
                        d = d1;
                    } else
                    if(flag)
                        d = Math.min(d1, d);
                    else
                        d = Math.max(d1, d);
                }

            }
        }

        return d;
    }

    /**
     * The first series seeds the result even when its total is negative; an empty set gives 0.
     */
    final double maxTotal()
    {
        double d = 0.0D;
        for(int i = 0; i < count; i++)
        {
            double d1 = getOrCreateSeries(i).total();
            if(i == 0 || d1 > d)
                d = d1;
        }

        return d;
    }

    /**
     * Sums point j's firstValue over the series with index i: flag true adds only negatives, false
     * only positives, and zeros are never added.
     */
    private double sumSide(int i, int j, boolean flag)
    {
        double d = 0.0D;
        for(int k = 0; k < count; k++)
        {
            Series jz = getOrCreateSeries(k);
            if(jz.index == i)
            {
                double d1 = jz.getPoint(j).firstValue();
                if(flag && d1 < 0.0D || !flag && d1 > 0.0D)
                    d += d1;
            }
        }

        return d;
    }

    /**
     * For each point index up to the chart's maximum point count, d1 is the negative sum and d2
     * the positive sum. When smoothed, both are divided by |d1|+|d2| unless that is 0. flag true
     * returns the smallest d1, false the largest d2. Example, smoothed: values 3, -1, 4 give d1 -1
     * and d2 7 over 8, that is -0.125 and 0.875.
     */
    private double computeStackedFraction(int i, boolean flag)
    {
        int j = 1;
        double d = 0.0D;
        int k = book.getMaxDataPointCount();
        for(int l = 0; l < k; l++)
        {
            double d1 = sumSide(i, l, true);
            double d2 = sumSide(i, l, false);
            if(smoothed)
            {
                double d3 = (d1 >= 0.0D ? d1 : -d1) + (d2 >= 0.0D ? d2 : -d2);
                if(d3 != 0.0D)
                {
                    d1 /= d3;
                    d2 /= d3;
                }
            }
            if(flag && (j != 0 || d1 < d))
            {
                j = 0;
                d = d1;
            } else
            if(!flag && (j != 0 || d2 > d))
            {
                j = 0;
                d = d2;
            }
        }

        return d;
    }

    /**
     * Uses getFontIndex, so entries that inherit mark the xAxisModel font stale.
     */
    final void applyFonts()
    {
        ChartDataSource i_2 = getFontTable();
        i_2.getFont(titleStyle.getFontIndex()).markStale();
        for(int i = 0; i < seriesNames.count; i++)
            i_2.getFont(getName(i).getFontIndex()).markStale();

        for(int j = 0; j < count; j++)
        {
            Series jz = getOrCreateSeries(j);
            i_2.getFont(jz.group.getFontIndex()).markStale();
            int k = jz.count;
            for(int l = 0; l < k; l++)
                i_2.getFont(jz.getPoint(l).formatSettings.getFontIndex()).markStale();

        }

    }

    private final ChartDataSource getFontTable()
    {
        return book.getDataSource();
    }

    public final int countPoints()
    {
        return count;
    }

    public final short getAxisPosition()
    {
        return axisPosition;
    }

    /**
     * Null slots are removed; i-- rechecks the slot that moved down. Survivors get their new index
     * as position. Example: [A, null, B] becomes [A, B] with positions 0 and 1.
     */
    public final void rebuildSeries()
    {
        for(int i = 0; i < count; i++)
        {
            Series jz = getOrCreateSeries(i);
            if(jz == null)
                removeRange(i--, 1);
            else
                jz.setPosition(i);
        }

    }

    /**
     * Reads seriesList, not items, and gives null past its count.
     */
    public final Series getSeriesValues(int i)
    {
        app.model.NodeArray i_ = seriesList;
        return (Series)(i < i_.count ? i_.items[i] : null);
    }

    /**
     * Always builds a new Series for index i and calls reset4 on it; nothing is looked up or
     * stored.
     */
    public final Series getSeriesAt(int i)
    {
        Series jz = new Series(this, i);
        jz.reset4();
        return jz;
    }

    /**
     * An index at or past count grows both arrays to i+1 with new series; a lower index returns
     * the stored slot, null included.
     */
    public final Series getOrCreateSeries(int i)
    {
        if(i >= count)
            ensureSeriesCount(i + 1);
        return (Series)(i < count ? items[i] : null);
    }

    public final LevelFormat getName(int i)
    {
        app.model.NodeArray i_ = seriesNames;
        return (LevelFormat)(i < i_.count ? i_.items[i] : null);
    }

    public final LevelFormat newLevelFormat()
    {
        LevelFormat qz = new LevelFormat(this);
        qz.resetElement();
        return qz;
    }

    /**
     * Adds the level of every name except the one at index 1. Example: levels 2, 5, 3 give 5.
     */
    final int maxLabelCount()
    {
        int i = nameCount();
        int j = 0;
        for(int k = i; k-- > 0;)
            if(k != 1)
                j += getName(k).level;

        return j;
    }

    public final int nameCount()
    {
        return seriesNames.count;
    }

    public final short getLabelPosition()
    {
        return labelPosition;
    }

    public final short getLabelRotation()
    {
        return labelRotation;
    }

    public final short getMarkerSize()
    {
        return markerSize;
    }

    /**
     * This setter and the ones below store and notify only when the value changes. setSmoothed and
     * setBold also set the chart's dirty flag, and setHasMin reports code 1536.
     */
    public final void setAxisType(short word0)
    {
        if(axisType != word0)
        {
            axisType = word0;
            markChanged();
        }
    }

    public final void setAxisPosition(short word0)
    {
        if(axisPosition != word0)
        {
            axisPosition = word0;
            markChanged();
        }
    }

    public final void setStacked(boolean flag)
    {
        if(stacked != flag)
        {
            stacked = flag;
            markChanged();
        }
    }

    public final void setSmoothed(boolean flag)
    {
        if(smoothed != flag)
        {
            smoothed = flag;
            book.dirty = true;
            markChanged();
        }
    }

    public final void setBold(boolean flag)
    {
        if(bold != flag)
        {
            bold = flag;
            book.dirty = true;
            markChanged();
        }
    }

    public final void setLabelPosition(short word0)
    {
        if(labelPosition != word0)
        {
            labelPosition = word0;
            markChanged();
        }
    }

    public final void setLabelRotation(short word0)
    {
        if(labelRotation != word0)
        {
            labelRotation = word0;
            markChanged();
        }
    }

    public final void setMarkerSize(short word0)
    {
        if(markerSize != word0)
        {
            markerSize = word0;
            markChanged();
        }
    }

    public final void setHasMin(boolean flag)
    {
        if(hasMin != flag)
        {
            hasMin = flag;
            markLabelsChanged();
        }
    }

    /**
     * When shrinking, any series whose index points at a removed name is reset to 0 and the chart
     * is marked dirty. When growing, each new slot gets a fresh LevelFormat. Example: 3 to 2 moves
     * index 2 to 0.
     */
    public final void setNameCount(int i)
    {
        int j = seriesNames.count;
        if(j != i)
        {
            if(i < j)
            {
                int k = count;
                for(int l = 0; l < k; l++)
                {
                    Series jz = getOrCreateSeries(l);
                    if(jz.index >= i)
                    {
                        jz.index = 0;
                        book.dirty = true;
                    }
                }

            }
            seriesNames.resize(i, true);
            for(int i1 = j; i1 < i; i1++)
                seriesNames.items[i1] = newLevelFormat();

            markChanged();
        }
    }

    /**
     * items and seriesList are resized together, and each new slot gets the same new series in
     * both arrays.
     */
    public final void ensureSeriesCount(int i)
    {
        int j = count;
        if(j != i)
        {
            resize(i, true);
            seriesList.resize(i, true);
            for(int k = j; k < i; k++)
            {
                Series jz = getSeriesAt(k);
                items[k] = jz;
                seriesList.items[k] = jz;
            }

        }
    }

    /**
     * An index at or past count grows the array so that slot i is last; an empty slot takes the
     * series; an occupied one sends it to the end through the recursive call with count. Example:
     * count 3 and slot 1 taken store it at 3.
     */
    public final void putSeries(Series jz, int i)
    {
        if(i >= count)
        {
            resize(i + 1, true);
            items[i] = jz;
        } else
        if(getOrCreateSeries(i) == null)
            items[i] = jz;
        else
            putSeries(jz, count);
    }

    /**
     * Changes only seriesList, growing it when needed; items is left alone.
     */
    public final void setSeriesAt(Series jz, int i)
    {
        app.model.NodeArray i_;
        if(i >= (i_ = seriesList).count)
            seriesList.resize(i + 1, true);
        seriesList.items[i] = jz;
    }

    /**
     * The shape fill and line styles get one of two fixed settings, chosen by whether the chart
     * supports lines.
     */
    public final void applyLegendStyle()
    {
        if(book.supportsLines())
        {
            shapeStyle.fillStyle.setStyleColors(1, 22, 0, false);
            shapeStyle.lineStyle.setAll(1, 23, 0, false);
        } else
        {
            shapeStyle.fillStyle.setStyleColors(0, 1, 0, false);
            shapeStyle.lineStyle.setAll(255, 0, 0, false);
        }
    }

    /**
     * Scalars are reset first, then items and seriesList are emptied, a single fresh name level is
     * set, and the styles are reset.
     */
    final void resetDefaults()
    {
        labelPosition = 0;
        labelRotation = 100;
        axisType = 0;
        axisPosition = 100;
        markerSize = 50;
        highlighted = true;
        hasMin = false;
        smoothed = false;
        bold = false;
        reset();
        seriesList.reset();
        titleStyle.resetElement();
        seriesNames.resize(1, true);
        seriesNames.items[0] = newLevelFormat();
        shapeStyle.reset(true);
        bounds.setAll();
        legendStyle.resetStyle();
        plotStyle.resetStyle();
        frameStyle.resetStyle();
        xAxis.reset(false);
        yAxis.reset(false);
    }

    final void resetSeries()
    {
        titleStyle.onReset();
        for(int i = count; i-- > 0;)
            getOrCreateSeries(i).updateKind();

    }

    /**
     * Each series first resets its format. A title fill that is not kind 1 is refreshed. On charts
     * that support lines, a kind 1 title, which setKind makes a LinearAxisScale, gets the
     * secondValue minimum and maximum, and each name level gets stacked fractions or firstValue
     * extremes, as hasSeries selects.
     */
    final void updateSeriesValues()
    {
        ensureSeriesCount(getFontTable().getSeriesCount());
        for(int i = count; i-- > 0;)
            getOrCreateSeries(i).resetFormat();

        boolean flag = titleStyle.isBold();
        if(!flag)
            ((CategoryGroupModel)titleStyle.fillStyle).refresh();
        if(book.supportsLines())
        {
            if(flag)
                ((LinearAxisScale)titleStyle.fillStyle).setRange(extremeValue(true), extremeValue(false));
            int j = nameCount();
            if(hasSeries())
            {
                for(int k = 0; k < j; k++)
                    ((LinearAxisScale)getName(k).fillStyle).setRange(computeStackedFraction(k, true), computeStackedFraction(k, false));

            } else
            {
                for(int l = 0; l < j; l++)
                    ((LinearAxisScale)getName(l).fillStyle).setRange(seriesExtreme(l, true), seriesExtreme(l, false));

            }
        }
    }

    final void markChanged()
    {
        book.notifyElementsChanged(3);
    }

    private final void markLabelsChanged()
    {
        book.notifyElementsChanged(1536);
    }

    public ShapeStyle shapeStyle;
    public Bounds bounds;
    public LockFormat titleStyle;
    public SeriesView xAxis;
    public SeriesView yAxis;
    public ChartContent legendStyle;
    public OwnerBinding plotStyle;
    public StyleHolder frameStyle;
    Chart book;
    app.model.NodeArray seriesList;
    private app.model.NodeArray seriesNames;
    private boolean stacked;
    private boolean bold;
    private boolean smoothed;
    private boolean highlighted;
    private boolean hasMin;
    private short labelRotation;
    private short axisType;
    private short labelPosition;
    private short markerSize;
    private short axisPosition;
}
