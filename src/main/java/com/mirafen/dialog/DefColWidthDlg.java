/*
 * Edits the view's default column width through a modal dialog that shows it in one of three units
 * chosen from a combo box. populateUnits converts the stored integer width into a value for the
 * current unit and fills the field. itemStateChanged redisplays the held value when the unit
 * changes. onCancel parses the field, converts it back and writes the width and unit code to the
 * view. The inherited inLayout flag tells combo indexes 1 and 2 apart, since both store unit code
 * 1.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class DefColWidthDlg extends BaseDialog {
    private JTextField widthField;
    private JComboBox unitCombo;

    public DefColWidthDlg(View view) {
        super(view, true);
        this.setTitle(DialogResources.getLabel((short)20));
        this.widthField = new JTextField();
        Label unitLabel = new Label(DialogResources.getLabel((short)15));
        this.unitCombo = new JComboBox();
        SectionHeader header = new SectionHeader(DialogResources.getLabel((short)13));
        this.populateUnits();
        addToGrid(this, this.getContentPane(), (Component)header, 0, 0, 2, 2, 0, 0, 0, 0, margins[0], 1, 10);
        addToGrid(this, (Container)header, (Component)this.widthField, 0, 0, 1, 1, 1, 1, 0, 0, margins[0], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)unitLabel, 0, 2, 1, 1, 1, 1, 0, 0, margins[1], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)this.unitCombo, 1, 2, 1, 1, 1, 1, 0, 0, margins[1], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)this.okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, this.getContentPane(), (Component)this.cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    private void populateUnits() {
        this.unitCombo.addItem(DialogResources.getLabel((short)16));
        this.unitCombo.addItem(DialogResources.getLabel((short)17));
        this.unitCombo.addItem(DialogResources.getLabel((short)18));
        // Unit code 0 selects index 0, and any other code selects index 1 or 2 according to
        // inLayout. For example, a width of 2048 with code 0 becomes 2048 / 256 = 8.0 at index 0.
        short units = view.getColWidthUnits();
        double width = (double)view.getDefaultColWidth();
        this.unitCombo.getSelectedIndex();
        if (units == 0) {
            this.setValue(width / 256.0, 0);
        } else if (inLayout) {
            this.setValue(width / 1440.0 * 2.54, 1);
        } else {
            this.setValue(width / 1440.0, 2);
        }

        this.unitCombo.setSelectedIndex(this.getUnitType());
        String text = NumberFormat.getInstance().format(this.getValue(this.getUnitType()));
        this.widthField.setText(text);
    }

    /**
     * Despite its name this commits the dialog: super.onCancel runs only after the view has been
     * updated, and an unparsable number is shown through showError before anything is written to
     * the view.
     */
    protected final void onCancel() {
        try {
            double width = 0.0D;
            int selectedIndex = this.unitCombo.getSelectedIndex();

            try {
                this.setValue(NumberFormat.getInstance().parse(this.widthField.getText()).doubleValue(), this.unitCombo.getSelectedIndex());
            } catch (Throwable e) {
                throw new Exception("You have entered an invalid number format.");
            }

            double value = this.getValue(selectedIndex);
            if (selectedIndex == 0) {
                // Adding 0.5 before the int cast rounds to the nearest integer: 8.0 at index 0
                // gives 2048.5 and stores 2048, and 1.5 at index 2 gives 2160.5 and stores 2160.
                width = value * 256.0 + 0.5D;
                view.setColWidthUnits((short)0);
            } else {
                if (selectedIndex == 1) {
                    width = value / 2.54 * 1440.0 + 0.5D;
                    inLayout = true;
                } else if (selectedIndex == 2) {
                    width = value * 1440.0 + 0.5D;
                    inLayout = false;
                }

                view.setColWidthUnits((short)1);
            }

            view.setDefaultColWidth((int)width);
            super.onCancel();
        } catch (Exception e) {
            this.showError(e);
        }

    }

    /**
     * Redisplays the value held for the newly selected index without reading the field, so any
     * typing not yet applied is overwritten when the unit changes.
     */
    public final void itemStateChanged(ItemEvent event) {
        String text = NumberFormat.getInstance().format(this.getValue(this.unitCombo.getSelectedIndex()));
        this.widthField.setText(text);
    }
}
