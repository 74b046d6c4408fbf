/*
 * Dialog whose body is a tab pane of FormPanel pages above a row of OK, Cancel and Apply buttons.
 * Apply runs tryApply, and OK goes through confirm, which disposes only when tryApply succeeds.
 * tryApply asks each page that gained focus to execute a shared change set, then forwards that set
 * to the renderables. show selects the remembered tab and loadValues refreshes every page;
 * windowClosed stores the selected tab and resets the pages. prepare and unlockUi bracket both
 * applying and applyTo's undo.
 */
package app.colorchooser;

import com.mirafen.CellException;

import app.grid.ChangeSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public abstract class TabbedDialog extends BaseDialog
{
	JTabbedPane tabs;
	public JButton applyButton;

	/**
	 * The pages are added to tabs by the subclass; OK, Cancel and Apply sit in a row below them.
	 */
	protected TabbedDialog(Component component, String s, boolean flag,
			ResourceBundle resourcebundle) {
		super(component, s, flag, resourcebundle);
		tabs = new JTabbedPane();
		applyButton = new JButton("Apply");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// All three buttons report to this dialog's actionPerformed.
		buttons.add(okButton);
		buttons.add(cancelButton);
		buttons.add(applyButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		applyButton.addActionListener(this);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public final void actionPerformed(ActionEvent actionevent) 
	{
		// Apply is handled here; every other source goes to the superclass handler.
		if (actionevent.getSource() == applyButton)
			tryApply();
		else
			super.actionPerformed(actionevent);
	}

	// returns false when a tab rejects the changes; that tab is then selected
	protected final boolean tryApply() 
	{
		// When no page has gained focus nothing was edited, so apply succeeds without calling
		// prepare or unlockUi.
		if (!anyTabFocused())
			return true;
		prepare();
		try {
			ChangeSet changeset = null;
			// A change set is built only when some renderable is active; otherwise pages execute
			// with null.
			if (hasChanges())
				changeset = createChangeSet();
			// Pages run in tab order; the first rejection stops the loop, so later pages are not
			// executed and nothing is propagated, though unlockUi still runs.
			int i = 0, j = tabs.getTabCount();
			do 
			{
				if (i >= j)
					break;
				FormPanel source = getTab(i);
				if (source.isFocusGained() && !source.execute(changeset)) 
				{
					tabs.setSelectedIndex(i);
					return false;
				}
				i++;
			} while (true);
			// After success every page's button is disabled, and the renderables receive the
			// change set.
			setButtonsEnabled(false);
			if (changeset != null)
				propagateChanges(changeset);
			return true;
		} catch (CellException cellexception) 
		{
			showError(cellexception);
			return false;
		} finally 
		{
			unlockUi();
		}
	}

	protected abstract ChangeSet createChangeSet() throws CellException;

	protected abstract int getSelectedIndex();

	protected final JComponent getDefaultFocus() {
		// getTab casts each tab component to FormPanel, so every page added to tabs must be a
		// FormPanel.
		return getTab(tabs.getSelectedIndex()).getContentComponent();
	}

	protected final FormPanel getTab(int i) {
		return (FormPanel) tabs.getComponentAt(i);
	}

	protected final void loadValues() {
		int i = tabs.getTabCount();
		for (int j = 0; j < i; j++) {
			FormPanel formpanel = getTab(j);
			// Each page is validated, then entered, and its button is disabled so it starts out
			// unchanged.
			formpanel.onValidate();
			formpanel.onEnter();
			formpanel.setButtonEnabled(false);
		}

	}

	protected final boolean anyTabFocused() {
		int i = tabs.getTabCount();
		for (int j = 0; j < i; j++)
			if (getTab(j).isFocusGained())
				return true;

		return false;
	}

	protected final void confirm() {
		if (tryApply())
			dispose();
	}

	final void applyTo(ChangeSet changeset) 
	{
		// Undoes the given change set between prepare and unlockUi; null does nothing.
		if (changeset != null) 
		{
			prepare();
			try {
				changeset.undo();
			} catch (CellException cellexception) 
			{
				showError(cellexception);
			} finally 
			{
				unlockUi();
			}
		}
	}

	protected abstract void setSelectedIndex(int i);

	protected final void setButtonsEnabled(boolean flag) {
		int i = tabs.getTabCount();
		for (int j = 0; j < i; j++)
			getTab(j).setButtonEnabled(flag);

	}

	public final void show() {
		int i = getSelectedIndex();
		// The stored index is applied only when it is below the tab count.
		if (tabs.getTabCount() > i)
			tabs.setSelectedIndex(i);
		super.show();
	}

	public final void windowClosed(WindowEvent windowevent) {
		// The selected tab is saved before the pages reset, so the next show reopens it.
		setSelectedIndex(tabs.getSelectedIndex());
		int i = tabs.getTabCount();
		for (int j = 0; j < i; j++) {
			FormPanel formpanel = getTab(j);
			formpanel.reset();
		}

		super.windowClosed(windowevent);
	}
}
