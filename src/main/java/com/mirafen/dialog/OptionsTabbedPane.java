/*
 * Tabbed container that keeps one DialogChildPanel per tab in a parallel array, along with the
 * selected tab and the tab with the highest priority. Panels are built lazily: when a tab that is
 * not yet accepted is shown, its onCancel builds it and getUnitType loads it. validateAll writes
 * the panels back one tab at a time, stopping at the first failure and switching to that tab.
 * refreshPanels reloads the current tab and stops listening on the others.
 */
package com.mirafen.dialog;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OptionsTabbedPane extends JTabbedPane
implements ChangeListener {
    private DialogChildPanel[] panels;
    private String[] tabTitles;
    private int tabCount = 0;
    private int currentTab = 0;
    private int primaryTab = -1;
    private int primaryPriority = -1;

    final void registerListener() {
        this.addChangeListener(this);
    }

    public final void stateChanged(ChangeEvent changeEvent) {
        this.currentTab = this.getSelectedIndex();
        try {
            // An unaccepted panel is built and loaded here; a CellException from either call
            // leaves it partly built and is swallowed.
            if (!this.panels[this.currentTab].isAccepted()) {
                this.panels[this.currentTab].onCancel();
                this.panels[this.currentTab].getUnitType();
            }
        } catch (final com.mirafen.CellException cellException) {
            // errors while loading the tab are ignored
        }
        // A panel whose positionDialog is false has its listening cut and its values reloaded on
        // every selection change.
        if (!this.panels[this.currentTab].positionDialog()) {
            this.panels[this.currentTab].setListening(false);
            this.panels[this.currentTab].getUnitType();
        }
    }

    final void refreshPanels() {
        for (int i = 0; i < this.tabCount; ++i) {
            DialogChildPanel dialogChildPanel = this.panels[i];
            // Unaccepted panels are skipped. Of the rest, only the current tab is reloaded, but
            // every one stops listening and is deactivated.
            if (!dialogChildPanel.isAccepted()) continue;
            if (i == this.currentTab) {
                dialogChildPanel.setListening(false);
                dialogChildPanel.getUnitType();
            } else {
                dialogChildPanel.setListening(false);
            }
            dialogChildPanel.setChildActive(false);
        }
    }

    private final boolean validateTab(int index) {
        // Only panels whose positionDialog is true are written back; the others count as valid.
        if (this.panels[index].positionDialog()) {
            if (!this.panels[index].checkSheetProtection()) {
                // On failure the panel is marked active and its tab is shown, so the user sees the
                // rejected value.
                this.panels[index].setChildActive(true);
                this.setSelectedIndex(index);
                return false;
            }
            this.panels[index].setChildActive(false);
        }
        return true;
    }

    final boolean validateAll() {
        for (int i = 0; i < this.tabCount; ++i) {
            // Validation stops at the first failing tab, so later tabs are not written.
            if (this.validateTab(i)) continue;
            return false;
        }
        return true;
    }

    /**
     * Shows the tab without loading it (callers register the listener afterwards); an index at or
     * above tabCount is ignored.
     */
    final void selectTab(int index) {
        if (index < this.tabCount) {
            this.currentTab = index;
            this.setSelectedIndex(index);
        }
    }

    final int getCurrentTab() {
        return this.currentTab;
    }

    final DialogChildPanel getCurrentPanel() {
        return this.panels[this.currentTab];
    }

    @Override
    public final void addNotify() {
        super.addNotify();
        try {
            // When first shown, the current tab is built and loaded, and the primary tab, if
            // different, is only built.
            if (this.panels[this.currentTab].isAccepted()) {
                return;
            }
            this.panels[this.currentTab].onCancel();
            this.panels[this.currentTab].getUnitType();
            if (this.primaryTab == this.currentTab) {
                return;
            }
            this.panels[this.primaryTab].onCancel();
        } catch (final com.mirafen.CellException cellException) {
            return;
        }
    }

    final void addPanel(DialogChildPanel dialogChildPanel, int priority, String title) {
        this.addTab(title, null, dialogChildPanel);
        // The comparison is strict, so on a tie the earlier tab stays primary; for example,
        // priorities 5, 7, 7 give primaryTab 1.
        if (priority > this.primaryPriority) {
            this.primaryTab = this.tabCount;
            this.primaryPriority = priority;
        }
        // Both arrays are replaced by copies one slot longer, so adding n tabs copies about n
        // squared over 2 entries.
        DialogChildPanel[] newPanels = new DialogChildPanel[this.tabCount + 1];
        String[] newTitles = new String[this.tabCount + 1];
        for (int i = 0; i < this.tabCount; ++i) {
            newPanels[i] = this.panels[i];
            newTitles[i] = this.tabTitles[i];
        }
        newPanels[this.tabCount] = dialogChildPanel;
        newTitles[this.tabCount] = title;
        this.panels = newPanels;
        this.tabTitles = newTitles;
        ++this.tabCount;
    }
}
