package com.mirafen;

import app.model.CellBase;

/**
 * A list of strings kept as one char array joined by separator. A null array is an empty list.
 * Text containing the separator reads back as more than one item.
 */
class DelimitedList
                   extends CellBase
{
  DelimitedList( char delimiter )
  {
    super();

    separator = delimiter;
  }

  /**
   * Copies the characters, so the two lists never share an array.
   */
  DelimitedList( DelimitedList source )
  {
    super();
    if (source.chars != null)
    {
      chars = new char[source.chars.length];
      System.arraycopy( source.chars, 0, chars, 0, chars.length );
    }
    separator = source.separator;
  }

  final void append( String textData ) throws CellException
  {
    // appending is really a special case of insert to the end of the list
    insert( count(), textData );
  }

  private final void clear( )
  {
    // erase the list
    chars = null;
  }

  /**
   * Removes the item and one separator: the one after it, or the one before it for the last item.
   * For "a,b,c", removing index 2 gives "a,b" and removing index 0 gives "b,c". Removing the only
   * item leaves an empty array.
   */
  final void removeAt( int index ) throws CellException
  {
    // locate the items
    int first = offsetOf( index );
    int last = first;
    if ((index != 0) && (index == (count() - 1)))
      --first;
    while (last < chars.length && chars[last++] != separator)
    {
    }
    // create the new set of characters
    char[] result = new char[chars.length - (last - first)];
    System.arraycopy( chars, 0, result, 0, first );
    System.arraycopy( chars, last, result, first, chars.length - last );
    // set the new characters
    setChars( result );
  }

  // this returns the text at the specified index
  final String get( int index ) throws CellException
  {
    // first find the required list item
    int charIndex = offsetOf( index );
    // now find how long the piece of text is
    int length = segmentLength( charIndex );
    // return the text contained at the specified index
    return new String( chars, charIndex, length );
  }

  private final int segmentLength( int charIndex )
  {
    int length = charIndex;
    while ((length < chars.length) && (chars[length] != separator))
      ++length;
    return length - charIndex;
  }

  // returns the character offset where the item at the given index starts
  private final int offsetOf( int index ) throws CellException
  {
    if (chars != null)
    {
      for (int charIndex = 0; charIndex < chars.length; charIndex++)
      {
        if (index-- == 0)
          return charIndex;
        while (charIndex < chars.length && chars[charIndex++] != separator)
        {
        }
        if (index == 0)
          return charIndex;
      }
    }
    throw new CellException( (short) 2 );
  }

  final String toText( )
  {
    if (chars != null)
      return new String( chars );
    return "";
  }

  /**
   * "a,b" counts 2; a null or empty array counts 0.
   */
  final int count( )
  {
    int length = 0;
    if (chars != null)
    {
      int index = 0;
      while (index < chars.length)
      {
        ++length;
        while ((index < chars.length) && (chars[index++] != separator))
        {
        }
      }
    }

    return length;
  }

  /**
   * Index may equal count() to append. For "a,b", insert(1, "x") gives "a,x,b" and insert(2, "c")
   * gives "a,b,c". No separator is added when the list is empty.
   */
  final void insert( int index,
                     String textData ) throws CellException
  {
    int length = count();
    if (index < 0 || index > length)
      throw new CellException( (short) 2 );
    int listTextLength = (chars == null ? 0 : chars.length);
    // Appending uses the end of the text, because offsetOf would throw for an index equal to the
    // count.
    int charsIndex = (index >= length ? listTextLength : offsetOf( index ));
    int stringTextLength = textData.length();
    char insertedText[] = new char[listTextLength + stringTextLength
        + (length <= 0 ? 0 : 1)];
    if (charsIndex > 0)
      System.arraycopy( chars, 0, insertedText, 0, charsIndex );
    int currentIndex = charsIndex;
    if ((index == length) && (length > 0))
      insertedText[currentIndex++] = separator;
    textData.getChars( 0, stringTextLength, insertedText, currentIndex );
    currentIndex += stringTextLength;
    if (index < length)
      insertedText[currentIndex++] = separator;
    if (listTextLength > charsIndex)
      System.arraycopy( chars, charsIndex, insertedText, currentIndex,
                        listTextLength - charsIndex );
    setChars( insertedText );
  }

  private final void setChars( char[] newChars )
  {
    // set new characters
    chars = newChars;
  }

  /**
   * Remove then insert at the same index. Replacing the last item inserts at the new count, so it
   * is added back at the end.
   */
  final void set( int index,
                  String value ) throws CellException
  {
    // delete the current value
    removeAt( index );
    // add the new item
    insert( index, value );
  }

  /**
   * Null or empty text clears the list. Any other text is stored as-is and split at separators
   * when read.
   */
  final void setAll( String text )
  {
    if (text != null && text.length() != 0)
      setChars( text.toCharArray() );
    else
      clear();
  }

  char separator;

  char[] chars;
}
