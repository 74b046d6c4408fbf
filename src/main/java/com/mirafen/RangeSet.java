/*
 * Set of ranges held in items2, with count from NodeArray kept equal to its length by add and
 * removeMatching. Every lookup scans linearly in insertion order and returns the first hit. Most
 * methods treat a null items2 as empty, but findCell reads it directly, so it needs at least one
 * add first.
 */
package com.mirafen;

import app.model.NodeArray;

/*
 * Like RangeList but without a sheet reference.
 */
class RangeSet extends NodeArray {
	
	CellRange2[] items2;
    
    final void add(CellRange2 base)
    {
    	// Each add grows the array by one and stores a new CellRange2 built from base.
    	CellRange2 base2[] = new CellRange2[count + 1];
        if(count > 0) {
            System.arraycopy(items2, 0, base2, 0, count);
        }
        base2[count] = new CellRange2();
        base2[count] = new CellRange2(base);
        
        items2 = base2;
        count++;
    }
    
    final int size()
    {
        return count;
    }
    
       
    /**
     * Returns the first range for which containsCell holds, or null.
     */
    final CellRange2 findCell(GridPoint point)
    {
    	for(int i=0;i<items2.length;i++)
    	{
    		CellRange2 range2=items2[i];
    		if(range2.containsCell(point))
    			return range2;
    	}
    	
    	return null;
    	
    }
    
    final CellRange2 findAt(int row, int col)
    {
    	if(items2==null)
    		return null;
    	for(int i=0;i<items2.length;i++)
    	{
    		CellRange2 range2=items2[i];
    		if(range2.contains(row, col))
    			return range2;
    	}
    	
       return null;
    	
    }
    
    /**
     * Changes the input CellRange by enclosing the matched ranges
     */
    final void adjustMatching(CellRange2 range2) {
    	
    	if(items2==null)
    		return;
    	
    	// range2 grows in place with each intersecting item, so the outcome depends on order: an
    	// earlier item that only meets the grown range is not checked again.
    	for(int i=0;i<items2.length;i++)
    	{
    		CellRange2 range3=items2[i];
    		CellRange2 item2= new CellRange2(range3);
    		if(item2.intersects(range2))
    			range2.enclose(range2,range3);
    		
    	}
    	
	}
    
    /**
     * A null set or a null range gives false.
     */
    final boolean containsMatching(CellRange2 range2){
    	
    	if(items2==null)
    		return false;
    	
    	if(range2==null)
    		return false;
    	
    	
    	for(int i=0;i<items2.length;i++){
    		CellRange2 item2= new CellRange2(items2[i]);
    		if(item2.intersects(range2))
    			return true;
    		
    	}
    	return false;
    	
    }
        
    /**
     * Returns null when items2 is unset; otherwise a new set of copies of the intersecting items,
     * which may be empty.
     */
    final RangeSet subset(CellRange2 range2){
    	if(items2==null)
    		return null;
    	
    	RangeSet result=new RangeSet();
    	
    	for(int i=0;i<items2.length;i++){
    		CellRange2 item2= new CellRange2(items2[i]);
    		if(item2.intersects(range2))
    			result.add(new CellRange2(items2[i]));
    		
    	}

    	return result;
    }
    
    
    final boolean containsCell(GridPoint point){
    	if(items2==null)
    		return false;
    	
    	for(int i=0;i<items2.length;i++){
			if(items2[i].containsCell(point))
			    return true;
		}
		
		return false;
		
		
    }
    
    /**
     * Returns whether a range in the set covers the given cell
     */
    final boolean containsAt(int row, int col){
    	if(items2==null)
    		return false;
    	
    	for(int i=0;i<items2.length;i++){
			if(items2[i].contains(row,col))
			    return true;
		}
		
		return false;
		
		
    }
    
    /**
     * Items that do not meet range2 are kept in their order, as the same objects; count then
     * matches the shorter array.
     */
    final void removeMatching(CellRange2 range2){
    	if(items2==null)
    		return;
    	
    	CellRange2 base2[] = new CellRange2[count];
        int kept = 0;
        for(int index = 0; index < count; index++)
        {
            CellRange2 base = items2[index];
            CellRange2 item2= new CellRange2(base);
            
            
            if(!item2.intersects(range2))
            {
                base2[kept] = new CellRange2();
                base2[kept] = base;
                kept++;
            }
        }

        items2 = new CellRange2[kept];
        count=kept;
        System.arraycopy(base2, 0, items2, 0, kept);
    }
    
    /**
     * True only when the cell is the first corner, (row1, col1), of a range that contains it.
     */
    final boolean containsExact(int row, int col) {
    	if(items2==null)
    		return false;
    	
    	for(int i=0;i<items2.length;i++){
    		CellRange2 range2=items2[i];
			if(range2.contains(row,col))
			{
				if(row==range2.row1 && col==range2.col1)
				  return true;
			}
		}
		
		return false;
		
		
		
	}
	

}
