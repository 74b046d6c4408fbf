package chart;

import com.mirafen.CellException;

public abstract class ChartElement extends Painter
    implements ChartItem
{
    /**
     * The four format objects are created here and never replaced; resetElement and copy only
     * change their contents.
     */
    ChartElement(ChartSeriesSet cz)
    {
        borderStyle = new LineFormat(this);
        shadowStyle = new LineFormat(this);
        fontStyle = new TextFormat(this);
        alignStyle = new TextFormat(this);
        owner = cz;
    }

    /**
     * Size and index of -1 mean "use the book defaults", as the getters show.
     */
    void resetElement()
    {
        resetFontIndex();
        type = 0;
        visible = true;
        format.reset(true);
        fontStyle.reset();
        alignStyle.reset();
        borderStyle.set((short)3, 60);
        shadowStyle.set((short)0, 30);
        fontName = null;
        fillStyle = null;
        onReset();
    }

    abstract void onReset();

    public void copy(app.model.CellBase n_, app.model.DateTimeVariant c_)
        throws CellException
    {
        ChartElement b_ = (ChartElement)n_;
        super.copy(b_);
        borderStyle.copy(b_.borderStyle);
        shadowStyle.copy(b_.shadowStyle);
        fontStyle.copy(b_.fontStyle);
        alignStyle.copy(b_.alignStyle);
        // The scale object is replaced only when there is none or its type differs. Otherwise the
        // existing one is copied into. The copy context is pointed at this element before
        // duplicating.
        if(fillStyle == null || fillStyle.getScaleType() != b_.fillStyle.getScaleType())
        {
            ((ChartCopyContext)c_).target = this;
            fillStyle = (Scale)b_.fillStyle.duplicate(c_);
        } else
        {
            fillStyle.copy(b_.fillStyle, c_);
        }
        fontName = b_.fontName;
        // Font index and type are mapped through this element's book, not copied raw.
        fontIndex = getOwnerBook().mapFontIndex(b_.fontIndex);
        fontSize = b_.fontSize;
        type = getOwnerBook().mapIndex(b_.type);
        visible = b_.visible;
    }

    /**
     * Replaces a set index with the index reported by the font table entry; -1 stays as "default".
     */
    final void resolveFont()
    {
        if(fontIndex != -1)
        {
            ChartData i_2 = getFontTable();
            fontIndex = i_2.getFont(fontIndex).getIndex();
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

    final ChartData getFontTable()
    {
        return getOwnerBook().getData();
    }

    public final int getFontSize()
    {
        if(fontSize == -1)
            return getOwnerBook().defaults.getFontSize();
        else
            return fontSize;
    }

    public final int getFontIndex()
    {
        if(fontIndex == -1)
            return getOwnerBook().defaults.getFontIndex();
        else
            return fontIndex;
    }

    /**
     * Type 1 is the numeric scale, as setKind shows; requires fillStyle to be set.
     */
    public final boolean isBold()
    {
        return fillStyle.getScaleType() == 1;
    }

    public final boolean hasFontName()
    {
        return fontName != null && fontName.length() > 0;
    }

    abstract boolean isItalicFlag();

    public final boolean isUnderlined()
    {
        return borderStyle.pattern != 0;
    }

    public abstract short getKind();

    /**
     * A null name is reported as an empty string.
     */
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
     * A new scale is built only when the kind changes, so settings of a same-kind scale are kept.
     * Any kind other than 1 gives a category scale.
     */
    public final void setKind(short word0)
    {
        if(fillStyle == null || fillStyle.getScaleType() != word0)
        {
            if(word0 == 1)
                fillStyle = new NumericScale(this);
            else
                fillStyle = new CategoryScale(this);
            fillStyle.init();
        }
    }

    /**
     * An empty string clears the name to null. Listeners are notified only on an actual change.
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
     * Stores the flag in the border pattern: 3 when true, 0 when false. Nothing is notified when
     * the state is unchanged.
     */
    public final void setVisible(boolean flag)
    {
        if(isUnderlined() != flag)
        {
            borderStyle.pattern = flag ? (short)3 : 0;
            notifyStyleChanged();
        }
    }

    final void notifyStyleChanged()
    {
        getOwnerBook().notifyChanged(3);
    }

    final app.model.FormulaTokenizer writeFontName(app.model.FormulaTokenizer s_2)
    {
        s_2.writeString(fontName);
        return s_2;
    }

    ChartSeriesSet owner;
    public int type;
    public boolean visible;
    public LineFormat borderStyle;
    public LineFormat shadowStyle;
    public TextFormat fontStyle;
    public TextFormat alignStyle;
    public Scale fillStyle;
    private String fontName;
    private int fontSize;
    private int fontIndex;
}
