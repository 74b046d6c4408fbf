/*
 * Shows tabbed pages for formatting the first selected drawing object, choosing the pages from a
 * bit mask and from the object's type. The pages reach the object through getObject; onApply only
 * validates them, and onCancel closes after a successful validation. Two static fields remember
 * the object type and tab of the most recent dialog, so the tab is restored only for an object of
 * the same type.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.event.WindowEvent;

public class FormatObjectDlg extends BaseDialog
{
    private OptionsTabbedPane pageSet;

    private GRObject object;

    private static int lastType;

    private static int lastTab;

    public FormatObjectDlg(View owner, int pageFlags) throws CellException, DialogException
    {
        super(owner, true);

        // Any value from 0x01 to 0x1F passes this check, but only bits 0x04, 0x08 and 0x10 select
        // pages below.
        if ((pageFlags < 0x01) || (pageFlags > 0x1F))
            throw new DialogException((short) 1);

        setTitle(DialogResources.getLabel((short) 235));

        // The object at index 0 of the view's selection is the one every page edits.
        object = view.getSelectedObject(0);
        short objectType = object.getType();

        // a page is only added when it fits the selected object's type;
        // unless all pages were requested, an unfitting page is an error
        pageSet = new OptionsTabbedPane();
        // The pattern page fits types 4, 3, 9 and 2, the line color page those plus 1, the arrow
        // page only 1. With flags 0x10 and type 4 the constructor throws code 2; with 0x1F and
        // type 4 it shows the pattern and line color pages.
        if ((pageFlags & 0x04) != 0)
        {
            if ((objectType == 4)
                    || (objectType == 3)
                    || (objectType == 9)
                    || (objectType == 2))
            {
                pageSet.addPanel(new PatternPanel(this), 4, DialogResources.getLabel((short) 213));
            }
            else if (pageFlags != 0x1F)
                throw new DialogException((short) 2);
        }
        if ((pageFlags & 0x08) != 0)
        {
            if ((objectType == 4)
                    || (objectType == 1)
                    || (objectType == 3)
                    || (objectType == 9)
                    || (objectType == 2))
            {
                pageSet.addPanel(new LineColorPanel(this), 3,
                        DialogResources.getLabel((short) 244));
            }
            else if (pageFlags != 0x1F)
                throw new DialogException((short) 2);
        }
        if ((pageFlags & 0x10) != 0)
        {
            if (objectType == 1)
                pageSet.addPanel(new ArrowStylePanel(this), 2,
                        DialogResources.getLabel((short) 249));
            else if (pageFlags != 0x1F)
                throw new DialogException((short) 2);
        }
        // A tab index saved for another object type is not reused, since that type can have a
        // different set of pages.
        if (lastType == objectType)
        {
            pageSet.selectTab(lastTab);
        }
        else
        {
            lastTab = 0;
            pageSet.selectTab(lastTab);
        }
        pageSet.registerListener();
        lastType = objectType;

        FormatObjectDlg.addToGrid(this, getContentPane(), pageSet, 0, 0, 4, 1, 0, 0, 0, 0,
                margins[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        FormatObjectDlg.addToGrid(this, getContentPane(), new Label(), 0, 1, 1, 1, 1, 0, 0, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatObjectDlg.addToGrid(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 0, 40, 0,
                margins[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatObjectDlg.addToGrid(this, getContentPane(), applyButton, 2, 1, 1, 1, 0, 0, 25, 0,
                margins[5], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
        FormatObjectDlg.addToGrid(this, getContentPane(), cancelButton, 3, 1, 1, 1, 0, 0, 20, 0,
                margins[5], GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
    }

    protected final GRObject getObject()
    {
        return object;
    }

    protected final void onCancel()
    {
        if (onApply())
        {
            super.onCancel();
        }
    }

    /**
     * Returns the result of validating all pages; nothing else is written here.
     */
    protected final boolean onApply()
    {
        return pageSet.validateAll();
    }

    public final void windowClosed(WindowEvent e)
    {
        // lastTab is saved here and lastType in the constructor, so both describe the most recent
        // dialog.
        lastTab = pageSet.getCurrentTab();
        super.windowClosed(e);
    }
}
