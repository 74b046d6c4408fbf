/*
 * Page of options controls that mirrors several view settings. Its methods must run in order:
 * onCancel creates and lays out every control, getUnitType fills them from view and turns
 * listening on, and checkSheetProtection writes them back. Until onCancel runs, every control
 * field is null, so the other two would throw. In the tabbed pane, a page that is not yet accepted
 * gets onCancel then getUnitType when its tab is first shown, and checkSheetProtection during
 * validation.
 */
package com.mirafen.dialog;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Options page with five view checkboxes, two scroll-bar combos and a view-scale field, all read
 * from and written to the view.
 */
class GeneralOptionsPanel extends com.mirafen.dialog.DialogChildPanel {
    private com.mirafen.dialog.SectionHeader optionsPanel;
    private com.mirafen.dialog.SectionHeader scrollPanel;
    private JCheckBox showFormulasBox;
    private JCheckBox showGridLinesBox;
    private JCheckBox showZeroValuesBox;
    private JCheckBox showRowHeadingBox;
    private JCheckBox showColHeadingBox;
    private JLabel viewScaleLabel;
    private JLabel hScrollLabel;
    private JLabel vScrollLabel;
    private JTextField viewScaleField;
    private JComboBox hScrollCombo;
    private JComboBox vScrollCombo;

    public GeneralOptionsPanel(BaseDialog baseDialog) {
        super(baseDialog);
    }

    protected final void onCancel() {
        // Each control gets its text from a numbered string, so its caption depends on that string
        // lookup, not on anything here.
        this.optionsPanel = new SectionHeader(this.getString((short)112));
        this.scrollPanel = new SectionHeader(this.getString((short)309));
        this.showFormulasBox = new JCheckBox(this.getString((short)114));
        this.showGridLinesBox = new JCheckBox(this.getString((short)115));
        this.showZeroValuesBox = new JCheckBox(this.getString((short)116));
        this.showRowHeadingBox = new JCheckBox(this.getString((short)117));
        this.showColHeadingBox = new JCheckBox(this.getString((short)118));
        this.viewScaleLabel = new JLabel(this.getString((short)113));
        this.hScrollLabel = new JLabel(this.getString((short)307));
        this.vScrollLabel = new JLabel(this.getString((short)308));
        this.viewScaleField = new JTextField(3);
        this.hScrollCombo = new JComboBox();
        this.vScrollCombo = new JComboBox();
        // Both combos get the same three entries, strings 303, 304 and 305, at indexes 0 to 2; the
        // selected index itself is the value exchanged with view, so the item order must match the
        // view's scroll-bar settings.
        for (short i = 0; i <= 2; ++i) {
            this.hScrollCombo.addItem(this.getString((short)(303 + i)));
            this.vScrollCombo.addItem(this.getString((short)(303 + i)));
        }
        this.layoutComponents();
    }

    final void layoutComponents() {
        // The two section headers are placed directly on this panel, while the checkboxes and the
        // scroll labels and combos are added inside their header, the second argument naming the
        // container.
        com.mirafen.dialog.BaseDialog.addToGrid(this, this, this.optionsPanel, 0, 0, 1, 3, 0, 0, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 3, 18);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.optionsPanel, this.showFormulasBox, 0, 0, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 0, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.optionsPanel, this.showGridLinesBox, 0, 1, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 0, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.optionsPanel, this.showZeroValuesBox, 0, 2, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 0, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.optionsPanel, this.showRowHeadingBox, 0, 3, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 0, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.optionsPanel, this.showColHeadingBox, 0, 4, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 0, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this, this.scrollPanel, 1, 0, 2, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[2], 0, 18);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.scrollPanel, this.hScrollLabel, 0, 0, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 2, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.scrollPanel, this.hScrollCombo, 0, 1, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[0], 2, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.scrollPanel, this.vScrollLabel, 1, 0, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[2], 2, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this.scrollPanel, this.vScrollCombo, 1, 1, 1, 1, 1, 1, 0, 0, com.mirafen.dialog.BaseDialog.margins[2], 2, 17);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this, this.viewScaleLabel, 1, 1, 1, 1, 0, 0, 0, 0, com.mirafen.dialog.BaseDialog.margins[5], 0, 18);
        com.mirafen.dialog.BaseDialog.addToGrid(this, this, this.viewScaleField, 2, 1, 1, 1, 0, 0, 0, 0, com.mirafen.dialog.BaseDialog.margins[1], 0, 18);
        this.setInsetsEnabled(true);
    }

    protected final void getUnitType() {
        this.showFormulasBox.setSelected(view.isShowFormulas());
        this.showGridLinesBox.setSelected(view.isShowGridLines());
        this.showZeroValuesBox.setSelected(view.isShowZeroValues());
        this.showRowHeadingBox.setSelected(view.isShowRowHeading());
        this.showColHeadingBox.setSelected(view.isShowColHeading());
        // A view value outside 0 to 2 makes JComboBox.setSelectedIndex throw
        // IllegalArgumentException, because each combo holds only three items.
        this.hScrollCombo.setSelectedIndex(view.getShowHScrollBar());
        this.vScrollCombo.setSelectedIndex(view.getShowVScrollBar());
        // The scale is shown as plain decimal text, for example 100 becomes "100", which is the
        // form the parse in checkSheetProtection accepts back.
        this.viewScaleField.setText(Integer.toString(view.getViewScale()));
        try {
            view.formatRCNr(view.getMinRow(), view.getMinCol(), false);
            view.formatRCNr(view.getMaxRow(), view.getMaxCol(), false);
        } catch (final com.mirafen.CellException cellException) {
            // formatting failures are ignored
        }
        // Listening is switched on only after every control holds the view's values; the tabbed
        // pane switches it off before each reload.
        this.setListening(true);
    }

    /**
     * Writes the controls back under the view lock and returns false if a setter rejects
     * a value.
     */
    protected final boolean checkSheetProtection() {
        // The scale is parsed before any setter runs, so empty or non-numeric text changes
        // nothing in the view.
        final Integer viewScale;
        try {
            // Integer parsing does not trim, so " 100" is rejected just like "abc" or "", and the
            // error is shown with focus returned to the field.
            viewScale = new Integer(this.viewScaleField.getText());
        } catch (final NumberFormatException numberFormatException) {
            this.showError(numberFormatException);
            this.viewScaleField.requestFocus();
            return false;
        }
        // The lock is taken only after the parse succeeds, so the early return above has no lock
        // to release.
        view.getLock();
        try {
            view.setShowFormulas(this.showFormulasBox.isSelected());
            view.setShowGridLines(this.showGridLinesBox.isSelected());
            view.setShowZeroValues(this.showZeroValuesBox.isSelected());
            view.setShowRowHeading(this.showRowHeadingBox.isSelected());
            view.setShowColHeading(this.showColHeadingBox.isSelected());
            // The combo index, 0 to 2, is passed straight through as a short.
            view.setShowHScrollBar((short)this.hScrollCombo.getSelectedIndex());
            view.setShowVScrollBar((short)this.vScrollCombo.getSelectedIndex());
            // The scale text was already parsed above; the finally block still releases the lock.
            view.setViewScale(viewScale);
        } catch (final com.mirafen.CellException cellException) {
            // A CellException stops the remaining setters, but any setter that already ran stays
            // applied, so the view can end up partly updated.
            this.showError(cellException);
            return false;
        } finally {
            // Runs on both the success path and the failing return, so the lock is never left
            // held.
            view.releaseLock();
        }
        return true;
    }
}
