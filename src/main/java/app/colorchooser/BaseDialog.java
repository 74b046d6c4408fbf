/*
 * Abstract dialog base that brackets loading and applying of values with a lock on a sheet panel,
 * and supplies small factories for widgets whose text passes through localize. show() holds the
 * lock from getLockTarget() while loadValues() runs, then unwinds it around the visible dialog and
 * rewinds it afterwards. confirm() holds the lock around onApply() and disposes only on success,
 * reporting failures through showError, which wraps the message box in saveState/restoreState.
 * Registered Renderable objects receive each ChangeSet through propagateChanges and are polled by
 * hasChanges.
 */
package app.colorchooser;

import com.mirafen.CellDialog;
import com.mirafen.GridLayoutHelper;
import com.mirafen.SheetPanel;

import app.grid.ChangeSet;
import app.grid.Renderable;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public abstract class BaseDialog extends CellDialog
{
	/**
	 * Renderables that propagateChanges feeds and hasChanges polls, read in index order.
	 */
	private Vector renderables = new Vector();

	protected BaseDialog(Component component, String s, boolean flag, 
			ResourceBundle resourcebundle) {
		// The superclass gets an empty title and the real one is set afterwards, so the title also
		// goes through localize.
		super(component, "", flag);
		setTitle(localize(s));
	}

	protected final void playBeep() {
		Toolkit.getDefaultToolkit().beep();
	}

	protected final ButtonGroup createButtonGroup() {
		return new ButtonGroup();
	}

	protected final JComboBox createComboBox(boolean flag) {
		JComboBox combobox = new JComboBox();
		combobox.setEditable(flag);
		return combobox;
	}

	protected final ListenerManager createListenerPanel() {
		return new ListenerManager();
	}

	protected final GridLayoutHelper createPanel() {
		return createListenerPanel();
	}

	protected final JLabel createLabel(String s) {
		return new JLabel(localize(s));
	}

	// the localized text is "label;mnemonic"
	protected final JRadioButton createRadioButton(String s, boolean flag) {
		// For example "Red;R" gives the label "Red" and mnemonic 'R', while an empty string gives
		// an empty label and no mnemonic.
		String as[] = splitTokens(localize(s));
		JRadioButton radiobutton = new JRadioButton(as.length > 0 ? as[0] : "",
				flag);
		if (as.length > 1)
			radiobutton.setMnemonic(as[1].charAt(0));
		return radiobutton;
	}

	protected final TitledPanel createStatusLabel(String s) {
		return new TitledPanel(localize(s));
	}

	protected final void propagateChanges(ChangeSet changeset) {
		// Every renderable, in registration order, renders the same change set.
		for (int i = 0, j = renderables.size(); i < j; i++) {
			Renderable renderable = (Renderable) renderables.elementAt(i);
			renderable.render(changeset);
		}

	}

	protected abstract void prepare();

	protected abstract SheetPanel getLockTarget();

	protected final String localize(String s) 
	{
		return (s);
	}

	protected abstract void loadValues();

	protected void confirm() 
	{
		SheetPanel sheetpanel = getLockTarget();
		// The lock is held only while onApply and dispose run; on failure the dialog stays open
		// and focus returns to the default focus component.
		if (sheetpanel != null)
			sheetpanel.getLock();
		try {
			onApply();
			dispose();
		} catch (Throwable throwable) {
			showError(throwable);
			getDefaultFocus().requestFocus();
		} finally 
		{
			// Released in finally, so the lock is freed whether apply succeeded, threw, or dispose
			// threw.
			if (sheetpanel != null)
				sheetpanel.releaseLock();
		}
	}

	protected abstract void unlockUi();

	protected abstract void restoreState(int i);

	protected void onApply() {
	}

	public void show() {
		SheetPanel sheetpanel = getLockTarget();
		if (sheetpanel != null) {
			sheetpanel.getLock();
			try {
				loadValues();
			} finally {
				sheetpanel.releaseLock();
			}
			// The count from unwindLock is kept so rewindLock can restore it once super.show()
			// returns, even if show throws.
			int i = sheetpanel.unwindLock();
			try {
				super.show();
			} finally {
				sheetpanel.rewindLock(i);
			}
		} else {
			loadValues();
			super.show();
		}
	}

	protected final void showError(Throwable throwable) {
		// The value from saveState is handed back to restoreState in finally, even if the message
		// box throws.
		int i = saveState();
		try {
			playBeep();
			String s = throwable.getMessage();
			// An exception with a null or empty message shows its toString in parentheses instead,
			// so the box is never blank.
			if (s == null || s.equals(""))
				s = "( " + throwable + " )";
			// 0 is JOptionPane.ERROR_MESSAGE.
			JOptionPane.showMessageDialog(this, s, localize("mainTitle"), 0);
		} finally {
			restoreState(i);
		}
	}

	protected final String[] splitTokens(String s) {
		if (s != null) {
			// StringTokenizer skips empty tokens, so "a;;b" yields two elements; null input yields
			// an empty array.
			StringTokenizer stringtokenizer = new StringTokenizer(s, ";");
			int i = stringtokenizer.countTokens();
			String as[] = new String[i];
			for (int j = 0; j < i; j++)
				as[j] = stringtokenizer.nextToken();

			return as;
		} else {
			return new String[0];
		}
	}

	protected abstract int saveState();

	protected final boolean hasChanges() {
		// Returns true as soon as any renderable reports isActive, and false when the list is
		// empty.
		for (int i = 0, j = renderables.size(); i < j; i++) {
			Renderable renderable = (Renderable) renderables.elementAt(i);
			if (renderable.isActive())
				return true;
		}

		return false;
	}

	public void windowClosed(WindowEvent windowevent) {
		super.windowClosed(windowevent);
	}
}
