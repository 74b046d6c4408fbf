/*
 * A combo-box sheet object whose items are kept as one ';'-separated character buffer. The
 * selected index can be linked to a sheet cell at cellRow/cellCol. cellType 0 means no link, 1
 * stores the index as a number and 2 stores the selected item's text. Each public mutator takes
 * the object lock, changes the items or the selection, then calls updateSelection. updateSelection
 * writes the linked cell, stores the new index and marks the views for refresh; setText later
 * pushes this to every ObjectView's ListControl. read and writeHeader pack cellType and the index
 * into one 16-bit flags word.
 */
package com.mirafen;

import java.awt.Rectangle;
import java.io.IOException;

import app.control.ListControl;
import app.control.Widget;
import app.grid.GridCell;
import app.grid.GridView;

public class ComboBoxCell extends CellObject
{
	DelimitedList items;

	/**
	 * Zero-based selected item, or -1 for no selection; kept within -1..count-1 by clampIndex.
	 */
	short selectedIndex;

	/**
	 * Set by item changes so the next setText rebuilds each view's list instead of only reapplying
	 * the selection; cleared when setText finishes.
	 */
	private boolean refreshPending;

	public ComboBoxCell(Sheet s)
	{
		super(s);

		this.refreshPending = false;

		items =  new DelimitedList(';');

		selectedIndex = -1;
	}

	final void attachView(ObjectView view) throws CellException
	{
		CellEditHandler editHandler = (CellEditHandler) view.owner.host.getOwner();

		// The value is taken from the view's list only when editing stops; an empty item list
		// gives -1.
		if (editHandler.stopEditing(true, false))
		{
			setValue(count() > 0 ? ((ListControl)view.component).getSelectedIndex() : -1);
		}
	}

	public final void addItem(String item) throws CellException
	{
		acquireLock();

		try
		{
			items.append(item);

			// The existing index is clamped again because the item count just changed. The true
			// flag marks the views for a rebuild.
			updateSelection(clampIndex(selectedIndex), true);
		}

		finally
		{
			releaseLock();
		}
	}

	private final void populate(ListControl list)
	{
		// cache this information

		char [] chars = items.chars;

		int count = 0;

		int previous, index = 0;

		if (chars != null)
		{
			while (index < chars.length)
			{
				// skip to the next separator

				previous = index;

				// Each run of characters up to the next ';' or the end becomes one item. "a;b"
				// gives "a" and "b", a trailing ';' adds no empty item, and ";;" gives two empty
				// items.
				while (index < chars.length &&
					   chars[index] != ';')
				{
					++index;
				}

				list.addItem(new String(chars, previous, index - previous));

				++count;

				++index;
			}
		}

		applySelection(list);
	}

	final GRObject duplicate(Sheet sheet, app.model.DateTimeVariant context) throws CellException
	{
		ComboBoxCell comboCell = new ComboBoxCell(sheet);

		comboCell.copy(this, context);

		return comboCell;
	}

	final void copy(GRObject obj, app.model.DateTimeVariant context) throws CellException
	{
		super.copy(obj, context);

		ComboBoxCell copy = (ComboBoxCell)obj;

		// Builds a new DelimitedList from the source list instead of sharing the source's
		// reference.
		items = copy.items != null ? new DelimitedList(copy.items) : null;
		selectedIndex = copy.selectedIndex;

		registerObject();
	}

	final Widget getWidget(GridView grid)
	{
		ListControl list = grid.newFont();

		populate(list);

		return list;
	}

	public final void deleteItem(int index) throws CellException
	{
		acquireLock();

		try
		{
			items.removeAt(index);

			updateSelection(clampIndex(selectedIndex), true);
		}

		finally
		{
			releaseLock();
		}
	}

	final void renderFill(GridPainter painter, ObjectView view, int nVisColLevels,
							 int firstRow, app.draw.Rect position)
	{
		String item = null;

		try
		{
			// Any failure from getItem leaves item null, and null is what the formatter receives.
			item = getItem(selectedIndex);
		}

		catch (Exception e)
		{
		}

		painter.getFormatter().drawTextClipped(painter.canvas, nVisColLevels, firstRow, item);
	}

	private final short clampIndex(int index)
	{
		// clamp the selected index to keep it inside the bounds
		// of the list. note that a value of -1 indicates that
		// we want nothing selected.

		int count = count();

		// Out-of-range input becomes count-1, e.g. 5 with 3 items gives 2. Negative input becomes
		// -1, so nothing is selected.
		if (index >= count)
		{
			// With no items, count-1 is -1, so any index clamps to "nothing selected".
			index = count - 1;
		}
		else if (index < 0)
		{
			index = -1;
		}

		return (short) index;
	}

	public final String getItem(int index) throws CellException
	{
		acquireLock();

		try
		{
			return items.get(index);
		}

		finally
		{
			releaseLock();
		}
	}

	public final int getItemCount()
	{
		acquireLock();

		try
		{
			return items.count();
		}

		finally
		{
			releaseLock();
		}
	}

	public final String getItems()
	{
		acquireLock();

		try
		{
			return items.toText();
		}

		finally
		{
			releaseLock();
		}
	}

	private final int count()
	{
		return items.count();
	}

	public final short getType()
	{
		return 101;
	}

	public final int getValue()
	{
		acquireLock();

		try
		{
			// compute the value of the cell if it is not already

			if (cellType != 0)
			{
				// A linked cell may feed the index, so the workbook is recalculated first to bring
				// selectedIndex up to date.
				owner.book.recalcIfChanged(true);
			}

			return selectedIndex;
		}

		finally
		{
			releaseLock();
		}
	}

	final boolean hitTestBrush(CellEditHandler editHandler, int nVisColLevels,
							   int firstRow, int x, int y, boolean fillBrush, GridCell cell)
	{
		hitKind = 8;

		boolean hit = true;

		// A hit counts only when fillBrush is set and the handle test succeeds. Otherwise the base
		// test runs with the view component's width and height.
		hit = hit && fillBrush && hitTestHandle(editHandler, nVisColLevels, firstRow, x, y, cell);

		if (!hit)
		{
			Rectangle comboRect = posList.component.getBounds();

			hit |= super.hitTestBrush(editHandler, comboRect.width, comboRect.height, x, y, fillBrush, cell);
		}

		return hit;
	}

	public final void insertItem(int index, String item) throws CellException
	{
		acquireLock();

		try
		{
			items.insert(index, item);

			updateSelection(clampIndex(selectedIndex), true);
		}

		finally
		{
			releaseLock();
		}
	}

	public final boolean isFixedSize()
	{
		return false;
	}

	final int read(BiffSheetReader stream) throws IOException
	{
		if (!isVts(stream))
		{
			return 0;
		}

		int byteCount = super.read(stream);

		// cb string length

		int cb = stream.readUShort();

		int flags = stream.readUShort();

		// row

		cellRow = stream.readUShort();

		// column

		cellCol = stream.readUShort();

		// skip whatever else we are expected to skip

		stream.skip(byteCount);

		// read and decode the combo box string

		items.chars = new char[cb];

		if (cb != 0)
		{
			stream.readString(cb).getChars(0, cb, items.chars, 0);
		}

		// The top two bits hold cellType and the low 14 bits hold index+1. For example, flags
		// 0x8003 gives cellType 2 and selectedIndex 2, and flags with zero low bits gives -1.
		cellType = (short)((flags & 0xc000) >> 14);
		selectedIndex = (short) ((flags & 0x3fff) - 1);

		// make sure that we don't end up with a bad selected
		// index. note that this methods handles an index of -1.

		selectedIndex = clampIndex(selectedIndex);

		return byteCount;
	}

	public final void recalc() throws CellException
	{
		int cellType = this.cellType;

		if (cellType != 0)
		{
			// Only an existing, non-empty linked cell can change the selection.
			app.model.Cell result = owner.getCell(cellRow, cellCol);

			if (result != null && result.type != 0)
			{
				if (cellType == 2)
				{
					String value = owner.getCellText(cellRow, cellCol, false);

					int count = getItemCount();

					// Text link: the first item equal to the cell text is selected. When no item
					// matches, the selection stays as it is.
					for (int i = 0; i < count; ++i)
					{
						if (value.equals(items.get(i)))
						{
							setValue(i);

							break;
						}
					}
				}
				else
				{
					try
					{
						// Numeric link: the number is truncated to int. A failing read, or an
						// index outside -1..count-1 rejected by setValue, is ignored.
						setValue((int) owner.getNumber(cellRow, cellCol, false));
					}

					catch (CellException e)
					{
					}
				}
			}
		}
	}

	private final void applySelection(ListControl list)
	{
		// A negative index leaves the list without a selection.
		if (selectedIndex >= 0)
		{
			list.select(selectedIndex);
		}
	}

	public final void setItem(int index, String item) throws CellException
	{
		acquireLock();

		try
		{
			items.set(index, item);

			updateSelection(clampIndex(selectedIndex), true);
		}

		finally
		{
			releaseLock();
		}
	}

	private final void resetItems(ListControl list)
	{
		list.deselectAll();

		populate(list);
	}

	public final void setItems(String items) throws CellException
	{
		acquireLock();

		try
		{
			this.items.setAll(items);

			updateSelection(clampIndex(selectedIndex), true);
		}

		finally
		{
			releaseLock();
		}
	}

	public final void setValue(int value) throws CellException
	{
		acquireLock();

		try
		{
			// Accepts -1 to count-1 only. -1 means nothing is selected.
			if (value < -1 || value >= count())
			{
				throw new CellException((short) 2);
			}

			updateSelection(clampIndex(value), false);
		}

		finally
		{
			releaseLock();
		}
	}

	protected final void setText()
	{
		acquireLock();

		// Runs before the try, while the lock is held, so each view gets an index that is valid
		// for the current items.
		selectedIndex = clampIndex(selectedIndex);

		try
		{
			for (ObjectView view = posList; view != null; view = view.nextView)
			{
				// refresh the list items if necessary

				if (refreshPending)
				{
					resetItems((ListControl) view.component);
				}

				applySelection((ListControl) view.component);
			}
		}

		finally
		{
			this.refreshPending = false;

			releaseLock();
		}
	}

	private void updateSelection(short selectedIndex, boolean refreshPending) throws CellException
	{
		// ORed in so a pending rebuild from an earlier change is not lost by a later
		// selection-only update.
		this.refreshPending |= refreshPending;

		boolean docModified = isModified();

		// The document-modified flag is read and cleared here; when it was set, the linked cell is
		// rewritten even if the index did not change.
		setModified(false);

		// only update the value of the cell if it actually changed

		switch (cellType)
		{
			case 1:

				if (docModified || selectedIndex != this.selectedIndex)
				{
					owner.setNumber(cellRow, cellCol, selectedIndex);
				}

				break;

			case 2:

				// For the text link, an item edit can change the text at an unchanged index, so a
				// pending refresh also forces the write; -1 writes "".
				if (docModified || selectedIndex != this.selectedIndex || refreshPending)
				{
					String text = selectedIndex != -1 ? getItem(selectedIndex) : "";

					owner.setString(cellRow, cellCol, text);
				}

				break;
		}

		if (selectedIndex != this.selectedIndex)
		{
			this.selectedIndex = selectedIndex;

			// On an index change the object is removed and registered again; otherwise it is
			// re-registered only when the items changed.
			owner.book.notifyObjectRemoved(this);

			registerObject();
		}
		else
		{
			if (refreshPending)
			{
				registerObject();
			}
		}
	}

	protected final boolean writeHeader(DataWriter stream) throws IOException
	{
		if (isVts(stream) && super.writeHeader(stream))
		{
			// length of the string

			short cb = (short)(items.chars == null ? 0 : items.chars.length);

			stream.writeShort(cb);

			// flags

			short flags = (short)(selectedIndex + 1);

			// Inverse of read: index 2 with cellType 2 gives 3 | 0x8000.
			flags |= cellType << 14;

			stream.writeShort(flags);

			// write the cell row and col

			stream.writeShort((short)cellRow);
			stream.writeShort((short)cellCol);

			// string describing the contents of the combo box

			stream.writeStringPadded(items.toText(), cb);

			return true;
		}

		return false;
	}
}
