/*
 * Edits the six print margins and the two page centering flags held by the view. getUnitType fills
 * the unit combo and shows each margin multiplied by 2.54 when onApply() is true, or by 1.0
 * otherwise. checkSheetProtection checks all six fields, then divides each by the same ratio and
 * writes it back. Switching the unit combo redisplays the stored margins in the chosen unit. Field
 * indices 0 to 5 are top, bottom, left, right, header and footer throughout.
 */
package com.mirafen.dialog;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** The Print Margins Panel panel contains text fields used to put in the
 * values for the top, bottom, left, right, header and footer margins,
 * a unit selector and the page centering options.*/
class PrintMarginsPanel extends DialogChildPanel
{

	private SectionHeader unitHeader;
	private SectionHeader centerHeader;
	private JLabel[] marginLabels;
	private JTextField[] marginFields;
	private JCheckBox centerHorizontalBox, centerVerticalBox;
	private JComboBox unitCombo;


	public PrintMarginsPanel(BaseDialog comp)
	{
		super(comp);
	}

	protected final void onCancel()
	{
		unitHeader = new SectionHeader(getString((short) 275));
		centerHeader = new SectionHeader(getString((short) 276));
		// Seven labels are made: six for the margin fields and one placed beside the unit combo.
		marginLabels = new JLabel[7];
		for (int ndx = 0; ndx < 7; ndx++)
		{
			marginLabels[ndx] = new JLabel(getString((short) (265 + ndx)));
		}
		marginFields = new JTextField[6];
		for (int ndx = 0; ndx < 6; ndx++)
		{
			marginFields[ndx] = new JTextField(6);
		}
		centerHorizontalBox = new JCheckBox(getString((short) 286));
		centerVerticalBox = new JCheckBox(getString((short) 287));
		unitCombo = new JComboBox();
		layoutComponents();
	}

	final void layoutComponents()
	{
		BaseDialog.addToGrid(this, this, unitHeader, 0, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		BaseDialog.addToGrid(this, this, centerHeader, 0, 1, 1, 1, 0, 0, 0, 0, BaseDialog.margins[10],
			GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		// Each pass places two label and field pairs: top and bottom, then left and right, then
		// header and footer.
		for (int ndx = 0; ndx < 3; ndx++)
		{
			// the first row has no leading gap
			Insets rowInsets = ndx <= 0 ? BaseDialog.margins[0] : BaseDialog.margins[2];
			BaseDialog.addToGrid(this, unitHeader, marginLabels[2 * ndx],
				ndx, 0, 1, 1, 1, 1, 0, 0, rowInsets, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
			BaseDialog.addToGrid(this, unitHeader, marginFields[2 * ndx],
				ndx, 1, 1, 1, 1, 1, 0, 0, rowInsets, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
			BaseDialog.addToGrid(this, unitHeader, marginLabels[2 * ndx + 1],
				ndx, 2, 1, 1, 1, 1, 0, 0, rowInsets, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
			BaseDialog.addToGrid(this, unitHeader, marginFields[2 * ndx + 1],
				ndx, 3, 1, 1, 1, 1, 0, 0, rowInsets, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		}
		// Label 6 sits with the unit combo after the three margin rows.
		BaseDialog.addToGrid(this, unitHeader, marginLabels[6],
			0, 4, 1, 1, 1, 1, 0, 0, BaseDialog.margins[10], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, unitHeader, unitCombo,
			1, 4, 2, 1, 1, 1, 0, 0, BaseDialog.margins[6], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, centerHeader, centerHorizontalBox,
			0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, centerHeader, centerVerticalBox,
			1, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
		setInsetsEnabled(true);
	}

	protected final void getUnitType()
	{
		// The combo is emptied first, so repeated loads do not add the two unit names again.
		unitCombo.removeAllItems();
		for (int ndx = 0; ndx < 2; ndx++) // repopulate unit combo box
		{
			unitCombo.addItem(getString((short) (289 + ndx)));
		}
		double ratio = 1.0;
		if (onApply())
		{ // metric units
			ratio = 2.54;
		}
		marginFields[0].setText(Double.toString(view.getPrintTopMargin() * ratio));
		marginFields[1].setText(Double.toString(view.getPrintBottomMargin() * ratio));
		marginFields[2].setText(Double.toString(view.getPrintLeftMargin() * ratio));
		marginFields[3].setText(Double.toString(view.getPrintRightMargin() * ratio));
		marginFields[4].setText(Double.toString(view.getPrintHeaderMargin() * ratio));
		marginFields[5].setText(Double.toString(view.getPrintFooterMargin() * ratio));
		// Index 0 is the 2.54 unit, matching the ratio used above and in itemStateChanged.
		unitCombo.setSelectedIndex(onApply() ? 0 : 1);
		centerHorizontalBox.setSelected(view.isPrintHCenter());
		centerVerticalBox.setSelected(view.isPrintVCenter());
		setListening(true);
	}

	protected final boolean checkSheetProtection()
	{
		// The combo selection is passed to setModified before the ratio is chosen; index 0 is the
		// 2.54 unit.
		setModified(unitCombo.getSelectedIndex() == 0);
		double ratio = 1.0;
		if (onApply()) // metric units
		{
			ratio = 2.54;
		}
		new Double(0.0);
		// Every field is parsed before any margin is written, so text that is not a number,
		// including an empty field, changes nothing and selects that field.
		int ndx = 0;
		try
		{
			// Double.valueOf ignores surrounding spaces, and ndx keeps the failing field's index
			// for the catch below.
			for (; ndx < 6; ndx++)
				Double.valueOf(marginFields[ndx].getText());
		}
		catch (NumberFormatException e)
		{
			marginFields[ndx].selectAll();
			marginFields[ndx].requestFocusInWindow();
			return false;
		}
		// Dividing undoes the display factor, so 2.54 shown with ratio 2.54 is stored as 1.0.
		view.setPrintTopMargin(Double.valueOf(marginFields[0].getText()).doubleValue() / ratio);
		view.setPrintBottomMargin(Double.valueOf(marginFields[1].getText()).doubleValue() / ratio);
		view.setPrintLeftMargin(Double.valueOf(marginFields[2].getText()).doubleValue() / ratio);
		view.setPrintRightMargin(Double.valueOf(marginFields[3].getText()).doubleValue() / ratio);
		view.setPrintHeaderMargin(Double.valueOf(marginFields[4].getText()).doubleValue() / ratio);
		view.setPrintFooterMargin(Double.valueOf(marginFields[5].getText()).doubleValue() / ratio);
		view.setPrintHCenter(centerHorizontalBox.isSelected());
		view.setPrintVCenter(centerVerticalBox.isSelected());
		return true;

	}

	public final void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == unitCombo)
		{
			// Index 0 scales by 2.54 and any other index by 1.0, so a stored 0.75 shows as 1.905
			// under index 0. Values come from the view, so text typed but not yet saved is
			// replaced.
			double m = unitCombo.getSelectedIndex() != 0 ? 1.0 : 2.54;
			marginFields[0].setText(Double.toString(view.getPrintTopMargin() * m));
			marginFields[1].setText(Double.toString(view.getPrintBottomMargin() * m));
			marginFields[2].setText(Double.toString(view.getPrintLeftMargin() * m));
			marginFields[3].setText(Double.toString(view.getPrintRightMargin() * m));
			marginFields[4].setText(Double.toString(view.getPrintHeaderMargin() * m));
			marginFields[5].setText(Double.toString(view.getPrintFooterMargin() * m));
		}
		// The base handler runs for every item event, including the unit combo's.
		super.itemStateChanged(e);
	}

}
