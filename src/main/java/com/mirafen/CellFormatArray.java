/*
 * A DependencyList of CellFormat3 entries: evaluate clones through copy, while newArray and
 * setArray keep the list's storage as one CellFormat3 array, also held in formats for typed
 * access.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.DependencyList;

class CellFormatArray extends DependencyList
{
	CellFormat3[] formats;

	public final CellBase evaluate(DateTimeVariant exp) throws CellException
	{
		CellFormatArray cellFormatArray = new CellFormatArray();
		cellFormatArray.copy(this, exp);
		return cellFormatArray;
	}

 
	protected final CellBase[] newArray(int count)
	{
		return new CellFormat3[count];
	}

 
	protected final void setArray(CellBase[] array)
	{
		items = array;
		formats = (CellFormat3[]) array;
	}
 
}
