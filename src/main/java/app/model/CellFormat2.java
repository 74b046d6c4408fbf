/*
 * Holds a cell's formatting attributes in four groups: font, border line, fill pattern and number
 * format. Each setter stores its value, raises a per-attribute defined flag and raises one of four
 * change flags. Colors are kept both as a palette index and as a color value, and an unresolved
 * flag records which side was set last; values2Indexes and indexes2Values reconcile the two
 * through the subclass's Palette. Number formats are parsed and rendered through the subclass's
 * DateContext. isUndefined and setUndefined read and write the defined flags by numeric attribute
 * code.
 */
package app.model;

import app.draw.Palette;
import com.mirafen.CellException;
import java.awt.Color;

public abstract class CellFormat2 extends CellBase
{
  /**
   * Border line style; setLineStyle accepts only 0 to 9 or 255.
   */
  public int lineStyle;
  public int lineWeight;
  /**
   * Parsed number format; getNumberFormat, getNumberFormatLocal and getNumberFormatId all read
   * this one object, so it must be set before any of them is called.
   */
  public NumberFormat2 numberFormat;
  public int patternFGIndex;
  public int patternBGIndex;
  public int lineColorIndex;
  public String fontName;
  /**
   * Font size in twentieths of a point, as getFontSizeInPoints divides by 20; setFontSize rejects
   * negative values.
   */
  public int fontSize;
  public int fontColorIndex;
  /**
   * Fill pattern code; setPattern accepts only 0 to 64.
   */
  public short pattern;
  /**
   * Defined flags: each setter raises its own flag, and isUndefined and setUndefined address these
   * by attribute code.
   */
  public boolean boldDefined;
  public boolean fontSizeDefined;
  public boolean italicDefined;
  public boolean underlineDefined;
  public boolean strikeoutDefined;
  public boolean fontColorDefined;
  public boolean outlineDefined;
  public boolean shadowDefined;
  public boolean fontNameDefined;
  public boolean lineAuto;
  public boolean patternAutoDefined;
  public boolean patternDefined;
  public boolean patternFGDefined;
  public boolean patternBGDefined;
  public boolean patternAuto;
  public boolean numberFormatLocalDefined;
  /**
   * These four flags are raised by the line setters: setLineAuto raises fontColorSet, setLineColor
   * and setLineColorIndex raise fontSizeSet, setLineStyle raises numberFormatSet and setLineWeight
   * raises patternBGSet.
   */
  public boolean fontColorSet;
  public boolean fontSizeSet;
  public boolean numberFormatSet;
  public boolean numberFormatDefined;
  public boolean patternBGSet;
  public boolean fontBold;
  public boolean fontItalic;
  public boolean fontOutline;
  public boolean fontUnderline;
  public boolean fontShadow;
  public boolean fontStrikeout;
  /**
   * Color values paired with the index fields above; the overloads taking a Color store
   * Color.getRGB, so the alpha byte sits in the top eight bits.
   */
  public int fontColor;
  public int patternFG;
  public int patternBG;
  public int lineColor;
  /**
   * Change flags: modified for font setters, lineChanged for line setters, styleModified for
   * pattern setters and formatChanged for number-format setters; useAllFormats raises all four and
   * init clears them.
   */
  public boolean modified;
  public boolean formatChanged;
  public boolean lineChanged;
  public boolean styleModified;
  /**
   * True when the paired color value was set directly; values2Indexes recomputes an index only
   * where its flag is true, and the index setters clear it.
   */
  private boolean fontColorUnresolved;
  private boolean lineColorUnresolved;
  private boolean patternFGUnresolved;
  private boolean patternBGUnresolved;

  public abstract DateContext getGroup();

  /**
   * Maps a color value to the nearest palette index, passing mode through to the palette
   * unchanged.
   */
  public final int color2Index(int color, int mode)
  {
    return getPalette().nearestIndex(color, mode);
  }

  public final int getFontColor()
  {
    return this.fontColor;
  }

  public final int getFontColorIndex()
  {
    return this.fontColorIndex;
  }

  public final String getFontName()
  {
    return this.fontName;
  }

  public final int getFontSize()
  {
    return this.fontSize;
  }

  /**
   * Example: a fontSize of 240 gives 12.0 points.
   */
  public final double getFontSizeInPoints()
  {
    return this.fontSize / 20.0D;
  }

  public final int getLineColor()
  {
    return this.lineColor;
  }

  public final int getLineColorIndex()
  {
    return this.lineColorIndex;
  }

  public final int getLineStyle()
  {
    return this.lineStyle;
  }

  public final int getLineWeight()
  {
    return this.lineWeight;
  }

  public abstract Palette getPalette();

  public final short getPattern()
  {
    return this.pattern;
  }

  public final int getPatternBG()
  {
    return this.patternBG;
  }

  public final int getPatternBGIndex()
  {
    return this.patternBGIndex;
  }

  public final int getPatternFG()
  {
    return this.patternFG;
  }

  public final int getPatternFGIndex()
  {
    return this.patternFGIndex;
  }

  /**
   * Renders with mode 256, the mode setNumberFormat parses with; getNumberFormatLocal uses mode 1,
   * matching setNumberFormatLocal.
   */
  public final String getNumberFormat()
  {
    TextBuffer buffer = new TextBuffer();
    this.numberFormat.resolve(getGroup(), 256, buffer);
    return buffer.toString();
  }

  public final String getNumberFormatLocal()
  {
    TextBuffer buffer = new TextBuffer();
    this.numberFormat.resolve(getGroup(), 1, buffer);
    return buffer.toString();
  }

  public final short getNumberFormatId()
  {
    return this.numberFormat.getId();
  }

  public final int index2Color(int index)
  {
    return getPalette().getColor(index);
  }

  /**
   * Overwrites all four color values from their indices without checking the unresolved flags, so
   * values2Indexes must run first or a color set by value is replaced by the palette color of its
   * old index.
   */
  public void indexes2Values()
  {
    this.fontColor = index2Color(this.fontColorIndex);
    this.patternFG = index2Color(this.patternFGIndex);
    this.patternBG = index2Color(this.patternBGIndex);
    this.lineColor = index2Color(this.lineColorIndex);
  }

  /**
   * Clears every defined flag and the four change flags; the attribute values and the unresolved
   * flags keep what they held.
   */
  public void init()
  {
    setAllDefined(false);
    this.lineChanged = (this.styleModified = this.modified = this.formatChanged = false);
  }

  public final boolean isFontBold()
  {
    return this.fontBold;
  }

  public final boolean isFontItalic()
  {
    return this.fontItalic;
  }

  public final boolean isFontOutline()
  {
    return this.fontOutline;
  }

  public final boolean isFontShadow()
  {
    return this.fontShadow;
  }

  public final boolean isFontStrikeout()
  {
    return this.fontStrikeout;
  }

  public final boolean isFontUnderline()
  {
    return this.fontUnderline;
  }

  public final boolean isLineAuto()
  {
    return this.lineAuto;
  }

  public final boolean isPatternAuto()
  {
    return this.patternAuto;
  }

  /**
   * Codes 0 to 8, 13 to 17 and 34 to 38 each map to one of the 19 flags that setAllDefined
   * assigns; any other code, such as 9 or 20, throws CellException 2. The result is the negated
   * flag.
   */
  public boolean isUndefined(short attribute)
    throws CellException
  {
    boolean defined = false;
    switch (attribute)
    {
      case 0: 
        defined = this.fontNameDefined;
        break;
      case 1: 
        defined = this.fontSizeDefined;
        break;
      case 2: 
        defined = this.boldDefined;
        break;
      case 3: 
        defined = this.italicDefined;
        break;
      case 4: 
        defined = this.underlineDefined;
        break;
      case 5: 
        defined = this.strikeoutDefined;
        break;
      case 6: 
        defined = this.fontColorDefined;
        break;
      case 7: 
        defined = this.outlineDefined;
        break;
      case 8: 
        defined = this.shadowDefined;
        break;
      case 13: 
        defined = this.patternDefined;
        break;
      case 14: 
        defined = this.patternFGDefined;
        break;
      case 15: 
        defined = this.patternBGDefined;
        break;
      case 16: 
        defined = this.numberFormatDefined;
        break;
      case 17: 
        defined = this.numberFormatLocalDefined;
        break;
      case 38: 
        defined = this.patternAutoDefined;
        break;
      // Code 37 reads fontColorSet, which only setLineAuto and the bulk setters raise.
      case 37: 
        defined = this.fontColorSet;
        break;
      case 35: 
        defined = this.fontSizeSet;
        break;
      case 34: 
        defined = this.numberFormatSet;
        break;
      case 36: 
        defined = this.patternBGSet;
        break;
      default: 
        throw new CellException((short)2);
    }
    return !defined;
  }

  /**
   * Assigns one value to all 19 flags that isUndefined can query, in a single chained assignment.
   */
  public void setAllDefined(boolean defined)
  {
    this.fontColorSet = (this.patternBGSet = this.fontSizeSet = this.numberFormatSet = this.patternFGDefined = this.patternBGDefined = this.patternAutoDefined = this.patternDefined = this.numberFormatLocalDefined = this.numberFormatDefined = this.shadowDefined = this.outlineDefined = this.fontColorDefined = this.strikeoutDefined = this.underlineDefined = this.italicDefined = this.boldDefined = this.fontSizeDefined = this.fontNameDefined = defined);
  }

  public final void setFontBold(boolean value)
  {
    this.fontBold = value;
    this.modified = true;
    this.boldDefined = true;
  }

  /**
   * Stores a color value, not an index; raising the unresolved flag makes the next values2Indexes
   * derive fontColorIndex from it.
   */
  public final void setFontColor(int color)
  {
    this.fontColor = color;
    this.modified = true;

    this.fontColorUnresolved = true;
    this.fontColorDefined = true;
  }

  public final void setFontColor(Color color)
  {
    setFontColor(color.getRGB());
  }

  /**
   * The index now wins over any earlier color value, because clearing the unresolved flag stops
   * values2Indexes from overwriting it.
   */
  public final void setFontColorIndex(int index)
  {
    this.fontColorIndex = index;

    this.fontColorUnresolved = false;

    this.modified = true;
    this.fontColorDefined = true;
  }

  public final void setFontItalic(boolean value)
  {
    this.fontItalic = value;
    this.modified = true;
    this.italicDefined = true;
  }

  public final void setFontName(String name)
  {
    this.fontName = name;
    this.modified = true;
    this.fontNameDefined = true;
  }

  public final void setFontOutline(boolean value)
  {
    this.fontOutline = value;
    this.modified = true;
    this.outlineDefined = true;
  }

  public final void setFontShadow(boolean value)
  {
    this.fontShadow = value;
    this.modified = true;
    this.shadowDefined = true;
  }

  /**
   * Takes twentieths of a point; a negative size throws CellException 2 before any field changes.
   */
  public final void setFontSize(int size)
    throws CellException
  {
    if (size < 0) {
      throw new CellException((short)2);
    }
    this.fontSize = size;
    this.modified = true;
    this.fontSizeDefined = true;
  }

  public final void setFontSizeInPoints(double points)
    throws CellException
  {
    // Rounds to the nearest twentieth: 10.53 points gives 210.6 + 0.5, truncated to 211. An input
    // that truncates below zero, such as -1 point giving -19, throws in setFontSize.
    setFontSize((int)(points * 20.0D + 0.5D));
  }

  public final void setFontStrikeout(boolean value)
  {
    this.fontStrikeout = value;
    this.modified = true;
    this.strikeoutDefined = true;
  }

  public final void setFontUnderline(boolean value)
  {
    this.fontUnderline = value;
    this.modified = true;
    this.underlineDefined = true;
  }

  public final void setLineAuto(boolean value)
  {
    this.lineAuto = value;
    this.lineChanged = true;
    this.fontColorSet = true;
  }

  public final void setLineColor(int color)
  {
    this.lineColor = color;
    this.lineChanged = true;

    this.lineColorUnresolved = true;
    this.fontSizeSet = true;
  }

  public final void setLineColorIndex(int index)
  {
    this.lineColorIndex = index;

    this.lineColorUnresolved = false;

    this.lineChanged = true;
    this.fontSizeSet = true;
  }

  public final void setLineStyle(int style)
    throws CellException
  {
    // Example: 10 or -1 throws CellException 2 and leaves the style unchanged; 255 is accepted.
    if (((style < 0) || (style > 9)) && (style != 255)) {
      throw new CellException((short)2);
    }
    this.lineStyle = style;
    this.lineChanged = true;
    this.numberFormatSet = true;
  }

  public final void setLineWeight(int weight)
  {
    this.lineWeight = weight;
    this.lineChanged = true;
    this.patternBGSet = true;
  }

  public final void setPattern(short value)
    throws CellException
  {
    // Range is inclusive, so 64 is accepted and 65 throws CellException 2.
    if ((value < 0) || (value > 64)) {
      throw new CellException((short)2);
    }
    this.pattern = value;
    this.styleModified = true;
    this.patternDefined = true;
  }

  public final void setPatternAuto(boolean value)
  {
    this.patternAuto = value;
    this.styleModified = true;
    this.patternAutoDefined = true;
  }

  public final void setPatternBG(int color)
  {
    this.patternBG = color;
    this.styleModified = true;

    this.patternBGUnresolved = true;
    this.patternBGDefined = true;
  }

  public final void setPatternBG(Color color)
  {
    setPatternBG(color.getRGB());
  }

  public final void setPatternBGIndex(int index)
  {
    this.patternBGIndex = index;

    this.patternBGUnresolved = false;

    this.styleModified = true;
    this.patternBGDefined = true;
  }

  public final void setPatternFG(int color)
  {
    this.patternFG = color;
    this.styleModified = true;

    this.patternFGUnresolved = true;
    this.patternFGDefined = true;
  }

  public final void setPatternFG(Color color)
  {
    setPatternFG(color.getRGB());
  }

  public final void setPatternFGIndex(int index)
  {
    this.patternFGIndex = index;

    this.patternFGUnresolved = false;

    this.styleModified = true;
    this.patternFGDefined = true;
  }

  /**
   * Uses the same codes as isUndefined and stores the negated argument in the matching flag; any
   * other code throws CellException 2 and no flag changes.
   */
  public void setUndefined(short attribute, boolean undefined)
    throws CellException
  {
    boolean defined = !undefined;
    switch (attribute)
    {
      case 0: 
        this.fontNameDefined = defined;
        break;
      case 1: 
        this.fontSizeDefined = defined;
        break;
      case 2: 
        this.boldDefined = defined;
        break;
      case 3: 
        this.italicDefined = defined;
        break;
      case 4: 
        this.underlineDefined = defined;
        break;
      case 5: 
        this.strikeoutDefined = defined;
        break;
      case 6: 
        this.fontColorDefined = defined;
        break;
      case 7: 
        this.outlineDefined = defined;
        break;
      case 8: 
        this.shadowDefined = defined;
        break;
      case 13: 
        this.patternDefined = defined;
        break;
      case 14: 
        this.patternFGDefined = defined;
        break;
      case 15: 
        this.patternBGDefined = defined;
        break;
      case 16: 
        this.numberFormatDefined = defined;
        break;
      case 17: 
        this.numberFormatLocalDefined = defined;
        break;
      case 38: 
        this.patternAutoDefined = defined;
        break;
      case 37: 
        this.fontColorSet = defined;
        break;
      case 35: 
        this.fontSizeSet = defined;
        break;
      case 34: 
        this.numberFormatSet = defined;
        break;
      case 36: 
        this.patternBGSet = defined;
        break;
      default: 
        throw new CellException((short)2);
    }
  }

  public final void setNumberFormat(String format)
    throws CellException
  {
    setNumberFormat(format, 256);
  }

  /**
   * Parses into a fresh format first, so a parse failure throws CellException 16 and keeps the
   * current format. Both defined flags are raised because both string views come from the one
   * stored object.
   */
  protected final void setNumberFormat(String format, int mode)
    throws CellException
  {
    NumberFormat2 parsed = new NumberFormat2(0, false);
    if (!parsed.parse(getGroup(), new TextBuffer(format), null, mode)) {
      throw new CellException((short)16);
    }

    this.numberFormat = parsed;
    this.formatChanged = true;

    this.numberFormatLocalDefined = true;
    this.numberFormatDefined = true;
  }

  public final void setNumberFormatLocal(String format)
    throws CellException
  {
    setNumberFormat(format, 1);
  }

  /**
   * Raises all four change flags at once, so every group counts as changed; no defined flag is
   * touched.
   */
  public void useAllFormats()
  {
    this.lineChanged = true;
    this.styleModified = true;
    this.modified = true;
    this.formatChanged = true;
  }

  /**
   * Recomputes only indices whose color was set by value; the pattern foreground is matched with
   * palette mode 1, the other three colors with mode 0.
   */
  public void values2Indexes()
  {
    if (this.fontColorUnresolved) {
      this.fontColorIndex = color2Index(this.fontColor, 0);
    }
    if (this.patternFGUnresolved) {
      this.patternFGIndex = color2Index(this.patternFG, 1);
    }
    if (this.patternBGUnresolved) {
      this.patternBGIndex = color2Index(this.patternBG, 0);
    }
    if (this.lineColorUnresolved) {
      this.lineColorIndex = color2Index(this.lineColor, 0);
    }
  }
}
