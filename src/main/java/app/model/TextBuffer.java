package app.model;

/**
 * A growable char buffer. chars holds the text in its first length slots; callers may read and
 * shorten length directly.
 */
public class TextBuffer
{
	public char[] chars;
	public int length;

	public TextBuffer()
	{
		chars = new char[16];
	}

	public TextBuffer(String text)
	{
		chars = new char[text.length() + 16];
		setText(text);
	}

	public final int length()
	{
		return length;
	}

	public final void reset()
	{
		length = 0;
	}

	public final void ensureCapacity(int needed)
	{
		if (needed > chars.length)
		{
			char[] grown = new char[Math.max(needed, chars.length * 2 + 16)];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}

	/**
	 * '\0' past the end, so scans stop there.
	 */
	public final char charAt(int index)
	{
		return index < length ? chars[index] : '\0';
	}

	/**
	 * Returns the index of the first c at or after from, or -1.
	 */
	public final int indexOf(int from, char c)
	{
		for (int i = from; i < length; i++)
		{
			if (chars[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	public final void setText(String text)
	{
		length = 0;
		append(text);
	}

	public final void append(char c)
	{
		ensureCapacity(length + 1);
		chars[length++] = c;
	}

	public final void append(String text)
	{
		int n = text.length();
		ensureCapacity(length + n);
		text.getChars(0, n, chars, length);
		length += n;
	}

	public final void append(char[] source, int offset, int count)
	{
		ensureCapacity(length + count);
		System.arraycopy(source, offset, chars, length, count);
		length += count;
	}

	public final void append(TextBuffer text)
	{
		append(text.chars, 0, text.length);
	}

	public final void append(int value)
	{
		append((long) value);
	}

	/**
	 * Appends the decimal digits of value, with a leading '-' when negative.
	 */
	public final void append(long value)
	{
		append(Long.toString(value));
	}

	public final void appendRepeated(char c, int count)
	{
		insertRepeated(c, length, count);
	}

	public final void insertRepeated(char c, int position, int count)
	{
		insertChars(null, 0, count, position, 0);
		for (int i = 0; i < count; i++)
		{
			chars[position + i] = c;
		}
	}

	/**
	 * Replaces the replaced chars from position with count chars of source from offset; a null
	 * source leaves the new slots to the caller.
	 */
	public final void insertChars(char[] source, int offset, int count, int position, int replaced)
	{
		ensureCapacity(length + count - replaced);
		System.arraycopy(chars, position + replaced, chars, position + count, length - position - replaced);
		if (source != null)
		{
			System.arraycopy(source, offset, chars, position, count);
		}
		length += count - replaced;
	}

	/**
	 * Moves count chars of source from start into this buffer at position, removing them from
	 * source.
	 */
	public final void cut(TextBuffer source, int start, int position, int count)
	{
		insertChars(source.chars, start, count, position, 0);
		source.insertChars(null, 0, 0, start, count);
	}

	public final boolean matches(String text)
	{
		return text.length() == length && text.equals(toString());
	}

	public String toString()
	{
		return new String(chars, 0, length);
	}
}
