/*
 * Evaluates a group of built-in spreadsheet functions, where each instance pairs a function id
 * with a kind byte that selects a branch in evaluate or evaluateChecked. Arguments arrive in a
 * CellValue array starting at index n, and each branch writes its result or an error code back
 * into array[n], reusing that slot's text buffer for text results. Aggregation runs aggregateRange
 * over the chained linked arguments: visitRectangle walks the stored cells of areas, accumulate
 * feeds running totals kept in evalContext.workspace, and finishAggregate turns those totals into
 * the chosen statistic. Runtime-info names, cell-property names and date units are matched
 * case-insensitively against fixed tables, and the matched position selects the case.
 */
package formula;

import com.mirafen.CellFormat3;
import com.mirafen.CellRange2;
import com.mirafen.GraphicObject;
import com.mirafen.CellSlotList;
import com.mirafen.Sheet;
import com.mirafen.Workbook;
import app.model.Cell;
import app.model.CellMatrix;
import app.model.DateTime;
import app.model.TextBuffer;

/**
 * Each instance runs one function. The kind byte picks the branch, and the same kind means
 * different things in evaluate and in evaluateChecked.
 */
class SpreadsheetFunction extends FunctionBase {
    /**
     * Set at construction; the default constructor uses values 0 to 7, and a kind with no case in
     * a method leaves array[n] untouched by that method.
     */
    byte kind;

    /**
     * The index of the first match picks the case in evaluateChecked, so entries must not be
     * reordered or inserted. No match yields 42, which reports error 3.
     */
    private static final TextBuffer[] propertyNames = { new TextBuffer("across"), new TextBuffer("address"), new TextBuffer("backgroundcolor"), new TextBuffer("bold"), new TextBuffer("bottomborder"), new TextBuffer("bottombordercolor"), new TextBuffer("col"), new TextBuffer("color"), new TextBuffer("contents"), new TextBuffer("coord"), new TextBuffer("datatype"), new TextBuffer("filedate"), new TextBuffer("filename"), new TextBuffer("fontface"), new TextBuffer("fontsize"), new TextBuffer("format"), new TextBuffer("formulatype"), new TextBuffer("halign"), new TextBuffer("height"), new TextBuffer("italic"), new TextBuffer("leftborder"), new TextBuffer("leftbordercolor"), new TextBuffer("orientation"), new TextBuffer("parentheses"), new TextBuffer("pattern"), new TextBuffer("patterncolor"), new TextBuffer("prefix"), new TextBuffer("protect"), new TextBuffer("rightborder"), new TextBuffer("rightbordercolor"), new TextBuffer("rotation"), new TextBuffer("row"), new TextBuffer("sheet"), new TextBuffer("sheetname"), new TextBuffer("textcolor"), new TextBuffer("topborder"), new TextBuffer("topbordercolor"), new TextBuffer("type"), new TextBuffer("underLine"), new TextBuffer("valign"), new TextBuffer("width"), new TextBuffer("wrap") };

    /**
     * Searched by evaluate's kind 5 using the first case-insensitive match. There are 31 entries,
     * so no match gives index 31 and error 3, while a matched name without its own branch gives
     * error 7. The switch uses positions, so the order must stay fixed; for example, 6 is
     * directory and 29 is worksheet-number.
     */
    private static final TextBuffer[] runtimeNames = { new TextBuffer("author"), new TextBuffer("creation-date"), new TextBuffer("editing-time"), new TextBuffer("dbreturncode"), new TextBuffer("dbdrivermessage"), new TextBuffer("dbrecordcount"), new TextBuffer("directory"), new TextBuffer("last-revision-by"), new TextBuffer("last-revision-date"), new TextBuffer("macro-step"), new TextBuffer("macro-trace"), new TextBuffer("memavail"), new TextBuffer("memused"), new TextBuffer("mode"), new TextBuffer("numfile"), new TextBuffer("origin"), new TextBuffer("osreturncode"), new TextBuffer("osversion"), new TextBuffer("recalc"), new TextBuffer("release"), new TextBuffer("setup-user-name"), new TextBuffer("screen-height"), new TextBuffer("screen-width"), new TextBuffer("selection"), new TextBuffer("selection-part"), new TextBuffer("selection-type"), new TextBuffer("system"), new TextBuffer("totmem"), new TextBuffer("windir"), new TextBuffer("worksheet-number"), new TextBuffer("worksheet-size") };

    /**
     * Units for kind 7 in evaluate, matched case-insensitively. Positions 0 to 5 select Y, M, D,
     * MD, YM and YD, and no match gives 6, which reports error 6.
     */
    private static final TextBuffer[] dateUnitNames = { new TextBuffer("Y"), new TextBuffer("M"), new TextBuffer("D"), new TextBuffer("MD"), new TextBuffer("YM"), new TextBuffer("YD") };

    /**
     * Indexed by a format's numType in the prefix property, so numType has to stay within 0..6
     * there.
     */
    private static final String[] alignPrefixes = { "'", "'", "^", "\"", "\\", "'", "^" };

    /**
     * Values for the letters of the string IVXLCDM used in appendRoman; index k here and character
     * k there must stay parallel.
     */
    private static final short[] romanValues = { 1, 5, 10, 50, 100, 500, 1000 };

    /**
     * One row per Roman form, 0 to 4. Each row lists subtractive values in ascending order and
     * ends in a 0 sentinel, which stops the scan in appendRoman.
     */
    private static final short[][] romanSubtractiveValues = new short[][] { new short[] { 4, 9, 40, 90, 400, 900, 0 }, new short[] { 45, 95, 450, 950, 0 }, new short[] { 49, 99, 490, 990, 0 }, new short[] { 495, 995, 0 }, new short[] { 499, 999, 0 } };

    /**
     * Parallel to romanSubtractiveValues, without the sentinel. A pair at position k is written
     * only if the remaining number is at most this bound; for example, form 0 writes XC for 90 to
     * 99 but not for 140, where C is written instead.
     */
    private static final short[][] romanUpperBounds = new short[][] { new short[] { 4, 9, 49, 99, 499, 999 }, new short[] { 49, 99, 499, 999 }, new short[] { 49, 99, 499, 999 }, new short[] { 499, 999 }, new short[] { 499, 999 } };

    /**
     * The text written for each subtractive value, aligned entry by entry with
     * romanSubtractiveValues; for example, form 4 pairs 999 with IM.
     */
    private static final String[][] romanSubtractivePairs = new String[][] { new String[] { "IV", "IX", "XL", "XC", "CD", "CM" }, new String[] { "VL", "VC", "LD", "LM" }, new String[] { "IL", "IC", "XD", "XM" }, new String[] { "VD", "VM" }, new String[] { "ID", "IM" } };

    /**
     * Builds one instance per function id; this constructor keeps no reference to them. Kind 1,
     * for example, converts to radians in evaluate but writes Roman numerals in evaluateChecked.
     */
    SpreadsheetFunction() {
        // Kind numbers repeat across ids: 337 and 344 both get kind 0, and 342 and 354 both get
        // kind 1, so such ids run the same branch.
        new SpreadsheetFunction((short) 337, (byte) 0).protectedFlag = 4128;
        new SpreadsheetFunction((short) 342, (byte) 1).protectedFlag = 4128;
        new SpreadsheetFunction((short) 343, (byte) 2).protectedFlag = 4128;
        new SpreadsheetFunction((short) 75, (byte) 3).protectedFlag = 4128;
        // Ids 358 and 359 are the only ones given protectedFlag 4144 and extraFlags 16; the local
        // variable lets both fields be set on one instance.
        SpreadsheetFunction spreadsheetFunction;
        (spreadsheetFunction = new SpreadsheetFunction((short) 358, (byte) 6)).protectedFlag = 4144;
        spreadsheetFunction.extraFlags = 16;
        new SpreadsheetFunction((short) 125, (byte) 5).protectedFlag = 4128;
        new SpreadsheetFunction((short) 347, (byte) 4).protectedFlag = 4128;
        new SpreadsheetFunction((short) 244, (byte) 5).protectedFlag = 4128;
        new SpreadsheetFunction((short) 344, (byte) 0).protectedFlag = 4128;
        new SpreadsheetFunction((short) 354, (byte) 1).protectedFlag = 4128;
        SpreadsheetFunction spreadsheetFunction2;
        (spreadsheetFunction2 = new SpreadsheetFunction((short) 359, (byte) 2)).protectedFlag = 4144;
        spreadsheetFunction2.extraFlags = 16;
        new SpreadsheetFunction((short) 228, (byte) 3).protectedFlag = 4128;
        new SpreadsheetFunction((short) 267, (byte) 4).protectedFlag = 4128;
        new SpreadsheetFunction((short) 351, (byte) 7).protectedFlag = 4128;
    }

    SpreadsheetFunction(final short n, final byte kind) {
        super(n);
        this.kind = kind;
    }

    /**
     * Writes the named JVM system property as text into cellValue; any Throwable from the lookup,
     * such as a SecurityException, is turned into error 10 in the cell.
     */
    private static void fetchSystemProperty(final CellValue cellValue, final String s) {
        try {
            cellValue.setString(System.getProperty(s));
        }
        catch (Throwable t) {
            cellValue.setError((short)10);
        }
    }

    /**
     * Runs the single-pass functions. Branches read array[n] (and, for kind 7, the next two slots)
     * and write the result back into array[n]. Kinds 1 and 2 scale the number only when calculate
     * returns true.
     */
    public final void evaluate(final FormulaEvaluator evalContext, final CellValue[] array, final int n) {
        switch (this.kind) {
            default: {
                break;
            }
            case 0: {
                // Kind 0 delegates entirely to evalContext.power(), without touching array or n
                // here.
                evalContext.power();
                return;
            }
            case 1: {
                CellValue cellValue = array[n];

                if (cellValue.calculate(evalContext)) {
                    // Degrees to radians by multiplying by pi/180; for example, 180 becomes about
                    // 3.14159.
                    cellValue.number *= 0.017453292519943295;
                    return;
                }
                break;
            }
            case 2: {
                CellValue cellValue = array[n];

                if (cellValue.calculate(evalContext)) {
                    // Radians to degrees by multiplying by 180/pi; for example, 1 becomes about
                    // 57.2958.
                    cellValue.number *= 57.29577951308232;
                    return;
                }
                break;
            }
            case 3: {
                CellValue cellValue = array[n];

                // When the argument refers to a cell found in the evaluator's rangesA, the result
                // is the number of entries in rangesA, or error 1 if that list is empty. Any other
                // argument that is not type 4 gives error 3. Type 4 values, which the aggregation
                // code treats as errors, pass through unchanged.
                if (cellValue.containsCell(evalContext.rangesA)) {
                    if (evalContext.rangesA.size() > 0) {
                        cellValue.setInt(evalContext.rangesA.size());
                    }
                    else {
                        cellValue.setError((short)1);
                    }
                    return;
                }
                else if (cellValue.type != 4) {
                    cellValue.setError((short)3);
                    return;
                }
                break;
            }
            case 4: {
                CellValue cellValue = array[n];

                // The result is the range's cell count minus the number found in the value after
                // collectRange. The product is taken before collectRange runs; for example, a 3 by
                // 4 range with 5 counted gives 12 - 5 = 7. If the value is not a number
                // afterwards, it is left as the result.
                if (cellValue.prepareRange()) {
                    final double n2 = cellValue.getColCount() * cellValue.getRowCount();

                    evalContext.collectRange(evalContext.context.countAll, 1, n, true);

                    if (cellValue.type == 1) {
                        cellValue.number = n2 - cellValue.number;
                        return;
                    }
                }
                break;
            }
            case 5: {
                final CellValue cellValue = array[n];
                final TextBuffer text = cellValue.text;
                int n3;

                // Linear case-insensitive scan; n3 ends at the matched position, or at 31 when
                // nothing matches.
                for (n3 = 0; n3 < 31 && !SpreadsheetFunction.runtimeNames[n3].equalsIgnoreCase(text); ++n3) {}

                switch (n3) {
                    case 6: {
                        fetchSystemProperty(cellValue, "user.dir");
                        return;
                    }
                    case 29: {
                        // worksheet-number reports the current sheet's index, or error 1 when the
                        // evaluator has no sheet.
                        final Sheet sheet = evalContext.sheet;

                        if (sheet != null) {
                            cellValue.setInt(sheet.getSheetIndex());

                            return;
                        }

                        cellValue.setError((short)1);
                        return;
                    }
                    case 17: {
                        fetchSystemProperty(cellValue, "os.version");
                        return;
                    }
                    case 26: {
                        fetchSystemProperty(cellValue, "os.name");
                        return;
                    }
                    case 27: {
                        // totmem, memavail and memused report JVM heap figures from Runtime, in
                        // bytes; memused is total minus free, taken from two separate calls.
                        final double n2 = Runtime.getRuntime().totalMemory();

                        cellValue.type = 1;
                        cellValue.number = n2;
                        return;
                    }
                    case 11: {
                        final double n2 = Runtime.getRuntime().freeMemory();

                        cellValue.type = 1;
                        cellValue.number = n2;
                        return;
                    }
                    case 12: {
                        final double n2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

                        cellValue.type = 1;
                        cellValue.number = n2;
                        return;
                    }
                    case 18: {
                        // recalc dereferences evalContext.externalResolver, so that field has to
                        // be non-null whenever this name is asked for.
                        cellValue.setString(evalContext.externalResolver.needsRecalc() ? "Automatic" : "Manual");
                        return;
                    }
                    case 19: {
                        // release reports a fixed string from this code, not a value read from the
                        // runtime.
                        cellValue.setString("2.0.2");
                        return;
                    }
                    case 13: {
                        // mode always reports 1, osreturncode always reports 0, and macro-step and
                        // macro-trace always report No.
                        cellValue.type = 1;
                        cellValue.number = 1.0;
                        return;
                    }
                    case 16: {
                        cellValue.type = 1;
                        cellValue.number = 0.0;
                        return;
                    }
                    // Index 31 means no table entry matched.
                    case 31: {
                        cellValue.setError((short)3);
                        return;
                    }
                    case 9:
                    case 10: {
                        cellValue.setString("No");
                        return;
                    }
                    default: {
                        // Table names with no branch here, such as author or origin, give error 7,
                        // which separates a known but unsupported name from an unknown one.
                        cellValue.setError((short)7);
                        return;
                    }
                }
            }
            case 6: {
                // Kind 6 always reports error 7 in evaluate.
                array[n].setError((short)7);
                return;
            }
            case 7: {
                // Requires evaluateArgs(2, n) to succeed and the third argument to evaluate as
                // text; otherwise propagateError(3, n) reports the failure.
                if (evalContext.evaluateArgs(2, n) && array[n + 2].evaluateAsText(evalContext)) {
                    final CellValue cellValue = array[n];
                    // Both dates are serial numbers truncated to int, so 45.9 becomes 45. They are
                    // decoded into the evaluator's shared dateD and dateB objects, which other
                    // calls also reuse.
                    final int n4 = (int)cellValue.number;
                    final int n5 = (int)array[n + 1].number;
                    final TextBuffer text = array[n + 2].text;
                    final DateTime startDate = evalContext.dateD;
                    final DateTime endDate = evalContext.dateB;

                    // Gives error 6 if either serial cannot be decoded or the end serial is before
                    // the start. Equal serials are allowed and give 0 in every unit; in YM the 12
                    // folds back to 0.
                    if (!startDate.setJulianAndFormat(n4, 0) || !endDate.setJulianAndFormat(n5, 0) || n5 < n4) {
                        cellValue.setError((short)6);
                        return;
                    }

                    int n6;

                    // n6 ends at the matched unit, or at 6 when none matches.
                    for (n6 = 0; n6 < 6 && !SpreadsheetFunction.dateUnitNames[n6].equalsIgnoreCase(text); ++n6) {}

                    switch (n6) {
                        case 0: {
                            // Whole years: the year difference, less one when the end's month and
                            // day fall before the start's. For example, start month 5 day 20 and
                            // end month 5 day 10 three years later give 3 - 1 = 2.
                            final double n2 = endDate.year - startDate.year - ((endDate.month < startDate.month || (endDate.month == startDate.month && endDate.day < startDate.day)) ? 1 : 0);

                            cellValue.type = 1;
                            cellValue.number = n2;
                            return;
                        }
                        case 1: {
                            // Whole months: 12 per year plus the month difference, less one when
                            // the end day is before the start day. For example, start month 1 day
                            // 31 and end month 3 day 30 of the same year give 2 - 1 = 1.
                            final double n2 = 12 * (endDate.year - startDate.year) + (endDate.month - startDate.month) - ((endDate.day < startDate.day) ? 1 : 0);

                            cellValue.type = 1;
                            cellValue.number = n2;
                            return;
                        }
                        case 2: {
                            // Days is the plain difference of the serials.
                            cellValue.setInt(n5 - n4);
                            return;
                        }
                        case 3: {
                            // Day difference ignoring months and years. When the end day is
                            // smaller, it borrows the length of the month before the end's month,
                            // with month 1 wrapping to 12 within the end's year. For example,
                            // start day 31 and end day 5 in month 3 of a year whose month 2 has 28
                            // days give 5 + 28 - 31 = 2.
                            final int day = startDate.day;
                            final int day2 = endDate.day;

                            if (day2 >= day) {
                                cellValue.setInt(day2 - day);
                                return;
                            }

                            int n7;

                            if ((n7 = endDate.month - 1) == 0) {
                                n7 = 12;
                            }

                            cellValue.setInt(day2 + DateTime.daysInMonth(n7, endDate.year) - day);
                            return;
                        }
                        case 4: {
                            // Months ignoring years: the month difference, plus 12 when the end
                            // month is not later, minus one when the end day is earlier; a result
                            // of 12 folds to 0. For example, the same month with day 10 then day
                            // 20 gives 0 + 12 - 0 = 12, shown as 0, while day 20 then day 10 gives
                            // 11.
                            int n8 = endDate.month - startDate.month + ((endDate.month > startDate.month) ? 0 : 12) - ((endDate.day >= startDate.day) ? 0 : 1);

                            if (n8 == 12) {
                                n8 = 0;
                            }

                            cellValue.setInt(n8);
                            return;
                        }
                        case 5: {
                            // Days ignoring years, where each position is dayOfYear() plus the day
                            // field. The leap tests below count a year as leap when it is
                            // divisible by 4 and either not divisible by 100, divisible by 400, or
                            // equal to 1900.
                            int n9 = startDate.dayOfYear() + startDate.day;
                            int n10 = endDate.dayOfYear() + endDate.day;

                            if (n10 >= n9) {
                                // If the start year is leap, the end year is not, and the end lies
                                // after month 2, the start position drops by one. In the opposite
                                // case, with an end month of 3 or later, the end position drops by
                                // one instead.
                                if ((startDate.year & 0x3) == 0x0 && (startDate.year % 100 != 0 || startDate.year % 400 == 0 || startDate.year == 1900) && (((endDate.year & 0x3) != 0x0 || (endDate.year % 100 == 0 && endDate.year % 400 != 0 && endDate.year != 1900)) && endDate.month > 2)) {
                                    --n9;
                                }

                                if (((startDate.year & 0x3) != 0x0 || (startDate.year % 100 == 0 && startDate.year % 400 != 0 && startDate.year != 1900)) && (endDate.year & 0x3) == 0x0 && (endDate.year % 100 != 0 || endDate.year % 400 == 0 || endDate.year == 1900) && endDate.month >= 3) {
                                    --n10;
                                }

                                cellValue.setInt(n10 - n9);
                            }
                            else {
                                // When the end position is earlier in the year, the result wraps
                                // through the start year's length: 366 for a leap year by the same
                                // test, otherwise 365. For example, positions 300 and 10 in a
                                // non-leap start year give 10 + 365 - 300 = 75.
                                int n11 = 365;

                                if ((startDate.year & 0x3) == 0x0 && (startDate.year % 100 != 0 || startDate.year % 400 == 0 || startDate.year == 1900)) {
                                    n11 = 366;
                                }

                                cellValue.setInt(n10 + n11 - n9);
                            }
                            return;
                        }
                        case 6: {
                            // A unit text matching no entry gives error 6.
                            cellValue.setError((short)6);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    evalContext.propagateError(3, n);
                }
                break;
            }
        }
    }

    /**
     * Runs functions that receive an argument count n2. Arguments occupy array[n] to array[n + n2
     * - 1], and the result is written into array[n]; kinds 2 and 4 always give error 7, and kinds
     * without a case leave it alone.
     */
    public final void evaluateChecked(final FormulaEvaluator evalContext, final CellValue[] array, final int n, int n2) {
        switch (this.kind) {
            case 0: {
                final CellValue cellValue = array[n];

                // The first argument is a statistic code from 1 to 11, each mapped to a
                // finishAggregate case: 1 average, 2 and 3 counts, 4 max, 5 min, 6 product, 7 and
                // 8 standard deviations, 9 sum, 10 and 11 variances. Any other code gives error 3.
                if (cellValue.evaluateAsInt(evalContext)) {
                    final int n3 = (int)cellValue.number;

                    if (n3 >= 1 && n3 <= 11) {
                        final CellValue linked = cellValue.linked;

                        // The remaining n2 - 1 arguments are reached through the linked chain
                        // starting at the first argument's successor. aggregateRange writes its
                        // result into that successor, and assignFrom copies it into the first
                        // argument. The local linked still points at the head, because
                        // aggregateRange only reassigns its own parameter.
                        this.aggregateRange(evalContext, n3, n2 - 1, linked);
                        cellValue.assignFrom(linked);

                        return;
                    }
                    else {
                        cellValue.setError((short)3);

                        return;
                    }
                }
                break;
            }
            case 1: {
                final CellValue cellValue = array[n];

                if (!cellValue.evaluateAsInt(evalContext)) {
                    return;
                }

                // Roman numerals: the first argument is the number, and an optional second
                // argument picks the form 0 to 4; higher forms allow more subtractive pairs.
                final int n5 = (int)cellValue.number;
                int n6 = 0;

                if (n2 == 2) {
                    final CellValue cellValue2 = array[n + 1];

                    // A type 3 second argument maps 0 to form 4 and any other value to form 0. Any
                    // other type must calculate to a number in 0..4, otherwise error 3; fractions
                    // truncate, so 2.7 becomes form 2.
                    if (cellValue2.type == 3) {
                        if (cellValue2.number == 0.0) {
                            n6 = 4;
                        }
                    }
                    else if (cellValue2.calculate(evalContext)) {
                        if ((n6 = (int)cellValue2.number) < 0 || n6 > 4) {
                            cellValue.setError((short)3);

                            return;
                        }
                    }
                    else {
                        cellValue.setError((short)3);

                        return;
                    }
                }

                // Only 0 to 3999 are written, and 0 produces empty text. In form 0, 3888 produces
                // MMMDCCCLXXXVIII, which is 15 characters, the same number passed to textBuffer.
                if (n5 < 0 || n5 > 3999) {
                    cellValue.setError((short)3);

                    return;
                }

                cellValue.textBuffer(15);

                this.appendRoman(n5, n6, cellValue.text);
                return;
            }
            case 2: {
                array[n].setError((short)7);
                return;
            }
            case 4: {
                array[n].setError((short)7);
                return;
            }
            case 3: {
                // Product-sum: each of the n2 arguments must refresh, otherwise the result is
                // error 3. Every later grid must match the first grid's rows and columns.
                for (int l = 0; l < n2; ++l) {
                    if (!array[n + l].refresh()) {
                        array[n].setError((short)3);

                        return;
                    }
                }

                final CellMatrix grid2 = array[n].getGrid();
                final int rows2 = grid2.getRows();
                final int cols2 = grid2.getCols();

                for (int index = 1; index < n2; ++index) {
                    final CellMatrix grid3 = array[n + index].getGrid();

                    if (grid3.getRows() != rows2 || grid3.getCols() != cols2) {
                        array[n].setError((short)3);

                        return;
                    }

                    // Products are formed in place in the first argument's grid, so the call
                    // modifies it. A numeric element in a later grid multiplies the matching
                    // element, and a non-numeric one turns that element into the number 0.
                    for (int n7 = 0; n7 < rows2; ++n7) {
                        final Cell[] row2 = grid2.getRow(n7);
                        final Cell[] row3 = grid3.getRow(n7);

                        for (int l2 = 0; l2 < cols2; ++l2) {
                            if (row3[l2].type == 1) {
                                final Cell cell3 = row2[l2];

                                cell3.number *= row3[l2].number;
                            }
                            else {
                                final Cell cell4 = row2[l2];

                                cell4.type = 1;
                                cell4.number = 0.0;
                            }
                        }
                    }
                }

                // Only numeric elements of the first grid are summed, so a non-numeric element
                // there is skipped unless a later grid held a non-number at that position. For
                // example, {1, 2} and {3, text} become {3, 0}, which sums to 3; a single argument
                // simply sums its numbers.
                double n8 = 0.0;

                for (int index2 = 0; index2 < rows2; ++index2) {
                    final Cell[] row4 = grid2.getRow(index2);

                    for (int l3 = 0; l3 < cols2; ++l3) {
                        if (row4[l3].type == 1) {
                            n8 += row4[l3].number;
                        }
                    }
                }

                array[n].type = 1;
                array[n].number = n8;
                return;
            }
            case 5: {
                // Cell-information lookup. The first argument is a property name and the optional
                // second argument is a range whose top-left cell is inspected. With one argument,
                // the slot after it is set to the evaluator's current cell, so array[n + 1] serves
                // as scratch.
                final CellValue cellValue = array[n];
                final CellValue cellValue2 = array[n + 1];

                if (!cellValue.evaluateAsText(evalContext)) {
                    return;
                }

                if (n2 == 2) {
                    // A second argument that is not a usable range is copied into the result as it
                    // stands.
                    if (!cellValue2.prepareRange()) {
                        cellValue.assignFrom(cellValue2);

                        return;
                    }
                }
                else {
                    cellValue2.setCell(evalContext.sheet, evalContext.baseRow, evalContext.baseCol);
                }

                final TextBuffer text = cellValue.text;
                int n9;

                // n9 ends at the matched property index, or at 42 when nothing matches.
                for (n9 = 0; n9 < 42 && !SpreadsheetFunction.propertyNames[n9].equalsIgnoreCase(text); ++n9) {}

                // size and style hold the top-left row and column indexes; the row, col and
                // address results report them plus one, so row index 4 reads as 5.
                final int size = cellValue2.getFirstRow();
                final int style = cellValue2.getFirstCol();
                final Sheet rangeRef;

                // The range's sheet comes from getWorkbook; without one the result is error 4,
                // before any property is read.
                if ((rangeRef = cellValue2.getWorkbook()) == null) {
                    cellValue.setError((short)4);

                    return;
                }

                final Workbook workbook = rangeRef.getWorkbook();

                switch (n9) {
                    case 6: {
                        cellValue.setInt(style + 1);
                        return;
                    }
                    // These names leave the switch and reach the error 7 after it.
                    case 7:
                    case 11:
                    case 12:
                    case 22:
                    case 23:
                    case 27:
                    case 30: {
                        break;
                    }
                    case 42: {
                        // No matching property name gives error 3.
                        cellValue.setError((short)3);
                        return;
                    }
                    case 40: {
                        // The column width is divided by 256 with integer division, so 2560 gives
                        // 10. For protected workbooks the stored width is first converted through
                        // ColumnMetrics.
                        final int width = rangeRef.getColumnWidth(style);

                        cellValue.setInt((workbook.isProtected() ? new com.mirafen.ColumnMetrics(rangeRef, rangeRef.getEditState(), rangeRef.getEditState(), false).convert(width, false) : width) / 256);
                        return;
                    }
                    case 1: {
                        // The result text reuses the buffer that held the property name, so it is
                        // reset before being filled with a dollar sign, the column name, another
                        // dollar sign and the row plus one.
                        text.reset();

                        final int size2 = cellValue2.getFirstRow();
                        final int style2 = cellValue2.getFirstCol();

                        text.append('$');
                        Workbook.writeColumnName(style2, text);
                        text.append('$');
                        text.append(size2 + 1);
                        return;
                    }
                    case 31: {
                        cellValue.setInt(size + 1);
                        return;
                    }
                    case 8: {
                        // contents has the sheet write the cell's own value into the result.
                        rangeRef.fillValue(size, style, cellValue);

                        return;
                    }
                    case 18: {
                        // The row height is divided by 20.0 as a double, so 300 gives 15.0.
                        final double n10 = rangeRef.getRowHeight(size) / 20.0;

                        cellValue.type = 1;
                        cellValue.number = n10;
                        return;
                    }
                    case 33: {
                        final String sheetName;
                        // An empty sheet name falls back to the sheet index, written in
                        // column-name form into the reused text buffer.
                        if ((sheetName = rangeRef.getSheetName()).length() > 0) {
                            cellValue.setString(sheetName);

                            return;
                        }

                        text.reset();
                        Workbook.writeColumnName(rangeRef.getSheetIndex(), text);
                        return;
                    }
                    case 32: {
                        // sheet always reports the index in column-name form, whatever the sheet's
                        // name.
                        final int sheetIndex = rangeRef.getSheetIndex();

                        text.reset();
                        Workbook.writeColumnName(sheetIndex, text);
                        return;
                    }
                    case 9: {
                        text.reset();

                        // The bracketed workbook name, sheet name and exclamation mark are added
                        // only when the range lies on a sheet other than the evaluator's current
                        // one.
                        if (rangeRef != evalContext.sheet) {
                            text.append('[');
                            text.append(rangeRef.getWorkbook().getWorkbookName());
                            text.append(']');
                            text.append(rangeRef.getSheetName());
                            text.append('!');
                        }

                        final int size3 = cellValue2.getFirstRow();
                        final int style3 = cellValue2.getFirstCol();

                        text.append('$');
                        Workbook.writeColumnName(style3, text);
                        text.append('$');
                        text.append(size3 + 1);
                        return;
                    }
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 10:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 24:
                    case 25:
                    case 26:
                    case 28:
                    case 29:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 41: {
                        // Cell format properties share the looked-up cell and its format
                        final GraphicObject cell = rangeRef.getCell(size, style);
                        // cell may be null for an empty position, and the type, datatype,
                        // formulatype and prefix branches test for that. An empty position has
                        // the format of its row and column.
                        final CellFormat3 describe = rangeRef.getStyleOf(cell, size, style, 0);


                        switch (n9) {
                            case 41: {
                                cellValue.setInt(describe.getWrapText() ? 1 : 0);
                                return;
                            }
                            case 24: {
                                // Reads of numType-independent alignment fields return 0 unless
                                // the format's hasBorder is set; the attributes reads below
                                // likewise return 0 unless hasColor is set.
                                cellValue.setInt(describe.hasBorder ? (int)describe.horizAlign : 0);
                                return;
                            }
                            case 3: {
                                // The font-based properties look up the font for this format on
                                // the workbook on each call.
                                cellValue.setInt(workbook.getFont(describe).isBold() ? 1 : 0);
                                return;
                            }
                            case 36: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.leftWidth : 0);
                                return;
                            }
                            case 20: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.topStyle : 0);
                                return;
                            }
                            case 13: {
                                cellValue.setString(workbook.getFont(describe).getTypeface());
                                return;
                            }
                            case 26: {
                                // Only type 2 cells get a prefix character, chosen by numType;
                                // empty positions and other types give an empty string.
                                if (cell == null || cell.type != 2) {
                                    cellValue.setString("");
                                }
                                else {
                                    cellValue.setString(SpreadsheetFunction.alignPrefixes[describe.numType]);
                                }
                                return;
                            }
                            case 25: {
                                cellValue.setInt(describe.hasBorder ? (int)describe.vertAlign : 0);
                                return;
                            }
                            case 34: {
                                cellValue.setInt(workbook.getFont(describe).getSizeIndex());
                                return;
                            }
                            case 15: {
                                cellValue.setError((short)7);
                                return;
                            }
                            case 21: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.topWidth : 0);
                                return;
                            }
                            case 17: {
                                // Returns numType itself, the same index that selects the prefix
                                // character.
                                cellValue.setInt(describe.numType);
                                return;
                            }
                            case 19: {
                                cellValue.setInt(workbook.getFont(describe).isItalic() ? 1 : 0);
                                return;
                            }
                            case 0: {
                                // Returns 1 only when numType is 6.
                                cellValue.setInt((describe.numType == 6) ? 1 : 0);
                                return;
                            }
                            case 16: {
                                String s = "";

                                // Codes: b for an empty position or type 0. When flag bit 0x1000
                                // is set, type 2 gives fl, type 4 gives fn for error code 7 and fe
                                // otherwise, and anything else gives fv. Without the bit, the same
                                // split gives l, n or e, and v.
                                if (cell == null || cell.type == 0) {
                                    s = "b";
                                }
                                else if ((cell.flags & 0x1000) != 0x0) {
                                    if (cell.type == 2) {
                                        s = "fl";
                                    }
                                    else if (cell.type == 4) {
                                        if (cell.getErrorCode() == 7) {
                                            s = "fn";
                                        }
                                        else {
                                            s = "fe";
                                        }
                                    }
                                    else {
                                        s = "fv";
                                    }
                                }
                                else if (cell.type == 2) {
                                    s = "l";
                                }
                                else if (cell.type == 4) {
                                    if (cell.getErrorCode() == 7) {
                                        s = "n";
                                    }
                                    else {
                                        s = "e";
                                    }
                                }
                                else {
                                    s = "v";
                                }

                                cellValue.setString(s);
                                return;
                            }
                            case 10: {
                                String s2 = "";

                                // Same classification as formulatype, without the split on bit
                                // 0x1000.
                                if (cell == null || cell.type == 0) {
                                    s2 = "b";
                                }
                                else if (cell.type == 2) {
                                    s2 = "l";
                                }
                                else if (cell.type == 4) {
                                    if (cell.getErrorCode() == 7) {
                                        s2 = "n";
                                    }
                                    else {
                                        s2 = "e";
                                    }
                                }
                                else {
                                    s2 = "v";
                                }

                                cellValue.setString(s2);
                                return;
                            }
                            case 37: {
                                String s3;

                                // Bit 0x1000 makes any non-empty cell v; otherwise only type 2
                                // gives l.
                                if (cell == null || cell.type == 0) {
                                    s3 = "b";
                                }
                                else if ((cell.flags & 0x1000) != 0x0 || cell.type != 2) {
                                    s3 = "v";
                                }
                                else {
                                    s3 = "l";
                                }

                                cellValue.setString(s3);
                                return;
                            }
                            case 38: {
                                cellValue.setInt(workbook.getFont(describe).isUnderline() ? 1 : 0);
                                return;
                            }
                            case 39: {
                                cellValue.setInt(describe.indentLevel);
                                return;
                            }
                            case 28: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.bottomStyle : 0);
                                return;
                            }
                            case 29: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.bottomWidth : 0);
                                return;
                            }
                            case 35: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.leftStyle : 0);
                                return;
                            }
                            case 14: {
                                cellValue.setInt(workbook.getFont(describe).scaleSize(100));
                                return;
                            }
                            case 5: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.rightWidth : 0);
                                return;
                            }
                            case 4: {
                                cellValue.setInt(describe.hasColor ? (int)describe.attributes.rightStyle : 0);
                                return;
                            }
                            case 2: {
                                cellValue.setInt(describe.hasBorder ? (int)describe.rotation : 0);
                                return;
                            }
                            default: {
                                cellValue.setError((short)7);
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }

                // Reached only by the names that break out of the switch above; they report error
                // 7.
                cellValue.setError((short)7);
                return;
            }
            default: {}
        }
    }

    /**
     * Walks a chain of n2 argument nodes starting at linked and feeds each value to accumulate. It
     * stops at the first error, which is written into the head node; on success, finishAggregate
     * writes statistic n into the same node.
     */
    private void aggregateRange(final FormulaEvaluator evalContext, final int n, int n2, CellValue linked) {
        // cellValue keeps the head node, which receives every error and the final result while
        // linked moves along the chain.
        CellValue cellValue = linked;
        // The totals live on the shared FormulaEvaluator, so a nested aggregation would overwrite them.
        // min and max start at opposite extremes so the first value replaces both.
        evalContext.workspace.count = 0L;
        evalContext.workspace.sum = 0.0;
        evalContext.workspace.sumSquares = 0.0;
        evalContext.workspace.product = 1.0;
        evalContext.workspace.min = Double.MAX_VALUE;
        evalContext.workspace.max = -Double.MAX_VALUE;

        // n2 counts the nodes left and n3 trails it by one; n2 = n3-- steps both down, so a chain
        // of 3 nodes is visited exactly 3 times.
        int n3 = n2 - 1;

        while (n2 > 0) {
            // A single cell is read from its provider. An error cell ends the walk with that
            // cell's code, and a cell is added only when isVisible() returns false.
            if (linked.isCell()) {
                if (linked.provider == null) {
                    cellValue.setError((short)4);

                    return;
                }

                final GraphicObject cell = linked.provider.getCell(linked.getFirstRow(), linked.getFirstCol());

                if (cell != null) {
                    if (cell.type == 4) {
                        cellValue.setError(cell.getErrorCode());

                        return;
                    }

                    if (!cell.isVisible()) {
                        this.accumulate(evalContext, n, cell);
                    }
                }
            }
            else if (linked.isArea()) {
                if (!this.visitRectangle(evalContext, n, linked.provider, linked.getFirstRow(), linked.getFirstCol(), linked.getLastRow(), linked.getLastCol(), cellValue)) {
                    return;
                }
            }
            else if (linked.isReference()) {
                // Each rectangle of a multi-area reference is visited on the reference's sheet in
                // list order; an error in any rectangle ends the walk.
                for (int i = 0; i < linked.reference.size(); ++i) {
                    final CellRange2 cellRange2 = linked.reference.get(i);

                    if (!this.visitRectangle(evalContext, n, linked.reference.sheet, cellRange2.row1, cellRange2.col1, cellRange2.row2, cellRange2.col2, cellValue)) {
                        return;
                    }
                }
            }
            else if (linked.isSheetRange()) {
                // A sheet-range argument gives error 3.
                cellValue.setError((short)3);

                return;
            }
            else if (linked.isMatrix()) {
                // Matrix elements are all accumulated without the visibility test; the first error
                // element is copied into the result and ends the walk.
                final CellMatrix grid = linked.grid;
                final int rows = grid.getRows();
                final int cols = grid.getCols();

                for (int j = 0; j < rows; ++j) {
                    final Cell[] row = grid.getRow(j);

                    for (int k = 0; k < cols; ++k) {
                        final Cell cell2 = row[k];

                        if (cell2.type == 4) {
                            cellValue.copyFrom(cell2);

                            return;
                        }

                        this.accumulate(evalContext, n, cell2);
                    }
                }
            }
            else if (linked.type == 4) {
                // A direct error value is copied into the head and ends the walk.
                cellValue.assignFrom(linked);

                return;
            }
            else if (linked.type == 1 || n == 3) {
                // Direct numbers are always included. Other direct values reach accumulate only
                // for code 3, and accumulate counts them only while the sheet is suspended.
                this.accumulate(evalContext, n, linked);
            }

            n2 = n3--;

            linked = linked.linked;
        }

        this.finishAggregate(evalContext, n, cellValue);
    }

    /**
     * Visits the stored cells of a rectangle, with the outer index running n2..n4 into
     * sheet.columns and the inner index running n3..n5 into each list's cells. Both upper ends are
     * clamped to the stored counts, so outer indexes 0..65535 on a sheet with count 10 walk only
     * 0..9. Returns false after writing error 4 for a null sheet, or after writing a cell's error
     * code, which tells the caller to stop.
     */
    private boolean visitRectangle(final FormulaEvaluator evalContext, final int n, final Sheet sheet, final int n2, final int n3, final int n4, final int n5, final CellValue cellValue) {
        if (sheet == null) {
            cellValue.setError((short)4);

            return false;
        }

        int n7;

        if ((n7 = n4) > sheet.count - 1) {
            n7 = sheet.count - 1;
        }

        for (int n8 = n2; n8 <= n7; ++n8) {
            // Missing lists and null cell slots are skipped.
            final CellSlotList list = (n8 >= sheet.count) ? null : sheet.columns[n8];

            if (list != null) {
                int n6 = n5;

                if (n6 > list.count - 1) {
                    n6 = list.count - 1;
                }

                for (int n9 = n3; n9 <= n6; ++n9) {
                    final GraphicObject cell = (n9 >= list.count) ? null : list.cells[n9];

                    if (cell != null) {
                        if (cell.type == 4) {
                            cellValue.setError(cell.getErrorCode());

                            return false;
                        }

                        if (!cell.isVisible()) {
                            this.accumulate(evalContext, n, cell);
                        }
                    }
                }
            }
        }

        return true;
    }

    // Appends n as Roman numerals; higher forms allow more subtractive pairs
    private TextBuffer appendRoman(int n, int i, final TextBuffer textBuffer) {
        // n2 indexes both romanValues and IVXLCDM, starting at M and moving down.
        int n2 = 6;

        while (n > 0) {
            final short n3 = SpreadsheetFunction.romanValues[n2];

            if (n < n3) {
                --n2;
            }
            else {
                // Before writing plain letters for value n3, subtractive pairs are tried from form
                // i down to 0, taking the first pair whose value and bound admit n. The form loop
                // stops once n drops below n3. Tracing 1999 in form 0: M leaves 999, CM at the D
                // step leaves 99, XC leaves 9 and IX leaves 0, giving MCMXCIX. Form 4 instead
                // writes IM at the D step, giving MIM.
                for (int n4 = i; n4 >= 0; --n4) {
                    int n5 = 0;

                    short n6;

                    while ((n6 = SpreadsheetFunction.romanSubtractiveValues[n4][n5]) > 0 && n6 <= n) {
                        if (n < n6 || n > SpreadsheetFunction.romanUpperBounds[n4][n5]) {
                            ++n5;
                        }
                        else {
                            textBuffer.append(SpreadsheetFunction.romanSubtractivePairs[n4][n5]);

                            n -= n6;

                            break;
                        }
                    }

                    if (n < n3) {
                        break;
                    }
                }

                // Repeats the plain letter while n still reaches its value, so 300 at the C step
                // writes CCC.
                while (n >= n3) {
                    textBuffer.append("IVXLCDM".charAt(n2));

                    n -= n3;
                }

                --n2;
            }
        }

        return textBuffer;
    }

    /**
     * Adds one value to all six running totals, whichever statistic is wanted. Numbers count as
     * themselves. Other types count only while the evaluator's sheet is suspended: a type 3 value
     * counts as 1 when nonzero and 0 otherwise, and everything else counts as 0.
     */
    private void accumulate(final FormulaEvaluator evalContext, final int n, final Cell cell) {
        double number;

        if (cell.type == 1) {
            number = cell.number;
        }
        else {
            if (!evalContext.sheet.suspended) {
                return;
            }

            if (cell.type == 3) {
                number = ((cell.number == 0.0) ? 0.0 : 1.0);
            }
            else {
                number = 0.0;
            }
        }

        ++evalContext.workspace.count;
        evalContext.workspace.sum += number;
        evalContext.workspace.sumSquares += number * number;
        evalContext.workspace.product *= number;

        if (number < evalContext.workspace.min) {
            evalContext.workspace.min = number;
        }

        if (number > evalContext.workspace.max) {
            evalContext.workspace.max = number;
        }
    }

    /**
     * Turns the evalContext.workspace totals into statistic n and writes it into cell; codes
     * outside 1 to 11 leave cell untouched.
     */
    private void finishAggregate(final FormulaEvaluator evalContext, final int n, final Cell cell) {
        switch (n) {
            case 1: {
                // The average of no values gives error 2.
                if (evalContext.workspace.count <= 0L) {
                    cell.setError((short)2);

                    return;
                }

                final double n2 = evalContext.workspace.sum / evalContext.workspace.count;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 2:
            case 3: {
                // Codes 2 and 3 both report the count; they differ only in which direct values
                // aggregateRange passes to accumulate.
                final double n2 = evalContext.workspace.count;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 4: {
                // With no values, max, min and product give 0 rather than the starting extremes or
                // the product's initial 1.
                final double n2 = (evalContext.workspace.count > 0L) ? evalContext.workspace.max : 0.0;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 5: {
                final double n2 = (evalContext.workspace.count > 0L) ? evalContext.workspace.min : 0.0;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 6: {
                final double n2 = (evalContext.workspace.count > 0L) ? evalContext.workspace.product : 0.0;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 9: {
                final double n2 = evalContext.workspace.sum;

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 7: {
                // Sample standard deviation from sqrt((c*s2 - s*s) / (c*(c-1))), which requires a
                // count above 2. For example, 1, 2 and 3 give c 3, s 6 and s2 14, so sqrt((42 -
                // 36) / 6) = 1.
                if (evalContext.workspace.count <= 2L) {
                    cell.setError((short)2);

                    return;
                }

                final double n2 = Math.sqrt((evalContext.workspace.count * evalContext.workspace.sumSquares - evalContext.workspace.sum * evalContext.workspace.sum) / (evalContext.workspace.count * (evalContext.workspace.count - 1L)));

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 8: {
                // The population form divides by c*c and requires a count above 1. For example, 2
                // and 4 give c 2, s 6 and s2 20, so sqrt((40 - 36) / 4) = 1.
                if (evalContext.workspace.count <= 1L) {
                    cell.setError((short)2);

                    return;
                }

                final double n2 = Math.sqrt((evalContext.workspace.count * evalContext.workspace.sumSquares - evalContext.workspace.sum * evalContext.workspace.sum) / (evalContext.workspace.count * evalContext.workspace.count));

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 10: {
                // Sample variance uses the same expression without the square root; 1, 2 and 3
                // give 1.
                if (evalContext.workspace.count <= 2L) {
                    cell.setError((short)2);

                    return;
                }

                final double n2 = (evalContext.workspace.count * evalContext.workspace.sumSquares - evalContext.workspace.sum * evalContext.workspace.sum) / (evalContext.workspace.count * (evalContext.workspace.count - 1L));

                cell.type = 1;
                cell.number = n2;
                return;
            }
            case 11: {
                // Population variance also drops the square root; 2 and 4 give (40 - 36) / 4 = 1.
                if (evalContext.workspace.count <= 1L) {
                    cell.setError((short)2);

                    return;
                }

                final double n2 = (evalContext.workspace.count * evalContext.workspace.sumSquares - evalContext.workspace.sum * evalContext.workspace.sum) / (evalContext.workspace.count * evalContext.workspace.count);

                cell.type = 1;
                cell.number = n2;
                return;
            }
            default: {}
        }
    }
}
