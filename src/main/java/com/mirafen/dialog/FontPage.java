/*
 * Builds the font page of the cell format dialog and keeps it in step with one CellFormat.
 * onCancel creates the labels, three combo boxes, two check boxes and a 56-color palette filled
 * from the View, then lays them out. getUnitType copies the format into the controls and only then
 * turns listening on. From then on, every item event or palette change rebuilds all font
 * attributes from the controls in updateFormat and applies the format.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Font name, style, size, strikeout, underline and color of the cells. Every change is written to
 * the format at once. The style index is 1 for bold plus 2 for italic.
 */
class FontPage extends DialogChildPanel {

	private JLabel fontLabel, styleLabel, sizeLabel, colorLabel;
	private JComboBox fontCombo, styleCombo, sizeCombo;
	private JCheckBox strikeoutBox, underlineBox;
	private SectionHeader effectsHeader, colorHeader;
	private ColorPalettePanel palette;

	public FontPage(BaseDialog dialog) throws CellException {
		super(dialog);
		// The controls exist as soon as the page is constructed, before getUnitType loads them.
		onCancel();
	}

	protected final void onCancel() throws CellException {
		fontLabel = new JLabel(getString((short) 166));
		styleLabel = new JLabel(getString((short) 167));
		sizeLabel = new JLabel(getString((short) 168));
		colorLabel = new JLabel(getString((short) 169));
		effectsHeader = new SectionHeader(getString((short) 170));
		colorHeader = new SectionHeader(getString((short) 171));
		strikeoutBox = new JCheckBox(getString((short) 172));
		underlineBox = new JCheckBox(getString((short) 173));
		fontCombo = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getAvailableFontFamilyNames());
		styleCombo = new JComboBox();
		sizeCombo = new JComboBox();
		// Four entries from ids 174 to 177, so the list index equals the style index: 0 neither, 3
		// bold and italic.
		for (short i = 0; i <= 3; i++)
			styleCombo.addItem(getString((short) (174 + i)));
		// Sixteen sizes from ids 178 to 193; updateFormat parses the chosen text as whole points.
		for (short i = 0; i <= 15; i++)
			sizeCombo.addItem(getString((short) (178 + i)));
		// Eight by seven cells holding the View's 56 palette entries.
		palette = new ColorPalettePanel(8, 7, 16, true);
		for (int i = 0; i < 56; i++)
			palette.setColor(i, view.getPaletteEntry(i), false);
		layoutComponents();
	}

	final void layoutComponents() {
		// Labels sit in row 0 and their combos in row 1 of columns 0 to 2; row 2 holds the effects
		// section in column 0 and the color section across columns 1 and 2.
		BaseDialog.addToGrid(this, this, fontLabel, 0, 0, 1, 1, 1, 0, 0, 0, BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, this, fontCombo, 0, 1, 1, 1, 1, 0, 0, 0, BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, this, styleLabel, 1, 0, 1, 1, 1, 0, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, styleCombo, 1, 1, 1, 1, 1, 0, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, sizeLabel, 2, 0, 1, 1, 1, 0, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, sizeCombo, 2, 1, 1, 1, 1, 0, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, effectsHeader, 0, 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[1], 1, 18);
		BaseDialog.addToGrid(this, effectsHeader, strikeoutBox, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
		BaseDialog.addToGrid(this, effectsHeader, underlineBox, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
		BaseDialog.addToGrid(this, this, colorHeader, 1, 2, 2, 1, 1, 1, 0, 0, BaseDialog.margins[5], 1, 18);
		BaseDialog.addToGrid(this, colorHeader, colorLabel, 0, 0, 1, 1, 1, 0, 0, 0, BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, colorHeader, palette, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
		setInsetsEnabled(true);
	}

	protected final void getUnitType() {
		CellFormat format = getFormat();
		// Neither the palette nor the item events write the format while loading.
		palette.selectColor(format.getFontColor(), isShowing());
		// Names and sizes not in the lists leave no selection, and no selection is not written.
		fontCombo.setSelectedItem(null);
		fontCombo.setSelectedItem(format.getFontName());
		// Bold adds 1 and italic 2, e.g. a bold italic font selects index 3.
		styleCombo.setSelectedIndex((format.isFontBold() ? 1 : 0) + (format.isFontItalic() ? 2 : 0));
		sizeCombo.setSelectedItem(null);
		double points = format.getFontSizeInPoints();
		// Only whole sizes can match a list entry: 11.0 selects "11", while 10.5 leaves the size
		// box empty.
		if (points == (int) points)
			sizeCombo.setSelectedItem(Integer.toString((int) points));
		strikeoutBox.setSelected(format.isFontStrikeout());
		underlineBox.setSelected(format.isFontUnderline());
		try {
			// the preview leaves the border sheet
			applyFormatFlags(false, false);
		} catch (CellException e) {
			showError(e);
		}
		setListening(true);
	}

	/**
	 * Every attribute is rebuilt from the controls, not only the one that changed; an empty name
	 * or size box leaves that attribute as it is.
	 */
	private void updateFormat() throws CellException {
		CellFormat format = getFormat();
		if (fontCombo.getSelectedItem() != null)
			format.setFontName((String) fontCombo.getSelectedItem());
		format.setFontBold((styleCombo.getSelectedIndex() & 1) != 0);
		format.setFontItalic((styleCombo.getSelectedIndex() & 2) != 0);
		if (sizeCombo.getSelectedItem() != null)
			format.setFontSize(Integer.parseInt((String) sizeCombo.getSelectedItem()) * 20);
		format.setFontStrikeout(strikeoutBox.isSelected());
		format.setFontUnderline(underlineBox.isSelected());
		// Index -1 writes the window text color; a lower index leaves the font color unchanged.
		if (palette.getSelectedIndex() >= -1)
			format.setFontColor(palette.getSelectedIndex() >= 0 ? palette.getColor(palette.getSelectedIndex())
				: app.print.ViewHost.windowTextColor);
		applyFormat(format);
		setChildActive(true);
	}

	/**
	 * Palette clicks and item events share updateFormat, and any Throwable it raises is caught and
	 * dropped here.
	 */
	public final void handleChange(ColorChangeEvent event) {
		try {
			updateFormat();
		} catch (Throwable t) {}
	}

	public final void itemStateChanged(ItemEvent event) {
		// Ignored until getUnitType has loaded the controls and set listening.
		if (!listening) return;
		try {
			updateFormat();
		} catch (Throwable t) {}
	}
}
