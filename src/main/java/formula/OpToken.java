/*
 * Evaluates built-in worksheet functions in place on FormulaEvaluator's linked value stack.
 * evaluate switches on the opcode taken from the function base. A function with arguments pops
 * back through chained, so the first argument's slot ends up as stackTop and receives the result.
 * A function with no arguments pushes by moving stackTop to linked and fills that new slot.
 * Failures become an error code on the result slot, or go to compareAt or errorAt when argument
 * conversion fails. MIRR is split out into solveRate, which shares the evaluator's workspace.rate
 * accumulator, and evaluate always returns next so the caller moves on to the following node.
 */
package formula;

import com.mirafen.CellRange;
import app.model.CellMatrix;
import app.model.TextBuffer;

// Built-in worksheet function, evaluated on the value stack
public class OpToken extends FunctionNode {
    /**
     * Copied from the function base's funcId when the token is built; it alone picks the switch
     * case in evaluate.
     */
    public short opcode;

    public OpToken(FunctionBase base, short kind, int arity) {
        super(base, kind, arity);
        opcode = base.funcId;
    }

    /**
     * Builds a fresh token from the same function, kind and arity, so the new opcode comes from
     * function again; destOrigin is not used.
     */
    @Override
    public final Node2 copy(CellRange destOrigin) {
        return new OpToken(function, (short)kind, arity);
    }

    /**
     * The arguments are already on the stack with the last one at stackTop, and each case leaves
     * exactly one result slot as stackTop.
     */
    public final Node2 evaluate(FormulaEvaluator eval) {

        switch(opcode) {

        case 2:
            {
                // "ISNA"
                CellValue value = eval.stackTop;
                // resolveState runs before the type test, so the test sees the slot as
                // resolveState leaves it rather than as it was pushed.
                value.resolveState(eval);
                // True only for an error slot whose code is 7, the same code the NA case sets, so
                // any other error gives false.
                boolean bool = value.type == 4 && value.number == 7.0;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 3:
            {
                // "ISERROR"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                boolean bool = value.type == 4;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 10:
            // "NA"
            eval.stackTop = eval.stackTop.linked;
            eval.stackTop.setError((short) 7);
            break;

        case 15:
        {
            // When peekNumber returns null the slot is left as it is and nothing is computed.
            CellValue rPtr = eval.peekNumber();
            if (rPtr != null) rPtr.number = Math.sin(rPtr.number);
        }
        break;

        case 16:
        {
            CellValue rPtr = eval.peekNumber();
            if (rPtr != null) rPtr.number = Math.cos(rPtr.number);
        }
        break;

        case 17:
        {
            CellValue rPtr = eval.peekNumber();
            if (rPtr != null) rPtr.number = Math.tan(rPtr.number);
        }
        break;

        case 18:
        {
            CellValue rPtr = eval.peekNumber();
            if (rPtr != null) rPtr.number = Math.atan(rPtr.number);
        }
        break;

        case 19:
        {
            // "PI"
            CellValue rPtr = eval.stackTop = eval.stackTop.linked;
            rPtr.type = 1;
            rPtr.number = Math.PI;
        }
        break;

        case 20:
            eval.squareRoot();
            break;

        case 21:    // EXP
            eval.exponential();
            break;

        case 22:    // LN
            eval.logarithm();
            break;

        case 23:
        {
            // "LOG10"
            CellValue rPtr = eval.peekNumber();
            if ( rPtr != null ) {
                // Only positive input is taken, so 100 gives 2, while zero or a negative value
                // becomes error 6 instead of reaching Math.log10.
                if ( rPtr.number > 0.0 ) rPtr.number = Math.log10(rPtr.number);
                else rPtr.setError((short) 6);
            }
        }
        break;

        case 24:
        {
            // "ABS"
            CellValue lPtr = eval.peekNumber();
            // Only negative values are negated, so positive values and zero keep their slot as is.
            if ( lPtr != null && lPtr.number < 0.0 ) lPtr.negate();
        }
        break;

        case 25:
        {
            // "INT"
            CellValue lPtr = eval.peekNumber();
            // Math.floor rounds toward negative infinity, so -2.5 gives -3, not -2.
            if ( lPtr != null ) lPtr.number = Math.floor(lPtr.number);
        }
        break;

        case 26:
        {
            // "SIGN"
            eval.sign();
        }
        break;

        case 27:
        {
            // "ROUND"
            CellValue rValue = eval.stackTop;
            // The digits count sits at the top and the number one slot below, which becomes
            // stackTop and holds the result; if either conversion fails, compareAt(2) handles both
            // slots.
            CellValue lValue = eval.stackTop = eval.stackTop.chained;
            if ( lValue.calculate(eval) && rValue.evaluateAsInt(eval)) {
                lValue.number = Numeric.round(lValue.number, (int)rValue.number);
            }
            else eval.compareAt(2);
        }
        break;

        case 30:
        {
            // "REPT"
            CellValue n = eval.stackTop;
            CellValue c = eval.stackTop = eval.stackTop.chained;
            // c is the text slot and also the result, and n holds the repeat count.
            if (c.evaluateAsText(eval) && n.evaluateAsChar(eval)) {
                int count = (int)n.number;
                TextBuffer buffer = c.text;
                // A count of zero empties the text instead of building anything.
                if ( count == 0 ) {
                    buffer.reset();
                }
                else {
                    int cLen = buffer.length;
                    int total = count * cLen;
                    // The limit is checked on count times length before any growth, so for example
                    // 10000 copies of a 4-character text (40000) give error 3.
                    if ( total > 32767 )  c.setError((short) 3);
                    else {
                        // One copy is already in the buffer, so a single character only needs
                        // total - 1 more of itself.
                        if ( cLen == 1 ) buffer.appendRepeated(buffer.chars[0], total -1);
                        else {
                            // grow the text by repeatedly appending its own leading part
                            buffer.ensureCapacity(total);
                            // Each pass appends the whole current text, doubling it. Once the
                            // remainder is smaller than the current length, only the remainder is
                            // copied. For "ab" with count 3, total is 6: the length goes 2 to 4,
                            // then 2 more chars reach 6, and cLen becomes 0, which stops the loop.
                            while (true) {
                                if (total - cLen < cLen) cLen = total - cLen;
                                if (cLen == 0) break;
                                buffer.append(buffer.chars, 0, cLen);
                                cLen = buffer.length;
                            }
                        }
                    }
                }
            }
            else eval.compareAt(2);
        }
        break;

        case 31:
        {
            // "MID"
            CellValue fValue = eval.stackTop;   // length
            CellValue fromValue = eval.stackTop = eval.stackTop.chained;   // start
            CellValue tValue = eval.stackTop = eval.stackTop.chained;  // text
            if ( tValue.evaluateAsText(eval) && fromValue.evaluateAsChar(eval) && fValue.evaluateAsChar(eval)){
                // The start argument counts from 1, so MID(text, 2, 3) hands offset 1 and length 3
                // to text.set; a start of 0 or less gives error 3.
                int ofs = (int)fromValue.number - 1;
                int len = (int)fValue.number;
                if ( ofs < 0 ) tValue.setError((short) 3);
                else tValue.text.set(ofs, len);
            }
            else eval.compareAt(3);
        }
        break;

        case 32:
        {
            // "LEN"
            CellValue text = eval.peekBoolean();
            // The result is the character count of the text, stored through setInt.
            if ( text != null ) text.setInt(text.text.length());
        }
        break;

        case 33:
        {
            // "VALUE"
            CellValue theValue = eval.stackTop;
            // A logical gives kind 3. Text is parsed by parseValue only in legacy mode; otherwise
            // calculate converts the value.
            if (theValue.type == 3) theValue.setError((short) 3);
            else if (theValue.type == 2 && eval.sheet.suspended) {
                eval.spec.setText(theValue.text);
                if (theValue.parseValue(eval.context.dateContext, eval.spec, null) &&
                        theValue.type == 1) {
                    double parsed = theValue.number;
                    theValue.type = 1;
                    theValue.number = parsed;
                } else theValue.setError((short) 3);

            } else theValue.calculate(eval);
        }
            break;

        case 34:
        {
            // "TRUE" value
            CellValue rPtr = eval.stackTop = eval.stackTop.linked;
            rPtr.type = 3;
            rPtr.number = 1.0;
        }
        break;

        case 35:
        {
            // "FALSE" value
            CellValue rPtr = eval.stackTop = eval.stackTop.linked;
            rPtr.type = 3;
            rPtr.number = 0.0;
        }
        break;

        case 38:
            {
                // "NOT"
                CellValue rPtr = eval.stackTop;
                // If evaluateWithFlag fails, the slot is left as that call left it, and no logical
                // is written.
                if (rPtr.evaluateWithFlag(eval, false)) {
                    boolean bool = !rPtr.isTrue();
                    rPtr.type = 3;
                    rPtr.number = bool ? 1.0 : 0.0;
                }
            }
            break;

        case 39:
            {
                // "MOD"
                CellValue l = eval.peekOperand();
                if ( l == null ) break;
                CellValue r = l.linked;
                // A zero divisor gives error 2 before either remainder rule can divide by it.
                if ( r.number == 0.0 ) l.setError((short) 2);
                else if (eval.sheet.suspended) {
                    // Java's % keeps the sign of the dividend, so -7 mod 3 gives -1 here.
                    l.number %= r.number;
                } else {
                    // the result takes the sign of the divisor
                    l.number -= r.number * Math.floor(l.number / r.number);
                }
            }
            break;

        case 48:
            {
                // "TEXT"
                CellValue pattern = eval.stackTop;
                CellValue operand = eval.stackTop = eval.stackTop.chained;
                // Text that calculate cannot convert is put back as type 2 and resolved, so it can
                // still be formatted as text.
                if (operand.type == 2) {
                    if (!operand.calculate(eval)) {
                        operand.type = 2;
                        operand.resolveState(eval);
                    }
                } else operand.resolveState(eval);
                // An operand that ends as an error, or a pattern that will not convert to text,
                // sends both slots to compareAt(2).
                if (operand.type != 4 && pattern.evaluateAsText(eval)) {
                    // The pattern is parsed first and the operand is formatted into the shared
                    // workspace builder. The result is kept only if the built text is at most
                    // 32767 characters; otherwise it becomes error 3.
                    if (eval.numberFormat.parse(eval.context.dateContext, pattern.text, null, 1)
                            && eval.numberFormat.format(eval.context.dateContext, operand, eval.workspace.builder)
                            && eval.workspace.builder.length() <= 32767) {
                        // The builder's content replaces the operand's text, so the operand slot
                        // becomes the text result.
                        operand.textBuffer(eval.workspace.builder.length).append(eval.workspace.builder);
                    } else operand.setError((short) 3);
                }
                else eval.compareAt(2);
            }
            break;

        case 61:
            // "MIRR"
            solveRate(eval);
            break;

        case 63:
            eval.RAND();
            break;

        case 65:
            {
                // "DATE"
                CellValue day, month, year;
                // DATE's three arguments are popped day first, then month, then year, and year is
                // the deepest slot, which holds the result.
                day = eval.stackTop;
                month = eval.stackTop = eval.stackTop.chained;
                year = eval.stackTop = eval.stackTop.chained;
                if (year.calculate(eval) &&
                    month.calculate(eval) &&
                    day.calculate(eval)) {
                    // A year argument from 0 up to 1899 is offset by 1900, so 50 is read as 1950,
                    // while negative years and years from 1900 up pass through unchanged.
                    if (year.number >= 0.0 && year.number < 1900.0) year.number += 1900.0;
                    eval.dateA.setDate((int)month.number, (int)day.number, (int)year.number);
                    // The time fields are cleared after setDate, so the serial read from julianDay
                    // carries only the date.
                    eval.dateA.hour = eval.dateA.minute = eval.dateA.second = eval.dateA.millisecond = 0;
                    // Only a date that passes isValid gives a number result; any other date gives
                    // error 6.
                    if (eval.dateA.isValid()) {
                        double serial = eval.dateA.julianDay;
                        year.type = 1;
                        year.number = serial;
                    }
                    else year.setError((short) 6);
                }
                else eval.compareAt(3);
            }
            break;

        case 66:
            {
                // "TIME"
                CellValue a = eval.stackTop;
                CellValue b = eval.stackTop = eval.stackTop.chained;
                CellValue c = eval.stackTop = eval.stackTop.chained;
                // compareWith(3) must succeed before the three numbers are read; when it fails,
                // this case writes nothing more.
                if (eval.compareWith(3)) {
                    if (c.number >= 0.0 && b.number >= 0.0 && a.number >= 0.0) {
                        // c, b and a are hours, minutes and seconds as a fraction of a day: 12,
                        // 30, 0 gives (720 + 30) * 60 / 86400 = 0.5208.
                        c.number = ((c.number * 60.0 + b.number) * 60.0 + a.number) / 86400.0;
                        double time = c.number;
                        if (time >= 0.0 && time < 2.958466E06) {
                            // Whole days are dropped, so 36 hours gives 1.5, which becomes 0.5;
                            // the break then skips the setError below.
                            if ( c.number >= 1.0) c.number -= Math.floor(c.number);
                            break;
                        }
                    }
                    // Reached when any part is negative or the day fraction is outside the range
                    // checked above.
                    c.setError((short) 6);
                }
            }
            break;

        case 67:
            {
                // "DAY" of operand
                CellValue rDate = eval.peekNumber();
                if (rDate == null) break;
                // setJulianAndFormat splits the serial into date fields and returns false for a
                // serial it cannot place, which gives error 6.
                if (eval.dateA.setJulianAndFormat(rDate.number, 0)) {
                    rDate.setInt(eval.dateA.day);
                } else {
                    rDate.setError((short) 6);
                }
            }
            break;

        case 68:
            {
                // "MONTH" of operand
                CellValue rDate = eval.peekNumber();
                if (rDate == null) break;
                // Uses the same serial split as DAY but takes the month field.
                if (eval.dateA.setJulianAndFormat(rDate.number, 0)) {
                    rDate.setInt(eval.dateA.month);
                } else {
                    rDate.setError((short) 6);
                }
            }
            break;

        case 69:
            {
                // "YEAR" of operand
                CellValue rDate = eval.peekNumber();
                if (rDate == null) break;
                // Uses the same serial split as DAY but takes the year field.
                if (eval.dateA.setJulianAndFormat(rDate.number, 0)) {
                    rDate.setInt(eval.dateA.year);
                } else {
                    rDate.setError((short) 6);
                }
            }
            break;

        case 71:
            {
                // "HOUR" of time
                CellValue rTime = eval.peekNumber();
                if (rTime == null) break;
                // setJulianAndFormatTime fills the time fields from the serial's fraction; a false
                // return gives error 6.
                if (eval.dateA.setJulianAndFormatTime(rTime.number, 0)) {
                    rTime.setInt(eval.dateA.hour);
                } else {
                    rTime.setError((short) 6);
                }
            }
            break;

        case 72:
            {
                // "MINUTE" of time
                CellValue rTime = eval.peekNumber();
                if (rTime == null) break;
                // Uses the same time split as HOUR but takes the minute field.
                if (eval.dateA.setJulianAndFormatTime(rTime.number, 0)) {
                    rTime.setInt(eval.dateA.minute);
                } else {
                    rTime.setError((short) 6);
                }
            }
            break;

        case 73:
            {
                // "SECOND" of time
                CellValue rTime = eval.peekNumber();
                if (rTime == null) break;
                // Uses the same time split as HOUR but takes the second field.
                if (eval.dateA.setJulianAndFormatTime(rTime.number, 0)) {
                    rTime.setInt(eval.dateA.second);
                } else {
                    rTime.setError((short) 6);
                }
            }
            break;

        case 74:
            {
                // "NOW"
                eval.dateA.setToNow(eval.context.dateContext);
                // isValid's return value is ignored here, but it runs before julianDay is read,
                // the same order DATE uses.
                eval.dateA.isValid();
                CellValue rPtr = eval.stackTop = eval.stackTop.linked;
                double now = eval.dateA.julianDay;
                rPtr.type = 1;
                rPtr.number = now;
            }
            break;

        case 76:
        {
            // "ROWS"
            CellValue rPtr = eval.stackTop;
            // A single cell counts as one row, and areas and matrices report their own row counts.
            // Plain text gives error 3, and any other value counts as 1 unless it resolves to an
            // error, which then stays as the result.
            if (rPtr.isCell()) rPtr.setInt(1);
            else if (rPtr.isArea()) rPtr.setInt(rPtr.getRowCount());
            else if (rPtr.isMatrix()) rPtr.setInt(rPtr.grid.getRows());
            else if (rPtr.type == 2) rPtr.setError((short) 3);
            else {
                rPtr.resolveState(eval);
                if (rPtr.type != 4) rPtr.setInt(1);
            }
        }
        break;

        case 77:
        {
            // "COLUMNS"
            CellValue rPtr = eval.stackTop;
            // Follows the same rules as ROWS but counts columns.
            if (rPtr.isCell()) rPtr.setInt(1);
            else if (rPtr.isArea()) rPtr.setInt(rPtr.getColCount());
            else if (rPtr.isMatrix()) rPtr.setInt(rPtr.grid.getCols());
            else if (rPtr.type == 2) rPtr.setError((short) 3);
            else {
                rPtr.resolveState(eval);
                if (rPtr.type != 4) rPtr.setInt(1);
            }
        }
        break;

        case 86:
        {
            // "TYPE"
            CellValue rPtr = eval.stackTop;
            // The code starts at 16. References and sheet ranges other than areas keep 16 without
            // being resolved, and so does a value that resolves to an error.
            int index = 16;
            // Matrices and areas give 64 before anything is resolved.
            if (rPtr.isMatrix() || rPtr.isArea()) index = 64;
            else if (!rPtr.isReference() && !rPtr.isSheetRange()) {
                if (rPtr.type == 10) index = 8;
                else {
                    rPtr.resolveState(eval);
                    // A blank resolves to 1, the same as a number.
                    if (rPtr.type == 1 || rPtr.type == 0) index = 1;
                    else if (rPtr.type == 2) index = 2;
                    else if (rPtr.type == 3) index = 4;
                }
            }
            rPtr.setInt(index);
        }
        break;

        case 97:
            {
                // "ATAN2"
                CellValue x = eval.peekOperand();
                if (x == null) break;
                CellValue y = x.linked;
                // When both arguments are zero the result is error 2 rather than Math.atan2's own
                // value.
                if (x.number == 0.0 && y.number == 0.0) x.setError((short) 2);
                else x.number = Math.atan2(y.number, x.number);
            }
            break;

        case 98:
            {
                CellValue v = eval.peekNumber();
                if (v == null) break;
                // The input must lie between -1 and 1 inclusive; anything outside gives error 6.
                if (!(v.number < -1.0) && !(v.number > 1.0)) v.number = Math.asin(v.number);
                else v.setError((short) 6);
            }
            break;

        case 99:
            {
                CellValue v = eval.peekNumber();
                if (v == null) break;
                // Accepts the same closed range as the case above, but applies Math.acos.
                if (!(v.number < -1.0) && !(v.number > 1.0)) v.number = Math.acos(v.number);
                else v.setError((short) 6);
            }
            break;

        case 105:
            {
                // "ISREF": a cell, range, range list or 3-D range
                CellValue rPtr = eval.stackTop;
                // The slot is tested without resolving it, so the reference itself is checked
                // rather than the value it points at.
                boolean bool = rPtr.type >= 5 && rPtr.type <= 8;
                rPtr.type = 3;
                rPtr.number = bool ? 1.0 : 0.0;
            }
            break;

        case 111:
            {
                // "CHAR"
                CellValue rPtr = eval.peekNumber();
                if (rPtr == null) break;
                int code = (int)rPtr.number;
                // Codes 1 to 65535 give a one-character text, so 65 gives "A"; 0 and codes above
                // the char range give error 3.
                if (code >= 1 && code <= 65535) rPtr.textBuffer(1).append((char)code);
                else rPtr.setError((short) 3);
            }
            break;

        case 112:
        {
            // "LOWER"
            CellValue rPtr = eval.peekBoolean();
            // The case change happens in place on the slot's text buffer.
            if (rPtr != null) rPtr.text.toLowerCase();
        }
        break;

        case 113:
        {
            // "UPPER"
            CellValue rPtr = eval.peekBoolean();
            if (rPtr != null) rPtr.text.toUpperCase();
        }
        break;

        case 114:
        {
            // "PROPER"
            CellValue rPtr = eval.peekBoolean();
            // Proper case is applied in place on the slot's own text, as LOWER and UPPER do.
            if (rPtr != null) rPtr.text.toProperCase();
        }
        break;

        case 117:
        {
            // "EXACT"
            CellValue rPtr = eval.peekTextOperand();
            if (rPtr != null)  {
                boolean bool = rPtr.text.isEqual(rPtr.linked.text);
                rPtr.type = 3;
                rPtr.number = bool ? 1.0 : 0.0;
            }
        }
        break;

        case 118:
        {
            // "TRIM"
            CellValue rPtr = eval.peekBoolean();
            // Trimming happens in place on the slot's text buffer.
            if (rPtr != null) rPtr.text.trim();
        }
        break;

        case 119:
        {
            // "REPLACE"
            CellValue newText = eval.stackTop;
            CellValue count = eval.stackTop = eval.stackTop.chained;
            CellValue start = eval.stackTop = eval.stackTop.chained;
            CellValue oldText = eval.stackTop = eval.stackTop.chained;
            if (oldText.evaluateAsText(eval) && start.evaluateAsChar(eval)
                    && count.evaluateAsChar(eval) && newText.evaluateAsText(eval)) {
                int from = (int)start.number;
                int len = (int)count.number;
                // A start of 0 gives error 3; otherwise start 3 becomes offset 2 for text.replace.
                if (from == 0) oldText.setError((short) 3);
                else oldText.text.replace(from - 1, len, newText.text);
            }
            else eval.compareAt(4);
        }
        break;

        case 121:
            {
                // "CODE"
                CellValue rPtr = eval.peekBoolean();
                if (rPtr != null) {
                    char c = rPtr.text.charAt(0);
                    // A leading '\0' gives error 3; any other first character gives its numeric
                    // char value, so "A" gives 65.
                    if (c != '\0') rPtr.setInt(c);
                    else rPtr.setError((short) 3);
                }
            }
            break;

        case 126:
            {
                // "ISERR"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                // Every error counts except code 7, the code NA sets.
                boolean bool = value.type == 4 && value.getErrorCode() != 7;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 127:
            {
                // "ISTEXT"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                boolean bool = value.type == 2;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 128:
            {
                // "ISNUMBER"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                boolean bool = value.type == 1;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 129:
            {
                // "ISBLANK"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                // After resolving, only type 0 counts as blank.
                boolean bool = value.type == 0;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 130:
            {
                // "T"
                CellValue rPtr = eval.stackTop;
                // Values that are neither a cell nor an area are kept, except a matrix, which
                // yields its top-left cell when it has at least one row and one column.
                if (!rPtr.isCell() && !rPtr.isArea()) {
                    if (rPtr.isMatrix()) {
                        CellMatrix grid = rPtr.grid;
                        int rows = grid.getRows();
                        int cols = grid.getCols();
                        if (rows >= 1 && cols >= 1) rPtr.setValue(grid.getCell(0, 0));
                    }
                } else if (rPtr.provider == null) rPtr.setError((short) 4);
                else rPtr.provider.fillValue(rPtr.getFirstRow(), rPtr.getFirstCol(), rPtr);
                // Anything that is not text or an error at this point becomes the empty string.
                if (rPtr.type != 2 && rPtr.type != 4) rPtr.setString("");
            }
            break;

        case 131:
            {
                // "N"
                CellValue rPtr = eval.stackTop;
                // A cell or area is read from its first cell, or becomes error 4 when there is no
                // provider.
                if (rPtr.isCell() || rPtr.isArea()) {
                    if (rPtr.provider == null) rPtr.setError((short) 4);
                    else rPtr.provider.fillValue(rPtr.getFirstRow(), rPtr.getFirstCol(), rPtr);
                }
                // Numbers pass unchanged. A logical goes through calculate, and any other value
                // that is not an error becomes 0.
                if (rPtr.type == 1) break;
                if (rPtr.type == 3) rPtr.calculate(eval);
                else if (rPtr.type != 4) rPtr.setInt(0);
            }
            break;

        case 140:
            {
                // "DATEVALUE"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                // In suspended mode a number or logical is accepted as is, with a logical retyped
                // as a number, and no parsing happens.
                if (eval.sheet.suspended && (value.type == 1 || value.type == 3)) {
                    if (value.type == 3) {
                        double d = value.number;
                        value.type = 1;
                        value.number = d;
                    }
                    break;
                }
                CellValue text = eval.peekBoolean();
                if (text == null) break;
                eval.spec.setText(text.text);
                // The parse result is kept here and tested only after the time fields are cleared.
                boolean parsed = eval.dateA.parse(eval.context.dateContext, eval.spec, null);
                // Only the date counts; a time in the text is dropped.
                eval.dateA.hour = eval.dateA.minute = eval.dateA.second = eval.dateA.millisecond = 0;
                // The serial is taken only when the parse worked and the date passes isValid;
                // anything else gives error 3.
                if (parsed && eval.dateA.isValid()) {
                    double serial = eval.dateA.julianDay;
                    text.type = 1;
                    text.number = serial;
                } else text.setError((short) 3);
            }
            break;

        case 141:
            {
                // "TIMEVALUE"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                if (eval.sheet.suspended && (value.type == 1 || value.type == 3)) {
                    if (value.type == 3) {
                        double d = value.number;
                        value.type = 1;
                        value.number = d;
                    }
                    break;
                }
                CellValue text = eval.peekBoolean();
                if (text == null) break;
                eval.spec.setText(text.text);
                // A successful parse is turned into a serial through updateJulian(true) before
                // julianDay is read; a failed parse gives error 3.
                if (eval.dateA.parse(eval.context.dateContext, eval.spec, null)) {
                    eval.dateA.updateJulian(true);
                    double serial = eval.dateA.julianDay;
                    text.type = 1;
                    text.number = serial;
                } else text.setError((short) 3);
            }
            break;

        case 142:
            {
                // "SLN"
                CellValue life = eval.stackTop;
                CellValue salvage = eval.stackTop = eval.stackTop.chained;
                CellValue cost = eval.stackTop = eval.stackTop.chained;
                // When compareWith(3) fails, the case stops here and writes nothing further.
                if (!eval.compareWith(3)) break;
                // A life of zero gives error 2. Otherwise cost 1000, salvage 100 and life 9 give
                // (1000 - 100) / 9 = 100.
                if (life.number == 0.0) cost.setError((short) 2);
                else cost.number = (cost.number - salvage.number) / life.number;
            }
            break;

        case 143:
            {
                // "SYD"
                CellValue per = eval.stackTop;
                CellValue life = eval.stackTop = eval.stackTop.chained;
                CellValue salvage = eval.stackTop = eval.stackTop.chained;
                CellValue cost = eval.stackTop = eval.stackTop.chained;
                if (eval.compareWith(4)) {
                    // Requires 0 < per <= life and salvage >= 0; any other mix gives error 6.
                    if (!(per.number <= 0.0) && !(life.number <= 0.0) && !(per.number > life.number) && !(salvage.number < 0.0)) {
                        // The numerator weight life - per + 1 falls by one each period, over the
                        // sum 1 + ... + life. With cost 1000, salvage 100 and life 3, period 1
                        // gives 900 * 3 / 6 = 450.
                        cost.number = (cost.number - salvage.number) * (life.number - per.number + 1.0)
                                / (life.number * (life.number + 1.0) / 2.0);
                    }
                    else cost.setError((short) 6);
                }
                else eval.compareAt(4);
            }
            break;

        case 162:
        {
            // "CLEAN"
            CellValue rPtr = eval.peekBoolean();
            // Cleaning happens in place on the slot's text buffer.
            if (rPtr != null) rPtr.text.clean();
        }
        break;

        case 184:
            {
                // "FACT"
                CellValue v = eval.peekNumber();
                if (v == null) break;
                // The input is truncated to an int, so 5.9 is taken as 5, giving 120.
                int n = (int)v.number;
                // 170 is the limit because 171! is beyond the largest double; 0 and 1 both give 1,
                // and negatives give error 6.
                if (n >= 0 && n <= 170) {
                    double product = 1.0;
                    while (n > 1) product *= n--;
                    v.number = product;
                }
                else v.setError((short) 6);
            }
            break;

        case 190:
            {
                // "ISNONTEXT"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                // Everything that is not text counts, errors and blanks included.
                boolean bool = value.type != 2;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 198:
            {
                // "ISLOGICAL"
                CellValue value = eval.stackTop;
                value.resolveState(eval);
                boolean bool = value.type == 3;
                value.type = 3;
                value.number = bool ? 1.0 : 0.0;
            }
            break;

        case 212:
        case 213:
            {
                // "ROUNDUP" and "ROUNDDOWN"
                CellValue place = eval.stackTop;    // the # of digits
                // The digit count is at the top and the number one slot below, which becomes the
                // result slot.
                CellValue theValue = eval.stackTop = eval.stackTop.chained;  // the number
                if (theValue.calculate(eval) && place.evaluateAsInt(eval)) {
                    // The last argument to roundTo is true only for opcode 212, which selects
                    // between the two rounding modes.
                    theValue.number = Numeric.roundTo(theValue.number, (int)place.number,
                            opcode == 212);
                }
                else eval.compareAt(2);
            }
            break;

        case 221:
            {
                // "TODAY"
                eval.dateA.fillFromDate(eval.context.dateContext);
                // The time fields are cleared so the result is a whole-day serial, unlike NOW,
                // which keeps the time.
                eval.dateA.hour = eval.dateA.minute = eval.dateA.second = eval.dateA.millisecond = 0;
                eval.dateA.isValid();
                CellValue rPtr = eval.stackTop = eval.stackTop.linked;
                double today = eval.dateA.julianDay;
                rPtr.type = 1;
                rPtr.number = today;
            }
            break;

        case 229:
            {
                // "SINH"
                CellValue v=eval.peekNumber();
                if (v == null) break;
                try {
                    // Computes (e^x - e^-x) / 2, so 0 gives 0.
                    v.number=(Math.pow(Math.E,v.number)-Math.pow(Math.E,-v.number))*0.5;
                } catch(ArithmeticException e) {
                    v.setError((short) 6);
                }
            }
            break;

        case 230:
            {
                // "COSH"
                CellValue v=eval.peekNumber();
                if (v == null) break;
                try {
                    // Computes (e^x + e^-x) / 2, so 0 gives 1.
                    v.number=(Math.pow(Math.E,v.number)+Math.pow(Math.E,-v.number))*0.5;
                } catch(ArithmeticException e) {
                    v.setError((short) 6);
                }
            }
            break;

        case 231:
            {
                // "TANH"
                CellValue v=eval.peekNumber();
                // A zero input is left as is, since the result would be 0 anyway.
                if (v != null && v.number!=0.0) {
                    // Past ±100 the result already rounds to ±1 in a double, and clamping keeps
                    // very large inputs from reaching infinity over infinity.
                    if (v.number<-100.0) {v.number=-1.0;break;}
                    if (v.number>100.0) {v.number=1.0;break;}
                    try {
                        double ceil=Math.pow(Math.E,v.number);
                        double feel=Math.pow(Math.E,-v.number);
                        // The ratio of sinh to cosh is built from the same two powers: for x = 1
                        // it gives about 0.7616.
                        v.number=((ceil-feel)*0.5)/((ceil+feel)*0.5);
                    } catch(ArithmeticException e) {
                        v.setError((short) 6);
                    }
                }
            }
            break;

        case 232:
            {
                // "ASINH": ln(x+pow((x*x+1),.5))
                CellValue v=eval.peekNumber();
                if (v == null) break;
                try {
                    // For x = 0 this gives ln(0 + 1) = 0.
                    v.number=Math.log(v.number+Math.pow(v.number*v.number+1.0,.5));
                } catch(ArithmeticException e) {
                    v.setError((short) 6);
                }
            }
            break;

        case 233:
            {
                // "ACOSH": ln(x+pow((x*x-1),.5))
                CellValue v=eval.peekNumber();
                if (v == null) break;
                try {
                    // Inputs below 1 give error 6 before the square root of a negative number
                    // could be taken.
                    if (v.number<1.0) v.setError((short) 6);
                    else v.number=Math.log(v.number+Math.pow(v.number*v.number-1.0,.5));
                } catch(ArithmeticException e) {
                    v.setError((short) 6);
                }
            }
            break;

        case 234:
            {
                // "ATANH": ln((1+x)/(1-x))/2
                CellValue v=eval.peekNumber();
                if (v == null) break;
                // The input must be strictly between -1 and 1; the break inside the try skips the
                // error set after it.
                if (v.number>-1.0 && v.number<1.0) {
                    try {
                        v.number=0.5*Math.log(((1.0+v.number)/(1.0-v.number)));
                        break;
                    } catch(ArithmeticException e) {}
                }
                v.setError((short) 6);
            }
            break;

        case 261:
            // "ERROR.TYPE"
            eval.stackTop.resolveState(eval);
            // An error slot becomes its own error code as a number, and any non-error value
            // becomes error 7.
            if (eval.stackTop.type == 4) {
                eval.stackTop.setInt(eval.stackTop.getErrorCode());
            } else eval.stackTop.setError((short) 7);
            break;

        case 279:
            {
                // "EVEN"
                CellValue rT = eval.peekNumber();
                if (rT != null) {
                    double temp = rT.number * 0.5;
                    // Halving and rounding away from zero gives even numbers away from zero: 3
                    // gives 4, -3 gives -4, and 2 stays 2.
                    double half = temp >= 0.0 ?
                            Math.ceil(temp) :
                            Math.floor(temp);
                    rT.number = half * 2.0;
                }
            }
            break;

        case 285:
            {
                // "FLOOR"
                CellValue value = eval.peekOperand();
                if (value == null) break;
                CellValue step = value.linked;
                // The value and step must not have opposite signs, or the result is error 6.
                if (value.number * step.number < 0.0) value.setError((short) 6);
                else if (step.number == 0.0) {
                    // A zero step gives error 2 unless the value is also zero, in which case the
                    // value 0 stays as the result.
                    if (value.number != 0.0) value.setError((short) 2);
                }
                else value.number = Math.floor(value.number / step.number) * step.number;
            }
            break;

        case 288:
            {
                // "CEILING"
                CellValue value = eval.peekOperand();
                if (value == null) break;
                double number = value.number;
                double step = value.linked.number;
                // Opposite signs give error 6, and a zero step returns 0 rather than an error.
                if (number * step < 0.0) value.setError((short) 6);
                else if (step == 0.0) value.setInt(0);
                else value.number = Math.ceil(number / step) * step;
            }
            break;

        case 298:
            {
                // "ODD"
                CellValue rT = eval.peekNumber();
                if (rT != null) {
                    // Works on halves and rounds away from zero to odd: 2 gives (1 + 0.5) / 0.5 =
                    // 3, 0 gives 1, and -2 gives -3.
                    double half = rT.number >= 0.0 ? 0.5 : -0.5;
                    rT.number = (Math.ceil(rT.number * half - 0.5) + 0.5) / half;
                }
            }
            break;

        case 346:
            {
                // "COUNTIF"
                CellValue criterion = eval.stackTop;
                CellValue range = eval.stackTop = eval.stackTop.chained;
                // The criterion is resolved before its type is checked, so the check sees what
                // resolveState leaves.
                criterion.resolveState(eval);
                // && binds tighter than ||. So this fails when the criterion is neither a number
                // nor text, or when the second slot is not a range or a cell.
                if (criterion.type != 1 && criterion.type != 2 || !range.prepareRange()) {
                    // A bad criterion or range puts error 3 through errorAt(2, ...) for the two
                    // slots.
                    eval.errorAt(2, (short) 3);
                    break;
                }
                eval.cellIterator.setRange(range.provider, range.getFirstRow(), range.getFirstCol(),
                        range.getLastRow(), range.getLastCol());
                int count = 0;
                // The criteria are compiled only when the range has a first cell, so an empty
                // range counts 0.
                if (eval.cellIterator.moveToFirst()) {
                    eval.workspace.criteria.compile(eval.context.dateContext, criterion);
                    do {
                        // Each cell is matched against the compiled criteria, with the sheet's
                        // suspended flag passed along, and the iterator moves on with
                        // nextInColumn.
                        if (eval.workspace.criteria.matches(eval.cellIterator.cell, eval.sheet.suspended)) count++;
                    } while (eval.cellIterator.nextInColumn());
                }
                // The count replaces the range slot, which is the result once the criterion is
                // popped.
                range.setInt(count);
            }
            break;

    // Unknown opcodes leave the stack as it was.
    default: break;
        }

        return next;
    }

    // "MIRR": derives the rate from the finance and reinvestment rates.
    public final void solveRate(FormulaEvaluator eval) {
        CellValue guess = eval.stackTop;            // reinvestment rate
        CellValue rGrowth = eval.stackTop = eval.stackTop.chained;       // finance rate
        CellValue rRate = eval.stackTop = eval.stackTop.chained;         // values

        // The values must not already be an error, and both rates must convert; otherwise
        // compareAt(3) handles all three slots.
        if (rRate.type != 4 && rGrowth.calculate(eval) && guess.calculate(eval)) {
            // alpha and beta hold one plus each rate, and are set before accumulateRange reads the
            // values into the same workspace.rate.
            eval.workspace.rate.alpha = 1.0 + rGrowth.number;
            eval.workspace.rate.beta = 1.0 + guess.number;
            eval.accumulateRange(eval.workspace.rate, 1, rRate.flags);
            // The values slot is tested for an error again after accumulateRange. If it holds one,
            // it stays as the result.
            if (rRate.type != 4) {
                // Both sums must be nonzero; otherwise the result is error 2.
                if (eval.workspace.rate.trendA != 0.0 && eval.workspace.rate.sumA != 0.0) {
                    try {
                        double onePlusGrowPow = Math.pow(eval.workspace.rate.beta, eval.workspace.rate.count);
                        double dScore = eval.workspace.rate.sumA * onePlusGrowPow /
                                      (eval.workspace.rate.trendA * eval.workspace.rate.alpha);
                        // The result is (sumA * beta^count / (trendA * alpha))^(1 / (count - 1)) -
                        // 1. With count 3, beta 1.1, alpha 1.05, sumA 2 and trendA 1, that is
                        // 2.5352^0.5 - 1, about 0.592.
                        double score = Math.pow(dScore, 1.0 / (eval.workspace.rate.count - 1L)) - 1.0;
                        rRate.type = 1;
                        rRate.number = score;
                    } catch (ArithmeticException e) {
                        rRate.setError((short) 3);
                    }
                }
                else rRate.setError((short) 2);
            }
        }
        else eval.compareAt(3);
    }
}
