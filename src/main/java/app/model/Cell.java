package app.model;

/**
 * A value: type 0 empty, 1 number, 2 text, 3 boolean (number 1 or 0), 4 error (code in number).
 */
public class Cell
{
	public int type;
	public double number;
	public TextBuffer text;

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

	public final void setError(short code)
	{
		type = 4;
		number = code;
	}

	public final short getErrorCode()
	{
		return type == 4 ? (short) number : 0;
	}
}
