/*
 * Base for dialogs tied to a View: it wraps the view's lock calls, reaches the sheet and selection
 * ranges through the view's SheetView, and builds a CellSnapshot under the lock when there are
 * changes. Construction and each window activation take the lock, call childIsActive and release
 * it in a finally block. Closing the window clears view and buffer; after that, syncView does
 * nothing, and other view-based methods must not be called.
 */
package com.mirafen.dialog;

import com.mirafen.CellEditHandler;
import com.mirafen.CellException;
import com.mirafen.CellRange2;
import com.mirafen.CellSnapshot;
import com.mirafen.DataValidation;
import com.mirafen.Sheet;
import com.mirafen.SheetPanel;
import com.mirafen.SheetView;
import com.mirafen.SpreadsheetConstants;
import com.mirafen.View;

import java.awt.event.WindowEvent;

abstract class BaseDialog2 extends app.colorchooser.BaseDialog implements SpreadsheetConstants {

	View view;
	private app.model.TextBuffer buffer;

	/**
	 * Runs syncView at once, which is skipped when view is null.
	 */
	BaseDialog2(final View view, final String s, final boolean b) {
		super(view, s, b, null);
		this.view = view;
		this.buffer = new app.model.TextBuffer();
		this.syncView();
	}

	final void checkLock() throws CellException {
		// A selection of other than exactly one range throws CellException code 14.
		if (this.getValidationState() != 1) {
			this.failWith((short) 14);
		}
	}

	/**
	 * The finally block releases the lock even if childIsActive throws, so the view is never left
	 * locked.
	 */
	private void syncView() {
		if (this.view != null) {
			this.prepare();
			try {
				this.view.childIsActive();
			} finally {
				this.unlockUi();
			}
		}
	}

	private final CellEditHandler getEditHandler() {
		return (CellEditHandler) this.getSheetView().getOwner();
	}

	/**
	 * Returns null when hasChanges is false, or after a CellException has been shown through
	 * showError; the lock is released on every path.
	 */
	final CellSnapshot createSnapshot(final int n) {
		if (this.hasChanges()) {
			this.prepare();
			try {
				return new CellSnapshot(this.getEditHandler(), null, null, n, this.getTitle());
			} catch (CellException e) {
				this.showError(e);
			} finally {
				this.unlockUi();
			}
		}
		return null;
	}

	protected final void prepare() {
		this.view.getLock();
	}

	protected final SheetPanel getLockTarget() {
		return this.view;
	}

	final CellRange2 getValidationRange(final int n) {
		return this.getValidation().get(n);
	}

	protected final void unlockUi() {
		this.view.releaseLock();
	}

	protected final void restoreState(final int n) {
		this.view.rewindLock(n);
	}

	private final DataValidation getValidation() {
		return this.getSheetView().getSelectionRanges();
	}

	/**
	 * Counts the current selection ranges; checkLock accepts only a count of 1.
	 */
	private final int getValidationState() {
		return this.getValidation().size();
	}

	final Sheet getSheet() {
		return this.getSheetView().getSheet();
	}

	private final SheetView getSheetView() {
		return (SheetView) this.view.getSSView();
	}

	private final void failWith(final short n) throws CellException {
		throw new CellException(n);
	}

	/**
	 * Returns whatever unwindLock reports for the view.
	 */
	protected final int saveState() {
		return this.view.unwindLock();
	}

	@Override
	public final void windowActivated(final WindowEvent windowEvent) {
		this.syncView();
	}

	@Override
	public final void windowClosed(final WindowEvent windowEvent) {
		super.windowClosed(windowEvent);
		// Later activations see a null view and skip syncing.
		this.view = null;
		this.buffer = null;
	}

}
