/*
 * Builds a panel of three check boxes and a three-entry combo box under one section header, fills
 * them from the view and writes them back. onCancel creates the components and lays them out, and
 * must run before getUnitType or checkSheetProtection, which use the fields without null checks.
 * getUnitType copies the view's four settings into the components and then turns listening on.
 * checkSheetProtection writes all four settings while holding the view's lock; a CellException is
 * passed to showError and makes it return false.
 */
package com.mirafen.dialog;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Selection page of the sheet options: cell and object selections, row mode and the display of
 * selections, read from and written to the view.
 */
class SheetProtectionPage extends DialogChildPanel {
    private SectionHeader optionsPanel;
    private JCheckBox allowSelectionsBox;
    private JCheckBox allowObjectSelectionsBox;
    private JCheckBox rowModeBox;
    private JLabel showSelectionsLabel;
    private JComboBox showSelectionsCombo;

    public SheetProtectionPage(BaseDialog baseDialog) {
        super(baseDialog);
    }

    protected final void onCancel() {
        this.optionsPanel = new SectionHeader(this.getString((short)136));
        this.allowSelectionsBox = new JCheckBox(this.getString((short)133));
        this.allowObjectSelectionsBox = new JCheckBox(this.getString((short)134));
        this.rowModeBox = new JCheckBox(this.getString((short)135));
        this.showSelectionsLabel = new JLabel(this.getString((short)306));
        this.showSelectionsCombo = new JComboBox();
        // The selected index 0 to 2 is the value stored with setShowSelections.
        for (short i = 0; i <= 2; ++i) {
            this.showSelectionsCombo.addItem(this.getString((short)(303 + i)));
        }
        // Must come after every field above is set, because layoutComponents adds each of them to
        // the grid.
        this.layoutComponents();
    }

    final void layoutComponents() {
        // The header goes on this page, and the five controls below go into the header in rows 0
        // to 4 of its single column.
        BaseDialog.addToGrid(this, this, this.optionsPanel, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 1, 18);
        BaseDialog.addToGrid(this, this.optionsPanel, this.allowSelectionsBox, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        BaseDialog.addToGrid(this, this.optionsPanel, this.allowObjectSelectionsBox, 0, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        BaseDialog.addToGrid(this, this.optionsPanel, this.rowModeBox, 0, 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        // The label in row 3 takes a different margin and a different value in the same argument
        // slot than the other rows, and the combo box sits under it in row 4.
        BaseDialog.addToGrid(this, this.optionsPanel, this.showSelectionsLabel, 0, 3, 1, 1, 1, 1, 0, 0, BaseDialog.margins[1], 2, 17);
        BaseDialog.addToGrid(this, this.optionsPanel, this.showSelectionsCombo, 0, 4, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        this.setInsetsEnabled(true);
    }

    protected final void getUnitType() {
        this.allowSelectionsBox.setSelected(view.isAllowSelections());
        this.allowObjectSelectionsBox.setSelected(view.isAllowObjSelections());
        this.rowModeBox.setSelected(view.isRowMode());
        // JComboBox rejects an index outside -1 to 2 here, so the view's value must be one of the
        // three entries loaded from ids 303 to 305.
        this.showSelectionsCombo.setSelectedIndex(view.getShowSelections());
        this.setListening(true);
    }

    protected final boolean checkSheetProtection() {
        // The lock is held across all four setters and released in the finally block, whether they
        // return or throw.
        view.getLock();
        try {
            view.setAllowSelections(this.allowSelectionsBox.isSelected());
            view.setAllowObjectSelections(this.allowObjectSelectionsBox.isSelected());
            view.setRowMode(this.rowModeBox.isSelected());
            view.setShowSelections((short)this.showSelectionsCombo.getSelectedIndex());
        } catch (final com.mirafen.CellException cellException) {
            this.showError(cellException);
            // Setters that ran before the failing one are not undone, so the view may keep part of
            // the new settings.
            return false;
        } finally {
            view.releaseLock();
        }
        return true;
    }
}
