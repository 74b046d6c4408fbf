/*
 * Growable list of doubles in which size is the number of values in use and the array length is
 * the capacity; add grows it through resize's growth rule.
 */
package app.model;

public class DoubleList extends CellBase 
{
    private double[] data;
    private int size;

    public final int add(double d) {
       int i = size;
       resize(i + 1, false);
       data[i] = d;
       return i;
    }

    public final int getSize() {
       return size;
    }

    public final double get(int i) {
       return data[i];
    }

    public final void truncate(int sz) {
       resize(sz, false);
       resize(0, false);
    }

    /**
     * Without exact, capacity only ever grows, by min(1024, max(4, size/6)) or straight to sz if
     * that is larger; for example, size 60 in 60 slots grows to 70. With exact, capacity becomes
     * sz; a shrink keeps the first sz values, keeps the old array if allocation fails, and drops
     * the array at zero.
     */
    public final void resize(int sz, boolean exact) 
    {
       int oldCap = (data != null ? data.length : 0);
       int newCap = sz;

       if (!exact) 
       {
          if (newCap > oldCap) 
          {
             int increase = Math.min(1024, Math.max(4,size / 6));
             newCap = oldCap + increase;
             if (newCap < sz) 
             {
                newCap = sz;  	
             }
          } 
          else 
          {
             newCap = oldCap;
          }
       }

       if (newCap != oldCap) 
       {
          if (newCap > oldCap) 
          { 
             double[] newData = new double[newCap];
             if (oldCap > 0) 
             {
                System.arraycopy(data, 0, newData, 0, oldCap);
             }
             data = newData;
          } 
          else if (newCap > 0) 
          {
             try 
             {
            	 double[] newData = new double[newCap];					
            	 System.arraycopy(data, 0, newData, 0, newCap);
            	 data = newData;
             } 
             catch (OutOfMemoryError e) 
             {
             }
          } 
          else 
          {
        	  data = null;
          }
       }
       size = sz;
    }

	/**
	 * Writes slots 0 and 1 without changing size, so the capacity must already be at least 2.
	 */
	public final void setPair(double lowVal, double highVal) {
		
		data[0] = lowVal;
		data[1] = highVal;
	}

}
