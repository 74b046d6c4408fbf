/*
 * Integer rectangle kept as a corner plus a size in public fields, with helpers that change the
 * receiver in place; the right and bottom edges are exclusive, so a point at x + width lies
 * outside.
 */
package app.draw;

import app.model.CellBase;

public class Box extends CellBase
{

    public Box()
    {
        setBounds(0, 0, 0, 0);
    }

    public Box(int i, int j, int k, int l)
    {
        setBounds(i, j, k, l);
    }

    /**
     * Grows this box to the smallest box holding both; e.g. (0,0,10,10) with (5,5,10,10) gives
     * (0,0,15,15). A zero-size box still pulls the union out to its corner.
     */
    public final void unionWith(Box box)
    {
        int i = Math.min(x, box.x);
        int j = Math.max(x + width, box.x + box.width);
        int k = Math.min(y, box.y);
        int l = Math.max(y + height, box.y + box.height);
        x = i;
        y = k;
        width = j - i;
        height = l - k;
    }

    public final boolean containsPoint(int i, int j)
    {
        return i >= x && i - x < width && j >= y && j - y < height;
    }

    public final void copyFrom(Box box)
    {
        x = box.x;
        y = box.y;
        width = box.width;
        height = box.height;
    }

    public final boolean equalsBox(Box box)
    {
        return x == box.x && y == box.y && width == box.width && height == box.height;
    }

    /**
     * Grows by i on each side horizontally and by j vertically, so width gains 2*i; negative
     * values shrink it.
     */
    public final void inflate(int i, int j)
    {
        x -= i;
        y -= j;
        width += i * 2;
        height += j * 2;
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge, such as (0,0,10,10) and
     * (10,0,5,5), do not intersect.
     */
    public final boolean intersects(int i, int j, int k, int l)
    {
        return i + k > x && j + l > y && i < x + width && j < y + height;
    }

    public final boolean intersectsBox(Box box)
    {
        return intersects(box.x, box.y, box.width, box.height);
    }

    public final void setBounds(int i, int j, int k, int l)
    {
        x = i;
        y = j;
        width = k;
        height = l;
    }

    public final void setPosition(int i, int j)
    {
        x = i;
        y = j;
    }

    public final void setSize(int i, int j)
    {
        width = i;
        height = j;
    }

    public final String toString()
    {
        return (new StringBuffer()).append(getClass().getName()).append("[x=").append(x).append(",y=").append(y).append(",width=").append(width).append(",height=").append(height).append("]").toString();
    }

    public final void offset(int i, int j)
    {
        x += i;
        y += j;
    }

    public int x;
    public int y;
    public int width;
    public int height;
}
