/*
 * Two callbacks: one takes an expression host and painter, one takes bounds.
 */
package com.mirafen;

import app.model.CellBase;

/**
 * Listener interface for objects.
 */
public interface ShiftContext
{
    void onEvent(ExpressionHost host, CellPainter exp);

    void onBoundsChanged(CellBase bounds);
}
