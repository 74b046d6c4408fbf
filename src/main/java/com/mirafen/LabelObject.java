/*
 * A drawing object that holds a label text with horizontal and vertical alignment, wrap and
 * auto-size options, and reports type 7. read and writeHeader handle the same record layout of
 * length, padding and option fields followed by the text. The text is shown either as a
 * ButtonControl for each view or drawn directly by renderFill, and changes to it go through
 * setText under the object's lock.
 */
package com.mirafen;

import java.io.IOException;

import app.control.ButtonControl;
import app.control.Widget;
import app.draw.Rect;
import app.grid.GridView;
import app.model.DateTimeVariant;

public class LabelObject extends BrushPenRecord
{
    public LabelObject(Sheet a)
    {
        super(a);
        // Both alignments start at 2.
        horizontalAlign = 2;
        verticalAlign = 2;
    }

    final void attachView(ObjectView zd)
    {
        ((CellEditHandler)zd.owner.host.getOwner()).notifyAdded(this);
    }

    final GRObject duplicate(Sheet sho, DateTimeVariant x2)
        throws CellException
    {
        LabelObject f2 = new LabelObject(sho);
        f2.copy(this, x2);
        return f2;
    }

    final void copy(GRObject a, DateTimeVariant x)
        throws CellException
    {
        super.copy(a, x);
        // The source must be a LabelObject; the text goes through setText so that registerObject
        // runs.
        LabelObject f2 = (LabelObject)a;
        setText(f2.labelText);
        horizontalAlign = f2.horizontalAlign;
        verticalAlign = f2.verticalAlign;
        wrapText = f2.wrapText;
        autoSize = f2.autoSize;
    }

    final Widget getWidget(GridView a)
    {
        ButtonControl jlabel = a.newSelection();
        jlabel.setLabel(labelText);
        return jlabel;
    }

    final void renderFill(GridPainter painter, ObjectView zd, int i, int j, Rect r)
    {
        painter.getFormatter().drawText(painter.canvas, i, j, labelText);
    }

    public final String getText()
    {
        return labelText;
    }

    public final short getType()
    {
        return 7;
    }

    protected final int read(BiffSheetReader s)
        throws IOException
    {
        // In this case nothing is read and 0 is returned.
        if(isExcel97(s) && s.inObjectRecord)
            return 0;
        // The count returned by the base read is skipped after the fixed fields and is also this
        // method's result.
        int i = super.read(s);
        int j = s.readUShort();
        s.skip(2);
        int k = s.readUShort();
        s.readUShort();
        s.skip(2);
        int l = s.readUShort();
        s.readUShort();
        s.skip(12);
        s.skip(i);
        // The text and its k padding bytes are present only when k is positive; otherwise
        // labelText keeps its prior value.
        if(k > 0)
        {
            labelText = s.readString(j);
            s.skip(k);
        }
        // option word: alignment bits plus wrap and auto-size flags
        horizontalAlign = (short)(l >> 1 & 7);
        verticalAlign = (short)(l >> 4 & 7);
        wrapText = (l & 0x80) != 0;
        autoSize = (l & 0x200) != 0;
        return i;
    }

    public final void setText(String s)
    {
        acquireLock();
        try
        {
            labelText = s;
            registerObject();
        }
        finally
        {
            releaseLock();
        }
    }

    protected final void setText()
    {
        acquireLock();
        try
        {
            // Every view's component is cast to ButtonControl, as created by getWidget.
            for(ObjectView zd = posList; zd != null; zd = zd.nextView)
            {
                ButtonControl jl = (ButtonControl)zd.component;
                jl.setLabel(labelText);
            }

        }
        finally
        {
            releaseLock();
        }
    }

    protected final boolean writeHeader(DataWriter u)
        throws IOException
    {
        if(isVts(u) && super.writeHeader(u))
        {
            // The text length is nonzero only when there is a text; otherwise no text follows the
            // header.
            short word0 = (short)(labelText != null ? labelText.length() : 0);
            // Each alignment is meant to fit three bits; read masks with 7, so only values 0 to 7
            // come back unchanged.
            short word1 = (short)(horizontalAlign << 1 | verticalAlign << 4);
            if(wrapText)
                word1 |= 0x80;
            if(autoSize)
                word1 |= 0x200;
            u.writeShort(word0);
            u.writeShort((short)0);
            // 16 padding bytes when there is text, otherwise 0; read takes this field as its k.
            short word2 = (short)(2 * (word0 == 0 ? 0 : 8));
            u.writeShort(word2);
            u.writeShort((short)0);
            u.writeShort((short)0);
            u.writeShort(word1);
            u.writeShort((short)0);
            u.writePadding(12);
            if(word0 != 0)
            {
                u.writeStringPadded(labelText, word0);
                u.writePadding(word2);
            }
            return true;
        } else
        {
            return false;
        }
    }

    String labelText;
    short horizontalAlign;
    short verticalAlign;
    boolean wrapText;
    boolean autoSize;
}
