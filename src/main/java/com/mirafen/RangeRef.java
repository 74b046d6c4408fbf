/*
 * A CellBase holding a rectangle as corners (row1, col1) and (row2, col2), built from one cell,
 * from another CellRange2 or from four bounds; the corners are not ordered.
 */
package com.mirafen;

import app.model.CellBase;

public class RangeRef extends CellBase
{
	 
	int row1, col1, row2, col2;

	/**
	 * Makes a one-cell range where l is the row and t the column of both corners.
	 */
	public RangeRef(int l, int t)
	{
		this.row2 = this.row1 = l;
		this.col2 = this.col1 = t;
	}

	public RangeRef(CellRange2 e)
	{
		this.row1 = e.row1;
		this.col1 = e.col1;
		this.row2 = e.row2;
		this.col2 = e.col2;
	}

	public final int getCol1()
	{
		return col1;
	}

	public final int getCol2()
	{
		return col2;
	}

	public final int getRow1()
	{
		return row1;
	}

	public final int getRow2()
	{
		return row2;
	}

	public final void setCol1(int col1)
	{
		this.col1 = col1;
	}

	public final void setCol2(int col2)
	{
		this.col2 = col2;
	}

	public final void setRow1(int row1)
	{
		this.row1 = row1;
	}

	public final void setRow2(int row2)
	{
		this.row2 = row2;
	}

	public RangeRef(int l, int top, int r, int bottom)
	{
		this.row1 = l;
		this.col1 = top;
		this.row2 = r;
		this.col2 = bottom;
	}

	
}
