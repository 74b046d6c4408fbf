/*
 * Parses A1-style cell references and ranges such as B3, $A$1 or A1:C4 from a BaseSpec cursor,
 * storing a zero-based row, column and absolute flags for each corner before setting the inherited
 * range. parseRangeCore reads one corner and then tries a second one after ':' or '.'; each failed
 * step restores spec.position to where that step began. parseReference accepts only a single cell,
 * and parseRange copies the result into another CellRange2.
 */
package com.mirafen;

import app.model.BaseSpec;

public class CellReferenceParser extends CellRange2
{
 
	// Bit 1: column is absolute ($), bit 2: row is absolute ($).
	private byte []  absoluteFlags = new byte[2];
	private int[] rowBounds = new int[2];

	private int[] colBounds = new int[2];
	private boolean parsed;
 
	// Reads column letters as a base-26 number; returns the zero-based column or -1.
	private static int parseColumnLetters(BaseSpec spec)
	{
		char ch;
		int value, offset = spec.position;
		long v = 0L;
		while (offset < spec.end)
		{
			ch = spec.chars[offset];
			if (ch >= 'A' && ch <= 'Z')
			{
				value = ch - 'A' + 1;
			}
			else if (ch >= 'a' && ch <= 'z')
			{
				value = ch - 'a' + 1;
			}
			else
			{
				break;
			}
			offset++;
			v = v * 26L + value;
		}

		if (v > 0L && v <= 32768L)
			spec.position = offset;
		else
			v = 0;
		return (int) v - 1;
	}

 
	/**
	 * A $ before the letters sets bit 1 and a $ before the digits sets bit 2, so $A$10 yields abs
	 * 3, col 0, row 9. A following letter, digit, '_', '\\' or '?' rejects the corner, so A1B is
	 * not read as A1.
	 */
	private boolean parseCellPart(BaseSpec spec, int index)
	{
		int offset = spec.position, abs = 0;
		if (spec.skipIf('$'))
		{
			abs = 1;
		}
		int col = parseColumnLetters(spec);
		if (col >= 0)
		{
			if (spec.skipIf('$'))
			{
				abs |= 2;
			}
			long v = 0L;
			int start = spec.position;
			// The loop stops once v passes 1073741824, and that value then fails the bound check
			// below.
			while (Character.isDigit(spec.peek()) && v <= 1073741824L)
				v = v * 10L + (spec.next() - '0');
			int row = spec.position > start && v >= 1L && v <= 1073741824L ? (int) v - 1
				: -1;
			if (row >= 0)
			{
				char ch = spec.peek();
				if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '\\'
					&& ch != '?')
				{
					this.absoluteFlags[index] = (byte) abs;
					this.rowBounds[index] = row;
					this.colBounds[index] = col;
					return true;
				}
			}
		}
		spec.position = offset;
		return false;
	}

 
	/**
	 * A range such as A1:B2 returns false here, yet the cursor stays after the range that
	 * parseRangeCore consumed.
	 */
	public final boolean parseReference(BaseSpec spec, GridPoint cell)
	{
		boolean result = parseRangeCore(spec, false);
		if (parsed)
		{
			result = false;
		}
		if (result)
		{
			cell.row = row1;
			cell.col = col1;
		}
		return result;
	}

 
	public final boolean parseRange(BaseSpec spec, CellRange2 range, boolean sort)
	{
		if (parseRangeCore(spec, sort))
		{
		 
			range.copy(this);
			
			return true;
		}
		return false;
	}

 
	public final boolean parseRangeCore(BaseSpec spec, boolean sort)
	{
		int startPos, midPos;
		startPos = spec.position;
		parsed = false;
		if (parseCellPart(spec, 0))
		{
			char ch;
			midPos = spec.position;
			if (!spec.atEnd())
			{
				ch = spec.chars[spec.position];
				if (ch == ':' || ch == '.')
				{
					spec.position++;
					if (!spec.atEnd())
					{

						// '..' counts as one separator, so A1..B2 parses like A1:B2.
						if (ch == '.' && spec.chars[spec.position] == '.')
							spec.position++;
						if (parseCellPart(spec, 1))
						{
							// Swaps bounds so rows and columns ascend, and the XOR moves only the
							// matching $ bit with them; B5:$A$2 becomes $A$2:B5.
							if (sort)
							{
								int base, diff;
								if (this.rowBounds[0] > this.rowBounds[1])
								{
									base = this.rowBounds[0];
									this.rowBounds[0] = this.rowBounds[1];
									this.rowBounds[1] = base;
									diff = (this.absoluteFlags[0] ^ this.absoluteFlags[1]) & 2;
									this.absoluteFlags[0] ^= diff;
									this.absoluteFlags[1] ^= diff;
								}
								if (this.colBounds[0] > this.colBounds[1])
								{
									base = this.colBounds[0];
									this.colBounds[0] = this.colBounds[1];
									this.colBounds[1] = base;
									diff = (this.absoluteFlags[0] ^ this.absoluteFlags[1]) & 1;
									this.absoluteFlags[0] ^= diff;
									this.absoluteFlags[1] ^= diff;
								}
							}

							parsed = true;
						}
					}
				}
			}
			// Without a valid second corner, the cursor returns to just after the first one and
			// the range collapses to that cell, but the call still succeeds.
			if (parsed == false)
			{
				spec.position = midPos;
				this.rowBounds[1] = this.rowBounds[0];
				this.colBounds[1] = this.colBounds[0];
				this.absoluteFlags[1] = this.absoluteFlags[0];
			}
			setRange(this.rowBounds[0], this.colBounds[0], this.rowBounds[1],
				this.colBounds[1]);
			return true;
		}
		spec.position = startPos;
		return false;
	}

	public final boolean isCol1Relative()
	{
		return (this.absoluteFlags[0] & 1) == 0;
	}

	public final boolean isCol2Relative()
	{
		return (this.absoluteFlags[1] & 1) == 0;
	}

	public final boolean isParsed()
	{
		return parsed;
	}

	public final boolean isRow1Relative()
	{
		return (this.absoluteFlags[0] & 2) == 0;
	}

	public final boolean isRow2Relative()
	{
		return (this.absoluteFlags[1] & 2) == 0;
	}

}
