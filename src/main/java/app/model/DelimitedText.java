/*
 * Holds one character array split into fields by a single delimiter and reaches fields by index.
 * length(index) scans to a field's start offset, fieldLength measures up to the next delimiter,
 * and fieldAt and matchesAt are built on both.
 */
package app.model;

import com.mirafen.CellException;

public class DelimitedText extends CellBase 
{
	public char[] chars;
	public char delimiter;

	public DelimitedText(char delimiter) 
	{
		this.delimiter = delimiter;
	}

	public final void reset()
	{
		this.chars = null;
	}

	public final boolean matchesAt(TextBuffer text, int index) 
	throws CellException
	{
		int start = length(index);
		int len = fieldLength(start);
		if (text.length() != len) 
		{
			return false;
		}
		while (--len >= 0) 
		{
			if (text.charAt(len) != chars[start + len])
			{
				return false;
			}
		}
		return true;
	}

	public final String fieldAt(int index) 
	throws CellException
	{
		int start = length(index);
		int len = fieldLength(start);
		return new String(chars, start, len);
	}

	public final int fieldLength(int start) 
	{
		int i = start;
		while (i < chars.length && chars[i] != delimiter) 
		{
			i++;
		}
		return i - start;
	}

	/**
	 * Returns the start offset of field index; for "ab,cd" with ',' as the delimiter, index 1
	 * returns 3. Throws CellException(2) when chars is null or the scan runs out of characters.
	 */
	public final int length(int index) throws CellException
	{
		if (chars != null) 
		{
			for (int pos = 0; pos < chars.length; ) 
			{
				int remaining = index;
				index = remaining - 1;
				if (remaining == 0) 
				{
					return pos;
				}
				while (pos < chars.length && chars[pos++] != delimiter) 
				{
				}
				if (index == 0)
				{
					return pos;
				}
			}
		}
		
		throw new CellException((short) 2);
	}

	/**
	 * A trailing delimiter adds no empty field: "ab," counts 1 field, and a null array counts 0.
	 */
	public final int fieldCount() 
	{
		int count = 0;
		
		if (chars != null) 
		{
			int pos = 0;
			
			while (pos < chars.length) 
			{
				count++;
				while (pos < chars.length && chars[pos++] != delimiter) 
				{
				}
			}
		}
		
		return count;
	}

	/**
	 * The given array itself is stored, not a copy.
	 */
	public final void toCharArray(char[] chars) 
	{
		this.chars = chars;
	}

	public final void setText(String text) 
	{
		if (text == null || text.length() == 0) 
		{
			this.reset();
		} 
		else 
		{
			toCharArray(text.toCharArray());
		}
	}
	
	
}
