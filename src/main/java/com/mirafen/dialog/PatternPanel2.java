/*
 * Panel for a cell pattern: a 56-entry color palette picks the pattern foreground, and two
 * mutually exclusive check boxes pick pattern 0 or 1. The constructor builds and lays out the
 * controls through onCancel. getUnitType loads the current CellFormat into them and then turns
 * listening on. After that, each palette or check-box change writes the pattern and color back
 * through applyFormat and marks the child active. Exceptions from writing are swallowed.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import java.awt.Component;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

class PatternPanel2 extends DialogChildPanel {

	private ColorPalettePanel palette;
	private JCheckBox patternCheckBox, patternFgCheckBox;
	private SectionHeader labelLeft, labelRight;

	public PatternPanel2(final BaseDialog baseDialog) throws CellException {
		super(baseDialog);
		// Builds every control and copies the palette; the constructor depends on this call to
		// create the panel's contents.
		this.onCancel();
	}

	@Override
	protected final void onCancel() throws CellException {
		this.labelLeft = new SectionHeader(this.getString((short) 214));
		this.labelRight = new SectionHeader(this.getString((short) 216));
		this.palette = new ColorPalettePanel(8, 7, 16, true);
		// The group makes the two check boxes exclusive, so exactly one of pattern 0 or 1 is
		// chosen once one is set.
		final ButtonGroup buttonGroup = new ButtonGroup();
		this.patternCheckBox = new JCheckBox(this.getString((short) 217), false);
		this.patternFgCheckBox = new JCheckBox(this.getString((short) 218), false);
		buttonGroup.add(this.patternCheckBox);
		buttonGroup.add(this.patternFgCheckBox);
		// Copies palette entries 0 to 55 from the view into the palette panel.
		for (int i = 0; i < 56; ++i) {
			this.palette.setColor(i, view.getPaletteEntry(i), false);
		}
		this.layoutComponents();
	}

	final void layoutComponents() {
		// The two section headers fill columns 0 and 1 of this panel; the palette sits inside the
		// left header, and the two check boxes are stacked in rows 0 and 1 inside the right
		// header.
		BaseDialog.addToGrid(this, this, this.labelLeft, 0, 0, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0], 0, 18);
		BaseDialog.addToGrid(this, this.labelLeft, (Component) this.palette, 0, 0, 1, 1, 1, 1, 0, 0,
				BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, this, this.labelRight, 1, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2], 0, 18);
		BaseDialog.addToGrid(this, this.labelRight, (Component) this.patternCheckBox, 0, 0, 1, 1, 1, 1,
				0, 0, BaseDialog.margins[0], 0, 17);
		BaseDialog.addToGrid(this, this.labelRight, (Component) this.patternFgCheckBox, 0, 1, 1, 1, 1, 1,
				0, 0, BaseDialog.margins[0], 0, 17);
		this.setInsetsEnabled(true);
	}

	@Override
	protected final void getUnitType() {
		final CellFormat format = this.getFormat();
		// Pattern 0 checks the first box, and any other value checks the second.
		if (format.getPattern() == 0) {
			this.patternCheckBox.setSelected(true);
		} else {
			this.patternFgCheckBox.setSelected(true);
		}
		// The palette selects without notifying, so loading doesn't write the format. Automatic
		// maps to -1; applyFormat turns any negative index back into AUTOMATIC.
		this.palette.selectColor(format.getPatternFG(), this.isShowing());
		// Turned on only after loading, so if listening was off, the setSelected calls above did
		// not reach applyFormat through itemStateChanged.
		this.setListening(true);
	}

	private void applyFormat() throws CellException {
		final CellFormat format = this.getFormat();
		// First box checked gives pattern 0; otherwise 1.
		format.setPattern((short) (this.patternCheckBox.isSelected() ? 0 : 1));
		format.setPatternFG(
				(this.palette.getSelectedIndex() >= 0) ? this.palette.getColor(this.palette.getSelectedIndex())
						: app.print.ViewHost.windowTextColor);
		this.applyFormat(format);
		this.setChildActive(true);
	}

	@Override
	public final void handleChange(final ColorChangeEvent event) {
		// Picking a color forces the second box, so the pattern written is 1 along with the new
		// foreground.
		this.patternFgCheckBox.setSelected(true);
		try {
			this.applyFormat();
		} catch (Throwable t) {
		}
	}

	@Override
	public final void itemStateChanged(final ItemEvent itemEvent) {
		// Ignores changes until getUnitType has loaded the format.
		if (!this.listening) return;
		try {
			this.applyFormat();
		} catch (Throwable t) {
		}
	}
}
