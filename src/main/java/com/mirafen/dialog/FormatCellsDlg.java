/*
 * Shows tabbed cell formatting pages next to a small preview spreadsheet that the user cannot
 * edit, and writes the edited format back to the owning view on apply. The pages and the preview
 * share one CellFormat, copyFormat, which refreshPreview loads from the view's selection;
 * applyFormat stores whatever a page hands back and pushes it into the preview. The preview has
 * three sheets: sheet 0 mirrors the top-left of the selection, sheet 1 is a fixed grid used by the
 * sheet page that also holds the preview format, and sheet 2 mirrors the visible area when headers
 * are selected. While the window is open the dialog follows the view's selection, and the last
 * visible tab is kept across instances.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.SelectionChangedEvent;
import com.mirafen.SelectionChangedListener;
import com.mirafen.View;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowEvent;

public class FormatCellsDlg extends BaseDialog implements SelectionChangedListener
{

    /**
     * Top-left of the view's selection at the last sheet 0 refresh; selectionChanged compares
     * against it to decide whether the preview cells must be copied again.
     */
    private int selectionStartCol;

    private int selectionStartRow;

    private View previewView;

    /**
     * The format shared by all pages; it is what onApply writes to the view.
     */
    private CellFormat copyFormat;

    private OptionsTabbedPane tabs;

    /**
     * Static, so a new dialog opens on the tab that was current when the previous one closed.
     */
    private static int lastTab;

    public FormatCellsDlg(View owner) throws CellException, DialogException
    {
        // show all pages
        this(owner, 0x7F);
    }

    public FormatCellsDlg(View owner, int pageFlags) throws CellException, DialogException
    {
        super(owner, false);

        // Each of the seven low bits enables one page, so 0x7F shows all seven and 0x05 shows only
        // the number format and font pages; zero or any higher bit throws DialogException with
        // code 1.
        if ((pageFlags < 0x01) || (pageFlags > 0x7F))
        {
            throw new DialogException((short) 1);
        }

        setTitle(DialogResources.getLabel((short) 137));

        // create tabs for each panel...
        tabs = new OptionsTabbedPane();
        SectionHeader previewHeader = new SectionHeader(DialogResources
                .getLabel((short) 138));

        if ((pageFlags & 0x01) != 0)
        {
            tabs.addPanel(new NumberFormatPanel(this), 7, DialogResources.getLabel((short) 139));
        }
        if ((pageFlags & 0x02) != 0)
        {
            tabs.addPanel(new AlignmentPanel(this), 3,
                    DialogResources.getLabel((short) 150));
        }
        if ((pageFlags & 0x04) != 0)
        {
            tabs.addPanel(new FontPage(this), 6, DialogResources.getLabel((short) 165));
        }
        if ((pageFlags & 0x08) != 0)
        {
            tabs.addPanel(new SheetPage(this), 5, DialogResources.getLabel((short) 194));
        }
        if ((pageFlags & 0x10) != 0)
        {
            tabs.addPanel(new PatternPanel2(this), 4, DialogResources.getLabel((short) 213));
        }
        if ((pageFlags & 0x20) != 0)
        {
            tabs.addPanel(new CellProtectionPanel(this), 1, DialogResources
                    .getLabel((short) 219));
        }
        if ((pageFlags & 0x40) != 0)
        {
            tabs.addPanel(new ValidationPanel(this), 2, DialogResources
                    .getLabel((short) 223));
        }

        // initPreview must run after the pages are added, since it selects a tab and refreshes
        // them, and before the layout below, which places previewView.
        initPreview();

        FormatCellsDlg.addToGrid(this, getContentPane(), tabs, 0, 0, 4, 1, 0, 0, 0, 0,
                margins[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        FormatCellsDlg.addToGrid(this, getContentPane(), previewHeader, 0, 1, 1, 3, 1, 0, 0, 0,
                margins[1], GridBagConstraints.NONE, GridBagConstraints.CENTER);

        FormatCellsDlg.addToGrid(this, previewHeader, previewView, 0, 0, 1, 1, 1, 1, 0, 0,
                margins[0], GridBagConstraints.NONE, GridBagConstraints.CENTER);

        FormatCellsDlg.addToGrid(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 1, 20, 0,
                margins[5], GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH);
        FormatCellsDlg.addToGrid(this, getContentPane(), applyButton, 1, 2, 1, 1, 0, 0, 20, 0,
                margins[6], GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH);
        FormatCellsDlg.addToGrid(this, getContentPane(), cancelButton, 1, 3, 1, 1, 0, 0, 20, 0,
                margins[6], GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH);
    }

    private void initPreview() throws CellException
    {
        // The tab is selected before any listener is attached, so this selection cannot call
        // refreshPreview while previewView is still unset.
        tabs.selectTab(lastTab);
        // A page with changes is not reloaded on a tab change, so the preview sheet follows the
        // tab here; added first, it runs after the tabs' own listener has set the current tab.
        tabs.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent e)
            {
                try { refreshPreview(false, false); } catch (CellException ce) { showError(ce); }
            }
        });
        tabs.registerListener();

        // create preview view
        previewView = new View();

        // Sheet 0 previews the selection, sheet 1 the fixed grid and sheet 2 the header case;
        // refreshPreview switches between them.
        previewView.setNumSheets(3);
        for (int i = 0; i <= 2; i++)
        {
            previewView.setSheet(i);
            previewView.setShowTabs((short) 0);
            previewView.setShowEditBar(false);

            previewView.setShowHScrollBar((short) 0);
            previewView.setShowVScrollBar((short) 0);
            previewView.setShowSelections((short) 0);

            // disallow user interaction
            previewView.setAllowTabs(false);
            previewView.setAllowArrows(false);
            previewView.setAllowDelete(false);
            previewView.setAllowInCellEditing(false);
            previewView.setAllowSelections(false);

            // copy operational properties
            previewView.setBackColor(view.getBackColor());
            // Only the header preview shows headings, and sheet 1 never shows grid lines, so the
            // lines seen there come from the applied format alone.
            previewView.setShowRowHeading(i == 2);
            previewView.setShowColHeading(i == 2);
            previewView.setShowGridLines(i != 1 && view.isShowGridLines());

            // use formatted border cells for 2nd page completely
            if (i == 1)
            {
                // Builds a 4 by 4 grid with thin edge rows and columns of 150 and inner rows of
                // 390; rowHeight here is used as the width of the two edge columns. The selection
                // 1,1 to 2,2 is the inner 2 by 2 block that receives the format, leaving a margin
                // around it.
                int rowHeight = view.twipsToCharWidth(150);
                int colWidth = view.twipsToCharWidth(2010);
                previewView.setColWidth(0, rowHeight);
                previewView.setColWidth(1, colWidth);
                previewView.setColWidth(2, colWidth);
                previewView.setColWidth(3, rowHeight);
                previewView.setRowHeight(0, 150);
                previewView.setRowHeight(1, 390);
                previewView.setRowHeight(2, 390);
                previewView.setRowHeight(3, 150);
                previewView.setSelection(1, 1, 2, 2);
            }
            else
            {
                previewView.setColWidthUnits(view.getColWidthUnits());
            }
        }

        // Screen resolution is in dots per inch, so the preview is 3 by 0.75 inches; at 96 dpi
        // that is 288 by 72 pixels.
        int resolution = getToolkit().getScreenResolution();
        previewView.setSize(new Dimension(3 * resolution, (int) (0.75 * resolution)));

        refreshPreview(true, true);
    }

    /**
     * loadCopy reloads copyFormat from the view's selection and refreshes every page from it;
     * syncSelection recopies the selected cells into sheet 0. With either flag the sheet is then
     * chosen from the current page and the header state, and copyFormat is applied at the end.
     */
    final void refreshPreview(boolean loadCopy, boolean syncSelection) throws CellException
    {
        if (loadCopy)
        {
            copyFormat = view.getCellFormat();
            copyFormat.useAllFormats();
            setPreviewFormat(copyFormat);

            // Runs after copyFormat is replaced, so the pages read the newly loaded format.
            tabs.refreshPanels();
        }

        // The sheet page is checked first, so it keeps sheet 1 even while headers are selected.
        if (tabs.getCurrentPanel() instanceof SheetPage)
        {
            // the sheet page previews on its own sheet
            previewView.setSheet(1);
        }
        else if (view.isRowHeaderSelected() || view.isColHeaderSelected()
                || view.isTopLeftHeaderSelected())
        {
            // headers are selected: preview the visible area with headings
            previewView.setSheet(2);

            // These counts are offsets, so 6 covers seven rows and columns, indexes 0 to 6 from
            // the start.
            int formatNumCol = 6;
            int formatNumRow = 6;

            int currentRow = view.getTopRow();
            int currentCol = view.getLeftCol();

            // must make sure row boundaries cannot be exceeded
            if (currentRow + formatNumRow > 1073741823)
            {
                // With a top row of 1073741820 the offset drops to 3, so the copy ends exactly at
                // row 1073741823; columns are limited to 32767 the same way.
                formatNumRow = 1073741823 - currentRow;
            }
            if (currentCol + formatNumCol > 32767)
            {
                formatNumCol = 32767 - currentCol;
            }

            previewView.setHeaderWidth(view.getHeaderWidth());
            previewView.setHeaderHeight(view.getHeaderHeight());

            // set correct top and left row/col
            previewView.setLeftCol(currentCol);
            previewView.setTopRow(currentRow);

            // The guards stop at the clamped offsets, so no width or height is read beyond those
            // limits.
            for (int i = 0; i <= 6; i++)
            {
                if (i <= formatNumCol)
                {
                    previewView.setColWidth(currentCol + i, view.getColWidth(currentCol + i));
                }
                if (i <= formatNumRow)
                {
                    previewView.setRowHeight(currentRow + i, view.getRowHeight(currentRow + i));
                }
            }

            // Copies to the same coordinates in the preview, because the preview has just been
            // scrolled to the same top row and left column.
            view.copyRange(currentRow, currentCol, currentRow + formatNumRow, currentCol
                    + formatNumCol, previewView, currentRow, currentCol, currentRow + formatNumRow,
                    currentCol + formatNumCol, (short) 6);
            // Mirrors the header selection so the preview highlights the same headers as the view.
            previewView.setRowHeaderSelected(view.isRowHeaderSelected());
            previewView.setColHeaderSelected(view.isColHeaderSelected());
            previewView.setTopLeftHeaderSelected(view.isTopLeftHeaderSelected());
        }
        else
        {
            int startCol = 0;
            int startRow = 0;
            previewView.setSheet(0);
            // remember this to know if it is changed
            selectionStartRow = view.getSelStartRow();
            selectionStartCol = view.getSelStartCol();

            // Without syncSelection the cells already on sheet 0 are kept and only the selection
            // and the format are updated.
            if (syncSelection)
            {
                int formatNumCol = 6;
                int formatNumRow = 6;

                if (selectionStartRow + formatNumRow > 1073741823)
                {
                    formatNumRow = 1073741823 - selectionStartRow;
                }
                if (selectionStartCol + formatNumCol > 32767)
                {
                    formatNumCol = 32767 - selectionStartCol;
                }

                // Cells go to the preview's origin, so the width and height at offset i come from
                // the view's selection start plus i.
                for (int i = 0; i <= 6; i++)
                {
                    if (i <= formatNumCol)
                    {
                        // reset column formatting info
                        previewView.setColWidth(startCol + i, view.getColWidth(selectionStartCol + i));
                    }
                    if (i <= formatNumRow)
                    {
                        // reset row size
                        previewView.setRowHeight(startRow + i, view.getRowHeight(selectionStartRow + i));
                    }
                }
                // The whole 7 by 7 block is cleared even when the copy is clamped smaller, so no
                // cells from an earlier selection remain.
                previewView.clearRange(startRow, startCol, startRow + 6, startCol
                        + 6, (short) 3);
                view.copyRange(selectionStartRow, selectionStartCol, selectionStartRow + formatNumRow,
                        selectionStartCol + formatNumCol, previewView, startRow, startCol, startRow
                        + formatNumRow, startCol + formatNumCol, (short) 6);
            }
            // The preview selection starts at the origin with the view selection's extent; a view
            // selection from row 1, column 1 to row 4, column 3 becomes 0,0 to 3,2.
            previewView.setSelection(startRow + 0, startCol + 0, startRow
                    + (view.getSelEndRow() - selectionStartRow), startCol
                    + (view.getSelEndCol() - selectionStartCol));
        }

        applyFormat(copyFormat);

    }

    /**
     * Keeps the reference it is given; the pages change it through getFormat. Sheet 1 gets it
     * through setPreviewFormat, so the border page previews it there.
     */
    final void applyFormat(CellFormat cellFormat) throws CellException
    {
        // save reference to the format in this dialog
        copyFormat = cellFormat;
        setPreviewFormat(copyFormat);

        // On sheet 1 setPreviewFormat has already applied the format, so it is set here only for
        // the other two sheets.
        if (previewView.getSheet() != 1)
        {
            previewView.setCellFormat(copyFormat);
        }

    }

    final CellFormat getCopyFormat()
    {
        return copyFormat;
    }

    /**
     * Writes the format to sheet 1 and switches back to the sheet that was showing, so callers
     * keep their sheet; a CellException is shown to the user rather than thrown.
     */
    final void setPreviewFormat(CellFormat cellFormat)
    {
        try
        {

            // reset preview view afterwards
            int sheet = previewView.getSheet();
            previewView.setSheet(1);
            previewView.setCellFormat(cellFormat);
            previewView.setSheet(sheet);
        }
        catch (CellException ce)
        {
            showError(ce);
        }
    }

    /**
     * Reads sheet 1's format the same way; the result is null when the read raises a
     * CellException.
     */
    final CellFormat getPreviewFormat()
    {
        CellFormat copyFormat = null;

        try
        {
            // reset preview view afterwards
            int sheet = previewView.getSheet();
            previewView.setSheet(1);
            copyFormat = previewView.getCellFormat();
            previewView.setSheet(sheet);
        }
        catch (CellException ce)
        {
            showError(ce);
        }

        return copyFormat;
    }

    /**
     * Closing through this path first commits, and the dialog stays open when the commit returns
     * false.
     */
    protected final void onCancel()
    {
        // need to commit all dirty values!
        if (onApply())
        {
            super.onCancel();
        }
    }

    protected final boolean onApply()
    {
        try
        {
            // A false protection check stops the apply before anything is written to the view.
            if (!checkSheetProtection())
            {
                return false;
            }
            // The format is written before the pages validate, so when validateAll returns false
            // the view already holds copyFormat.
            view.setCellFormat(copyFormat);

            if (tabs.validateAll())
            {
                return super.onApply();
            }

            return false;
        }
        catch (CellException ce)
        {
            showError(ce);
            return false;
        }
    }

    // internal listener
    public final void selectionChanged(SelectionChangedEvent e)
    {
        try
        {
            // Cells are recopied only when the selection's top-left moved; a change in extent
            // alone reloads the format and resizes the preview selection, and with no selection
            // nothing is recopied.
            boolean syncSelection = false;
            if (view.getSelectionCount() > 0)
            {
                if (((view.getSelStartCol() != selectionStartCol) || (view.getSelStartRow() != selectionStartRow)))
                {
                    syncSelection = true;
                }
            }
            refreshPreview(true, syncSelection);
        }
        catch (CellException ce)
        {
            showError(ce);
        }
    }

    public final void windowOpened(WindowEvent e)
    {
        // The listener is added only while the window is open and removed in windowClosed, so a
        // closed dialog stops following the view.
        view.addSelectionChangedListener(this);

        int resolution = getToolkit().getScreenResolution();

        // Same size as set in initPreview.
        previewView.setSize(3 * resolution, (int) (0.75 * resolution));

        super.windowOpened(e);
    }

    public final void windowClosed(WindowEvent e)
    {
        // Saved before the listener is removed, so the next dialog opens on this tab.
        lastTab = tabs.getCurrentTab();

        view.removeSelectionChangedListener(this);
        super.windowClosed(e);
    }
}
