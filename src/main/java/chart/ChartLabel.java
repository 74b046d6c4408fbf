/*
 * Label settings for either a whole Series or a single DataLabel2 point, depending on which
 * constructor is used. That choice decides which series position refreshLayout reports and where
 * getText gets its text. Position 0 makes a label default; clearLabel restores the values
 * isDefault checks.
 */
package chart;

public class ChartLabel extends TextStyle
    implements java.io.Serializable
{
    public ChartLabel(Chart g_)
    {
        super(g_);
    }

    /**
     * Reports change code 192 with the series position and the point index, or -1 when the label
     * belongs to the whole series.
     */
    final void refreshLayout()
    {
        int i = field == null ? series.getPosition() : field.source.getPosition();
        int j = field == null ? -1 : field.getIndex();
        owner.notifyElementsRange(192, i, j);
    }

    /**
     * A zero position counts as default on its own; otherwise superclass defaults, visibleFlag
     * true and zero row and column are also required.
     */
    public final boolean isDefault()
    {
        if(position != 0)
            return super.isDefault() && visibleFlag && rowIndex == 0 && colIndex == 0;
        else
            return true;
    }

    /**
     * Kinds 0 and 4 give 3 when the series chart is bold or smoothed, else 1; kinds 6 and 7 give
     * 1; any other kind gives 8.
     */
    public final short getAlignment()
    {
        Series jz = field != null ? field.source : series;
        switch(jz.getKind())
        {
        case 0:
        case 4:
            return (short)(jz.chart.isBold() || jz.chart.isSmoothed() ? 3 : 1);

        case 6:
        case 7:
            return 1;
        }
        return 8;
    }

    public final boolean isEmpty()
    {
        return text == null;
    }

    /**
     * Series-level labels give ""; point labels are formatted by their DataLabel2, and the text
     * field is not read.
     */
    public final String getText()
    {
        if(field == null)
            return "";
        else
            return field.formatText(new app.model.FormulaTokenizer()).toString();
    }

    final boolean hasPosition()
    {
        return position != 0;
    }

    public final void clearLabel()
    {
        super.reset(true);
        rowIndex = 0;
        visibleFlag = true;
        colIndex = 0;
        position = 0;
        text = null;
    }

    public final void setText(String s, boolean flag)
    {
        text = flag ? null : s;
        refreshLayout();
    }

    /**
     * rowIndex is remapped through the owning chart, while colIndex and position are copied raw.
     */
    public final void copy(ChartLabel ci)
    {
        super.copy(ci);
        position = ci.position;
        colIndex = ci.colIndex;
        rowIndex = owner.mapValueFormatIndex(ci.rowIndex);
        visibleFlag = ci.visibleFlag;
        text = ci.text;
    }

    public final boolean sameAs(ChartLabel ci)
    {
        return super.sameAs(ci) && rowIndex == ci.rowIndex && visibleFlag == ci.visibleFlag && position == ci.position && colIndex == ci.colIndex;
    }

    /**
     * The superclass receives the chart reached through the series' own chart book.
     */
    ChartLabel(Series series1)
    {
        this(series1.chart.book);
        series = series1;
    }

    ChartLabel(DataLabel2 fi)
    {
        this(fi.source.chart.book);
        field = fi;
    }

    private Series series;
    private DataLabel2 field;
    public int rowIndex;
    public boolean visibleFlag;
    public short colIndex;
    public short position;
    String text;
}
