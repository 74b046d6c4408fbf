/*
 * Node that pairs a CellPainter expression with a text string. evaluate builds a new record and
 * fills it through copy, which copies the expression using the context as a CellRange and shares
 * the text reference. compareTo only tests equality and never orders. getCell always returns null,
 * so callers get no Sheet from this host.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.ContextAware;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

public class ExpressionRecord extends StatefulNode implements ExpressionHost, ContextAware
{
    public CellPainter expression;
    String text;
    
    public final CellBase evaluate(final DateTimeVariant copyContext) {
        final ExpressionRecord result = new ExpressionRecord();
        result.copy(this, copyContext);
        return result;
    }
    
    /**
     * Returns 0 only when the two expressions are both null or equal and the two texts are both
     * null or equal; any difference gives 1, never a negative value.
     */
    public final int compareTo(final CellBase constants) {
        final ExpressionRecord other = (ExpressionRecord)constants;
        int n = 0;
        if (this.expression != null && other.expression != null) {
            if (!this.expression.equals(other.expression)) {
                n = 1;
            }
        }
        else if (this.expression != null || other.expression != null) {
            n = 1;
        }
        if (this.text != null && other.text != null) {
            if (!this.text.equals(other.text)) {
                n = 1;
            }
        }
        else if (this.text != null || other.text != null) {
            n = 1;
        }
        return n;
    }
    
    public final void copy(final CellBase constants, final DateTimeVariant copyContext) {
        final ExpressionRecord source = (ExpressionRecord)constants;
        final CellRange range = (CellRange)copyContext;
        final CellPainter sourceExpression = source.expression;
        // A null expression stays null; otherwise the context is cast to CellRange, so any other
        // context type throws ClassCastException.
        this.expression = ((sourceExpression == null) ? null : sourceExpression.copy((CellRange)copyContext));
        this.text = source.text;
    }
    
    public final CellPainter getExpression() {
        return this.expression;
    }
    
    /**
     * Returns null when no expression is held; otherwise the string form of the object findObject
     * returns, with n, n2 and n3 passed through unchanged.
     */
    final String formatExpression(final Workbook workbook, final int n, final int n2, final int n3) {
        final CellPainter current = this.expression;
        if (current != null) {
            final SheetOperations evaluator = workbook.getOps();
            return evaluator.findObject(current, workbook, null, n, n2, n3).toString();
        }
        return null;
    }
    
    public final Sheet getCell() {
        return null;
    }
    
    public final CellPainter swapExpression(final CellPainter expression) {
        final CellPainter expression2 = this.expression;
        // Returns the previous expression, which may be null.
        this.expression = expression;
        return expression2;
    }
}
