/*
 * Splits a source string into a bracketed part (text) and a plain part (label), and keeps a
 * growable array of short values with a count.
 */
package com.mirafen;

import app.model.StatefulNode;
import app.model.TextBuffer;

public class ParsedTextLabel extends StatefulNode
{
	public String text;
	public short kind;
	public short[] values;
	public int count;
	public int startIndex;
	public int endIndex;
	public String label;

	ParsedTextLabel()
	{
		this.label = "";
		this.text = "";
		this.values = new short[16];
		this.count = 0;
	}

	/**
	 * Growth happens when count reaches the array length, so the array is always larger than
	 * count. Example: at 16 slots, the 16th item doubles it to 32.
	 */
	public final void addItem()
	{
		this.count += 1;
		if (this.count >= this.values.length)
		{
			short[] grown = new short[this.values.length * 2];
			System.arraycopy(this.values, 0, grown, 0, this.count);
			this.values = grown;
		}
	}

	/**
	 * '[' and ']' delimit the text part, and '[' also empties the label buffer. The label is
	 * therefore only what follows the last bracket. Example: "Sum [A1] total" gives text "A1" and
	 * label " total". An unclosed '[' consumes the rest of the string and leaves the label empty.
	 */
	final void parseLabel(String source, short type)
	{
		TextBuffer buffer = new TextBuffer(source.length());
		this.label = "";
		this.text = "";
		this.count = 0;
		int length = source.length();
		for (int j = 0; j < length; j++)
		{
			char ch = source.charAt(j);
			if (ch == 91)
			{
				buffer.reset();
				while (++j != length)
				{
					char next = source.charAt(j);
					if (next == 93)
					{
						this.text = buffer.toString();
						break;
					}
					buffer.append(next);
				}
				buffer.reset();
			}
			else
			{
				buffer.append(ch);
			}
		}
		this.label = buffer.toString();

		this.kind = type;
		// For any type other than 3, a plain string with no brackets moves into text. Example:
		// "Total" gives text "Total" and label "".
		if ((this.kind != 3) && (this.text.length() == 0) && (this.label.length() != 0))
		{
			String str = this.text;
			this.text = this.label;
			this.label = str;
		}
	}
}
