/*
 * Carries a colour and its palette index from a ColorPalettePanel. Only code in this package can
 * construct it.
 */
package com.mirafen.dialog;

import java.awt.Color;
import java.util.EventObject;

public class ColorChangeEvent extends EventObject {

	private Color	color;
	private int		index;

	ColorChangeEvent( ColorPalettePanel source, Color color, int index ) {
		super( source );

		this.color = color;
		this.index = index;
	}

	public final Color getColor() {
		return color;
	}

	public final int getIndex() {
		return index;
	}
}
