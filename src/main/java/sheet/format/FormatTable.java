/*
 * Holds the built-in number format table and fixed English strings for errors, day names and month
 * names, and answers lookups against them. The constructor loads inherited defaults through
 * initDefaults, and getFormat, isDateOrTimeFormat and mapToBuiltinFormat later read those
 * settings. localeStyle selects alternative patterns for formats 15 to 17, useAltCalendar picks
 * between two targets for formats 32 and 33, and visibleFlag decides whether format 30 counts as a
 * date or time. A format whose table entry is null is resolved through mapToBuiltinFormat to a
 * filled entry.
 */
package sheet.format;

import app.model.TextBuffer;

public class FormatTable
    extends FormatDefaults {

  /**
   * Indexed by format number 0 to 63, giving 64 entries. A null entry marks an extended format
   * that getFormat resolves through mapToBuiltinFormat, so each null index needs a mapping there
   * to a non-null index.
   */
  String[] builtinFormats = new String[] {
      "", "0", "0.00", "#,##0", "#,##0.00", "", // 0, 1, 2, 3, 4, 5
      "", "", // 6, 7
      "", "0%", "0.00%", "", "", "", // 8, 9, 10, 11, 12, 13
      "", "", "", "", "", // 14, 15, 16, 17, 18
      "", "", "", "", // 19, 20, 21, 22
      "", "", "", // 23, 24, 25
      "", null, null, null, "", null, null, null, null, null, null, // 26-36
      "", "", // 37, 38
      "", "", // 39, 40
      "", // 41
      "", // 42
      "", // 43
      "", "", "", "", // 44, 45, 46, 47
      "", "@", // 48, 49
      null, null, null, null, null, null, null, null, null, null, null, null, null, null // 50-63
  };

  /**
   * Shared zero-length array; every call to getFormatBytes returns this same instance.
   */
  static final byte[] emptyBytes = {
  };

  FormatTable() {
    initDefaults();
  }

  /**
   * Initializes default settings.  Called by constructor.
   */
  protected final void initDefaults() {
    // Every field set here is inherited from FormatDefaults.
    nullText = "";
    listSeparator = ';';
    currencyBuffer = new TextBuffer("$");
    iterative = false;
    // These chained assignments need flags and displayFlags to hold at least two elements each.
    flags[1] = flags[0] = useLocale = false;
    displayFlags[1] = displayFlags[0] = false;
    hidden = true;
    dirtyFlag = 2;
    dateSeparator = '/';
    visibleFlag = 0;
    positivePrefix = "";
    negativePrefix = "";
    yearFormat = "yy";
    rowStart = 1;
    columnStart = 1;
    sheetStart = 1;
    sheetEnd = 2;
    useSeparators = false;
    // While this stays true, mapToBuiltinFormat sends format 32 to 18 and format 33 to 19.
    useAltCalendar = true;
    decimalSeparator = '.';
    thousandsSep = ',';
    timeSeparator = ':';
    argSeparator = ',';
    argSeparatorText = ",";
    arraySeparator = ',';
    rowSeparator = ';';
    // Style 0 leaves formats 15 to 17 to the table lookup in getFormat.
    localeStyle = 0;
    caseFlag = roundFlag = false;
  }

  protected static final String[] errorMessages = {
        /*  0 */ "No error.",
        /*  1 */ "General error.",
        /*  2 */ "Invalid argument.",
        /*  3 */ "Insufficient memory.",
        /*  4 */ "Invalid formula syntax.",
        /*  5 */ "Buffer too small.",
        /*  6 */ "Not found.",
        /*  7 */ "Invalid cell reference.",
        /*  8 */ "Invalid HSS.",
        /*  9 */ "Too many tables.",
        /* 10 */ "Attempted to perform operation without an attached table.",
        /* 11 */ "Unable to open file.",
        /* 12 */ "Invalid file.",
        /* 13 */ "Insert would shift cells off table.",
        /* 14 */ "Invalid selection - one range must be selected for this command.",
        /* 15 */ "Attempted paste with no valid data on clipboard.",
        /* 16 */ "Invalid number format.",
        /* 17 */ "Too many font styles.",
        /* 18 */ "Too many selected ranges.",
        /* 19 */ "Error while writing file.",
        /* 20 */ "Attempted commit or rollback with no transaction.",
        /* 21 */ "Nothing to print.",
        /* 22 */ "Print margins don't fit on page.",
        /* 23 */ "Operation canceled.",
        /* 24 */ "Unable to initialize printer.",
        /* 25 */ "String too long.",
        /* 26 */ "Formula too long.",
        /* 27 */ "Unable to open clipboard.",
        /* 28 */ "Pasting from clipboard would overflow sheet.",
        /* 29 */ "Locked cells cannot be modified.",
        /* 30 */ "Sheet with protection enabled\ncannot be modified by this command.",
        /* 31 */ "Invalid name.",
        /* 32 */ "Cannot delete name which is in use.",
        /* 33 */ "Unable to find name.",
        /* 34 */ "View is not attached to a window.",
        /* 35 */ "Current selection is inappropriate.",
        /* 36 */ "Too many objects.",
        /* 37 */ "Invalid object type.",
        /* 38 */ "Object not found.",
        /* 39 */ "Invalid request.",
        /* 40 */ "Invalid formula syntax for validation rule.",
        /* 41 */ "Invalid input mask.",
        /* 42 */ "Validation failed.",
        /* 43 */ "No valid ODBC connection. Use ODBCConnect to establish a connection.",
        /* 44 */ "Unable to load ODBC libraries. Make sure ODBC is installed on your system.",
        /* 45 */ "This version of Mirafen does not support the requested feature.",
        /* 46 */ "Array overflow",
        /* 47 */ "Must have lock (see View.getLock()).",
        /* 48 */ "This query contains an unsupported SQL type.",
        /* 49 */ "Partial array entered formula cannot be modified.",
        /* 50 */ "Duplicate sheet names are not allowed."
  };

  /**
   * The error code is used directly as the array index with no bounds check, so any code outside 0
   * to 50 throws ArrayIndexOutOfBoundsException.
   */
  public final String getErrorMessage(short error) {
    return errorMessages[error];
  }

  /**
   * Zero-based: index 0 is Sunday and index 6 is Saturday, as getDayName and getDayAbbreviation
   * expect.
   */
  protected static String[] dayNames = {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

  protected static String[] dayAbbreviations = {
        "", "", "", "", "", "", ""};

  /**
   * Stored zero-based, but the month getters take a one-based month and subtract 1, so 1 gives
   * January and 12 gives December, while 0 or 13 throws.
   */
  protected static String[] monthNames = {
        "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

  protected static String[] monthAbbreviations = {
        "", "", "", "", "", "", "", "", "", "", "", ""};

  public final String getDayName(int unit) {
    return dayNames[unit];
  }

  public final String getMonthName(int index) {
    return monthNames[index - 1];
  }

  public final String getDayAbbreviation(int unit) {
    return dayAbbreviations[unit];
  }

  public final String getMonthAbbreviation(int index) {
    return monthAbbreviations[index - 1];
  }

  /**
   * Maps codes 1 to 8 to display strings; any other code, including 0 and negative values, keeps
   * the default #ERROR!.
   */
  public final String getErrorString(short code) {
    String result = "#ERROR!";
    switch (code) {
    case 1:
      result = "#NULL!";
      break;

    case 2:
      result = "#DIV/0!";
      break;

    case 3:
      result = "#VALUE!";
      break;

    case 4:
      result = "#REF!";
      break;

    case 5:
      result = "#NAME?";
      break;

    case 6:
      result = "#NUM!";
      break;

    case 7:
      result = "";
      break;

    case 8:
      result = "#FORMULA!";
      break;
    }

    return result;
  }

  /**
   * The argument is a format index from 0 to 63. For formats 15 to 17, a localeStyle of 1 to 4
   * returns a fixed day, month and year pattern before the table is consulted.
   */
  public final String getFormat(int locale) {
    if (locale >= 15 && locale <= 17) {
      switch (localeStyle) {
      case 1:
        switch (locale) {
        case 15:
        default:
          return "d/\\ mmm\\ yyyy";

        case 16:
          return "d/\\ mmm";

        case 17:
          return "mmm\\ yyyy";
        }

      case 2:
        switch (locale) {
        case 15:
        default:
          return "yyyy/\\ mmm\\ d/";

        case 16:
          return "mmm\\ d/";

        case 17:
          return "yyyy/\\ mmm";
        }

      case 3:
        switch (locale) {
        case 15:
        default:
          return "d\\.\\ mmm\\ yyyy";

        case 16:
          return "d\\.\\ mmm";

        case 17:
          return "mmm\\ yyyy";
        }

      case 4:
        switch (locale) {
        case 15:
        default:
          return "yyyy\\.\\ mmm\\ d\\.";

        case 16:
          return "mmm\\ d\\.";

        case 17:
          return "yyyy\\.\\ mmm";
        }

      // A localeStyle of 0 or above 4 breaks out here and falls through to the table lookup.
      default:
        break;
      }
    }

    // For example, format 32 holds null, so with useAltCalendar true this returns
    // builtinFormats[18]; any index outside 0 to 63 throws.
    return builtinFormats[locale] == null
        ? builtinFormats[mapToBuiltinFormat(locale)]
        : builtinFormats[locale];
  }

  public final int getBuiltinFormatCount() {
    return builtinFormats.length;
  }

  public final byte[] getFormatBytes() {
    return emptyBytes;
  }

  /**
   * Accepts 5 to 8, 23 to 26 and 37 to 44; the range 23 to 26 also lies inside the date ranges of
   * isDateOrTimeFormat.
   */
  public final boolean isCurrencyFormat(int format) {
    return (format >= 5 && format <= 8)
        || (format >= 23 && format <= 26)
        || (format >= 37 && format <= 44);
  }

  public final boolean isDateOrTimeFormat(int format) {
    // Specific cases override the ranges. Format 30 depends on visibleFlag, 23 and 24 depend on
    // format entry 5, and 25 and 26 depend on entry 7.
    switch (format) {
    default:
      return (format >= 23 && format <= 36)
          || (format >= 50 && format <= 63);

    case 30:
      // visibleFlag is 0 after initDefaults, so format 30 counts as a date or time by default.
      return visibleFlag == 0;

    case 23:
    case 24:
      return getFormatEntry(5).matches("");

    case 25:
    case 26:
      return getFormatEntry(7).matches("");
    }
  }

  /**
   * Maps extended formats to builtin formats.
   * @param format format index to map.
   * @return index of best builtin format match.
   */
  public final int mapToBuiltinFormat(int format) {
    // Together, these tests cover every index that holds null in builtinFormats; any other index
    // passes through unchanged, for example 9 returns 9.
    if ((format >= 27 && format <= 29)
        || (format >= 34 && format <= 36)
        || (format >= 50 && format <= 54)
        || (format >= 59 && format <= 63)) {
      return 0;
    }

    if (format == 31 || (format >= 55 && format <= 58)) {
      return 14;
    }

    if (format == 32) {
      // When useAltCalendar is false, the mapping uses 20 here and 21 for format 33.
      return !useAltCalendar ? 20 : 18;
    }

    if (format == 33) {
      return !useAltCalendar ? 21 : 19;
    }

    return format;
  }
}
