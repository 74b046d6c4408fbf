/*
 * Lets the user see and set the width of the selected columns in one of three units, converting
 * between the view's stored width and the number shown in the field. The constructor loads the
 * unit combo and field from the first selected column through initValues, then lays out the
 * controls. onCancel parses the field, converts it back to an integer width, records the unit
 * choice on the view and in the static BaseDialog.inLayout flag, and applies the width to each
 * selection range while holding the view lock.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class ColWidthDlg extends BaseDialog
{
	private JTextField widthField;

	/**
	 * Starts checked when the first selected column already has the view's default width. Typing
	 * in a text field unchecks it.
	 */
	private JCheckBox defaultCheck;
	private JButton defaultButton;

	private JComboBox unitCombo;


	public ColWidthDlg(View v) throws CellException
	{
		super(v, true);
		setTitle(DialogResources.getLabel((short) 12));

		widthField = new JTextField();


		defaultCheck = new JCheckBox(DialogResources.getLabel((short) 14));
		defaultButton = new JButton(DialogResources.getLabel((short) 19));

		Label label = new Label(DialogResources.getLabel((short) 15));
		unitCombo = new JComboBox();

		SectionHeader widthLbl = new SectionHeader(DialogResources.getLabel((short) 13));


		// Must run after unitCombo is created, because it adds the unit items and then selects
		// one.
		initValues();


		// r and c advance as controls are placed. After the label and combo, c is 2, so the OK,
		// cancel and default buttons stack in column 2 at rows 0, 1 and 2.
		int r = 0, c = 0;

		//0,0 load widthLbl
		addToGrid(this, getContentPane(), widthLbl, c, r, 2, 3, 0, 0, 0, 0, margins[0], 1, 10);

		//0,0 widthField
		addToGrid(this, widthLbl, widthField, c, 0, 1, 1, 1, 1, 0, 0, margins[0], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

		//0,1 defaultCheck
		addToGrid(this, widthLbl, defaultCheck, c, 1, 1, 1, 1, 1, 0, 0, margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

		//0,3 label
		addToGrid(this, this.getContentPane(), label, c, 3, 1, 1, 1, 1, 0, 0, margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		c++;

		//1,3 unitCombo
		addToGrid(this, this.getContentPane(), unitCombo, c, 3, 1, 1, 1, 1, 0, 0, margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

		c++;

		//r,c okButton
        addToGrid(this, getContentPane(), okButton, c, r, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		r++;

		//r,c cancelButton
        addToGrid(this, getContentPane(), cancelButton, c, r, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		r++;

		//r,c defaultButton
        addToGrid(this, getContentPane(), defaultButton, c, r, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
	}


	private void initValues() throws CellException
	{
		unitCombo.addItem(DialogResources.getLabel((short) 16));
		unitCombo.addItem(DialogResources.getLabel((short) 17));
		unitCombo.addItem(DialogResources.getLabel((short) 18));

		// Only the first selected column's width is read, so with several columns selected the
		// field shows that column's width alone.
		short units = view.getColWidthUnits();
		int col = view.getSelStartCol();
		double width = view.getColWidth(col);

		// Unit 0 divides by 256 and uses combo index 0. Otherwise the stored width is in twips
		// (1440 per inch): it is shown in centimetres at index 1 when inLayout is set, else in
		// inches at index 2. For example, 2880 twips shows as 5.08 at index 1 or as 2 at index 2.
		if(units == 0)
			setValue(width/256d, 0);
		else
				if(BaseDialog.inLayout)
					setValue(width / 1440d * 2.54d, 1);
				else
					setValue(width / 1440d, 2);

		unitCombo.setSelectedIndex(getUnitType());
        NumberFormat nf = NumberFormat.getInstance();
		String s = nf.format(getValue(getUnitType()));

        widthField.setText(s);

		defaultCheck.setSelected(width == view.getDefaultColWidth());

	}


	protected final void onCancel()
	{
		try
		{
			double w = 0;
			int type = unitCombo.getSelectedIndex();

            // NumberFormat.getInstance parses with the default locale's separators. Any failure,
            // including an empty field, becomes a generic Exception caught below, so the error is
            // shown and the dialog stays open.
            try
            {
                setValue(NumberFormat.getInstance().parse(widthField.getText()).doubleValue(), unitCombo.getSelectedIndex());
            }
            catch(Throwable t)
            {
                throw new Exception("You have entered an invalid number format.");
            }

			double toWidth = getValue(type);

			// The +.5 before the int cast rounds to the nearest whole unit. For example, 5.08 at
			// index 1 gives 5.08/2.54*1440+.5 = 2880.5, which is stored as 2880.
			if(type == 0)
			{
				w = toWidth*256d + .5;
				view.setColWidthUnits((short) type);
			}
			else
			{
				if(type == 1)
				{
					w = toWidth/2.54d * 1440d + .5; //twips
					BaseDialog.inLayout = true;
				}
				else if(type == 2)
				{
					w = toWidth * 1440d + .5; //twips
					BaseDialog.inLayout = false;
				}

				// Centimetres and inches both store unit 1 on the view. Only the static inLayout
				// flag records which of the two to show, and because it is static it carries over
				// to later dialogs.
				view.setColWidthUnits((short) 1);
			}

			// The lock is taken once for all ranges and released in finally, so a throwing
			// setColWidth still releases it.
			view.getLock();

			try
			{
				int selCount = view.getSelectionCount();

				for(int s = 0; s<selCount; s++)
				{
					RangeRef selRange = view.getSelection(s);
					// Every column from col1 through col2 of each range gets the same width.
					view.setColWidth(selRange.getCol1(), selRange.getCol2(), (int) w, false);
				}
			}
			finally
			{
				view.releaseLock();
			}

			super.onCancel();
		}
		catch(Exception ce)
		{
			showError(ce);
		}
	}


	private void openDefaultDialog()
	{
		DefColWidthDlg defDlg = new DefColWidthDlg(this.view);
		defDlg.show();

		// The default width is reapplied only when the sub-dialog reports not accepted and the
		// default box is checked.
		if(!defDlg.isAccepted())
		{
			if(this.defaultCheck.isSelected())
				applyDefaultWidth();
		}
	}


	/**
	 * Uses the same unit conversion as initValues, but starts from the view's default width, then
	 * reselects the unit and refreshes the field.
	 */
	private void applyDefaultWidth()
	{
		short units = view.getColWidthUnits();
		double width = view.getDefaultColWidth();

		if(units == 0)
			setValue(width/256d, 0);
		else
				if(BaseDialog.inLayout)
					setValue(width / 1440d * 2.54d, 1);
				else
					setValue(width / 1440d, 2);

		unitCombo.setSelectedIndex(getUnitType());
		widthField.setText(NumberFormat.getInstance().format(getValue(getUnitType())));

	}



	public final void actionPerformed(ActionEvent action)
	{
		// The default button is handled here; every other action source goes to BaseDialog's
		// handler.
		if(action.getSource() == defaultButton)
		{
			openDefaultDialog();
			return;
		}

		super.actionPerformed(action);
	}


	public final void keyPressed(KeyEvent key)
	{
		if((key.getKeyCode() == KeyEvent.VK_ENTER) && (key.getSource() == defaultButton))
		{
			openDefaultDialog();
			return;
		}

		super.keyPressed(key);
	}


	public final void itemStateChanged(ItemEvent e)
	{
		Object source = e.getSource();

		if(source == unitCombo)
		{
			// Switching units rewrites the field from getValue for the new index. The field's
			// current text is replaced, not parsed.
			String s = NumberFormat.getInstance().format(getValue(unitCombo.getSelectedIndex()));
			widthField.setText(s);
		}
		else if(source == defaultCheck)
		{
			if(defaultCheck.isSelected())
			{
				applyDefaultWidth();
			}
		}
	}


	public final void textValueChanged(TextEvent e)
	{
		// Only changes made while a text field has focus uncheck the default box, so setText calls
		// made while focus is on the combo or checkbox leave it checked.
		if(getFocusOwner() instanceof JTextField)
			defaultCheck.setSelected(false);
	}


	public final void insertUpdate(DocumentEvent e)
	{
		// textValueChanged ignores its argument, so null is passed.
		textValueChanged(null);
	}


	public final void removeUpdate(DocumentEvent e)
	{
		textValueChanged(null);
	}

}
