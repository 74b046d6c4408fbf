/*
 * Evaluates a group of built-in spreadsheet functions, chosen by a numeric function id, on the
 * operand stack shared through FormulaEvaluator. evaluate finds the first argument slot from the
 * stack top and the argument count, runs one switch case, and leaves the result or an error code
 * in that first slot before pointing context.stackTop at it and returning next. The financial
 * cases hand plain numbers to static helpers that write a number or error code into a Cell: pow
 * for present value, fv, pmt, nper, ipmt, log for the principal part, vdb, futureValue and
 * daysBetween360. findCell is the scan shared by LOOKUP, MATCH, HLOOKUP and VLOOKUP, fillSeries
 * serves INDEX, and irr and NPV rely on accumulators held in the evaluator's context.
 */
package formula;

import app.model.CellMatrix;
import app.model.DateTime;
import app.model.TextBuffer;
import com.mirafen.CellRange;
import com.mirafen.CellSlotList;
import com.mirafen.GraphicObject;
import com.mirafen.RangeList;
import com.mirafen.Sheet;
import com.mirafen.Workbook;
import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellBase;

/**
 * Function node whose evaluate handles many built-in functions in one switch on functionId; each
 * case reads its arguments from the evaluator's operand stack and overwrites the first argument
 * slot with its result or an error code.
 */
public class SpinButton extends ArgFunctionNode
{
    /**
     * Copied from the FunctionBase at construction; evaluate matches it against fixed ids, and an
     * id with no case falls to default and leaves the stack slots as they are.
     */
    public short functionId;

    public SpinButton(FunctionBase y, int i, short n, int j)
    {
        super(y, i, n, j);
        functionId = y.funcId;
    }

    /**
     * Signed balance left after n periods at rate x, with payment c, present value d and optional
     * future value pv; RATE searches for the x that makes it zero. With r the payment is scaled by
     * 1 + x, as for payments at period start. Example: x = 0.1, n = 2, c = -10, d = 100, no pv: px
     * = 1.21, so 100 * 1.21 + (-10) * (0.21 / 0.1) = 121 - 21 = 100.
     */
    public static final double futureValue(double x, double n, double c, double d, Cell pv, boolean r)
    {
        // A zero rate would divide by zero in (px - 1) / x, so the limit form, a plain sum of
        // payments and values, is returned instead.
        if (x == 0)
            return c * n + d + (pv == null ? 0 : pv.number);

        double x1 = x + 1;
        if (r)
            c *= x1;
        double px = Math.pow(x1, n);
        d = d * px + c * ((px - 1) / x);
        if (pv != null) d += pv.number;

        return d;
    }

    /**
     * Builds a fresh node from the same function, argument count, kind and arity, so the
     * constructor reads functionId from the function again.
     */
    public final Node2 copy(CellRange cy)
    {
        return new SpinButton(function, argCount, (short) kind, arity);
    }

    /**
     * Day count between two dates on a 360-day calendar of twelve 30-day months. With v, a 31st at
     * either end becomes the 30th. Without v, a start on the last day of its month becomes the
     * 30th; an end on the 31st becomes the 30th only when the start is now 30 or 31, and otherwise
     * rolls to the 1st of the next month. Day fields are put back before returning; the month and
     * year roll on end is not undone, and DAYS360 passes freshly built objects.
     */
    public static final double daysBetween360(DateTime start, DateTime end, boolean v)
    {
        short day1 = start.day;
        short day2 = end.day;

        if (v)
        {
            if (end.day == 31) end.day = 30;
            if (start.day == 31) start.day = 30;
        }
        else
        {
            // February's last day comes from the leap-year test (divisible by 4 and not a century
            // unless divisible by 400), with 1900 also counted as leap; every other month is
            // compared with 31. Example: 28 Feb in a non-leap year matches 28, so the start
            // becomes the 30th.
            if (start.day == (start.month == 2 ? ((start.year & 3) == 0 && (start.year % 100 != 0 || start.year % 400 == 0 || start.year == 1900) ? 29 : 28) : 31))
                start.day = 30;
            if (end.day == 31)
            {
                if (start.day < 30)
                {
                    // Month 12 rolls to month 1 of the next year, so the serial formula below
                    // never sees month 13.
                    if (++(end.month) > 12) {end.month = 1; end.year++;}
                    end.day = 1;
                }
                else end.day = 30;
            }
        }

        // Serial position counting 360 days per year from 1900 and 30 per month. Example: 31 Jan
        // to 1 Mar without v: the start becomes 30, so d1 = 29 and d2 = 2 * 30 + 0 = 60, giving
        // 31.
        int d1 = (start.year - 1900) * 360 + (start.month - 1) * 30 + (start.day - 1);
        int d2 = (end.year - 1900) * 360 + (end.month - 1) * 30 + (end.day - 1);

        start.day = day1;
        end.day = day2;
        return d2 - d1;
    }

    /**
     * The flags field of context.stackTop is used as the index of the topmost argument, so the
     * arguments occupy base through base + arity - 1. Example: a top index of 7 with arity 3 gives
     * base 5. The cases write their result or error into stack[base], and after the switch
     * stackTop is pointed at stack[base], so the next node sees one value in place of the
     * arguments.
     */
    public final Node2 evaluate(FormulaEvaluator context)
    {
        CellValue[] stack = context.stack;
        int arity = this.argCount;

        int base = context.stackTop.flags - arity + 1;

        int n;
        Sheet w;
        TextBuffer ctx;
        CellValue y, x, x1, pv;

        switch (functionId)
        {

        // The final true passed to collectRange here and for COUNTA differs from the false passed
        // for AND and OR.
        case 0: context.collectRange(context.context.countIf, arity, base, true); break; // COUNT

        case 1: // IF
            // The condition goes through evaluateWithFlag; when it succeeds, the chosen branch
            // value is copied over the condition slot, and a failure sends all three slots through
            // propagateError.
            if (arity == 3)
            {
                if (stack[base].evaluateWithFlag(context, false))
                {
                    stack[base].assignFrom(stack[stack[base].booleanValue() ? base + 1 : base + 2]);
                }
                else
                    context.propagateError(3, base);
            }
            else
            {
                // With any other argument count, the result slot moves two above the first
                // argument and is set to type 3 with number 0; since base has changed, stackTop at
                // the end points at that slot.
                base += 2;
                CellValue slot = stack[base];
                slot.type = 3;
                slot.number = 0.0;
            }
            break;

        case 5: // AVERAGE
            // evalFlags is raised only around accumulateRange and reset to 0 at once, so later
            // cases see it cleared; MIN, MAX, STDEV, VAR, PRODUCT, STDEVP and VARP follow the same
            // pattern, each with its own accumulator from context.context.
            context.evalFlags = 1;
            context.accumulateRange(context.context.averageAcc, arity, base);
            context.evalFlags = 0;
            break;

        case 6: // MIN
            context.evalFlags = 1;
            context.accumulateRange(context.context.minTracker, arity, base);
            context.evalFlags = 0;
            break;

        case 7: // MAX
            context.evalFlags = 1;
            context.accumulateRange(context.context.maxTracker, arity, base);
            context.evalFlags = 0;
            break;

        case 8: y = stack[base]; // ROW
            // Without an argument, the row of the current frame, or baseRow when there is no
            // frame, is returned; rows are zero-based inside and one-based in the result.
            if (arity == 0) {y.setInt((context.frame == null ? context.baseRow : context.frame.row) + 1); break;}
            // A reference list is first reduced to its single range; a list with more or fewer
            // ranges gives error 4.
            if (y.isReference())
            {
                RangeList ranges = y.reference;
                if (ranges.size() != 1) {y.setError((short) 4); break;}
                y.setRangeFrom(ranges.sheet, ranges.get(0));
            }
            if (y.isCell())
            {
                y.setInt(y.getFirstRow() + 1);
            }
            else if (y.isArea())
            {
                int row = y.getFirstRow();
                int rows = y.getLastRow() - row + 1;
                // allocateGrid may return a grid of a different height than requested, which is
                // reported as error 4. Example: an area over zero-based rows 4 to 6 yields the
                // column 5, 6, 7.
                y.allocateGrid(rows, 1);
                if (rows != y.getRowCount()) {y.setError((short) 4); break;}

                for (int i = 0; i < rows; i++)
                {
                    Cell k = y.grid.getCell(i, 0);
                    k.setInt(row + i + 1);
                }
            }
            else  y.setError((short) 4);
            break;

        case 9: y = stack[base]; // COLUMN
            // Same as ROW, using the frame column (cast to int) or baseCol, plus one.
            if (arity == 0) {y.setInt((context.frame == null ? context.baseCol : (int) context.frame.col) + 1); break;}
            if (y.isReference())
            {
                RangeList list = y.reference;
                if (list.size() != 1) {y.setError((short) 4); break;}
                y.setRangeFrom(list.sheet, list.get(0));
            }
            if (y.isCell())
            {
                y.setInt(y.getFirstCol() + 1);
            }
            else if (y.isArea())
            {
                int col = y.getFirstCol();
                int cols = y.getLastCol() - col + 1;
                // An area yields a single-row grid of one-based column numbers; a grid of any
                // other width gives error 4.
                y.allocateGrid(1, cols);
                if (cols != y.getColCount()) {y.setError((short) 4); break;}

                Cell[] vy = y.grid.getRow(0);
                for (int i = 0; i < cols; i++)
                    vy[i].setInt(col + i + 1);
            }
            else  y.setError((short) 4);
            break;

        case 11: NPV(context, stack, base, arity); break; // NPV

        case 12: // STDEV
            context.evalFlags = 1;
            context.accumulateRange(context.context.sumSquaresA, arity, base);
            context.evalFlags = 0;
            break;

        case 13: y = stack[base]; // DOLLAR
            // All arguments are first evaluated as numbers; then the decimals argument, when
            // present, is read as an integer that defaults to 2. Any failure sends the whole call
            // through propagateError.
            if (!context.evaluateArgs(arity, base) || (arity >= 2 && !stack[base + 1].evaluateAsIntOrDefault(context, 2)))
            {
                context.propagateError(arity, base);
                break;
            }

            n = arity >= 2 ? (int) stack[base + 1].number : 2;
            // n counts decimal places; a value above 127 gives error 3.
            if (n > 127) {y.setError((short) 3); break;}

            (ctx = context.workspace.builder).setText("\"");
            // The format is built in the shared workspace builder: the quoted currency text from
            // context.defaults, then #,##0, then the same again inside parentheses as the negative
            // section. Example: n = 2 adds .00 to both sections.
            ctx.append(context.defaults.currencyBuffer);
            ctx.append("\"#,##0");

            // A negative n rounds the value with that negative digit count through Numeric.round,
            // and the format then has no decimals.
            if (n < 0)
            {
                y.number = Numeric.round(y.number, n);
                n = 0;
            }

            if (n > 0) {ctx.append('.'); ctx.appendRepeated('0', n);}

            ctx.append(";(\"");
            ctx.append(context.defaults.currencyBuffer);
            ctx.append("\"#,##0");
            if (n > 0) {ctx.append('.'); ctx.appendRepeated('0', n);}
            ctx.append(')');

            // The format text is parsed into context.numberFormat, which then renders y into the
            // same builder.
            context.numberFormat.parse(context.context.dateContext, ctx, null, 768);
            context.numberFormat.format(context.context.dateContext, y, ctx);

            // The output is cut to 32767 characters before it replaces the number in y.
            ctx.left(32767);
            y.textBuffer(ctx.length).append(ctx);
            break;

        case 14: y = stack[base]; // FIXED
            // The third argument, when present, is evaluated through evaluateWithFlags and read as
            // a boolean; true drops the thousands separator by starting from "0" instead of
            // "#,##0".
            if (!context.evaluateArgs(arity, base) || (arity >= 2 && !stack[base + 1].evaluateAsIntOrDefault(context, 2)) || (arity >= 3 && !stack[base + 2].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            n = 2;
            boolean b = false;

            if (arity >= 2)
                n = (int) stack[base + 1].number;

            if (arity >= 3)
                b = stack[base + 2].booleanValue();

            if (n > 127) {y.setError((short) 3); break;}

            (ctx = context.workspace.builder).setText(b ? "0" : "#,##0");
            // Unlike DOLLAR and USDOLLAR, n is not reset after rounding, but the decimals branch
            // is skipped for negative n, so no fraction is added; only a single format section is
            // built.
            if (n < 0)
            {
                y.number = Numeric.round(y.number, n);
            }
            else if (n > 0)
            {
                ctx.append('.');
                ctx.appendRepeated('0', n);
            }

            context.numberFormat.parse(context.context.dateContext, ctx, null, 768);
            context.numberFormat.format(context.context.dateContext, y, ctx);
            ctx.left(32767);
            y.textBuffer(ctx.length).append(ctx);
            break;

        case 28: // LOOKUP
            {
                y = stack[base];
                x = stack[base + 1];
                // The result vector defaults to the lookup vector itself; findCell then takes the
                // value from that vector's last column or row.
                x1 = (arity >= 3 ? stack[base + 2] : x);

                // resolveState settles the lookup value first. An error value (type 4), or a
                // vector that is neither an array nor a range that can be prepared, fails the
                // whole call.
                y.resolveState(context);
                if (y.type == 4 || !(x.isMatrix() || x.prepareRange()) || !(x1.isMatrix() || x1.prepareRange()))
                {
                    context.propagateError(arity, base);
                    break;
                }

                int r1 = x.getFirstRow();
                int r2 = x.getLastRow();
                int c1 = x.getFirstCol();
                int c2 = x.getLastCol();
                int r3 = x1.getFirstRow();
                int r4 = x1.getLastRow();
                int c3 = x1.getFirstCol();
                int c4 = x1.getLastCol();

                // Arrays have no sheet position, so their bounds are the grid's own zero-based
                // indices.
                if (x.isMatrix())
                {
                    r1 = 0;
                    r2 = x.grid.getRows() - 1;
                    c1 = 0;
                    c2 = x.grid.getCols() - 1;
                }
                if (x1.isMatrix())
                {
                    r3 = 0;
                    r4 = x1.grid.getRows() - 1;
                    c3 = 0;
                    c4 = x1.grid.getCols() - 1;
                }

                // When the lookup vector has more than one cell and a separate result vector is
                // given, that result vector must be a single row or column, else error 7.
                if ((r2 - r1 + 1) * (c2 - c1 + 1) > 1 && arity == 3 && !(r3 == r4 || c3 == c4))
                {
                    y.setError((short) 7);
                    break;
                }

                // Direction 1 and orientation 2 ask findCell for an ascending approximate scan,
                // oriented by the vector's shape. Offset -1 picks the last row or column of the
                // result vector, and false returns a cell rather than a position.
                findCell(context, x.provider, y, y, x, r1, c1, r2, c2, x1.provider, x1, r3, c3, r4, c4, (short) 1, (short) 2, -1, false);
            }
            break;

        case 29: // INDEX
            fillSeries(context, stack, base, arity);
            break;

        case 36: context.collectRange(context.context.andAgg, arity, base, false); break; // AND

        case 37: context.collectRange(context.context.orAgg, arity, base, false); break; // OR

        case 46: // VAR
            context.evalFlags = 1;
            context.accumulateRange(context.context.sumSquaresC, arity, base);
            context.evalFlags = 0;
            break;

        case 56: // PV
            // With five arguments, only the first four go through evaluateArgs; the fifth, a
            // timing flag, is evaluated separately and read as a boolean. The fourth argument,
            // when given, is passed as a cell, so its absence can be told apart from zero. FV,
            // NPER and PMT use the same layout.
            if (!context.evaluateArgs(arity != 5 ? arity : 4, base) || (arity >= 5 && !stack[base + 4].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            b = false;
            pv = null;

            if (arity >= 5) b = stack[base + 4].booleanValue();
            if (arity >= 4) pv = stack[base + 3];

            // pow writes the present value into stack[base] from the rate, period count and
            // payment.
            pow(stack[base], stack[base].number, stack[base + 1].number, stack[base + 2].number, pv, b);
            break;

        case 57: y = stack[base]; // FV
            if (!context.evaluateArgs(arity != 5 ? arity : 4, base) || (arity >= 5 && !stack[base + 4].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }
            b = false;
            Cell pv1 = null;

            if (arity >= 5) b = stack[base + 4].booleanValue();
            if (arity >= 4) pv1 = stack[base + 3];

            fv(y, y.number, stack[base + 1].number, stack[base + 2].number, pv1, b);
            break;

        case 58: // NPER
            if (!context.evaluateArgs(arity != 5 ? arity : 4, base) || (arity >= 5 && !stack[base + 4].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }
            b = false;
            Cell pv2 = null;

            if (arity >= 5) b = stack[base + 4].booleanValue();
            if (arity >= 4) pv2 = stack[base + 3];

            nper(stack[base], stack[base].number, stack[base + 1].number, stack[base + 2].number, pv2, b);
            break;

        case 59: // PMT
            if (!context.evaluateArgs(arity != 5 ? arity : 4, base) || (arity >= 5 && !stack[base + 4].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            b = false;
            Cell pv3 = null;

            if (arity >= 5) b = stack[base + 4].booleanValue();
            if (arity >= 4) pv3 = stack[base + 3];

            pmt(stack[base], stack[base].number, stack[base + 1].number, stack[base + 2].number, pv3, b);
            break;

        case 60: // RATE
            y = stack[base];
            x = stack[base + 1];
            x1 = stack[base + 2];

            // Up to four arguments are numeric; the fifth is the timing flag, and the sixth, the
            // starting guess, is evaluated by calculate.
            if (!context.evaluateArgs(arity <= 4 ? arity : 4, base) || (arity >= 5 && !stack[base + 4].evaluateWithFlags(context, false, false))
                || (arity >= 6 && !stack[base + 5].calculate(context)))
            {
                context.propagateError(arity, base);
                break;
            }

            try
                {
                b = false;
                Cell pv4 = null;

                if (arity >= 5) b = stack[base + 4].booleanValue();
                if (arity >= 4) pv4 = stack[base + 3];

                double x0 = 0.1, x2, f0, f1, f3, dx = 0.0;
                // The default guess is 0.1, and a guess of exactly zero is replaced by 0.001; the
                // second starting point sits 1% below it.
                if (arity >= 6) x0 = (stack[base + 5].number != 0.0 ? stack[base + 5].number : 0.001);
                x2 = x0 * 0.99;
                int lastSign = 1;

                f0 = futureValue(x0, y.number, x.number, x1.number, pv4, b);
                f1 = futureValue(x2, y.number, x.number, x1.number, pv4, b);

                // After the swap, x2, the point moved at each step, holds the smaller absolute
                // residual.
                if (Math.abs(f0) < Math.abs(f1))
                {
                    // swap x0 with x2 and f0 with f1
                    f3 = x0;
                    x0 = x2;
                    x2 = f3;

                    f3 = f0;
                    f0 = f1;
                    f1 = f3;
                }

                // secant iteration, each step limited to 0.1
                int iteration;
                for (iteration = 0; iteration < 200; iteration++)
                {
                    // Secant step from x2 toward the zero of the line through both points. dx
                    // keeps the first step, and any later step of the opposite sign clears
                    // lastSign.
                    f3 = (x0 - x2) * f1 / (f1 - f0);
                    if (dx != 0)
                    {
                        if (f3 * dx < 0)
                            lastSign = 0;
                    }
                    else
                        dx = f3;

                    if (f3 > 0.1)
                        f3 = 0.1;
                    else if (f3 < -0.1)
                        f3 = -0.1;

                    x0 = x2;
                    f0 = f1;
                    x2 += f3;
                    f1 = futureValue(x2, y.number, x.number, x1.number, pv4, b);

                    // Stops when the step falls below about 1e-13 (the negated test also stops on
                    // NaN), when the residual is exactly zero, or when the residual stops
                    // changing; x2 is then the rate.
                    if (!(Math.abs(f3) >= 9.999999999999999e-14) || f1 == 0.0 || f1 == f0)
                    {
                        y.number = x2;
                        break;
                    }
                }

                // After 200 steps without stopping, x2 is accepted only if every step kept the
                // direction of the first; otherwise the result is error 6.
                if (iteration == 200)
                    if (lastSign != 0)
                        y.number = x2;
                    else
                        y.setError((short) 6);
            }
            catch (ArithmeticException e) {y.setError((short) 6);}
            break;

        case 62: irr(context, stack, base, arity); break; // IRR

        case 64: // MATCH
            {
                y = stack[base];
                x = stack[base + 1];
                CellValue j = stack[base + 2];

                y.resolveState(context);
                if (y.type == 4 || !x.prepareRange() || (arity >= 3 && !j.evaluateAsIntOrDefault(context, 1)))
                {
                    context.propagateError(arity, base);
                    break;
                }

                // The match type defaults to 1 and is folded to -1, 0 or 1. A zero type with a
                // text lookup value becomes 2, which findCell handles through
                // CellBase.matchPattern.
                int flag = (arity < 3 ? 1 : (short) j.number);

                if (flag > 0) flag = 1;
                else if (flag < 0) flag = -1;
                else if (y.type == 2) flag = 2;

                // The range must be a single row or a single column, else error 7.
                if (x.getFirstRow() != x.getLastRow() && x.getFirstCol() != x.getLastCol())
                {
                    y.setError((short) 7);
                    break;
                }

                // The lookup and result vectors are both x. Offset 0 keeps the hit's own row or
                // column, and exact makes findCell return the one-based position instead of a
                // cell.
                findCell(context, x.provider, y, y, x, x.getFirstRow(), x.getFirstCol(), x.getLastRow(), x.getLastCol(), x.provider, x, x.getFirstRow(), x.getFirstCol(), x.getLastRow(), x.getLastCol(), (short) flag, (short) 2, 0, true);
            }
            break;

        case 70: // WEEKDAY
            // With two arguments, peekOperand supplies y and the second value is reached through
            // y.linked; with one, peekNumber supplies y. A null return ends the case.
            y = (arity != 1 ? context.peekOperand() : context.peekNumber());
            if (y == null)
                break;

            if (context.dateA.setJulianAndFormat(y.number, 0))
            {
                // The return type defaults to 1. Type 1 returns dateA.weekday as it is. Types 2
                // and 3 turn weekday 1 into 7 and lower the others by one, and type 3 then
                // subtracts one more. Example: weekday 1 gives 7 for type 2 and 6 for type 3. Any
                // other type gives error 6.
                int firstDay = (arity != 1 ? (int) y.linked.number : 1);

                switch (firstDay)
                {
                case 1:
                    y.setInt(context.dateA.weekday);
                    break;
                case 2:
                case 3:
                    int day = context.dateA.weekday != 1 ? context.dateA.weekday - 1 : 7;
                    y.setInt(firstDay != 3 ? day : day - 1);
                    break;
                default:
                    y.setError((short) 6);
                    break;
                }
            }
            else
                y.setError((short) 6);
            break;

        case 78: y = stack[base]; // OFFSET
            {
                // r1 and r2 start as the height and width of the reference (1 by 1 for a single
                // cell) and act as defaults for the optional height and width arguments.
                int r1 = 1, r2 = 1;
                if (y.isArea())
                {
                    r1 = y.getRowCount();
                    r2 = y.getColCount();
                }
                else if (!y.isCell())
                {
                    y.setError((short) 3);
                    break;
                }

                w = y.provider;
                int row = y.getFirstRow();
                int col = y.getFirstCol();

                if (!(stack[base + 1].calculate(context) && stack[base + 2].calculate(context) && (arity < 4 || stack[base + 3].evaluateAsIntOrDefault(context, r1)) && (arity < 5 || stack[base + 4].evaluateAsIntOrDefault(context, r2))))
                {
                    context.propagateError(arity, base);
                    break;
                }

                int r = (int) stack[base + 1].number;
                int c = (int) stack[base + 2].number;

                if (arity >= 4)
                {
                    r1 = (int) stack[base + 3].number;

                    if (arity >= 5)
                        r2 = (int) stack[base + 4].number;
                }

                int newRow, newCol;
                // Height and width must be at least 1, and the moved area must stay within
                // zero-based column 32767 and row 1073741823, else error 4. Example: from B2 (row
                // 1, column 1), offsets 2 and 3 give row 3, column 4.
                if (r2 < 1 || r1 < 1 || (newCol = col + c) < 0 || newCol + (r2 - 1) > 32767
                    || (newRow = row + r) < 0 || newRow + (r1 - 1) > 1073741823)
                {y.setError((short) 4); break;}

                // A 1 by 1 result becomes a cell; anything larger becomes a range.
                if (r2 == 1 && r1 == 1)
                    y.setCell(w, newRow, newCol);
                else
                    y.setRange(w, newRow, newCol, newRow + r1 - 1, newCol + r2 - 1);
            }
            break;

        // y holds the text to find, and stack[base + 1] holds the text searched.
        case 82: y = stack[base]; // SEARCH
            x = stack[base + 1];
            CellValue j = stack[base + 2];

            int flag = 1;
            // The optional start position is evaluated before the two texts and defaults to 1.
            if (arity == 3)
                if (!j.evaluateAsIntOrDefault(context, 1))
                {
                    context.propagateError(3, base);
                    break;
                }
                else
                    flag = (int) j.number;

            if (!context.evaluateArgsDirect(2, base))
                break;

            // The one-based start is made zero-based, and a start outside the searched text gives
            // -1 without searching. A negative result from matchFrom counts as no match; otherwise
            // the position is made one-based. Example: start 1 with a match at index 3 returns 4.
            flag = (--flag < 0 || flag >= x.text.length() ? -1 : x.text.matchFrom(flag, y.text, 0, true, new int[1]));
            if (flag >= 0)
                y.setInt(flag + 1);
            else
                y.setError((short) 3);
            break;

        // CHOOSE only moves base to the last argument slot, so stackTop at the end points there.
        case 100: base += arity - 1; break; // CHOOSE

        case 101: case 102: y = stack[base]; // HLOOKUP, VLOOKUP
            x = stack[base + 1];
            y.resolveState(context);
            if (y.type == 4 || !x.prepareRange() || !stack[base + 2].calculate(context) || (arity >= 4 && !stack[base + 3].evaluateWithFlags(context, true, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            // n is the one-based column (VLOOKUP) or row (HLOOKUP) of the table to return.
            n = (int) stack[base + 2].number;
            flag = 1;

            // The fourth argument defaults to approximate matching; false selects direction 0,
            // exact matching.
            if (arity >= 4)
                if (!stack[base + 3].booleanValue())
                    flag = 0;

            // Example: a table B2:D10 is 3 wide, so n from 1 to 3 is valid for VLOOKUP. n below 1
            // gives error 3, and n above the width gives error 4.
            if (n < 1 || n > (functionId != 101 ? (x.getLastCol() + 1 - x.getFirstCol()) : (x.getLastRow() + 1 - x.getFirstRow())))
            {
                if (n < 1) y.setError((short) 3);
                else y.setError((short) 4);
                break;
            }

            // VLOOKUP walks down the rows (orientation 0) and HLOOKUP along a row (1); offset n -
            // 1 picks the column or row returned. The last argument makes findCell return a
            // position only for n = 1 with a text lookup value under the suspended flag.
            findCell(context, x.provider, y, y, x, x.getFirstRow(), x.getFirstCol(), x.getLastRow(), x.getLastCol(), x.provider, x, x.getFirstRow(), x.getFirstCol(), x.getLastRow(), x.getLastCol(), (short) (flag != 0 ? 1 : 0), (short) (functionId != 101 ? 0 : 1), n - 1, (n == 1 && y.type == 2 && context.sheet.suspended));
            break;

        case 109: // LOG
            if (!context.evaluateArgs(arity, base)) break;
            y = stack[base];
            x = stack[base + 1];
            // The value must be positive, and a given base must be positive and not 1. A base of
            // exactly 1 gives error 2; other failures give error 6.
            if (!(y.number > 0 && (arity == 1 || (x.number > 0 && x.number != 1))))
            {
                y.setError((short) (arity == 2 && x.number == 1 ? 2 : 6));
                break;
            }

            // One argument gives the base-10 logarithm; otherwise ln(value) / ln(base). Example:
            // value 8 with base 2 gives 3.
            y.number = (arity == 1 ? Math.log10(y.number) : Math.log(y.number) / Math.log(x.number));
            break;

        case 115: // LEFT
            if (!(y = stack[base]).evaluateAsText(context) || (arity != 1 && !stack[base + 1].evaluateAsIntOrDefault(context, 1)))
            {
                context.propagateError(arity, base);
                break;
            }

            // The text is cut in place to the requested count, which defaults to 1; RIGHT below
            // does the same from the end.
            y.text.left(arity < 2 ? 1 : (int) stack[base + 1].number);
            break;

        case 116: // RIGHT
            if (!(y = stack[base]).evaluateAsText(context) || (arity != 1 && !stack[base + 1].evaluateAsIntOrDefault(context, 1)))
            {
                context.propagateError(arity, base);
                break;
            }

            y.text.right(arity < 2 ? 1 : (int) stack[base + 1].number);
            break;

        case 120: // SUBSTITUTE
            // The three texts are evaluated directly, and an instance argument, when present, is
            // read as an integer defaulting to 0.
            if (!context.evaluateArgsDirect(3, base) || (arity != 3 && !stack[base + 3].evaluateAsIntOrDefault(context, 0)))
                break;

            // 0 is passed to replace when no instance is given.
            int k = (arity == 4 ? (int) stack[base + 3].number : 0);
            y = stack[base];
            // An explicit instance of 0 gives error 3.
            if (arity == 4 && k == 0) {context.propagateError(4, base); y.setError((short) 3); break;}

            // An empty old text takes propagateError and leaves y's text as it was.
            if (stack[base + 1].text.length == 0) {context.propagateError(4, base); break;}

            y.text.replace(stack[base + 1].text, stack[base + 2].text, k);
            // The result is cut to 32767 characters.
            y.text.left(32767);
            break;

        case 124: y = stack[base]; // FIND
            x = stack[base + 1];
            j = stack[base + 2];

            flag = 1;
            if (arity == 3)
                if (!j.evaluateAsIntOrDefault(context, 1))
                {
                    context.propagateError(3, base);
                    break;
                }
                else
                    flag = (int) j.number;

            if (!context.evaluateArgsDirect(2, base))
                break;

            // Works like SEARCH, but the position comes from indexOf, which takes no further
            // options.
            TextBuffer buf1 = y.text;
            TextBuffer buf2 = stack[base + 1].text;
            flag = (--flag < 0 || flag >= buf2.length() ? -1 : buf2.indexOf(flag, buf1));
            if (flag >= 0)
                y.setInt(flag + 1);
            else
                y.setError((short) 3);
            break;

        case 144: y = stack[base]; // DDB
            // DDB is VDB over the single period that ends at the given period, with the factor
            // defaulting to 2 and switching turned off. Example: cost 1000, salvage 100, life 5,
            // period 1: rate 0.4, and the total after one period is 1000 * (1 - 0.6) = 400.
            if (context.evaluateArgs(arity, base))
                vdb(y, y.number, stack[base + 1].number, stack[base + 2].number, stack[base + 3].number - 1, stack[base + 3].number, (arity != 5 ? 2 : stack[base + 4].number), true);

            break;

        case 148: // INDIRECT
            y = stack[base];
            x = stack[base + 1];
            // The optional second argument is the style flag, read as a boolean; the first
            // argument is evaluated as text.
            if ((arity != 1 && !x.evaluateWithFlags(context, true, false)) || !y.evaluateAsText(context))
            {
                context.propagateError(arity, base);
                break;
            }

            b = (arity == 1 || x.booleanValue());

            // Without a current sheet, no formula can be parsed, so the result is error 4.
            if ((w = context.sheet) == null)
            {
                y.setError((short) 4);
                break;
            }

            int i1 = context.baseRow, j1 = context.baseCol;

            // Any Throwable from parsing or evaluating the text turns into error 4.
            try
                {
                // A parser for the current sheet and base cell is taken from context.context, and
                // the finally block returns it even when parsing throws.
                FormulaParser compiler = context.context.acquireListener(w.book, w, i1, j1, false);
                context.spec.setText(y.text);
                ParsedFormula parsedFormula;
                try
                {
                    parsedFormula = compiler.parse(context.spec, true, false, 1);
                }
                finally
                {
                    context.context.releaseListener(compiler);
                }

                // With the A1 flag given, the result still goes to the slot above y.
                context.stackTop = y;
                // evaluateIn runs the parsed formula with the result landing in x; only a cell, an
                // area, a sheet range or a reference list is accepted and copied into y.
                context.evaluateIn(parsedFormula, w, i1, j1);
                if (!(x.isCell() || x.isArea() || x.isSheetRange() || x.isReference()))
                {
                    y.setError((short) 4);
                    break;
                }

                y.assignFrom(x);
                break;
            }
            catch (Throwable e) {y.setError((short) 4); break;}

        case 150: // CALL
            // CALL is never run: its arguments go through propagateError and the result is error
            // 7.
            context.propagateError(arity, base);
            stack[base].setError((short) 7);
            break;

        case 167: y = stack[base]; // IPMT
            if (!context.evaluateArgs(arity != 6 ? arity : 5, base) || (arity >= 6 && !stack[base + 5].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            // IPMT takes the rate, period, period count, present value, an optional future value
            // and an optional timing flag; only the first five are evaluated as numbers.
            b = (arity >= 6 && stack[base + 5].booleanValue());
            pv = null;

            if (arity >= 5) pv = stack[base + 4];

            ipmt(y, y.number, stack[base + 1].number, stack[base + 2].number, stack[base + 3].number, pv, b);
            break;

        case 168: // PPMT
            if (!context.evaluateArgs(arity != 6 ? arity : 5, base) || (arity >= 6 && !stack[base + 5].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }
            b = (arity >= 6 && stack[base + 5].booleanValue());
            pv = null;

            if (arity >= 5) pv = stack[base + 4];

            // log computes the principal part of a payment as the full payment minus its interest.
            log(stack[base], stack[base].number, stack[base + 1].number, stack[base + 2].number, stack[base + 3].number, pv, b);
            break;

        case 169: context.collectRange(context.context.countAll, arity, base, true); break; // COUNTA

        case 183: // PRODUCT
            context.evalFlags = 1;
            context.accumulateRange(context.context.productAcc, arity, base);
            context.evalFlags = 0;
            break;

        case 193: // STDEVP
            context.evalFlags = 1;
            context.accumulateRange(context.context.sumSquaresB, arity, base);
            context.evalFlags = 0;
            break;

        case 194: // VARP
            context.evalFlags = 1;
            context.accumulateRange(context.context.sumSquaresD, arity, base);
            context.evalFlags = 0;
            break;

        case 197: // TRUNC
            y = stack[base];
            x = stack[base + 1];
            if (!y.calculate(context) || (arity != 1 && !x.evaluateAsIntOrDefault(context, 0)))
            {
                context.propagateError(arity, base);
                break;
            }

            // The digit count defaults to 0 when there is no second argument.
            y.number = Numeric.roundTo(y.number, (arity < 2 ? 0 : (int) x.number), false);
            break;

        case 204: y = stack[base]; // USDOLLAR
            if (!context.evaluateArgs(arity, base) || (arity >= 2 && !stack[base + 1].evaluateAsIntOrDefault(context, 2)))
            {
                context.propagateError(arity, base);
                break;
            }

            // The format has a fixed "$" with _( and _) padding around the positive section, and
            // the negative section sits inside escaped parentheses. A negative n rounds and then
            // uses no decimals, as in DOLLAR.
            n = 2;
            if (arity >= 2) n = (int) stack[base + 1].number;
            if (n > 127) {y.setError((short) 3); break;}

            (ctx = context.workspace.builder).setText("_(\"$\"#,##0");

            if (n < 0)
            {
                y.number = Numeric.round(y.number, n);
                n = 0;
            }

            if (n > 0) {ctx.append('.'); ctx.appendRepeated('0', n);}

            ctx.append("_);\\(\"$\"#,##0");
            if (n > 0) {ctx.append('.'); ctx.appendRepeated('0', n);}
            ctx.append("\\)");

            context.numberFormat.parse(context.context.dateContext, ctx, null, 768);
            context.numberFormat.format(context.context.dateContext, y, ctx);
            ctx.left(32767);
            y.textBuffer(ctx.length).append(ctx);
            break;

        case 219: // ADDRESS
            {
                if (!(stack[base].calculate(context) && stack[base + 1].calculate(context) && (arity < 3 || stack[base + 2].evaluateAsIntOrDefault(context, 1))
                    && (arity < 4 || stack[base + 3].evaluateWithFlags(context, true, false)) && (arity < 5 || stack[base + 4].evaluateAsTextOrDefault(context, ""))))
                {
                    context.propagateError(arity, base);
                    break;
                }

                int rowNumber = (int) stack[base].number;
                int columnNumber = (int) stack[base + 1].number;
                // mode is the reference-type argument minus one, so the default type 1 becomes
                // mode 0.
                int mode = arity < 3 ? 0 : (int) stack[base + 2].number - 1;
                boolean a1 = arity < 4 || stack[base + 3].booleanValue();

                (ctx = context.workspace.builder).reset();
                // The sheet text and '!' are written first, so they prefix the address.
                if (arity >= 5)
                {
                    ctx.append(stack[base + 4].text);
                    ctx.append('!');
                }

                // Rows 1 to 1073741824, columns 1 to 32768 and modes 0 to 7 are accepted. Only
                // A1-style text is produced, so a false style flag gives error 3.
                if (rowNumber >= 1 && rowNumber <= 1073741824 && columnNumber >= 1 && columnNumber <= 32768 && mode >= 0 && mode <= 7 && a1)
                {
                    // bit 0 makes the column relative, bit 1 the row
                    if ((mode & 1) == 0) ctx.append('$');
                    // writeColumnName takes a zero-based column. Example: row 2, column 3 gives
                    // $C$2 for mode 0, C$2 for mode 1, $C2 for mode 2 and C2 for mode 3; modes 4
                    // to 7 repeat these by their low two bits.
                    Workbook.writeColumnName(columnNumber - 1, ctx);
                    if ((mode & 2) == 0) ctx.append('$');
                    ctx.append(rowNumber);
                    stack[base].textBuffer(ctx.length).append(ctx);
                }
                else
                    stack[base].setError((short) 3);
            }
            break;

        case 220: y = stack[base]; // DAYS360
            // Both dates are evaluated as numbers and the optional method flag as a boolean; a
            // failed evaluation leaves the slots as they are.
            if (context.evaluateArgs(arity, base) && (arity < 3 || stack[base + 2].evaluateWithFlags(context, false, false)))
            {
                b = (arity >= 3 && stack[base + 2].booleanValue());

                DateTime startDate = new DateTime(y.number);
                DateTime endDate = new DateTime(stack[base + 1].number);

                // A serial that formatDate(0) rejects gives error 6.
                if (!startDate.formatDate(0) || !endDate.formatDate(0))
                {
                    y.setError((short) 6);
                    break;
                }

                double r = daysBetween360(startDate, endDate, b);
                y.type = 1;
                y.number = r;
            }
            break;

        case 222: y = stack[base]; // VDB
            if (!context.evaluateArgs(arity != 7 ? arity : 6, base) || (arity >= 7 && !stack[base + 6].evaluateWithFlags(context, false, false)))
            {
                context.propagateError(arity, base);
                break;
            }

            // VDB arguments are cost, salvage, life, start, end, factor (default 2) and the
            // no-switch flag.
            b = (arity == 7 && stack[base + 6].booleanValue());
            pv3 = (arity < 6 ? null : stack[base + 5]);

            vdb(stack[base], stack[base].number, stack[base + 1].number, stack[base + 2].number, stack[base + 3].number, stack[base + 4].number, (pv3 == null ? 2 : pv3.number), b);
            break;

        case 247: y = stack[base]; // DB
            x1 = stack[base + 4];

            // The period must evaluate as an integer, and the months argument defaults to 12.
            if (!context.evaluateArgs(3, base) || !stack[base + 3].evaluateAsInt(context) || (arity != 4 && !x1.evaluateAsIntOrDefault(context, 12)))
            {
                context.propagateError(arity, base);
                break;
            }

            int per1 = (int) stack[base + 3].number;
            int per2 = arity <= 4 ? 12 : (int) stack[base + 4].number;

            // Cost and salvage must not be negative, life must be positive, and months must be 1
            // to 12. The period must be at least 1 and at most life, or life + 1 when the first
            // year is partial (months below 12).
            if (y.number < 0 || stack[base + 1].number < 0 || stack[base + 2].number <= 0 || per1 < 1 || per1 > stack[base + 2].number + (per2 >= 12 ? 0 : 1) || per2 < 1 || per2 > 12)
            {
                y.setError((short) 6);
                break;
            }

            // A zero cost, or a salvage equal to the cost, leaves nothing to depreciate.
            if (y.number == 0 || y.number == stack[base + 1].number)
            {
                y.setInt(0);
                break;
            }

            // Fixed rate 1 - (salvage / cost)^(1 / life), rounded to three decimals. Example: cost
            // 1000, salvage 100, life 5 gives 1 - 0.1^0.2 ≈ 0.369.
            double rate = Numeric.round(1 - Math.pow(stack[base + 1].number / y.number, 1 / stack[base + 2].number), 3);
            // The first period covers only per2 of 12 months; t2 is the depreciation total so far.
            // Example continued with 12 months: 1000 * 0.369 = 369.
            double t1 = y.number * rate * (double) per2 / 12d, t2 = t1;

            // Each later period depreciates the remaining value at the rate, and a period past the
            // life takes only the remaining 12 - per2 months. Example continued: period 2 is (1000
            // - 369) * 0.369 ≈ 232.84.
            for (int i = 2; i <= per1; i++)
            {
                if (i > stack[base + 2].number)
                    t1 = (y.number - t2) * rate * (12 - (double) per2) / 12d;
                else t1 = (y.number - t2) * rate;

                t2 += t1;
            }

            y.number = t1;
            break;

        case 255: y = stack[base]; // user-defined function
            // Only a type 10 value, which carries the function in arrayInfo, is invoked; any other
            // value leaves the slot as it is.
            if (y.type != 10)
            {
                break;
            }

            FunctionBase cy = y.arrayInfo;
            // The first slot holds the function itself, so one is taken off the count before it is
            // checked against minArgs and maxArgs. Too many arguments give error 3, too few error
            // 7.
            arity--;
            if (arity < cy.minArgs || arity > cy.maxArgs)
            {
                y.setError((short) (arity >= cy.minArgs ? 3 : 7));
            }
            else
            {
                // invoke runs with the stack top at y.linked, and its result is copied back into
                // y.
                context.stackTop = y.linked;
                cy.invoke(context, arity);
                y.assignFrom(y.linked);
            }
            break;

        case 321: // SUMSQ
            // SUMSQ calls accumulateRange without raising evalFlags, unlike the other aggregate
            // cases.
            context.accumulateRange(context.context.sumSquaresAcc, arity, base);
            break;

        case 336: // CONCATENATE
            (ctx = context.workspace.builder).reset();
            // The loop stops at the first argument that cannot be turned into text, so k equal to
            // arity afterwards means every argument was appended.
            for (k = 0; k < arity; k++)
            {
                if (!stack[base + k].evaluateAsText(context))
                    break;

                ctx.append(stack[base + k].text);
            }

            if (k == arity)
            {
                ctx.left(32767);
                stack[base].textBuffer(ctx.length).append(ctx);
            }
            else
                context.propagateError(arity, base);
            break;

        case 345: y = stack[base]; // SUMIF
            x = stack[base + 1];
            j = stack[base + 2];

            x.resolveState(context);
            // The criterion must be a number or text. The sum range, when given, must still fit
            // within 1073741824 rows and 32768 columns when stretched to the shape of the criteria
            // range. On failure, a first slot that is not already an error becomes error 3.
            if ((x.type != 1 && x.type != 2) || !y.prepareRange() || (arity >= 3 && (!j.prepareRange() || j.getFirstRow() + y.getRowCount() > 1073741824 || j.getFirstCol() + y.getColCount() > 32768)))
            {
                context.propagateError(arity, base);
                if (y.type != 4) y.setError((short) 3);
                break;
            }

            // Without a sum range, the criteria range itself is summed.
            if (arity < 3) j.assignFrom(y);
            context.cellIterator.setRange(y.provider, y.getFirstRow(), y.getFirstCol(), y.getLastRow(), y.getLastCol());
            y.type = 1;
            y.number = 0;

            if (context.cellIterator.moveToFirst())
            {
                GraphicObject object;
                // The criterion is compiled once, before the loop.
                context.workspace.criteria.compile(context.context.dateContext, x);
                do
                {
                    // For each matching criteria cell, the cell at the same offset from the sum
                    // range's top-left corner is read. Numbers are added, an error cell ends the
                    // loop with its code, and absent or other cells are skipped. Example: a match
                    // in the third row of the criteria range reads the third row of the sum range.
                    if (context.workspace.criteria.matches(context.cellIterator.cell, context.sheet.suspended)
                        && (object = j.provider.getCell(j.getFirstRow() + (context.cellIterator.rowCursor - y.getFirstRow()), j.getFirstCol() + (context.cellIterator.colCursor - y.getFirstCol()))) != null)
                        if (object.type == 1)
                            y.number += object.number;
                        else if (object.type == 4)
                        {
                            y.setError(object.getErrorCode());
                            break;
                        }
                } while (context.cellIterator.nextInColumn());
            }
            break;

        default:
            break;
        }

        context.stackTop = stack[base];
        return next;
    }

    /**
     * Future value with its sign flipped: -(p * (1 + x)^c + d * ((1 + x)^c - 1) / x), where d is
     * scaled by 1 + x when r. x is the rate, c the period count, d the payment and p the optional
     * present value. Example: x = 0.1, c = 2, d = -100, no p: -(-100 * 2.1) = 210.
     */
    public static final void fv(Cell y, double x, double c, double d, Cell p, boolean r)
    {
        try
            {
            // A zero rate takes the linear form, avoiding division by x.
            if (x == 0.0)
            {
                x = c * d;

                if (p != null) x += p.number;

                x = -x;

                y.type = 1;
                y.number = x;
                return;
            }

            double x1 = x + 1;

            double px = Math.pow(x1, c);
            // p is read here, before y is written, so a caller may pass the same cell as both p
            // and y, as ipmt does.
            double future = (p == null ? 0.0 : p.number * px);
            if (r) d *= x1;

            y.type = 1;
            y.number = -(future + d * ((px - 1) / x));
        }
        catch (ArithmeticException e)
        {
            y.setError((short) 6);
        }
    }

    /**
     * Interest part of payment c out of d periods: the payment comes from pmt, the balance after c
     * - 1 periods comes from fv seeded with the present value, and that balance is multiplied by
     * the rate. The period must be from 1 to d, with d positive, else error 6. With r, period 1
     * carries no interest, and later interest is divided by 1 + x.
     */
    public static final void ipmt(Cell y, double x, double c, double d, double p, Cell pr, boolean r)
    {
        if (c < 1.0 || d <= 0 || c > d)
            y.setError((short) 6);
        else
        {
            if (r && c < 2) {y.type = 1; y.number = 0; return;}

            pmt(y, x, d, p, pr, r);
            if (y.type == 1)
            {
                double payment = y.number;
                // y carries the present value into fv as its p cell while also receiving the
                // balance.
                y.number = p;
                fv(y, x, c - 1.0, payment, y, r);

                if (y.type == 1)
                {
                    if (r) y.number /= (x + 1);
                    y.number *= x;
                }
            }
        }
    }

    /**
     * Narrows the reference or array in stack[base] to the requested row, column or cell. An
     * optional fourth argument picks a one-based area from a reference list. A number below 1
     * gives error 3, and a number past the list, or above 1 on anything that is not a list, gives
     * error 4. Arrays are accepted only without an area number. An empty (type 0) row or column
     * argument means the whole row or column, except on a single row or column, where it defaults
     * to 1.
     */
    private final void fillSeries(FormulaEvaluator context, CellValue[] stack, int base, int arity)
    {
        CellValue y = stack[base];
        CellValue x;
        int r1 = -1, c1 = -1;
        int flag = 1, k = 0;

        // optional area number
        if (arity == 4)
        {
            if (!stack[base + 3].evaluateAsIntOrDefault(context, 1))
            {
                context.propagateError(arity, base);
                return;
            }

            flag = (int) stack[base + 3].number;
            if (flag < 1) {if (y.type != 4) y.setError((short) 3); context.propagateError(arity, base); return;}
            k = 1;
        }

        if (y.isReference())
        {
            RangeList list = y.reference;
            Sheet w = list.sheet;
            if (flag > list.size()) {if (y.type != 4) y.setError((short) 4); context.propagateError(arity, base); return;}
            y.setRangeFrom(w, list.get(flag - 1));
        }
        else if (flag > 1)
        {
            if (y.type != 4) y.setError((short) 4);
            context.propagateError(arity, base);
            return;
        }

        boolean bx = y.isArea();
        y.isCell();

        if (!y.isAnyRange() && (k != 0 || !y.isMatrix()))
        {
            if (y.type != 4) y.setError((short) 3);
            context.propagateError(arity, base);
            return;
        }

        // first row and column, last row and column
        int r1x = 0, c1x = 0, r2x, c2x;
        // Bounds are the range's own corners, or 0 to size - 1 for an array.
        CellMatrix vx = (y.isMatrix() ? y.getGrid() : null);
        if (y.isAnyRange())
        {
            r1x = y.getFirstRow();
            c1x = y.getFirstCol();
            if (bx) { r2x = y.getLastRow(); c2x = y.getLastCol();}
            else {r2x = r1x; c2x = c1x;}
        }
        else
        {
            r2x = vx.getRows() - 1;
            c2x = vx.getCols() - 1;
        }

        // With only the reference given, the whole area is the result.
        if (arity < 2) return;

        x = stack[base + 1];
        if (x.type != 0)
        {
            if (!x.calculate(context))
            {
                context.propagateError(arity, base);
                return;
            }

            r1 = (int) x.number;
            // Only the upper bound is checked here; a row number of 0 or below is treated as
            // absent by the > 0 tests further down. Example: an area over rows 3 to 7 has height
            // 5, so row 6 gives error 4.
            if (r1 > (r2x + 1 - r1x))
            {
                y.setError((short) 4);
                context.propagateError(arity, base);
                return;
            }
        }
        else if (r2x == r1x)
            r1 = 1;

        if (arity >= 3)
        {
            x = stack[base + 2];
            if (x.type != 0)
            {
                if (!x.calculate(context))
                {
                    context.propagateError(arity, base);
                    return;
                }

                c1 = (int) x.number;
                if (c1 > (c2x + 1 - c1x))
                {
                    y.setError((short) 4);
                    context.propagateError(arity, base);
                    return;
                }
            }
            else if (c2x == c1x)
                c1 = 1;
        }

        // For ranges, a row and a column give one cell, a row alone gives that whole row of the
        // area, and a column alone gives that whole column; with neither, y stays the full area.
        if (!y.isMatrix())
        {
            if (r1 > 0)
                if (c1 > 0)
                    y.setCell(y.provider, r1x + r1 - 1, c1x + c1 - 1);
                else
                    y.setRange(y.provider, r1x + r1 - 1, c1x, r1x + r1 - 1, c2x);
            else
                if (c1 > 0)
                    y.setRange(y.provider, r1x, c1x + c1 - 1, r2x, c1x + c1 - 1);
        }
        else
        {
            // Arrays are changed in place: either one cell is copied out, or the chosen row or
            // column is swapped into position 0 and the grid is cut to one row or one column.
            if (r1 > 0)
                if (c1 > 0)
                    y.copyFrom(vx.getCell(r1 - 1, c1 - 1));
                else
                {
                    Cell[] ve = vx.cells[0];
                    vx.cells[0] = vx.cells[r1 - 1];
                    vx.cells[r1 - 1] = ve;

                    vx.ensureSize(1, vx.getCols());
                }
            else
                if (c1 > 0)
                    for (int i = vx.getRows(); i-- > 0;)
                    {
                        Cell ve = vx.cells[i][0];
                        vx.cells[i][0] = vx.cells[i][c1 - 1];
                        vx.cells[i][c1 - 1] = ve;
                        vx.ensureSize(vx.getRows(), 1);
                    }
        }
    }

    /**
     * IRR by secant iteration on the value that reciprocalAcc computes at a trial rate; it writes
     * reciprocalSum and returns false when it cannot evaluate. The guess defaults to 0.1 and can
     * come from the second argument. At most 100 steps are taken, and a failed evaluation or no
     * convergence gives error 6.
     */
    public final void irr(FormulaEvaluator context, CellValue[] stack, int base, int arity)
    {
        CellValue y = stack[base];
        CellValue x = stack[base + 1];
        double gx = 0.1;

        if (arity == 2)
        {
            if (!x.calculate(context))
            {
                context.propagateError(2, base);
                return;
            }

            gx = x.number;
        }

        if (context.context.reciprocalAcc.evaluate(context, gx, base))
        {
            double fx = context.context.reciprocalAcc.reciprocalSum;
            // The second point is half the guess, or 0.05 when the guess is 0.
            double gy = (gx == 0.0 ? 0.05 : gx * 0.5);

            if (context.context.reciprocalAcc.evaluate(context, gy, base))
            {
                double fy, gz, fz, dg;

                fy = context.context.reciprocalAcc.reciprocalSum;

                if (Math.abs(fx) < Math.abs(fy))
                {
                    // swap gx with gy and fx with fy
                    gz = gx;
                    gx = gy;
                    gy = gz;

                    fz = fx;
                    fx = fy;
                    fy = fz;
                }

                for (int i = 0; i < 100; i++)
                {
                    // gy moves to the zero of the line through both points, and the previous point
                    // is kept in gx and fx.
                    dg = (gx - gy) * fy / (fy - fx);
                    gx = gy;
                    fx = fy;
                    gy += dg;

                    if (!context.context.reciprocalAcc.evaluate(context, gy, base)) break;

                    fy = context.context.reciprocalAcc.reciprocalSum;

                    // A step below 1e-16, a zero residual or an unchanged residual ends the loop
                    // with a result only when the step is also below 1e-7 or the residual is zero;
                    // otherwise iteration goes on.
                    if (Math.abs(dg) < 1.0000000000000001e-16 || fy == 0 || fy == fx)
                        if (Math.abs(dg) < 1.0e-7 || fy == 0)
                        {
                            y.type = 1;
                            y.number = gy;
                            return;
                        }
                }
            }
        }

        y.setError((short) 6);
    }

    /**
     * Puts text into a pooled pattern buffer and returns it, so it can be passed inline to
     * matchPattern.
     */
    private static final BaseSpec load(BaseSpec pattern, TextBuffer text)
    {
        pattern.setText(text);
        return pattern;
    }

    /**
     * Scans the lookup vector x (rows r1 to r2 and columns c1 to c2 on sheet w1, or x's grid when
     * it is an array) for y, then maps the hit onto the result vector z (r3 to c4 on w2) and
     * writes into result. dir is 0 for exact, 1 for ascending, -1 for descending and 2 for pattern
     * matching. by is 0 to walk down the rows, 1 to walk along a row and 2 to choose by shape.
     * offset is the fixed column or row in z, with -1 meaning its last. exact returns a one-based
     * position.
     */
    private static final void findCell(FormulaEvaluator context, Sheet w1, CellValue result, CellValue y, CellValue x, int r1, int c1, int r2, int c2, Sheet w2, CellValue z, int r3, int c3, int r4, int c4, short dir, short by, int offset, boolean exact)
    {
        boolean containArea = x.isMatrix();
        // true: walk along the columns of one row, false: walk down the rows of one column
        boolean byRow = by != 0 && (by == 1 || c2 - c1 > r2 - r1);
        // Pattern matching uses two pooled buffers, which are released after the scan.
        boolean dup = (dir == 2);

        boolean mircosoft = context.sheet.suspended;

        // The error set when nothing is found is 3 under the suspended flag and 7 otherwise; a
        // successful write sets it to 0.
        short min = (short) (mircosoft ? 3 : 7);
        int row = r1, col = c1;
        // kx flips compare results, so a descending scan passes the same tests as an ascending
        // one.
        int kx = (dir != -1 ? 1 : -1);
        boolean found = false;
        BaseSpec pattern1 = null;
        BaseSpec pattern2 = null;

        if (dup)
        {
            pattern1 = context.context.dateContext.obtainBuffer();
            pattern2 = context.context.dateContext.obtainBuffer();
        }

        // On a sheet, entry row of w1.columns holds that row's cells, indexed by column.
        CellSlotList[] vx = containArea ? null : w1.columns;
        CellSlotList vx2 = null;

        CellMatrix vy = null;
        Cell[] vz = null;

        if (containArea)
        {
            vy = x.grid;
            // The cursor starts one before the first row or column because the loop advances
            // before reading.
            if (!byRow)
                row--;
            else
            {
                col--;
                vz = vy.getRow(row);
            }
        }
        else
        {
            // Rows at or past w1.count do not exist, so the end row is clipped. For a row scan, a
            // missing row sets c2 to -1 so the loop ends at once, and the end column is clipped to
            // the row's length.
            if (r2 >= w1.count)
                r2 = w1.count - 1;

            if (!byRow)
                row--;
            else
            {
                col--;
                if ((vx2 = (row >= w1.count ? null : w1.columns[row])) == null) c2 = -1;
                else if (c2 >= vx2.count) c2 = vx2.count - 1;
            }
        }

        short type = (short) y.type, ax;
        // Exact comparison is used for dir 0, and also for text lookups under the flag, where text
        // is compared ignoring case.
        boolean match = (dir == 0 || (type == 2 && mircosoft));
        // the cell of the last candidate
        int hitRow = row, hitCol = col;

        // empty and boolean lookup values are compared as numbers
        if (mircosoft && (y.type == 0 || y.type == 3))
        {
            type = 1;
            y.type = (byte) 1;
        }

        while (true)
        {
            Cell cell;
            if (containArea)
            {
                if (!byRow)
                {
                    if (row >= r2)
                        break;
                    row++;
                    // Empty (type 0) or absent cells are skipped.
                    if ((vz = vy.getRow(row)) == null || (cell = vz[col]).type == 0)
                        continue;
                }
                else
                {
                    if (col >= c2)
                        break;
                    col++;
                    if ((cell = vz[col]).type == 0)
                        continue;
                }
            }
            else if (!byRow)
            {
                if (row >= r2)
                    break;
                row++;
                if ((vx2 = vx[row]) == null || col >= vx2.count || (cell = vx2.cells[col]) == null)
                    continue;
            }
            else
            {
                if (col >= c2)
                    break;
                if ((cell = vx2.cells[++col]) == null)
                    continue;
            }

            // Only text cells can match a pattern, and the first match ends the scan.
            if (dup)
            {
                if (cell.type != 2
                    || !CellBase.matchPattern(load(pattern1, y.text), load(pattern2, cell.text)))
                    continue;

                found = true;
                hitRow = row;
                hitCol = col;
            }
            else
            {
                ax = (short) cell.type;

                if (match)
                {
                    if (type != ax || ((mircosoft && type == 2) ? !(y.text.equalsIgnoreCase(cell.text)) : (y.compareValues(cell, context) != 0)))
                        continue;
                    found = true;
                    hitRow = row;
                    hitCol = col;
                }
                else
                {
                    // Approximate scan: n > 0 means y is above the cell, which becomes the latest
                    // candidate when its type fits. Equal ends the scan on that cell when both or
                    // neither are text. The first cell above y (n < 0) after a candidate ends the
                    // scan. Under the flag, a number against a text cell is forced to n = 1.
                    // Example: looking up 25 in 10, 20, 30 takes 10 and then 20 as candidates and
                    // stops at 30, so 20 is the hit.
                    int n = (mircosoft && type == 1 && ax == 2 ? 1 : y.compareValues(cell, context)) * kx;
                    if (n == 0)
                    {
                        if ((type == 2) != (ax == 2)) continue;
                        found = true;
                        hitRow = row;
                        hitCol = col;
                    }
                    else
                    {
                        if (n > 0)
                        {
                            if (type != ax && (type != 1 || ax != 2))
                                continue;
                            found = true;
                            hitRow = row;
                            hitCol = col;
                            continue;
                        }

                        if (!found)
                            continue;
                    }
                }
            }
            // Reached after an exact or pattern hit, an equal hit, or the first larger cell once a
            // candidate exists.
            break;
        }
        // The last candidate, not the cell that ended the scan, is the match.
        row = hitRow;
        col = hitCol;

        if (pattern1 != null)
        {
            context.context.dateContext.release(pattern2);
            context.context.dateContext.release(pattern1);
        }

        if (found)
        {
            int position;
            // Example: a VLOOKUP hit on zero-based row 5 of B2:D10 (r1 = 1, c1 = 1) with offset 2
            // gives position 4, row 1 + 4 = 5 and column 1 + 2 = 3, which is cell D6.
            if (!byRow)
            {
                if (offset < 0)
                    offset = c4 - c3;
                col = c3 + offset;
                position = row - r1;
                row = r3 + position;
            }
            else
            {
                if (offset < 0)
                    offset = r4 - r3;
                row = r3 + offset;
                position = col - c1;
                col = c3 + position;
            }

            // The mapped cell must lie within zero-based column 32767 and row 1073741823.
            if (col >= 0 && col <= 32767 && row >= 0 && row <= 1073741823)
            {
                // An array result vector gives a copy of its cell, exact gives the one-based
                // position, and anything else gives a reference to the sheet cell.
                if (z.isMatrix())
                    result.copyFrom(z.grid.getCell(row, col));
                else if (exact)
                    result.setInt(position + 1);
                else
                    result.setCell(w2, row, col);

                min = 0;
            }
        }

        // if cell not found assign error
        if (min != 0)
            result.setError(min);
    }

    /**
     * NPER from rate x, payment f, present value p, optional future value pv and timing t. A zero
     * rate gives -(p + pv) / f, or error 2 when f is also 0. Otherwise f is scaled by 1 + x when t
     * and divided by x, and n = ln((f - pv) / (p + f)) / ln(1 + x). Example: x = 0.1, f = -100, p
     * = 500: f becomes -1000, and n = ln(-1000 / -500) / ln 1.1 ≈ 7.27.
     */
    public static final void nper(Cell y, double x, double f, double p, Cell pv, boolean t)
    {
        if (x == 0.0)
        {
            if (f == 0.0) // division by zero
                y.setError((short) 2);
            else
            {
                double pv2 = p;
                if (pv != null)
                    pv2 += pv.number;

                pv2 = -pv2;
                pv2 /= f;

                y.type = 1;
                y.number = pv2;
            }
            return;
        }

        try
            {
            if (t) f *= (1 + x);

            f /= x;

            double f2 = f;
            if (pv != null)
                f2 -= pv.number;

            x = Math.log(f2 / (p + f)) / Math.log((1 + x));

            y.type = 1;
            y.number = x;
        }
        catch (ArithmeticException e) {y.setError((short) 6);}
    }

    /**
     * The first argument is the rate, and weightedAcc receives factor 1 + rate before accumulating
     * the remaining arity - 1 arguments from base + 1. The total is read from that slot into
     * stack[base].
     */
    public final void NPV(FormulaEvaluator context, CellValue[] stack, int base, int arity)
    {
        CellValue y = stack[base];
        if (y.calculate(context))
        {
            context.context.weightedAcc.factor = 1 + y.number;
            context.accumulateRange(context.context.weightedAcc, arity - 1, base + 1);
            stack[base].assignFrom(stack[base + 1]);
        }
        else
            context.propagateError(arity, base);
    }

    /**
     * PPMT: the interest part from ipmt is subtracted from the full payment from pmt, both written
     * through y; an error from either step is left in y. ipmt and pmt take their arguments in
     * different orders, and pmt receives the rate, the period count d and the present value p.
     */
    public static final void log(Cell y, double x, double c, double d, double p, Cell pr, boolean r)
    {
        ipmt(y, x, c, d, p, pr, r);

        if (y.type == 1)
        {
            double dd = y.number;
            pmt(y, x, d, p, pr, r);

            if (y.type == 1)
                y.number -= dd;
        }
    }

    /**
     * Level payment for rate x over n periods on present value d, with the optional future value p
     * discounted to today: (d + p / (1 + x)^n) * -x / (1 - (1 + x)^-n), divided by 1 + x for
     * payments at start. n = 0 gives error 2, and a zero rate gives -(d + p) / n. Example: x =
     * 0.1, n = 2, d = 100: 100 * -0.1 / (1 - 1 / 1.21) ≈ -57.62.
     */
    public static final void pmt(Cell y, double x, double n, double d, Cell p, boolean r)
    {
        try
            {
            if (n == 0)
            {
                y.setError((short) 2);
                return;
            }

            double result = d;

            if (x == 0.0)
            {
                if (p != null)
                    result += p.number;

                result /= -n;
            }
            else
            {
                double x1 = 1 + x;
                if (p != null)
                    result += p.number / Math.pow(x1, n);

                result *= (-x / (1 - Math.pow(x1, -n)));

                if (r)
                    result /= x1;
            }

            y.type = 1;
            y.number = result;
        }
        catch (ArithmeticException e) {y.setError((short) 6);}
    }

    /**
     * Present value from rate x, period count c, payment d and optional future value p: -(d' * ((1
     * + x)^c - 1) / x + p) / (1 + x)^c, where d' is d scaled by 1 + x when r. A zero rate gives
     * -(c * d + p). Example: x = 0.1, c = 2, d = -100: px = 1.21, the inner sum is -210, and the
     * result is 173.55.
     */
    public static final void pow(Cell y, double x, double c, double d, Cell p, boolean r)
    {
        try
            {
            if (x == 0.0)
            {
                double pv2 = c * d;
                if (p != null) pv2 += p.number;
                pv2 = -pv2;

                y.type = 1;
                y.number = pv2;
                return;
            }

            double x1 = 1 + x;
            double px = Math.pow(x1, c);

            // The growth factor is a divisor below, so a zero factor gives error 2.
            if (px == 0.0)
            {
                y.setError((short) 2);
                return;
            }

            if (r) d *= x1;

            double pv2 = d * (px - 1) / x;

            if (p != null) pv2 += p.number;

            pv2 = -(pv2 / px);

            y.type = 1;
            y.number = pv2;
        }
        catch (ArithmeticException e) {y.setError((short) 6);}
    }

    /**
     * Depreciation between periods p1 and p2 for cost co, salvage sa, life and factor m, by
     * declining balance, switching to straight line unless r. The cumulative declining total after
     * t periods is co * (1 - (1 - m / life)^t), with a fractional t interpolated between whole
     * periods. Invalid inputs give error 6.
     */
    public static final void vdb(Cell y, double co, double sa, double life, double p1, double p2, double m, boolean r)
    {
        if (co < 0.0 || sa < 0.0 || m <= 0 || life <= 0
            || p1 < 0.0 || p1 > p2 || p2 > life)
        {
            y.setError((short) 6);
            return;
        }

        try
            {
            double mOverLife = m / life;
            double switchPeriod = 0.0;
            double originalPeriod2 = 0;

            // When switching is allowed, the switch search starts at floor(life - life / m) + 1,
            // or at 0 for a factor of 1 or less. With a salvage value, it moves forward one period
            // at a time while the declining rate m / life still beats the straight-line rate left.
            // If the switch falls at or after p2, r is set and only declining balance is used.
            if (!r)
            {
                // period from which straight-line depreciation is used instead of declining balance
                if ((switchPeriod = (m > 1 ? Math.floor(life - life / m) + 1 : 0.0)) < p2)
                {
                    if (sa > 0.0)
                    {
                        double g = sa / co;
                        double v = 1.0 + m / (life - m);

                        for (double pv = Math.pow(v, switchPeriod); mOverLife > (1 / (life - switchPeriod)) * (1 - g * pv); pv *= v)
                        {
                            if (!((switchPeriod += 1) < p2))
                            {
                                r = true;
                                break;
                            }
                        }
                    }

                    if (!r)
                    {
                        // The declining part is cut off at the switch period while the requested
                        // end is kept for the straight-line part; a start beyond the switch moves
                        // the straight-line start up to it.
                        originalPeriod2 = p2;
                        p2 = switchPeriod;

                        if (p1 > switchPeriod)
                            switchPeriod = p1;
                    }
                }
                else
                {
                    r = true;
                }
            }

            double intP2 = Math.floor(p2);
            double s1 = co * (1 - Math.pow((1 - mOverLife), intP2));

            // Example: co = 1000 with m / life = 0.4: after 2 periods the total is 1000 * (1 -
            // 0.36) = 640; for 2.5 periods it moves halfway toward the 3-period total of 784,
            // giving 712.
            if (intP2 != p2)
                s1 += (co * (1 - Math.pow((1 - mOverLife), (intP2 + 1))) - s1) * (p2 - intP2);

            if (p2 > p1)
            {
                double intP1 = Math.floor(p1);

                double s2 = co * (1 - Math.pow((1 - mOverLife), intP1));

                if (intP1 != p1)
                    s2 += (co * (1 - Math.pow((1 - mOverLife), (intP1 + 1))) - s2) * (p1 - intP1);

                // Totals are capped at cost less salvage.
                if (s2 > co - sa) s2 = co - sa;
                if (s1 > co - sa) s1 = co - sa;
                y.number = s1 - s2;
            }
            else
            {
                y.number = 0.0;
            }

            // add the straight-line part after the switch
            if (!r)
            {
                // What remains above salvage after the declining total is spread evenly over the
                // life left after the switch period, and charged for the periods from the
                // straight-line start to the requested end.
                double addToSl = (originalPeriod2 - switchPeriod) / (life - p2) * (co - s1 - sa);
                if (addToSl > 0.0)
                    y.number += addToSl;
            }
        }
        catch (ArithmeticException e) {y.setError((short) 6);}
    }
}
