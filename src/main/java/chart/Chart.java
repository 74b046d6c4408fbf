/*
 * Holds one chart's state: a chart type number, two size limits, a data source, four sub-models
 * built with this chart as owner, a growable array of numbered series cells, and a listener list.
 * Changes such as setChartType, setDataSource, copy and resetDefaults set the dirty flag and
 * broadcast through the notify methods, which all reuse one event object. validateChart recomputes
 * series values and the data-validity result only while dirty, so the answer is cached between
 * changes.
 */
package chart;

import app.draw.Palette;
import app.grid.LicenseManager;
import app.model.Cell;
import app.model.DateContext;
import app.model.FormulaTokenizer;
import app.model.NodeArray;
import com.mirafen.CellException;

import java.util.Vector;

public class Chart extends LicenseManager implements java.io.Serializable
{
    /**
     * A new chart is not dirty and its cached validity is false, so validateChart returns false
     * until a change such as setDataSource sets dirty.
     */
    public Chart()
    {
        this.xAxisModel = new TextStyle(this);
        this.yAxisModel = new TextElement(this);
        this.legendModel = new RowFormat(this);
        this.plotAreaModel = new ChartSeriesSet(this);

        this.maxWidth = 250 * 1024 * 1024;
        this.maxHeight = 250 * 1024 * 1024;
        this.dirty = false;
        this.layoutValid = false;
        this.dataSource = null;
        this.listeners = new Vector();
        this.seriesArray = new NodeArray();
        this.chartEvent = new ChartEvent(this);
        this.seriesContext = new SeriesContext(this);
        this.defaultValue = new Cell();
        this.colorPalette = new FormulaTokenizer();
        this.chartType = 0;
    }
    
    public final void addListener(AxisListener colorsource)
    {
        // There is no duplicate check, so a listener added twice is called twice per broadcast and
        // must be removed twice.
        listeners.addElement(colorsource);
    }
    
    /**
     * The inherited part and the plot model copy through seriesContext, the three text parts copy
     * directly, then type and size limits follow. If a CellException escapes one copy call, the
     * steps after it are skipped. A completed copy ends dirty and fires a resize broadcast.
     */
    public final void copy(Chart chart)
        throws CellException
    {
        super.copy(chart, seriesContext);
        plotAreaModel.copy(chart.plotAreaModel, seriesContext);
        xAxisModel.copy(chart.xAxisModel);
        yAxisModel.copy(chart.yAxisModel);
        legendModel.copy(chart.legendModel);
        dirty = true;
        chartType = chart.chartType;
        maxWidth = chart.maxWidth;
        maxHeight = chart.maxHeight;
        invalidateLayout();
    }
    
    /**
     * A -1 index or a missing data source passes through unchanged, and any failure during the
     * lookup is swallowed so the caller gets the original index back.
     */
    final int mapFontIndex(int i)
    {
        try
        {
            if(i != -1 && dataSource != null)
            {
                i = dataSource.getFontCopyIndex(i);
            }
        }
        catch(Throwable ignored) { }
        return i;
    }
    
    /**
     * Unlike mapFontIndex, -1 gets no special case and is passed to the data source too.
     */
    final int mapValueFormatIndex(int i)
    {
        try
        {
            if(dataSource != null)
            {
                i = dataSource.getValueFormatCopyIndex(i);
            }
        }
        catch(Throwable ignored) { }
        return i;
    }
    
    /**
     * Listeners are walked from the last registered to the first, so one that removes itself
     * during its callback does not make another be skipped. With no listeners nothing is sent, not
     * even refreshed. The shared chartEvent gets new flags on each broadcast, so a listener that
     * keeps it will see them change.
     */
    final void notifyElementsChanged(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsChanged(chartEvent);
            }
            notifyRefreshed();
        }
    }
    
    private final void notifyElementsResized(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsResized(chartEvent);
            }
            notifyRefreshed();
        }
    }
    
    /**
     * Unlike the other broadcasts, this one is not followed by notifyRefreshed.
     */
    private final void notifyElementsAdded(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsAdded(chartEvent);
            }
        }
    }
    
    final void notifyElementsLayout(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsLaidOut(chartEvent);
            }
            notifyRefreshed();
        }
    }
    
    final void notifyElementsMoved(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsMoved(chartEvent);
            }
            notifyRefreshed();
        }
    }
    
    final void notifyElementsRange(int i, int j, int k)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int l = listeners.size(); l-- > 0;)
            {
                ((AxisListener)listeners.elementAt(l)).rangeChanged(chartEvent, j, k);
            }
            notifyRefreshed();
        }
    }
    
    final void notifyElementsSeries(int i, int j)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int k = listeners.size(); k-- > 0;)
            {
                ((AxisListener)listeners.elementAt(k)).seriesChanged(chartEvent, j);
            }
            notifyRefreshed();
        }
    }
    
    final void notifyElementsScaled(int i)
    {
        if(listeners.size() > 0)
        {
            chartEvent.setFlags(i);
            for(int j = listeners.size(); j-- > 0;)
            {
                ((AxisListener)listeners.elementAt(j)).elementsScaled(chartEvent);
            }
            notifyRefreshed();
        }
    }
    
    final void notifyRefreshed()
    {
        for(int i = listeners.size(); i-- > 0;)
        {
            ((AxisListener)listeners.elementAt(i)).refreshed();
        }
    }
    
    /**
     * Re-resolves fonts on the three text parts and clears the plot's per-series state; it neither
     * sets dirty nor notifies listeners.
     */
    public final void refreshParts()
    {
        xAxisModel.resolveFont();
        yAxisModel.resolveFont();
        legendModel.resolveFont();
        plotAreaModel.clearSeriesState();
    }
    
    public final short getChartType()
    {
        return chartType;
    }
    
    public final ChartDataSource getDataSource()
    {
        return dataSource;
    }
    
    /**
     * Wraps a non-negative index onto the 56-entry table by remainder, so 57 gives the same entry
     * as 1 and 56 the same as 0.
     */
    public static final int getColorIndex(int i)
    {
        return colorIndexTable[i % colorIndexTable.length];
    }
    
    /**
     * Grows the array on demand: with 2 series and i = 4, ensureSeries(5) adds cells numbered 3, 4
     * and 5 at indexes 2 to 4, and index 4 is returned. Null comes back only if the array is still
     * too short after growing.
     */
    public final Cell getSeriesAt(int i)
    {
        if(i >= seriesArray.count)
        {
            ensureSeries(i + 1);
        }
        return i >= seriesArray.count ? null : (Cell)seriesArray.items[i];
    }
    
    /**
     * The same tokenizer is reset and handed out on every call, so a second caller resets what a
     * first caller may still be using.
     */
    final FormulaTokenizer getColorPalette()
    {
        colorPalette.reset();
        return colorPalette;
    }
    
    final Cell getDefaultValue()
    {
        return defaultValue;
    }
    
    /**
     * This and the other data-source readers use dataSource without a null check, so a source must
     * be set first.
     */
    public final DateContext getFormat()
    {
        return dataSource.getGroup();
    }
    
    /**
     * Largest point count over all series, or 0 when the source reports none; counts 10, 40 and 0
     * give 40.
     */
    public final int getMaxDataPointCount()
    {
        int i = 0;
        int j = dataSource.getSeriesCount();
        for(int k = 0; k < j; k++)
        {
            i = Math.max(i, dataSource.getDataPointCount(k));
        }
        return i;
    }
    
    public final Palette getPaletteFromSource()
    {
        return dataSource.getPalette();
    }
    
    public final void resetDefaults()
    {
        dirty = true;
        chartType = 0;
        plotAreaModel.resetDefaults();
        legendModel.reset5();
        yAxisModel.resetText();
        xAxisModel.reset(true);
        invalidateLayout();
    }
    
    private final void invalidateLayout()
    {
        notifyElementsResized(1536);
    }
    
    public final void invalidate2()
    {
        dirty = true;
        notifyElementsAdded(1536);
    }
    
    /**
     * True only when the legend outline, the y-axis outline and the plot bounds all report both
     * set; the x-axis model is not consulted.
     */
    public final boolean isAllFlagged()
    {
        return legendModel.outline.bothSet() && yAxisModel.outline.bothSet() && plotAreaModel.bounds.bothSet();
    }
    
    /**
     * Valid means 1 to 255 series and a longest series of 1 to 32000 points; 3 series with at most
     * 40 points pass, 0 series or 32001 points fail.
     */
    private boolean isDataValid()
    {
        int i = dataSource.getSeriesCount();
        int j = getMaxDataPointCount();
        return i > 0 && i <= 255 && j > 0 && j <= 32000;
    }
    
    public final void removeListener(AxisListener colorsource)
    {
        listeners.removeElement(colorsource);
    }
    
    /**
     * Acts only when the combined state differs from the request: with just some parts set,
     * isAllFlagged is false, so a request for false changes nothing while one for true sets all
     * three. Only a resize broadcast is sent; dirty is not set.
     */
    public final void setAllVisible(boolean visible)
    {
        if(isAllFlagged() != visible)
        {
            plotAreaModel.bounds.setBoth(visible);
            yAxisModel.outline.setBoth(visible);
            legendModel.outline.setBoth(visible);
            invalidateLayout();
        }
    }
    
    /**
     * Setting the current type again does nothing; a real change resets the plot's series before
     * marking dirty and broadcasting.
     */
    public final void setChartType(short type)
    {
        if(chartType != type)
        {
            chartType = type;
            plotAreaModel.resetSeries();
            dirty = true;
            invalidateLayout();
        }
    }
    
    public final void setDataSource(ChartDataSource chartdatasource)
    {
        if(dataSource != chartdatasource)
        {
            dirty = true;
            dataSource = chartdatasource;
            invalidateLayout();
        }
    }
    
    /**
     * Any count different from i goes to resize, including a smaller one; only slots from the old
     * count up to i get new cells holding their position.
     */
    public final void ensureSeries(int i)
    {
        int j = seriesArray.count;
        if(j != i)
        {
            seriesArray.resize(i, true);
            // New series values are numbered from 1.
            for(int k = j; k < i; k++)
            {
                Cell cell = new Cell();
                cell.setInt(k + 1);
                seriesArray.items[k] = cell;
            }
        }
    }
    
    /**
     * Applies a fixed preset without notifying listeners or touching dirty: x-axis reset with
     * false and line weight 20, plot legend style, style 2 on the first name and the title, legend
     * shown.
     */
    public final void resetLayout()
    {
        xAxisModel.reset(false);
        xAxisModel.lineStyle.setWeight(20);
        plotAreaModel.applyLegendStyle();
        plotAreaModel.getName(0).fontStyle.setVisible(true);
        plotAreaModel.getName(0).style.setStyle((short)2);
        plotAreaModel.titleStyle.style.setStyle((short)2);
        legendModel.setShown(true);
    }
    
    public final void applyFonts()
    {
        dataSource.getFont(xAxisModel.getFontIndex()).markStale();
        dataSource.getFont(yAxisModel.getFontIndex()).markStale();
        dataSource.getFont(legendModel.getFontIndex()).markStale();
        plotAreaModel.applyFonts();
    }
    
    public final boolean supportsLines()
    {
        return chartType != 6 && chartType != 7;
    }
    
    public final boolean isStackable()
    {
        return (chartType == 2 || chartType == 1) && !plotAreaModel.isStacked();
    }
    
    public final boolean isBarType()
    {
        return chartType == 0 || chartType == 4 || chartType == 1 || chartType == 2 || chartType == 3;
    }
    
    /**
     * Type 1 always counts; type 5 counts when any plot series reports kind 1, checked from the
     * last series down.
     */
    public final boolean isPieLike()
    {
        if(chartType == 1)
        {
            return true;
        }
        if(chartType == 5)
        {
            for(int i = plotAreaModel.count; i-- > 0;)
            {
                if(plotAreaModel.getSeriesValues(i).getKind() == 1)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True for types 6 and 7 whatever the series count, otherwise only when the plot holds exactly
     * one series.
     */
    public final boolean isSingleSeriesValid()
    {
        return !supportsLines() || plotAreaModel.count == 1;
    }
    
    public final boolean isRadarType()
    {
        return chartType == 8 || chartType == 9;
    }
    
    public final boolean isRadarFilled()
    {
        return chartType == 9;
    }
    
    /**
     * The source's validateData runs on every call, but series values and the validity check are
     * recomputed only when dirty; otherwise the cached result of the last recompute is returned.
     */
    public final boolean validateChart()
    {
        dataSource.validateData();
        if(dirty)
        {
            plotAreaModel.updateSeriesValues();
            dirty = false;
            layoutValid = isDataValid();
        }
        return layoutValid;
    }
    
    public static int TYPE_0 = 0;
    public static int TYPE_1 = 1;
    public static int TYPE_2 = 2;
    public static int TYPE_3 = 3;
    public static int TYPE_4 = 4;
    public static int TYPE_5 = 5;
    public static int TYPE_6 = 6;
    public static int TYPE_7 = 7;
    public static int TYPE_8 = 8;
    public static int TYPE_9 = 9;
    public TextStyle xAxisModel;
    public TextElement yAxisModel;
    public RowFormat legendModel;
    public ChartSeriesSet plotAreaModel;
    public int maxWidth;
    public int maxHeight;
    /**
     * Set by copy, resetDefaults, invalidate2, setChartType and setDataSource; in this class only
     * validateChart clears it.
     */
    boolean dirty;
    private boolean layoutValid;
    private ChartDataSource dataSource;
    private Vector listeners;
    private NodeArray seriesArray;
    private ChartEvent chartEvent;
    private SeriesContext seriesContext;
    private Cell defaultValue;
    private FormulaTokenizer colorPalette;
    private short chartType;
    private static final byte colorIndexTable[] = {
        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 
        34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 
        44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 
        54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 
        8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 
        18, 19, 20, 21, 22, 23
    };

}
