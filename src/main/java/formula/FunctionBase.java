/*
 * Keeps the catalogue of worksheet functions and the base behaviour they share. A static block
 * parses the built-in text table into entries indexed by number. It then lets the group classes
 * put their own objects in place of some numbers. Only after that does it link every named entry
 * into one list sorted by name, starting at head. Add-ins live apart in a map keyed by upper-cased
 * name. Evaluation goes through evaluate or invoke, which find the operands on the evaluator's
 * stack and pass them to the hooks a subclass can override, and writeCall turns a call back into
 * text.
 */
package formula;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;

import app.model.Cell;
import app.model.TextBuffer;

/**
 * A worksheet function: its number, name, argument counts and classes, return class and flags.
 * The built-ins sit in table by number and in a list sorted by name; add-ins are found by name.
 */
public class FunctionBase {
    /**
     * The built-in functions of the binary file format: number, name, least and most arguments,
     * return class and argument classes (R reference, V value, A array; the last one repeats).
     */
    private static final String[] BUILTINS = {
        "0 COUNT 0 30 V R", "1 IF 2 3 R V R", "2 ISNA 1 1 V V", "3 ISERROR 1 1 V V", "4 SUM 0 30 V R",
        "5 AVERAGE 1 30 V R", "6 MIN 1 30 V R", "7 MAX 1 30 V R", "8 ROW 0 1 V R", "9 COLUMN 0 1 V R",
        "10 NA 0 0 V", "11 NPV 2 30 V V R", "12 STDEV 1 30 V R", "13 DOLLAR 1 2 V V",
        "14 FIXED 1 3 V V", "15 SIN 1 1 V V", "16 COS 1 1 V V", "17 TAN 1 1 V V", "18 ATAN 1 1 V V",
        "19 PI 0 0 V", "20 SQRT 1 1 V V", "21 EXP 1 1 V V", "22 LN 1 1 V V", "23 LOG10 1 1 V V",
        "24 ABS 1 1 V V", "25 INT 1 1 V V", "26 SIGN 1 1 V V", "27 ROUND 2 2 V V",
        "28 LOOKUP 2 3 V V R", "29 INDEX 2 4 R R V", "30 REPT 2 2 V V", "31 MID 3 3 V V",
        "32 LEN 1 1 V V", "33 VALUE 1 1 V V", "34 TRUE 0 0 V", "35 FALSE 0 0 V", "36 AND 1 30 V R",
        "37 OR 1 30 V R", "38 NOT 1 1 V V", "39 MOD 2 2 V V", "40 DCOUNT 3 3 V R",
        "41 DSUM 3 3 V R", "42 DAVERAGE 3 3 V R", "43 DMIN 3 3 V R", "44 DMAX 3 3 V R",
        "45 DSTDEV 3 3 V R", "46 VAR 1 30 V R", "47 DVAR 3 3 V R", "48 TEXT 2 2 V V",
        "49 LINEST 1 4 A R R V", "50 TREND 1 4 A R R R V", "51 LOGEST 1 4 A R R V",
        "52 GROWTH 1 4 A R R R V", "53 GOTO 1 1 V R", "54 HALT 0 1 V V", "55 RETURN 0 1 V R",
        "56 PV 3 5 V V", "57 FV 3 5 V V", "58 NPER 3 5 V V", "59 PMT 3 5 V V", "60 RATE 3 6 V V",
        "61 MIRR 3 3 V R V", "62 IRR 1 2 V R V", "63 RAND 0 0 V", "64 MATCH 2 3 V V R",
        "65 DATE 3 3 V V", "66 TIME 3 3 V V", "67 DAY 1 1 V V", "68 MONTH 1 1 V V",
        "69 YEAR 1 1 V V", "70 WEEKDAY 1 2 V V", "71 HOUR 1 1 V V", "72 MINUTE 1 1 V V",
        "73 SECOND 1 1 V V", "74 NOW 0 0 V", "75 AREAS 1 1 V R", "76 ROWS 1 1 V R",
        "77 COLUMNS 1 1 V R", "78 OFFSET 3 5 R R V", "79 ABSREF 2 2 R V R", "80 RELREF 2 2 R R",
        "81 ARGUMENT 0 3 V V V R", "82 SEARCH 2 3 V V", "83 TRANSPOSE 1 1 A A", "84 ERROR 0 2 V V R",
        "85 STEP 0 0 V", "86 TYPE 1 1 V V", "87 ECHO 0 1 V V", "88 SET.NAME 1 2 V V R",
        "89 CALLER 0 0 R", "90 DEREF 1 1 V R", "91 WINDOWS 0 2 V V", "92 SERIES 4 5 V R R R V",
        "93 DOCUMENTS 0 2 V V", "94 ACTIVE.CELL 0 0 R", "95 SELECTION 0 0 R", "96 RESULT 0 1 V V",
        "97 ATAN2 2 2 V V", "98 ASIN 1 1 V V", "99 ACOS 1 1 V V", "100 CHOOSE 2 30 R V R",
        "101 HLOOKUP 3 4 V V R R V", "102 VLOOKUP 3 4 V V R R V", "103 LINKS 0 2 V V",
        "104 INPUT 1 7 V V", "105 ISREF 1 1 V R", "106 GET.FORMULA 1 1 V R", "107 GET.NAME 1 2 V V",
        "108 SET.VALUE 2 2 V R V", "109 LOG 1 2 V V", "110 EXEC 1 4 V V", "111 CHAR 1 1 V V",
        "112 LOWER 1 1 V V", "113 UPPER 1 1 V V", "114 PROPER 1 1 V V", "115 LEFT 1 2 V V",
        "116 RIGHT 1 2 V V", "117 EXACT 2 2 V V", "118 TRIM 1 1 V V", "119 REPLACE 4 4 V V",
        "120 SUBSTITUTE 3 4 V V", "121 CODE 1 1 V V", "122 NAMES 0 3 V V", "123 DIRECTORY 0 1 V V",
        "124 FIND 2 3 V V", "125 CELL 1 2 V V R", "126 ISERR 1 1 V V", "127 ISTEXT 1 1 V V",
        "128 ISNUMBER 1 1 V V", "129 ISBLANK 1 1 V V", "130 T 1 1 V R", "131 N 1 1 V R",
        "132 FOPEN 1 2 V V", "133 FCLOSE 1 1 V V", "134 FSIZE 1 1 V V", "135 FREADLN 1 1 V V",
        "136 FREAD 2 2 V V", "137 FWRITELN 2 2 V V", "138 FWRITE 2 2 V V", "139 FPOS 1 2 V V",
        "140 DATEVALUE 1 1 V V", "141 TIMEVALUE 1 1 V V", "142 SLN 3 3 V V", "143 SYD 4 4 V V",
        "144 DDB 4 5 V V", "145 GET.DEF 1 3 V V", "146 REFTEXT 1 2 V R V", "147 TEXTREF 1 2 R V",
        "148 INDIRECT 1 2 R V", "149 REGISTER 1 30 V V", "150 CALL 1 30 V V", "151 ADD.BAR 0 1 V V",
        "152 ADD.MENU 2 4 V V R V", "153 ADD.COMMAND 3 5 V V V R V", "154 ENABLE.COMMAND 4 5 V V",
        "155 CHECK.COMMAND 4 5 V V", "156 RENAME.COMMAND 4 5 V V", "157 SHOW.BAR 0 1 V V",
        "158 DELETE.MENU 2 3 V V", "159 DELETE.COMMAND 3 4 V V", "160 GET.CHART.ITEM 1 3 V V",
        "161 DIALOG.BOX 1 1 V R", "162 CLEAN 1 1 V V", "163 MDETERM 1 1 V A", "164 MINVERSE 1 1 A A",
        "165 MMULT 2 2 A A", "166 FILES 0 2 V V", "167 IPMT 4 6 V V", "168 PPMT 4 6 V V",
        "169 COUNTA 0 30 V R", "170 CANCEL.KEY 0 2 V V R", "171 FOR 3 4 V V", "172 WHILE 1 1 V V",
        "173 BREAK 0 0 V", "174 NEXT 0 0 V", "175 INITIATE 2 2 V V", "176 REQUEST 2 2 V V",
        "177 POKE 3 3 V V V R", "178 EXECUTE 2 2 V V", "179 TERMINATE 1 1 V V", "180 RESTART 0 1 V V",
        "181 HELP 0 1 V V", "182 GET.BAR 0 4 V V", "183 PRODUCT 0 30 V R", "184 FACT 1 1 V V",
        "185 GET.CELL 1 2 V V R", "186 GET.WORKSPACE 1 1 V V", "187 GET.WINDOW 1 2 V V",
        "188 GET.DOCUMENT 1 2 V V", "189 DPRODUCT 3 3 V R", "190 ISNONTEXT 1 1 V V",
        "191 GET.NOTE 0 3 V R V", "192 NOTE 0 4 V V R V", "193 STDEVP 1 30 V R", "194 VARP 1 30 V R",
        "195 DSTDEVP 3 3 V R", "196 DVARP 3 3 V R", "197 TRUNC 1 2 V V", "198 ISLOGICAL 1 1 V V",
        "199 DCOUNTA 3 3 V R", "200 DELETE.BAR 1 1 V V", "201 UNREGISTER 1 1 V V",
        "204 USDOLLAR 1 2 V V", "205 FINDB 2 3 V V", "206 SEARCHB 2 3 V V", "207 REPLACEB 4 4 V V",
        "208 LEFTB 1 2 V V", "209 RIGHTB 1 2 V V", "210 MIDB 3 3 V V", "211 LENB 1 1 V V",
        "212 ROUNDUP 2 2 V V", "213 ROUNDDOWN 2 2 V V", "214 ASC 1 1 V V", "215 DBCS 1 1 V V",
        "216 RANK 2 3 V V R V", "219 ADDRESS 2 5 V V", "220 DAYS360 2 3 V V", "221 TODAY 0 0 V",
        "222 VDB 5 7 V V", "223 ELSE 0 0 V", "224 ELSE.IF 1 1 V V", "225 END.IF 0 0 V",
        "226 FOR.CELL 1 3 V V R V", "227 MEDIAN 1 30 V R", "228 SUMPRODUCT 1 30 V A",
        "229 SINH 1 1 V V", "230 COSH 1 1 V V", "231 TANH 1 1 V V", "232 ASINH 1 1 V V",
        "233 ACOSH 1 1 V V", "234 ATANH 1 1 V V", "235 DGET 3 3 V R", "236 CREATE.OBJECT 2 11 V V R",
        "237 VOLATILE 0 1 V V", "238 LAST.ERROR 0 0 R", "239 CUSTOM.UNDO 0 2 V V",
        "240 CUSTOM.REPEAT 0 3 V V", "241 FORMULA.CONVERT 2 5 V V V V V R",
        "242 GET.LINK.INFO 2 4 V V", "243 TEXT.BOX 1 4 V V", "244 INFO 1 1 V V", "245 GROUP 0 0 V",
        "246 GET.OBJECT 1 5 V V", "247 DB 4 5 V V", "248 PAUSE 0 1 V V", "251 RESUME 0 1 V V",
        "252 FREQUENCY 2 2 A R", "253 ADD.TOOLBAR 0 2 V V R", "254 DELETE.TOOLBAR 1 1 V V",
        "256 RESET.TOOLBAR 1 1 V V", "257 EVALUATE 1 1 V V", "258 GET.TOOLBAR 1 2 V V",
        "259 GET.TOOL 1 3 V V", "260 SPELLING.CHECK 1 3 V V", "261 ERROR.TYPE 1 1 V V",
        "262 APP.TITLE 0 1 V V", "263 WINDOW.TITLE 0 1 V V", "264 SAVE.TOOLBAR 0 2 V V",
        "265 ENABLE.TOOL 3 3 V V", "266 PRESS.TOOL 3 3 V V", "267 REGISTER.ID 2 3 V V",
        "268 GET.WORKBOOK 1 2 V V", "269 AVEDEV 1 30 V R", "270 BETADIST 3 5 V V",
        "271 GAMMALN 1 1 V V", "272 BETAINV 3 5 V V", "273 BINOMDIST 4 4 V V", "274 CHIDIST 2 2 V V",
        "275 CHIINV 2 2 V V", "276 COMBIN 2 2 V V", "277 CONFIDENCE 3 3 V V", "278 CRITBINOM 3 3 V V",
        "279 EVEN 1 1 V V", "280 EXPONDIST 3 3 V V", "281 FDIST 3 3 V V", "282 FINV 3 3 V V",
        "283 FISHER 1 1 V V", "284 FISHERINV 1 1 V V", "285 FLOOR 2 2 V V", "286 GAMMADIST 4 4 V V",
        "287 GAMMAINV 3 3 V V", "288 CEILING 2 2 V V", "289 HYPGEOMDIST 4 4 V V",
        "290 LOGNORMDIST 3 3 V V", "291 LOGINV 3 3 V V", "292 NEGBINOMDIST 3 3 V V",
        "293 NORMDIST 4 4 V V", "294 NORMSDIST 1 1 V V", "295 NORMINV 3 3 V V",
        "296 NORMSINV 1 1 V V", "297 STANDARDIZE 3 3 V V", "298 ODD 1 1 V V", "299 PERMUT 2 2 V V",
        "300 POISSON 3 3 V V", "301 TDIST 3 3 V V", "302 WEIBULL 4 4 V V", "303 SUMXMY2 2 2 V A",
        "304 SUMX2MY2 2 2 V A", "305 SUMX2PY2 2 2 V A", "306 CHITEST 2 2 V A", "307 CORREL 2 2 V A",
        "308 COVAR 2 2 V A", "309 FORECAST 3 3 V V A", "310 FTEST 2 2 V A", "311 INTERCEPT 2 2 V A",
        "312 PEARSON 2 2 V A", "313 RSQ 2 2 V A", "314 STEYX 2 2 V A", "315 SLOPE 2 2 V A",
        "316 TTEST 4 4 V A A V", "317 PROB 3 4 V A A V", "318 DEVSQ 1 30 V R", "319 GEOMEAN 1 30 V R",
        "320 HARMEAN 1 30 V R", "321 SUMSQ 0 30 V R", "322 KURT 1 30 V R", "323 SKEW 1 30 V R",
        "324 ZTEST 2 3 V R V", "325 LARGE 2 2 V R V", "326 SMALL 2 2 V R V", "327 QUARTILE 2 2 V R V",
        "328 PERCENTILE 2 2 V R V", "329 PERCENTRANK 2 3 V R V", "330 MODE 1 30 V A",
        "331 TRIMMEAN 2 2 V R V", "332 TINV 2 2 V V", "334 MOVIE.COMMAND 3 4 V V",
        "335 GET.MOVIE 2 3 V V", "336 CONCATENATE 0 30 V V", "337 POWER 2 2 V V",
        "338 PIVOT.ADD.DATA 2 9 V V", "339 GET.PIVOT.TABLE 1 3 V V", "340 GET.PIVOT.FIELD 1 3 V V",
        "341 GET.PIVOT.ITEM 1 4 V V", "342 RADIANS 1 1 V V", "343 DEGREES 1 1 V V",
        "344 SUBTOTAL 2 30 V V R", "345 SUMIF 2 3 V R V R", "346 COUNTIF 2 2 V R V",
        "347 COUNTBLANK 1 1 V R", "348 SCENARIO.GET 1 2 V V", "349 OPTIONS.LISTS.GET 1 1 V V",
        "350 ISPMT 4 4 V V", "351 DATEDIF 3 3 V V", "352 DATESTRING 1 1 V V",
        "353 NUMBERSTRING 2 2 V V", "354 ROMAN 1 2 V V", "355 OPEN.DIALOG 0 4 V V",
        "356 SAVE.DIALOG 0 5 V V", "357 VIEW.GET 1 2 V V", "358 GETPIVOTDATA 2 30 V V R V",
        "359 HYPERLINK 1 2 V V", "360 PHONETIC 1 1 V R", "361 AVERAGEA 1 30 V R", "362 MAXA 1 30 V R",
        "363 MINA 1 30 V R", "364 STDEVPA 1 30 V R", "365 VARPA 1 30 V R", "366 STDEVA 1 30 V R",
        "367 VARA 1 30 V R"
    };

    /**
     * Indexed by function number, so its length is one past the highest built-in number, 367;
     * numbers left out of the text table stay null.
     */
    public static final FunctionBase[] table = new FunctionBase[368];

    /** Built-ins sorted by name, linked through next. */
    public static FunctionBase head;

    /**
     * Add-ins keyed by upper-cased name, so lookups ignore case; registering a second add-in under
     * the same name replaces the first.
     */
    private static final Hashtable addIns = new Hashtable();

    /**
     * Empty only for number 255, which keeps that entry out of the sorted list.
     */
    public char[] name;
    public FunctionBase next;
    public short funcId;
    public int minArgs;
    public int maxArgs;
    /**
     * True whenever the least and most counts differ, or after setVarArgs.
     */
    public boolean varArgs;
    /** Built-ins evaluated inline by OpToken and SpinButton rather than by a subclass. */
    public boolean isOperator;
    /**
     * 64 is the value class; built-ins take their class from their text entry, number 255 gets
     * 255, and add-ins keep 64.
     */
    public short returnClass = 64;
    public short protectedFlag;
    public short extraFlags;
    /**
     * One class per possible argument, maxArgs long and filled with 64 unless set; argType answers
     * 64 past its end.
     */
    short[] argTypes;

    static {
        // Each entry gives number, name, least and most counts, return class, then the argument
        // classes.
        for (int i = 0; i < BUILTINS.length; i++) {
            StringTokenizer st = new StringTokenizer(BUILTINS[i]);
            int code = Integer.parseInt(st.nextToken());
            // With addIn false the constructor stores the entry in table under its number.
            FunctionBase f = new FunctionBase(st.nextToken(), false, code, Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
            f.returnClass = classOf(st.nextToken());
            // Each later class overwrites from its own position to the end, so the last one
            // repeats. For "1 IF 2 3 R V R", V fills all three slots with 64, then R overwrites
            // the second and third with 32, giving 64, 32, 32. Classes at or beyond maxArgs change
            // nothing.
            for (int k = 0; st.hasMoreTokens(); k++) {
                short c = classOf(st.nextToken());
                // the last argument class repeats up to maxArgs
                for (int j = k; j < f.maxArgs; j++) {
                    f.argTypes[j] = c;
                }
            }
        }
        // 255 calls a user-defined or add-in function named by its first operand
        new FunctionBase("", false, 255, 1, 31).returnClass = 255;
        // These run after the table is parsed, because the constructor that takes a number copies
        // the parsed entry and replaces it in table. They also run before the sort below, so the
        // list links the replacing objects.
        new CheckControl();
        new ArrayFormulaFunction();
        new SpreadsheetFunction();
        new StatisticFunction();
        new EngineeringFunction();
        // Insertion sort by name over the final table. Each entry walks the list to the first name
        // not less than its own and is linked in ahead of it, so an entry whose name equals an
        // earlier one lands before it.
        for (int i = 0; i < table.length; i++) {
            FunctionBase f = table[i];
            // Skips the gaps in table and the nameless 255 entry.
            if (f == null || f.name.length == 0) {
                continue;
            }
            FunctionBase prev = null;
            FunctionBase at = head;
            // String.compareTo orders by character code, so a name that is a prefix of another
            // sorts first: LOG comes before LOG10.
            while (at != null && new String(at.name).compareTo(new String(f.name)) < 0) {
                prev = at;
                at = at.next;
            }
            f.next = at;
            if (prev == null) {
                head = f;
            } else {
                prev.next = f;
            }
        }
    }

    private static short classOf(String c) {
        // Only the first letter counts: R gives 32, A gives 96 and anything else gives 64.
        return (short) (c.charAt(0) == 'R' ? 32 : c.charAt(0) == 'A' ? 96 : 64);
    }

    /** For the group classes, whose no-argument constructors register their functions. */
    protected FunctionBase() {
    }

    /**
     * Takes over built-in number code with its name, counts and classes.
     */
    protected FunctionBase(short code) {
        // table[code] must already hold the parsed entry, or this throws. The argTypes array is
        // shared with that entry, not copied, so setArgType on either changes both. isOperator
        // stays false here, unlike entries made by the public constructor.
        FunctionBase f = table[code];
        name = f.name;
        funcId = code;
        minArgs = f.minArgs;
        maxArgs = f.maxArgs;
        varArgs = f.varArgs;
        returnClass = f.returnClass;
        argTypes = f.argTypes;
        table[code] = this;
    }

    /**
     * An add-in is registered by name for lookup, a built-in by number.
     */
    public FunctionBase(String name, boolean addIn, int code, int minArgs, int maxArgs) {
        this.name = name.toCharArray();
        funcId = (short) code;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        // 1 and 30 give true, 2 and 2 give false.
        varArgs = minArgs != maxArgs;
        argTypes = new short[maxArgs];
        Arrays.fill(argTypes, (short) 64);
        // Add-ins go only in the map and built-ins only in table; code must lie inside table or
        // the store throws.
        if (addIn) {
            addIns.put(name.toUpperCase(), this);
        } else {
            isOperator = true;
            table[code] = this;
        }
    }

    public static FunctionBase forCode(int code) {
        // Null for numbers with no entry, such as 202; a number outside 0 to 367 throws.
        return table[code];
    }

    /** The add-in function of that name, in any case. */
    public static FunctionBase lookup(String name) {
        // Null when no add-in has that name; a null name throws.
        return (FunctionBase) addIns.get(name.toUpperCase());
    }

    /** Sorts the numbers of the first count cells, ascending or descending. */
    public static void sortValues(Cell[] values, int count, final boolean descending) {
        // Only indices 0 to count - 1 move. Double.compare puts NaN after every number and -0.0
        // before 0.0; descending negates the result, so NaN then comes first.
        Arrays.sort(values, 0, count, new Comparator() {
            public int compare(Object a, Object b) {
                int c = Double.compare(((Cell) a).number, ((Cell) b).number);
                return descending ? -c : c;
            }
        });
    }

    /** Class of argument i (1-based): 32 reference, 64 value, 96 array. */
    public final short argType(int i) {
        // i is 1-based, so 0 throws. For IF, argType(2) gives 32 and argType(4), past maxArgs,
        // gives 64.
        return i <= argTypes.length ? argTypes[i - 1] : 64;
    }

    public final void setArgType(int i, short type) {
        // 1-based like argType; an i past maxArgs throws, and the array may be shared with the
        // entry this one replaced.
        argTypes[i - 1] = type;
    }

    public final void setVarArgs() {
        varArgs = true;
    }

    public final short getCode() {
        return funcId;
    }

    public final short getTypeCode() {
        return protectedFlag;
    }

    public final int getSize() {
        return extraFlags;
    }

    public final int getDepth() {
        return returnClass;
    }

    /**
     * Fixed count: the operands end at the stack top and the first receives the result.
     */
    public void evaluate(FormulaEvaluator ctx) {
        // The top entry's flags serve as its own index in stack, and minArgs is the operand count.
        // With the top at 5 and minArgs 2, the operands sit at 4 and 5, and slot 4, holding the
        // result, becomes the new top.
        int sp = ctx.stackTop.flags - minArgs + 1;
        evaluate(ctx, ctx.stack, sp);
        ctx.stackTop = ctx.stack[sp];
    }

    /**
     * Counted call whose argc operands end at the stack top.
     */
    public void evaluate(FormulaEvaluator ctx, int argc) {
        // Moves the top down to the first operand, then invoke works from there: with the top at 7
        // and argc 3 the first operand is at 5.
        ctx.stackTop = ctx.stack[ctx.stackTop.flags - argc + 1];
        invoke(ctx, argc);
    }

    /**
     * Counted call with the stack top on the first operand, which receives the result.
     */
    public void invoke(FormulaEvaluator ctx, int argc) {
        // sp is the first operand's index. After the hook runs, that slot becomes the top, which
        // drops the other argc - 1 operands.
        int sp = ctx.stackTop.flags;
        evaluateChecked(ctx, ctx.stack, sp, argc);
        ctx.stackTop = ctx.stack[sp];
    }

    /**
     * Empty here, so the first operand is left as the result.
     */
    public void evaluate(FormulaEvaluator ctx, CellValue[] stack, int sp) {
    }

    /**
     * Empty here as well, leaving the first operand untouched.
     */
    public void evaluateChecked(FormulaEvaluator ctx, CellValue[] stack, int sp, int argc) {
    }

    /**
     * Prints NAME(a,b,...) over the argc texts ending at pos; returns the slot holding it. For
     * 255 the first text is the name.
     */
    public int writeCall(FormulaPrinter printer, int argc, int pos) {
        // Example with listSep "," and name ROUND: texts "A1" and "2" sit in slots 5 and 6, with
        // argc 2 and pos 6. first is 5, slot 5 becomes "ROUND(A1", then ",2" and ")" are added,
        // giving "ROUND(A1,2)", and 5 is returned. With argc 0, first is pos + 1, so that slot
        // must exist.
        int first = pos - argc + 1;
        int i = first + 1;
        TextBuffer text = printer.args[first];
        // For 255, slot first already holds the name, so only the bracket is added and the second
        // text follows with no separator; every later text gets one.
        if (funcId == 255) {
            text.append('(');
            if (i <= pos) {
                text.append(printer.args[i++]);
            }
        } else {
            // The name goes in at the front of the first argument's text and the bracket right
            // after the name, so the argument's own text follows them.
            text.insertChars(name, 0, name.length, 0, 0);
            text.insertRepeated('(', name.length, 1);
        }
        for (; i <= pos; i++) {
            text.append(printer.listSep);
            text.append(printer.args[i]);
        }
        text.append(')');
        // The caller finds the whole call in slot first; only that slot's text was changed.
        return first;
    }
}
