/*
 * Options dialog that builds a tabbed pane with up to four panels, chosen by a bit mask, above an
 * OK/Apply/Cancel row. The tab last shown is kept in a static field across instances and restored
 * on the next open. Apply and Cancel both go through validation of all tabs.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.WindowEvent;

public class OptionsDlg extends BaseDialog {

	/**
	 * Shared by all instances; it is written on close and read when the next dialog is built.
	 */
	private static int lastTab;
	private OptionsTabbedPane tabs;

	/**
	 * n must be a mask from 1 to 15; 0 or any bit above the fourth throws DialogException code 1.
	 * For example, n = 5 (0b0101) adds only the display and auto-fill tabs.
	 */
	public OptionsDlg(final View view, final int n) throws DialogException {
		super(view, true);
		if (n < 1 || n > 15) {
			throw new DialogException((short) 1);
		}
		this.setTitle(DialogResources.getLabel((short) 82));
		this.tabs = new OptionsTabbedPane();
		// each bit of n enables one tab
		if ((n & 0x1) != 0x0) {
			this.tabs.addPanel(new DisplayOptionsPanel(this), 1, DialogResources.getLabel((short) 83));
		}
		if ((n & 0x2) != 0x0) {
			this.tabs.addPanel(new FormatPanel(this), 2, DialogResources.getLabel((short) 5));
		}
		if ((n & 0x4) != 0x0) {
			this.tabs.addPanel(new AutoFillItemsPanel(this), 3, DialogResources.getLabel((short) 93));
		}
		if ((n & 0x8) != 0x0) {
			this.tabs.addPanel(new PaletteDialog(this), 4, DialogResources.getLabel((short) 100));
		}
		// Restores the tab that was current when an earlier dialog closed; on the first open the
		// static default of 0 is passed.
		this.tabs.selectTab(OptionsDlg.lastTab);
		this.tabs.registerListener();
		// The tabs span all four columns of row 0; row 1 holds an empty filler label, then OK,
		// Apply and Cancel in columns 1 to 3.
		BaseDialog.addToGrid(this, this.getContentPane(), (Component) this.tabs, 0, 0, 4, 1, 0, 0, 0, 0,
				BaseDialog.margins[0], 1, 10);
		BaseDialog.addToGrid(this, this.getContentPane(), (Component) new Label(), 0, 1, 1, 1, 1, 0, 0, 0,
				BaseDialog.margins[1], 2, 10);
		BaseDialog.addToGrid(this, this.getContentPane(), (Component) super.okButton, 1, 1, 1, 1, 0, 0, 40, 0,
				BaseDialog.margins[1], 2, 10);
		BaseDialog.addToGrid(this, this.getContentPane(), (Component) super.applyButton, 2, 1, 1, 1, 0, 0, 25, 0,
				BaseDialog.margins[5], 2, 10);
		BaseDialog.addToGrid(this, this.getContentPane(), (Component) super.cancelButton, 3, 1, 1, 1, 0, 0, 20, 0,
				BaseDialog.margins[5], 2, 10);
	}

	@Override
	protected final void onCancel() {
		// Cancel closes the dialog only when every tab validates; otherwise the dialog stays open.
		if (this.onApply()) {
			super.onCancel();
		}
	}

	@Override
	protected final boolean onApply() {
		return this.tabs.validateAll();
	}

	@Override
	public final void windowClosed(final WindowEvent windowEvent) {
		// Read before super.windowClosed, while the tabs are still in place.
		OptionsDlg.lastTab = this.tabs.getCurrentTab();
		super.windowClosed(windowEvent);
	}
}
