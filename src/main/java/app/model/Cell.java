package app.model;

import sheet.format.FormatDefaults;

/**
 * A value: type 0 empty, 1 number, 2 text, 3 boolean (number 1 or 0), 4 error (code in number).
 */
public class Cell extends CellBase
{
	public int type;
	public double number;
	public TextBuffer text;

	// Stands in for text that is not read, as while a sheet is suspended.
	public static final Cell TEXT_PLACEHOLDER = new Cell();

	static
	{
		TEXT_PLACEHOLDER.setString("");
	}

	public final void copyFrom(Cell other)
	{
		type = other.type;
		number = other.number;
		if (other.type == 2)
		{
			textBuffer(0).setText(other.text.toString());
		}
	}

	public final boolean sameAs(Cell other)
	{
		if (type != other.type)
		{
			return false;
		}
		return type == 2 ? other.text.toString().equals(text.toString()) : number == other.number;
	}

	/**
	 * Makes this a text value and returns its buffer, emptied, with room for capacity chars.
	 */
	public final TextBuffer textBuffer(int capacity)
	{
		type = 2;
		if (text == null)
		{
			text = new TextBuffer();
		}
		text.reset();
		text.ensureCapacity(capacity);
		return text;
	}

	public final void setEmpty()
	{
		type = 0;
		number = 0.0;
	}

	public final void setError(short code)
	{
		type = 4;
		number = code;
	}

	public final short getErrorCode()
	{
		return type == 4 ? (short) number : 0;
	}

	// File-format codes of the errors 1 to 7, #NULL! to #N/A.
	private static final short[] FILE_ERRORS = {0x2A, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

	public static final short errorCode(short code)
	{
		return FILE_ERRORS[code > 0 && code < 8 ? code : 0];
	}

	public final boolean booleanValue()
	{
		return number != 0.0;
	}

	public final void setInt(int value)
	{
		type = 1;
		number = value;
	}

	public final void setString(String value)
	{
		textBuffer(value.length()).append(value);
	}

	/**
	 * Makes this the text of s from its position to its end.
	 */
	public final void setText(BaseSpec s)
	{
		textBuffer(s.end - s.position).append(s.chars, s.position, s.end - s.position);
	}

	/**
	 * The value as a number: text is read as parseValue reads it and gives 0 when it holds none;
	 * empty and errors give 0.
	 */
	public final double toNumber(DateContext context)
	{
		if (type != 2)
		{
			return type == 1 || type == 3 ? number : 0.0;
		}
		Cell value = new Cell();
		BaseSpec s = context.obtainBufferFor(text);
		boolean ok = value.parseValue(context, s, null);
		context.release(s);
		return ok ? value.number : 0.0;
	}

	public final boolean toBoolean(DateContext context)
	{
		return toNumber(context) != 0.0;
	}

	public void clear()
	{
		type = 0;
		number = 0.0;
	}

	/**
	 * Orders by type, then by value; text ignores case.
	 */
	public int compare(Cell other)
	{
		if (type != other.type)
		{
			return type < other.type ? -1 : 1;
		}
		if (type == 2)
		{
			return text.toString().compareToIgnoreCase(other.text.toString());
		}
		return number < other.number ? -1 : number > other.number ? 1 : 0;
	}

	/**
	 * The value as a formula writes it: numbers with the locale's decimal separator when the low
	 * byte of flags is set.
	 */
	public final void format(TextBuffer out, int flags)
	{
		if (type == 1)
		{
			new NumberFormatter().format(number, out, flags);
		}
		else if (type == 2)
		{
			out.append(text);
		}
		else if (type == 3)
		{
			out.append(number != 0.0 ? "TRUE" : "FALSE");
		}
		else if (type == 4)
		{
			out.append(FormatDefaults.getInstance().getErrorString((short) number));
		}
	}

	/**
	 * Writes the value as text into out, which may be this value's own buffer.
	 */
	public final void readFrom(TextBuffer out, DateContext context)
	{
		if (out != text || type != 2)
		{
			out.reset();
			if (type == 1)
			{
				context.calculate(number, out, 1);
			}
			else
			{
				format(out, 1);
			}
		}
	}

	/**
	 * Reads a number, TRUE, FALSE or an error such as #N/A at the position of s and moves past
	 * it; point is the decimal separator. False, with s and this value unchanged, when none stands
	 * there.
	 */
	public final boolean parseLiteral(BaseSpec s, char point)
	{
		int p = s.position;
		while (Character.isDigit(s.charAt(p)))
		{
			p++;
		}
		boolean digits = p > s.position;
		if (s.charAt(p) == point)
		{
			while (Character.isDigit(s.charAt(++p)))
			{
				digits = true;
			}
		}
		if (digits)
		{
			int e = p + 1;
			if (Character.toUpperCase(s.charAt(p)) == 'E')
			{
				if (s.charAt(e) == '+' || s.charAt(e) == '-')
				{
					e++;
				}
				if (Character.isDigit(s.charAt(e)))
				{
					for (p = e; Character.isDigit(s.charAt(p)); p++)
					{
					}
				}
			}
			type = 1;
			number = Double.parseDouble(new String(s.chars, s.position, p - s.position).replace(point, '.'));
			s.position = p;
			return true;
		}
		FormatDefaults defaults = FormatDefaults.getInstance();
		for (short code = 1; code < 10; code++)
		{
			String word = code == 8 ? "TRUE" : code == 9 ? "FALSE" : defaults.getErrorString(code);
			int n = word.length();
			int i = 0;
			while (i < n && Character.toUpperCase(s.charAt(s.position + i)) == word.charAt(i))
			{
				i++;
			}
			if (n > 0 && i == n && (code < 8 || !Character.isLetterOrDigit(s.charAt(s.position + n))))
			{
				if (code < 8)
				{
					setError(code);
				}
				else
				{
					type = 3;
					number = code == 8 ? 1.0 : 0.0;
				}
				s.position += n;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the whole of s as a value: a literal, with a sign and a trailing '%' for numbers, or a
	 * date or time, whose pattern id goes to format[0]. False, with this value unchanged,
	 * otherwise.
	 */
	public final boolean parseValue(DateContext context, BaseSpec s, short[] format)
	{
		int start = s.position;
		int oldType = type;
		double oldNumber = number;
		s.skipSpaces();
		boolean negative = s.skipIf('-');
		if (!negative)
		{
			s.skipIf('+');
		}
		if (parseLiteral(s, '.') && (type == 1 || !negative))
		{
			if (s.skipIf('%'))
			{
				number /= 100.0;
			}
			s.skipSpaces();
			if (s.atEnd())
			{
				number = negative ? -number : number;
				return true;
			}
		}
		s.position = start;
		DateTime date = new DateTime();
		if (date.parse(context, s, format) && date.isValid())
		{
			type = 1;
			number = date.julianDay;
			return true;
		}
		s.position = start;
		type = oldType;
		number = oldNumber;
		return false;
	}
}
