package app.model;

/**
 * A growable char buffer. chars holds the text in its first length slots; callers may read and
 * shorten length directly.
 */
public class TextBuffer
{
	public char[] chars;
	public int length;
	// the style formatted text carries with it, 0 for none
	public int style;

	public TextBuffer()
	{
		chars = new char[16];
	}

	public TextBuffer(int capacity)
	{
		chars = new char[capacity];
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

	public final void setStyle(int style)
	{
		this.style = style;
	}

	/**
	 * Writes the low byte of each char into out, which must hold length bytes.
	 */
	public final void getBytes(byte[] out)
	{
		for (int i = 0; i < length; i++)
		{
			out[i] = (byte) chars[i];
		}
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

	/**
	 * Appends text; quoted doubles each single quote in it, as in 'Bob''s'.
	 */
	public final void append(String text, boolean quoted)
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (quoted && text.charAt(i) == '\'')
			{
				append('\'');
			}
			append(text.charAt(i));
		}
	}

	/**
	 * True for a character that ends an unquoted book or sheet name.
	 */
	public static final boolean isSeparator(char c)
	{
		return !Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '[' && c != ']' && c != ':';
	}

	/**
	 * True when a book or sheet name must stand in single quotes in a formula: it holds other
	 * characters than letters, digits, '_' and '.', or starts with a digit. Null needs none.
	 */
	public static final boolean needsQuoting(String name)
	{
		if (name == null || name.length() == 0)
		{
			return false;
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
			{
				return true;
			}
		}
		return Character.isDigit(name.charAt(0));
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

	/**
	 * Finds pattern, read from patternStart, at or after start; '?' stands for one char and '*'
	 * for any run. Returns the position of the match and puts its length in matchLength[0], or -1.
	 */
	public final int matchFrom(int start, TextBuffer pattern, int patternStart, boolean ignoreCase, int[] matchLength)
	{
		for (int i = start; i <= length; i++)
		{
			int end = matchAt(i, pattern, patternStart, ignoreCase);
			if (end >= 0)
			{
				matchLength[0] = end - i;
				return i;
			}
		}
		return -1;
	}

	private final int matchAt(int pos, TextBuffer pattern, int p, boolean ignoreCase)
	{
		for (; p < pattern.length; p++, pos++)
		{
			char pc = pattern.chars[p];
			if (pc == '*')
			{
				for (int i = length; i >= pos; i--)
				{
					int end = matchAt(i, pattern, p + 1, ignoreCase);
					if (end >= 0)
						return end;
				}
				return -1;
			}
			if (pos >= length)
				return -1;
			char c = chars[pos];
			if (pc != '?' && pc != c && !(ignoreCase && Character.toUpperCase(pc) == Character.toUpperCase(c)))
				return -1;
		}
		return pos;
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
