package app.model;

/**
 * A read cursor over a window of chars, handed out and taken back by DateContext. Reading past
 * the end gives '\0'.
 */
public class BaseSpec
{
	public char[] chars;
	public int position;
	public int end;
	public short number;
	public boolean fromString;
	public BaseSpec next;

	public final void setChars(char[] source, int pos, int count)
	{
		chars = source;
		position = pos;
		end = pos + count;
		fromString = false;
	}

	public final void setText(TextBuffer text)
	{
		setChars(text.chars, 0, text.length);
	}

	/**
	 * Copies str into this cursor's own array, which is kept for the next string.
	 */
	public final void setString(String str)
	{
		int n = str.length();
		if (chars == null || chars.length < n)
		{
			chars = new char[n];
		}
		str.getChars(0, n, chars, 0);
		position = 0;
		end = n;
		fromString = true;
	}

	public final char charAt(int index)
	{
		return index < end ? chars[index] : '\0';
	}

	public final char peek()
	{
		return charAt(position);
	}

	public final char next()
	{
		return charAt(position++);
	}

	public final void skip(int count)
	{
		position += count;
	}

	/**
	 * Index of the first c from the position on, or -1.
	 */
	public final int indexOf(char c)
	{
		for (int i = position; i < end; i++)
		{
			if (chars[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * True, and moves past it, when text stands at the position, in any case, and is followed by
	 * the end or ':'.
	 */
	public final boolean matches(String text)
	{
		int n = text.length();
		for (int i = 0; i < n; i++)
		{
			if (Character.toUpperCase(charAt(position + i)) != Character.toUpperCase(text.charAt(i)))
			{
				return false;
			}
		}
		char c = charAt(position + n);
		if (c != '\0' && c != ':')
		{
			return false;
		}
		position += n;
		return true;
	}

	public final void advance()
	{
		position++;
	}

	public final boolean atEnd()
	{
		return position >= end;
	}

	public final void skipSpaces()
	{
		while (charAt(position) == ' ')
		{
			position++;
		}
	}

	public final boolean skipIf(char c)
	{
		if (charAt(position) != c)
		{
			return false;
		}
		position++;
		return true;
	}

	/**
	 * Reads unsigned decimal digits into number; false when no digit stands here.
	 */
	public final boolean parseNumber()
	{
		int start = position;
		int value = 0;
		while (Character.isDigit(charAt(position)))
		{
			value = value * 10 + (chars[position++] - '0');
		}
		number = (short) value;
		return position > start;
	}
}
