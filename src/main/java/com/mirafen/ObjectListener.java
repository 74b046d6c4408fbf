package com.mirafen;

import app.model.CellBase;

/**
 * Listener interface for objects.
 */
public interface ObjectListener
{
    void onEvent(ExpressionHost host, CellPainter exp);

    void onBoundsChanged(CellBase bounds);
}
