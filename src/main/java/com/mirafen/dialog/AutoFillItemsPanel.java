/*
 * Lets the user browse, add and delete auto fill item lists stored in the view. reloadItems fills
 * the combo with one numbered entry per stored list, plus a final entry for new text. Picking a
 * stored entry shows its text and enables Delete, while typing in the text area enables Add. Add
 * appends the text as a new list and Delete removes the list at the combo's index; both then
 * rebuild the combo. Changes go straight to the view, so checkSheetProtection has nothing left to
 * write.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** The Auto Fill panel contains a TextArea used to enter new auto fill items,
 * a ComboBox used to review existing auto fill items, and 2 buttons used to
 * respectively add and delete the displayed items.*/
class AutoFillItemsPanel extends DialogChildPanel
{

	private JLabel itemsLabel;
	private JLabel newItemsLabel;
	private JComboBox itemCombo;
	private JTextArea itemText;
	private JButton addButton;
	private JButton deleteButton;


	public AutoFillItemsPanel(BaseDialog comp)
	{
		super(comp);
	}

	protected final void onCancel()
	{
		itemsLabel = new JLabel(getString((short) 94));
		newItemsLabel = new JLabel(getString((short) 95));
		itemText = new JTextArea("", 4, 35);
		// A Swing text area sends no TextEvent, so its document changes are passed to
		// textValueChanged.
		itemText.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
			public void changedUpdate(DocumentEvent e)
			{
				// Every insert, removal or attribute change ends here, so a setText from code also
				// runs textValueChanged.
				textValueChanged(new TextEvent(itemText, TextEvent.TEXT_VALUE_CHANGED));
			}
		});
		itemCombo = new JComboBox();
		addButton = new JButton(getString((short) 96));
		deleteButton = new JButton(getString((short) 97));
		layoutComponents();
	}

	final void layoutComponents()
	{
		BaseDialog.addToGrid(this, this, itemsLabel, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, this, itemCombo, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, this, newItemsLabel, 0, 3, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, this, itemText, 0, 4, 2, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		BaseDialog.addToGrid(this, this, addButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0),
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		BaseDialog.addToGrid(this, this, deleteButton, 1, 2, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0),
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		setInsetsEnabled(true);
	}

	protected final void getUnitType()
	{
		reloadItems();
		setListening(true);
	}

	private void reloadItems()
	{
		itemCombo.removeAllItems();
		// Combo index n-1 holds stored list n-1. With two lists, the numbered entries sit at
		// indices 0 and 1 and the final entry at 2.
		for (int n = 1; n <= view.getAutoFillItemsCount(); n++)
		{
			itemCombo.addItem(getString((short) 99) + Integer.toString(n));
		}
		itemCombo.addItem(getString((short) 98));
		// Selecting the final entry leaves no stored list chosen.
		itemCombo.setSelectedIndex(itemCombo.getItemCount() - 1);
		itemText.setText("");
		// The buttons are reset after setText, because the text change may have just enabled Add
		// through textValueChanged.
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	protected final boolean checkSheetProtection()
	{
		return true;
	}

	private void addItems()
	{
		try
		{
			// The current count is the next free index, so with three lists the text is stored at
			// index 3.
			view.setAutoFillItems(view.getAutoFillItemsCount(),
				itemText.getText());
			reloadItems();
		}
		catch (CellException e)
		{
			showError(e);
		}
	}

	private void deleteItems()
	{
		try
		{
			// The combo index equals the stored list index. Delete is only enabled by
			// itemStateChanged, for an index below the final entry.
			view.deleteAutoFillItems(itemCombo.getSelectedIndex());
			reloadItems();
		}
		catch (CellException e)
		{
			showError(e);
		}
	}

	public final void actionPerformed(ActionEvent ae)
	{
		Object component = ae.getSource();
		if (component == addButton)
		{
			addItems();
			return;
		}
		if (component == deleteButton)
		{
			deleteItems();
			return;
		}
	}

	public final void keyPressed(KeyEvent ke)
	{
		// Enter on a button acts as its click. Enter inside the text area stops here and is not
		// passed to the base handler.
		if (ke.getKeyCode() == KeyEvent.VK_ENTER)
		{
			Object component = ke.getSource();
			if (component == addButton)
			{
				addItems();
				return;
			}
			if (component == deleteButton)
			{
				deleteItems();
				return;
			}
			if (component == itemText)
			{
				return;
			}
			super.keyPressed(ke);
		}
		else
		{
			super.keyPressed(ke);
		}
	}

	public final void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == itemCombo)
		{
			try
			{
				int selectedIndex = itemCombo.getSelectedIndex();
				// The final entry stands for a new list, so it clears the text instead of loading
				// one.
				if (selectedIndex < itemCombo.getItemCount() - 1)
				{
					itemText.setText(view.getAutoFillItems(selectedIndex));
					deleteButton.setEnabled(true);
				}
				else
				{
					itemText.setText("");
					deleteButton.setEnabled(false);
				}
				// Add is disabled last because the setText above has just enabled it through
				// textValueChanged.
				addButton.setEnabled(false);
				return;
			}
			catch (CellException ce)
			{
				showError(ce);
			}
		}
	}

	public final void textValueChanged(TextEvent e)
	{
		if (e.getSource() == itemText)
		{
			// Any edit makes the shown text a new candidate list, so Delete no longer applies to
			// it.
			addButton.setEnabled(true);
			deleteButton.setEnabled(false);
		}

	}

}
