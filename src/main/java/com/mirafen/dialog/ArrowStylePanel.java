/*
 * Shows three exclusive groups of three check boxes for an object's arrow style, length and width,
 * and moves the chosen values to and from a GRObject. onCancel builds the boxes and lays them out.
 * getUnitType reads the three values from getGRObject() and ticks the matching boxes.
 * checkSheetProtection writes the index of each ticked box back, so in every group a box's index
 * and the stored value are the same number.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.GRObject;

import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/** The Arrows panel contains 3 groups of check boxes to set the
 * ArrowStyle, ArrowLength, and ArrowWidth*/
class ArrowStylePanel extends DialogChildPanel
{
	private SectionHeader styleHeader, lengthHeader, widthHeader;
	private ButtonGroup styleGroup, lengthGroup, widthGroup;
	/**
	 * Each array's boxes are also in one ButtonGroup, so at most one box per array is selected.
	 */
	private JCheckBox[] styleBoxes, lengthBoxes, widthBoxes;


	public ArrowStylePanel(BaseDialog comp)
	{
		super(comp);
	}

	protected final void onCancel()
	{
		styleHeader = new SectionHeader(getString((short) 250));
		lengthHeader = new SectionHeader(getString((short) 251));
		widthHeader = new SectionHeader(getString((short) 252));
		styleGroup = new ButtonGroup();
		lengthGroup = new ButtonGroup();
		widthGroup = new ButtonGroup();
		styleBoxes = new JCheckBox[3];
		lengthBoxes = new JCheckBox[3];
		widthBoxes = new JCheckBox[3];
		// Each pass makes the box for value ndx in all three groups, so indices 0 to 2 line up
		// across the arrays.
		for (int ndx = 0; ndx <= 2; ndx++)
		{
			styleBoxes[ndx] = new JCheckBox(getString((short) (253 + ndx)), false);
			styleGroup.add(styleBoxes[ndx]);
			lengthBoxes[ndx] = new JCheckBox(getString((short) (256 + ndx)), false);
			lengthGroup.add(lengthBoxes[ndx]);
			widthBoxes[ndx] = new JCheckBox(getString((short) (256 + ndx)), false);
			widthGroup.add(widthBoxes[ndx]);
		}
		layoutComponents();
	}

	final void layoutComponents()
	{
		BaseDialog.addToGrid(this, this, styleHeader, 0, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, this, lengthHeader, 1, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[2],
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, this, widthHeader, 2, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2],
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
		for (int n = 0; n <= 2; n++)
		{
			// Boxes go inside their section header rather than the panel, one per row n.
			BaseDialog.addToGrid(this, styleHeader, styleBoxes[n], 0, n, 1, 1, 1, 1, 0, 0,
				BaseDialog.margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
			BaseDialog.addToGrid(this, lengthHeader, lengthBoxes[n], 0, n, 1, 1, 1, 1, 0, 0,
				BaseDialog.margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
			BaseDialog.addToGrid(this, widthHeader, widthBoxes[n], 0, n, 1, 1, 1, 1, 0, 0,
				BaseDialog.margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
		}
		setInsetsEnabled(true);
	}

	protected final void getUnitType()
	{
		try
		{
			GRObject format = getGRObject();
			// A stored value outside 0 to 2 would index past the array, and only CellException is
			// caught here.
			styleBoxes[format.getArrowStyle()].setSelected(true);
			lengthBoxes[format.getArrowLength()].setSelected(true);
			widthBoxes[format.getArrowWidth()].setSelected(true);
		}
		catch (CellException e)
		{
			showError(e);
		}
		// Listening is turned on after the boxes are set, and also after a failed read.
		setListening(true);
	}

	protected final boolean checkSheetProtection()
	{
		try
		{
			GRObject format = getGRObject();
			// If no box in a group is ticked, that group's setter is not called and the object
			// keeps its value. n is a short so it passes straight to the setters.
			for (short n = 0; n <= 2; n++)
			{
				if (styleBoxes[n].isSelected())
				{
					format.setArrowStyle(n);
				}

				if (lengthBoxes[n].isSelected())
				{
					format.setArrowLength(n);
				}
				if (widthBoxes[n].isSelected())
				{
					format.setArrowWidth(n);
				}
			}
			return true;
		}
		catch (CellException e)
		{
			showError(e);
		}
		// False is returned only when getGRObject or a setter threw; any setters before the
		// failure have already run.
		return false;
	}

}
