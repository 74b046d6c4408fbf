package com.mirafen;

import app.model.Cell;
import app.model.TextBuffer;

/**
 * Contract shared by cell views: indexed cell lookup, state queries such as isLockedCell, and
 * content edits such as setString.
 */
public interface CellAccessor
{
	public void copy(CellAccessor cellAccessor);
	
	public int getStyle();

	public int getFormat();

	public Cell getCellAt(int index);

	public int getCount();

	public boolean containsRange(CellRange2 cellRegion);

	public boolean containsCell(RangeList cellAccessor);

	public int getSize();

	public int getIndex();

	public Sheet getWorkbook();
	
	public void setFromRecord(TextBuffer varCell);

	public void setValue(Cell value);

	public boolean isEmpty();

	public boolean isVisible();

	public boolean isLockedCell();

	public boolean isNumeric();

	public boolean isMerged();

	public boolean isBold();

	public boolean booleanValue();

	public void clear();

	public void setString(String value);
}
