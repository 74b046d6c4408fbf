/*
 * Shows and writes the View's calculation settings. onCancel creates three check boxes and a
 * section header with two labelled text fields, then lays them out. getUnitType copies the View's
 * current values into them and switches listening on. Nothing reaches the View while the user
 * edits; only checkSheetProtection writes, and only after both number fields parse.
 */
package com.mirafen.dialog;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Panel for the view's calculation options: automatic recalculation, precision as displayed and
 * iteration with its limits.
 */
class FormatPanel extends DialogChildPanel {

    private JCheckBox autoRecalcCheck, iterationCheck, precisionCheck;

    private JLabel maxIterationsLabel, maxChangeLabel;

    private JTextField maxIterationsField, maxChangeField;

    private SectionHeader section;

    /**
     * The constructor does not build the controls, so onCancel has to run before layoutComponents
     * or getUnitType touch them.
     */
    public FormatPanel(BaseDialog dialog) {
        super(dialog);
    }

    protected final void onCancel() {
        // Captions are string ids 6 to 11.
        autoRecalcCheck = new JCheckBox(getString((short) 6));
        iterationCheck = new JCheckBox(getString((short) 7));
        precisionCheck = new JCheckBox(getString((short) 8));
        section = new SectionHeader(getString((short) 9));
        maxIterationsLabel = new JLabel(getString((short) 10));
        maxChangeLabel = new JLabel(getString((short) 11));
        // Both fields are six columns wide and hold plain text, parsed only when the settings are
        // written.
        maxIterationsField = new JTextField(6);
        maxChangeField = new JTextField(6);
        layoutComponents();
    }

    final void layoutComponents() {

        // The two options stand in rows 0 and 1; the section header fills row 2 and holds the
        // iteration box across two columns above the two label and field rows.
        BaseDialog.addToGrid(this, this, autoRecalcCheck, 0, 0, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, this, precisionCheck, 0, 1, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);

        BaseDialog.addToGrid(this, this, section, 0, 2, 1, 1, 4, 4, 0, 0,
                BaseDialog.margins[1], GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST);

        BaseDialog.addToGrid(this, section, iterationCheck, 0, 0, 2, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, maxIterationsLabel, 0, 1, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, maxIterationsField, 1, 1, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[2], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, maxChangeLabel, 0, 2, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, maxChangeField, 1, 2, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[2], GridBagConstraints.NONE,
                GridBagConstraints.WEST);

        setInsetsEnabled(true);
    }

    protected final void getUnitType() {

        autoRecalcCheck.setSelected(view.isAutoRecalc());
        precisionCheck.setSelected(view.isPrecisionAsDisplayed());
        iterationCheck.setSelected(view.isIterationEnabled());
        maxIterationsField.setText(Integer.toString(view.getIterationMax()));
        // Double.toString may show a small change in exponent form, e.g. 1.0E-4, which
        // Double.valueOf reads back.
        maxChangeField.setText(Double.toString(view.getIterationMaxChange()));
        setListening(true);
    }

    /**
     * Turning precision as displayed on shows warning 0 first. Text that is not a number makes
     * the method return false before any setting is written.
     */
    protected final boolean checkSheetProtection() {

        int maxIterations;
        double maxChange;
        try {
            // parseInt rejects decimals, so "100.5" or an empty field returns false; the change
            // field accepts forms such as "0.001" or "1e-3".
            maxIterations = Integer.parseInt(maxIterationsField.getText());
            maxChange = Double.valueOf(maxChangeField.getText()).doubleValue();
        } catch (NumberFormatException e) {
            return false;
        }
        // The warning appears only when the box goes from off to on, and it comes before any
        // setting is written.
        if (precisionCheck.isSelected() && !view.isPrecisionAsDisplayed())
            view.messageBox(DialogResources.getWarning((short) 0), null, (short) 1);
        // All five settings are written in one pass, so none of them changes unless both numbers
        // parsed.
        view.setAutoRecalc(autoRecalcCheck.isSelected());
        view.setPrecisionAsDisplayed(precisionCheck.isSelected());
        view.setIterationEnabled(iterationCheck.isSelected());
        view.setIterationMax(maxIterations);
        view.setIterationMaxChange(maxChange);
        return true;
    }

}
