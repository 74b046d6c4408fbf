/*
 * Computes the on-screen handle region of a graphics object: the region starts empty, is filled
 * from the object's overlay in a sheet view, then shifted to the overlay's position. Entries can
 * chain through the next link.
 */
package com.mirafen;

import app.draw.Region;
import app.model.CellBase;

/**
 * Object bounds
 */
class ObjectBounds2 extends CellBase
{
    GRObject target;
    ObjectBounds2 next;
    
    ObjectBounds2(GRObject target)
    {
        this.target = target;
    }
    
    ObjectBounds2 copyShell()
    {
        return new ObjectBounds2(target);
    }

    void fillBounds(SheetView view, Region region)
    {
        // Cleared first so every early return leaves an empty region.
        region.setRect(0,0,0,0);
        if (view == null)
        {
            return;
        }
        ObjectView obj = view.getLayout().findOverlayFor(target);
        if (obj == null || view.getOwner() == null)
        {
            return;
        }
        target.addHandleRegion(
            (CellEditHandler)view.getOwner(), 
            region, 
            obj.getWidth(), 
            obj.getHeight());
        region.offset(obj.bounds.left, obj.bounds.top);
        region.isEqual(obj.clipBounds);
    }
}
