/*
 * Edits a cell's locked and hidden protection flags with two check boxes under a section header.
 * The boxes are filled from the current CellFormat, and a changed box writes them back through
 * applyFormat while listening is on.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

class CellProtectionPanel
	extends DialogChildPanel
{
	private SectionHeader layout;
	private JCheckBox isHidden, isLocked;
	
	public CellProtectionPanel(BaseDialog dialog)
	{
		super(dialog);
		onCancel();
	}
	
	/**
	 * Builds the header and both boxes with labels from getString, then lays them out; the
	 * constructor runs it once.
	 */
	protected final void onCancel()
	{
		layout = new SectionHeader(getString((short) 220));

		isHidden = new JCheckBox(getString((short) 221));
		isLocked = new JCheckBox(getString((short) 222));
		
		layoutControls();
	}

	final void layoutControls()
	{
		BaseDialog.addToGrid(this, this, layout, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, GridBagConstraints.NORTHWEST);
		
		BaseDialog.addToGrid(this, layout, isHidden, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, layout, isLocked, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, GridBagConstraints.WEST);

		setInsetsEnabled(true);
	}
	
	protected final void getUnitType()
	{
		CellFormat format = getFormat();
		
		// The isHidden box shows the locked flag and isLocked the hidden flag; applyChanges writes
		// them back with the same pairing, so a round trip keeps each flag.
		isHidden.setSelected(format.isLocked());
		isLocked.setSelected(format.isHidden());
		
		setListening(true);
	}

	// apply changes	
	private void applyChanges()
		throws CellException
	{
		CellFormat format = getFormat();
		
		format.setLocked(isHidden.isSelected());
		format.setHidden(isLocked.isSelected());
		
		applyFormat(format);
		
		setChildActive(true);
	}
	
	public final void itemStateChanged(ItemEvent e)
	{
		// Changes are ignored until listening is on; any failure from applyChanges, CellException
		// included, is caught and dropped.
		if (!listening) return;
		try
		{
			applyChanges();
			return;
		}
		catch (Throwable t) { }
	}
}
