package com.mirafen.dialog;

import com.mirafen.CellException;

import java.awt.GridBagConstraints;

class ColorPalettePanel2 extends DialogChildPanel {
    private com.mirafen.dialog.SectionHeader paletteGroup, backColorGroup;
    private com.mirafen.dialog.ColorPalettePanel backColorPalette, extraColorPalette;

    public ColorPalettePanel2(BaseDialog d) {
        super(d);
    }

    /**
     * Build the two palette groups and fill both palettes with the view's palette entries.
     */
    protected final void onCancel() throws CellException {
        // The components are created here, not in the constructor. layoutComponents must run after
        // this, because the groups and palettes are null until then.
        paletteGroup   = new com.mirafen.dialog.SectionHeader(getString((short) 233));
        backColorGroup = new com.mirafen.dialog.SectionHeader(getString((short) 234));

        backColorPalette   = new com.mirafen.dialog.ColorPalettePanel(8, 7, 14, true);
        extraColorPalette  = new com.mirafen.dialog.ColorPalettePanel(8, 7, 14, true);

        // Both palettes receive the same 56 view palette entries, indexes 0 to 55.
        for(int i = 0; i< 56; i++) {
            backColorPalette.setColor(i, view.getPaletteEntry(i), false);
            extraColorPalette.setColor(i, view.getPaletteEntry(i), false);
        }

        layoutComponents();
    }

    /**
     * Place the two palette groups side by side and enable the insets.
     */
    final void layoutComponents() {
        BaseDialog.addToGrid(this,this, paletteGroup,         0,0,1,1,0,0,0,0,BaseDialog.margins[0],     GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        BaseDialog.addToGrid(this,paletteGroup, backColorPalette,0,0,1,1,1,1,0,0,BaseDialog.margins[0],     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

        BaseDialog.addToGrid(this,this, backColorGroup,       1,0,1,1,1,1,0,0,BaseDialog.margins[2],    GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
        BaseDialog.addToGrid(this,backColorGroup, extraColorPalette,   0,0,1,1,1,1,0,0,BaseDialog.margins[0],     GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        setInsetsEnabled(true);
    }

    /**
     * Select the view's back color and extra color in the palettes, or no entry
     * when the view uses the default color.
     */
    protected final void getUnitType() {
        // Notification is off while the current colors are selected, so loading them is not
        // reported as a user change.
        backColorPalette.setNotifyEnabled(false);
        extraColorPalette.setNotifyEnabled(false);

        // The default color maps to index -1 (no selection). A color not found among the 56
        // entries leaves the palette's selection unchanged.
        if(!view.getBackColor().equals(app.print.ViewHost.windowColor)) {
            for(int i = 0; i < 56; i++) {
                if(view.getBackColor().equals(backColorPalette.getColor(i))) {
                    backColorPalette.setSelectedIndex(i, this.isShowing());
                    break;
                }
            }
        }
        else
            backColorPalette.setSelectedIndex(-1, this.isShowing());

        if(!view.getExtraColor().equals(app.print.ViewHost.controlColor)) {
            for(int i = 0; i < 56; i++) {
                if(view.getExtraColor().equals(extraColorPalette.getColor(i))) {
                    extraColorPalette.setSelectedIndex(i, this.isShowing());
                    break;
                }
            }
        }
        else
            extraColorPalette.setSelectedIndex(-1, this.isShowing());

        backColorPalette.setNotifyEnabled(true);
        extraColorPalette.setNotifyEnabled(true);
        // Listening is enabled only after loading, so later changes can enable Apply.
        setListening(true);
    }

    /**
     * Set the view's back color and extra color from the selected palette entries,
     * or to the default colors when no entry is selected.
     *
     * @return always <code>true</code>.
     */
    protected final boolean checkSheetProtection() {
        // Mirrors getUnitType: index -1 maps back to the default color, and any other index to
        // that palette entry.
        view.setBackColor(backColorPalette.getSelectedIndex() >= 0 ? backColorPalette.getColor(backColorPalette.getSelectedIndex()) : app.print.ViewHost.windowColor);
        view.setExtraColor(extraColorPalette.getSelectedIndex() >= 0 ? extraColorPalette.getColor(extraColorPalette.getSelectedIndex()) : app.print.ViewHost.controlColor);
        return true;
    }
}
