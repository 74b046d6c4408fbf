/*
 * Shows three mutually exclusive checkboxes under a section header and, when onCancel runs, turns
 * the chosen box into a short clear type and passes it to view.editClear. The dialog is dismissed
 * through super.onCancel only after editClear returns normally.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class ClearDlg extends BaseDialog
{
	private JCheckBox clearAllBox;
	private JCheckBox middleOptionBox;
	private JCheckBox lastOptionBox;


	public ClearDlg(View v)
	{
		super(v, true);
		setTitle(DialogResources.getLabel((short) 297));

		SectionHeader areaLbl = new SectionHeader(DialogResources.getLabel((short) 301));

		// One ButtonGroup makes the three checkboxes act like radio buttons: selecting one
		// deselects the others, and clearAllBox starts as the selected one.
		ButtonGroup buttonGroup = new ButtonGroup();

		clearAllBox = new JCheckBox(DialogResources.getLabel((short) 298), true);
		middleOptionBox = new JCheckBox(DialogResources.getLabel((short) 299), false);
		lastOptionBox = new JCheckBox(DialogResources.getLabel((short) 300), false);
		buttonGroup.add(clearAllBox);
		buttonGroup.add(middleOptionBox);
		buttonGroup.add(lastOptionBox);

		//0,0 load areaLbl
		addToGrid(this, getContentPane(), areaLbl, 0, 0, 1, 2, 0, 0, 0, 0, margins[0], 1, 10);

		//0,0 clearAllBox
		addToGrid(this, areaLbl, clearAllBox, 0, 0, 1, 1, 1, 1, 0, 0, margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

		//0,1 middleOptionBox
		addToGrid(this, areaLbl, middleOptionBox, 0, 1, 1, 1, 1, 1, 0, 0, margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

		//0,2 lastOptionBox
		addToGrid(this, areaLbl, lastOptionBox, 0, 2, 1, 1, 1, 1, 0, 0, margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

		//1,0 okButton
		addToGrid(this, getContentPane(), okButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);

		//1,1 cancelButton
		addToGrid(this, getContentPane(), cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
	}


	protected final void onCancel()
	{
		try
		{
			short type;
			// clearAllBox maps to 2 and middleOptionBox to 1. Anything else falls through to 3, so
			// lastOptionBox needs no test of its own.
			if(clearAllBox.isSelected())
				type = 2;
			else
				type = (short) (middleOptionBox.isSelected() ? 1 : 3);

			// editClear may throw CellException, so the view is changed only here, and
			// super.onCancel on the next line runs only after a successful clear.
			view.editClear(type);
			super.onCancel();
		}
		catch(CellException ce)
		{
			// On CellException, super.onCancel is skipped and the error is shown to the user.
			showError(ce);
			return;
		}
	}
}
