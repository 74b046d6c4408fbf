/*
 * Edits the view's default row height in a modal dialog: two grouped check boxes choose automatic
 * or custom height, and a text field with a two-entry unit combo holds the custom value. Combo
 * index i stands for unit index i + 1, so heights use only units 1 and 2, and the inherited
 * inLayout flag picks which one the dialog opens with. onCancel applies the choice to the view.
 * The item, text and document handlers keep the field and the check boxes in step during editing.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class DefRowHeightDlg extends BaseDialog {
    private JCheckBox autoCheck;
    private JCheckBox customCheck;
    private JTextField heightField;
    private JComboBox unitCombo;

    public DefRowHeightDlg(View view) {
        super(view, true);
        this.setTitle(DialogResources.getLabel((short)35));
        ButtonGroup group = new ButtonGroup();
        this.autoCheck = new JCheckBox(DialogResources.getLabel((short)28), false);
        this.customCheck = new JCheckBox(DialogResources.getLabel((short)29), true);
        group.add(this.autoCheck);
        group.add(this.customCheck);
        this.heightField = new JTextField();
        Label unitLabel = new Label(DialogResources.getLabel((short)31));
        this.unitCombo = new JComboBox();
        SectionHeader header = new SectionHeader(DialogResources.getLabel((short)27));
        this.populateUnits();
        addToGrid(this, this.getContentPane(), (Component)header, 0, 0, 2, 2, 0, 0, 0, 0, margins[0], 1, 10);
        addToGrid(this, (Container)header, (Component)this.autoCheck, 0, 0, 1, 1, 1, 1, 0, 0, margins[0], 0, 17);
        addToGrid(this, (Container)header, (Component)this.customCheck, 0, 1, 1, 1, 1, 1, 0, 0, margins[0], 0, 17);
        addToGrid(this, (Container)header, (Component)this.heightField, 0, 2, 1, 1, 1, 1, 0, 0, margins[0], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)unitLabel, 0, 2, 1, 1, 1, 1, 0, 0, margins[1], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)this.unitCombo, 1, 2, 1, 1, 1, 1, 0, 0, margins[1], 2, 17);
        addToGrid(this, this.getContentPane(), (Component)this.okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, this.getContentPane(), (Component)this.cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    private void populateUnits() {
        this.unitCombo.addItem(DialogResources.getLabel((short)32));
        this.unitCombo.addItem(DialogResources.getLabel((short)33));
        // With inLayout false, a height of 720 becomes 720 / 1440 = 0.5 at unit 2, which is shown
        // as combo index 1.
        double height = (double)view.getDefaultRowHeight();
        if (inLayout) {
            this.setValue(height / 1440.0 * 2.54, 1);
        } else {
            this.setValue(height / 1440.0, 2);
        }

        this.unitCombo.setSelectedIndex(this.getUnitType() - 1);
        // For an automatic height the field is left empty; selecting autoCheck deselects
        // customCheck through the button group.
        if (view.isDefaultRowHeightAutomatic()) {
            this.autoCheck.setSelected(true);
        } else {
            String text = NumberFormat.getInstance().format(this.getValue(this.getUnitType()));
            this.heightField.setText(text);
        }

    }

    /**
     * Commits the dialog despite its name. A selected autoCheck only sets the automatic flag and
     * leaves the stored height alone. Otherwise the field is parsed and converted, and
     * super.onCancel runs only when no exception reached the handler.
     */
    protected final void onCancel() {
        try {
            if (this.autoCheck.isSelected()) {
                view.setDefaultRowHeightAutomatic(true);
            } else {
                double height = 0.0D;
                int unit = this.unitCombo.getSelectedIndex() + 1;

                try {
                    String text = this.heightField.getText();
                    double entered;
                    try {
                        // Java's own decimal syntax is tried first, with the default-locale
                        // NumberFormat as the fallback, so a locale that writes 1,5 still parses
                        // to 1.5.
                        entered = (new Double(text)).doubleValue();
                    } catch (NumberFormatException nfe) {
                        entered = NumberFormat.getInstance().parse(text).doubleValue();
                    }
                    this.setValue(entered, unit);
                } catch (Throwable e) {
                    throw new Exception("You have entered an invalid number format.");
                }

                double value = this.getValue(unit);
                // Rounded as in the column dialog: 0.5 at unit 2 gives 720.5 and stores 720, and
                // 2.54 at unit 1 gives 1440.5 and stores 1440.
                if (unit == 1) {
                    height = value / 2.54 * 1440.0 + 0.5D;
                    inLayout = true;
                } else if (unit == 2) {
                    height = value * 1440.0 + 0.5D;
                    inLayout = false;
                }

                view.setDefaultRowHeight((int)height);
            }

            super.onCancel();
        } catch (Exception e) {
            this.showError(e);
        }

    }

    private void updateHeightField() {
        String text = NumberFormat.getInstance().format(this.getValue(this.unitCombo.getSelectedIndex() + 1));
        this.heightField.setText(text);
    }

    public final void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        // A unit change redisplays the held value unless automatic height is chosen. Switching to
        // automatic clears the field and switching back refills it, but only while modified is
        // false.
        if (source == this.unitCombo && !this.autoCheck.isSelected()) {
            String text = NumberFormat.getInstance().format(this.getValue(this.unitCombo.getSelectedIndex() + 1));
            this.heightField.setText(text);
        } else if (source == this.autoCheck && !modified) {
            this.heightField.setText("");
        } else if (source == this.customCheck && !modified) {
            this.updateHeightField();
        }

    }

    /**
     * Typing in an AWT TextField that has focus switches the choice to custom height.
     */
    public final void textValueChanged(TextEvent event) {
        Component focusOwner = this.getFocusOwner();
        if (focusOwner instanceof TextField) {
            this.customCheck.setSelected(true);
        }

    }

    public final void changedUpdate(DocumentEvent event) {
        modified = false;
    }

    /**
     * modified is true only while customCheck is being selected, so item events fired by that
     * switch skip the branches that would clear or rewrite the text being typed.
     */
    public final void insertUpdate(DocumentEvent event) {
        modified = true;
        Component focusOwner = this.getFocusOwner();
        if (focusOwner instanceof JTextField) {
            this.customCheck.setSelected(true);
        }

        modified = false;
    }

    public final void removeUpdate(DocumentEvent event) {
        modified = false;
    }
}
