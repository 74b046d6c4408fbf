/*
 * Page with two labelled text areas of 3 rows by 30 columns for the view's print header and
 * footer. onCancel builds and lays them out, getUnitType fills them from view and enables
 * listening, and checkSheetProtection stores both texts back.
 */
package com.mirafen.dialog;

import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextArea;

class PrintHeaderFooterPanel extends DialogChildPanel {
    private JLabel headerLabel;
    private JLabel footerLabel;
    private JTextArea headerArea;
    private JTextArea footerArea;

    public PrintHeaderFooterPanel(BaseDialog baseDialog) {
        super(baseDialog);
    }

    protected final void onCancel() {
        this.headerLabel = new JLabel(this.getString((short)263));
        this.footerLabel = new JLabel(this.getString((short)264));
        this.headerArea = new JTextArea("", 3, 30);
        this.footerArea = new JTextArea("", 3, 30);
        this.layoutComponents();
    }

    final void layoutComponents() {
        BaseDialog.addToGrid(this, this, this.headerLabel, 0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
        BaseDialog.addToGrid(this, this, this.headerArea, 0, 1, 1, 1, 0, 0, 0, 0, BaseDialog.margins[0], 1, 10);
        BaseDialog.addToGrid(this, this, this.footerLabel, 0, 2, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
        BaseDialog.addToGrid(this, this, this.footerArea, 0, 3, 1, 1, 100, 100, 0, 0, BaseDialog.margins[0], 2, 18);
        this.setInsetsEnabled(true);
    }

    protected final void getUnitType() {
        this.headerArea.setText(view.getPrintHeader());
        this.footerArea.setText(view.getPrintFooter());
        this.setListening(true);
    }

    protected final boolean checkSheetProtection() {
        // Both texts are stored as typed, with no view lock and no validation, so this page never
        // blocks the dialog.
        view.setPrintHeader(this.headerArea.getText());
        view.setPrintFooter(this.footerArea.getText());
        return true;
    }

    @Override
    public final void keyPressed(KeyEvent keyEvent) {
        // Key code 10 is KeyEvent.VK_ENTER; every other key, and Enter from any other source, goes
        // on to the superclass handler.
        if (keyEvent.getKeyCode() == 10) {
            Object source = keyEvent.getSource();
            // Enter inside a text area stays there instead of reaching the dialog
            if (source == this.headerArea || source == this.footerArea) {
                return;
            }
        }
        super.keyPressed(keyEvent);
    }
}
