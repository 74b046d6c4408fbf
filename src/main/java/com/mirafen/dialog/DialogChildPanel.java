package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.GRObject;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Base class for panels placed inside a dialog.  The panel listens to its
 * components and enables the dialog's apply button when they change.
 */
abstract class DialogChildPanel extends JPanel implements KeyListener, ActionListener, ItemListener,
                                                        FocusListener, TextListener, AdjustmentListener, DialogListener,
                                                        DocumentListener, ListSelectionListener {
    protected View view;
    private BaseDialog dialog;
    private boolean childIsActive;
    private boolean insetsEnabled;
    boolean listening;
    private boolean textEdited;

    /**
     * Initialize the panel with the BaseDialog <code>d</code>.
     *
     * @param d the dialog that owns this panel.
     */
    protected DialogChildPanel(BaseDialog d) {
        // The dialog must be set before setChildActive, which dereferences dialog.applyButton.
        dialog = d;
        // The panel shares the owning dialog's view.
        this.view = d.view;
        setChildActive(false);
        setInsetsEnabled(false);
        setListening(false);
        textEdited=false;
    }

    /**
     * Creates and fills the components of the panel.
     */
    abstract void onCancel() throws CellException;

    /**
     * Loads the current settings into the components of the panel.
     */
    abstract void getUnitType();

    /**
     * Applies the settings of the panel.
     *
     * @return <code>true</code> by default.
     */
    protected boolean checkSheetProtection() {
        return true;
    }

    /**
     * Enable or disable the dialog's <b>Apply</b> button and record whether the panel has changes.
     *
     * @param setEnabled <code>true</code> if the panel has changes; <code>false</code> otherwise.
     */
    final void setChildActive(boolean setEnabled) {
        // The Apply button state and childIsActive are always set together.
        dialog.applyButton.setEnabled(setEnabled);
        childIsActive = setEnabled;
        // Every change of the active state clears textEdited. A further text event needs a new key
        // press before it can enable Apply.
        textEdited=false;
    }

    /**
     * Return whether the panel has changes.
     *
     * @return the value last passed to {@link #setChildActive(boolean)}.
     */
    final boolean positionDialog() {
        return childIsActive;
    }

    /**
     * Set the insets flag of this panel.
     *
     * @param setEnabled the new value of the flag.
     * @see DialogChildPanel#isAccepted()
     */
    final void setInsetsEnabled(boolean setEnabled) {
        insetsEnabled = setEnabled;
    }

    /**
     * Return the insets flag of this panel.
     *
     * @return the value last passed to {@link #setInsetsEnabled(boolean)}.
     */
    final boolean isAccepted() {
        return insetsEnabled;
    }

    /**
     * Set whether changes in the components enable the <b>Apply</b> button.
     *
     * @param listening <code>true</code> to react to changes; <code>false</code> otherwise.
     * @see DialogChildPanel#setChildActive(boolean)
     */
    final void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Return the layout flag shared by the dialogs.
     *
     * @return the shared layout flag.
     */
    final boolean onApply() {
        // inLayout is a static field of BaseDialog, so this flag is shared by all dialogs and
        // panels.
        return BaseDialog.inLayout;
    }

    /**
     * Set the layout flag shared by the dialogs.
     *
     * @param modified the new value of the flag.
     * @see DialogChildPanel#onApply()
     */
    final void setModified(boolean modified) {
        BaseDialog.inLayout = modified;
    }

    /**
     * Return the label for a string resource.
     *
     * @param stringResourceID the id of the label.
     * @return the label text.
     */
    final String getString(short stringResourceID) {
        return DialogResources.getLabel(stringResourceID);
    }

    /**
     * Show the exception through the owning dialog.
     *
     * @param e the <code>Exception</code> to show.
     */
    final void showError(Exception e) {
        dialog.showError(e);
    }

    /**
     * Refresh the preview of the owning <code>FormatCellsDlg</code>.
     *
     * @param propertySet first flag passed to the dialog.
     * @param flagSet second flag passed to the dialog.
     */
    final void applyFormatFlags(boolean propertySet, boolean flagSet) throws CellException {
        ((FormatCellsDlg)dialog).refreshPreview(propertySet, flagSet);
    }

    /**
     * Apply a cell <code>format</code> through the owning <code>FormatCellsDlg</code>.
     *
     * @param newFormat the <code>CellFormat</code> to apply.
     */
    final void applyFormat(CellFormat newFormat) throws CellException {
       ((FormatCellsDlg)dialog).applyFormat(newFormat);
    }

    /**
     * Get the copy <code>CellFormat</code> of the owning <code>FormatCellsDlg</code>.
     *
     * @return the copy <code>CellFormat</code>.
     * @see DialogChildPanel#setFormat(CellFormat)
     */
    final CellFormat getFormat() {
       // The owner must be a FormatCellsDlg, otherwise the cast throws ClassCastException. The
       // same holds for applyFormatFlags, applyFormat, setFormat and getDefaultFormat.
       return ((FormatCellsDlg)dialog).getCopyFormat();
    }

    /**
     * Set the preview <code>CellFormat</code> of the owning <code>FormatCellsDlg</code>.
     *
     * @param newFormat the new preview <code>CellFormat</code>.
     */
    final void setFormat(CellFormat newFormat) {
       ((FormatCellsDlg)dialog).setPreviewFormat(newFormat);
    }

    /**
     * Get the copy <code>CellFormat</code> of the owning <code>FormatCellsDlg</code>.
     *
     * @return the copy <code>CellFormat</code>.
     */
    final CellFormat getDefaultFormat() {
      return ((FormatCellsDlg)dialog).getCopyFormat();
    }

    /**
     * Return the {@link com.mirafen.GRObject} of the owning <code>FormatObjectDlg</code>.
     *
     * @return the object being formatted.
     */
    final GRObject getGRObject() {
        // The owner must be a FormatObjectDlg, otherwise the cast throws ClassCastException.
        return ((FormatObjectDlg)dialog).getObject();
    }


    /**
     * Return the insets of the panel, enlarged by 10 pixels on every side.
     *
     * @return the enlarged <code>Insets</code>.
     */
    public final Insets getInsets() {
        Insets insets=super.getInsets();
        // A new Insets is returned each time. For example, super insets of 2,3,2,3 become
        // 12,13,12,13.
        return new Insets(insets.top+10,insets.left+10,insets.bottom+10,insets.right+10);
    }

    /**
     * Marks the text as edited when the key comes from a <code>TextComponent</code>
     * and passes the event on to the dialog.
     *
     * @param event A KeyEvent representing the key being pressed.
     * @see KeyEvent
     */
    public void keyPressed(KeyEvent event) {
        // Only AWT TextComponent sources set textEdited; Swing JTextComponent sources do not.
        // Every key is still forwarded to the dialog.
        if (event.getSource() instanceof TextComponent)
            textEdited=true;
        dialog.keyPressed(event);
    }

    /**
     * Enables the <b>Apply</b> button while listening.
     *
     * @param event The ItemEvent representing the event.
     * @see ItemEvent
     */
    public void itemStateChanged(ItemEvent event) {
        // listening is false from the constructor until a panel enables it, so loading settings
        // does not enable Apply.
        if (listening)
            setChildActive(true);
    }

    /**
     * Enables the <b>Apply</b> button while listening, but only after a key
     * was pressed in a text component.
     *
     * @param event The TextEvent representing the event.
     * @see TextEvent
     */
    public void textValueChanged(TextEvent event) {
        if (listening) {
            // Text set by code fires this event without a key press. Only text typed after a key
            // press enables Apply.
            if(textEdited){
                setChildActive(true);
            }

        }
    }

    /**
     * Enables the <b>Apply</b> button while listening.
     *
     * @param event The AdjustmentEvent representing the event.
     * @see AdjustmentEvent
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
        if (listening) {
            setChildActive(true);
        }
    }

    /**
     * Enables the <b>Apply</b> button while listening.
     *
     * @param event The ColorChangeEvent representing the event.
     * @see ColorChangeEvent
     */
    public void handleChange(ColorChangeEvent event) {
        if (listening) {
            setChildActive(true);
        }
    }

    /**
     * Tells the view that a child is active and selects the text of a text component.
     *
     * @param event The FocusEvent representing the event.
     * @see FocusEvent
     */
    public final void focusGained(FocusEvent event) {
        // The view is told on every focus gain, whatever the source component.
        view.childIsActive();
        if(event.getSource() instanceof JTextComponent)
            ((JTextComponent)event.getSource()).selectAll();
    }

    /**
     * Resets the selection of a text component to its beginning when focus is lost.
     *
     * @param event The FocusEvent representing the event.
     * @see FocusEvent
     */
    public void focusLost(FocusEvent event) {
        if(event.getSource() instanceof JTextComponent)
            ((JTextComponent)event.getSource()).select(0,0);
    }

    /**
     * Does nothing.
     *
     * @param event The ActionEvent representing the event.
     * @see ActionEvent
     */
    public void actionPerformed(ActionEvent event) {}

    /**
     * Does nothing.
     *
     * @param event The KeyEvent representing the key being released.
     * @see KeyEvent
     */
    public final void keyReleased(KeyEvent event) {}

    /**
     * Does nothing.
     *
     * @param event The KeyEvent representing the key being typed.
     * @see KeyEvent
     */
    public final void keyTyped(KeyEvent event) {}

    /**
     * Enables the <b>Apply</b> button.
     *
     * @param event The DocumentEvent representing the event.
     */
    public final void insertUpdate(DocumentEvent event) {
        // Unlike item, text, adjustment and color events, document events enable Apply whether or
        // not the panel is listening.
        setChildActive(true);
    }

    /**
     * Enables the <b>Apply</b> button.
     *
     * @param event The DocumentEvent representing the event.
     */
    public final void removeUpdate(DocumentEvent event) {
        setChildActive(true);
    }

    /**
     * Enables the <b>Apply</b> button.
     *
     * @param event The DocumentEvent representing the event.
     */
    public final void changedUpdate(DocumentEvent event) {
        setChildActive(true);
    }

    /**
     * Enables the <b>Apply</b> button.
     *
     * @param event The ListSelectionEvent representing the event.
     */
    public void valueChanged(ListSelectionEvent event) {
        // List selection changes enable Apply whether or not the panel is listening.
        setChildActive(true);
    }
}
