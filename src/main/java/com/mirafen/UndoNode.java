package com.mirafen;

import app.model.CellBase;

/**
 * An undo entry holding a before and an after state, linked to a parent
 * node and owned by a CellSnapshot.
 */

class UndoNode extends CellBase
{
    CellBase before;
    CellBase after;
    UndoNode parent;
   
    /**
     * Set once at construction and never changes.
     */
    private final CellSnapshot owner;

    UndoNode(CellSnapshot undoList)
    {
        owner = undoList;
    }

   
}
