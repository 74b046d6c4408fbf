/*
 * Grid cell handler that opens the hyperlink of a sheet cell. isHidden turns the grid position
 * into object bounds, stores their top-left row and column, and reports whether the sheet has a
 * link keyed "row,col". refresh reads that same key, so it relies on isHidden having set row and
 * col first. A link of type 4 moves the selection inside the workbook, and a type-2 address
 * without a drive gets one. Every other address is passed to openUrl, which starts an external
 * program.
 */
package com.mirafen;

class HyperlinkHandler extends app.grid.GridCell implements SpreadsheetConstants {
    private ObjectBounds selection;
    private int row;
    private int col;

    HyperlinkHandler(final CellEditHandler handler) {
        super(handler, (short)12, true);
        this.selection = new ObjectBounds();
    }

    public final boolean refresh() {
        final SheetView view = (SheetView)this.getModel();
        // Same key as in isHidden, e.g. row 3 and column 7 give "3,7".
        final String item = String.valueOf(this.row) + "," + String.valueOf(this.col);
        final Sheet sheet = view.getSheet();
        final HLinkRecord hLinkRecord = sheet.getHyperlink(item);
        String str = hLinkRecord.getAddress();
        final int linkType = hLinkRecord.getLinkType();
        if (linkType == 4) {
            // the address is a range inside the workbook: move the cursor there
            System.out.println("url:" + str);
            try {
                final RangeList rangeList = view.parseRange(str, 256);
                final int sheetIndex = rangeList.sheet.sheetIndex;
                final CellRange2 rect = rangeList.get(0);
                final int row1 = rect.row1;
                final int col1 = rect.col1;
                // Switches to the target sheet first, then makes the top-left cell of the first
                // parsed range active.
                view.onStateChanged(sheetIndex);
                view.getSelectionRanges().setActiveCell(row1, col1);
            }
            catch (CellException ex) {
                // A range that cannot be parsed returns false and opens nothing.
                return false;
            }
            return true;
        }
        else if (linkType == 2) {
            // relative file path: prefix it with the drive of the workbook file
            final String filePath = view.getWorkbook().getFileName();
            String s = null;
            // An address without a colon is treated as relative. E.g. file "d:\books\a.xls" and
            // address "x.txt" give "d:\x.txt"; an unnamed workbook gives "c:\x.txt"; a file name
            // without a colon leaves the address unchanged.
            if (str.indexOf(":") == -1) {
                if (filePath != null) {
                    final int index = filePath.indexOf(":");
                    if (index != -1) {
                        s = filePath.substring(0, index);
                    }
                    if (s != null) {
                        str = s + ":\\" + str;
                    }
                }
                else {
                    str = "c:\\" + str;
                }
            }
        }
        // Reached by every link type except 4, including type 2 after the drive prefix.
        this.openUrl(str);
        return true;
    }

    public final boolean isHidden() {
        final CellEditHandler handler = (CellEditHandler)this.owner;
        final SheetView view = (SheetView)this.getModel();
        if (handler.isEditing()) {
            // While editing, it reports false without updating the selection or row and col.
            return false;
        }
        handler.getGridPainter().setObjectBounds(this.selection, this.getRow(), this.getColumn(), this.getRow(), this.getColumn());
        this.row = this.selection.row1;
        this.col = this.selection.col1;
        final String item = String.valueOf(this.row) + "," + String.valueOf(this.col);
        final Sheet sheet = view.getSheet();
        return sheet.getHyperlink(item) != null;
    }

    private void openUrl(String s) {
        final String property = System.getProperty("os.name");
        // A missing os.name property takes the non-Windows branch.
        final boolean b = property != null && property.startsWith("Windows");
        try {
            if (b) {
                Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", s });
            }
            else {
                final Process exec = Runtime.getRuntime().exec(new String[] { "netscape", "-remote", "openURL(" + s + ")" });
                try {
                    // A nonzero exit of the first command starts a second launch with the address
                    // as a plain argument.
                    if (exec.waitFor() != 0) {
                        Runtime.getRuntime().exec(new String[] { "netscape", s });
                    }
                }
                catch (InterruptedException ex) {
                    System.err.println("Error launching browser");
                }
            }
        }
        catch (Exception ex2) {
            // Launch failures are only printed to standard error; the caller still gets true from
            // refresh.
            System.err.println("Error launching browser");
        }
    }
}
