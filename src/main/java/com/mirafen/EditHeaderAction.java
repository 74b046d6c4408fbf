/*
 * isActive does the click's work after resolving the position to a cell with setAxisEntries, then
 * either prompts for header text and writes it back through the owner's CellRangeWriter, or starts
 * an edit. isHidden is true when the position is within tailEnd on both axes. isEditable runs
 * pasteFormat and turns its failures into shown errors and a false result.
 */
package com.mirafen;

import app.grid.GridCell;

/**
 * Handles clicks on header cells: in a header it prompts for a new header
 * text, inside the data area with word wrap on it starts editing the cell.
 */

class EditHeaderAction extends GridCell {

    EditHeaderAction(CellEditHandler host, boolean extend) {
        super(host, (short) 0, extend);
    }

    public final boolean isActive() {
        GridPoint cell = new GridPoint(-1, -1);
        SheetView ifc = (SheetView) getModel();
        CellEditHandler cellEditHandler = (CellEditHandler) ifc.getOwner();
        CellFormat2 renderState2 = ifc.getRenderState();
        GridPainter lp = ifc.getLayout();
        Sheet worksheet = ifc.getSheet();
        // cell starts at (-1,-1); afterwards the signs of its row and column choose which text is
        // offered and which writer call stores the answer.
        lp.setAxisEntries(getRow(), getColumn(), cell, false, false);
        boolean inDataBody = getRow() <= lp.colAxis.tailEnd
                && getColumn() <= lp.rowAxis.tailEnd;
        boolean colHit = getRow() < lp.colAxis.startPos;
        boolean rowHit = getColumn() < lp.rowAxis.startPos;
        // The header branch needs an italic render state, a hit on the header rows or columns, and
        // a position inside the body. Any other case edits only when wrap is on and the hit is in
        // the body outside the headers.
        if (!renderState2.isItalic() || !(colHit | rowHit) || !inDataBody) {
            if (renderState2.isWrap() && inDataBody && !colHit && !rowHit) {
                cellEditHandler.beginEdit(false, true, false, 0, null);
            }
        } else if (worksheet.isAutoFit()) {
            ifc.showErrorCode((short) 30);
        } else {
            {
                String buffer = null;
                {
                    // The current text is the default: the column label when the column is above
                    // -1, else the row label when the row is above -1, else the sheet comment.
                    buffer = ifc.getPeer().promptText("Header Text",
                            cell.getCol() <= -1 ? cell.getRow() <= -1 ? worksheet
                                    .getComment() : worksheet.getRowLabel(cell
                                    .getRow())
                                    : worksheet.getColLabel(cell.getCol()), 4,
                            50, -1, -1);
                }

                // A null answer leaves the text as it is; an empty answer is stored as null.
                if (buffer != null) {
                    if (buffer.length() == 0) {
                        buffer = null;
                    }

                    CellRangeWriter cf = cellEditHandler.getFormatter();
                    if (cell.getCol() > -1) {
                        cf.setStringAt(cell.getCol(), buffer);
                    } else if (cell.getRow() > -1) {
                        cf.setStringCell(cell.getRow(), buffer);
                    } else {
                        cf.setFormula(buffer);
                    }

                }
            }
        }
        return true;
    }

    public final boolean isHidden() {
        SheetView ifc = (SheetView) getModel();
        return getRow() > ifc.getLayout().colAxis.tailEnd
                || getColumn() > ifc.getLayout().rowAxis.tailEnd ? false
                : true;
    }

    public final boolean isEditable() {

        // An OutOfMemoryError is reported as a CellException with code 3. Either failure is shown
        // through the model and gives false.
        try {
            ((CellEditHandler) owner).pasteFormat(true);
        } catch (OutOfMemoryError e) {
            getModel().showError(
                    new CellException((short) 3));
            return false;
        } catch (CellException cellexception) {
            getModel().showError(cellexception);
            return false;
        }
        return true;
    }
}
