/*
 * Integer rectangle held as four edges, with right and bottom exclusive in point tests; its
 * helpers convert from a Box, test containment and clip this rectangle in place.
 */
package app.draw;

import app.model.CellBase;

public class Rect extends CellBase
{

    public Rect()
    {
    }

    public Rect(int i, int j, int k, int l)
    {
        left = i;
        top = j;
        right = k;
        bottom = l;
    }

    public final boolean hasPoint(int i, int j)
    {
        return i >= left && i < right && j >= top && j < bottom;
    }

    public final boolean containsBox(int i, int j, int k, int l)
    {
        return i >= left && k <= right && j >= top && l <= bottom;
    }

    public final boolean containsRect(Rect rect)
    {
        return rect.left >= left && rect.right <= right && rect.top >= top && rect.bottom <= bottom;
    }

    public final void copy(Rect rect)
    {
        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
    }

    public final int getHeight()
    {
        return bottom - top;
    }

    public final int getWidth()
    {
        return right - left;
    }

    public final void inflate(int i, int j)
    {
        left -= i;
        right += i;
        top -= j;
        bottom += j;
    }

    /**
     * Clips this rectangle and returns whether anything is left. Crossed edges are collapsed, so
     * the result is empty rather than inverted: (0,0,10,10) clipped to (5,5,20,20) gives
     * (5,5,10,10) and true, while clipping to (20,20,30,30) gives (10,10,10,10) and false.
     */
    public final boolean intersect(int i, int j, int k, int l)
    {
        if(i > left)
            left = i;
        if(k < right)
            right = k;
        if(j > top)
            top = j;
        if(l < bottom)
            bottom = l;
        if(left > right)
            left = right;
        if(top > bottom)
            top = bottom;
        return left < right && top < bottom;
    }

    /**
     * Clips this rectangle to rect in place and returns the intersect result.
     */
    public final boolean compareTo(Rect rect)
    {
        return intersect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Sets this rectangle to the overlap of rect and rect1; if rect1 is this same object, copy
     * overwrites it before it is read.
     */
    public final boolean intersectInto(Rect rect, Rect rect1)
    {
        copy(rect);
        return intersect(rect1.left, rect1.top, rect1.right, rect1.bottom);
    }

    /**
     * True for empty or inverted rectangles, such as one whose left equals its right.
     */
    public final boolean isVolatile()
    {
        return left >= right || top >= bottom;
    }

    public final void offset(int i, int j)
    {
        left += i;
        right += i;
        top += j;
        bottom += j;
    }

    public final boolean contains(int i, int j)
    {
        return i >= left && i < right && j >= top && j < bottom;
    }

    public final void setBounds(int i, int j, int k, int l)
    {
        left = i;
        top = j;
        right = k;
        bottom = l;
    }

    /**
     * Turns width and height into exclusive far edges: Box (2,3,4,5) becomes left 2, top 3, right
     * 6, bottom 8.
     */
    public final void setFromBox(Box box)
    {
        left = box.x;
        right = left + box.width;
        top = box.y;
        bottom = top + box.height;
    }

    public final String toString()
    {
        return (new StringBuffer(" m_nX:")).append(left).append("m_nDX:").append(right).append("m_nY:").append(top).append("m_nDY:").append(bottom).toString();
    }

    public int left;
    public int top;
    public int right;
    public int bottom;
}
