/*
 * Provides a child panel for the view's display settings: how sheet tabs are shown, whether the
 * edit bar and its cell reference appear, and the border setting. onCancel builds the widgets from
 * resource strings and lays them out. getUnitType copies the view's current settings into the
 * widgets and turns listening on. checkSheetProtection writes the widget state back and returns
 * false when the view throws a CellException. The widget fields stay null until onCancel runs, so
 * it has to run before the other two methods.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

class DisplayOptionsPanel extends DialogChildPanel {

    private JLabel label;

    private JComboBox showTabsCombo;

    private JCheckBox editBarCheck, cellRefCheck, borderCheck;

    private SectionHeader section;

    public DisplayOptionsPanel(BaseDialog dialog) {
        super(dialog);
    }

    protected final void onCancel() {
        label = new JLabel(getString((short) 85));
        showTabsCombo = new JComboBox();
        editBarCheck = new JCheckBox(getString((short) 89));
        cellRefCheck = new JCheckBox(getString((short) 90));
        borderCheck = new JCheckBox(getString((short) 310));
        section = new SectionHeader(getString((short) 92));

        // Adds three entries from strings 86 to 88; the combo index is used directly as the
        // showTabs value in both directions, so item order must match values 0 to 2.
        for (short i = 0; i <= 2; i++) {
            showTabsCombo.addItem(getString((short) (86 + i)));
        }

        layoutComponents();
    }

    final void layoutComponents() {

        BaseDialog.addToGrid(this, this, label, 0, 0, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, this, showTabsCombo, 0, 1, 1, 1, 0, 0, 40, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST);

        BaseDialog.addToGrid(this, this, section, 0, 2, 1, 1, 4, 4, 0, 0,
                BaseDialog.margins[1], GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST);

        // The check boxes go into the section header's own grid, not into this panel's grid.
        BaseDialog.addToGrid(this, section, editBarCheck, 0, 0, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, cellRefCheck, 0, 1, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);
        BaseDialog.addToGrid(this, section, borderCheck, 0, 3, 1, 1, 1, 1, 0, 0,
                BaseDialog.margins[0], GridBagConstraints.NONE,
                GridBagConstraints.WEST);

        setInsetsEnabled(true);
    }

    protected final void getUnitType() {

        // setSelectedIndex throws IllegalArgumentException if getShowTabs returns a value outside
        // 0 to 2, because the combo holds only three items.
        showTabsCombo.setSelectedIndex(view.getShowTabs());
        editBarCheck.setSelected(view.isShowEditBar());
        cellRefCheck.setSelected(view.isShowEditBarCellRef());
        borderCheck.setSelected(view.isBorder());
        setListening(true);
    }

    protected final boolean checkSheetProtection() {

        try {

            view.setShowTabs((short) showTabsCombo
                    .getSelectedIndex());
            // The setters run in order, so if a later one throws, the earlier settings have
            // already been applied to the view.
            view.setShowEditBar(editBarCheck.isSelected());
            view.setShowEditBarCellRef(cellRefCheck.isSelected());
            view.setBorder(borderCheck.isSelected());

        } catch (CellException ex) {
            showError(ex);
            return false;
        }
        return true;
    }

}
