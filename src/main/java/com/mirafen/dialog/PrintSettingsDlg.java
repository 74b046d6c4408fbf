/*
 * Builds and runs a print-settings panel inside a BaseDialog, where seven check boxes and three
 * integer fields mirror the view's print options. onCancel creates every control and lays them
 * out, so it has to run before getUnitType or checkSheetProtection, which index the arrays it
 * fills. getUnitType copies the view's settings into the controls. checkSheetProtection validates
 * the fields, writes everything back and returns whether it succeeded.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class PrintSettingsDlg extends DialogChildPanel {
    private SectionHeader[] panels;
    private JLabel[] labels;
    private JTextField[] scaleFields;
    private JCheckBox[] checkBoxes;
    private ButtonGroup buttonGroup;

    public PrintSettingsDlg(BaseDialog dialog) {
        super(dialog);
    }

    /**
     * Despite the name this builds the panel. Label texts come from getString ids counted from
     * fixed bases, and checkBoxes[4] and [5] share buttonGroup, so at most one of them is
     * selected.
     */
    protected final void onCancel() {
        this.buttonGroup = new ButtonGroup();
        this.panels = new SectionHeader[3];
        this.labels = new JLabel[3];
        this.scaleFields = new JTextField[3];

        int index;
        for(index = 0; index < 3; ++index) {
            this.panels[index] = new SectionHeader(this.getString((short)(277 + index)));
            this.labels[index] = new JLabel(this.getString((short)(272 + index)));
            this.scaleFields[index] = new JTextField(6);
        }

        this.checkBoxes = new JCheckBox[7];

        for(index = 0; index < 6; ++index) {
            if (index != 4 && index != 5) {
                this.checkBoxes[index] = new JCheckBox(this.getString((short)(280 + index)));
            } else {
                this.checkBoxes[index] = new JCheckBox(this.getString((short)(280 + index)), false);
                this.buttonGroup.add(this.checkBoxes[index]);
            }
        }

        // The loop stops at index 5, so the seventh box is created here with its own id.
        this.checkBoxes[6] = new JCheckBox(this.getString((short)288));
        this.layoutComponents();
    }

    final void layoutComponents() {
        BaseDialog.addToGrid(this, this, this.panels[0], 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
        BaseDialog.addToGrid(this, this, this.panels[1], 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[1], 2, 17);
        // panels[2] spans both rows on the right and takes the spare space through its large
        // weights.
        BaseDialog.addToGrid(this, this, this.panels[2], 1, 0, 1, 2, 100, 100, 0, 0, BaseDialog.margins[2], 1, 10);

        int index;
        for(index = 0; index < 4; ++index) {
            BaseDialog.addToGrid(this, this.panels[0], this.checkBoxes[index], 0, index, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        }

        for(index = 0; index < 2; ++index) {
            BaseDialog.addToGrid(this, this.panels[1], this.checkBoxes[index + 4], 0, index, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        }

        BaseDialog.addToGrid(this, this.panels[2], this.checkBoxes[6], 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);

        for(index = 0; index < 3; ++index) {
            // Each scale field sits under its label: index i uses rows 1 + 2i and 2 + 2i, so i = 2
            // lands on rows 5 and 6, below checkBoxes[6] at row 0.
            BaseDialog.addToGrid(this, this.panels[2], this.labels[index], 0, 1 + index * 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
            BaseDialog.addToGrid(this, this.panels[2], this.scaleFields[index], 0, 2 + index * 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
        }

        this.setInsetsEnabled(true);
    }

    protected final void getUnitType() {
        this.checkBoxes[0].setSelected(view.isPrintGridLines());
        this.checkBoxes[1].setSelected(view.isPrintNoColor());
        this.checkBoxes[2].setSelected(view.isPrintRowHeading());
        this.checkBoxes[3].setSelected(view.isPrintColHeading());
        // Boxes 4 and 5 take opposite values of one setting, so exactly one box of the grouped
        // pair is checked.
        this.checkBoxes[4].setSelected(!view.isPrintLeftToRight());
        this.checkBoxes[5].setSelected(view.isPrintLeftToRight());
        this.checkBoxes[6].setSelected(view.isPrintScaleFitToPage());
        this.scaleFields[0].setText(Integer.toString(view.getPrintScaleFitHPages()));
        this.scaleFields[1].setText(Integer.toString(view.getPrintScaleFitVPages()));
        this.scaleFields[2].setText(Integer.toString(view.getPrintScale()));
        this.setListening(true);
    }

    protected final boolean checkSheetProtection() {
        int[] scales = new int[3];
        // field is declared outside the loop so the catch still knows which field failed. With the
        // text abc in scaleFields[1] it is 1, that field is selected and focused, and false is
        // returned before any view setter runs.
        int field = 0;
        try {
            for(; field < 3; ++field) {
                scales[field] = Integer.parseInt(this.scaleFields[field].getText());
            }
        } catch (NumberFormatException e) {
            this.scaleFields[field].selectAll();
            this.scaleFields[field].requestFocusInWindow();
            return false;
        }

        try {
            view.setPrintGridLines(this.checkBoxes[0].isSelected());
            view.setPrintNoColor(this.checkBoxes[1].isSelected());
            view.setPrintRowHeading(this.checkBoxes[2].isSelected());
            view.setPrintColHeading(this.checkBoxes[3].isSelected());
            // Only checkBoxes[5] is written, since its grouped partner [4] stands for the opposite
            // choice.
            view.setPrintLeftToRight(this.checkBoxes[5].isSelected());
            view.setPrintScaleFitToPage(this.checkBoxes[6].isSelected());
            view.setPrintScaleFitHPages(scales[0]);
            view.setPrintScaleFitVPages(scales[1]);
            view.setPrintScale(scales[2]);
            return true;
        } catch (CellException e) {
            this.showError(e);
            return false;
        }
    }
}
