/*
 * Holds a grid of Cell objects whose logical size in rows and cols can be smaller than the arrays
 * behind it. ensureSize fills every new slot with a fresh Cell, so getRow and getCell find no
 * nulls inside the logical bounds, and copy depends on this when it sizes itself to the other
 * matrix.
 */
package app.model;

public class CellMatrix extends CellBase 
{
	public Cell[][] cells;
	
	int rows;
	int cols;
	
	/**
	 * Values pass through copyFrom into this matrix's own Cell objects, so no Cell is shared
	 * between the two matrices.
	 */
	public final void copy(CellMatrix other) 
	{
		int rows = other.rows;
		int cols = other.cols;
		this.ensureSize(rows, cols);
		for (int i = 0; i < rows; i++) 
		{
			Cell[] otherCellRow = other.getRow(i);
			Cell[] thisCellRow = this.getRow(i);
			for (int j = 0; j < cols; j++) 
			{
				thisCellRow[j].copyFrom(otherCellRow[j]);
			}
		}
	}

	public final boolean sameCells(CellMatrix other) 
	{
		if (this.rows != other.rows || this.cols != other.cols) 
		{
			return false;
		}
		for (int row = rows; --row >= 0; ) 
		{
			for (int col = cols; --col >= 0; ) 
			{
				if (!this.getCell(row, col).sameAs(other.getCell(row, col))) 
				{
					return false;
				}
			}
		}
		return true;
	}

	public final int getCols() 
	{
		return this.cols;
	}

	public final Cell[] getRow(int row) 
	{
		return this.cells[row];
	}

	public final int getRows() 
	{
		return this.rows;
	}

	public final Cell getCell(int row, int col) 
	{
		return this.cells[row][col];
	}

	/**
	 * Storage never shrinks: asking a 4x5 grid for 1x2 only sets rows=1 and cols=2. Growing a 2x3
	 * grid to 4x5 widens rows 0 and 1 with two new cells each and adds rows 2 and 3 with five new
	 * cells each.
	 */
	public final void ensureSize(int newRows, int newCols) 
	{
		int currentRows = this.cells == null ? 0 : this.cells.length;
		if (currentRows < newRows) 
		{
			Cell[][] newCells = new Cell[newRows][];
			int i = 0;
			if (this.cells != null) 
			{
				System.arraycopy(this.cells, 0, newCells, 0, currentRows);
				for (; i < currentRows; i++) 
				{
					Cell[] row = this.cells[i];
					int currentCols = row.length;
					// A row wider than newCols is kept as it is, while a row of equal width is
					// still copied into a new array.
					if (currentCols <= newCols) 
					{
						Cell[] newRow = new Cell[newCols];
						newCells[i] = newRow;
						System.arraycopy(row, 0, newRow, 0, currentCols);
						for (int j = currentCols; j < newCols; j++) 
						{
							newRow[j] = new Cell();
						}
					}
				}
			}
			while (i < newRows) 
			{
				Cell[] newRow = new Cell[newCols];
				newCells[i] = newRow;
				for (int j = 0; j < newCols; j++) 
				{
					newRow[j] = new Cell();
				}
				i++;
			}
			this.cells = newCells;
		} 
		else 
		{
			for (int i = 0; i < newRows; i++) 
			{
				Cell[] row = this.cells[i];
				int currentCols = row.length;
				if (currentCols < newCols) 
				{
					Cell[] newRow = new Cell[newCols];
					System.arraycopy(row, 0, newRow, 0, currentCols);
					for (int j = currentCols; j < newCols; j++) 
					{
						newRow[j] = new Cell();
					}
					this.cells[i] = newRow;
				}
			}
		}
		this.rows = newRows;
		this.cols = newCols;
	}

}
