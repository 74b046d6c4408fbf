package com.mirafen;

import com.mirafen.Model.CellBase;

/**
 * Listener interface for objects.
 */
public interface ObjectListener
{
    void onEvent(ExpressionHost host, CellPainter exp);

    void onBoundsChanged(CellBase bounds);
}
