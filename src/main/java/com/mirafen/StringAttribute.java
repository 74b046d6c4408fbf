/*
 * Holds one string value. evaluate builds a new instance, and copy takes the other instance's text
 * reference, ignoring the context.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.DateTimeVariant;

class StringAttribute extends CellBase
{
	String text;

	public final CellBase evaluate(DateTimeVariant context)
	{
		StringAttribute result = new StringAttribute();
		result.copy(this, context);
		return result;
	}

	public final void copy(CellBase other, DateTimeVariant context)
	{
		setText(((StringAttribute)other).text);
	}

	final void setText(String text)
	{
		this.text = text;
	}
}
