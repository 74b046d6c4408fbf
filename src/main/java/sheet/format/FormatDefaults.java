/*
 * Holds the program-wide locale settings as public mutable fields and declares abstract lookups
 * for error texts, month names and built-in format codes. getInstance builds a single FormatTable
 * on first use under the class lock, so every caller of it shares one object and its field values.
 * getFormatEntry wraps the subclass's format strings in TextBuffers on demand and caches them per
 * index.
 */
package sheet.format;

import app.model.TextBuffer;

/**
 * The locale defaults: separators, names, messages and built-in number formats. One instance, a
 * FormatTable, serves the whole program.
 */
public abstract class FormatDefaults {

  /**
   * Null until the first getInstance call, and read and written only inside that synchronized
   * static method.
   */
  private static FormatDefaults instance;

  public String nullText;
  public char listSeparator;
  public TextBuffer currencyBuffer;
  public boolean iterative;
  public boolean[] flags = new boolean[2];
  public boolean useLocale;
  public boolean[] displayFlags = new boolean[2];
  public boolean hidden;
  public int dirtyFlag;
  public char dateSeparator;
  public int visibleFlag;
  public String positivePrefix;
  public String negativePrefix;
  public String yearFormat;
  public int rowStart;
  public int columnStart;
  public int sheetStart;
  public int sheetEnd;
  public boolean useSeparators;
  public boolean useAltCalendar;
  public char decimalSeparator;
  public char thousandsSep;
  public char timeSeparator;
  public char argSeparator;
  public String argSeparatorText;
  public char rowSeparator;
  public char arraySeparator;
  public int localeStyle;
  public int dateOrder;
  public boolean caseFlag;
  public boolean roundFlag;

  private TextBuffer[] formatEntries;

  public static synchronized FormatDefaults getInstance() {
    if (instance == null) {
      instance = new FormatTable();
    }
    return instance;
  }

  public abstract String getErrorMessage(short error);

  public abstract String getErrorString(short code);

  public abstract String getMonthName(int index);

  public abstract String getMonthAbbreviation(int index);

  public abstract String getFormat(int index);

  public abstract int getBuiltinFormatCount();

  /**
   * The text of built-in format index, kept once made.
   */
  public final synchronized TextBuffer getFormatEntry(int index) {
    // The cache is sized from getBuiltinFormatCount once, on first use, so an index outside 0 to
    // count minus 1 throws ArrayIndexOutOfBoundsException.
    if (formatEntries == null) {
      formatEntries = new TextBuffer[getBuiltinFormatCount()];
    }
    // Each index is built at most once; later calls return the same TextBuffer object.
    if (formatEntries[index] == null) {
      formatEntries[index] = new TextBuffer(getFormat(index));
    }
    return formatEntries[index];
  }
}
