/*
 * Holds a fill color, a pattern color, a numeric style code and an auto flag, and sorts the style
 * code into ranges: none (0), solid (1), colored (2–49), pattern (51–64) and gradient (55–64, a
 * subset of pattern). Construction turns auto on, which sets style 1, fill 1 and pattern 0. Each
 * single-field setter turns auto off. setStyleColors replaces all four values at once and reports
 * whether any of them changed.
 */
package app.draw;

import app.model.CellBase;

public class ColorStyle extends CellBase {

	private int fillColor;
	private int patternColor;
	private int style;
	/**
	 * 表示 {@link #style}和fillColor 以及{@link #patternColor} 是否已经改变
	 */
	private boolean auto;

	/**
	 * 默认有初始化
	 */
	public ColorStyle() {
		// style = 1, fillColor = 1, patternColor = 0
		setAuto(true);
	}

	/**
	 * Copies the auto flag as well, so after copy the two instances compare equal through
	 * evaluate.
	 */
	public final void copy(ColorStyle copyFrom) {
		fillColor = copyFrom.fillColor;
		patternColor = copyFrom.patternColor;
		style = copyFrom.style;
		auto = copyFrom.auto;
	}

	/**
	 * 
	 * @param compareStyle
	 * @return 如果fillColor ,patternColor,style,auto 都相等则返回true,否则返回false
	 */
	public final boolean evaluate(ColorStyle compareStyle) {
		// The auto flag takes part in the comparison, so two styles with identical colors but
		// different auto flags are not equal.
		return fillColor == compareStyle.fillColor
				&& patternColor == compareStyle.patternColor
				&& style == compareStyle.style && auto == compareStyle.auto;
	}

	public final int getFillColor() {
		return fillColor;
	}

	public final int getStyle() {
		return style;
	}

	public final int getPatternColor() {
		return patternColor;
	}

	public final boolean isAuto() {
		return auto;
	}

	/**
	 * style在[51,64]之间返回true
	 */
	public final boolean isPattern() {
		// The range is inclusive at both ends. A code of 50 or 65 gives false, and 50 is also
		// outside the colored range, so it matches no category.
		return style < 51 || style > 64 ? false : true;
	}

	/**
	 * style == 0
	 */
	public final boolean isNone() {
		return style == 0;
	}

	public final boolean isGradient() {
		if (!isPattern())
			return false;
		// Gradient codes 55–64 sit inside the pattern range, so every gradient style also reports
		// isPattern true.
		if (style >= 55 && style <= 64) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * style 是否为 2~49 之间的某一个
	 */
	public final boolean isColored() {
		int m1 = style;
		// Inclusive range: for example, 2 and 49 are colored, while 1 (solid) and 50 are not.
		return m1 >= 2 && m1 <= 49;
	}

	/**
	 * style ==1
	 */
	public final boolean isSolid() {
		return style == 1;
	}

	/**
	 * 属性均相等则返回false,否则更新style ,fillColor , patternColor 和 auto
	 * 
	 * @param style
	 * @param fillColor
	 * @param patternColor
	 * @param auto
	 * @return
	 */
	public final boolean setStyleColors(int style, int fillColor,
			int patternColor, boolean auto) {
		// Callers can use the return value to detect a change: calling twice with the same
		// arguments returns true and then false.
		if (this.style != style || this.fillColor != fillColor
				|| this.patternColor != patternColor || this.auto != auto) {
			this.style = style;
			this.fillColor = fillColor;
			this.patternColor = patternColor;
			this.auto = auto;
			return true;
		} else {
			return false;
		}
	}

	public final void setAuto(boolean auto) {
		// With true, style, fill and pattern are overwritten with 1, 1 and 0. With false, only the
		// flag is cleared and the colors are kept.
		this.auto = auto;
		if (auto)
			setStyleColors(1, 1, 0, auto);
	}

	public final void setFillColor(int fillColor) {
		// Setting any single field marks the style as explicit by clearing auto.
		this.fillColor = fillColor;
		auto = false;
	}

	public final void setStyle(int style) {
		this.style = style;
		auto = false;
	}

	public final void setPatternColor(int patternColor) {
		this.patternColor = patternColor;
		auto = false;
	}

	public final void swapColors() {
		// Colors are swapped only for colored styles (2–49); none, solid and pattern styles are
		// left unchanged, and auto is not touched.
		if (isColored()) {
			int temp = patternColor;
			patternColor = fillColor;
			fillColor = temp;
		}
	}

	public final String toString() {
		return "Style:" + style + " FillClr:" + fillColor + " PattClr:"
				+ patternColor + " Auto:" + auto;
	}
}
