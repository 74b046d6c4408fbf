/*
 * Runs a find-and-replace dialog over a view's cells. The constructor restores the last accepted
 * settings from static fields shared by every instance, and acceptAndClose is the only place those
 * fields are written. Button clicks and Enter on a button route to findNext, replaceOne,
 * replaceAll or acceptAndClose. Each search builds its options with searchFlags and keeps its hit
 * in foundMatch, which replaceOne then uses as the cell to replace. setMode switches between a
 * find-only layout and a replace layout by showing either blank labels or the replace controls in
 * shared grid cells.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.RangeSearcher;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FindReplaceDlg extends BaseDialog {

    private JLabel replaceLabel = new JLabel();
    private JLabel spacerLabel = new JLabel();
    private JLabel buttonSpacerLabel = new JLabel();

    private Label findWhatLbl;
    private JTextField searchField;
    private JTextField replaceField;

    private JComboBox orderCombo;

    private JComboBox lookInCombo;

    private JCheckBox matchCaseBox;
    private JCheckBox wholeWordBox;

    private JButton findButton;     // find
    private JButton confirmButton;  // close
    private JButton replaceButton;  // replace next
    private JButton replaceAllButton; // replace all

    // keep track of find settings

    private static String savedFind = "";
    private static String savedReplace = "";

    /**
     * savedOrder and savedLookIn are combo indices, so they must stay within the two items each
     * combo is given; look-in starts at its second item.
     */
    private static int savedOrder = 0;
    private static int savedLookIn = 1;
    private static boolean savedMatchCase = false;
    private static boolean savedWholeWord = false;
    /**
     * Last cell returned by a search, or null after a miss or a CellException; replaceOne replaces
     * at this match, so it always refers to the hit of the most recent search.
     */
    private RangeSearcher foundMatch;  // store last found-cell

    public FindReplaceDlg(View unit, short mode) {
        super(unit, false);

        // initialize fields

        Label findLabel = new Label(DialogResources.getLabel((short) 67));
        findWhatLbl = new Label(DialogResources.getLabel((short) 80));

        searchField = new JTextField(10);
        replaceField = new JTextField(10);

        Label orderLbl = new Label(DialogResources.getLabel((short) 68));
        Label lookInLbl = new Label(DialogResources.getLabel((short) 69));

        orderCombo = new JComboBox();
        lookInCombo = new JComboBox();

        matchCaseBox = new JCheckBox(DialogResources.getLabel((short) 74), savedMatchCase);
        wholeWordBox = new JCheckBox(DialogResources.getLabel((short) 75), savedWholeWord);

        findButton = new JButton(DialogResources.getLabel((short) 76));
        confirmButton = new JButton(DialogResources.getLabel((short) 77));
        replaceButton = new JButton(DialogResources.getLabel((short) 78));
        replaceAllButton = new JButton(DialogResources.getLabel((short) 81));

        searchField.setText(savedFind);
        replaceField.setText(savedReplace);

        orderCombo.addItem(DialogResources.getLabel((short) 70));
        orderCombo.addItem(DialogResources.getLabel((short) 71));
        orderCombo.setSelectedIndex(savedOrder);

        lookInCombo.addItem(DialogResources.getLabel((short) 72));
        lookInCombo.addItem(DialogResources.getLabel((short) 73));
        lookInCombo.setSelectedIndex(savedLookIn);

        // Must run after every component exists, because setMode toggles their visibility and
        // packs the dialog when it is displayable.
        setMode(mode);

        // layout
        addToGrid(this, getContentPane(), findLabel, 0, 0, 2, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), searchField, 0, 1, 3, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        // Several cells are shared: replaceLabel with findWhatLbl at (0,2), spacerLabel with
        // replaceField at (0,3), and buttonSpacerLabel with replaceAllButton at (3,3). setMode
        // shows either the blank labels or the replace controls in each shared cell.
        addToGrid(this, getContentPane(), replaceLabel, 0, 2, 2, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), findWhatLbl, 0, 2, 2, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), spacerLabel, 0, 3, 3, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), replaceField, 0, 3, 3, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), orderLbl, 0, 4, 1, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), lookInLbl, 0, 5, 1, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), orderCombo, 1, 4, 1, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), lookInCombo, 1, 5, 1, 1, 1,
                1, 0, 0, margins[0], 2, 17);
        addToGrid(this, getContentPane(), matchCaseBox, 2, 4, 1, 1, 1,
                1, 0, 0, margins[2], 0, 17);
        addToGrid(this, getContentPane(), wholeWordBox, 2, 5, 1, 1, 1,
                1, 0, 0, margins[2], 0, 17);
        addToGrid(this, getContentPane(), findButton, 3, 0, 1, 1, 0,
                0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, getContentPane(), confirmButton, 3, 1, 1, 1, 0,
                0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, getContentPane(), replaceButton, 3, 2, 1, 1, 0,
                0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, getContentPane(), buttonSpacerLabel, 3, 3, 1, 1, 0,
                0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);
        addToGrid(this, getContentPane(), replaceAllButton, 3, 3, 1, 1, 0,
                0, 0, 0, new Insets(5, 10, 0, 0), 2, 11);

        // Only the single-replace button is disabled here; both replace paths also call
        // checkSheetProtection before changing anything.
        replaceButton.setEnabled(!view.isEnableProtection());
    }

    /**
     * Set the mode and associated properties.
     */
    public final void setMode(short mode) {
        // Mode 1 uses title 79, hides the three blank labels and shows the replace controls; any
        // other value uses title 66 and does the reverse.
        int resourceId = 66;

        // Tracks the visibility of replaceLabel and the other blank labels, so it is true in
        // find-only mode, when the replace controls are hidden.
        boolean replaceVisible = true;

        if (mode == 1) {
            resourceId = 79;
            replaceVisible = false;
        }

        setTitle(DialogResources.getLabel((short) resourceId));
        replaceLabel.setVisible(replaceVisible);
        spacerLabel.setVisible(replaceVisible);
        buttonSpacerLabel.setVisible(replaceVisible);
        findWhatLbl.setVisible(!replaceVisible);
        replaceField.setVisible(!replaceVisible);
        replaceAllButton.setVisible(!replaceVisible);

        // Marks the layout stale, since component visibility may have changed; a dialog already
        // on screen is resized to fit.
        invalidate();
        if (isDisplayable()) pack();

    }

    /**
     * Moves the focus to the search field when the dialog gains focus.
     */
    public final void focusGained(FocusEvent event) {
        super.focusGained(event);
        // Only focus landing on the dialog itself is redirected; focus moving to a child control
        // is left alone, so the user can still click into other fields.
        if (event.getSource() == this) {
            searchField.requestFocus();
        }
    }

    /**
     * Build find flags from the combo box and check box settings.
     */
    private int searchFlags() {
        int findFlags = 0;

        // Each option is a separate bit: 1 match case, 2 whole word, 4 for the second order item,
        // 8 for the first look-in item. For example, second order, first look-in and match case
        // give 4 + 8 + 1 = 13; the largest result is 15, which leaves 16 free for replaceAll.
        if (orderCombo.getSelectedIndex() == 1) findFlags += 4;

        if (lookInCombo.getSelectedIndex() == 0) findFlags += 8;

        if (matchCaseBox.isSelected()) findFlags += 1;

        if (wholeWordBox.isSelected()) findFlags += 2;

        return findFlags;
    }

    /**
     * save all the settings and hide the dialog
     */
    private void acceptAndClose() {
        // Captures every control, so the next dialog opens with the same text and options; the
        // mode itself is not saved.
        savedFind = searchField.getText();
        savedReplace = replaceField.getText();
        savedOrder = orderCombo.getSelectedIndex();
        savedLookIn = lookInCombo.getSelectedIndex();
        savedMatchCase = matchCaseBox.isSelected();
        savedWholeWord = wholeWordBox.isSelected();

        dispose();
    }

    /**
     * Search for the next match.
     *
     * @return true if found a cell (in foundMatch), false if not
     */
    private boolean findFirst() {
        try {
            // Delegates to the view's findNext; a CellException is reported and then treated as no
            // match.
            foundMatch = view.findNext(searchField.getText(), searchFlags());
        } catch (CellException err) {
            foundMatch = null;
            showError(err);
        }
        return (foundMatch != null);
    }

    /**
     * Find the next matching cell and make it the active cell.
     */
    private void findNext() {
        try {
            if (findFirst()) {
                // Makes the found cell active, then asks the view to show it.
                view.setActiveCell(foundMatch.getRow(), foundMatch.getColumn());
                view.showActiveCell();
            } else {
                // Warning 2 is the same message replaceAll shows when nothing matches.
                showMessage(DialogResources.getWarning((short) 2), 1);
            }
        } catch (CellException err) {
            showError(err);
        }
    }

    /**
     * While there is search text, cancel acts as find-next; only an empty search field closes the
     * dialog, and that path skips acceptAndClose, so settings are not saved.
     */
    protected final void onCancel() {
        if (searchField.getText().length() > 0) {
            findNext();
        } else {
            dispose();
        }
    }

    private void replaceOne() {
        try {
            // Nothing changes when checkSheetProtection reports false.
            if (!checkSheetProtection()) return;

            if (replaceLabel.isVisible()) {
                // if label was setting mode to find only change to replace mode before searching
                // this will only happen the first time
                setMode((short) 1);
                // The first press only reveals the replace field and moves focus there; nothing is
                // replaced until the next press.
                replaceField.requestFocus();
            } else {
                // With no earlier hit, the active cell is tried, so pressing replace right after
                // opening can act on the selected cell.
                if (foundMatch == null) {
                    // This pre-check is a plain substring test on the active cell's text; only
                    // when it passes is the flagged search run, with the active row and column as
                    // both corners of the range.
                    if (view.getText().indexOf(searchField.getText()) != -1) {
                        try {
                            // search only the active cell
                            foundMatch = view.findFirst(view.getRow(), view.getCol(), view.getRow(), view.getCol(),
                                    searchField.getText(), searchFlags());
                        } catch (CellException err) {
                            showError(err);
                        }
                    }
                }

                if (foundMatch != null) {
                    // Replaces at foundMatch using the same flags the search used.
                    view.replace(searchField.getText(), replaceField.getText(), searchFlags(), foundMatch);

                } else {
                    // Warning 4 covers the case where neither an earlier search nor the active
                    // cell produced a match; returning here skips the follow-up search.
                    showMessage(DialogResources.getWarning((short) 4), 1);
                    return;
                }

                // After a replacement, moves on to the next match so repeated presses continue
                // from hit to hit; if none remains, foundMatch becomes null with no message, and
                // the next press falls back to the active-cell check.
                if (findFirst()) {
                    view.setActiveCell(foundMatch.getRow(), foundMatch.getColumn());
                    view.showActiveCell();
                }
            }
        } catch (CellException err) {
            showError(err);
        }
    }

    private void replaceAll() {
        try {
            if (!checkSheetProtection()) return;

            // A search runs first because the replace call needs a starting match; with none, the
            // warning is shown instead.
            foundMatch = view.findNext(searchField.getText(), searchFlags());

            if (foundMatch != null) {
                // 16 requests replacing every match
                view.replace(searchField.getText(), replaceField.getText(),
                        searchFlags() + 16, foundMatch);
            } else {
                showMessage(DialogResources.getWarning((short) 2), 1);
            }
        } catch (CellException err) {
            showError(err);
        }
    }

    /**
     * Handle button commands.
     */
    public final void actionPerformed(ActionEvent ae) {
        // Events from any source other than the four buttons are ignored.
        Object src = ae.getSource();

        if (src == findButton) {
            findNext();

        } else if (src == confirmButton) {
            acceptAndClose();

        } else if (src == replaceButton) {
            replaceOne();

        } else if (src == replaceAllButton) {
            replaceAll();
        }
    }

    /**
     * Treat Enter on a button as pressing that button.
     */
    public final void keyPressed(KeyEvent ke) {
        // Enter on a button acts like clicking it; Enter on any other component, and every other
        // key, goes to the base dialog's handling.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            Object src = ke.getSource();

            if (src == confirmButton) {
                acceptAndClose();
            } else if (src == replaceButton) {
                replaceOne();
            } else if (src == replaceAllButton) {
                replaceAll();
            } else if (src == findButton) {
                findNext();
            } else {
                super.keyPressed(ke);
            }
        } else {
            super.keyPressed(ke);
        }
    }

}
