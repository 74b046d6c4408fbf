/*
 * Holds font attributes in public fields: typeface, size scale, size index and six on/off flags.
 * copy and compareTo read the other node field by field. evaluate ignores its date context and
 * returns an independent copy. compareTo returns 0 when all nine fields match and 1 otherwise, so
 * it gives equality only and no ordering. scaleSize applies sizeScale to a size with rounding.
 */
package app.draw;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

public class FontStyle extends StatefulNode {

	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	public boolean shadow;
	public boolean outline;
	public int sizeScale;
	public int sizeIndex;
	public String typeface;

	/**
	 * 
	 * 初始化sizeIndex = 4
	 */
	public FontStyle() {
		// typeface stays null here, and compareTo calls typeface.equals, so a typeface must be set
		// before this instance is compared.
		sizeIndex = 4;
	}

	public FontStyle(String typeface, int sizeScale, boolean bold,
			boolean italic) {
		sizeIndex = 4;
		// setFontParams writes 0 into sizeIndex, so instances built by this constructor end with
		// sizeIndex 0, not 4.
		setFontParams(sizeScale, typeface, bold, italic);
	}

	public final CellBase evaluate(DateTimeVariant dateContext) {
		// The dateContext argument is not used; the result depends only on this font's fields.
		FontStyle fontStyle = new FontStyle();
		fontStyle.copy(this);
		return fontStyle;
	}

	public final int compareTo(CellBase node) {
		FontStyle fontStyle = (FontStyle) node;
		// Any difference gives 1, including a different typeface string. The cast throws
		// ClassCastException if the node is not a FontStyle.
		return sizeScale != fontStyle.sizeScale || bold != fontStyle.bold
				|| italic != fontStyle.italic
				|| underline != fontStyle.underline
				|| strikeout != fontStyle.strikeout
				|| shadow != fontStyle.shadow || outline != fontStyle.outline
				|| sizeIndex != fontStyle.sizeIndex
				|| !typeface.equals(fontStyle.typeface) ? 1 : 0;
	}

	public final void copy(CellBase node) {
		FontStyle fontStyle = (FontStyle) node;
		sizeScale = fontStyle.sizeScale;
		bold = fontStyle.bold;
		italic = fontStyle.italic;
		underline = fontStyle.underline;
		strikeout = fontStyle.strikeout;
		shadow = fontStyle.shadow;
		outline = fontStyle.outline;
		sizeIndex = fontStyle.sizeIndex;
		typeface = fontStyle.typeface;
	}

	public final boolean isBold() {
		return bold;
	}

	public final int getSizeIndex() {
		return sizeIndex;
	}

	public final boolean isItalic() {
		return italic;
	}

	public final String getTypeface() {
		return typeface;
	}

	public final int scaleSize(int size) {
		// Computes size*sizeScale/2000, rounded half up for non-negative values. For example,
		// sizeScale 1500 and size 10 give (15000+1000)/2000 = 8, where the exact value is 7.5. A
		// sizeScale of 2000 returns the size unchanged.
		return (sizeScale * size + 1000) / 2000;
	}

	public final boolean isUnderline() {
		return underline;
	}

	/**
	 * Also clears underline, strikeout, shadow and outline, and sets sizeIndex to 0.
	 */
	public final void setFontParams(int sizeScale, String typeface, boolean bold,
			boolean italic) {
		// Note the argument order: this method takes sizeScale before typeface, while setAllFields
		// takes typeface last.
		setAllFields(sizeScale, bold, italic, false, false, false, false, 0,
				typeface);
	}

	public final void setAllFields(int sizeScale, boolean bold, boolean italic,
			boolean underline, boolean strikeout, boolean shadow,
			boolean outline, int sizeIndex, String typeface) {
		this.sizeScale = sizeScale;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.strikeout = strikeout;
		this.shadow = shadow;
		this.outline = outline;
		this.sizeIndex = sizeIndex;
		this.typeface = typeface;
	}

	public final void setTypeface(String typeface) {
		this.typeface = typeface;
	}

	/**
	 * The short argument is widened to int when stored.
	 */
	public final void setSizeScale(short sizeScale) {
		this.sizeScale = sizeScale;
	}

	public final String toString() {
		return super.toString();
	}
}
