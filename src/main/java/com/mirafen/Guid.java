package com.mirafen;

import app.model.CellBase;
import app.model.TextBuffer;

/**
 * A 128 bit glocally unique identifier.
 */

public final class Guid extends CellBase
{
    /**
     * A 16 byte array holding the identifier.
     */
    public byte[] bytes = new byte[16];

    /**
     * test for equality
     * @param obj the object to compare with
     * @return true if equal
     */
     public final boolean equals(Object obj)
     {
         // Guids compare by byte content. Any other type is left to the base equals.
         if (obj instanceof Guid)
         {
             Guid guid = (Guid)obj;
             return
                 arraysEqual(bytes, guid.bytes);
         }

         return super.equals(obj);
     }

     /**
     * Get a hash code consistent with equals.
     * @return a hash code based on the identifier bytes
     */
     public final int hashCode()
     {
         return java.util.Arrays.hashCode(bytes);
     }

     /**
     * Get a string representation of the identifier.
     * @return a string representation of the identifier.
     */
    public final String toString()
    {
        TextBuffer sbTemp = new TextBuffer();
        
        // build to buffer in memory
        for (int n = 4; n-- > 0;)
        {
        	sbTemp.append(Integer.toHexString(bytes[n] & 0xff | 0x100).substring(1));
        }
		
		sbTemp.ensureCapacity(1);
        sbTemp.chars[sbTemp.length++] = '-';
         
		// Bytes 4-5 and 6-7 are each printed high byte first, every group followed by a dash.
		for (int n = 4; n < 8; n = n + 2)
		{
			sbTemp.append(Integer.toHexString(bytes[n + 1] & 0xff | 0x100).substring(1));
            sbTemp.append(Integer.toHexString(bytes[n] & 0xff | 0x100).substring(1));
    
			sbTemp.ensureCapacity(1);
	        sbTemp.chars[sbTemp.length++] = '-';
        }

        // The last 8 bytes follow in stored order with no separator, giving 8-4-4-16 hex digits.
        for (int n = 8; n < 16; n++)
        {
        	sbTemp.append(Integer.toHexString(bytes[n] & 0xff | 0x100).substring(1));
        }
        
        return sbTemp.toString();
    }
}
