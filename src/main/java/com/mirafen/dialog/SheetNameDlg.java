/*
 * Provides a child panel with a label and a 30-column text field for renaming the view's current
 * sheet. onCancel builds and lays out the widgets. getUnitType loads the sheet's name, and
 * checkSheetProtection writes it back, returning false with the error shown if the view rejects
 * it. The fields stay null until onCancel runs.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextField;

class SheetNameDlg extends DialogChildPanel {

    private JLabel label;

    private JTextField sheetNameField;

    public SheetNameDlg(BaseDialog dialog) {
        super(dialog);
    }

    protected final void onCancel() {
        label = new JLabel(getString((short) 110));
        sheetNameField = new JTextField(30);
        layoutComponents();
    }

    final void layoutComponents() {

        BaseDialog.addToGrid(this, this, label, 0, 0, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, this, sheetNameField, 0, 1, 1, 1, 100, 100, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST);

        setInsetsEnabled(true);
    }

    protected final void getUnitType() {

        try {
            // If reading the name fails, the error is shown, the field keeps its previous text,
            // and listening is still turned on.
            sheetNameField.setText(view
                    .getSheetName(view.getSheet()));
        } catch (CellException ex) {
            showError(ex);
        }
        setListening(true);
    }

    protected final boolean checkSheetProtection() {

        try {
            // Any CellException from setSheetName, such as one for a rejected name, leaves the
            // panel open by returning false.
            view.setSheetName(view.getSheet(), sheetNameField
                    .getText());
        } catch (CellException ex) {
            showError(ex);
            return false;
        }
        return true;
    }

}
