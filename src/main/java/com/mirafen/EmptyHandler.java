/*
 * Gives each callback a neutral body: getters return null, the flag and code methods hand back the
 * value they were given, and everything else does nothing. A subclass can then override only the
 * events it handles. setSize is the one method that calls another: it forwards to setBounds2,
 * which is empty here.
 */
package com.mirafen;

import app.model.TextBuffer;
import app.model.CellBase;

/**
 * EmptyHandler provides an empty implementation of the DrawingHost,
 * SheetListener and CellListener interfaces.
 */

public class EmptyHandler extends CellBase implements DrawingHost, SheetListener, CellListener
{
    public app.draw.Palette getTextModel ()
    {
        return null;
    }

    public app.draw.TextWrapper getStyleModel ()
    {
        return null;
    }

    /**
     * Returns the caller's editing flag unchanged and leaves the buffer alone.
     */
    public boolean onEdit (TextBuffer editBuffer, boolean editing)
    {
        return editing;
    }

    public void setAutoRecalc (boolean recalc)
    {
    }

    public void insertObject (GRObject record, boolean visible, boolean editMode)
    {
    }

    public void insertSheet (Sheet sheet, boolean recalc, boolean visible)
    {
    }

    public void onCommitCell ()
    {
    }

    /**
     * Fills the six extra setBounds2 parameters with fixed values. Because setBounds2 is empty
     * here, the call has an effect only when a subclass overrides setBounds2.
     */
    public void setSize (int width, int height)
    {
		this.setBounds2
        	(width, height, 32768, 1073741824, 32768, -2, -2, -2);
    }

    public void setBounds2
    	(int width, int height, int xPos2D_Neg, int yNeg, int yPos, int xNumFmt_Neg2, int bend, int borderWidth)
    {
    }

	public void onSelectionChanged ()
	{
	}

	public void onSelect (GRObject object)
	{
	}

	public void onDeselect (GRObject object)
	{
	}

	public void onObjectAdded (GRObject object)
	{
	}

	public void onObjectRemoved (GRObject object)
	{
	}

	public void removeObject (GRObject object)
	{
	}

	public void onChange ()
	{
	}

	public void onLayoutChanged ()
	{
	}

	public void showMessage (String sheetName)
	{
	}

	/**
	 * Returns the start flag unchanged, in the same way as onEdit.
	 */
	public boolean onCommit (TextBuffer upperLeft, boolean start)
	{
		return start;
	}

	public void refresh ()
	{
	}

	/**
	 * Returns the given errorType unchanged and leaves both text buffers untouched.
	 */
	public short locateCell
		(Sheet sheet, int point, int row, short errorType, TextBuffer column, TextBuffer value)
	{
		return errorType;
	}

	public void onRefresh ()
	{
	}

	public void onClose ()
	{
	}
}
