/*
 * Checked exception that carries a short error code taken from the constants below. The
 * one-argument constructor looks up its message text from the shared FormatDefaults instance by
 * that code. The two-argument constructor uses the caller's text as given. Both keep the code,
 * which getError returns so a catch site can branch on it instead of on the message.
 */
package com.mirafen;

import sheet.format.FormatDefaults;

public class CellException extends Exception {
    /**
     * The codes use each value from 1 to 50 exactly once, in no numeric order. A new code needs an
     * unused value such as 51, and existing values should stay as they are, since they also key
     * the message lookup.
     */
    public static final short ARRAY_OVERFLOW = 46;
    public static final short BAD_ARGUMENT = 2;
    public static final short BAD_FORMULA = 4;
    public static final short BAD_HSS = 8;
    public static final short BAD_INPUTMASK = 41;
    public static final short BAD_NUMBER_FORMAT = 16;
    public static final short BAD_RC = 7;
    public static final short BAD_VALIDATIONRULE = 40;
    public static final short BUF_TOO_SHORT = 5;
    public static final short CANCEL = 23;
    public static final short CANT_DELETE_NAME_IN_USE = 32;
    public static final short FORMULA_TOO_LONG = 26;
    public static final short GENERAL = 1;
    public static final short INSERT_SHIFT_OFF_WORKBOOK = 13;
    public static final short INVALID_FILE = 12;
    public static final short INVALID_NAME = 31;
    public static final short INVALID_OBJECT_TYPE = 37;
    public static final short INVALID_REQUEST = 39;
    public static final short LOCKED_CELLS_CANNOT_BE_MODIFIED = 29;
    public static final short LOCKED_DOCUMENT_CANNOT_BE_MODIFIED = 30;
    public static final short MUST_HAVE_LOCK = 47;
    public static final short NO_MEMORY = 3;
    public static final short NO_ODBC_CONNECTION = 43;
    public static final short NO_TRANSACTION = 20;
    public static final short NO_WINDOW = 34;
    public static final short NO_WORKBOOK = 10;
    public static final short NOT_FOUND = 6;
    public static final short NOTHING_TO_PASTE = 15;
    public static final short NOTHING_TO_PRINT = 21;
    public static final short OBJECT_NOT_FOUND = 38;
    public static final short ONLY_ONE_RANGE = 14;
    public static final short PASTE_WOULD_OVERFLOW_SHEET = 28;
    public static final short PRINT_MARGINS_DONT_FIT = 22;
    public static final short SELECTION = 35;
    public static final short STRING_TOO_LONG = 25;
    public static final short TOO_MANY_FONTS = 17;
    public static final short TOO_MANY_HSS = 9;
    public static final short TOO_MANY_OBJECTS = 36;
    public static final short TOO_MANY_SELECTED_RANGES = 18;
    public static final short UNABLE_TO_FIND_NAME = 33;
    public static final short UNABLE_TO_INITIALIZE_PRINTER = 24;
    public static final short UNABLE_TO_LOAD_ODBC = 44;
    public static final short UNABLE_TO_OPEN_CLIPBOARD = 27;
    public static final short UNABLE_TO_OPEN_FILE = 11;
    public static final short UNABLE_TO_WRITE_FILE = 19;
    public static final short UNSUPPORTED_FEATURE = 45;
    public static final short UNSUPPORTED_SQL_TYPE = 48;
    public static final short VALIDATION_FAILED = 42;
    public static final short PARTIAL_ARRAY_FORMULA_CANNOT_BE_MODIFIED = 49;
    public static final short DUPLICATE_SHEET_NAME = 50;
    /**
     * Set only by the constructors and never changed afterwards, so the code is fixed for the
     * exception's lifetime.
     */
    private short error;

    public CellException(short error) {
        // The message is resolved once, here, from the code.
        super(FormatDefaults.getInstance().getErrorMessage(error));
        this.error = error;
    }

    /**
     * No lookup happens here, so the text need not match the code's standard message.
     */
    public CellException(short errorCode, String message) {
        super(message);
        error = errorCode;
    }

    public final short getError() {
        return error;
    }
}
