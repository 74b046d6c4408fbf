package com.mirafen;

import app.model.DateTimeVariant;

/**
 * A record for cell object.
 */
abstract class CellObject extends BrushPenRecord
{
    /**
     * Column containing the object.
     */
    int cellCol;
    
    /**
     * Row containing the object.
     */
    int cellRow;
    
    /**
     * The object type.
     */
    short cellType;
    
    /**
     * Set when the cell reference or the cell type changes.
     */
    private boolean modified = false;
    
    /**
     * The constructor.
     */
    CellObject(Sheet p)
    {
        super(p);
    }
    
    /**
     * Copy data from another object.
     * @param a_p the source object
     */
    void copy(GRObject a_p, DateTimeVariant scan) throws CellException
    {
        super.copy(a_p, scan);
        CellObject np = (CellObject)a_p;
        cellCol = np.cellCol;
        cellRow = np.cellRow;
        cellType = np.cellType;
        // The changed flag is copied too, so a copy reports the same changed state as its source.
        modified = np.modified;
    }
    
    /**
     * Get the column num the object occupies.
     * @return the column num the object occupies.
     */   
    public final int getCellCol()
    {
        return cellCol;
    }
    
    /**
     * Get the row num the object occupies.
     * @return the row num the object occupies.
     */
    public final int getCellRow()
    {
        return cellRow;
    }
        
    /**
     * Get the cell type.
     * @return the cell type.
     */
    public final short getCellType()
    {
        return cellType;
    }
    
    /**
     * Whether the cell reference or the cell type changed.
     */
    protected final boolean isModified()
    {
        return modified;
    }
    
    /**
     * Set cell reference.
     * @param acellCol column containing the object.
     * @param arow row containing the object.
     */
    public final void setCell(short cellType_,
    	int arow, 
    	int acellCol
    	)
        throws CellException
    {
    	// All three values are checked before beginChange. A rejected call therefore throws
    	// without starting a change or altering any field.
    	if (acellCol < 0 || acellCol > 32767)
        {
            throw new CellException((short) 7);
        }
        
        // Rows run 0 to 1073741823, which is 2^30 - 1; columns run 0 to 32767.
        if (arow < 0 || arow > 1073741823)
        {
            throw new CellException((short) 7);     
        }
        
        // Only cell types 0, 1 and 2 are accepted.
        if (cellType_ < 0 || 
            cellType_ > 2)
        {
            throw new CellException((short) 2);
        }
        
        acquireLock();
        // The comparison runs before the assignments. Because of |=, the flag stays set until
        // setModified(false) clears it.
        modified |= cellType != cellType_ ||
        	cellRow != arow ||
             cellCol != acellCol;
        	
        cellType = cellType_;
        cellRow = arow;
        cellCol = acellCol;
        releaseLock();
    }
    
    /**
     * Set cell column.
     * @param acellCol column containing the object.
     */
    public final void setCellCol(int acellCol)
        throws CellException
    {
        // Same column range as setCell; an out-of-range value throws before any change.
        if (acellCol < 0 || acellCol > 32767)
        {
            throw new CellException((short) 7);
        }
        
        acquireLock();
        modified |= cellCol != acellCol;
        cellCol = acellCol;
        releaseLock();
    }

    /**
     * Set the changed flag.
     */
    protected final void setModified(boolean modified)
    {
        this.modified = modified;
    }
    
    /**
     * Set cell row.
     * @param arow row containing the object.
     */
    public final void setCellRow(int arow) throws CellException
    {
        // Same row range as setCell; an out-of-range value throws before any change.
        if (arow < 0 || arow > 1073741823)
        {
            throw new CellException((short) 7);
        }
        
        acquireLock();
        modified |= cellRow != arow;
        cellRow = arow;
        releaseLock();
    }
 
    /**
     * Set object type.
     */
    public final void setCellType(short cellType_) throws CellException
    {
        if (cellType_ < 0 || 
            cellType_ > 2)
        {
            throw new CellException((short) 2);
        }
        
        acquireLock();
        // Setting the same type again leaves the flag as it was.
        modified |= cellType != cellType_;
        cellType = cellType_;
        releaseLock();
    }
}
