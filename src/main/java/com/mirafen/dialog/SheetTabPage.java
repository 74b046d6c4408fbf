/*
 * Builds ten check boxes split over two section headers, loads each from a matching view getter
 * and writes each back through the matching setter. onCancel creates the boxes, with label ids 122
 * to 131 in array order, and lays them out before getUnitType or checkSheetProtection can use
 * them. Index i means the same setting in the getters, the setters and the label ids.
 */
package com.mirafen.dialog;

import javax.swing.JCheckBox;

/**
 * Edit page of the sheet options: the keys and editing the user may use (ids 122 to 126) and the
 * mouse and heading actions allowed (ids 127 to 131), read from and written to the view.
 */
class SheetTabPage extends DialogChildPanel {
    private SectionHeader enablePanel;
    private SectionHeader allowPanel;
    /**
     * Arrow keys, delete key, tab key, in-cell editing, enter moves down, resize, fill ranges,
     * move ranges, edit headings and formulas, in resource order.
     */
    private JCheckBox[] boxes;

    public SheetTabPage(BaseDialog baseDialog) {
        super(baseDialog);
    }

    protected final void onCancel() {
        this.enablePanel = new SectionHeader(this.getString((short)120));
        this.allowPanel = new SectionHeader(this.getString((short)121));
        this.boxes = new JCheckBox[10];
        // Box i takes label id 122 + i, so box 0 uses 122 and box 9 uses 131.
        for (short i = 0; i < 10; ++i) {
            this.boxes[i] = new JCheckBox(this.getString((short)(122 + i)));
        }
        this.layoutComponents();
    }

    final void layoutComponents() {
        BaseDialog.addToGrid(this, this, this.enablePanel, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 1, 18);
        BaseDialog.addToGrid(this, this, this.allowPanel, 1, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2], 1, 18);
        // Each pass puts one row in both columns, for example i = 2 places the tab-key box on the
        // left and the move-ranges box beside it on the right.
        for (int i = 0; i < 5; ++i) {
            BaseDialog.addToGrid(this, this.enablePanel, this.boxes[i], 0, i, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
            BaseDialog.addToGrid(this, this.allowPanel, this.boxes[i + 5], 0, i, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 0, 17);
        }
        this.setInsetsEnabled(true);
    }

    /**
     * The order of the indices here must match the setters in checkSheetProtection, or a setting
     * would be saved from the wrong box.
     */
    protected final void getUnitType() {
        this.boxes[0].setSelected(view.isAllowArrows());
        this.boxes[1].setSelected(view.isAllowDelete());
        this.boxes[2].setSelected(view.isAllowTabs());
        this.boxes[3].setSelected(view.isAllowInCellEditing());
        this.boxes[4].setSelected(view.isEnterMovesDown());
        this.boxes[5].setSelected(view.isAllowResize());
        this.boxes[6].setSelected(view.isAllowFillRange());
        this.boxes[7].setSelected(view.isAllowMoveRange());
        this.boxes[8].setSelected(view.isAllowEditHeaders());
        this.boxes[9].setSelected(view.isAllowFormulas());
        this.setListening(true);
    }

    /**
     * Unlike the selection page, there is no catch here, so an exception from a setter leaves the
     * method after releaseLock runs. It returns true whenever every setter returns.
     */
    protected final boolean checkSheetProtection() {
        view.getLock();
        try {
            view.setAllowArrows(this.boxes[0].isSelected());
            view.setAllowDelete(this.boxes[1].isSelected());
            view.setAllowTabs(this.boxes[2].isSelected());
            view.setAllowInCellEditing(this.boxes[3].isSelected());
            view.setEnterMovesDown(this.boxes[4].isSelected());
            view.setAllowResize(this.boxes[5].isSelected());
            view.setAllowFillRange(this.boxes[6].isSelected());
            view.setAllowMoveRange(this.boxes[7].isSelected());
            view.setAllowEditHeaders(this.boxes[8].isSelected());
            view.setAllowFormulas(this.boxes[9].isSelected());
        } finally {
            view.releaseLock();
        }
        return true;
    }
}
