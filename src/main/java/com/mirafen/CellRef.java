package com.mirafen;

import app.model.CellBase;
import app.model.TextBuffer;

/**
 * A reference to a cell on a sheet.
 */
public class CellRef extends CellBase
{
    /**
     * A buffer for address info
     */
    public TextBuffer buffer =
        new TextBuffer();

    /**
     * The index of the cell ref.
     */
    public int index;

    /**
     * The sheet view the ref is tied to.
     */
    public SheetView sheetView;

    /**
     * borrow buffer and return address string of cell ref
     */
    public final String formatAddress()
    {
        // Both format methods write into the one shared buffer, which keeps only the latest
        // result.
        app.model.NumberFormat2 rc = sheetView.getWorkbook().getNumberFormat(index);
        rc.resolve(sheetView.getWorkbook().getFormat(),
        	256, 
        	buffer);
        return buffer.toString();
    }

    /**
     * borrow buffer and return name string of cell ref
     */
    public final String formatName()
    {
    	app.model.NumberFormat2 rc = sheetView.getWorkbook().getNumberFormat(index);
        rc.resolve(sheetView.getWorkbook().getFormat(),
        	1, 
        	buffer);
        return buffer.toString();
    }

    /**
     * What cell type the ref is on.
     */
    public short kind;

    /**
     * The constructor
     */
    public CellRef(SheetView sheetView)
    {
        this.sheetView = sheetView;
        // -1 marks a ref that has no index yet.
        index = -1;
    }

    /**
     * Get the type of cell.
     * @return the type of cell.
     */
    public final short getKind()
    {
        return kind;
    }
}
