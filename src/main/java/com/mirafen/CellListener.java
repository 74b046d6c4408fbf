package com.mirafen;

/**
 * CellListener provides an interface to monitoring cell editing.
 */

public interface CellListener extends SpreadsheetConstants
{
	/**
	 * EmptyHandler returns the editing flag unchanged.
	 */
	boolean onEdit (FixedBuffer editBuffer, boolean editing);

	void onChange ();

	void onSelect (GRObject object);
	void onDeselect (GRObject object);

	boolean onCommit (FixedBuffer editBuffer, boolean editing);
}
