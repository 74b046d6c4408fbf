/*
 * Holds a workbook name: its text, flags, an index, a kind byte and an optional formula held as a
 * CellPainter. Names matching a BUILTIN_NAMES entry are stored as one character holding that
 * entry's position, and getName turns them back into text. evaluate and copy clone a name for a
 * CellRange, copying the formula through that range. Formula text is parsed, printed and resolved
 * to cell ranges through the workbook's getOps() object.
 */
package com.mirafen;

import app.model.BaseSpec;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.DateContext;
import app.model.DateTimeVariant;
import app.model.StatefulNode;
import app.model.TextBuffer;

public class DefinedName extends StatefulNode implements ExpressionHost, ContextAware
{

    DefinedName(Workbook book)
    {
        workbook = book;
    }

    /**
     * Clones this name for the CellRange passed as variant, binding the clone to the range's
     * startSheet when isSheetUnused() holds and to this name's workbook otherwise.
     */
    public final CellBase evaluate(DateTimeVariant variant)
    {
        CellRange cellrange = (CellRange)variant;
        DefinedName copied = new DefinedName(cellrange.isSheetUnused() ? cellrange.startSheet : workbook);
        copied.copy(this, variant);
        return copied;
    }

    /**
     * Gives only 0 for an equal name and 1 otherwise, so it tests equality, not order; the name is
     * compared case-insensitively, and formulas are compared only when both are present; marked
     * and workbook take no part.
     */
    public final int compareTo(CellBase cellbase)
    {
        DefinedName other = (DefinedName)cellbase;
        int i = hidden != other.hidden || readOnly != other.readOnly || system != other.system || local != other.local || compiled != other.compiled || builtin != other.builtin || publish != other.publish || index != other.index || kind != other.kind || (formula == null ? 1 : 0) != (other.formula == null ? 1 : 0) || !name.equalsIgnoreCase(other.name) ? 1 : 0;
        if(i == 0 && formula != null && !formula.equals(other.formula))
            i = 1;
        return i;
    }

    /**
     * Takes every flag, index, kind and the name from other, but not marked or workbook; the
     * formula is copied through the CellRange and stays null when other has none.
     */
    public final void copy(CellBase cellbase, DateTimeVariant variant)
    {
        DefinedName other = (DefinedName)cellbase;
        CellRange cellrange = (CellRange)variant;
        hidden = other.hidden;
        readOnly = other.readOnly;
        system = other.system;
        local = other.local;
        compiled = other.compiled;
        builtin = other.builtin;
        index = other.index;
        kind = other.kind;
        publish = other.publish;
        formula = other.formula != null ? other.formula.copy(cellrange) : null;
        String s = other.name;
        name = null;
        int i = 2;
        // condition is always false, so the name is copied unchanged
        while(null != null && !builtin)
        {
            char chars[] = other.name.toCharArray();
            int j;
            for(j = chars.length; j > 0 && Character.isDigit(chars[j - 1]); j--) { }
            if(j > 0 && chars[j - 1] == '_')
                j--;
            else
                other.name.length();
            s = (new StringBuffer()).append((Object)chars).append("_").append(i++).toString();
        }

        name = s;
    }

    /**
     * Compares the readable form, so "print_area" matches the built-in Print_Area.
     */
    final boolean nameEquals(String s)
    {
        return getName().equalsIgnoreCase(s);
    }

    /**
     * The list is cleared first and again when the result carries no sheet, so a name with no
     * formula, or one that resolves to no sheet, yields an empty list.
     */
    final void evaluateInto(Sheet worksheet, RangeList rangelist)
    {
        rangelist.clear();
        if(formula != null)
        {
            worksheet.book.getOps().createObject(formula, worksheet, 0, 0, false).containsCell(rangelist);
            if(rangelist.sheet == null)
                rangelist.clear();
        }
    }

    public final Workbook getWorkbook()
    {
        return workbook;
    }

    static final String getBuiltinName(int i)
    {
        return BUILTIN_NAMES[i];
    }

    public final CellPainter getExpression()
    {
        return formula;
    }

    public final String formulaText(Workbook book, int i, int j, int k)
    {
        return formula == null ? "" : book.getOps().findObject(formula, book, null, i, j, k).toString();
    }

    /**
     * A built-in name's single character is a BUILTIN_NAMES position: code 6 gives Print_Area, and
     * a code of 13 or more gives UnsupportedBuiltinName.
     */
    public final String getName()
    {
        return !builtin ? name : ((int)name.charAt(0) >= BUILTIN_NAMES.length ? "UnsupportedBuiltinName" : BUILTIN_NAMES[name.charAt(0)]);
    }

    public final Sheet getCell()
    {
        return null;
    }

    public final boolean isMarked()
    {
        return marked;
    }

    /**
     * Rejects any text the CellReferenceParser accepts as a reference; otherwise the first
     * character must be a letter, '_' or '\\' and each later one a letter, digit, '_', '.', '\\'
     * or '?', so "2x" fails. The buffer from context is released on every path.
     */
    static final boolean isValidName(DateContext context, String s)
    {
        boolean flag = true;
        BaseSpec spec = context.obtainStringBuffer(s);
        CellReferenceParser parser = new CellReferenceParser();
        if(parser.parseReference(spec, new GridPoint()))
        {
            flag = false;
        } else
        {
            char c = spec.charAt(0);
            if(!Character.isLetter(c) && c != '_' && c != '\\')
            {
                flag = false;
            } else
            {
                for(int i = 1; i < s.length(); i++)
                    if(!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_' && s.charAt(i) != '.' && s.charAt(i) != '\\' && s.charAt(i) != '?')
                        flag = false;

            }
        }
        context.release(spec);
        return flag;
    }

    public final void setMarked(boolean flag)
    {
        marked = flag;
    }

    /**
     * If insertNamedObject throws CellException, the assignment never runs and the old formula
     * stays.
     */
    public final void setFormula(Workbook book, int i, int j, String s, int k)
        throws com.mirafen.CellException
    {
        formula = book.getOps().insertNamedObject(s, book, null, i, j, 1, k);
    }

    /**
     * Matching is case-insensitive, so "auto_open" is stored as the built-in at position 1; other
     * text is stored as given.
     */
    public final void setName(String s)
    {
        builtin = false;
        // built-in names are stored as a single character holding their index
        for(char c = '\0'; c < BUILTIN_NAMES.length; c++)
            if(s.equalsIgnoreCase(BUILTIN_NAMES[c]))
            {
                s = new String(new char[] {
                    c
                });
                builtin = true;
                break;
            }

        name = s;
    }

    /**
     * Returns the replaced formula, null included, so a caller can put it back.
     */
    public final CellPainter swapExpression(CellPainter cellpainter)
    {
        CellPainter previous = formula;
        formula = cellpainter;
        return previous;
    }

    Workbook workbook;
    boolean hidden;
    boolean readOnly;
    boolean system;
    boolean local;
    boolean compiled;
    /**
     * When true, name holds one character indexing BUILTIN_NAMES rather than the text.
     */
    boolean builtin;
    boolean marked;
    boolean publish;
    int index;
    byte kind;
    String name;
    public CellPainter formula;
    /**
     * A name's position here is the code setName stores and getName reads back.
     */
    private static final String BUILTIN_NAMES[] = {
        "Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", 
        "Auto_Activate", "Auto_Deactivate", "Sheet_Title"
    };

}
