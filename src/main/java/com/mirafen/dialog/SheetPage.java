package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Borders of the cells. Every checked border gets the chosen line style and color, every
 * unchecked one none. The style index is the border code, 0 none to 7 hair line. The preview
 * shows the border sheet while this page is current.
 */
class SheetPage extends DialogChildPanel {

	private SectionHeader bordersHeader, styleHeader, colorHeader;
	/**
	 * Top, left, right, bottom, horizontal and vertical inside, in that order.
	 */
	private JCheckBox[] borderBoxes;
	private JCheckBox outlineBox;
	private JComboBox styleCombo;
	private ColorPalettePanel palette;

	public SheetPage(BaseDialog dialog) throws CellException {
		super(dialog);
		onCancel();
	}

	protected final void onCancel() throws CellException {
		bordersHeader = new SectionHeader(getString((short) 195));
		styleHeader = new SectionHeader(getString((short) 196));
		colorHeader = new SectionHeader(getString((short) 197));
		outlineBox = new JCheckBox(getString((short) 198));
		borderBoxes = new JCheckBox[6];
		for (int i = 0; i < 6; i++)
			borderBoxes[i] = new JCheckBox(getString((short) (199 + i)));
		styleCombo = new JComboBox();
		for (short i = 0; i <= 7; i++)
			styleCombo.addItem(getString((short) (205 + i)));
		palette = new ColorPalettePanel(8, 7, 16, true);
		for (int i = 0; i < 56; i++)
			palette.setColor(i, view.getPaletteEntry(i), false);
		layoutComponents();
	}

	final void layoutComponents() {
		BaseDialog.addToGrid(this, this, bordersHeader, 0, 0, 1, 2, 1, 1, 0, 0, BaseDialog.margins[0], 1, 18);
		BaseDialog.addToGrid(this, bordersHeader, outlineBox, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
		for (int i = 0; i < 6; i++)
			BaseDialog.addToGrid(this, bordersHeader, borderBoxes[i], 0, i + 1, 1, 1, 1, 1, 0, 0,
				BaseDialog.margins[0], 0, 17);
		BaseDialog.addToGrid(this, this, styleHeader, 1, 0, 1, 1, 1, 0, 0, 0, BaseDialog.margins[2], 2, 18);
		BaseDialog.addToGrid(this, styleHeader, styleCombo, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, this, colorHeader, 1, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[5], 1, 18);
		BaseDialog.addToGrid(this, colorHeader, palette, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
		setInsetsEnabled(true);
	}

	protected final void getUnitType() {
		CellFormat format = getFormat();
		short[] borders = { format.getTopBorder(), format.getLeftBorder(), format.getRightBorder(),
			format.getBottomBorder(), format.getHorizontalInsideBorder(), format.getVerticalInsideBorder() };
		int[] colors = { format.getTopBorderColor(), format.getLeftBorderColor(), format.getRightBorderColor(),
			format.getBottomBorderColor(), format.getHorizontalInsideBorderColor(),
			format.getVerticalInsideBorderColor() };
		// Style and color come from the first border that is set; nothing is written while loading.
		int first = 0;
		while (first < 5 && borders[first] == CellFormat.eBorderNone)
			first++;
		palette.selectColor(colors[first], isShowing());
		styleCombo.setSelectedIndex(borders[first] != CellFormat.eBorderNone && borders[first] <= CellFormat.eBorderHair
			? borders[first] : CellFormat.eBorderThin);
		for (int i = 0; i < 6; i++)
			borderBoxes[i].setSelected(borders[i] != CellFormat.eBorderNone);
		outlineBox.setSelected(borderBoxes[0].isSelected() && borderBoxes[1].isSelected()
			&& borderBoxes[2].isSelected() && borderBoxes[3].isSelected());
		try {
			// switches the preview to the border sheet
			applyFormatFlags(false, false);
		} catch (CellException e) {
			showError(e);
		}
		setListening(true);
	}

	private void updateFormat() throws CellException {
		CellFormat format = getFormat();
		short style = (short) styleCombo.getSelectedIndex();
		int color = palette.getSelectedIndex() >= 0 ? palette.getColor(palette.getSelectedIndex()).getRGB()
			: app.print.ViewHost.windowTextColor.getRGB();
		format.setTopBorder(borderBoxes[0].isSelected() ? style : CellFormat.eBorderNone);
		format.setLeftBorder(borderBoxes[1].isSelected() ? style : CellFormat.eBorderNone);
		format.setRightBorder(borderBoxes[2].isSelected() ? style : CellFormat.eBorderNone);
		format.setBottomBorder(borderBoxes[3].isSelected() ? style : CellFormat.eBorderNone);
		format.setHorizontalInsideBorder(borderBoxes[4].isSelected() ? style : CellFormat.eBorderNone);
		format.setVerticalInsideBorder(borderBoxes[5].isSelected() ? style : CellFormat.eBorderNone);
		// A color missing from the palette (no selection) is left as it is.
		if (palette.getSelectedIndex() >= -1) {
			format.setTopBorderColor(color);
			format.setLeftBorderColor(color);
			format.setRightBorderColor(color);
			format.setBottomBorderColor(color);
			format.setHorizontalInsideBorderColor(color);
			format.setVerticalInsideBorderColor(color);
		}
		applyFormat(format);
		setChildActive(true);
	}

	public final void handleChange(ColorChangeEvent event) {
		try {
			updateFormat();
		} catch (Throwable t) {}
	}

	public final void itemStateChanged(ItemEvent event) {
		if (!listening) return;
		// The outline box checks or clears the four outer borders together, and stays checked
		// exactly while all four are.
		setListening(false);
		if (event.getSource() == outlineBox)
			for (int i = 0; i < 4; i++)
				borderBoxes[i].setSelected(outlineBox.isSelected());
		outlineBox.setSelected(borderBoxes[0].isSelected() && borderBoxes[1].isSelected()
			&& borderBoxes[2].isSelected() && borderBoxes[3].isSelected());
		setListening(true);
		try {
			updateFormat();
		} catch (Throwable t) {}
	}
}
