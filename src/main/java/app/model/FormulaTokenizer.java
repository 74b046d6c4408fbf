/*
 * Adds offsets into the buffer's text: segStart, tokenStart, tokenEnd and a list of Marker
 * positions. shiftFrom is the one adjustment for all of them. commit and nextSegment call it right
 * after insertRepeated and insertChars, so that the offsets keep lining up with the buffer's
 * characters.
 */
package app.model;

public class FormulaTokenizer extends TextBuffer 
{
	public char quoteChar;
	public boolean escaped;
	public boolean inString;	
	public int segStart;  	
	public int tokenStart;
	public int tokenEnd;
	public int pending;
	
	public Marker[] entries;
	public int size;
	
	public double value;
	public NumberFormatter formatter;
	public TextBuffer source;
	public boolean changed;
	
	public int savedPos;  	

    
	/**
	 * Capacity grows 0, 1, 3, 7, and every new slot gets a Marker at once, so entries[size] is
	 * never null and Markers are reused after clearState.
	 */
	public final void append(char symbol, int position) 
    {
       int currentCapacity = entries != null ? entries.length : 0;
       if (size == currentCapacity) 
       {
          int needed = currentCapacity * 2 + 1;
          Marker[] newArray = new Marker[needed];
          if (currentCapacity > 0) 
          {
             System.arraycopy(entries, 0, newArray, 0, currentCapacity);
          }

          for (; currentCapacity < needed; currentCapacity++)
          {
             newArray[currentCapacity] = new Marker();
          }

          entries = newArray;
       }

       entries[size].position = position;
       entries[size++].symbol = symbol;
    }

    /**
     * The test is >=, so an offset equal to fromPos also moves; commit therefore shifts tokenStart
     * itself by length.
     */
    public final void shiftFrom(int fromPos, int delta) 
    {
       for (int i = 0; i < size; ++i)
       {
          if (entries[i].position >= fromPos)
          {
             entries[i].position += delta;
          }
       }

       if (segStart >= fromPos) 
       {
          segStart += delta;
       }

       if (tokenEnd >= fromPos) 
       {
          tokenEnd += delta;
       }

       if (tokenStart >= fromPos) 
       {
          tokenStart += delta;
       }
    }

    public final void commit(int length) 
    {
       insertRepeated(quoteChar, tokenStart, length);
       shiftFrom(tokenStart, length);
    }

    public final void clearState() 
    {
       quoteChar = 0;
       escaped = false;
       inString = false;
       size = 0;
       reset();
    }

    public final void markChanged() 
    {
       changed = true;
    }


	/**
	 * Tries pending-1 down to 1 until the formatted value is shorter than the span from segStart
	 * to tokenEnd. With a span of 8 and a 6-character result, width is 2 and offsets from tokenEnd
	 * onward move back 2. Returns false once pending reaches 1.
	 */
	public final boolean nextSegment() 
	{
		while (pending > 1) 
		{
			--pending;
			if (formatter == null) 
			{
				source = new TextBuffer();
				formatter = new NumberFormatter();
			}

			source.reset();
			formatter.computeDigits(value, pending, pending, true, 0);
			formatter.writeTo(source, 1);
			int width = tokenEnd - segStart - source.length;
			if (width > 0) 
			{
				insertChars(source.chars, 0, source.length, segStart, tokenEnd - segStart);
				shiftFrom(tokenEnd, -width);
				return true;
			}
		}
		
		return false;
	}

}
