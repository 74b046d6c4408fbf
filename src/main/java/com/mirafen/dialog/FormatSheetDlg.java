/*
 * Shows tabbed pages for sheet-wide settings of the owning view, one page per bit of a five-bit
 * mask. While the window is open it listens to the view's selection and refreshes every page when
 * the active sheet changes, so the pages follow the sheet being shown. onApply checks sheet
 * protection and then validates the pages, onCancel closes only after a successful apply, and the
 * current tab is kept in a static field for the next dialog.
 */
package com.mirafen.dialog;

import com.mirafen.SelectionChangedEvent;
import com.mirafen.SelectionChangedListener;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.event.WindowEvent;

public class FormatSheetDlg extends BaseDialog implements SelectionChangedListener
{
    /**
     * Tab index of the most recently closed dialog, selected again by the next one.
     */
    private static int lastResult;

    private OptionsTabbedPane tabs;

    /**
     * The sheet the pages were last loaded for, compared in selectionChanged.
     */
    private int currentSheet;

    public FormatSheetDlg(View owner, int pageFlags) throws DialogException
    {
        super(owner, false);

        // Each of bits 0x01 to 0x10 adds one page, so 0x1F shows all five and 0x06 only the
        // general options and tab pages; any other value throws code 1.
        if ((pageFlags < 0x01) || (pageFlags > 0x1F))
        {
            throw new DialogException((short) 1);
        }

        setTitle(DialogResources.getLabel((short) 108));
        currentSheet = view.getSheet();
        tabs = new OptionsTabbedPane();

        if ((pageFlags & 0x01) != 0)
        {
            tabs.addPanel(new SheetNameDlg(this), 1,
                    DialogResources.getLabel((short) 109));
        }
        if ((pageFlags & 0x02) != 0)
        {
            tabs.addPanel(new GeneralOptionsPanel(this), 4,
                    DialogResources.getLabel((short) 111));
        }
        if ((pageFlags & 0x04) != 0)
        {
            tabs.addPanel(new SheetTabPage(this), 5, DialogResources.getLabel((short) 119));
        }
        if ((pageFlags & 0x08) != 0)
        {
            tabs.addPanel(new SheetProtectionPage(this), 2, DialogResources
                    .getLabel((short) 132));
        }
        if ((pageFlags & 0x10) != 0)
        {
            tabs.addPanel(new ColorPalettePanel2(this), 3, DialogResources
                    .getLabel((short) 232));
        }

        tabs.selectTab(lastResult);
        tabs.registerListener();

        FormatSheetDlg.addToGrid(this, getContentPane(), tabs, 0, 0, 4, 1, 0, 0, 0, 0,
                margins[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);

        // spacer that takes up the extra width
        FormatSheetDlg.addToGrid(this, getContentPane(), new Label(), 0, 1, 1, 1, 1, 0, 0, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatSheetDlg.addToGrid(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 0, 40, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatSheetDlg.addToGrid(this, getContentPane(), applyButton, 2, 1, 1, 1, 0, 0, 25, 0,
                margins[5], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatSheetDlg.addToGrid(this, getContentPane(), cancelButton, 3, 1, 1, 1, 0, 0, 20, 0,
                margins[5], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
    }

    protected final void onCancel()
    {
        if (onApply())
        {
            super.onCancel();
        }
    }

    protected final boolean onApply()
    {
        // A false protection check skips validation and, through onCancel, keeps the dialog open.
        if (checkSheetProtection())
        {
            return tabs.validateAll();
        }
        return false;
    }

    // refresh panels when sheets change
    public final void selectionChanged(SelectionChangedEvent e)
    {
        int sheet = view.getSheet();

        // Selection changes within the same sheet leave the pages untouched.
        if (sheet != currentSheet)
        {
            tabs.refreshPanels();
            currentSheet = sheet;
        }
    }

    public final void windowOpened(WindowEvent e)
    {
        // Paired with the removal in windowClosed, so only an open dialog reacts to the view.
        view.addSelectionChangedListener(this);
        super.windowOpened(e);
    }

    public final void windowClosed(WindowEvent e)
    {
        lastResult = tabs.getCurrentTab();

        view.removeSelectionChangedListener(this);
        super.windowClosed(e);
    }
}
