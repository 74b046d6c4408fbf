/*
 * Checks the formula engine behind View by typing formulas into one cell, confirming that each
 * prints back unchanged, and reading back its number or displayed text. Before every test, setUp
 * builds a fresh View over a shared temporary home folder and fills a small grid; helpers n and t
 * both go through enter, so every formula is parsed, stored and round-tripped before its value is
 * read. The tests cover operators, references, each function family, error values, automatic,
 * manual and iterative recalculation, reference shifting on insert, delete and move, and defined
 * names.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program types formulas into a View and reads back their text and values.
 * The sheet holds A1:A5 = 1..5, B1:B5 = 2,4,..,10 and C1 = "abc"; formulas go to F21.
 */
public class FormulaTest {

    /**
     * One folder serves the whole class and is removed after the last test; setUp points the home
     * property at it, and the R1C1 test writes its XML file into it.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Indexes are zero-based and row-first, as in setNumber(row, col, value), so row 20, column 5
     * is F21.
     */
    private static final int ROW = 20, COL = 5;
    /**
     * Tolerance for results that pass through division, roots or series; results that must be
     * exact use a delta of 0.
     */
    private static final double EPS = 1e-9;
    /**
     * Replaced in setUp before each test, so cells set by one test never reach another.
     */
    private View v;

    @Before
    public void setUp() throws Exception {
        // Set before the View is constructed, so the standard AWT headless mode is on before
        // anything built with it starts.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
        v = new View();
        // i = 0 gives A1 = 1 and B1 = 2; i = 4 gives A5 = 5 and B5 = 10. Column D is left empty,
        // and later tests rely on it as blank.
        for (int i = 0; i < 5; i++) {
            v.setNumber(i, 0, i + 1);
            v.setNumber(i, 1, 2 * (i + 1));
        }
        v.setText(0, 2, "abc");
    }

    /** Enters the formula at F21, checks that it prints back the same and returns its number. */
    private double n(String formula) throws CellException {
        // The round-trip check in enter runs first, so a formula whose value is right but whose
        // printed text differs still fails.
        enter(formula);
        return v.getNumber(ROW, COL);
    }

    /** As n, for a formula whose result is text, a logical or an error: its displayed text. */
    private String t(String formula) throws CellException {
        enter(formula);
        return v.getText(ROW, COL);
    }

    /**
     * setFormula throws CellException on text that does not parse; the assert then requires
     * getFormula to give back exactly the entered text.
     */
    private void enter(String formula) throws CellException {
        v.setFormula(ROW, COL, formula);
        assertEquals(formula, v.getFormula(ROW, COL));
    }

    @Test
    public void operatorsReferencesAndArrayConstants() throws Exception {
        assertEquals(7, n("1+2*3"), 0);
        assertEquals(9, n("(1+2)*3"), 0);
        // Evaluated left to right: (2^3)^2 = 8^2 = 64, not 2^9 = 512.
        assertEquals(64, n("2^3^2"), 0);
        // unary minus binds tighter than ^
        assertEquals(4, n("-2^2"), 0);
        assertEquals(-6, n("2*-3"), 0);
        assertEquals(0.5, n("2^-1"), 0);
        // Postfix % divides by 100, here applied to the bracketed 2 to give 0.02.
        assertEquals(0.5, n("50%"), 0);
        assertEquals(0.02, n("(1+1)%"), EPS);
        assertEquals("ab1", t("\"a\"&\"b\"&1"));
        // & binds more loosely than +, so this is (1+2)&(3+4), which gives "37".
        assertEquals("37", t("1+2&3+4"));
        assertEquals("0.25", t("1/4&\"\""));
        // The text "2" is coerced to a number, and TRUE counts as 1 on the next line.
        assertEquals(5, n("\"2\"+3"), 0);
        assertEquals(2, n("TRUE+1"), 0);
        assertEquals("TRUE", t("1<2"));
        // Text comparison ignores case.
        assertEquals("TRUE", t("\"a\"=\"A\""));
        assertEquals("TRUE", t("\"abc\"<\"abd\""));
        // text sorts after numbers; an empty cell equals 0 and ""
        assertEquals("FALSE", t("\"a\"<1"));
        assertEquals("TRUE", t("D1=0"));
        assertEquals("TRUE", t("D1=\"\""));
        // Comparisons chain left to right: (1=1) gives TRUE, then TRUE=TRUE.
        assertEquals("TRUE", t("1=1=TRUE"));
        // ranges, unions and intersections
        assertEquals(15, n("SUM(A1:A5)"), 0);
        // The bracketed union covers A1, A2, A4 and A5: 1+2+4+5 = 12. Next, (A1,B2) gives 1+4,
        // plus A3 = 3, for 8.
        assertEquals(12, n("SUM((A1:A2,A4:A5))"), 0);
        assertEquals(8, n("SUM((A1,B2),A3)"), 0);
        // A space intersects ranges: A1:B5 with A2:A3 leaves A2:A3, so 2+3 = 5.
        assertEquals(5, n("SUM(A1:B5 A2:A3)"), 0);
        // Intersection binds tighter than the comma: B1:B2 with A2:B3 leaves B2 = 4, and A1:A3
        // adds 6, giving 10.
        assertEquals(10, n("SUM(A1:A3,B1:B2 A2:B3)"), 0);
        // $ marks do not change which cells are read: A1:A2 = 3, B1:B5 = 30, B3:B5 = 24, so
        // 3+30-24 = 9.
        assertEquals(9, n("SUM($A$1:A$2,$B1:B$5)-SUM(B3:B5)"), 0);
        // array constants: ',' within a row, ';' between rows
        assertEquals(1, n("SUM({1,\"a\",TRUE})"), 0);
        assertEquals(3, n("INDEX({1,2;3,4},2,1)"), 0);
        // a number in an array constant may carry a minus; other values may not
        assertEquals(-6.5, n("SUM({-1,2;-3.5,-4})"), 0);
        // 3-D references
        v.setNumSheets(3);
        for (int s = 0; s < 3; s++) {
            v.setNumber(s, 0, 3, 10 * (s + 1));
        }
        assertEquals(60, n("SUM(Sheet1:Sheet3!D1)"), 0);
        assertEquals(40, n("Sheet2!D1*2"), 0);
        // Sheets 2 and 3 give D1 = 20 + 30 and an empty D2, so 50.
        assertEquals(50, n("SUM(Sheet2:Sheet3!D1:D2)"), 0);
        // Changing Sheet3!D1 to 100 updates F21 without re-entering it: 20 + 100 = 120.
        v.setNumber(2, 0, 3, 100);
        assertEquals(120, v.getNumber(ROW, COL), 0);
        // text that is no formula is refused and the cell keeps what it had
        for (String bad : new String[] {"1+", "SUM(1", "(1+2))", "{1,2;3}", "{-\"a\"}", "\"abc"}) {
            try {
                v.setFormula(ROW, COL, bad);
                fail(bad);
            } catch (CellException expected) {
                // Each refused entry leaves the last accepted formula in place.
                assertEquals("SUM(Sheet2:Sheet3!D1:D2)", v.getFormula(ROW, COL));
            }
        }
    }

    /** R1C1 text comes in only through an XML spreadsheet's formulas; they print in A1. */
    @Test
    public void r1c1FormulasFromAnXmlSpreadsheet() throws Exception {
        java.io.File file = home.newFile("r1c1.xml");
        java.io.Writer out = new java.io.FileWriter(file);
        // Row 1 holds the numbers 3 and 4; row 2 holds two formulas written with R1C1 references
        // relative to their own cells.
        out.write("<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                + "<Styles><Style ss:ID=\"Default\"/></Styles><Worksheet ss:Name=\"Sheet1\"><Table>"
                + "<Row><Cell><Data ss:Type=\"Number\">3</Data></Cell><Cell><Data ss:Type=\"Number\">4</Data></Cell></Row>"
                + "<Row><Cell ss:Formula=\"=R[-1]C*2\"/><Cell ss:Formula=\"=SUM(R1C1:R1C2)+RC[-1]\"/></Row>"
                + "</Table></Worksheet></Workbook>");
        out.close();
        v.readXML(file.getPath());
        // R[-1]C in A2 means one row up in the same column, so it prints as the relative A1 and
        // evaluates to 3*2 = 6.
        assertEquals("A1*2", v.getFormula(1, 0));
        assertEquals(6, v.getNumber(1, 0), 0);
        // R1C1:R1C2 names fixed cells, so it prints as $A$1:$B$1; RC[-1] in B2 is A2. The value is
        // 3+4+6 = 13.
        assertEquals("SUM($A$1:$B$1)+A2", v.getFormula(1, 1));
        assertEquals(13, v.getNumber(1, 1), 0);
    }

    @Test
    public void mathAndTrigFunctions() throws Exception {
        assertEquals(3, n("ABS(-3)"), 0);
        // INT rounds down to -3, while TRUNC drops the fraction to give -2.
        assertEquals(-3, n("INT(-2.5)"), 0);
        assertEquals(-2, n("TRUNC(-2.7)"), 0);
        // The result takes the sign of the divisor: -7 = 3*(-3) + 2.
        assertEquals(2, n("MOD(-7,3)"), 0);
        assertEquals(2.35, n("ROUND(2.345,2)"), EPS);
        // Negative digits round to the left of the point; the next line shows that halves round
        // away from zero, giving -3.
        assertEquals(1200, n("ROUND(1234.5,-2)"), 0);
        assertEquals(-3, n("ROUND(-2.5,0)"), 0);
        assertEquals(2.35, n("ROUNDUP(2.341,2)"), EPS);
        assertEquals(-2.34, n("ROUNDDOWN(-2.349,2)"), EPS);
        assertEquals(2.5, n("CEILING(2.1,0.5)"), 0);
        assertEquals(2.5, n("FLOOR(2.9,0.5)"), 0);
        assertEquals(4, n("EVEN(3)"), 0);
        assertEquals(3, n("ODD(2)"), 0);
        assertEquals(-1, n("SIGN(-5)"), 0);
        assertEquals(4, n("SQRT(16)"), 0);
        assertEquals(1024, n("POWER(2,10)"), 0);
        assertEquals(2, n("LN(EXP(2))"), EPS);
        assertEquals(3, n("LOG10(1000)"), EPS);
        assertEquals(3, n("LOG(8,2)"), EPS);
        assertEquals(120, n("FACT(5)"), 0);
        assertEquals(10, n("COMBIN(5,2)"), EPS);
        assertEquals(20, n("PERMUT(5,2)"), EPS);
        assertEquals(Math.PI, n("PI()"), 0);
        assertEquals(1, n("SIN(PI()/2)"), EPS);
        assertEquals(1, n("COS(0)"), EPS);
        assertEquals(1, n("TAN(PI()/4)"), EPS);
        assertEquals(Math.PI / 4, n("ATAN2(1,1)"), EPS);
        assertEquals(Math.PI / 2, n("ASIN(1)"), EPS);
        assertEquals(1, n("COSH(0)"), EPS);
        assertEquals(0, n("ACOSH(1)"), EPS);
        // The expected value is #NUM! rather than #DIV/0!, so the division passes on the error
        // from ATANH(-1).
        assertEquals("#NUM!", t("1/ATANH(-1)"));
        assertEquals(180, n("DEGREES(PI())"), EPS);
        assertEquals(Math.PI, n("RADIANS(180)"), EPS);
        assertEquals(24, n("PRODUCT(A1:A4)"), 0);
        assertEquals(14, n("SUMSQ(A1:A3)"), 0);
        // SUM with no arguments gives 0, read here as displayed text.
        assertEquals("0", t("SUM()"));
        assertEquals(28, n("SUMPRODUCT(A1:A3,B1:B3)"), 0);
        // ">2" selects 3, 4 and 5, which sum to 12; with B as the sum range, the same rows give
        // 6+8+10 = 24.
        assertEquals(12, n("SUMIF(A1:A5,\">2\")"), 0);
        assertEquals(24, n("SUMIF(A1:A5,\">2\",B1:B5)"), 0);
        assertEquals(12, n("SUMIF(A1:A5,\"<>3\")"), 0);
        // Only C1 matches "abc", so the sum is A1 = 1.
        assertEquals(1, n("SUMIF(C1:C5,\"abc\",A1:A5)"), 0);
        assertEquals(15, n("SUBTOTAL(9,A1:A5)"), 0);
        // Function 9 sums and function 1 averages, so A1:A5 gives 15 and 3.
        assertEquals(3, n("SUBTOTAL(1,A1:A5)"), 0);
        assertEquals("MCMXCIX", t("ROMAN(1999)"));
        assertEquals("LDVLIV", t("ROMAN(499,1)"));
    }

    @Test
    public void textFunctions() throws Exception {
        assertEquals(5, n("LEN(\"hello\")"), 0);
        assertEquals("he", t("LEFT(\"hello\",2)"));
        // Without a count, LEFT takes one character.
        assertEquals("a", t("LEFT(\"abc\")"));
        assertEquals("llo", t("RIGHT(\"hello\",3)"));
        assertEquals("ell", t("MID(\"hello\",2,3)"));
        assertEquals("ABC", t("UPPER(\"aBc\")"));
        assertEquals("abc", t("LOWER(\"aBc\")"));
        assertEquals("Hello World", t("PROPER(\"hello world\")"));
        assertEquals("a b", t("TRIM(\"  a  b  \")"));
        // The search starts at position 4 of "hello", which is the second l.
        assertEquals(4, n("FIND(\"l\",\"hello\",4)"), 0);
        assertEquals(3, n("SEARCH(\"L\",\"hello\")"), 0);
        // SEARCH ignores case and treats ? as any single character; "hel" starts at position 2 of
        // "ahello".
        assertEquals(2, n("SEARCH(\"h?l\",\"ahello\")"), 0);
        // The fourth argument replaces only the second "a".
        assertEquals("aba", t("SUBSTITUTE(\"aaa\",\"a\",\"b\",2)"));
        assertEquals("bbbbbb", t("SUBSTITUTE(\"aaa\",\"a\",\"bb\")"));
        assertEquals("Jllo", t("REPLACE(\"hello\",1,2,\"J\")"));
        assertEquals("ababab", t("REPT(\"ab\",3)"));
        assertEquals("abc", t("CONCATENATE(\"a\",\"b\",\"c\")"));
        assertEquals("FALSE", t("EXACT(\"a\",\"A\")"));
        assertEquals(12.5, n("VALUE(\"12.5\")"), 0);
        assertEquals(0.5, n("VALUE(\"50%\")"), 0);
        assertEquals("25%", t("TEXT(0.25,\"0%\")"));
        assertEquals("1,234.6", t("FIXED(1234.567,1)"));
        // Negative decimals round to the left of the point: -1234.567 becomes -1,200, printed with
        // grouping.
        assertEquals("-1,200", t("FIXED(-1234.567,-2)"));
        assertEquals("$1,234.50", t("DOLLAR(1234.5)"));
        assertEquals("A", t("CHAR(65)"));
        assertEquals(65, n("CODE(\"A\")"), 0);
        assertEquals("x", t("T(\"x\")"));
    }

    @Test
    public void dateAndTimeFunctions() throws Exception {
        // Serial 36526 is 1 January 2000; month 13 rolls over to January 2001, 366 days later,
        // giving 36892.
        assertEquals(36526, n("DATE(2000,1,1)"), 0);
        assertEquals(36892, n("DATE(2000,13,1)"), 0);
        // 2000 is a leap year, so February has 29 days.
        assertEquals(29, n("DATE(2000,3,1)-DATE(2000,2,1)"), 0);
        assertEquals(36526, n("DATEVALUE(\"1/1/2000\")"), 0);
        assertEquals(2000, n("YEAR(36526)"), 0);
        // 36557 = 36526 + 31, which is 1 February 2000.
        assertEquals(2, n("MONTH(36557)"), 0);
        assertEquals(1, n("DAY(36557)"), 0);
        // serial 60 is the 29th of February 1900
        assertEquals(29, n("DAY(60)"), 0);
        // Because 60 is 29 February 1900, serial 61 falls in March.
        assertEquals(3, n("MONTH(61)"), 0);
        // the 1st of January 2000 was a Saturday
        assertEquals(7, n("WEEKDAY(36526)"), 0);
        // Type 2 counts Monday as 1, so Saturday is 6; type 3 counts Monday as 0, so it is 5.
        assertEquals(6, n("WEEKDAY(36526,2)"), 0);
        assertEquals(5, n("WEEKDAY(36526,3)"), 0);
        assertEquals(0.5, n("TIME(12,0,0)"), 0);
        assertEquals(0.5, n("TIMEVALUE(\"12:00\")"), EPS);
        // 0.75 of a day is 18 hours.
        assertEquals(18, n("HOUR(0.75)"), 0);
        assertEquals(2, n("MINUTE(TIME(1,2,3))"), 0);
        assertEquals(3, n("SECOND(TIME(1,2,3))"), 0);
        // Only comparisons are used, so these hold whatever the clock says.
        assertEquals("TRUE", t("TODAY()>36526"));
        assertEquals("TRUE", t("NOW()-TODAY()<1"));
        // On the 30/360 basis, 1 January to 1 March is two 30-day months, or 60 days.
        assertEquals(60, n("DAYS360(DATE(2000,1,1),DATE(2000,3,1))"), 0);
        // With TRUE, day 31 counts as 30, so 30 January to 30 March is again 60.
        assertEquals(60, n("DAYS360(DATE(2000,1,31),DATE(2000,3,31),TRUE)"), 0);
        assertEquals(14, n("DATEDIF(DATE(2000,1,1),DATE(2001,3,1),\"m\")"), 0);
        assertEquals(1, n("DATEDIF(DATE(2000,1,15),DATE(2001,3,10),\"y\")"), 0);
        // 15 January 2000 to 15 January 2001 spans 366 days in the leap year, and the 54 days to
        // 10 March make 420.
        assertEquals(420, n("DATEDIF(DATE(2000,1,15),DATE(2001,3,10),\"d\")"), 0);
        // "md" ignores months and years: 15 February to 10 March 2001 is 13 + 10 = 23 days.
        assertEquals(23, n("DATEDIF(DATE(2000,1,15),DATE(2001,3,10),\"md\")"), 0);
        assertEquals(1, n("DATEDIF(DATE(2000,1,15),DATE(2001,3,10),\"ym\")"), 0);
        // days apart as if in one year: 16 + 28 + 10, and 11 + 10 across the year end
        assertEquals(54, n("DATEDIF(DATE(2021,1,15),DATE(2023,3,10),\"yd\")"), 0);
        assertEquals(21, n("DATEDIF(DATE(2023,12,20),DATE(2024,1,10),\"yd\")"), 0);
    }

    @Test
    public void informationFunctions() throws Exception {
        assertEquals("TRUE", t("ISNUMBER(A1)"));
        assertEquals("TRUE", t("ISTEXT(C1)"));
        assertEquals("TRUE", t("ISBLANK(D1)"));
        assertEquals("TRUE", t("ISLOGICAL(TRUE)"));
        assertEquals("TRUE", t("ISNONTEXT(1)"));
        assertEquals("TRUE", t("ISREF(A1)"));
        assertEquals("TRUE", t("ISERROR(1/0)"));
        // ISERR is FALSE for #N/A, while ISNA on the next line is TRUE.
        assertEquals("FALSE", t("ISERR(NA())"));
        assertEquals("TRUE", t("ISNA(NA())"));
        assertEquals(2, n("TYPE(\"a\")"), 0);
        assertEquals(1, n("N(TRUE)"), 0);
        // D1:D5 are all empty, so all five count as blank.
        assertEquals(5, n("COUNTBLANK(D1:D5)"), 0);
        assertEquals(7, n("CELL(\"row\",B7)"), 0);
        assertEquals(2, n("CELL(\"col\",B7)"), 0);
        assertEquals("$B$7", t("CELL(\"address\",B7)"));
        assertEquals(2, n("CELL(\"contents\",A2)"), 0);
        assertEquals("Automatic", t("INFO(\"recalc\")"));
        // a number where INFO wants a keyword is #VALUE!, and the book still recalculates
        assertEquals("#VALUE!", t("INFO(1)"));
        // F22 depends on A1, so setting A1 to 4 updates it to 8 with no explicit recalc; the later
        // recalc() must return without throwing.
        v.setFormula(ROW + 1, COL, "A1*2");
        v.setNumber(0, 0, 4);
        assertEquals(8, v.getNumber(ROW + 1, COL), 0);
        v.recalc();
    }

    @Test
    public void logicalFunctions() throws Exception {
        assertEquals("n", t("IF(1>2,\"y\",\"n\")"));
        // With no third argument, a false condition gives FALSE.
        assertEquals("FALSE", t("IF(FALSE,1)"));
        // Only the chosen branch counts: B4 = 8 is returned and the unused 1/0 causes no error.
        assertEquals(8, n("IF(A2=2,B4,1/0)"), 0);
        assertEquals("TRUE", t("AND(TRUE,1>0)"));
        // 0 counts as FALSE.
        assertEquals("FALSE", t("OR(FALSE,0)"));
        assertEquals("TRUE", t("OR(A1:A5)"));
        assertEquals("FALSE", t("NOT(TRUE)"));
        assertEquals("TRUE", t("TRUE()"));
        assertEquals("FALSE", t("FALSE()"));
    }

    @Test
    public void lookupAndReferenceFunctions() throws Exception {
        // the lookup and result vectors may be array constants
        assertEquals(30, n("LOOKUP(3.5,{1,2,3,4},{10,20,30,40})"), 0);
        // With one two-row array, the first row is searched for the largest value not above 2.5,
        // which is 2, and the last row supplies 20.
        assertEquals(20, n("LOOKUP(2.5,{1,2,3;10,20,30})"), 0);
        assertEquals(6, n("VLOOKUP(3,A1:B5,2)"), 0);
        // Approximate match stops at 3, the largest key not above 3.5, and returns B3 = 6. On the
        // next line, exact match finds nothing and gives #N/A, whose type is 7.
        assertEquals(6, n("VLOOKUP(3.5,A1:B5,2,TRUE)"), 0);
        assertEquals(7, n("ERROR.TYPE(VLOOKUP(3.5,A1:B5,2,FALSE))"), 0);
        // 2 is found in the top row A1:B1 at column B, and row 3 of the range is B3 = 6.
        assertEquals(6, n("HLOOKUP(2,A1:B5,3,FALSE)"), 0);
        assertEquals(4, n("MATCH(4,A1:A5,0)"), 0);
        // The largest value not above 4.5 is 4, at position 4.
        assertEquals(4, n("MATCH(4.5,A1:A5)"), 0);
        // The pattern matches "abc" in C1 regardless of case.
        assertEquals(1, n("MATCH(\"AB*\",C1:C5,0)"), 0);
        assertEquals(6, n("INDEX(A1:B5,3,2)"), 0);
        // Area 2 is B1:B5, and its row 2 is B2 = 4.
        assertEquals(4, n("INDEX((A1:A5,B1:B5),2,1,2)"), 0);
        assertEquals(8, n("LOOKUP(4,A1:A5,B1:B5)"), 0);
        assertEquals("b", t("CHOOSE(2,\"a\",\"b\",\"c\")"));
        assertEquals(6, n("OFFSET(A1,2,1)"), 0);
        // The 2-by-2 block one row below A1 is A2:B3: 2+3+4+6 = 15.
        assertEquals(15, n("SUM(OFFSET(A1,1,0,2,2))"), 0);
        assertEquals(4, n("INDIRECT(\"B2\")"), 0);
        // The pieces join to "A2:A4", which sums to 2+3+4 = 9.
        assertEquals(9, n("SUM(INDIRECT(\"A\"&A2&\":A\"&A4))"), 0);
        assertEquals("$C$2", t("ADDRESS(2,3)"));
        // Type 4 gives a relative address with no $ marks.
        assertEquals("C2", t("ADDRESS(2,3,4)"));
        assertEquals(7, n("ROW(C7)"), 0);
        assertEquals(3, n("COLUMN(C7)"), 0);
        assertEquals(5, n("ROWS(A1:B5)"), 0);
        assertEquals(2, n("COLUMNS(A1:B5)"), 0);
        assertEquals(2, n("AREAS((A1:A2,B1))"), 0);
    }

    @Test
    public void financialFunctions() throws Exception {
        // PMT = -100*0.1/(1 - 1.1^-2) = -57.619...; at rate 0 the next line is simply -100/4.
        assertEquals(-57.61904761904762, n("PMT(0.1,2,100)"), EPS);
        assertEquals(-25, n("PMT(0,4,100)"), EPS);
        // 10/1.1 + 10/1.21 = 17.355; with type 1, payments come at the start of each period, so 10
        // + 10/1.1 = 19.09.
        assertEquals(17.355371900826448, n("PV(0.1,2,-10)"), EPS);
        assertEquals(19.090909090909090, n("PV(0.1,2,-10,0,1)"), EPS);
        // 10*1.1 + 10 = 21; with type 1, 11 + 12.1 = 23.1.
        assertEquals(21, n("FV(0.1,2,-10)"), EPS);
        assertEquals(23.1, n("FV(0.1,2,-10,0,1)"), EPS);
        assertEquals(10, n("NPER(0,-10,100)"), EPS);
        // 100 = 60/(1+r) + 60/(1+r)^2
        double r = (120 / (Math.sqrt(27600) - 60)) - 1;
        assertEquals(r, n("RATE(2,-60,100)"), 1e-7);
        // The first period's interest is 100*0.1 = 10, so the principal part is -57.619 + 10 =
        // -47.619.
        assertEquals(-10, n("IPMT(0.1,1,2,100)"), EPS);
        assertEquals(-47.61904761904762, n("PPMT(0.1,1,2,100)"), EPS);
        // 110/1.1 + 121/1.21 = 100 + 100.
        assertEquals(200, n("NPV(0.1,110,121)"), EPS);
        // D1:D3 hold -100, 60, 60, the same flows that RATE solved, so IRR must equal r.
        v.setNumber(0, 3, -100);
        v.setNumber(1, 3, 60);
        v.setNumber(2, 3, 60);
        assertEquals(r, n("IRR(D1:D3)"), 1e-7);
        // The positive flows grow at 12% to 60*1.12 + 60 = 127.2 against an outlay of 100 over two
        // periods: sqrt(1.272) - 1.
        assertEquals(Math.sqrt(1.272) - 1, n("MIRR(D1:D3,0.1,0.12)"), 1e-9);
        assertEquals(10, n("SLN(100,10,9)"), EPS);
        // The first year takes 9 of 45 digit-sum parts of the 90 depreciable amount, which is 18;
        // DDB takes 100*2/5 = 40.
        assertEquals(18, n("SYD(100,10,9,1)"), EPS);
        assertEquals(40, n("DDB(100,10,5,1)"), EPS);
        assertEquals(40, n("VDB(100,10,5,0,1)"), EPS);
        // The rate 1 - (100/1000)^(1/5) = 0.36904 is rounded to 0.369, so the first year is
        // exactly 369.
        assertEquals(369, n("DB(1000,100,5,1)"), EPS);
    }

    @Test
    public void statisticalFunctions() throws Exception {
        assertEquals(3, n("AVERAGE(A1:A5)"), 0);
        // The five values sum to 15, and TRUE adds 1, giving 16 over 6 values.
        assertEquals(16.0 / 6, n("AVERAGEA(A1:A5,TRUE)"), EPS);
        assertEquals(0, n("MIN(A1:A5,0)"), 0);
        assertEquals(10, n("MAX(A1:B5)"), 0);
        // A1:C5 holds ten numbers; COUNTA adds the text in C1, giving 11.
        assertEquals(10, n("COUNT(A1:C5)"), 0);
        assertEquals(11, n("COUNTA(A1:C5)"), 0);
        assertEquals(2, n("COUNTIF(A1:A5,\"<3\")"), 0);
        // "A*" matches "abc" regardless of case.
        assertEquals(1, n("COUNTIF(C1:C5,\"A*\")"), 0);
        assertEquals(2.5, n("MEDIAN(A1:A4)"), 0);
        assertEquals(2, n("MODE({1,2,2,3})"), 0);
        // The squared deviations of 1..5 sum to 10: divided by 4 this gives 2.5, and by 5 it gives
        // 2.
        assertEquals(Math.sqrt(2.5), n("STDEV(A1:A5)"), EPS);
        assertEquals(Math.sqrt(2), n("STDEVP(A1:A5)"), EPS);
        assertEquals(2.5, n("VAR(A1:A5)"), EPS);
        assertEquals(2, n("VARP(A1:A5)"), EPS);
        assertEquals(4, n("LARGE(A1:A5,2)"), 0);
        assertEquals(2, n("SMALL(A1:A5,2)"), 0);
        // Descending, 4 ranks second; ascending, it ranks fourth.
        assertEquals(2, n("RANK(4,A1:A5)"), 0);
        assertEquals(4, n("RANK(4,A1:A5,1)"), 0);
        // The position is 0.25*(5-1) = 1, which selects the second value, 2. In {1,2,3,4}, 0.75
        // lies between 1 and 2, giving 1.75.
        assertEquals(2, n("PERCENTILE(A1:A5,0.25)"), EPS);
        assertEquals(1.75, n("QUARTILE({1,2,3,4},1)"), EPS);
        // Three of the four other values lie below 4: 3/4.
        assertEquals(0.75, n("PERCENTRANK(A1:A5,4)"), EPS);
        assertEquals(2, n("GEOMEAN(1,4)"), EPS);
        // 2/(1 + 1/4) = 1.6. AVEDEV averages |deviation| 2+1+0+1+2 = 6 over 5, giving 1.2.
        assertEquals(1.6, n("HARMEAN(1,4)"), EPS);
        assertEquals(1.2, n("AVEDEV(A1:A5)"), EPS);
        assertEquals(10, n("DEVSQ(A1:A5)"), EPS);
        assertEquals(-1.2, n("KURT(A1:A5)"), EPS);
        // Trimming 40% of 5 points drops one at each end, leaving the mean of 2, 3 and 4.
        assertEquals(3, n("TRIMMEAN(A1:A5,0.4)"), EPS);
        assertEquals(1, n("CORREL(A1:A5,B1:B5)"), EPS);
        // B = 2A, so the population covariance is 2 * VARP = 4.
        assertEquals(4, n("COVAR(A1:A5,B1:B5)"), EPS);
        assertEquals(2, n("SLOPE(B1:B5,A1:A5)"), EPS);
        assertEquals(0, n("INTERCEPT(B1:B5,A1:A5)"), EPS);
        assertEquals(12, n("FORECAST(6,B1:B5,A1:A5)"), EPS);
        // Identical x values leave no spread to divide by, so the result is #DIV/0!.
        assertEquals("#DIV/0!", t("STEYX(A1:A3,{1,1,1})"));
        assertEquals(0.3, n("PROB({1,2,3},{0.2,0.3,0.5},2)"), EPS);
    }

    @Test
    public void distributionFunctions() throws Exception {
        assertEquals(0.5, n("NORMSDIST(0)"), EPS);
        assertEquals(0.8413447460685429, n("NORMDIST(1,0,1,TRUE)"), 1e-9);
        assertEquals(1 / Math.sqrt(2 * Math.PI), n("NORMDIST(0,0,1,FALSE)"), 1e-12);
        assertEquals(1.959963984540054, n("NORMSINV(0.975)"), 1e-7);
        assertEquals(1, n("STANDARDIZE(5,3,2)"), EPS);
        // C(4,2)/16 = 6/16; cumulative is (1+4+6)/16 = 11/16.
        assertEquals(0.375, n("BINOMDIST(2,4,0.5,FALSE)"), EPS);
        assertEquals(0.6875, n("BINOMDIST(2,4,0.5,TRUE)"), EPS);
        // For p = 0.5, the first k whose cumulative reaches 0.5 is 5; for p = 0.1, 0.9^10 = 0.349
        // already reaches 0.3, so k is 0.
        assertEquals(5, n("CRITBINOM(10,0.5,0.5)"), 0);
        assertEquals(0, n("CRITBINOM(10,0.1,0.3)"), 0);
        assertEquals(Math.exp(-1), n("POISSON(0,1,FALSE)"), EPS);
        // P(0) + P(1) = e^-1 + e^-1.
        assertEquals(2 * Math.exp(-1), n("POISSON(1,1,TRUE)"), EPS);
        assertEquals(1 - Math.exp(-1), n("EXPONDIST(1,1,TRUE)"), EPS);
        assertEquals(1 - Math.exp(-1), n("GAMMADIST(1,1,1,TRUE)"), 1e-7);
        assertEquals(1 - Math.exp(-1), n("WEIBULL(1,1,1,TRUE)"), EPS);
        // ln 1 = 0 sits at the median of the standard normal.
        assertEquals(0.5, n("LOGNORMDIST(1,0,1)"), EPS);
        assertEquals(0.5, n("BETADIST(0.5,2,2)"), 1e-7);
        // C(8,1)*C(12,3)/C(20,4) = 8*220/4845.
        assertEquals(1760.0 / 4845, n("HYPGEOMDIST(1,4,8,20)"), EPS);
        assertEquals(0.0733880347707403, n("TDIST(2,10,2)"), 1e-7);
        assertEquals(2.228138851986, n("TINV(0.05,10)"), 1e-6);
        assertEquals(0.0500435212, n("CHIDIST(3.84,1)"), 1e-7);
        assertEquals(3.841458820694, n("CHIINV(0.05,1)"), 1e-6);
        assertEquals(0.5, n("FDIST(1,1,1)"), 1e-7);
        // GAMMALN(5) = ln(4!) = ln 24; FISHER(0.5) = 0.5*ln(1.5/0.5).
        assertEquals(Math.log(24), n("GAMMALN(5)"), 1e-9);
        assertEquals(Math.log(3) / 2, n("FISHER(0.5)"), EPS);
        // 1.96 * 1/sqrt(100).
        assertEquals(1.959963984540054 / 10, n("CONFIDENCE(0.05,1,100)"), 1e-7);
        // t = 3/sqrt(2/3) with 4 degrees of freedom
        assertEquals(0.0213116411, n("TTEST({1,2,3},{4,5,6},2,2)"), 1e-7);
    }

    @Test
    public void databaseFunctions() throws Exception {
        // Builds A11:C15 with the header Name, Qty, Price and the rows a/1/10, b/2/20, a/3/30,
        // c/4/40.
        String[] names = {"Name", "a", "b", "a", "c"};
        for (int i = 0; i < 5; i++) {
            v.setText(10 + i, 0, names[i]);
            if (i > 0) {
                v.setNumber(10 + i, 1, i);
                v.setNumber(10 + i, 2, 10 * i);
            }
        }
        v.setText(10, 1, "Qty");
        v.setText(10, 2, "Price");
        // criteria: Name = a (E11:E12), Qty > 1 (F11:F12), both (E11:F12)
        v.setText(10, 4, "Name");
        v.setText(11, 4, "a");
        v.setText(10, 5, "Qty");
        v.setText(11, 5, ">1");
        // Rows named a have Qty 1 + 3 = 4; field 3 is Price, giving 10 + 30 = 40.
        assertEquals(4, n("DSUM(A11:C15,\"Qty\",E11:E12)"), 0);
        assertEquals(40, n("DSUM(A11:C15,3,E11:E12)"), 0);
        // Only a/3 meets both criteria, while Qty > 1 keeps b, a and c, so 3 names.
        assertEquals(1, n("DCOUNT(A11:C15,\"Qty\",E11:F12)"), 0);
        assertEquals(3, n("DCOUNTA(A11:C15,\"Name\",F11:F12)"), 0);
        // The average of the a prices is (10+30)/2; Qty > 1 gives prices 20, 30 and 40 for DMAX
        // and DMIN.
        assertEquals(20, n("DAVERAGE(A11:C15,\"Price\",E11:E12)"), 0);
        assertEquals(40, n("DMAX(A11:C15,\"Price\",F11:F12)"), 0);
        assertEquals(20, n("DMIN(A11:C15,\"Price\",F11:F12)"), 0);
        // Exactly one row matches, so DGET returns its Price, 30.
        assertEquals(30, n("DGET(A11:C15,\"Price\",E11:F12)"), 0);
        // Qty > 1 gives 2*3*4 = 24; the sample deviation of 2, 3 and 4 is 1, and the population
        // variance is 2/3.
        assertEquals(24, n("DPRODUCT(A11:C15,\"Qty\",F11:F12)"), 0);
        assertEquals(1, n("DSTDEV(A11:C15,\"Qty\",F11:F12)"), EPS);
        assertEquals(2.0 / 3, n("DVARP(A11:C15,\"Qty\",F11:F12)"), EPS);
    }

    @Test
    public void arrayAndMatrixFunctions() throws Exception {
        // A formula whose result is an array shows its top-left element.
        assertEquals(1, n("{1,2;3,4}"), 0);
        // 1*4 - 2*3 = -2; A1:B2 = {1,2;2,4} is singular, so 0.
        assertEquals(-2, n("MDETERM({1,2;3,4})"), EPS);
        assertEquals(0, n("MDETERM(A1:B2)"), EPS);
        // A row times a column gives 1*3 + 2*4 = 11; {1;2} times B1 = 2 gives {2;4}, which sums to
        // 6.
        assertEquals(11, n("SUM(MMULT({1,2},{3;4}))"), EPS);
        assertEquals(6, n("SUM(MMULT({1;2},B1:B1))"), EPS);
        assertEquals(0.25, n("INDEX(MINVERSE({2,0;0,4}),2,2)"), EPS);
        // Element (1,2) of the transpose is element (2,1) of the original, 3.
        assertEquals(3, n("INDEX(TRANSPOSE({1,2;3,4}),1,2)"), 0);
        assertEquals(11, n("SUMPRODUCT({1,2},{3,4})"), 0);
        // (1-4) + (4-16) = -15; the sum of squares is 1+4+4+16 = 25; the squared differences are 1
        // + 4 = 5.
        assertEquals(-15, n("SUMX2MY2(A1:A2,B1:B2)"), 0);
        assertEquals(25, n("SUMX2PY2(A1:A2,B1:B2)"), 0);
        assertEquals(5, n("SUMXMY2(A1:A2,B1:B2)"), 0);
        // The first bin counts values up to 2: 1 and 2.
        assertEquals(2, n("INDEX(FREQUENCY(A1:A5,{2,4}),1)"), 0);
        // B = 2A, so the slope is 2 and the trend at 6 is 12; GROWTH continues the doubling to 16.
        assertEquals(2, n("INDEX(LINEST(B1:B5,A1:A5),1)"), EPS);
        assertEquals(12, n("TREND(B1:B5,A1:A5,6)"), EPS);
        assertEquals(16, n("GROWTH({2,4,8},{1,2,3},4)"), 1e-9);
    }

    /** The engineering add-ins whose names are not hidden strings. */
    @Test
    public void engineeringAddInsWithNames() throws Exception {
        // 7/2 truncates to 3; the multiple of 3 nearest to 7 is 6.
        assertEquals(3, n("QUOTIENT(7,2)"), 0);
        assertEquals(6, n("MROUND(7,3)"), EPS);
        assertEquals(1, n("DELTA(1,1)"), 0);
        assertEquals(1, n("GESTEP(5,4)"), 0);
        // 5*3*1 = 15; (2+3)!/(2!*3!) = 10.
        assertEquals(15, n("FACTDOUBLE(5)"), 0);
        assertEquals(Math.sqrt(Math.PI), n("SQRTPI(1)"), EPS);
        assertEquals("TRUE", t("ISEVEN(4)"));
        assertEquals(10, n("MULTINOMIAL(2,3)"), 1e-9);
        // 1*2^1 + 1*2^2 = 6; 100*1.1*1.2 = 132.
        assertEquals(6, n("SERIESSUM(2,1,1,{1,1})"), EPS);
        assertEquals(132, n("FVSCHEDULE(100,{0.1,0.2})"), EPS);
        // .02 is 2/16, so 1.02 becomes 1.125, and DOLLARFR converts back.
        assertEquals(1.125, n("DOLLARDE(1.02,16)"), EPS);
        assertEquals(1.02, n("DOLLARFR(1.125,16)"), EPS);
        // With equal bounds, only 3 can come out, so the result is fixed.
        assertEquals(3, n("RANDBETWEEN(3,3)"), 0);
        // flows -100, 60, 60 a year (365 days) apart give the same rate as IRR
        v.setNumber(0, 3, -100);
        v.setNumber(1, 3, 60);
        v.setNumber(2, 3, 60);
        // The dates are 36526, +365 and +730, so the exponents are whole years 1 and 2 and the
        // equation matches the IRR case.
        v.setNumber(0, 4, 36526);
        v.setNumber(1, 4, 36891);
        v.setNumber(2, 4, 37256);
        assertEquals(120 / (Math.sqrt(27600) - 60) - 1, n("XIRR(D1:D3,E1:E3)"), 1e-7);
    }

    @Test
    public void errorValuesArisePropagateAndAreCaught() throws Exception {
        assertEquals("#DIV/0!", t("1/0"));
        // A cell holding an error reports type -4.
        assertEquals(-4, v.getType(ROW, COL));
        // D1:D3 are empty, so there is nothing to average.
        assertEquals("#DIV/0!", t("AVERAGE(D1:D3)"));
        assertEquals("#VALUE!", t("\"x\"+1"));
        assertEquals("#VALUE!", t("MID(\"abc\",0,1)"));
        // A multi-cell range as the whole formula gives #VALUE!.
        assertEquals("#VALUE!", t("A1:A3"));
        // Row 7 lies past the five rows of the range; the next offset points above row 1.
        assertEquals("#REF!", t("INDEX(A1:A5,7)"));
        assertEquals("#REF!", t("OFFSET(A1,-1,0)"));
        assertEquals("#NAME?", t("foo"));
        assertEquals("#NAME?", t("BAR(1)"));
        assertEquals("#NUM!", t("SQRT(-1)"));
        assertEquals("#NUM!", t("LN(0)"));
        assertEquals("#NUM!", t("LARGE(A1:A5,6)"));
        // A1:A2 and B1:B2 share no cell, so the intersection is #NULL!.
        assertEquals("#NULL!", t("SUM(A1:A2 B1:B2)"));
        // the first error met wins and flows through functions
        assertEquals("#DIV/0!", t("SUM(A1,1/0)"));
        // #N/A is met before #DIV/0!, so its type, 7, is returned.
        assertEquals(7, n("ERROR.TYPE(NA()+1/0)"), 0);
        assertEquals(4, n("ERROR.TYPE(#REF!)"), 0);
        assertEquals("e", t("IF(ISERROR(1/0),\"e\",\"ok\")"));
        // an error in a cell reaches the formulas that use it, and leaves when it is mended
        v.setFormula(0, 3, "A1/(A2-2)");
        v.setFormula(1, 3, "D1*2");
        v.setFormula(2, 3, "SUM(D1:D2)");
        assertEquals("#DIV/0!", v.getText(1, 3));
        assertEquals("#DIV/0!", v.getText(2, 3));
        v.setNumber(1, 0, 3);
        assertEquals(3, v.getNumber(2, 3), 0);
    }

    /**
     * The timeout stops the run if the circular recalculation below never returns.
     */
    @Test(timeout = 60000)
    public void recalculationAutomaticManualAndCircular() throws Exception {
        v.setFormula(0, 2, "SUM(A1:A3)*$A$1");
        v.setFormula(1, 2, "C1+A2");
        // C1 = (1+2+3)*1 = 6 and C2 = 6+2 = 8; with A1 = 2, C1 = (2+2+3)*2 = 14 and C2 = 16.
        assertEquals(6, v.getNumber(0, 2), 0);
        assertEquals(8, v.getNumber(1, 2), 0);
        v.setNumber(0, 0, 2);
        assertEquals(14, v.getNumber(0, 2), 0);
        assertEquals(16, v.getNumber(1, 2), 0);
        // manual: values wait for recalc()
        v.setAutoRecalc(false);
        v.setNumber(0, 0, 3);
        // The pause gives any background work time to run; the values still have to stay put.
        Thread.sleep(300);
        assertEquals(14, v.getNumber(0, 2), 0);
        assertEquals(16, v.getNumber(1, 2), 0);
        v.recalc();
        // With A1 = 3: (3+2+3)*3 = 24 and 24+2 = 26.
        assertEquals(24, v.getNumber(0, 2), 0);
        assertEquals(26, v.getNumber(1, 2), 0);
        v.setAutoRecalc(true);
        // D2 = 10 + E2/2 and E2 = D2/2 meet at D2 = 40/3; without iteration each pass stops
        v.setNumber(0, 3, 10);
        v.setFormula(1, 3, "D1+E2/2");
        v.setFormula(1, 4, "D2/2");
        // D2 first reads the empty E2 as 0, giving 10; entering E2 gives 5 and recomputes D2 once
        // to 10 + 2.5.
        assertEquals(12.5, v.getNumber(1, 3), 0);
        assertEquals(5, v.getNumber(1, 4), 0);
        // one pass per recalc: E2 = 12.5/2, then D2 = 10 + 6.25/2
        v.recalc();
        assertEquals(13.125, v.getNumber(1, 3), 0);
        assertEquals(6.25, v.getNumber(1, 4), 0);
        // With up to 100 passes and a stopping change of 1e-9, D = 10 + D/4 settles at 40/3, with
        // E at 20/3.
        v.setIterationMax(100);
        v.setIterationMaxChange(1e-9);
        v.setIterationEnabled(true);
        v.recalc();
        assertEquals(40.0 / 3, v.getNumber(1, 3), 1e-8);
        assertEquals(20.0 / 3, v.getNumber(1, 4), 1e-8);
        // Iteration is still on, so the new D1 resolves at once: D = 20 + D/4 = 80/3.
        v.setNumber(0, 3, 20);
        assertEquals(80.0 / 3, v.getNumber(1, 3), 1e-8);
    }

    /** Two!A1:A2 get their values after the formula and a merge; a merge racing the background scan left 0 (looped: a race). */
    @Test
    public void crossSheetFormulaEnteredBeforeItsPrecedents() throws Exception {
        // Each round uses a fresh View, so no state carries over between rounds.
        for (int i = 0; i < 500; i++) {
            View w = new View();
            w.setNumSheets(2);
            w.setSheetName(1, "Two");
            // The formula on the first sheet names cells of sheet Two that have no values yet; a
            // merge of the selection follows before they are set.
            w.setFormula(0, 3, "SUM(Two!A1:A2)");
            w.setSelection(3, 0, 3, 1);
            w.mergeCell();
            w.setNumber(1, 0, 0, 10);
            w.setNumber(1, 1, 0, 20);
            // Two!A1 = 10 and Two!A2 = 20 must both reach the sum.
            assertEquals(30, w.getNumber(0, 3), 0);
        }
    }

    @Test
    public void referencesShiftOnInsertDeleteAndMove() throws Exception {
        v.setFormula(0, 2, "SUM(A1:A3)*$A$1");
        v.setFormula(1, 2, "C1+A2");
        v.setNumSheets(2);
        // A formula on the second sheet points back at Sheet1!A2 and must shift with it.
        v.setFormula(1, 0, 0, "Sheet1!A2*2");
        // whole row 2 inserted and deleted again (shift 3)
        v.insertRange(1, 0, 1, 0, (short) 3);
        assertEquals("SUM(A1:A4)*$A$1", v.getFormula(0, 2));
        assertEquals("C1+A3", v.getFormula(2, 2));
        // The blank row now lies inside A1:A4, so C1 stays 6 and the moved C3 is 6 + 2 = 8.
        assertEquals(8, v.getNumber(2, 2), 0);
        assertEquals("Sheet1!A3*2", v.getFormula(1, 0, 0));
        v.deleteRange(1, 0, 1, 0, (short) 3);
        assertEquals("SUM(A1:A3)*$A$1", v.getFormula(0, 2));
        assertEquals("C1+A2", v.getFormula(1, 2));
        // whole column B (shift 4)
        v.insertRange(0, 1, 0, 1, (short) 4);
        // Column C moves to D, so the former C2 sits at D2 and its C1 reference becomes D1.
        assertEquals("D1+A2", v.getFormula(1, 3));
        v.deleteRange(0, 1, 0, 1, (short) 4);
        assertEquals("C1+A2", v.getFormula(1, 2));
        // one cell in column A pushed down (shift 2) and pulled back up
        v.insertRange(1, 0, 1, 0, (short) 2);
        assertEquals("SUM(A1:A4)*$A$1", v.getFormula(0, 2));
        assertEquals("C1+A3", v.getFormula(1, 2));
        v.deleteRange(1, 0, 1, 0, (short) 2);
        assertEquals("C1+A2", v.getFormula(1, 2));
        // cells A1:A2 pushed right (shift 1) and pulled back left
        v.insertRange(0, 0, 1, 0, (short) 1);
        // Rows 1 and 2 move right one column: C1 and C2 land in D, A1 becomes B1 and A2 becomes
        // B2, while A1:A3 is only partly moved and stays as written.
        assertEquals("D1+B2", v.getFormula(1, 3));
        assertEquals("SUM(A1:A3)*$B$1", v.getFormula(0, 3));
        v.deleteRange(0, 0, 1, 0, (short) 1);
        assertEquals("C1+A2", v.getFormula(1, 2));
        // C1 is set again to its original text before the move below.
        v.setFormula(0, 2, "SUM(A1:A3)*$A$1");
        assertEquals("Sheet1!A2*2", v.getFormula(1, 0, 0));
        // a moved range takes its references along
        v.moveRange(0, 0, 2, 0, 0, 4);
        assertEquals("SUM(E1:E3)*$E$1", v.getFormula(0, 2));
        assertEquals("C1+E2", v.getFormula(1, 2));
        assertEquals(8, v.getNumber(1, 2), 0);
        v.setNumber(0, 4, 2);
        assertEquals(14, v.getNumber(0, 2), 0);
        // deleting the referenced column leaves #REF!
        v.deleteRange(0, 4, 0, 4, (short) 4);
        assertEquals("SUM(#REF!)*#REF!", v.getFormula(0, 2));
        assertEquals("#REF!", v.getText(0, 2));
        assertEquals("#REF!", v.getText(1, 2));
    }

    @Test
    public void definedNamesInFormulas() throws Exception {
        v.setDefinedName("Rate", "Sheet1!$A$2");
        v.setDefinedName("Block", "Sheet1!$B$1:$B$3");
        v.setDefinedName("Two", "2");
        v.setDefinedName("Dbl", "Sheet1!$A$1*2");
        // Quad refers to Dbl, so D6 = A1*2*2 + 1 = 5, and with A1 = 2 it becomes 9.
        v.setDefinedName("Quad", "Dbl*2");
        assertEquals(5, v.getDefinedNameCount());
        v.setFormula(5, 3, "Quad+1");
        assertEquals(5, v.getNumber(5, 3), 0);
        v.setNumber(0, 0, 2);
        assertEquals(9, v.getNumber(5, 3), 0);
        // Without Dbl, Quad no longer resolves, and D6 shows #NAME? after the recalc.
        v.deleteDefinedName("Dbl");
        v.recalc();
        assertEquals("#NAME?", v.getText(5, 3));
        // Rate is A2 = 2, and Block is B1:B3 = 2+4+6 = 12.
        assertEquals(4, n("Rate*2"), 0);
        assertEquals(12, n("SUM(Block)"), 0);
        assertEquals(4, n("Two*Two"), 0);
        assertEquals(24, n("SUM(Block)*Two"), 0);
        // With B2 = 10, Block sums to 18, and F21 updates to 18*2 = 36.
        v.setNumber(1, 1, 10);
        assertEquals(36, v.getNumber(ROW, COL), 0);
        // a row inserted above moves the names' cells and the formula keeps its value
        v.insertRange(0, 0, 0, 0, (short) 3);
        assertEquals("Sheet1!$A$3", v.getDefinedName("Rate"));
        assertEquals("Sheet1!$B$2:$B$4", v.getDefinedName("Block"));
        assertEquals(36, v.getNumber(ROW + 1, COL), 0);
        // t enters a new formula at F21, where an unknown name gives #NAME?.
        assertEquals("#NAME?", t("Undefined*2"));
    }
}
