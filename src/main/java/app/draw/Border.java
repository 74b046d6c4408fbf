/*
 * Holds one cell's per-side border style and colour index and paints them through a TextRenderer.
 * paint sends each non-zero side to paintEdge for horizontal strokes or paintSide for vertical
 * ones. Both call setupPen first, then size rectangles from the renderer's half and full metrics.
 * The *Double flags are derived state that copy and set refresh through updateFlags, and the
 * double styles read the neighbouring flags to reach into corners.
 */
package app.draw;

import app.model.CellBase;

/**
 * Style 0 draws nothing on that side; styles 5 and 6 mark a side double, and the adjoining sides
 * then stretch their strokes into the corner. The field names run crosswise: top* is the left
 * edge, left* the top, bottom* the right and right* the bottom, and each *Width is a colour index.
 */
public class Border extends CellBase {

	/**
	 * Derived from the styles; a direct write to a style field leaves these stale until copy or
	 * set runs.
	 */
	public boolean rightDouble;
	public boolean topDouble;
	public boolean bottomDouble;
	public boolean leftDouble;
	public byte rightWidth;
	public byte rightStyle;
	public byte topWidth;
	public byte topStyle;
	public byte bottomWidth;
	public byte bottomStyle;
	public byte leftWidth;
	public byte leftStyle;

	public final void copy(Border border) {
		topStyle = border.topStyle;
		leftStyle = border.leftStyle;
		bottomStyle = border.bottomStyle;
		rightStyle = border.rightStyle;
		topWidth = border.topWidth;
		leftWidth = border.leftWidth;
		bottomWidth = border.bottomWidth;
		rightWidth = border.rightWidth;
		updateFlags();
	}

	/**
	 * i and k place the left and right edges, j and l the top and bottom; i and j move back by one
	 * first. flag and flag1 gate only the left and right edges (topStyle and bottomStyle).
	 */
	public final void paint(TextRenderer textrenderer, int i, int j, int k,
			int l, boolean flag, boolean flag1) {
		i--;
		j--;
		if (leftStyle != 0)
			paintEdge(textrenderer, true, j, i, k, leftStyle, leftWidth);
		if (flag && topStyle != 0)
			paintSide(textrenderer, true, i, j, l, topStyle, topWidth);
		if (flag1 && bottomStyle != 0)
			paintSide(textrenderer, false, k, j, l, bottomStyle, bottomWidth);
		if (rightStyle != 0)
			paintEdge(textrenderer, false, l, i, k, rightStyle, rightWidth);
	}

	/**
	 * Horizontal stroke: i is its y, and j and k its x span. flag is true for the top stroke,
	 * which decides on which side style 6 puts its outer line.
	 */
	public final void paintEdge(TextRenderer textrenderer, boolean flag, int i,
			int j, int k, int l, int i1) {
		setupPen(textrenderer, l, i1, false);
		int j1 = textrenderer.getWidthHalfInches();
		int k1 = textrenderer.getHeightHalfInches();
		// The stroke overhangs k by a half-width: j=10, k=50 and a half-width of 4 give a length
		// of 44.
		int l1 = k - j + j1;
		int i2 = (j - j1) + 1 + ((j1 - textrenderer.getWidthInches()) / 2);
		int j2 = (i - k1) + 1 + ((k1 - textrenderer.getHeightInches()) / 2);
		switch (l) {
		case 1: // '\001'
		case 3: // '\003'
		case 4: // '\004'
		case 9: // '\t'
		case 11: // '\013'
		case 13: // '\r'
			textrenderer.drawRectIfVisible(i2, j2, l1, k1);
			break;

		case 2: // '\002'
		case 8: // '\b'
		case 10: // '\n'
		case 12: // '\f'
			// Heavier styles are two half-heights tall and raised by one half-height. They reach a
			// half-width further left when the left side (topStyle) is style 2.
			int k4 = topStyle == 2 ? j1 : 0;
			textrenderer.drawRectIfVisible(i2 - k4, j2 - k1, l1 + k4, k1 * 2);
			break;

		case 6: // '\006'
			// The outer line grows and the inner line shrinks by a half-width at each end whose
			// adjoining side is double; drawFilled covers the middle.
			int l4 = topDouble ? textrenderer.getWidthHalfInches() : 0;
			int i5 = bottomDouble ? textrenderer.getWidthHalfInches() : 0;
			int j5 = flag ? k1 : -k1;
			textrenderer.drawRectIfVisible(i2 - l4, j2 - j5, l1 + l4 + i5, k1);
			textrenderer.drawRectIfVisible(i2 + l4, j2 + j5, (l1 - l4) - i5, k1);
			textrenderer.drawFilled(i2, j2, l1, k1);
			break;

		case 5: // '\005'
			int i4 = topDouble ? j1 : 0;
			textrenderer.drawRectIfVisible(i2 - i4, j2 - k1, l1 + i4
					+ (bottomDouble ? j1 : 0), k1 * 3);
			break;

		case 7: // '\007'
			// Style 7 is one unit tall and runs from the computed start to k itself.
			textrenderer.drawRectIfVisible(i2, j2, k - i2, 1);
			break;
		}
	}

	/**
	 * Picks the renderer's shape code, defaulting to 1. flag is true for vertical strokes, which
	 * some styles draw with a different code.
	 */
	public final void setupPen(TextRenderer textrenderer, int i, int j,
			boolean flag) {
		byte byte0 = 1;
		switch (i) {
		case 3: // '\003'
		case 8: // '\b'
			byte0 = (byte) (flag ? 5 : 6);
			break;

		case 4: // '\004'
			byte0 = (byte) (flag ? 31 : 30);
			break;

		case 7: // '\007'
			if (textrenderer.getWidth() <= 120)
				byte0 = 2;
			break;

		case 13: // '\r'
			byte0 = (byte) (flag ? 7 : 8);
			break;
		}
		textrenderer.setShapeStyle(byte0, j, 1);
	}

	public final void paintSide(TextRenderer textrenderer, boolean flag, int i,
			int j, int k, int l, int i1) {
		setupPen(textrenderer, l, i1, true);
		int j1 = textrenderer.getWidthHalfInches();
		int k1 = textrenderer.getHeightHalfInches();
		// Unlike paintEdge, the length here is the inclusive span k - j + 1, with no half-width
		// overhang.
		int l1 = k - j + 1;
		int i2 = (i - j1) + 1 + ((j1 - textrenderer.getWidthInches()) / 2);
		int j2 = (j - k1) + 1 + ((k1 - textrenderer.getHeightInches()) / 2);
		switch (l) {
		case 1: // '\001'
		case 3: // '\003'
		case 4: // '\004'
		case 9: // '\t'
		case 11: // '\013'
		case 13: // '\r'
			textrenderer.drawRectIfVisible(i2, j2, j1, l1);
			break;

		case 2: // '\002'
		case 8: // '\b'
		case 10: // '\n'
		case 12: // '\f'
			textrenderer.drawRectIfVisible(i2 - j1, j2 - k1, j1 * 2, l1 + k1);
			break;

		case 6: // '\006'
			int k3 = leftDouble ? k1 : 0;
			int l3 = rightDouble ? k1 : 0;
			int i4 = flag ? j1 : -j1;
			textrenderer.drawRectIfVisible(i2 - i4, j2 - k3, j1, l1 + k3 + l3);
			textrenderer.drawRectIfVisible(i2 + i4, j2 + k3, j1, (l1 - k3) - l3);
			textrenderer.drawFilled(i2, j2, j1, l1);
			break;

		case 5: // '\005'
			int j3 = leftDouble ? k1 : 0;
			textrenderer.drawRectIfVisible(i2 - j1, j2 - j3, j1 * 3, l1 + j3
					+ (rightDouble ? k1 : 0));
			break;

		case 7: // '\007'
			textrenderer.drawRectIfVisible(i2, j2, 1, k - j2);
			break;
		}
	}

	/**
	 * The double flags follow from the styles, so they need no comparison.
	 */
	public final boolean sameStyle(Border border) {
		return leftStyle == border.leftStyle && leftWidth == border.leftWidth
				&& topStyle == border.topStyle
				&& topWidth == border.topWidth
				&& rightStyle == border.rightStyle
				&& rightWidth == border.rightWidth
				&& bottomStyle == border.bottomStyle
				&& bottomWidth == border.bottomWidth;
	}

	public final boolean hasBorder() {
		// The result is non-zero exactly when any side has a style other than 0.
		return (leftStyle | topStyle | bottomStyle | rightStyle) != 0;
	}

	private void updateFlags() {
		topDouble = topStyle == 5 || topStyle == 6;
		bottomDouble = bottomStyle == 5 || bottomStyle == 6;
		leftDouble = leftStyle == 5 || leftStyle == 6;
		rightDouble = rightStyle == 5 || rightStyle == 6;
	}

	/**
	 * Styles come top, left, bottom, right, then the widths in the same order; each value is
	 * narrowed to a byte.
	 */
	public final void set(int i, int j, int k, int l, int i1, int j1, int k1,
			int l1) {
		topStyle = (byte) i;
		leftStyle = (byte) j;
		bottomStyle = (byte) k;
		rightStyle = (byte) l;
		topWidth = (byte) i1;
		leftWidth = (byte) j1;
		bottomWidth = (byte) k1;
		rightWidth = (byte) l1;
		updateFlags();
	}
}
