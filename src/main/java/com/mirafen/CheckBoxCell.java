/*
 * A check box on a sheet that holds a label and a checked state of 0 or 1, and may be linked to
 * the cell at cellRow, cellCol when cellType is nonzero. setValue writes the state through to the
 * linked cell and marks it dirty, and the one-argument setText marks the label dirty. The
 * no-argument setText later pushes the dirty label and state onto every attached toggle view and
 * clears both flags. recalc pulls the state back from the linked cell, and read and writeHeader
 * move the label, link flag, state and link position to and from binary records.
 */
package com.mirafen;

public class CheckBoxCell extends com.mirafen.CellObject {

	String text;
	short value;
	private boolean textDirty = false;
	private boolean valueDirty = false;

	public CheckBoxCell(Sheet sheet) {
		super(sheet);
	}

	/**
	 * Only when the edit handler agrees to stop editing does the toggle's selected state reach the
	 * cell, through setValue, which also updates any linked cell.
	 */
	final void attachView(ObjectView view) throws CellException {
		if (((CellEditHandler) view.owner.host.getOwner()).stopEditing(true, false)) {
			setValue(((app.control.ToggleControl) view.component).isSelected() ? 1 : 0);
		}
	}

	final GRObject duplicate(Sheet sheet, app.model.DateTimeVariant context) throws CellException {
		CheckBoxCell cell = new CheckBoxCell(sheet);
		cell.copy(this, context);
		return cell;
	}

	/**
	 * The label goes through setText so views are marked for a refresh, but value is assigned
	 * directly, so valueDirty stays unset and no linked cell is written.
	 */
	final void copy(GRObject copy, app.model.DateTimeVariant context) throws CellException {
		super.copy(copy, context);
		CheckBoxCell cell = (CheckBoxCell) copy;
		setText(cell.text);
		value = cell.value;
	}

	final app.control.Widget getWidget(app.grid.GridView view) {
		app.control.ToggleControl button = view.newBorder();
		button.setLabel(text);
		button.setSelected(value != 0);
		return button;
	}

	final void renderFill(GridPainter output, ObjectView view, int dx, int dy, app.draw.Rect rect) {
		output.getFormatter().drawTextAligned(output.canvas, dx, dy, text, value);
	}

	public final String getText() {
		return text;
	}

	public final short getType() {
		return 102;
	}

	/**
	 * When linked, the book recalculates first, so the returned state reflects the linked cell's
	 * current contents.
	 */
	public final int getValue() {
		acquireLock();
		try {
			if (cellType != 0)
				owner.book.recalcIfChanged(true);
			return value;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Inside an Excel 97 object record nothing is read and 0 is returned; otherwise the record
	 * layout depends on isVts.
	 */
	final int read(BiffSheetReader input) throws java.io.IOException {
		if (isExcel97(input) && input.inObjectRecord) {
			return 0;
		}
		int length = super.read(input);
		if (isVts(input)) {
			int count = input.readUShort();
			int data = input.readUShort();
			// Bit 15 carries the link flag and any nonzero low 15 bits mean checked, so 0x8001
			// gives cellType 1 and value 1, and 0x0000 gives 0 and 0.
			cellType = (short) ((data & 0x8000) == 0 ? 0 : 1);
			value = (short) ((data & 0x7fff) == 0 ? 0 : 1);
			if (cellType != 0) {
				cellRow = input.readUShort();
				cellCol = input.readBoundedInt();
			} 
			else {
				input.skip(4);
			}
			input.skip(length);
			if (count != 0) {
				text = input.readString(count);				
			}
		} 
		else {
			// In the other layout the label follows 36 skipped bytes, and the state word is stored
			// as read, without normalising to 0 or 1.
			input.skip(36);
			int count = input.readUShort();
			if (count != 0) {
				text = input.readString(count);
			}
			value = (short) input.readUShort();
		}
		return length;
	}

	/**
	 * Returns without change when unlinked, when the linked cell is missing, or when that cell's
	 * type is 0; otherwise the cell's truthiness decides the state.
	 */
	public final void recalc() throws CellException {
		if (cellType == 0)
			return;
		app.model.Cell result = owner.getCell(cellRow, cellCol);
		if (result == null)
			return;
		if (result.type == 0)
			return;
		setValue(owner.isTruthy(cellRow, cellCol, false) ? 1 : 0);
	}

	public final void setText(String text) {
		acquireLock();
		try {
			this.text = text;
			textDirty = true;
			registerObject();
		} finally {
			releaseLock();
		}
	}

	public final void setValue(int value) throws CellException {
		acquireLock();
		// Any nonzero argument counts as checked, so 5 and 1 both store 1.
		boolean b = value != 0;
		try {
			if (cellType != 0) {
				GraphicObject f = owner.getCell(cellRow, cellCol);
				// The linked cell is rewritten only when it is absent, not of type 3, or holds the
				// other boolean, which avoids redundant writes.
				if (f == null || f.type != 3
						|| f.booleanValue() != b) {
					owner.setBoolean(cellRow, cellCol, b);
				}
			}
			// Dirty marking, registration and the book notification happen only on a real change
			// of state.
			if (this.value != (b ? 1 : 0)) {
				this.value = (short) (b ? 1 : 0);
				valueDirty = true;
				registerObject();
				owner.book.notifyObjectRemoved(this);
			}
		} finally {
			releaseLock();
		}
	}

	protected final void setText() {
		acquireLock();
		try {
			for (ObjectView view = posList; view != null; view = view.nextView) {
				if (textDirty)
					((app.control.ToggleControl) view.component).setLabel(text);
				if (valueDirty)
					((app.control.ToggleControl) view.component).setSelected(value != 0);
			}
		} finally {
			// The flags are cleared in finally, so pending changes are dropped even if updating a
			// view throws.
			textDirty = false;
			valueDirty = false;
			releaseLock();
		}
	}

	protected final boolean writeHeader(DataWriter output) throws java.io.IOException {
		if (isVts(output)) {
			if (super.writeHeader(output)) {
				// A null label is written as length 0 with no string bytes; the method returns
				// false unless the VTS format applies and the superclass wrote its header.
				short length = (short) (text == null ? 0 : text.length());
				output.writeShort(length);
				// linked flag in bit 15, checked state in the low bits
				output.writeShort((short) ((cellType << 15) | value));
				output.writeShort((short) cellRow);
				output.writeShort((short) cellCol);
				if (length > 0)
					output.writeStringPadded(text, length);
				return true;				
			}
		}
		return false;
	}

}
