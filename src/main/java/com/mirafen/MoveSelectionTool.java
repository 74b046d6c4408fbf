/*
 * Drag handler for moving or copying the single selected range. refresh records copy mode and a
 * copy of the selection. isHidden accepts a press only on the range's edge and stores the starting
 * points. isVisible moves the selection by delta while dragging, and isEditable applies the move
 * or copy once delta is not zero. isVisible and isEditable read the fields that isHidden fills, so
 * a drag needs isHidden to have returned true first.
 */
package com.mirafen;

import app.draw.Rect;
import app.grid.GridCell;

/**
 * Dragging the selection.  
 */

class MoveSelectionTool extends GridCell implements SpreadsheetConstants
{

    boolean copyMode;
    /**
     * Offset, in rows and columns, applied to every selection point during the drag.
     */
    GridPoint delta = new GridPoint();
    GridPoint target = new GridPoint();
    /**
     * Cell under the pointer when the drag began; delta is always measured from it.
     */
    GridPoint snapshot = new GridPoint();
    GridPoint sourceFirst = new GridPoint();
    GridPoint sourceLast = new GridPoint();
    GridPoint sourceOther = new GridPoint();
    /**
     * Copy of the range as it was when the drag began; the source for the move or copy.
     */
    CellRange2 anchorCell = new CellRange2();
    DataValidation sourceBlock;
    
    MoveSelectionTool(CellEditHandler host)
    {
        
        super(host, (short) 13, true);
    }

    public final boolean refresh()
    {
        // A focused owner means the drag copies instead of moving.
        copyMode = owner.isFocused();
        
        SheetView view=(SheetView) owner.getModel();
        
        // Kept as sourceBlock, which isEditable passes to CellSnapshot for the undo record.
        sourceBlock = view.getSelectionRanges().copy(view.getRenderState());
        return true;
        
    }

    /**
     * A move starts only when the pointer lies on the edge of the single
     * selected range.
     */
    public final boolean isHidden()
    {
        CellEditHandler cellEditHandler;
        SheetView view=(SheetView) owner.getModel();
        DataValidation coolBlock = view.getSelectionRanges();
        
        boolean result=false;
        Rect boundingBox = new Rect();
        // A drag needs isShrink set, no edit in progress and exactly one selected range.
        if(view.getRenderState().isShrink && 
                !(cellEditHandler = (CellEditHandler)owner).isEditing()&&coolBlock.size()==1)
        {
            // The three selection points are saved so isVisible can move each one by delta.
            sourceFirst.copy(coolBlock.activeCell);
            sourceLast.copy(coolBlock.anchor);
            sourceOther.copy(coolBlock.extendCell);
            
            CellRange2 cellRange = anchorCell;
            anchorCell.copy(coolBlock.get(0));
            delta.set(0, 0);
                if(view.getLayout().hitTestRange(cellRange.row1, cellRange.col1, cellRange.row2, cellRange.col2, boundingBox, true, true))
                {
                    // Each edge has a slack of under 4 units. Example: left 100 and getRow() 97
                    // give a gap of 3, so left widens to 97 and the press counts as on the left
                    // edge.
                    if(boundingBox.left > getRow() && boundingBox.left - getRow() < 4)
                    {
                        boundingBox.left = getRow();
                    } else
                    if(getRow() > boundingBox.right - 1 && getRow() - (boundingBox.right - 1) < 4)
                    {
                        boundingBox.right = getRow() + 1;
                    }
                    if(boundingBox.top > getColumn() && boundingBox.top - getColumn() < 4)
                    {
                        boundingBox.top = getColumn();
                    } else
                    if(getColumn() > boundingBox.bottom - 1 && getColumn() - (boundingBox.bottom - 1) < 4)
                    {
                        boundingBox.bottom = getColumn() + 1;
                    }
                    // The press must fall inside the widened box and on one of its four edges; a
                    // press inside the range does not start a move.
                    if(boundingBox.hasPoint(getRow(), getColumn()) && (getRow() == boundingBox.left || getRow() == boundingBox.right - 1 || getColumn() == boundingBox.top || getColumn() == boundingBox.bottom - 1))
                    {
                        snapshot.copy(sourceFirst);
                        
                        view.getLayout().setAxisEntries(getRow(), getColumn(), snapshot, false, false);
                        target.copy(snapshot);
                        delta.set(0, 0);
                        result=true;
                    }
                }
           
        }
        return result;
    }

    public final boolean isVisible()
    {
        
        SheetView abstractview = (SheetView)owner.getModel();
        if(!isLocked())
        {
            // target is rebuilt from snapshot on every call, so delta is relative to the drag
            // start and not to the previous step.
            target.copy(snapshot);
            abstractview.getLayout().setAxisEntries(getRow(), getColumn(), target, flag, initFlag);
            delta.setDifference(target, snapshot);
            
            GridPoint edgeLimit = new GridPoint();
            // edgeLimit holds the range's first corner offset by delta. If its column is 2 below
            // the column axis minIndex, delta.col rises by 2, but it is never allowed above 0;
            // rows follow the same rule.
            edgeLimit.offsetBy(anchorCell.row1, anchorCell.col1, delta);
            
            int currentHeaderRowCount = abstractview.getLayout().rowAxis.minIndex;
            int maxBottom=abstractview.getLayout().colAxis.minIndex;
            if(edgeLimit.getCol() < maxBottom)
            {
                delta.col += maxBottom - edgeLimit.getCol();
                if(delta.col > 0)
                {
                    delta.col = 0;
                }
            }
            if(edgeLimit.getRow() < currentHeaderRowCount)
            {
                delta.row += currentHeaderRowCount - edgeLimit.getRow();
                if(delta.row > 0)
                {
                    delta.row = 0;
                }
            }
            
            // The far corner is held within 32767 columns and 1073741823 rows. Example: an edge
            // column of 32770 lowers delta.col by 3.
            edgeLimit.offsetBy(anchorCell.row2, anchorCell.col2, delta);
            if(edgeLimit.getCol() > 32767)
            {
                delta.col -= edgeLimit.getCol() - 32767;
            }
            if(edgeLimit.getRow() > 1073741823)
            {
                delta.row -= edgeLimit.getRow() - 1073741823;
            }
            // Anchor, extend and active points all move by the same delta, so the selection keeps
            // its shape.
            abstractview.getSelectionRanges().setSelection(sourceLast.getRow() + delta.getRow(), sourceLast.getCol() + delta.getCol(), sourceOther.getRow() + delta.getRow(), sourceOther.getCol() + delta.getCol(), sourceFirst.getRow() + delta.getRow(), sourceFirst.getCol() + delta.getCol());
            abstractview.markDirty2();
            
        }
        return true;
    }

    public final boolean isEditable()
    {
        CellEditHandler cellEditHandler = (CellEditHandler)owner;
        SheetView targetView = cellEditHandler.host;
        DataValidation coolBlock = targetView.getSelectionRanges();
        CellRange2 ranges[];
        // A drag that ends where it began changes nothing.
        if(delta.getRow() == 0 && delta.getCol() == 0)
        {
            
        } else
        
        {
            // The parts left after subtracting the source range from the dropped range get
            // setRangeFormat below.
            ranges = coolBlock.get(0).subtract(anchorCell);
            CellRangeWriter cellWrapper = cellEditHandler.getFormatter();
           
            
            try
            {
                // Style code 7 is applied to both source and destination before any change.
                cellWrapper.applyRangeStyle(anchorCell, (short)7);
                cellWrapper.applyRangeStyle(coolBlock.get(0), (short)7);
                CellSnapshot cellFormat = null;
                // An undo snapshot is made only when the handler has an active child; copy mode
                // passes no source range.
                if(cellEditHandler.hasActiveChild())
                {
                    
                    if(copyMode)
                    {
                        
                        cellFormat = new CellSnapshot(cellEditHandler, null, sourceBlock, 67108868);
                    } else
                    {
                        cellFormat = new CellSnapshot(cellEditHandler, anchorCell, sourceBlock, 335544325);
                    }
                    cellEditHandler.render(cellFormat);
                    
                }

                for(int i = 0; i < ranges.length; i++)
                {
                    cellWrapper.setRangeFormat(ranges[i], ranges[i].isAllColumns(), (short)0, (short)3, false);
                }

                // Copy leaves the source in place; move shifts the source cells by delta, passing
                // the snapshot.
                if(copyMode)
                {
                    cellWrapper.copy(coolBlock.get(0), anchorCell, (short)0, false, (short)7);
                } else
                
                {
                    cellWrapper.shiftCells(anchorCell.row1, anchorCell.col1, anchorCell.row2, anchorCell.col2, delta.getRow(), delta.getCol(), false, false, cellFormat);
                }
            } catch(CellException e)
            {
                targetView.showError(e);
            }
            // Runs after success and after a shown error alike.
            cellEditHandler.refresh();
        }
        return true;
    }
}
