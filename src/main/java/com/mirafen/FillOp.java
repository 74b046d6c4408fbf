/*
 * Calculator pass whose apply sets each evaluated format's pattern id to targetIndex and sets
 * hasFont.
 */
package com.mirafen;

class FillOp extends CellCalculator {
    int targetIndex;
    
    FillOp(final Sheet sheet, final CellRange2 range, final int targetIndex) {
        super(sheet, range);
        this.targetIndex = targetIndex;
    }
    
    final void apply(final CellFormat3 cellFormat3) {
        cellFormat3.setPatternIdValue(this.targetIndex);
        cellFormat3.hasFont = true;
    }
}
