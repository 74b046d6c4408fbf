/*
 * An offset with a value, a type and a unit, owned by a ChartElement. Its setters tell the owner
 * of a style change only when a field really changes, while copy and setTypeAndValue stay silent.
 * resolveOffset and layoutRect turn the value into pixels along the axis the writer marks
 * horizontal.
 */
package chart;

import app.draw.TextRenderer;
import app.model.CellBase;

public class ChartOffset extends CellBase
{

    ChartOffset(ChartElement appcontext)
    {
        owner = appcontext;
    }

    /**
     * Copies value, type and unit but keeps its own owner, and sends no notification.
     */
    public final void copy(ChartOffset chartoffset)
    {
        value = chartoffset.value;
        type = chartoffset.type;
        unit = chartoffset.unit;
    }

    public final short getUnit()
    {
        return unit;
    }

    public final int getValue()
    {
        return value;
    }

    /**
     * Types 0 and 1 contribute nothing, type 3 half the value and other types all of it, before
     * pixel conversion; type 3 with value 7 converts 3.
     */
    final int resolveOffset(TextRenderer textrenderer, CellWriterBase cellwriterbase)
    {
        int j;
        switch(type)
        {
        case 0:
        case 1:
            return 0;

        case 3:
            j = value / 2;
            break;

        default:
            j = value;
            break;
        }
        if(cellwriterbase.horizontal)
        {
            return textrenderer.toPixelsX(j);
        } else
        {
            return textrenderer.toPixelsY(j);
        }
    }

    public final short getType()
    {
        return type;
    }

    /**
     * Also sets unit 3, and unlike the setters it does not notify the owner.
     */
    final void setTypeAndValue(short newType, int i)
    {
        type = newType;
        value = i;
        unit = (short)3;
    }

    private final void notifyOwner()
    {
        owner.notifyStyleChanged();
    }

    final boolean isActive()
    {
        return type != 0 && value != 0;
    }

    /**
     * Starts from a zero-size span at the writer's bounds edge on one axis and at i on the other,
     * then widens it by the offset in pixels: types 1 and 2 extend opposite sides, swapped when
     * flipped, and type 3 splits it evenly. Other types keep the zero span. An offset of 10 pixels
     * with type 3, horizontal, gives x1 - 5 to x1 + 5.
     */
    final void layoutRect(TextRenderer textrenderer, CellWriterBase cellwriterbase, Rect rect, int i)
    {
        boolean horizontal = cellwriterbase.horizontal;
        boolean flipped = cellwriterbase.flipped;
        int j = horizontal ? cellwriterbase.bounds.x1 : i;
        int k = j;
        int l = horizontal ? i : cellwriterbase.bounds.y1;
        int i1 = l;
        int offset = horizontal ? textrenderer.toPixelsX(value) : textrenderer.toPixelsY(value);
        switch(type)
        {
        case 1:
            if(horizontal)
            {
                j -= flipped ? offset : 0;
                k += flipped ? 0 : offset;
            } else
            {
                l -= flipped ? 0 : offset;
                i1 += flipped ? offset : 0;
            }
            break;

        case 2:
            if(horizontal)
            {
                j -= flipped ? 0 : offset;
                k += flipped ? offset : 0;
            } else
            {
                l -= flipped ? offset : 0;
                i1 += flipped ? 0 : offset;
            }
            break;

        case 3:
            if(horizontal)
            {
                j -= offset / 2;
                k += offset / 2;
            } else
            {
                l -= offset / 2;
                i1 += offset / 2;
            }
            break;
        }
        rect.setCoords(j, l, k, i1);
    }

    /**
     * Each setter notifies the owner only when its field actually changes.
     */
    public final void setUnit(short newUnit)
    {
        if(unit != newUnit)
        {
            unit = newUnit;
            notifyOwner();
        }
    }

    public final void setValue(int i)
    {
        if(value != i)
        {
            value = i;
            notifyOwner();
        }
    }

    public final void setType(short newType)
    {
        if(type != newType)
        {
            type = newType;
            notifyOwner();
        }
    }

    ChartElement owner;
    int value;
    short type;
    short unit;
}
