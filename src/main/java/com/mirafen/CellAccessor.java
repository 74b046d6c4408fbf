package com.mirafen;

import app.model.Cell;
import app.model.TextBuffer;

/**
 * Contract shared by cell views: indexed cell lookup, state queries such as isBoolean, and
 * content edits such as setString.
 */
public interface CellAccessor
{
	public void copy(CellAccessor cellAccessor);
	
	public int getFirstCol();

	public int getColCount();

	public Cell getCellAt(int index);

	public int getCount();

	public boolean containsRange(CellRange2 cellRegion);

	public boolean containsCell(RangeList cellAccessor);

	public int getFirstRow();

	public int getRowCount();

	public Sheet getWorkbook();
	
	public void setFromRecord(TextBuffer varCell);

	public void setValue(Cell value);

	public boolean isCell();

	public boolean isBlank();

	public boolean isBoolean();

	public boolean isNumeric();

	public boolean isArea();

	public boolean isText();

	public boolean booleanValue();

	public void clear();

	public void setString(String value);
}
