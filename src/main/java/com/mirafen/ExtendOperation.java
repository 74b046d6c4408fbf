package com.mirafen;

/**
 * Clears, in formats copied into inserted rows or columns, the borders that run across the insert
 * direction, so a copied neighbour's edge lines are not repeated; the borders along it extend.
 */
class ExtendOperation extends CellCalculator {
    boolean rows;

    ExtendOperation(final Sheet sheet, final CellRange2 range, final boolean rows) {
        super(sheet, range);
        this.rows = rows;
    }

    final void apply(final CellFormat3 cellFormat3) {
        // attributes hold the top border in leftStyle, bottom in rightStyle, left in topStyle and
        // right in bottomStyle
        if (this.rows) {
            cellFormat3.attributes.leftStyle = 0;
            cellFormat3.attributes.rightStyle = 0;
        }
        else {
            cellFormat3.attributes.topStyle = 0;
            cellFormat3.attributes.bottomStyle = 0;
        }
    }
}
