/*
 * Asks how the selected cells should be deleted, offering shift left, shift up, entire row or
 * entire column, with shift up selected at the start. The boxes sit inside a SectionHeader next to
 * the OK and Cancel buttons. onCancel maps the chosen box to a code for the view's editDelete
 * before handing over to BaseDialog.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/**
 * Display a <b>Delete</b> dialog, containing the fields and buttons for deleting selected cells.
 */
public class DeleteDlg extends BaseDialog {

    private JCheckBox shiftLeftBox, shiftUpBox, entireRowBox, entireColumnBox;

    /**
     * Create an instance of the <b>Delete</b> dialog.
     *
     * @param view the <code>View</code> component to instantiate this dialog with.
     */
    public DeleteDlg(View view) {
        super(view, true);
        setTitle(DialogResources.getLabel((short) 36));

        // The group makes the check boxes behave like radio buttons, so at most one is selected at
        // a time.
        ButtonGroup deleteGroup = new ButtonGroup();
        shiftLeftBox    = new JCheckBox(DialogResources.getLabel((short) 38), false);
        shiftUpBox      = new JCheckBox(DialogResources.getLabel((short) 39), true);
        entireRowBox    = new JCheckBox(DialogResources.getLabel((short) 40), false);
        entireColumnBox = new JCheckBox(DialogResources.getLabel((short) 41), false);

        deleteGroup.add(shiftLeftBox);
        deleteGroup.add(shiftUpBox);
        deleteGroup.add(entireRowBox);
        deleteGroup.add(entireColumnBox);

        SectionHeader deleteBox = new SectionHeader(DialogResources.getLabel((short) 37));

        addToGrid(this, getContentPane(), deleteBox,   0,0,1,2,0,0,0,0,margins[0],    GridBagConstraints.BOTH,     GridBagConstraints.CENTER);
        addToGrid(this, deleteBox, shiftLeftBox,    0,0,1,1,1,1,0,0,margins[0],    GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, deleteBox, shiftUpBox,      0,1,1,1,1,1,0,0,margins[0],    GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, deleteBox, entireRowBox,    0,2,1,1,1,1,0,0,margins[0],    GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, deleteBox, entireColumnBox, 0,3,1,1,1,1,0,0,margins[0],    GridBagConstraints.NONE, GridBagConstraints.WEST);

        addToGrid(this, getContentPane(), okButton,     2,0,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), cancelButton, 2,1,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    /**
     * Performs the deletion chosen by the selected box, then calls the
     * <code>onCancel</code> method of the <code>BaseDialog</code> class.
     */
    protected final void onCancel() {
        try {
            // The first selected box in the order shift left, shift up, entire row, entire column
            // picks code 1, 2, 3 or 4. When none is selected, editDelete is not called and the
            // dialog still goes on to the base onCancel.
            if(shiftLeftBox.isSelected())
               view.editDelete((short)1);
            else  if(shiftUpBox.isSelected())
               view.editDelete((short)2);
            else  if(entireRowBox.isSelected())
               view.editDelete((short)3);
            else  if(entireColumnBox.isSelected())
               view.editDelete((short)4);

            // Reached only when editDelete did not throw; on a CellException the error is shown
            // and the base onCancel is skipped.
            super.onCancel();
        }
        catch (CellException e) {
           showError(e);
        }
    }
}
