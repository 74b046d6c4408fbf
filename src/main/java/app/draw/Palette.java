/*
 * Keeps a 73-entry table of packed 0xRRGGBB colours seeded from defaultColors and tells registered
 * SectionVisitors what changed. Every mutator ends in notifyChanged, which reports only the 8..63
 * slice through one shared SectionPosition. nearestIndex and isDefault also work on that slice.
 */
package app.draw;

import app.model.CellBase;
import java.util.Vector;

public class Palette extends CellBase {

	protected int colors[];
	protected static final int defaultColors[] = { 0, 0xffffff, 0x808080,
			0xc0c0c0, 0, 0xffffff, 0xff0000, 65280, 0, 0xffffff, 0xff0000,
			65280, 255, 0xffff00, 0xff00ff, 65535, 0x800000, 32768, 128,
			0x808000, 0x800080, 32896, 0xc0c0c0, 0x808080, 0x9999ff, 0x993366,
			0xffffcc, 0xccffff, 0x660066, 0xff8080, 26316, 0xccccff, 128,
			0xff00ff, 0xffff00, 65535, 0x800080, 0x800000, 32896, 255, 52479,
			0xccffff, 0xccffcc, 0xffff99, 0x99ccff, 0xff99cc, 0xcc99ff,
			0xffcc99, 0x3366ff, 0x33cccc, 0x99cc00, 0xffcc00, 0xff9900,
			0xff6600, 0x666699, 0x969696, 0x3366, 0x339966, 13056, 0x333300,
			0x993300, 0x993366, 0x333399, 0x333333, 255, 0x808080, 0xc0c0c0,
			0x404040, 0xffff00, 65535, 0xff00ff, 0x404040, 0x404040 };
	SectionPosition position;
	/**
	 * Created together with position on the first addListener, so position is set whenever
	 * listeners is.
	 */
	Vector listeners;

	public Palette() {
		colors = new int[73];
		restoreDefaults();
	}

	public final void addListener(SectionVisitor sectionvisitor) {
		if (listeners == null) {
			listeners = new Vector(1);
			position = new SectionPosition();
		}
		listeners.addElement(sectionvisitor);
	}

	public final void reset() {
		restoreDefaults();
	}

	public final void copyFrom(Palette palette) {
		System.arraycopy(palette.colors, 0, colors, 0, colors.length);
		notifyChanged(0, colors.length - 1);
	}

	/**
	 * Squared RGB distance: 0xff0000 against 0x800000 differs by 127 in red only, giving 16129.
	 */
	public static final int colorDistance(int i, int j) {
		int k = ((i >> 16 & 0xff) - (j >> 16 & 0xff));
		k = k < 0 ? -k : k;
		int l = ((i >> 8 & 0xff) - (j >> 8 & 0xff));
		l = l < 0 ? -l : l;
		int i1 = ((i & 0xff) - (j & 0xff));
		i1 = i1 < 0 ? -i1 : i1;
		return k * k + l * l + i1 * i1;
	}

	private void notifyChanged(int i, int j) {
		if (listeners == null || listeners.size() <= 0)
			return;
		else {
			// listeners only hear about the editable range 8..63
			i = i < 8 ? 8 : i;
			// A single index above 63 gives a start past the end, e.g. 70..63.
			j = j > 63 ? 63 : j;
			position.setPosition(this, i, j);
			for (int k = 0; k < listeners.size(); k++) {
				SectionVisitor sectionvisitor = (SectionVisitor) listeners
						.elementAt(k);
				if (sectionvisitor != null)
					sectionvisitor.visit(position);
			}

			return;
		}
	}

	/**
	 * Keeps hint j when it lies outside 8..63 and matches exactly. Otherwise it scans 8..63 for
	 * the least distance, stopping on an exact match and keeping the lower index on ties.
	 */
	public final int nearestIndex(int i, int j) {
		if ((j >= 0 && j < 8 || j > 63)
				&& colorDistance(i, getColor(j)) == 0)
			return j;
		int k = 8;
		int l = colorDistance(i, getColor(8));
		for (int i1 = 9; l != 0 && i1 <= 63; i1++) {
			int j1;
			if ((j1 = colorDistance(i, getColor(i1))) < l) {
				k = i1;
				l = j1;
			}
		}

		return k;
	}

	public final int getColor(int i) {
		return colors[i];
	}

	/**
	 * Only 8..63 is compared; entries outside that slice never count.
	 */
	public final boolean isDefault() {
		for (int i = 8; i <= 63; i++)
			if (defaultColors[i] != colors[i])
				return false;

		return true;
	}

	public final void removeListener(SectionVisitor sectionvisitor) {
		listeners.removeElement(sectionvisitor);
	}

	public final void restoreDefaults() {
		System.arraycopy(defaultColors, 0, colors, 0, 73);
		notifyChanged(0, 72);
	}

	public final void setPackedColor(int i, int j) {
		setColor(i, j >> 16 & 0xff, j >> 8 & 0xff, j & 0xff);
	}

	public final void setColor(int i, int j, int k, int l) {
		// Components are not masked here, so each must be 0..255.
		colors[i] = j << 16 | k << 8 | l;
		notifyChanged(i, i);
	}

}
