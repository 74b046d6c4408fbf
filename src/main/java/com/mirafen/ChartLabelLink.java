/*
 * Holds an expression host, a cell painter and a next link of the same type, bound to a snapshot
 * fixed at construction.
 */
package com.mirafen;

import app.model.CellBase;

class ChartLabelLink extends CellBase
{
    ExpressionHost pattern;
    CellPainter label;
    ChartLabelLink link;
    private final CellSnapshot context;
    
    ChartLabelLink(final CellSnapshot context) {
        this.context = context;
    }
}
