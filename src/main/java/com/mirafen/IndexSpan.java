/*
 * Holds a start and an end integer as a CellBase value.
 */
package com.mirafen;

import app.model.CellBase;

class IndexSpan extends CellBase
{

    IndexSpan(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    int start;
    int end;
}
