/*
 * Holds one cell format's state as public boolean flags, short style codes and int row, column,
 * margin and padding values, plus a DataValidation border set that the constructor creates.
 * Setters store a value and then call notifyChanged, which reaches the owning sheet's book and the
 * drawing listener only when a listener was given to the constructor. copy and setDefaults write
 * the fields directly and call notifyChanged nowhere, so no listener hears of those changes.
 * getEffectiveStartRow and getEffectiveStartColumn derive a start position from the start, margin,
 * padding and maximum values.
 */
package com.mirafen;

import app.model.CellBase;

public class CellFormat2 extends CellBase implements StateQuery
{
    /**
     * These fields are public, so code that writes them directly bypasses notifyChanged; only the
     * setters below notify.
     */
    public boolean isVisible;
    public boolean isLocked;
    public boolean isBold;
    public boolean isItalic;
    public boolean isUnderline;
    public boolean isStrike;
    public boolean isWrap;
    public boolean isShrink;
    public boolean isJustify;
    public boolean isIndent;
    public boolean isRotated;
    public boolean isMerged;
    public boolean isPrintable;
    public boolean isCalculated;
    public boolean isSelected;
    public boolean isEnabled;
    /**
     * isFrozen, autoFit and transparent have no getter or setter in this class; copy, setDefaults
     * and direct field writes are the only ways shown to change them.
     */
    public boolean isFrozen;
    public boolean isBordered;
    public boolean isDrawn;
    public boolean autoFit;
    public boolean isProtected;
    public boolean isHidden;
    public boolean transparent;
    public short fillStyle;
    public short borderStyle;
    public short alignStyle;
    public int lineWidth;
    public int rowHeight;
    public int topMargin;
    public int topPadding;
    public int leftMargin;
    public int leftPadding;
    /**
     * scrollRow and scrollCol likewise have no accessors here and are changed only by copy,
     * setDefaults or direct writes.
     */
    public int scrollRow;
    public int maxRow;
    public int maxColumn;
    public int startRow;
    public int startColumn;
    /**
     * Stored as a short, so setAngle narrows its int argument.
     */
    public short angle;
    public int scrollCol;
    /**
     * Built with this object as its argument; resetBorders, setDefaults and selecting through
     * setSelected all reset it.
     */
    public DataValidation borderSet;
    /**
     * Both may be null; notifyChanged checks each before use.
     */
    Sheet owner;
    DrawingHost listener;

    /**
     * Chains to the two-argument constructor with no sheet and no listener, so notifyChanged does
     * nothing for such an instance.
     */
    public CellFormat2()
    {
        this(null);
    }

    public CellFormat2(Sheet a)
    {
        this(a, null);
    }

    /**
     * owner and listener are stored before the border set is built, so they are already set when
     * DataValidation receives this object.
     */
    public CellFormat2(Sheet a, DrawingHost b)
    {
        this.owner = a;
        this.listener = b;
        this.borderSet = new DataValidation(this);
    }

    public final void resetBorders()
    {
        borderSet.reset();
    }

    /**
     * Copies every field except owner and listener, so the copy keeps its own sheet and listener.
     * Nothing is notified.
     */
    public final void copy(CellFormat2 l)
    {
        isBordered = l.isBordered;
        isDrawn = l.isDrawn;
        isProtected = l.isProtected;
        isEnabled = l.isEnabled;
        isFrozen = l.isFrozen;
        isHidden = l.isHidden;
        transparent = l.transparent;
        isPrintable = l.isPrintable;
        autoFit = l.autoFit;
        isIndent = l.isIndent;
        isUnderline = l.isUnderline;
        isShrink = l.isShrink;
        isRotated = l.isRotated;
        isStrike = l.isStrike;
        isWrap = l.isWrap;
        isVisible = l.isVisible;
        isMerged = l.isMerged;
        isBold = l.isBold;
        isItalic = l.isItalic;
        isJustify = l.isJustify;
        isLocked = l.isLocked;
        isSelected = l.isSelected;
        isCalculated = l.isCalculated;
        borderStyle = l.borderStyle;
        fillStyle = l.fillStyle;
        alignStyle = l.alignStyle;
        startRow = l.startRow;
        startColumn = l.startColumn;
        maxRow = l.maxRow;
        maxColumn = l.maxColumn;
        scrollRow = l.scrollRow;
        scrollCol = l.scrollCol;
        topMargin = l.topMargin;
        leftMargin = l.leftMargin;
        topPadding = l.topPadding;
        leftPadding = l.leftPadding;
        angle = l.angle;
        lineWidth = l.lineWidth;
        rowHeight = l.rowHeight;
        // The borderSet reference is not replaced; this object keeps its own set and hands l's set
        // to its copy method.
        borderSet.copy(l.borderSet);
    }

    public final int getLineWidth()
    {
        return lineWidth;
    }

    public final int getRowHeight()
    {
        return rowHeight;
    }

    public final int getTopMargin()
    {
        return topMargin;
    }

    public final int getTopPadding()
    {
        return topPadding;
    }

    public final int getLeftMargin()
    {
        return leftMargin;
    }

    public final int getLeftPadding()
    {
        return leftPadding;
    }

    public final int getMaxRow()
    {
        return maxRow;
    }

    public final int getMaxColumn()
    {
        return maxColumn;
    }

    public final int getStartRow()
    {
        return startRow;
    }

    public final int getStartColumn()
    {
        return startColumn;
    }

    /**
     * Raises the start to margin plus padding only when padding is nonzero, then caps it at
     * maxRow. With startRow 1, topMargin 2, topPadding 3 and maxRow 255 the result is 5; with
     * topPadding 0 the margin is ignored and the result stays 1. The cap is applied last, so a
     * maxRow below margin plus padding wins.
     */
    public final int getEffectiveStartRow()
    {
        int i = startRow;
        if(topPadding != 0 && i < topMargin + topPadding)
            i = topMargin + topPadding;
        if(i > maxRow)
            i = maxRow;
        return i;
    }

    /**
     * Same rule for columns: startColumn 0, leftMargin 4 and leftPadding 1 give 5, then maxColumn
     * caps it.
     */
    public final int getEffectiveStartColumn()
    {
        int i = startColumn;
        if(leftPadding != 0 && i < leftMargin + leftPadding)
            i = leftMargin + leftPadding;
        if(i > maxColumn)
            i = maxColumn;
        return i;
    }

    public final int getAngle()
    {
        return angle;
    }

    public final DataValidation getBorderSet()
    {
        return borderSet;
    }

    public final short getFillStyle()
    {
        return fillStyle;
    }

    public final short getBorderStyle()
    {
        return borderStyle;
    }

    public final short getAlignStyle()
    {
        return alignStyle;
    }

    /**
     * Resets the border set first, then writes fixed values to every field except owner and
     * listener; no notification follows.
     */
    public final void setDefaults()
    {
        resetBorders();
        isBordered = false;
        isDrawn = true;
        isProtected = true;
        isEnabled = true;
        isFrozen = false;
        isHidden = true;
        transparent = true;
        isPrintable = false;
        autoFit = false;
        isIndent = true;
        isUnderline = true;
        isShrink = true;
        isRotated = true;
        isStrike = true;
        isWrap = true;
        isVisible = true;
        isMerged = true;
        isBold = true;
        isItalic = false;
        isJustify = true;
        isLocked = true;
        isSelected = false;
        isCalculated = true;
        borderStyle = 2;
        fillStyle = 2;
        alignStyle = 2;
        startRow = 0;
        startColumn = 0;
        // These two maximums are the caps used by getEffectiveStartRow and
        // getEffectiveStartColumn.
        maxRow = 255;
        maxColumn = 0xffff;
        scrollRow = 0;
        scrollCol = 0;
        topMargin = 0;
        leftMargin = 0;
        topPadding = 0;
        leftPadding = 0;
        angle = 100;
        lineWidth = 1;
        rowHeight = 2;
    }

    public final boolean isVisible()
    {
        return isVisible;
    }

    public final boolean isLocked()
    {
        return isLocked;
    }

    public final boolean isBold()
    {
        return isBold;
    }

    public final boolean isItalic()
    {
        return isItalic;
    }

    public final boolean isUnderline()
    {
        return isUnderline;
    }

    public final boolean isStrike()
    {
        return isStrike;
    }

    public final boolean isWrap()
    {
        return isWrap;
    }

    public final boolean isShrink()
    {
        return isShrink;
    }

    public final boolean isJustify()
    {
        return isJustify;
    }

    public final boolean isIndent()
    {
        return isIndent;
    }

    public final boolean isRotated()
    {
        return isRotated;
    }

    public final boolean isMerged()
    {
        return isMerged;
    }

    public final boolean isCalculated()
    {
        return isCalculated;
    }

    public final boolean isPrintable()
    {
        return isPrintable;
    }

    public final boolean isSelected()
    {
        return isSelected;
    }

    /**
     * Returns the isEnabled field, which setEnabled writes.
     */
    public final boolean isSelectable()
    {
        return isEnabled;
    }

    public final boolean isBordered()
    {
        return isBordered;
    }

    /**
     * Returns the isDrawn field, which setDrawn writes.
     */
    public final boolean isEditable()
    {
        return isDrawn;
    }

    public final boolean isProtected()
    {
        return isProtected;
    }

    public final boolean isHidden()
    {
        return isHidden;
    }

    // marks the owning sheet dirty and tells the listener to repaint
    private void notifyChanged()
    {
        // Without a listener nothing happens, even when an owner sheet is set.
        if(listener != null)
        {
            // With a listener but no owner, the book is not marked dirty, but the listener is
            // still called.
            if(owner != null)
                owner.book.markDirty(false);
            listener.setSize(8, 0);
        }
    }

    public final void setVisible(boolean flag)
    {
        isVisible = flag;
        notifyChanged();
    }

    public final void setLocked(boolean flag)
    {
        isLocked = flag;
        notifyChanged();
    }

    public final void setBold(boolean flag)
    {
        isBold = flag;
        notifyChanged();
    }

    public final void setItalic(boolean flag)
    {
        isItalic = flag;
        notifyChanged();
    }

    public final void setUnderline(boolean flag)
    {
        isUnderline = flag;
        notifyChanged();
    }

    public final void setStrike(boolean flag)
    {
        isStrike = flag;
        notifyChanged();
    }

    public final void setWrap(boolean flag)
    {
        isWrap = flag;
        notifyChanged();
    }

    public final void setShrink(boolean flag)
    {
        isShrink = flag;
        notifyChanged();
    }

    public final void setJustify(boolean flag)
    {
        isJustify = flag;
        notifyChanged();
    }

    public final void setIndent(boolean flag)
    {
        isIndent = flag;
        notifyChanged();
    }

    public final void setRotated(boolean flag)
    {
        isRotated = flag;
        notifyChanged();
    }

    public final void setMerged(boolean flag)
    {
        isMerged = flag;
        notifyChanged();
    }

    public final void setLineWidth(int i)
    {
        lineWidth = i;
        notifyChanged();
    }

    public final void setCalculated(boolean flag)
    {
        isCalculated = flag;
        notifyChanged();
    }

    public final void setPrintable(boolean flag)
    {
        isPrintable = flag;
        notifyChanged();
    }

    public final void setRowHeight(int i)
    {
        rowHeight = i;
        notifyChanged();
    }

    public final void setTopMargin(int i)
    {
        topMargin = i;
        notifyChanged();
    }

    public final void setTopPadding(int i)
    {
        topPadding = i;
        notifyChanged();
    }

    public final void setLeftMargin(int i)
    {
        leftMargin = i;
        notifyChanged();
    }

    public final void setLeftPadding(int i)
    {
        leftPadding = i;
        notifyChanged();
    }

    public final void setMaxRow(int i)
    {
        maxRow = i;
        notifyChanged();
    }

    public final void setMaxColumn(int i)
    {
        maxColumn = i;
        notifyChanged();
    }

    public final void setStartRow(int i)
    {
        startRow = i;
        notifyChanged();
    }

    public final void setStartColumn(int i)
    {
        startColumn = i;
        notifyChanged();
    }

    /**
     * Acts only on a real change; calling it with the current value neither touches the border set
     * nor notifies.
     */
    public final void setSelected(boolean flag)
    {
        if(isSelected != flag)
        {
            isSelected = flag;
            if(flag)
            {
                // Selecting resets the border set and then sets its active cell to 0, 0;
                // deselecting leaves the border set as it is.
                borderSet.reset();
                borderSet.setActiveCell(0, 0);
            }
            notifyChanged();
        }
    }

    public final void setAngle(int i)
    {
        // The cast keeps only the low 16 bits, so 40000 is stored as -25536.
        angle = (short)i;
        notifyChanged();
    }

    public final void setEnabled(boolean flag)
    {
        isEnabled = flag;
        notifyChanged();
    }

    public final void setBordered(boolean flag)
    {
        isBordered = flag;
        notifyChanged();
    }

    public final void setDrawn(boolean flag)
    {
        isDrawn = flag;
        notifyChanged();
    }

    public final void setFillStyle(short word0)
    {
        fillStyle = word0;
        notifyChanged();
    }

    public final void setProtected(boolean flag)
    {
        isProtected = flag;
        notifyChanged();
    }

    public final void setBorderStyle(short word0)
    {
        borderStyle = word0;
        notifyChanged();
    }

    public final void setAlignStyle(short word0)
    {
        alignStyle = word0;
        notifyChanged();
    }

    public final void setHidden(boolean flag)
    {
        isHidden = flag;
        notifyChanged();
    }
}
