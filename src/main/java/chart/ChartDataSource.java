/*
 * Supplies a chart with series and category values, data points, fonts, value formats, palette and
 * grouping context, and maps font and value-format indexes for copies. The two mapping methods may
 * throw CellException, which Chart's mapFontIndex and mapValueFormatIndex swallow.
 */
package chart;

import app.draw.FontStyle;
import app.draw.Palette;
import app.model.Cell;
import app.model.DateContext;
import app.model.NodeArray;
import app.model.NumberFormat2;
import com.mirafen.CellException;

public interface ChartDataSource
{
    public abstract Cell getCategoryValue(int i);

    public abstract void getData(int i, int j, NodeArray nodearray);

    public abstract int getDataPointCount(int i);

    public abstract int getDefaultFontIndex();

    public abstract FontStyle getFont(int i);

    public abstract int getFontCopyIndex(int i) throws CellException;

    public abstract DateContext getGroup();

    public abstract Palette getPalette();

    public abstract int getSeriesCount();

    public abstract Cell getSeriesValue(int i);

    public abstract NumberFormat2 getValueFormat(int i);

    public abstract int getValueFormatCopyIndex(int i) throws CellException;

    public abstract boolean isLocked();

    public abstract void validateData();
}
