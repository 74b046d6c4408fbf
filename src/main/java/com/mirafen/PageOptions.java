/*
 * Holds one sheet's page setup, which init resets to defaults and copy takes over from another
 * instance. The two break lists belong to this instance: copy clones their arrays rather than
 * sharing them, while header and footer strings are shared, which is harmless since Java strings
 * are immutable. Neither init nor copy repaints; markDirty is how a change reaches the sheet.
 */
package com.mirafen;

/**
 * A sheet's page setup: orientation, scaling, paper size and margins in inches, header and footer
 * text, print flags and the manual page breaks.
 */
public class PageOptions {
    Sheet sheet;
    /**
     * Each break list is created once, in the constructor, with this object as its owner; init and
     * copy replace only its values and count, never the list itself.
     */
    IntList rowBreaks;
    IntList colBreaks;
    String header;
    String footer;
    boolean landscape;
    boolean fitToPage;
    int fitWidth;
    int fitHeight;
    /**
     * Defaults to 100 in init; fitToPage, fitWidth and fitHeight are kept apart from it.
     */
    short scale;
    short paperSize;
    /**
     * In inches; the defaults of 8.5 by 11 are set together with paperSize 1 in init, so changing
     * one of these defaults means checking the others.
     */
    double pageWidth;
    double pageHeight;
    int pageStart;
    boolean usePageStart;
    int copies;
    short hRes;
    short vRes;
    double leftMargin;
    double rightMargin;
    double topMargin;
    double bottomMargin;
    double headerMargin;
    double footerMargin;
    boolean centerHorizontally;
    boolean centerVertically;
    boolean printGridLines;
    boolean printRowHeadings;
    boolean printColHeadings;
    boolean overThenDown;
    boolean noColor;
    boolean draft;
    boolean notesPrinted;
    boolean unlocked;

    PageOptions(Sheet sheet) {
        this.sheet = sheet;
        this.rowBreaks = new IntList(this);
        this.colBreaks = new IntList(this);
        // Sets the defaults directly, without markDirty, so building a PageOptions neither
        // repaints the sheet nor marks the workbook changed.
        this.init();
    }

    public final IntList getRowBreaks() {
        return this.rowBreaks;
    }

    public final IntList getColBreaks() {
        return this.colBreaks;
    }

    /**
     * Repaints the whole sheet; modified also marks the workbook changed.
     */
    final void markDirty(boolean modified) {
        this.sheet.markDirtyFull(false, false, modified);
    }

    /**
     * Sets the defaults of a new sheet, without telling the workbook.
     */
    final void init() {
        // A null array with count 0 is how a break list is emptied; copy keeps this convention by
        // leaving a null source array null.
        this.rowBreaks.values = null;
        this.rowBreaks.count = 0;
        this.colBreaks.values = null;
        this.colBreaks.count = 0;
        this.header = null;
        this.footer = null;
        this.landscape = false;
        this.fitToPage = false;
        this.fitWidth = 1;
        this.fitHeight = 1;
        this.scale = 100;
        this.paperSize = 1;
        this.pageWidth = 8.5;
        this.pageHeight = 11.0;
        this.pageStart = 1;
        this.usePageStart = false;
        this.copies = 1;
        this.hRes = 600;
        this.vRes = 600;
        // Margins are in inches, so the defaults of 0.75 and 1.0 are three quarters of an inch and
        // one inch.
        this.leftMargin = 0.75;
        this.rightMargin = 0.75;
        this.topMargin = 1.0;
        this.bottomMargin = 1.0;
        this.headerMargin = 0.5;
        this.footerMargin = 0.5;
        this.centerHorizontally = false;
        this.centerVertically = false;
        this.printGridLines = false;
        this.printRowHeadings = false;
        this.printColHeadings = false;
        this.overThenDown = false;
        this.noColor = false;
        this.draft = false;
        this.notesPrinted = false;
    }

    /**
     * Copies every value init sets, but leaves sheet alone, so this object stays bound to its own
     * sheet; it does not call markDirty, so the caller has to do so.
     */
    final void copy(PageOptions other) {
        // The clone means writing into one list's array cannot change the other's.
        this.rowBreaks.values = other.rowBreaks.values == null ? null : (int[])other.rowBreaks.values.clone();
        this.rowBreaks.count = other.rowBreaks.count;
        this.colBreaks.values = other.colBreaks.values == null ? null : (int[])other.colBreaks.values.clone();
        this.colBreaks.count = other.colBreaks.count;
        this.header = other.header;
        this.footer = other.footer;
        this.landscape = other.landscape;
        this.fitToPage = other.fitToPage;
        this.fitWidth = other.fitWidth;
        this.fitHeight = other.fitHeight;
        this.scale = other.scale;
        this.paperSize = other.paperSize;
        this.pageWidth = other.pageWidth;
        this.pageHeight = other.pageHeight;
        this.pageStart = other.pageStart;
        this.usePageStart = other.usePageStart;
        this.copies = other.copies;
        this.hRes = other.hRes;
        this.vRes = other.vRes;
        this.leftMargin = other.leftMargin;
        this.rightMargin = other.rightMargin;
        this.topMargin = other.topMargin;
        this.bottomMargin = other.bottomMargin;
        this.headerMargin = other.headerMargin;
        this.footerMargin = other.footerMargin;
        this.centerHorizontally = other.centerHorizontally;
        this.centerVertically = other.centerVertically;
        this.printGridLines = other.printGridLines;
        this.printRowHeadings = other.printRowHeadings;
        this.printColHeadings = other.printColHeadings;
        this.overThenDown = other.overThenDown;
        this.noColor = other.noColor;
        this.draft = other.draft;
        this.notesPrinted = other.notesPrinted;
    }
}
