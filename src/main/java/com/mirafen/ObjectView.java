package com.mirafen;

import app.control.ButtonControl;
import app.control.ContainerControl;
import app.control.ListControl;
import app.control.ToggleControl;
import app.control.Widget;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import java.awt.Rectangle;

/**
 * Glue that stores rendering bounds of an GRObject.
 */
class ObjectView
{
    /*
     * The GRObject.
     */
    GRObject object;

    /*
     * My painter.
     */
    GridPainter owner;

    /*
     * The component if active.
     */
    Widget component;

    /*
     * The internal bounds of the object.
     */
    Rect bounds;

    /*
     * The last intersect area between the object
     * and the view clipping area.
     */
    Rect lastBounds;

    /*
     * The interseciton region in widget terms 
     * between the object and the view clipping area.
     */
    Rect clipBounds;

    /*
     * A point used to measure lines from object origin.
     */
    Point2 region;

    /*
     * Prev on the painter list if any.
     */
    ObjectView prevView;

    /*
     * Next on the painter list if any.
     */
    ObjectView nextView;

    /**
     * The constructor.
     */
    ObjectView(GridPainter owner, GRObject object,
        int left, int top, int right, int bottom)
    {
        this.object = object;
        bounds =
            new Rect(left, top, right, bottom);
        clipBounds = new Rect();
        region = new Point2();
        lastBounds = new Rect();
        this.owner = owner;
     
        if (isOnScreen())
        {
            // The widget exists only while the host is showing. It must be set before
            // updateBounds, which returns false when widget presence and screen state differ.
            component = object.getWidget(owner.getFormatter());
        	owner.host.setItem(component, true);
        	updateBounds(left, top, right, bottom);
            object.addView(this);
        }
    }

    /**
     * Release the handle object.
     */
    final void release()
    {
        if (component != null)
        {
            // Type-specific teardown runs on the widget before it is removed.
            switch (object.getType())
            {
            case 5:
                ((ContainerControl)component).activate();
                break;
            case 7:
                ((ButtonControl)component).detach();
                break;
            case 101:
                ((ListControl)component).clearItems();
                break;
            case 102:
            	((ToggleControl)component).activate();
                break;
            }
            owner.host.setPeerItem(component, true);
            object.removeView(this);
            // With the widget cleared, a second release does nothing.
            component = null;
        }
    }

    /**
     * Copy the bounds into data and compare them with
     * the clip bounds.
     * @return the result of the comparison, false for
     * object types that are not checked.
     */
    final boolean isDirtyIn(Rect data)
    {
    	switch (object.getType())
    	{
    	case	2:
            // quick check first
    		if (object.getBrush().isNone())
    		{
    			return false;
    		}
    	case	5:
    	case	7:
    	case	101:
    	case	102:
    		break;
    	default:
    		return false;
    	}
        
    	// data is overwritten with the unwidened bounds before the comparison.
    	data.copy(bounds);
        return data.compareTo(clipBounds);
    }

    /**
     * The pixel height of the object.
     * @return the pixel height of the object.
     */
    final int getHeight()
    {
        return bounds.getHeight();//cy
    }

    /**
     * The pixel width of the object.
     * @return the pixel width of the object.
     */
    final int getWidth()
    {
        return bounds.getWidth();//cx
    }

    private Rect brushRect;

    /**
     * Update the internal bounds, and also builds
     * a target rect in widget terms based on the 
     * internal bounds after clipping to the view 
     * bounds.
     * @param left left coordinate.
     * @param top top coordinate.
     * @param right right coordinate.
     * @param bottom bottom coordinate.
     * @return false if the bounds were not applied.
     */
    final boolean updateBounds(int left, int top, int right, int bottom)
    {
        // A rejected call leaves the stored bounds unchanged.
        if (object.isFlagged())
        {
            return false;
        }
        
        if ((component != null) != isOnScreen())
        {
            return false;
        }

        // The field keeps the rect as given, while the widget gets the rect widened below.
        bounds.setBounds(left, top, right, bottom);
        
        if (component != null)
        {
            // do any object specific adjustments to area
            // to handle brush strokes coords going off the
            // edges.
            switch (object.getType())
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                    if (brushRect == null)
                    {
                        brushRect = new Rect();
                    }
                    brushRect.setBounds(left, top, right, bottom);
                    // When there is no painter canvas, a renderer is borrowed from the host and
                    // handed back right after use.
                    TextRenderer g_ = owner.canvas != null ? 
                    	owner.canvas : 
                    	owner.host.getPeerGraphics();
                    object.computeBounds(g_, brushRect);
                    if (owner.canvas == null)
                    {
                    	owner.host.release(g_);
                    }
                    // For example, margins of 2 turn left 10 and right 50 into 8 and 52.
                    left -= brushRect.left;
                    top -= brushRect.top;
                    right += brushRect.right;
                    bottom += brushRect.bottom;
                    break;
                case 101:
                    // Height follows the widget's preferred size plus 1, and the painter is told
                    // only when the bottom moves.
                    bottom = top + 
                        component.getPreferredSize().height + 1;
                    if (this.bounds.bottom != bottom)
                    {
                        this.bounds.bottom = bottom;
                        owner.setObjectBounds(
                            object.m_pos, 
                            left, 
                            top,
                            right, 
                            bottom);
                    }
                   break;
            }
            
            // apply clipping to intersection of operative area
            // with clip rect.
            int clipLeft = owner.colAxis.startPos + 1;
            int clipTop = owner.rowAxis.startPos + 1;
            int clipRight = owner.colAxis.tailEnd + 1;
            int clipBottom = owner.rowAxis.tailEnd + 1;

            if (clipRight > owner.colAxis.wrapLimit)
            {
                clipRight = owner.colAxis.wrapLimit;
            }
            if (clipBottom > owner.rowAxis.wrapLimit)
            {
                clipBottom = owner.rowAxis.wrapLimit;
            }
            
            if (left > clipLeft)
            {
                clipLeft = left;
            }
            if (right < clipRight)
            {
                clipRight = right;
            }
            if (top > clipTop)
            {
                clipTop = top;
            }
            if (bottom < clipBottom)
            {
                clipBottom = bottom;
            }
            
            final int width = right - left;
            final int height = bottom - top;
            
            // This local shadows the bounds field and holds the widget's current bounds.
            Rectangle bounds = component.getBounds();          
            if (
                bounds.x != left ||
                bounds.y != top ||
                bounds.width != width ||
                bounds.height != height ||
                
                lastBounds.left != clipLeft || 
                lastBounds.top != clipTop || 
                lastBounds.right != clipRight || 
                lastBounds.bottom != clipBottom)
            {
                lastBounds.setBounds(
                	clipLeft, 
                    clipTop, 
                    clipRight, 
                    clipBottom);
                
                // resize only when the bounds or the clip changed
                component.setBoundsWithClip(
                    left,
                    top, 
                    width, 
                    height, 
                    clipLeft,
                    clipTop, 
                    clipRight - clipLeft, 
                    clipBottom - clipTop);            
            }
        }
  
        return true;
    }

    /**
     * Set the scroll position of a container object.
     * @param value the scroll position to set.
     */
    final void setScrollPosition(int value)
    {
        try
        {
            // Only type 5 objects with a widget can scroll, and exceptions thrown by the widget
            // are swallowed.
            if (object == null || object.getType() != 
                5 || component == null)
            {
                return;
            }
            
            ((ContainerControl)component).setIndex(value);
        }
        catch (Exception ex)
        {
           // ignore
        }
    }

    /**
     * Does nothing.
     * @param visibleFlag toggle state.
     */
    final void setVisibleFlag(boolean visibleFlag)
    {
    }

    private final boolean isOnScreen()
    {
        // Being on screen requires a host that is showing.
        return (owner.host != null) && 
               owner.host.isShowing();
    }
    
}
