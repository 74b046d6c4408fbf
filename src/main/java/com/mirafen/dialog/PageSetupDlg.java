package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.WindowEvent;

/**
 * Page Setup: the Sheet, Margins and Header & Footer pages of the view's print settings.
 */
public class PageSetupDlg extends BaseDialog {

	/**
	 * Static, so every PageSetupDlg reopens on the tab that was current when the last one closed.
	 */
	private static int lastTab;
	private OptionsTabbedPane tabs;

	public PageSetupDlg(final View view) throws DialogException {
		// show all pages
		this(view, 7);
	}

	public PageSetupDlg(final View view, final int n) throws DialogException {
		super(view, true);
		// n is a bit mask of the three tabs below, so it must be 1 to 7.
		if (n < 1 || n > 7) {
			throw new DialogException((short) 1);
		}
		this.setTitle(DialogResources.getLabel((short) 259));
		this.tabs = new OptionsTabbedPane();
		if ((n & 0x1) != 0x0) {
			this.tabs.addPanel(new PrintSettingsDlg(this), 1, DialogResources.getLabel((short) 260));
		}
		if ((n & 0x2) != 0x0) {
			this.tabs.addPanel(new PrintMarginsPanel(this), 2, DialogResources.getLabel((short) 261));
		}
		if ((n & 0x4) != 0x0) {
			this.tabs.addPanel(new PrintHeaderFooterPanel(this), 3, DialogResources.getLabel((short) 262));
		}
		this.tabs.selectTab(PageSetupDlg.lastTab);
		this.tabs.registerListener();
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

	protected final void onCancel() {
		// The dialog closes only if every tab passes validation.
		if (this.onApply()) {
			super.onCancel();
		}
	}

	protected final boolean onApply() {
		return this.tabs.validateAll();
	}

	public final void windowClosed(final WindowEvent windowEvent) {
		PageSetupDlg.lastTab = this.tabs.getCurrentTab();
		super.windowClosed(windowEvent);
	}
}
