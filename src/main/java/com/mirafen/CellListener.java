package com.mirafen;

import app.model.TextBuffer;

/**
 * CellListener provides an interface to monitoring cell editing.
 */

public interface CellListener extends SpreadsheetConstants
{
	/**
	 * EmptyHandler returns the editing flag unchanged.
	 */
	boolean onEdit (TextBuffer editBuffer, boolean editing);

	void onChange ();

	void onSelect (GRObject object);
	void onDeselect (GRObject object);

	boolean onCommit (TextBuffer editBuffer, boolean editing);
}
