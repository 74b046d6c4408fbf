/*
 * Plain holder of a scale, a font size, formula text and four presence flags, tied to a fixed
 * CellStyleSource owner.
 */
package com.mirafen;

class CellAttributes {
    double scale;

    boolean hasFont;

    boolean hasBorder;

    boolean hasAlign;

    boolean hasNumberFormat;

    int fontSize;

    String formula;

    private final CellStyleSource owner;

    CellAttributes(CellStyleSource owner) {
        this.owner = owner;
    }

}// CellAttributes
