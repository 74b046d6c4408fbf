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

	/**
	 * Keeps the count chars from offset (MID); past the end leaves the text empty.
	 */
	public final void set(int offset, int count)
	{
		offset = Math.min(offset, length);
		count = Math.max(0, Math.min(count, length - offset));
		System.arraycopy(chars, offset, chars, 0, count);
		length = count;
	}

	public final void left(int count)
	{
		set(0, count);
	}

	public final void right(int count)
	{
		set(Math.max(0, length - count), count);
	}

	public final void toLowerCase()
	{
		for (int i = 0; i < length; i++)
			chars[i] = Character.toLowerCase(chars[i]);
	}

	public final void toUpperCase()
	{
		for (int i = 0; i < length; i++)
			chars[i] = Character.toUpperCase(chars[i]);
	}

	/**
	 * Capitals the first letter of each run of letters and lowers the rest.
	 */
	public final void toProperCase()
	{
		for (int i = 0; i < length; i++)
			chars[i] = i > 0 && Character.isLetter(chars[i - 1]) ? Character.toLowerCase(chars[i]) : Character.toUpperCase(chars[i]);
	}

	public final boolean isEqual(TextBuffer other)
	{
		return matches(other.toString());
	}

	public final boolean equalsIgnoreCase(TextBuffer other)
	{
		return other != null && toString().equalsIgnoreCase(other.toString());
	}

	/**
	 * Drops leading and trailing spaces and shortens inner runs of spaces to one.
	 */
	public final void trim()
	{
		int n = 0;
		for (int i = 0; i < length; i++)
			if (chars[i] != ' ' || (n > 0 && chars[n - 1] != ' '))
				chars[n++] = chars[i];
		length = n > 0 && chars[n - 1] == ' ' ? n - 1 : n;
	}

	/**
	 * Drops the control characters below 32.
	 */
	public final void clean()
	{
		int n = 0;
		for (int i = 0; i < length; i++)
			if (chars[i] >= ' ')
				chars[n++] = chars[i];
		length = n;
	}

	/**
	 * Puts text in place of the count chars from offset, both clipped to the text.
	 */
	public final void replace(int offset, int count, TextBuffer text)
	{
		offset = Math.min(offset, length);
		insertChars(text.chars, 0, text.length, offset, Math.min(count, length - offset));
	}

	/**
	 * Puts text in place of the instance-th match of old (1-based), or of every match when
	 * instance is 0.
	 */
	public final void replace(TextBuffer old, TextBuffer text, int instance)
	{
		for (int i = 0, n = 0; (i = indexOf(i, old)) >= 0; )
		{
			if (instance == 0 || ++n == instance)
			{
				insertChars(text.chars, 0, text.length, i, old.length);
				i += text.length;
				if (instance != 0)
					return;
			}
			else
				i += old.length;
		}
	}

	/**
	 * The first position at or after from where text stands, case counting, or -1.
	 */
	public final int indexOf(int from, TextBuffer text)
	{
		return toString().indexOf(text.toString(), from);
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
