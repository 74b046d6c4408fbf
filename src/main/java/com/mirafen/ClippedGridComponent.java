/*
 * A Swing component that paints a sheet node through the sheet's peer, optionally limited to a
 * clip rectangle given together with its bounds. Focus gain and loss are forwarded to the sheet's
 * owner between beginUpdate and endUpdate calls on the sheet.
 */
package com.mirafen;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

import app.control.Widget;
import app.grid.SheetComponent;

public class ClippedGridComponent extends JComponent implements FocusListener, Widget
{
    public ClippedGridComponent(SheetComponent sc)
    {
        sheet = sc;
    }

    protected transient SheetComponent sheet;
    /**
     * Null until the first setBoundsWithClip call; after that the same rectangle is reused and
     * never set back to null.
     */
    private transient Rectangle clipBounds;

    public final void focusGained(FocusEvent h)
    {
        sheet.beginUpdate();
        try
        {
            sheet.getOwner().onEvent(this);
        }
        finally
        {
            // endUpdate runs in finally so it always follows beginUpdate, even if the owner's
            // handler throws.
            sheet.endUpdate();
        }
    }

    public final void focusLost(FocusEvent i)
    {
        sheet.beginUpdate();
        try
        {
            sheet.getOwner().onDetach(this);
        }
        finally
        {
            sheet.endUpdate();
        }
    }

    public boolean isInteractive()
    {
        return false;
    }

    public final void paint(Graphics g)
    {
        if(clipBounds == null)
        {
            ((SheetAdapter)sheet.getPeer()).paintNode(g, this);
            return;
        }
        // An empty or negative-sized clip paints nothing at all.
        if(clipBounds.width > 0 && clipBounds.height > 0)
        {
            Shape originalClip = null;
            Rectangle b = getBounds();
            // clip only when the visible area covers part of the component
            if(b.intersects(clipBounds)
                    && !b.intersection(clipBounds).equals(b))
            {
                originalClip = g.getClip();
                // Translates the clip into component coordinates: bounds at 100, 50 and clip 120,
                // 50, 40 by 20 give clipRect 20, 0, 40, 20.
                g.clipRect(clipBounds.x - b.x, clipBounds.y - b.y, clipBounds.width, clipBounds.height);
            }
            ((SheetAdapter)sheet.getPeer()).paintNode(g, this);
            // Restores the clip only when this call narrowed it.
            if(originalClip != null)
                g.setClip(originalClip);
        }
    }

    /**
     * The first four values are the component bounds and the last four the clip, in the same
     * coordinates as the bounds.
     */
    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if(clipBounds == null)
            clipBounds = new Rectangle();
        clipBounds.setBounds(i1, j1, k1, l1);
        setBounds(i, j, k, l);
    }

    public void destroy()
    {
    }

    public static final long serialVersionUID = 1L;
}
