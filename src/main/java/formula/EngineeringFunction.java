/*
 * Evaluates spreadsheet engineering functions and a set of numeric, date and financial functions
 * on the formula evaluator's stack. The no-argument constructor builds one EngineeringFunction for
 * each function id and fixes its name and argument-count bounds. evaluateChecked then switches on
 * functionId, reads its arguments from calc.stackTop and the chain of linked values, and writes
 * the result or an error code back into calc.stackTop. The radix converters share Bin2dec for
 * parsing and formatRadix for output. NETWORKDAYS and WORKDAY share markDuplicates, which rewrites
 * the holiday grid in place, and XIRR repeatedly calls xnpvSum in a secant search. Scratch objects
 * kept on the evaluator (dateB, dateC, dateD, zcB, zcC, zcG, statJ) are reused across calls.
 */
package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellMatrix;
import app.model.DateContext;
import app.model.DateTime;
import app.model.TextBuffer;

/**
 * Implements Engineering functions
 */
public
class EngineeringFunction
    extends FunctionBase
{
    /**
     * Function ids run densely from 0 to 34, and evaluateChecked's switch matches them against
     * functionId. A new id needs both a constructor entry and a case there, or it evaluates to
     * nothing.
     */
    private static final byte BIN2DEC = 0;
    private static final byte BIN2HEX = 1;
    private static final byte BIN2OCT = 2;
    private static final byte CONVERT = 3;
    private static final byte DEC2BIN = 4;
    private static final byte DEC2HEX = 5;
    private static final byte DEC2OCT = 6;
    private static final byte DELTA = 7;
    private static final byte DOLLARDE = 8;
    private static final byte DOLLARFR = 9;
    private static final byte FACTDOUBLE = 10;
    private static final byte FVSCHEDULE = 11;
    private static final byte GCD = 12;
    private static final byte GESTEP = 13;
    private static final byte HEX2BIN = 14;
    private static final byte HEX2DEC = 15;
    private static final byte HEX2OCT = 16;
    private static final byte LCM = 17;
    private static final byte MROUND = 18;
    private static final byte MULTINOMIAL = 19;
    private static final byte NETWORKDAYS = 20;
    private static final byte OCT2BIN = 21;
    private static final byte OCT2DEC = 22;
    private static final byte OCT2HEX = 23;
    private static final byte QUOTIENT = 24;
    private static final byte RANDBETWEEN = 25;
    private static final byte SERIESSUM = 26;
    private static final byte SQRTPI = 27;
    private static final byte WEEKNUM = 28;
    private static final byte WORKDAY = 29;
    private static final byte XIRR = 30;
    private static final byte XNPV = 31;
    private static final byte ISEVEN = 32;
    private static final byte ISODD = 33;
    private static final byte SQLREQUEST = 34;

    /**
     * Chooses the case taken in evaluateChecked. It is set once by the public constructor and not
     * changed afterwards.
     */
    byte functionId;

    /**
     * Creates one instance per function id, passing each one's name and its minimum and maximum
     * argument counts to FunctionBase. Functions that take ranges or digit strings also call
     * setArgType on those argument positions. Every instance, including XIRR where the assignment
     * sits between two setArgType calls, gets protectedFlag 4128.
     */
    EngineeringFunction() {
        EngineeringFunction bin2Dec = new EngineeringFunction(BIN2DEC, "", 1, 1);
        // The BIN, HEX and OCT converters mark argument 1 with type 32, because Bin2dec reads that
        // argument itself as number or text. The DEC converters leave it unmarked and evaluate it
        // through compareWith.
        bin2Dec.setArgType(1, (short) 32);
        bin2Dec.protectedFlag = 4128;
        EngineeringFunction bin2Hex = new EngineeringFunction(BIN2HEX, "", 1, 2);
        bin2Hex.setArgType(1, (short) 32);
        bin2Hex.protectedFlag = 4128;
        EngineeringFunction bin2Oct = new EngineeringFunction(BIN2OCT, "", 1, 2);
        bin2Oct.setArgType(1, (short) 32);
        bin2Oct.protectedFlag = 4128;
        new EngineeringFunction(CONVERT, "Convert", 3, 3).protectedFlag = 4128;
        new EngineeringFunction(DEC2BIN, "", 1, 2).protectedFlag = 4128;
        new EngineeringFunction(DEC2HEX, "", 1, 2).protectedFlag = 4128;
        new EngineeringFunction(DEC2OCT, "", 1, 2).protectedFlag = 4128;
        new EngineeringFunction(DELTA, "Delta", 1, 2).protectedFlag = 4128;
        new EngineeringFunction(DOLLARDE, "Dollarde", 2, 2).protectedFlag = 4128;
        new EngineeringFunction(DOLLARFR, "Dollarfr", 2, 2).protectedFlag = 4128;
        new EngineeringFunction(FACTDOUBLE, "FactDouble", 1, 1).protectedFlag = 4128;
        EngineeringFunction fvSchedule = new EngineeringFunction(FVSCHEDULE, "FVSchedule", 2, 2);
        fvSchedule.setArgType(2, (short) 32);
        fvSchedule.protectedFlag = 4128;
        // GCD, LCM and MULTINOMIAL accept 1 to 29 arguments and are flagged variadic, because
        // their cases gather every argument through collectRange or ValueCollector.
        EngineeringFunction gcd = new EngineeringFunction(GCD, "", 1, 29);
        gcd.setVarArgs();
        gcd.protectedFlag = 4128;
        new EngineeringFunction(GESTEP, "GEStep", 1, 2).protectedFlag = 4128;
        EngineeringFunction hex2Bin = new EngineeringFunction(HEX2BIN, "", 1, 2);
        hex2Bin.setArgType(1, (short) 32);
        hex2Bin.protectedFlag = 4128;
        EngineeringFunction hex2Dec = new EngineeringFunction(HEX2DEC, "", 1, 1);
        hex2Dec.setArgType(1, (short) 32);
        hex2Dec.protectedFlag = 4128;
        EngineeringFunction hex2Oct = new EngineeringFunction(HEX2OCT, "", 1, 2);
        hex2Oct.setArgType(1, (short) 32);
        hex2Oct.protectedFlag = 4128;
        EngineeringFunction lcm = new EngineeringFunction(LCM, "", 1, 29);
        lcm.setVarArgs();
        lcm.protectedFlag = 4128;
        new EngineeringFunction(MROUND, "MRound", 2, 2).protectedFlag = 4128;
        EngineeringFunction multinomial = new EngineeringFunction(MULTINOMIAL, "Multinomial", 1, 29);
        multinomial.setVarArgs();
        multinomial.protectedFlag = 4128;
        EngineeringFunction networkdays = new EngineeringFunction(NETWORKDAYS, "NetWorkDays", 2, 3);
        networkdays.setArgType(3, (short) 32);
        networkdays.protectedFlag = 4128;
        EngineeringFunction oct2Bin = new EngineeringFunction(OCT2BIN, "", 1, 2);
        oct2Bin.setArgType(1, (short) 32);
        oct2Bin.protectedFlag = 4128;
        EngineeringFunction oct2Dec = new EngineeringFunction(OCT2DEC, "", 1, 1);
        oct2Dec.setArgType(1, (short) 32);
        oct2Dec.protectedFlag = 4128;
        EngineeringFunction oct2Hex = new EngineeringFunction(OCT2HEX, "", 1, 2);
        oct2Hex.setArgType(1, (short) 32);
        oct2Hex.protectedFlag = 4128;
        new EngineeringFunction(QUOTIENT, "Quotient", 2, 2).protectedFlag = 4128;
        // The registered bounds allow 0 to 2 arguments, but the RANDBETWEEN case sets error 7
        // unless exactly two are given.
        new EngineeringFunction(RANDBETWEEN, "Randbetween", 0, 2).protectedFlag = 4128;
        EngineeringFunction seriesSum = new EngineeringFunction(SERIESSUM, "SeriesSum", 4, 4);
        seriesSum.setArgType(4, (short) 32);
        seriesSum.protectedFlag = 4128;
        new EngineeringFunction(SQRTPI, "SqrtPI", 1, 1).protectedFlag = 4128;
        new EngineeringFunction(WEEKNUM, "", 1, 2).protectedFlag = 4128;
        EngineeringFunction workday = new EngineeringFunction(WORKDAY, "Workday", 2, 3);
        workday.setArgType(3, (short) 32);
        workday.protectedFlag = 4128;
        // XIRR marks its values and dates arguments, positions 1 and 2, with type 32 so they
        // arrive as grids. The optional guess at position 3 is left unmarked.
        EngineeringFunction xirr = new EngineeringFunction(XIRR, "Xirr", 2, 3);
        xirr.setArgType(1, (short) 32);
        xirr.protectedFlag = 4128;
        xirr.setArgType(2, (short) 32);
        EngineeringFunction xnpv = new EngineeringFunction(XNPV, "", 3, 3);
        xnpv.setArgType(2, (short) 32);
        xnpv.setArgType(3, (short) 32);
        xnpv.protectedFlag = 4128;
        new EngineeringFunction(ISEVEN, "IsEven", 1, 1).protectedFlag = 4128;
        new EngineeringFunction(ISODD, "", 1, 1).protectedFlag = 4128;
        new EngineeringFunction(SQLREQUEST, "SQL.Request", 4, 5).protectedFlag = 4128;
    }

    /**
     * Stores the id that selects the evaluateChecked case and hands the name and argument bounds
     * to FunctionBase with fixed settings true and 255.
     */
    public
    EngineeringFunction(byte functionId, String func_name, int minargs, int maxargs) {
        super(func_name, true, 255, minargs, maxargs);
        this.functionId = functionId;
    }

    /**
     * Parses the top stack value as a radix number of up to ten digits and replaces it with the
     * decimal value. A ten-digit input whose leading digit is at least radix/2 is read as a
     * two's-complement negative. The method returns true on success; on false it has set an error
     * on the value, except for type 4. The callers pass bounds that the result must fit: -512..511
     * whenever the output is binary, and ±8^10/2 or ±16^10/2 otherwise.
     */
    private static
    boolean Bin2dec(FormulaEvaluator calc,
                    int radix,
                    long minval,
                    long maxval) {
        // Works in place: the parsed value overwrites the first argument's slot, which is also
        // where the function result goes.
        CellValue run = calc.stackTop;
        // Place value of the current digit. It starts at 1 and is multiplied by radix after each
        // digit, for both the numeric and the text path.
        double f = 1.000000000;
        // A type 0 value is rejected with error 7 here, so the later type 0 branch is not taken
        // from this test.
        if (run.type == 0) {
            run.setError((short) 7);
            return false;
        }
        // The value is resolved before its type is tested, so a reference is judged by what it
        // holds.
        run.resolveState(calc);
        if (run.type == 1) {
            if (run.number < 0.0) {
                run.setError((short) 6);
                return false;
            }
            // A numeric argument is read as decimal digits, each standing for one radix digit. For
            // example, the number 101 with radix 2 yields 1 + 0*2 + 1*4 = 5.
            long i = (long)run.number;
            // Fractions are refused: 10.5 truncates to 10, and 10 != 10.5 gives error 6.
            if (run.number != (double)i) {
                run.setError((short) 6);
                return false;
            }
	    // Clears the stored number because the digits are summed directly into run.number.
	    run.number = 0;
            // A numeric input counts as negative only if it has ten digits and the top one is at
            // least radix/2. For radix 2 the threshold is 1,000,000,000; for radix 8 it is
            // 4,000,000,000.
            boolean neg = i >= (radix / 2) * 1000000000L;
            int pwr = 0;
            // At most ten digits are consumed. Anything left in i afterwards means the input was
            // too long and is caught by the i > 0 test below.
            while (pwr < 10 && i > 0L) {
                long d = i % 10L;
                // Any decimal digit not valid in the radix is refused. For radix 2, 102 fails on
                // the digit 2. For radix 16 no decimal digit can fail here.
                if (d >= radix) {
                    run.setError((short) 6);
                    return false;
                }
                // The tenth digit is the sign digit. For example, 1111111111 in radix 2: the lower
                // nine digits each add 2-1-1 = 0, the top digit becomes 0 and adds 0, and the
                // total turns into -(0+1) = -1.
                if (pwr == 9 && d >= radix / 2) {
                    d -= radix / 2;
                    run.number += (double)(radix / 2 - 1 - d) * f;
                    run.number = - (run.number + 1);
                } else if (neg) {
                    // For a negative input the lower digits are complemented, so the magnitude is
                    // rebuilt as in a ones'-complement reading, which the final -(x+1) turns into
                    // two's complement.
                    run.number += (double)(radix - 1 - d) * f;
                } else {
                    run.number += (double)d * f;
                }

                i /= 10L;
                f *= (double)radix;
                ++pwr;
            }
            // Rejects more than ten digits as well as values outside the caller's minval..maxval.
            if (i > 0L || run.number < (double)minval || run.number > (double)maxval) {
                run.setError((short) 6);
                return false;
            }

        } else if (run.type == 2) {
            // Text path: the string is one to ten characters. Uppercase 0–9 and A–F, and lowercase
            // a–f, are accepted digits.
            TextBuffer text = run.text;
            int len = text.length();
            if (len > 10 || len == 0) {
                run.setError((short) 6);
                return false;
            }
            char ch0 = text.chars[0];
            // The lowercase table is searched from index 10, so only a–f can match there and the
            // digit values stay 10–15.
            int dig0 = "0123456789ABCDEF".indexOf(ch0, 0);
            if (dig0 == -1) {
                dig0 = "0123456789abcdef".indexOf(ch0, 10);
            }
            // If the first character is not a valid digit, dig0 is -1 and neg stays false; the
            // loop below then reports error 6 when it reaches that character.
            boolean neg = (len == 10 && dig0 >= radix / 2);
            double result = 0.0;
            // Reads the characters right to left, so f holds the place value of the current
            // character. For example, "1F" gives 15*1 + 1*16 = 31.
            while (len-- > 0) {
                char ch = text.chars[len];
                int digit;
                if ((digit = "0123456789ABCDEF".indexOf(ch, 0)) == -1) {
                    if ((digit = "0123456789abcdef".indexOf(ch, 10)) == -1) {
                        run.setError((short) 6);
                        return false;
                    }
                }
                if (digit >= radix) {
                    run.setError((short) 6);
                    return false;
                }
                // Only the leading character of a full ten-character string can be a sign digit.
                // For radix 16, "FFFFFFFFFF" gives nine complemented digits of 0 and a sign digit
                // of 7 that adds 0, so the result is -(0+1) = -1.
                if (len == 0 && text.length() == 10 &&
                    digit >= radix / 2) {
                    digit -= radix / 2;
                    result += (double)(radix / 2 - 1 - digit) * f;
                    result = - (result + 1);
                } else if (neg) {
                    result += (double)(radix - 1 - digit) * f;
                } else {
                    result += (double)digit * f;
                }
                f *= (double)radix;
            }
            if (result < (double)minval || result > (double)maxval) {
                run.setError((short) 6);
                return false;
            }
            // On success the text value is replaced by the parsed number, so the callers can go
            // straight to formatRadix.
            run.type = 1;
            run.number = result;

        } else if (run.type == 0) {
            run.type = 1;
            run.number = 0.0;

        } else if (run.type == 4) {
            // Type 4 returns false without setting a new error, and the caller then goes on to
            // calc.compareAt.
            return false;

        } else {
            // Any other value type gets error 3.
            run.setError((short) 3);
            return false;
        }

        return true;
    }

    /**
     * Cleans a holiday grid in place so that the callers can count holidays by plain comparison.
     * Each cell becomes a floored day number, or -1 if it is blank, falls on weekday 1 or 7, or
     * repeats a day already seen earlier in row-major order. The method returns 0 on success, 3 if
     * a cell cannot be made a number, and 6 if date cannot be set to that day. The date argument
     * is used only as scratch for the weekday lookup.
     */
    private static
    short markDuplicates(FormulaEvaluator calc, CellValue holidays, DateTime date) {
        CellMatrix g = holidays.grid;
        int rows = g.getRows();
        int cols = g.getCols();
        for (int i = 0; i < rows; i++) {
            Cell[] row = g.getRow(i);
            for (int j = 0; j < cols; j++) {
                Cell cell = row[j];
                // Type 0 cells become number -1 rather than being skipped, so the callers' range
                // tests can read every cell's number.
                if (cell.type == 0) {
                    cell.type = 1;
                    cell.number = -1.0;
                    continue;
                }
                // toNumber converts the cell in place. Text holiday cells that parse as numbers
                // become type 1 from here on.
                if (!toNumber(cell, calc.context.dateContext)) {
                    return 3;
                }
                // Holidays are compared as whole days: 45000.75 becomes 45000.
                cell.number = Math.floor(cell.number);
                double holiday = cell.number;
                // setJulianAndFormat also fills date.weekday, which the weekend test reads next.
                if (!date.setJulianAndFormat(cell.number, 0)) {
                    return 6;
                }
                if (date.weekday == 1 || date.weekday == 7) {
                    // weekend days are never counted as holidays
                    cell.number = -1.0;
                    continue;
                }
                // a date already listed earlier is dropped
                search:
                for (int k = 0; k <= i; k++) {
                    // Scans only the cells before the current one: whole rows 0 to i-1, then
                    // columns 0 to j-1 of row i. Earlier cells already hold floored values or -1,
                    // so an exact == comparison finds repeats.
                    Cell[] prior = g.getRow(k);
                    for (int m = 0; m < cols && (k != i || m < j); m++) {
                        if (prior[m].number == holiday) {
                            cell.number = -1.0;
                            break search;
                        }
                    }
                }
            }
        }
        return 0;
    }

	/**
	 * Dispatches on functionId. Every case reads its first argument from calc.stackTop and later
	 * arguments through .linked, and puts its result or error into calc.stackTop. When argument
	 * evaluation fails, most cases pass num_args to calc.compareAt instead of computing.
	 */
	public
    void evaluateChecked(FormulaEvaluator calc, CellValue[] stack, int sp, int num_args) {
        switch (functionId) {
        case BIN2DEC:
            // BIN2DEC takes its result straight from Bin2dec, which both converts and sets errors
            // in place.
            Bin2dec(calc, 2, -512L, 511L);
            break;
        case BIN2HEX:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                // The optional digit count is evaluated only when given. Bin2dec is reached only
                // if that evaluation succeeds.
                if (num_args < 2 || ndigit.calculate(calc)) {
                    if (Bin2dec(calc, 2, -512L, 511L)) {
                        // nd is -1 for "no fixed width". A given width must be 1 to 10, otherwise
                        // the result is error 6.
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        // Binary input is already limited to -512..511 by Bin2dec, so any result
                        // fits in ten hex digits.
                        formatRadix(run, 16, nd);
                        return;
                    }
                }
                // Reached when the width argument or Bin2dec fails.
                calc.compareAt(num_args);
            }

            break;
        case BIN2OCT:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (num_args < 2 || ndigit.calculate(calc)) {
                    if (Bin2dec(calc, 2, -512L, 511L)) {
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        formatRadix(run, 8, nd);
                        return;
                    }
                }
                calc.compareAt(num_args);
            }
            break;
        case CONVERT:
            {
                CellValue run = calc.stackTop;
                CellValue unit1 = run.linked;
                CellValue unit2 = unit1.linked;
                // Needs the value as a number and both unit arguments as text, evaluated in order.
                // The first failure ends the chain and goes to compareAt.
                if (run.calculate(calc) && unit1.evaluateAsText(calc) && unit2.evaluateAsText(calc)) {
                    TextBuffer str1 = unit1.text;
                    TextBuffer str2 = unit2.text;
                    int lenunit1 = str1.length();
                    int lenunit2 = str2.length();
                    // An empty unit name gives error 7.
                    if (lenunit1 == 0 || lenunit2 == 0) {
                        run.setError((short) 7);
                        return;
                    }
                    double prefix1 = 1.0;
                    double prefix2 = 1.0;
                    // Each unit is first looked up whole. Only if that fails and the name is
                    // longer than one character is the first character tried as a scale prefix.
                    short uind1 = findUnitIndex(str1);
                    short uind2 = findUnitIndex(str2);
                    if (uind1 == -1 && lenunit1 > 1) {
                        char ch1 = str1.charAt(0);
                        int pre1;
                        // A prefix character found in prefixChars picks its factor from
                        // prefixFactors at the same position.
                        if ((pre1 = prefixChars.indexOf(0, ch1)) >= 0) {
                            prefix1 = prefixFactors[pre1];
                            // right(lenunit1 - 1) keeps all but the first character, which changes
                            // unit1's text in place, before the remaining name is looked up again.
                            str1.right(lenunit1 - 1);
                            if ((uind1 = findUnitIndex(str1)) >= 0 &&
                                unitPrefixFlags.charAt(uind1) == '0') {
                                uind1 = -1;
                            }
                        }
                    }
                    if (uind2 == -1 && lenunit2 > 1) {
                        char ch2 = str2.charAt(0);
                        int pre2;
                        if ((pre2 = prefixChars.indexOf(0, ch2)) >= 0) {
                            prefix2 = prefixFactors[pre2];
                            str2.right(lenunit2 - 1);
                            if ((uind2 = findUnitIndex(str2)) >= 0 &&
                                unitPrefixFlags.charAt(uind2) == '0') {
                                uind2 = -1;
                            }
                        }
                    }
                    if (uind1 == -1 || uind2 == -1 ||
                        uind2 < "".charAt(uind1) ||
                        uind2 > "".charAt(uind1)) {
                        run.setError((short) 7);
                        return;
                    }
                    int column = uind2 - "".charAt(uind2);
                    // Scales by the table factor and by the ratio of prefix factors. For example,
                    // a prefix factor of 1000 on the source unit and none on the target multiplies
                    // by 1000. Source units 0–2 then add an offset: with row 0, column 1 (factor
                    // 1.8, offset 32), a value of 100 gives 212.
                    double result = run.number * unitFactors[uind1][column] * prefix1 / prefix2 +
                        (uind1 > 2 ? 0.0 : offsets[uind1][column]);
                    run.type = 1;
                    run.number = result;
                } else {
                    calc.compareAt(num_args);
                }
            }

            break;
        case DEC2BIN:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                // compareWith(num_args) evaluates the value and the optional width together.
                // Failure leaves the case through break without further work.
                if (calc.compareWith(num_args)) {
                    // The width is truncated to int: 4.9 becomes 4.
                    int nd = num_args != 2 ? -1 : (int)ndigit.number;
                    // The range -512..511 is the span of ten binary digits in two's complement.
                    // The value is not checked for being whole; formatRadix truncates it.
                    if (!(run.number < -512.0) && !(run.number > 511.0) &&
                        (num_args != 2 || nd > 0 && nd <= 10)) {
                        formatRadix(run, 2, nd);
                        return;
                    }
                    run.setError((short) 6);
                    return;
                }
            }

            break;
        case DEC2HEX:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (calc.compareWith(num_args)) {
                    int nd = num_args != 2 ? -1 : (int)ndigit.number;
                    // The limits equal HEX2DEC's, ±16^10/2, so any accepted value fits in ten hex
                    // digits.
                    if (!(run.number < -5.49755813888E11) && !(run.number > 5.49755813887E11) &&
                        (num_args != 2 || nd > 0 && nd <= 10)) {
                        formatRadix(run, 16, nd);
                        return;
                    }
                    run.setError((short) 6);
                    return;
                }
            }

            break;
        case DEC2OCT:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (calc.compareWith(num_args)) {
                    int nd = num_args != 2 ? -1 : (int)ndigit.number;
                    // The limits equal OCT2DEC's, ±8^10/2, so any accepted value fits in ten octal
                    // digits.
                    if (!(run.number < -5.36870912E08) && !(run.number > 5.36870911E08) &&
                        (num_args != 2 || nd > 0 && nd <= 10)) {
                        formatRadix(run, 8, nd);
                        return;
                    }
                    run.setError((short) 6);
                    return;
                }
            }

            break;
        case DELTA:
        case GESTEP:
            {
                CellValue run = calc.stackTop;
                CellValue arg2 = run.linked;
                // DELTA and GESTEP share this path. A type 0 first argument counts as 0, and the
                // second argument defaults to 0 when absent.
                run.resolveState(calc);
                if (run.type == 1 ||
                    run.type == 0) {
                    double num1 =
                        run.type == 1 ? run.number : 0.0;
                    double num2 = 0.0;
                    if (num_args == 2) {
                        // A type 0 second argument is not defaulted but gives error 7; text and
                        // other types give error 3; type 4 goes to compareAt.
                        arg2.resolveState(calc);
                        if (arg2.type == 1) {
                            num2 = arg2.number;
                        } else if (arg2.type == 4) {
                            calc.compareAt(num_args);
                            break;
                        } else {
                            run.setError(
                                  arg2.type != 0 ? (short) 3 :
                                  (short) 7);
                            break;
                        }
                    }
                    // GESTEP gives 1 when num1 >= num2, so (5,4) gives 1 and (3,4) gives 0. DELTA
                    // gives 1 only on exact equality.
                    double result =
                        functionId == GESTEP ? num1 < num2 ? 0.0 : 1.0 :
                        num1 == num2 ? 1.0 : 0.0;
                    run.type = 1;
                    run.number = result;
                } else if (run.type != 4) {
                    run.setError(
                          run.type != 0 ? (short) 3 :
                          (short) 7);
                }
            }

            break;
        case DOLLARDE:
        case DOLLARFR:
            if (calc.compareWith(2)) {
                CellValue run = calc.stackTop;
                double dollar = run.number;
                double n2    = dollar;
                // Splits the value toward zero: -3.25 gives dollar -3 and fraction -0.25, so the
                // fraction keeps the sign.
                dollar = dollar >= 0.0 ?
                    Math.floor(dollar) : Math.ceil(dollar);
                double fraction = n2 - dollar;
                // The denominator is truncated to int. A denominator of 0 gives error 2 and a
                // negative one gives error 6.
                int fractiondenom = (int)run.linked.number;
                int pwr = 0;
                double result;
                if (fractiondenom <= 0) {
                    run.setError(fractiondenom < 0 ? (short) 6 :
                           (short) 2);
                    break;
                }
                // pwr counts the decimal digits of the denominator. 0.434294481903251 is log10(e),
                // so the product is log10(fractiondenom); for 16 that is 1 + floor(1.204) = 2. A
                // denominator of 1 leaves pwr at 0, so the fraction passes through unchanged.
                if (fractiondenom != 1) {
                    pwr = 1 + (int)Math.floor(
                        0.434294481903251 * Math.log(fractiondenom));
                }
                // DOLLARDE(1.02, 16): 0.02 * 100 / 16 = 0.125, giving 1.125. DOLLARFR reverses it:
                // 0.125 * 16 / 100 = 0.02, giving 1.02.
                if (functionId == DOLLARDE) {
                    fraction *= Math.pow(10.0, pwr);
                    fraction /= fractiondenom;
                } else {
                    fraction *= fractiondenom;
                    fraction /= Math.pow(10.0, pwr);
                }
                result = dollar + fraction;
                run.type = 1;
                run.number = result;
            }

            break;
        case FACTDOUBLE:
            if (calc.compareWith(1)) {
                CellValue run = calc.stackTop;
                // The argument is floored first, so 7.9 is treated as 7. The bounds 0..300 then
                // apply.
                double n = Math.floor(run.number);
                if (n > 300.0000000000000 || n < 0.0000000000000) {
                    run.setError((short) 6);
                    break;
                }
                double result = 1.0000000000000;
                // Multiplies n, n-2, … down to 1 or 2: 7 gives 7*5*3 = 105. Inputs 0 and 1 skip
                // the loop and give 1.
                while (n > 1.0000000000000) {
                    result *= n;
                    n -= 2.0000000000000;
                }
                run.type = 1;
                run.number = result;
            }

            break;
        case FVSCHEDULE:
            // The accumulator is created once and kept on calc.zcG, so later FVSCHEDULE calls
            // reuse it.
            if (calc.zcG == null) {
                calc.zcG = new ProductAccumulator();
            }
            {
                CellValue run = calc.stackTop;
                if (run.calculate(calc)) {
                    ((ProductAccumulator)calc.zcG).product =
                        run.number;
                    short colIndex = run.flags;
                    // Collects the remaining num_args - 1 arguments through the accumulator,
                    // passing the first argument's flags plus one.
                    calc.collectRange(calc.zcG,
                                      num_args - 1,
                                      colIndex + 1,
                                      false);
                    // The result is copied from the linked slot into run rather than read from the
                    // accumulator here.
                    run.assignFrom(run.linked);
                }
            }
            break;
        case GCD:
            // GCD and LCM each lazily create a DateTable, with true for GCD and false for LCM, and
            // keep it on the evaluator for reuse. collectRange over all num_args arguments then
            // produces the result.
            if (calc.zcB == null) {
                calc.zcB = new DateTable(true);
            }{
                short flags = calc.stackTop.flags;
                calc.collectRange(calc.zcB,
                                  num_args,
                                  flags,
                                  false);
            }
            break;
        case HEX2BIN:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (num_args < 2 || ndigit.calculate(calc)) {
                    // HEX2BIN limits the parsed value to -512..511, so it fits in ten binary
                    // digits. A larger hex value such as 200 (512) gives error 6 from Bin2dec.
                    if (Bin2dec(calc, 16, -512L, 511L)) {
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        formatRadix(run, 2, nd);
                        return;
                    }
                }
                calc.compareAt(num_args);
            }

            break;
        case HEX2DEC:
            Bin2dec(calc, 16, -549755813888L, 549755813887L);
            break;
        case HEX2OCT:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (num_args < 2 || ndigit.calculate(calc)) {
                    // Limits the value to the ten-digit octal range ±8^10/2 rather than the full
                    // hex range.
                    if (Bin2dec(calc, 16, -536870912L, 536870911L)) {
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        formatRadix(run, 8, nd);
                        return;
                    }
                }
                calc.compareAt(num_args);
            }

            break;
        case LCM:
            if (calc.zcC == null) {
                calc.zcC = new DateTable(false);
            }{
                short flags = calc.stackTop.flags;
                calc.collectRange(calc.zcC,
                                  num_args,
                                  flags,
                                  false);
            }
            break;
        case MROUND:
            if (calc.compareWith(num_args)) {
                CellValue run = calc.stackTop;
                double number  = run.number;
                double multiple = run.linked.number;
                // A number and multiple of opposite signs give error 6. A product of exactly 0 is
                // allowed.
                if (number * multiple < 0.0) {
                    run.setError((short) 6);
                    break;
                }
                double result = 0.0;
                // A multiple of 0 returns 0. Otherwise the value rounds to the nearest multiple,
                // with the cut-off just under one half so that exact halves round away from the
                // floor.
                if (multiple != 0.0) {
                    result = Math.floor(number / multiple);
                    // For MROUND(11, 3): floor(3.67) = 3 and (11 - 9)/3 = 0.67, so the result is
                    // 4*3 = 12. For MROUND(10, 3): the remainder ratio is 0.33, so the result is
                    // 9. With both arguments negative the ratio stays positive, so -10 and -3 give
                    // -9.
                    if ((number - (result * multiple)) / multiple >= 0.49999999999999906) {
                        result += 1.0;
                    }
                    result *= multiple;
                }
                run.type = 1;
                run.number = result;
            }

            break;
        case MULTINOMIAL:
            if (calc.statJ == null) {
                calc.statJ = new ValueCollector();
            }
            {
                CellValue run = calc.stackTop;
                short flags = run.flags;
                ((ValueCollector)calc.statJ).bind(calc, run, flags, num_args);
                if (run.type == 4) {
                    return;
                }
                int maxCol = run.grid.getCols();
                double sum = 0.000000000;
                double accumulate = 0.000000000;
                Cell[] rowData = run.grid.getRow(0);
                // Walks row 0 from the last column to the first. Each entry is converted with
                // toNumber and truncated to a whole number before use.
                while (maxCol-- > 0) {
                    if (!toNumber(rowData[maxCol], calc.context.dateContext)) {
                        // A type 4 cell passes on its own error code, held in its number. Other
                        // non-numeric cells give error 3.
                        run.setError(rowData[maxCol].type != 4 ?
                               (short) 3 : (short)(int)rowData[maxCol].number);
                        return;
                    }
                    long d = (long)rowData[maxCol].number;
                    if (d < 0L) {
                        run.setError((short) 6);
                        return;
                    }
                    sum += (double)d;
                    if (d > 0L) {
                        // Zero entries add nothing to the denominator sum, so they only affect the
                        // total.
                        accumulate += CheckControl.logGamma((d + 1L));
                    }
                }
                // Computes exp(logGamma(sum+1) - Σ logGamma(d+1)), that is (Σd)!/Π(d!). For
                // example, (2, 3) gives 5!/(2!·3!) = 10. Working in logs keeps large factorials
                // from overflowing before the division.
                double result = Math.exp(CheckControl.logGamma(sum + 1.0) -
                                         accumulate);
                run.type = 1;
                run.number = result;
            }
            break;
        case NETWORKDAYS:
            // Evaluates the two dates. The optional holiday range is handled separately with
            // refresh.
            if (calc.compareWith(2)) {
                CellValue run = calc.stackTop;
                CellValue arg2 = run.linked;
                CellValue arg3 =
                    num_args == 3 ? arg2.linked : null;
                // Both dates are floored. If they are reversed they are swapped and the result is
                // negated, so (end, start) gives minus the (start, end) count.
                double date1 = Math.floor(run.number);
                double date2 = Math.floor(arg2.number);
                double sign = 1.000000000;
                if (date1 > date2) {
                    sign = -1.000000000;
                    double temp = date1;
                    date1 = date2;
                    date2 = temp;
                }
                // Stays 6 if either date cannot be set. Otherwise it takes markDuplicates' code
                // for the holiday grid.
                short errCode = 6;
                if (num_args == 3 && !arg3.refresh()) {
                    calc.compareAt(num_args);
                    break;
                }
                // calc.dateD and calc.dateB receive the start and end weekdays, and calc.dateC is
                // only scratch for markDuplicates. The condition short-circuits, so the holidays
                // are not cleaned when a date fails.
                if (calc.dateD.setJulianAndFormat(date1, 0) &&
                    calc.dateB.setJulianAndFormat(date2, 0) &&
                    (arg3 == null ||
                     (errCode = markDuplicates(calc, arg3, calc.dateC)) == 0)) {
                    // Each whole week in the span contributes 5 days; a 14-day gap gives 10. The
                    // remainder comes from a lookup indexed by (start weekday - 1) * 7 + (end
                    // weekday - 1).
                    int workdays = (((int)(date2 - date1)) / 7) * 5 +
                        ("".charAt(((calc.dateD.weekday - 1) * 7) +
                                            (calc.dateB.weekday - 1)) - '0');
                    if (arg3 != null) {
                        CellMatrix g = arg3.grid;
                        int rows = g.getRows();
                        int cols = g.getCols();
                        for (int i = 0; i < rows; i++) {
                            Cell[] iter = g.getRow(i);
                            for (int j = 0; j < cols; j++) {
                                // After markDuplicates, weekend, blank and repeated holidays hold
                                // -1. Each remaining holiday inside the inclusive range [date1,
                                // date2] removes one workday.
                                double holiday = iter[j].number;
                                if (holiday <= date2 && holiday >= date1) {
                                    --workdays;
                                }
                            }
                        }
                    }
                    double result = sign * workdays;
                    run.type = 1;
                    run.number = result;
                } else {
                    run.setError(errCode);
                }
            }

            break;
        case OCT2BIN:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (num_args < 2 || ndigit.calculate(calc)) {
                    // OCT2BIN limits the value to -512..511, so it fits in ten binary digits.
                    if (Bin2dec(calc, 8, -512L, 511L)) {
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        formatRadix(run, 2, nd);
                        return;
                    }
                }
                calc.compareAt(num_args);
            }

            break;
        case OCT2DEC:
            Bin2dec(calc, 8, -536870912L, 536870911L);
            break;
        case OCT2HEX:
            {
                CellValue run = calc.stackTop;
                CellValue ndigit = run.linked;
                if (num_args < 2 || ndigit.calculate(calc)) {
                    // The octal range ±8^10/2 always fits in ten hex digits, so formatRadix cannot
                    // overflow here.
                    if (Bin2dec(calc, 8, -536870912L, 536870911L)) {
                        int nd = num_args == 2 ? (int)run.linked.number : -1;
                        if (num_args == 2 && (nd <= 0 || nd > 10)) {
                            run.setError((short) 6);
                            return;
                        }
                        formatRadix(run, 16, nd);
                        return;
                    }
                }
                calc.compareAt(num_args);
            }

            break;
        case QUOTIENT:
            if (calc.compareWith(num_args)) {
                CellValue run = calc.stackTop;
                double x = run.number;
                double y = run.linked.number;
                // Division by zero gives error 2.
                if (y == 0) {
                    run.setError((short) 2);
                    break;
                }
                double result = x / y;
                // Truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
                result = result >= 0.0 ?
                    Math.floor(result) :
                    Math.ceil(result);
                run.type = 1;
                run.number = result;
            }

            break;
        case RANDBETWEEN:
            if (calc.compareWith(num_args)) {
                CellValue run = calc.stackTop;
                double lower, upper;
                if (num_args == 2) {
                    lower = run.number;
                    upper = run.linked.number;
                    // Bounds are checked before rounding. Bounds of 1.2 and 1.8 pass this check
                    // but contain no integer, so upper is raised to lower after rounding.
                    if (upper < lower) {
                        run.setError((short) 6);
                        break;
                    }
                    lower = Math.ceil(lower);
                    upper = Math.floor(upper);
                    if (upper < lower) {
                        upper = lower;
                    }
                    // Lowering lower by one and taking the ceiling makes both ends reachable. For
                    // bounds 1..3, lower becomes 0; a random value of 0 gives ceil(3) = 3, and one
                    // near 1 gives ceil(3 - 2.99…) = 1.
                    lower = lower - 1.0;
                    // RAND leaves its random number in calc.stackTop, which is read next. The
                    // factor just under 1 keeps the product from reaching the full span.
                    calc.RAND();
                    double result = Math.ceil(upper + (calc.stackTop.number * 0.9999999999999991 * (lower - upper)));
                    run.type = 1;
                    run.number = result;
                } else {
                    run.setError((short) 7);
                }
            }

            break;
        case SERIESSUM:
            // Evaluates x, n and m as numbers. The coefficient argument is refreshed as a grid on
            // its own.
            if (calc.compareWith(3)) {
                CellValue run = calc.stackTop;
                double x = run.number;
                CellValue arg2 = run.linked;
                double n = arg2.number;
                CellValue arg3 = arg2.linked;
                double m = arg3.number;
                CellValue coef = arg3.linked;
                if (!coef.refresh()) {
                    calc.compareAt(num_args);
                    break;
                }
                CellMatrix g = coef.grid;
                int index = 0;
                double result  = 0.000000000;
                for (int i = 0; i < g.getRows(); i++) {
                    Cell[] rowData = g.getRow(i);
                    for (int j = 0; j < g.getCols(); j++) {
                        if (rowData[j].type != 1) {
                            run.setError((short) 3);
                            return;
                        }
                        // Coefficients are taken in row-major order, and the i-th one multiplies
                        // x^(n + i·m). For x=2, n=1, m=2 and coefficients {1, 1}, the sum is 2 + 8
                        // = 10. A non-number coefficient gives error 3.
                        result += (rowData[j].number * Math.pow(x, n + (index++ * m)));
                    }
                }
                run.type = 1;
                run.number = result;
            }

            break;
        case SQRTPI:
            if (calc.compareWith(1)) {
                CellValue run = calc.stackTop;
                double result = run.number;
                // A negative argument gives error 6. Otherwise the result is sqrt(x·π), so 1 gives
                // about 1.7725.
                if (result < 0.000000000) {
                    run.setError((short) 6);
                    break;
                }
                result = Math.sqrt(result * Math.PI);
                run.type = 1;
                run.number = result;
            }

            break;
        case WEEKNUM:
            if (calc.compareWith(num_args)) {
                CellValue run = calc.stackTop;
                double date = Math.floor(run.number);
                // The return type defaults to 1; only 1 and 2 are accepted, and other values give
                // error 6.
                int type = num_args != 1 ? (int)run.linked.number : 1;
                if ((type == 1 || type == 2) &&
                    calc.dateD.setJulianAndFormat(date, 0)) {
                    // Saves the date's weekday before calc.dateD is moved to 1 January of the same
                    // year. calc.dateD is evaluator-wide scratch and is overwritten here.
                    short dw = calc.dateD.weekday;
                    calc.dateD.month = 1;
                    calc.dateD.day = 1;
                    // normalize recomputes julianDay after the month and day are changed.
                    calc.dateD.normalize();
                    // Counts whole weeks since 1 January, then adds one when the leftover days
                    // cross the start of a week. For 1 January itself: dateDiff 0, weeks 1, and dw
                    // - 0 < 1 is false, so the result is 1. For dateDiff 9 with dw 2: weeks 2,
                    // remainder 2, and 2 - 2 < 1, so the result is 3.
                    int dateDiff = (int)(date - calc.dateD.julianDay);
                    int weeks = (dateDiff / 7) + 1;
                    dateDiff %= 7;
                    // For type 2, weekday 1 is moved to 8, and the threshold below becomes 2
                    // instead of 1.
                    if (type == 2 && dw == 1) {
                        dw = 8;
                    }
                    if (dw - dateDiff < (type != 1 ? 2 : 1)) {
                        ++weeks;
                    }
                    run.setInt(weeks);
                } else {
                    run.setError((short) 6);
                }
            }

            break;
        case WORKDAY:
            if (calc.compareWith(2)) {
                CellValue run = calc.stackTop;
                CellValue arg2 = run.linked;
                CellValue arg3 =
                    num_args == 3 ? arg2.linked : null;
                // The start date is floored and the day count truncated to int; 2.9 days counts as
                // 2.
                double date = Math.floor(run.number);
                int days = (int)arg2.number;
                short errCode = 6;
                if (num_args == 3 && !arg3.refresh()) {
                    calc.compareAt(num_args);
                    break;
                }
                // Sets calc.dateD to the start date for its weekday. The holiday grid is cleaned
                // with calc.dateB as scratch. errCode stays 6 when the start date itself is
                // invalid.
                if (!calc.dateD.setJulianAndFormat(date, 0) ||
                    (arg3 != null && (errCode = markDuplicates(calc, arg3, calc.dateB)) != 0)) {
                    run.setError(errCode);
                    break;
                }
                // Zero days returns the floored start date without looking at holidays.
                if (days == 0) {
                    run.type = 1;
                    run.number = date;
                    break;
                }
                CellMatrix g = null;
                int rows = 0;
                int cols = 0;
                // loopCount starts at the number of holiday cells, the most that could fall in the
                // range. Each pass replaces it with the number actually found.
                double loopCount    = 0.000000000;
                if (arg3 != null) {
                    g = arg3.grid;
                    rows = g.getRows();
                    cols = g.getCols();
                    loopCount    = rows * cols;
                }
                // priordate starts one above loopCount so that the loop always runs at least once.
                double priordate = loopCount + 1;
                double resultdate = date;
                // Repeats until the holiday count stops changing. Each pass lengthens the span by
                // the holidays found in the previous span, converts it to calendar days, and
                // counts again.
                while (loopCount != priordate) {
                    // The working-day total is extended away from the start, by +loopCount for
                    // forward counts and -loopCount for backward ones. It is then split into whole
                    // weeks of 7 calendar days and a remainder of 0–4 workdays.
                    int weeks = (int)(days +
                                        (days >= 0 ? loopCount
                                                    : -loopCount));
                    int dateDiff = (weeks / 5) * 7;
                    int workdays = weeks % 5;
                    if (days < 0) {
                        // weeks is reused here as the row offset (weekday - 1) * 5 into the
                        // weekday lookup. The remainder picks the column, backward for negative
                        // counts and forward otherwise.
                        weeks = (calc.dateD.weekday - 1) * 5;
                        dateDiff -= ("".charAt(
                                                        weeks - workdays) -
                                             '0' - 2);
                    } else {
                        weeks = (calc.dateD.weekday - 1) * 5;
                        dateDiff += ("".charAt(
                                                        weeks + workdays) -
                                             '0' - 2);
                    }
                    resultdate = date + dateDiff;
                    priordate = loopCount;
                    if (g != null) {
                        double start = date;
                        double end = resultdate;
                        if (end < start) {
                            // Counting back, the start day is left out and the result day taken in.
                            double temp = start;
                            start = end - 1;
                            end = temp - 1;
                        }
                        loopCount    = 0.000000000;
                        // Counts holidays in (start, end]. Any holiday outside that span is
                        // overwritten with -1, so the grid shrinks as the span settles and such a
                        // holiday is not counted again.
                        for (int i = 0; i < rows; i++) {
                            Cell[] r = g.getRow(i);
                            for (int j = 0; j < cols; j++) {
                                double holiday = r[j].number;
                                if (holiday > start && holiday <= end) {
                                    loopCount    += 1.000000000;
                                } else if (holiday != -1.000000000) {
                                    r[j].number = -1.000000000;
                                }
                            }
                        }
                    }
                }
                // The final date must still be valid, otherwise the result is error 6.
                if (!calc.dateD.setJulianAndFormat(resultdate, 0)) {
                    run.setError((short) 6);
                    break;
                }
                run.type = 1;
                run.number = resultdate;
            }

            break;
        case XIRR:
            {
                CellValue run = calc.stackTop;
                CellValue arg2, arg3;
                arg2 = run.linked;
                arg3 = arg2.linked;
                // Both the values and the dates must refresh as grids, and the optional guess must
                // evaluate. The guess defaults to 0.1.
                if (run.refresh() && arg2.refresh()) {
                    if (num_args < 3 || arg3.calculate(calc)) {
                        double result;
                        double guess = num_args >= 3 ? arg3.number : 0.1;
                        CellMatrix values = run.grid;
                        CellMatrix dates = arg2.grid;
                        int val_rows = values.getRows();
                        int val_cols = values.getCols();
                        int dat_rows = dates.getRows();
                        int dat_cols = dates.getCols();
                        // The two grids may differ in shape but must hold the same number of
                        // cells. They are walked in step, each in its own row-major order.
                        if (val_rows * val_cols !=
                            dat_rows * dat_cols) {
                            run.setError((short) 6);
                            break;
                        }
                        Cell[] values_iter;
                        Cell[] dates_iter;
                        int vi = 0;
                        int vj = 0;
                        int di = 0;
                        int dj = 0;
                        values_iter = values.getRow(vi);
                        dates_iter = dates.getRow(di);
                        int prevdate = 0;
                        boolean isIncome = false;
                        boolean isExpenditure = false;
                        DateContext dc =
                            calc.context.dateContext;
                        do {
                            // First pass: checks and converts the data in place. A pair in which
                            // both cells are non-blank must give numbers and a date in [0,
                            // 2958466) that is not earlier than the first pair's date.
                            if (values_iter[vj].type != 0 &&
                                dates_iter[dj].type != 0) {
                                if (toNumber(values_iter[vj], dc) && toNumber(dates_iter[dj], dc)) {
                                    double value = values_iter[vj].number;
                                    long date  = (long)dates_iter[dj].number;
                                    if (date < 0 || date >= 2958466 ||
                                        ((vi != 0 || vj != 0) && date < prevdate)) {
                                        run.setError((short) 6);
                                        return;
                                    }
                                    // prevdate is set only from the first pair, so every later
                                    // date is checked against the first date, not against its
                                    // neighbour.
                                    if (vi == 0 && vj == 0) {
                                        prevdate = (int)date;
                                    }
                                    // Records whether the values contain at least one positive and
                                    // at least one negative amount. The search needs a sign
                                    // change.
                                    if (value > 0) {
                                        isIncome = true;
                                    } else if (value < 0) {
                                        isExpenditure = true;
                                    }
                                } else {
                                    run.setError((short) 3);
                                    return;
                                }
                            } else {
                                // In a pair that has a blank, the non-blank cell is still checked:
                                // a value must convert, and a date must convert and lie in [0,
                                // 2958466).
                                if (values_iter[vj].type != 0 &&
                                    !toNumber(values_iter[vj], dc)) {
                                    run.setError((short) 3);
                                    return;
                                }
                                if (dates_iter[dj].type != 0) {
                                    if (toNumber(dates_iter[dj], dc)) {
                                        double date = dates_iter[dj].number;
                                        if (!(date >= 0) || !(date < 2958466)) {
                                            run.setError((short) 3);
                                            return;
                                        }
                                    } else {
                                        run.setError((short) 3);
                                        return;
                                    }
                                }
                            }

                            // Advances both cursors by one cell. The loop ends when either grid
                            // runs out, and the equal cell counts make both run out together.
                            if (++vj >= val_cols) {
                                vj = 0;
                                if (++vi >= val_rows) {
                                    break;
                                }
                                values_iter = values.getRow(vi);
                            }
                            if (++dj < dat_cols) {
                                continue;
                            }
                            dj = 0;
                            if (++di >= dat_rows) {
                                break;
                            }
                            dates_iter = dates.getRow(di);
                        } while (true);
                        // Without both income and expenditure the present value cannot cross zero,
                        // so the result is error 6.
                        if (!isIncome || !isExpenditure) {
                            run.setError((short) 6);
                            break;
                        }
                        // Seeds the secant with two rates 0.01 apart around the guess and
                        // evaluates the discounted sum at both.
                        double lower = guess;
                        double upper = guess + 0.01000000;
                        double result2  = xnpvSum(values, dates,
                                                       lower, val_rows, val_cols, dat_rows, dat_cols);
                        double upperresult2  = xnpvSum(values, dates,
                                                             upper, val_rows, val_cols, dat_rows, dat_cols);
                        double percision = 0.000000000001000000;
                        result     = 0.000000000;
                        int iterations = 100;
                        // secant iteration, each step limited to 0.1
                        while (iterations-- > 0 &&
                                !(Math.abs(upper - lower) < percision)) {
                            // Equal sums at both rates would divide by zero, so the result is
                            // error 6.
                            if (result2 == upperresult2) {
                                run.setError((short) 6);
                                return;
                            }
                            // Secant step. With sum 10 at rate 0.1 and sum 5 at 0.11: 0.11 +
                            // (-5/5)(-0.01) = 0.12.
                            result = upper + (-upperresult2 /
                                                (result2 - upperresult2) *
                                                (lower - upper));
                            // Clamps each step to at most 0.1 away from the current rate.
                            if (result > (upper + 0.10000000)) {
                                result = upper + 0.10000000;
                            }
                            if (result < (upper - 0.10000000)) {
                                result = upper - 0.10000000;
                            }
                            // Shifts the pair forward, so the old upper becomes lower and only the
                            // new rate needs a fresh xnpvSum call.
                            result2  = upperresult2;
                            lower = upper;
                            upper  = result;
                            upperresult2  = xnpvSum(values, dates,
                                                          upper, val_rows, val_cols, dat_rows, dat_cols);
                        }
                        // Running out of the 100 steps without meeting the 1e-12 tolerance gives
                        // error 6.
                        if (iterations <= 0) {
                            run.setError((short) 6);
                            return;
                        }
                        run.type = 1;
                        run.number = result;
                        break;
                    }
                }
                calc.compareAt(num_args);
            }

            break;
        case XNPV:
            {
                CellValue run = calc.stackTop;
                CellValue arg2, arg3;
                arg2 = run.linked;
                arg3 = arg2.linked;
                // The rate is evaluated as a number. Values and dates must refresh as grids with
                // equal cell counts, and are walked in step as in XIRR.
                if (calc.compareWith(1) &&
                    arg2.refresh() && arg3.refresh()) {
                    double rate = run.number;
                    CellMatrix values = arg2.grid;
                    CellMatrix dates = arg3.grid;
                    int val_rows = values.getRows();
                    int val_cols = values.getCols();
                    int dat_rows = dates.getRows();
                    int dat_cols = dates.getCols();
                    if (val_rows * val_cols !=
                        dat_rows * dat_cols) {
                        run.setError((short) 6);
                        break;
                    }
                    Cell[] values_iter;
                    Cell[] dates_iter;
                    int vi = 0;
                    int vj = 0;
                    int di = 0;
                    int dj = 0;
                    values_iter = values.getRow(vi);
                    dates_iter = dates.getRow(di);
                    double result  = 0.000000000;
                    DateContext dc =
                        calc.context.dateContext;
                    int prevcellcol = 0;
                    do {
                        // Each cell is converted in place. A failure sets error 3 and break leaves
                        // the do loop, so the error stands.
                        if (!toNumber(values_iter[vj], dc)) {
                            run.setError((short) 3);
                            break;
                        }
                        double value = values_iter[vj].number;
                        if (!toNumber(dates_iter[dj], dc)) {
                            run.setError((short) 3);
                            break;
                        }
                        // Dates are truncated to int and must lie in [0, 2958466) and not before
                        // the first date.
                        int date = (int)dates_iter[dj].number;
                        if (date < 0 || date >= 2958466 ||
                            ((vi != 0 || vj != 0) && date < prevcellcol)) {
                            run.setError((short) 6);
                            break;
                        }
                        if (vi == 0 && vj == 0) {
                            prevcellcol = date;
                        }
                        // Discounts each value by (1 + rate)^((date - first date)/365). For
                        // example, with rate 0.1, 100 on day 0 and 100 on day 365 give 100 +
                        // 100/1.1 ≈ 190.91.
                        result += value /
                            Math.pow(1.0 + rate,
                                     (date - prevcellcol) / 365.0);
                        // The sum is stored when the values grid is exhausted, or the dates grid,
                        // whichever comes first.
                        if (++vj >= val_cols) {
                            vj = 0;
                            if (++vi >= val_rows) {
                                run.type = 1;
                                run.number = result;
                                return;
                            }
                            values_iter = values.getRow(vi);
                        }
                        if (++dj < dat_cols) {
                            continue;
                        }
                        dj = 0;
                        if (++di < dat_rows) {
                            dates_iter = dates.getRow(di);
                            continue;
                        }
                        run.type = 1;
                        run.number = result;
                        return;
                    } while (true);
                } else {
                    calc.compareAt(num_args);
                }
            }

            break;
        case ISEVEN:
            if (calc.compareWith(1)) {
                CellValue run = calc.stackTop;
                double n = run.number;
                // If the absolute value of n is larger than the
                // largest 53-bit integer (2^53 - 1), then n is
                // considered to be even.
                long ln = 0;
                // Values of 2^53 or more in magnitude keep ln at 0, which ISEVEN reports as even.
                if (Math.abs(n) <= 9007199254740991d) {
                    ln = (long)n;
                }
                // The cast truncates toward zero, so 3.7 tests as 3 (odd) and -2.5 as -2 (even).
                boolean even_value = (ln & 1) == 0;
                // The result is stored as type 3 with 1 for true and 0 for false.
                run.type = 3;
                run.number =
                    even_value ? 1.000000000 : 0.000000000;
            }

            break;
        case ISODD:
            if (calc.compareWith(1)) {
                CellValue run = calc.stackTop;
                double n = run.number;
                // If the absolute value of n is larger than the
                // largest 53-bit integer (2^53 - 1), then n is
                // considered to be even.
                long ln = 0;
                if (Math.abs(n) <= 9007199254740991d) {
                    ln = (long)n;
                }
                // Negative odd numbers pass the == 1 test because a long's lowest bit is 1 for
                // both 3 and -3.
                boolean odd_value = (ln & 1) == 1;
                run.type = 3;
                run.number =
                    odd_value ? 1.000000000 : 0.000000000;
            }

            break;
        case SQLREQUEST:
            // Always returns an error
            calc.stackTop.setError((short) 7);
            break;
        }
    }

    /**
     * Writes run's integer part as a string of digits in the given radix, into run's text buffer.
     * A width nd from 1 to 10 pads with zeros; nd of -1 gives the shortest form. Negative values
     * always take ten digits in two's complement. If the value does not fit, error 6 is set.
     */
    private static
    void formatRadix(CellValue run, int radix, int nd) {
        long i = (long)run.number;
        boolean neg = false;
        // For a negative value the width is forced to 10 and i becomes -(i+1). Each digit is then
        // complemented, so -1 in radix 16 becomes ten F's.
        if (i < 0) {
            neg = true;
            nd  = 10;
            i = -(i + 1);
        }
        // Without a width, ten slots are filled right to left and trimmed afterwards.
        int ndig    = nd > 0 ? nd : 10;
        TextBuffer text = run.textBuffer(ndig);
        text.length = ndig;
        // Grows the character array if the buffer is too short for ndig characters.
        if (ndig > text.chars.length) {
            text.chars = new char[ndig];
        }
        // Keeps writing while there are slots and either a fixed width remains, digits remain, or
        // nothing has yet been written. That makes 0 come out as "0" rather than as an empty
        // string.
        while (ndig > 0 && (nd > 0 || i > 0L || ndig == 10)) {
            --ndig;
            int d = (int)(i % radix);
            if (neg) {
                d = radix - 1 - d;
                if (nd == 0) {
                    d += radix;
                }
            }
            text.chars[ndig] = "0123456789ABCDEF".charAt(d);
            i /= radix;
        }
        // Digits left over mean the value needs more than the width. For example, 5 in radix 2
        // with nd 2 writes "01" and leaves 1, giving error 6.
        if (i > 0L) {
            run.setError((short) 6);
        }
        // Without a width, right(10 - ndig) keeps only the written digits. For 5 in radix 2 the
        // digits end at slot 7, and right(3) keeps "101".
        if (nd == -1 && ndig > 0) {
            text.right(10 - ndig);
        }
    }

    /**
     * Returns the present value of the paired values and dates at the given rate, each discounted
     * by (1 + rate)^((date - first date)/365). It reads number fields directly, so it relies on
     * XIRR having converted the cells beforehand.
     */
    private static
    double xnpvSum(CellMatrix values, CellMatrix dates,
                    double rate,
                    int val_rows, int val_cols,
                    int dat_rows, int dat_cols) {
        int vi = 0;
        int vj = 0;
        int di = 0;
        int dj = 0;
        Cell[] values_iter = values.getRow(vi);
        Cell[] dates_iter = dates.getRow(di);
        int prevdate = 0;
        double result  = 0.000000000;
        do {
            double value = values_iter[vj].number;
            int date = (int)dates_iter[dj].number;
            // The first cell pair's date is the base date, so the first value is never discounted.
            if (vi == 0 && vj == 0) {
                prevdate = date;
            }
            result += value /
                Math.pow(1.0 + rate,
                         (date - prevdate) / 365.0);
            // Advances both cursors in step and stops when either grid is exhausted.
            if (++vj >= val_cols) {
                vj = 0;
                if (++vi >= val_rows) {
                    break;
                }
                values_iter = values.getRow(vi);
            }
            if (++dj < dat_cols) {
                continue;
            }
            dj = 0;
            if (++di < dat_rows) {
                dates_iter = dates.getRow(di);
                continue;
            }
            break;
        } while (true);
        return result;
    }

    // Makes cell a number in place; false for an error and for text holding no number.
    private static boolean toNumber(Cell cell, DateContext context) {
        // A text cell is parsed through a buffer obtained from the context. The buffer is released
        // whether or not parsing succeeds, and parsing only counts if the cell ends up as type 1.
        if (cell.type == 2) {
            BaseSpec s = context.obtainBufferFor(cell.text);
            boolean ok = cell.parseValue(context, s, null) && cell.type == 1;
            context.release(s);
            return ok;
        }
        // Type 4 cells keep their type. Every other non-text type, including type 0, becomes type
        // 1 with whatever number it already holds.
        cell.type = cell.type == 4 ? 4 : 1;
        return cell.type == 1;
    }

    /**
     * Linear search from index 47 down to 0 over the 48 unit names. It returns -1 if no name
     * matches; if names repeat, the highest index wins.
     */
    private static
    short findUnitIndex(TextBuffer unit) {
        short index = 47;
        // unitNames and unitFactors both hold 48 entries, so an index found here is a valid row of
        // unitFactors.
        while (index >= 0 && !unit.isEqual(unitNames[index])) {
            --index;
        }
        return index;
    }

    /**
     * Unit names indexed in step with the rows of unitFactors.
     */
    private static final TextBuffer[] unitNames = {
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("Pica"),
        new TextBuffer(""), new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("")
    };

    // Conversion factors, indexed by source unit and target unit within its category
    private static final double[][]
    unitFactors = {
        { 1.0, 1.8, 1.0 },
        { 0.555555555555556, 1.0, 0.555555555555556 },
        { 1.0, 1.8, 1.0 },
        { 1.0, 6.852177964766101e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804 },
        { 14593.900000000001, 1.0, 32.17404208099881, 8.788646008088209E27, 514.784673295982 },
        { 453.59237, 0.031080956427000303, 1.0, 2.7315952362971997E26, 16.0 },
        { 1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26 },
        { 28.349523125000005, 0.0019425597766875202, 0.0625, 1.70724702268575E25, 1.0 },
        { 1.0, 0.000621371192237334, 0.000539956803455724, 39.37007874015751, 3.28083989501312,
          1.09361329833771, 1E10, 2834.6456692913403 },
        { 1609.344, 1.0, 0.8689762419006479, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06 },
        { 1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.3718285214302,
          1.852E13, 5.24976377952756E06 },
        { 0.025400000000000002, 1.57828282828282e-05, 1.3714902807775401e-05, 1.0, 0.08333333333333329,
          0.0277777777777778, 2.54E08, 72.0 },
        { 0.3048, 0.00018939393939393901, 0.000164578833693305, 12.0, 1.0, 0.33333333333333304,
          3.048E09, 864.0 },
        { 0.9144000000000001, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0,
          9.144E09, 2592.0 },
        { 1e-10, 6.213711922373339e-14, 5.399568034557241e-14, 3.937007874015751e-09,
          3.2808398950131195e-10, 1.0936132983377101e-10, 1.0, 2.83464566929134e-07 },
        { 0.00035277777777777803, 2.1920594837261502e-07, 1.9048476121910202e-07, 0.0138888888888888,
          0.0011574074074074, 0.000385802469135802, 3.5277777777777803E06, 1.0 },
        { 1.0, 365.25, 8766.0, 525960.0, 3.15576E07 },
        { 0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0 },
        { 0.000114077116130504, 0.041666666666666706, 1.0, 60.0, 3600.0 },
        { 1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0 },
        { 3.16880878140289e-08, 1.1574074074074099e-05, 0.000277777777777778, 0.0166666666666667, 1.0 },
        { 1.0, 9.86923266716013e-06, 0.0075006168270417 },
        { 101325.0, 1.0, 760.0 },
        { 133.32236842105303, 0.00131578947368421, 1.0 },
        { 1.0, 100000.0, 0.224808943099711 },
        { 1e-05, 1.0, 2.24808943099711e-06 },
        { 4.4482216152605, 444822.16152605007, 1.0 },
        { 1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.7250612180285605e-07,
          0.000277777777777778, 23.730360457056204, 0.0009478169879134381 },
        { 1.0000000000000002e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.241506363094031E11,
          3.72506121802856e-14, 2.7777777777777802e-11, 2.3730360457056206e-06, 9.478169879134382e-11 },
        { 4.184, 4.184E07, 1.0, 0.999331231489443, 2.6114462623185396E19, 1.5585656136231502e-06,
          0.00116222222222222, 99.2878281523233, 0.00396566627742982 },
        { 4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.6131938841002103E19, 1.5596086307642001e-06,
          0.001163, 99.35427316160303, 0.00396832016499598 },
        { 1.6021773300000004e-19, 1.6021773299999999e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0,
          5.968208636387551e-26, 4.45049258333333e-23, 3.8020245557023905e-18, 1.5185708910237902e-22 },
        { 2.68451964E06, 2.68451964E13, 641615.592734226, 641186.5004299232, 1.67554464149109E25, 1.0,
          745.6999000000001, 6.37046187112468E07, 2544.4333191792703 },
        { 3600.0, 3.6E10, 860.4206500956019, 859.845227858985, 2.24694229071385E22, 0.0013410220384902803,
          1.0, 85429.29764540242, 3.41214115648838 },
        { 0.04214011, 421401.10000000003, 0.0100717280114723, 0.010064992356931299, 2.63017764706482E17,
          1.5697448948445802e-08, 1.17055861111111e-05, 1.0, 3.99411121305409e-05 },
        { 1055.0560000000003, 1.055056E10, 252.16443594646302, 251.995796312219, 6.58513873742053E21,
          0.000393014818844834, 0.293071111111111, 25036.859182379903, 1.0 },
        { 1.0, 745.6999000000001 },
        { 0.0013410220384902803, 1.0 },
        { 1.0, 10000.0 },
        { 0.0001, 1.0 },
        { 1.0, 0.33333333333333304, 0.166666666666666, 0.0208333333333333, 0.0104166666666666,
          0.00520833333333333, 0.00130208333333333, 0.004928921666666671 },
        { 3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765 },
        { 6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353 },
        { 48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824 },
        { 96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.47317650000000006 },
        { 192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463528999999999 },
        { 768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412 },
        { 202.88413320966404, 67.62804440322142, 33.81402220161071, 4.22675277520134, 2.11337629827348,
          1.05668826079573, 0.26417203728418504, 1.0 }
    };

    /**
     * Additive terms for source units 0–2 only, indexed by source row and target column and added
     * after the factor is applied. The diagonal is zero, so converting a unit to itself adds
     * nothing.
     */
    private static final double[][] offsets = {
        { 0.0,
          32.0,
          273.15000000000003 },
        { -17.7777777777778,
          0.0,
          255.372222222222 },
        { -273.15000000000003,
          -459.67,
          0.0 }
    };

    /**
     * Indexed by unit position. A '0' at a unit's position makes CONVERT refuse a prefixed form of
     * that unit.
     */
    private static final TextBuffer unitPrefixFlags =
        new TextBuffer("");

    /**
     * The position of a prefix character in this buffer selects its factor in prefixFactors.
     */
    private static final TextBuffer prefixChars =
        new TextBuffer("");

    /**
     * Scale factors for the prefixes, in the same order as prefixChars. CONVERT multiplies by the
     * source prefix and divides by the target prefix.
     */
    private static final double[] prefixFactors = {
        1.0E9 * 1.0E9, // Exa
        1.0E9 * 1.0E6, // Peta
        1.0E9 * 1.0E3, // Tera
        1.0E9 * 1.0E0, // Giga
        1.0E6 * 1.0E0, // Mega
        1.0E3 * 1.0E0, // Kilo
        1.0E2 * 1.0E0, // Hecto
        1.0E1 * 1.0E0, // Deca
        1.0E-1 * 1.0E0, // Deci
        1.0E-2 * 1.0E0, // Centi
        1.0E-3 * 1.0E0, // Milli
        1.0000000000000002E-6, // Micro
        1.0E-9 * 1.0E0, // Nano
        1.0E-12 * 1.0E0, // Pico
        1.0E-15 * 1.0E0, // Femto
        1.0E-18 * 1.0E0, // Atto
    };
}
