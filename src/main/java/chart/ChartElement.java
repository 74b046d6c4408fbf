/*
 * Holds the formatting shared by chart elements: two offset styles, two reset-handler styles, a
 * fill object whose class follows a kind value, and an optional font name, size and index. Font
 * size and index use -1 for "not set", and the getters then fall back to the owning chart's
 * xAxisModel. resetElement restores defaults and then calls the subclass hook onReset, while copy
 * takes another element's state and remaps its font and format indexes through the owning chart.
 * Most setters that change output report change code 3 to the chart through notifyStyleChanged.
 */
package chart;

import com.mirafen.CellException;

public abstract class ChartElement extends ChartElement2
    implements java.io.Serializable
{
    /**
     * Each style object is built with this element as its owner; owner is the series set whose
     * book getOwnerBook reads.
     */
    ChartElement(ChartSeriesSet cz)
    {
        borderStyle = new ChartOffset(this);
        shadowStyle = new ChartOffset(this);
        fontStyle = new ChartResetHandler(this);
        alignStyle = new ChartResetHandler(this);
        owner = cz;
    }

    /**
     * Defaults are font size and index -1, type 0, border type 3 with value 60, shadow type 0 with
     * value 30, and no font name or fill. fillStyle stays null until setKind or copy assigns one.
     * onReset runs last, so subclass defaults are applied over the base ones.
     */
    void resetElement()
    {
        resetFontIndex();
        type = 0;
        visible = true;
        resetStyle();
        fontStyle.resetStyle();
        alignStyle.resetStyle();
        borderStyle.setTypeAndValue((short)3, 60);
        shadowStyle.setTypeAndValue((short)0, 30);
        fontName = null;
        fillStyle = null;
        onReset();
    }

    abstract void onReset();

    /**
     * The source must be a ChartElement and c_ a SeriesContext, as both are cast. Font index and
     * type go through the owning chart's mapping calls rather than being copied raw, because they
     * index that chart's tables.
     */
    public void copy(app.model.CellBase n_, app.model.DateTimeVariant c_)
        throws CellException
    {
        ChartElement b_ = (ChartElement)n_;
        super.copy(b_);
        borderStyle.copy(b_.borderStyle);
        shadowStyle.copy(b_.shadowStyle);
        fontStyle.copy(b_.fontStyle);
        alignStyle.copy(b_.alignStyle);
        if(fillStyle == null || fillStyle.getKind() != b_.fillStyle.getKind())
        {
            ((SeriesContext)c_).element = this;
            fillStyle = (FormattedCell)b_.fillStyle.evaluate(c_);
        } else
        {
            fillStyle.copy(b_.fillStyle, c_);
        }
        fontName = b_.fontName;
        fontIndex = getOwnerBook().mapFontIndex(b_.fontIndex);
        fontSize = b_.fontSize;
        type = getOwnerBook().mapValueFormatIndex(b_.type);
        visible = b_.visible;
    }

    /**
     * Replaces a set font index with getStatus of that entry in the chart's data source; -1 is
     * left as it is.
     */
    final void resolveFont()
    {
        if(fontIndex != -1)
        {
            ChartDataSource i_2 = getFontTable();
            fontIndex = i_2.getFont(fontIndex).getStatus();
        }
    }

    private void resetFontIndex()
    {
        fontSize = -1;
        fontIndex = -1;
    }

    final Chart getOwnerBook()
    {
        return owner.book;
    }

    final ChartDataSource getFontTable()
    {
        return getOwnerBook().getDataSource();
    }

    /**
     * -1 means no own size, so the chart's xAxisModel font set index is returned instead.
     */
    public final int getFontSize()
    {
        if(fontSize == -1)
            return getOwnerBook().xAxisModel.getFontSetIndex();
        else
            return fontSize;
    }

    /**
     * -1 means no own font, so the xAxisModel font index is used.
     */
    public final int getFontIndex()
    {
        if(fontIndex == -1)
            return getOwnerBook().xAxisModel.getFontIndex();
        else
            return fontIndex;
    }

    public final boolean isBold()
    {
        return fillStyle.getKind() == 1;
    }

    public final boolean hasFontName()
    {
        return fontName != null && fontName.length() > 0;
    }

    abstract boolean isItalicFlag();

    public final boolean isUnderlined()
    {
        return borderStyle.type != 0;
    }

    public abstract short getKind();

    public final String getFontName()
    {
        if(fontName == null)
            return "";
        else
            return fontName;
    }

    public final void setFontSize(int i)
    {
        fontSize = i;
    }

    public final void setFontIndex(int i)
    {
        fontIndex = i;
    }

    /**
     * A new fill is built only when none exists or its kind differs: kind 1 gives a
     * LinearAxisScale, any other kind a CategoryGroupModel, and resetFlags is then called on it.
     * An unchanged kind keeps the existing fill and its settings. No change is reported.
     */
    public final void setKind(short word0)
    {
        if(fillStyle == null || fillStyle.getKind() != word0)
        {
            if(word0 == 1)
                fillStyle = new LinearAxisScale(this);
            else
                fillStyle = new CategoryGroupModel(this);
            fillStyle.resetFlags();
        }
    }

    /**
     * An empty string clears the name and notifies only if a name was set; a different non-empty
     * name is stored and notifies; an equal name does nothing. Example: from "Arial", "" gives
     * null and one notify, and a second "" does nothing.
     */
    public final void setFontName(String s)
    {
        if(fontName == null || !fontName.equals(s))
            if(s.length() == 0)
            {
                if(fontName != null)
                {
                    fontName = null;
                    notifyStyleChanged();
                }
            } else
            {
                fontName = s;
                notifyStyleChanged();
            }
    }

    /**
     * The flag is compared with isUnderlined, that is borderStyle.type != 0: true sets type 3 and
     * false sets type 0, with a notify only on change. The visible field is not touched.
     */
    public final void setVisible(boolean flag)
    {
        if(isUnderlined() != flag)
        {
            borderStyle.type = flag ? (short)3 : 0;
            notifyStyleChanged();
        }
    }

    final void notifyStyleChanged()
    {
        getOwnerBook().notifyElementsChanged(3);
    }

    final app.model.FormulaTokenizer writeFontName(app.model.FormulaTokenizer s_2)
    {
        s_2.append(fontName);
        return s_2;
    }

    ChartSeriesSet owner;
    public int type;
    public boolean visible;
    public ChartOffset borderStyle;
    public ChartOffset shadowStyle;
    public ChartResetHandler fontStyle;
    public ChartResetHandler alignStyle;
    public FormattedCell fillStyle;
    private String fontName;
    /**
     * fontSize and fontIndex hold -1 when inherited from the chart.
     */
    private int fontSize;
    private int fontIndex;
}
