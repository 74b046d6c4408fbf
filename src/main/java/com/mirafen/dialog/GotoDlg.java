/*
 * Moves the owning view's selection to a cell reference typed by the user; the field starts with
 * the current selection, and closing through onCancel applies the typed text.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;

import javax.swing.JTextField;

/**
 * a dialog for "Goto Cell" function
 */
public class GotoDlg extends BaseDialog
{
    private JTextField cellField;

    public GotoDlg(View owner)
    {
        super(owner, true);

        setTitle(DialogResources.getLabel((short) 3));
        Label cellLabel = new Label(DialogResources.getLabel((short) 4));

        // Pre-filled with the view's current selection text, 12 columns wide.
        cellField = new JTextField(view.getSelection(), 12);

        addToGrid(this, getContentPane(), cellLabel, 0, 0, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), cellField, 1, 0, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 0, 0, margins[2],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        addToGrid(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10,
                0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    protected final void onCancel()
    {
        try
        {
            // showActiveCell brings the new active cell into view; the dialog closes only after
            // both calls succeed.
            view.setSelection(cellField.getText());
            view.showActiveCell();
            super.onCancel();
        }
        catch (CellException ce)
        {
            // On a rejected reference the dialog stays open with focus back in the field so the
            // user can correct the text.
            showError(ce);
            cellField.requestFocus();
        }
    }
}
