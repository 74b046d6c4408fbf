/*
 * Sets the height of the selected rows, either as automatic or as a custom value in centimeters or
 * inches. The constructor builds the widgets, fills them from the first selected row through
 * loadRowHeight, and lays them out. onCancel parses the text, converts it to twips and applies it
 * to every selection range under the view lock. A define button opens DefRowHeightDlg and may
 * reload the default height. The listeners keep the auto, custom and default boxes and the text in
 * step, using the inherited value storage, the inLayout unit flag and the modified flag.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class RowHeightDlg extends BaseDialog {

    private JCheckBox autoCheck, customCheck;

    private JTextField heightField;

    private JCheckBox defaultCheck;

    private JButton defineButton;

    private JComboBox unitsCombo;

    public RowHeightDlg(View view) throws CellException {

        super(view, true);

        setTitle(DialogResources.getLabel((short) 26));

        // The group makes auto and custom mutually exclusive; custom starts selected.
        ButtonGroup group = new ButtonGroup();
        autoCheck = new JCheckBox(DialogResources.getLabel((short) 28));
        customCheck = new JCheckBox(DialogResources.getLabel((short) 29));
        autoCheck.setSelected(false);
        customCheck.setSelected(true);
        group.add(autoCheck);
        group.add(customCheck);

        // initialize components
        heightField = new JTextField();
        defaultCheck = new JCheckBox(DialogResources.getLabel((short) 30));
        defineButton = new JButton(DialogResources.getLabel((short) 34));
        Label unitsLabel = new Label(DialogResources.getLabel((short) 31));
        unitsCombo = new JComboBox();

        SectionHeader section = new SectionHeader(DialogResources.getLabel((short) 27));

        // Must follow creation of unitsCombo and heightField, because it fills both.
        loadRowHeight();

        addToGrid(this, getContentPane(), section, 0, 0, 2, 3, 0, 0, 0, 0,
                margins[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);

        addToGrid(this, section, autoCheck, 0, 0, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, section, customCheck, 0, 1, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

        addToGrid(this, section, heightField, 0, 2, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, section, defaultCheck, 0, 3, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);

        addToGrid(this, getContentPane(), unitsLabel, 0, 3, 1, 1, 1, 1, 0, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

        addToGrid(this, getContentPane(), unitsCombo, 1, 3, 1, 1, 1, 1, 0, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

        addToGrid(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20, 0,
                new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20,
                0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), defineButton, 2, 2, 1, 1, 0, 0, 20,
                0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH);

    }

    private void loadRowHeight() throws CellException {
        // Combo index 0 maps to unit type 1 and index 1 to unit type 2 through the +1 and -1
        // conversions, so this order matters.
        unitsCombo.addItem(DialogResources.getLabel((short) 32));
        unitsCombo.addItem(DialogResources.getLabel((short) 33));

        int row = view.getSelStartRow();

        // heights are in twips (1440 per inch); unit type 1 is centimeters, 2 is inches
        double height = view.getRowHeight(row);
        // Example: 720 twips gives 0.5 inches, or 1.27 centimeters when inLayout is set.
        if (inLayout)
            setValue(height / 1440.0 * 2.54, 1);
        else
            setValue(height / 1440.0, 2);

        unitsCombo.setSelectedIndex(getUnitType() - 1);

        // For an automatic row the height text is left empty, and the default box mirrors whether
        // the default height is automatic.
        if (view.isRowHeightAutomatic(row)) {
            autoCheck.setSelected(true);
            defaultCheck.setSelected(view
                    .isDefaultRowHeightAutomatic());
        } else {
            if (height == view.getDefaultRowHeight())
                defaultCheck.setSelected(true);

            // Formatting and the later parse both use the default-locale NumberFormat, so the
            // decimal separator round-trips.
            String formatedNumber = NumberFormat.getInstance().format(
                    getValue(getUnitType()));
            heightField.setText(formatedNumber);
        }
    }

    protected final void onCancel() {

        try {

            double twips = 0;
            int type = unitsCombo.getSelectedIndex() + 1;

            // When auto is selected the text is not parsed, and the height below is read through
            // getValue with no new setValue.
            if (!autoCheck.isSelected()) {

                try {

                    setValue(NumberFormat.getInstance()
                            .parse(heightField.getText()).doubleValue(), type);

                } catch (Throwable th) {
                    // Any parse failure becomes a plain Exception that is caught below and shown,
                    // and the base-class handling is skipped. NumberFormat stops at the first bad
                    // character, so "12abc" parses as 12.
                    throw new Exception(
                            "You have entered an invalid number format.");
                }

            }

            double checkPrecision = getValue(type);

            if (type == 1) {

                // Adding .5 and then truncating in the int cast rounds positive values; 2.54 cm
                // gives 1440.5, which becomes 1440 twips. inLayout records centimeters for the
                // next load.
                twips = checkPrecision / 2.54 * 1440.0 + .5;

                inLayout = true;

            } else if (type == 2) {

                twips = checkPrecision * 1440.0 + .5;

                inLayout = false;
            }

            // The finally block releases the lock even if setRowHeight throws partway through the
            // ranges.
            view.getLock();
            try {

                int sel = view.getSelectionCount();

                for (int i = 0; i < sel; i++) {
                    RangeRef ref = view.getSelection(i);

                    // Each range sets rows row1 through row2; the auto flag is passed along with
                    // the twips value.
                    view.setRowHeight(ref.getRow1(), ref.getRow2(),
                            (int) twips, false, autoCheck.isSelected());
                }

            } finally {

                view.releaseLock();
            }

            // Reached only when every step above succeeded.
            super.onCancel();

        } catch (Exception ex) {
            showError(ex);
        }
    }

    private void editDefaultHeight() {

        DefRowHeightDlg dlg = new DefRowHeightDlg(view);

        dlg.show();

        // Returns when the define dialog reports acceptance; reloads only when it does not and the
        // default box is ticked.
        if (dlg.isAccepted())
            return;

        if (this.defaultCheck.isSelected())
            loadDefaultHeight();
    }

    /**
     * Uses the same conversion as loadRowHeight, but from the default height; an automatic default
     * clears the text.
     */
    private void loadDefaultHeight() {

        double height = view.getDefaultRowHeight();
        if (inLayout)
            setValue(height / 1440.0 * 2.54, 1);
        else
            setValue(height / 1440.0, 2);

        unitsCombo.setSelectedIndex(getUnitType() - 1);

        if (view.isDefaultRowHeightAutomatic()) {
            autoCheck.setSelected(true);
            heightField.setText("");
        } else {
            customCheck.setSelected(true);

            String formatedNumber = NumberFormat.getInstance().format(
                    getValue(getUnitType()));
            heightField.setText(formatedNumber);
        }
    }

    private void showHeightText() {
        String formatedNumber = NumberFormat.getInstance().format(
                getValue(unitsCombo.getSelectedIndex() + 1));
        heightField.setText(formatedNumber);
    }

    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == defineButton)
            editDefaultHeight();
        else
            super.actionPerformed(event);
    }

    /**
     * Pressing Enter on the define button opens the default-height dialog, the same as clicking
     * it.
     */
    public final void keyPressed(KeyEvent event) {

        if ((event.getKeyCode() == KeyEvent.VK_ENTER)
                && (event.getSource() == defineButton)) {
            editDefaultHeight();
        } else {
            super.keyPressed(event);
        }
    }

    public final void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();

        // Redisplays the stored height through getValue for the newly chosen unit type; it is
        // skipped while auto is selected.
        if ((source == unitsCombo) && !autoCheck.isSelected()) {

            String formatedNumber = NumberFormat.getInstance().format(
                    getValue(unitsCombo.getSelectedIndex() + 1));
            heightField.setText(formatedNumber);

        } else if ((source == defaultCheck) && defaultCheck.isSelected()) {
            loadDefaultHeight();
        } else if (source == autoCheck) {

            // While modified is true, toggling the radio boxes leaves the user's typed text alone.
            if (!modified)
                heightField.setText("");

        } else if (source == customCheck) {
            if (!modified)
                showHeightText();
        }

    }

    public final void textValueChanged(TextEvent event) {

        Object source = getFocusOwner();
        // Typing into the focused text field untick the default box and selects custom.
        if (source instanceof JTextField) {
            defaultCheck.setSelected(false);
            customCheck.setSelected(true);
        }
    }

    public final void changedUpdate(DocumentEvent event) {
        modified = false;
    }

    public final void insertUpdate(DocumentEvent event) {

        // Setting modified around these calls means the item event fired by
        // customCheck.setSelected finds modified true in itemStateChanged and does not overwrite
        // the text being typed.
        modified = true;

        Object source = getFocusOwner();
        if (source instanceof JTextField) {
            defaultCheck.setSelected(false);
            customCheck.setSelected(true);
        }

        modified = false;

    }

    public final void removeUpdate(DocumentEvent event) {
        modified = false;
    }

}
