/*
 * Edits an object's line color from a palette, and its line style as automatic or custom. onCancel
 * copies 56 palette entries from the view into a ColorPalettePanel. getUnitType marks the style
 * and the palette cell matching the object's color, and checkSheetProtection writes both back. The
 * window text color stands for no palette choice in both directions. Picking a color through
 * handleChange switches the style to custom.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.GRObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/** The Line Color panel contains a ColorPalettePanel and 2 check boxes
 * used to set the line's LineStyle.*/
class LineColorPanel extends DialogChildPanel
{

	private SectionHeader styleHeader, colorHeader;
	private ColorPalettePanel colorPalette;
	private JCheckBox automaticStyleBox, customStyleBox;

	public LineColorPanel(BaseDialog comp)
	{
		super(comp);
	}

	protected final void onCancel() throws CellException
	{
		colorHeader = new SectionHeader(getString((short) 245));
		styleHeader = new SectionHeader(getString((short) 246));
		colorPalette = new ColorPalettePanel(8, 7, 14, true);
		ButtonGroup group = new ButtonGroup();
		automaticStyleBox = new JCheckBox(getString((short) 247), false);
		customStyleBox = new JCheckBox(getString((short) 248), false);
		group.add(automaticStyleBox);
		group.add(customStyleBox);
		// The palette is filled here once with view entries 0 to 55; getUnitType and
		// checkSheetProtection use the same indices.
		for (int n = 0; n < 56; n++)
		{
			colorPalette.setColor(n, view.getPaletteEntry(n), false);
		}
		layoutComponents();
	}

	final void layoutComponents()
	{
		BaseDialog.addToGrid(this, this, colorHeader, 0, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, colorHeader, (Component) colorPalette, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, this, styleHeader, 1, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2],
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
		BaseDialog.addToGrid(this, styleHeader, automaticStyleBox, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.NONE, GridBagConstraints.WEST);
		BaseDialog.addToGrid(this, styleHeader, customStyleBox, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0],
			GridBagConstraints.NONE, GridBagConstraints.WEST);
		setInsetsEnabled(true);
	}

	protected final void getUnitType()
	{
		// Notification is switched off while the selection is set from stored values, and back on
		// afterwards, even when reading fails.
		colorPalette.setNotifyEnabled(false);
		try
		{
			GRObject format = getGRObject();
			// Style 255 shows as automatic; every other value shows as custom.
			if (format.getLineStyle() == 255)
			{
				automaticStyleBox.setSelected(true);
			}
			else
			{
				customStyleBox.setSelected(true);
			}
			// A color equal to windowTextColor clears the selection to -1. Otherwise the first
			// palette cell with the same color is selected, and with no match the selection is
			// left as it was.
			if (!new Color(format.getLineColor()).equals(app.print.ViewHost.windowTextColor))
			{
				for (int n = 0; n < 56; n++)
				{
					if (new Color(format.getLineColor()).equals(colorPalette.getColor(n)))
					{
						colorPalette.setSelectedIndex(n, isShowing());
						break;
					}
				}
			}
			else
			{
				colorPalette.setSelectedIndex(-1, isShowing());
			}

		}
		catch (CellException e)
		{
			showError(e);
		}
		colorPalette.setNotifyEnabled(true);
		setListening(true);

	}

	protected final boolean checkSheetProtection()
	{
		try
		{
			GRObject format = getGRObject();
			// Custom is always stored as 1, so a custom style read in as any other value is saved
			// back as 1.
			format.setLineStyle((short) (automaticStyleBox.isSelected() ? 255 : 1));
			// With no palette cell selected (-1), the window text color is stored, which
			// getUnitType maps back to -1.
			format.setLineColor(colorPalette.getSelectedIndex() >= 0 ? colorPalette.getColor(colorPalette.getSelectedIndex()).getRGB() : app.print.ViewHost.windowTextColor.getRGB());
			return true;
		}
		catch (CellException e)
		{
			showError(e);
		}
		return false;
	}

	public final void handleChange(ColorChangeEvent selection)
	{
		// Choosing a color implies a custom line style.
		customStyleBox.setSelected(true);
		setChildActive(true);
	}

}
