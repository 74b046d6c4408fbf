/*
 * Edits the number format code of the current cell format, with a category list that filters a
 * list of known format codes. getUnitType selects the category from the format's id, shows its
 * code and fills the format list. Choosing a listed format copies it into the code field. Each
 * text change or focus loss of the code field applies the code through applyFormat and drops any
 * error, while checkSheetProtection stores it with view.setCellFormat and reports errors.
 * selectedCategory holds the category last loaded, so repeated selection events do not rebuild the
 * list.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.CellRef;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/** The Number Format panel contains a category list, a format code field
 * and the list of number formats of the selected category.*/
class NumberFormatPanel extends DialogChildPanel
{
	private JLabel formatLabel, codeLabel;
	private JTextField codeField;
	private JList categoryList;
	private JList formatList;
	private int selectedCategory;
	DefaultListModel categoryModel;
	DefaultListModel formatModel;

	public NumberFormatPanel(BaseDialog comp)
	{
		super(comp);
		// Components are built here, so they exist as soon as the panel does.
		onCancel();
	}

	protected final void onCancel()
	{
		formatLabel = new JLabel(getString((short) 140));
		codeLabel = new JLabel(getString((short) 141));
		codeField = new JTextField(30);
		// set listbox models
		categoryModel = new DefaultListModel();
		categoryList = new JList(categoryModel);
		formatModel = new DefaultListModel();
		formatList = new JList(formatModel);
		formatList.setPreferredSize(new Dimension(10, 20));
		// populate Category list
		int ndx = 0;
		// There are eight categories, and a category's list index is the number format id it
		// filters on.
		for (ndx = 0; ndx <= 7; ndx++)
		{
			categoryModel.addElement(getString((short) (142 + ndx)));
		}
		layoutComponents();
	}

	final void layoutComponents()
	{
		BaseDialog.addToGrid(this, this, formatLabel, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[4],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, this, categoryList, 0, 1, 1, 2, 0, 0, 0, 0, BaseDialog.margins[4],
			GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, this, codeLabel, 1, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, this, codeField, 1, 1, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, this, formatList, 1, 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST);
		setInsetsEnabled(true);
	}

	protected final void getUnitType()
	{
		CellFormat format = getFormat();
		// The id is assigned to selectedCategory before setSelectedIndex runs, so the selection
		// event this raises matches it and is ignored.
		categoryList.setSelectedIndex(selectedCategory = format.getNumberFormatId());
		codeField.setText(format.getNumberFormat());
		refreshFormatList(format.getNumberFormatId());
		setListening(true);
	}

	private void refreshFormatList(int currentNumberFormatId)
	{
		// The lock is taken before the try, so the finally runs only once the lock was obtained.
		view.getLock();
		try
		{
			// The list is hidden while it is rebuilt, and both selection handlers ignore events
			// while it is not visible.
			formatList.setVisible(false);
			formatModel.clear();
			CellRef cellref = view.getFirstNumberFormat();
			while (cellref != null)
			{
				// Id 0 keeps every format; any other id keeps only formats whose kind equals it,
				// so id 3 skips a kind 2 entry.
				if (!(currentNumberFormatId != 0 && currentNumberFormatId != cellref.getKind()))
				{
					formatModel.addElement(cellref.formatAddress());
				}
				cellref = view.getNextNumberFormat(cellref);
			}
			formatList.setVisible(true);
			if (0 < formatModel.getSize())
			{
				// The current code is selected and scrolled into view when it is one of the listed
				// formats.
				formatList.setSelectedValue(codeField.getText(), true);
			}
		}
		catch (CellException e)
		{
			return;
		}

		finally
		{
			view.releaseLock();
		}

	}

	/** returns true if format has changed */
	private boolean updateFormat(CellFormat format) throws CellException
	{
		// Only a differing code is set, so the caller can skip applying an unchanged format.
		if (!codeField.getText().equals(format.getNumberFormat()))
		{
			format.setNumberFormat(codeField.getText());
			return true;
		}
		return false;
	}

	private void applyCodeField() throws CellException
	{
		CellFormat format = getFormat();
		boolean modified = updateFormat(format);
		if (modified)
		{
			applyFormat(format);
		}
	}

	protected final boolean checkSheetProtection()
	{
		try
		{
			// The format comes from view.getCellFormat() here and is stored back only when its
			// code changed.
			CellFormat format = view.getCellFormat();
			boolean modified = updateFormat(format);
			if (modified)
			{
				view.setCellFormat(format);
			}
			return true;
		}
		catch (CellException e)
		{
			showError(e);
			// Focus returns to the code field so the rejected code can be corrected.
			codeField.requestFocus();
			return false;
		}

	}

	public final void itemStateChanged(ItemEvent e)
	{
		if (formatList.isVisible())
		{
			Object component = e.getSource();
			if (component == categoryList && categoryList.getSelectedIndex() != selectedCategory)
			{
				selectedCategory = categoryList.getSelectedIndex();
				refreshFormatList(selectedCategory);
				return;
			}
			if (component == formatList)
			{
				String str = (String) formatList.getSelectedValue();
				if (str != null && !codeField.getText().equals(str))
				{
					codeField.setText(str);
					setChildActive(true);
				}
			}
		}
	}

	public final void textValueChanged(TextEvent te)
	{
		super.textValueChanged(te);
		// Every text change tries the code; an incomplete or invalid code typed so far fails
		// silently here.
		applyCodeFieldQuietly();
	}

	public final void focusLost(FocusEvent fe)
	{
		super.focusLost(fe);
		if (fe.getSource() == codeField)
		{
			applyCodeFieldQuietly();
		}
	}

	/** applies the format code field, ignoring any failure */
	private final void applyCodeFieldQuietly()
	{
		// Throwable is caught so failures from partial input never interrupt editing;
		// checkSheetProtection is where errors are shown.
		try
		{
			applyCodeField();
		}
		catch (Throwable t)
		{
		}
	}

	public final void valueChanged(ListSelectionEvent e)
	{
		if (formatList.isVisible())
		{
			Object component = e.getSource();
			// An event whose index equals selectedCategory is ignored, which also skips the event
			// raised by getUnitType's own setSelectedIndex.
			if (component == categoryList && categoryList.getSelectedIndex() != selectedCategory)
			{
				selectedCategory = categoryList.getSelectedIndex();
				refreshFormatList(selectedCategory);
				return;
			}
			if (component == formatList)
			{
				String str = (String) formatList.getSelectedValue();
				// A null value, as from a cleared list, or the code already shown changes nothing.
				if (str != null && !codeField.getText().equals(str))
				{
					codeField.setText(str);
					setChildActive(true);
				}
			}
		}
	}

}
