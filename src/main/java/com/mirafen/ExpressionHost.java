/*
 * Access to a held CellPainter expression, its Sheet, and expression swapping.
 */
package com.mirafen;

public interface ExpressionHost {
    
    CellPainter getExpression();
    
    Sheet getCell();
    
    CellPainter swapExpression(final CellPainter p0);
}
