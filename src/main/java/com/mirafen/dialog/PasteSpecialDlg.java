package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * Dialog whose three option boxes plus an "all" box are folded into one flag value and handed to
 * view.editPasteSpecial.
 */
public class PasteSpecialDlg extends BaseDialog {

    private JCheckBox valuesBox, formulasBox, formatsBox, allBox;

    public PasteSpecialDlg(View view) {

        super(view, true);

        setTitle(DialogResources.getLabel((short) 48));

        valuesBox = new JCheckBox(DialogResources.getLabel((short) 51));
        formulasBox = new JCheckBox(DialogResources.getLabel((short) 52));
        formatsBox = new JCheckBox(DialogResources.getLabel((short) 53));
        allBox = new JCheckBox(DialogResources.getLabel((short) 50));

        SectionHeader section = new SectionHeader(DialogResources.getLabel((short) 49));
        addToGrid(this, getContentPane(), section, 0, 0, 1, 2, 0, 0, 0, 0,
                margins[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        addToGrid(this, section, valuesBox, 0, 0, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, section, formulasBox, 0, 1, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, section, formatsBox, 0, 2, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, section, allBox, 0, 3, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.NONE, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), okButton, 1, 0, 1, 1, 0, 0, 20, 0,
                new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), cancelButton, 1, 1, 1, 1, 0, 0, 20,
                0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH);
    }

    protected final void onCancel() {

        try {

            // each box contributes one bit; the "all" box sets every bit
            short pasteSpecialFlag = 0;

            // Example: with the values and formats boxes ticked and "all" not ticked, the flag is
            // 1 | 4 = 5.
            pasteSpecialFlag = (short) (pasteSpecialFlag
                    | (valuesBox.isSelected() ? 1 : 0));
            pasteSpecialFlag = (short) (pasteSpecialFlag
                    | (formulasBox.isSelected() ? 2 : 0));
            pasteSpecialFlag = (short) (pasteSpecialFlag
                    | (formatsBox.isSelected() ? 4 : 0));
            // ORing with 7 sets all three bits, so the result is 7 whatever the other boxes hold.
            pasteSpecialFlag = (short) (pasteSpecialFlag | (allBox.isSelected() ? 7
                    : 0));

            view.editPasteSpecial(pasteSpecialFlag);

        } catch (CellException ex) {
            showError(ex);
        }

        // Runs after both a successful paste and a shown error.
        super.onCancel();
    }

    /**
     * Box syncing happens in actionPerformed instead, which fires only on user clicks.
     */
    public final void itemStateChanged(ItemEvent event) {
    }

    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == allBox) {
            boolean enabled = allBox.isSelected();
            // setSelected on a JCheckBox fires no ActionEvent, so these calls do not re-enter this
            // method.
            valuesBox.setSelected(enabled);
            formulasBox.setSelected(enabled);
            formatsBox.setSelected(enabled);
        } else if ((event.getSource() == valuesBox)
                || (event.getSource() == formulasBox)
                || (event.getSource() == formatsBox)) {
            // "All" stays ticked only while all three boxes are ticked; unticking any one of them
            // clears it.
            allBox.setSelected(valuesBox.isSelected()
                    && formulasBox.isSelected()
                    && formatsBox.isSelected());
        } else {
            // Any other source, such as the OK or Cancel button, is handled by the base class.
            super.actionPerformed(event);
        }
    }
}
