/*
 * Records a position as a Palette reference, a paragraph index and a pixel offset, all set
 * together by setPosition.
 */
package app.draw;

import app.model.CellBase;

public class SectionPosition extends CellBase {

	private Palette section;
	private int index;
	private int offset;

	public final int getOffset() {
		return offset;
	}

	public final int getIndex() {
		return index;
	}

	public final void setPosition(Palette section, int paragraphIndex,
			int pixelOffset) {
		this.section = section;
		index = paragraphIndex;
		offset = pixelOffset;
	}

}
