/*
 * Keeps a union of rectangles as bands of equal top and bottom, sorted downward and left to right
 * within a band, and edits it in place by union, intersection and exclusion. Each edit walks the
 * bands in order and splits a band where an edge falls inside it. It then widens or trims rects
 * and calls coalesce to merge matching neighbours. Rect objects past count are kept as spares for
 * reuse, and the static work regions are locked while in use.
 */
package app.draw;

import app.model.CellBase;

/**
 * A set of non-overlapping rectangles kept sorted in horizontal bands
 * (rectangles of one band share top and bottom).
 */
public class Region extends CellBase {

	/**
	 * Only the first count entries are live; later slots hold spare objects.
	 */
	private Rect rects[] = new Rect[1];
	private int count;
	private static final Rect scratchRect = new Rect();
	private static final Region tmpRegion = new Region();
	private static final Region sharedRegion = new Region();

	public Region() {
		rects[0] = new Rect();
	}

	public final void add(int i, int j, int k, int l) {
		unionRect(i, j, k, l, true);
	}

	/**
	 * Right and bottom are exclusive, so an empty rect is ignored. flag asks for coalesce, which
	 * addRegion defers. E.g. adding 5,5,20,20 to 0,0,10,10 splits that band at 5 and widens its
	 * lower half to 0,5,20,10. It then appends 5,10,20,20 for the rest.
	 */
	private void unionRect(int l, int i1, int j1, int k1, boolean flag) {
		if (l >= j1 || i1 >= k1)
			return;
		int i = 0;
		int k = 0;
		int i2 = 0;
		band: do {
			if (i == count) {
				ensureCapacity(i + 1);
				rects[i].setBounds(l, i1, j1, k1);
				break;
			}
			Rect rect1 = rects[i];
			if (rect1.bottom <= i1) {
				i++;
				continue;
			}
			if (rect1.top >= k1) {
				insertRect(l, i1, j1, k1, i);
				break;
			}
			int j = bandLength(i);
			// The band starts higher than the new top. If one of its rects already spans the new
			// width, that slice is covered and the top drops to the band bottom; otherwise the
			// band is split at the new top.
			if (rect1.top < i1) {
				for (int j2 = 0; j2 < j; j2++) {
					Rect rect2;
					if ((rect2 = rects[i + j2]).left <= l
							&& rect2.right >= j1) {
						i1 = rect2.bottom;
						if (i1 >= k1)
							break band;
						i += j;
						continue band;
					}
				}

				splitBand(i, j, i1);
				i += j;
			} else if (i1 < rect1.top) {
				insertRect(l, i1, j1, rect1.top, i);
				i++;
				i1 = rect1.top;
			}
			boolean flag1 = false;
			if (rects[i].bottom > k1)
				splitBand(i, j, k1);
			else if (k1 > rects[i].bottom) {
				// handle this band now, the rest below it in the next pass
				i2 = k1;
				k = k1 = rects[i].bottom;
				flag1 = true;
			}
			int k2 = 0;
			do {
				Rect rect3 = rects[i + k2];
				if (rect3.right < l) {
					k2++;
					if (k2 >= j) {
						insertRect(l, i1, j1, k1, i + j);
						i++;
						break;
					}
					continue;
				}
				if (rect3.left > j1) {
					insertRect(l, i1, j1, k1, i + k2);
					i++;
					break;
				}
				if (l < rect3.left)
					rect3.left = l;
				// Each later rect that starts at or before the new right edge is absorbed and
				// removed.
				if (j1 > rect3.right) {
					rect3.right = j1;
					for (; ++k2 < j
							&& rects[i + k2].left <= rect3.right; k2--, j--) {
						if (rects[i + k2].right > rect3.right)
							rect3.right = rects[i + k2].right;
						removeAt(i + k2);
					}

				}
				break;
			} while (true);
			i += j;
			if (!flag1)
				break;
			i1 = k;
			k1 = i2;
		} while (true);
		if (flag)
			coalesce();
	}

	public final void addRect(Rect rect) {
		unionRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	public final void addRegion(Region region) {
		for (int i = 0; i < region.count; i++) {
			Rect rect = region.rects[i];
			unionRect(rect.left, rect.top, rect.right, rect.bottom, false);
		}

		coalesce();
	}

	/**
	 * Appends directly when the rect starts at or below the last band's bottom, or shares its
	 * exact top and bottom. Otherwise it falls back to a full union.
	 */
	private final void appendRect(Rect rect) {
		if (count > 0) {
			Rect rect1 = rects[count - 1];
			if (rect1.bottom > rect.top) {
				if (rect1.top != rect.top || rect1.bottom != rect.bottom) {
					unionRect(rect.left, rect.top, rect.right, rect.bottom,
							false);
					return;
				}
			}
		}
		ensureCapacity(count + 1);
		rects[count - 1].setBounds(rect.left, rect.top, rect.right, rect.bottom);
	}

	public final void reset() {
		count = 0;
	}

	// Merges vertically adjacent bands that have identical horizontal spans.
	private void coalesce() {
		// A merge keeps i and j, so a run of matching bands folds into the first one.
		if (count > 1) {
			int i = 0;
			int j = bandLength(i);
			while (i + j < count) {
				int k = bandLength(i + j);
				if (j == k && rects[i].bottom == rects[i + j].top) {
					int l = 0;
					while (l != j) {
						if (rects[i + l].left != rects[i + j + l].left
								|| rects[i + l].right != rects[i + j + l].right)
							break;
						l++;
					}
					if (l == j) {
						while (--l >= 0)
							rects[i + l].bottom = rects[i + j + l].bottom;
						removeRange(i + j, j);
					} else {
						i += j;
						j = k;
					}
				} else {
					i += j;
					j = k;
				}
			}
		}
	}

	private int bandLength(int i) {
		int j = rects[i].top;
		int k = i;
		for (k++; k < count && j == rects[k].top; k++)
			;
		return k - i;
	}

	private void removeAt(int i) {
		if (i + 1 < count) {
			Rect rect = rects[i];
			System.arraycopy(rects, i + 1, rects, i, count - i - 1);
			rects[count - 1] = rect;
		}
		count--;
	}

	private void removeRange(int i, int j) {
		if (j == 1) {
			removeAt(i);
			return;
		}
		Rect arect[] = rects;
		for (int l = i + j; l < count; l++)
			arect[i++].copy(arect[l]);

		count -= j;
	}

	/**
	 * Duplicates the j-rect band at i right after itself and cuts the pair at k, which should lie
	 * strictly inside the band. Spare objects from the end are rotated into the gap, so no two
	 * slots share a Rect.
	 */
	private void splitBand(int i, int j, int k) {
		ensureCapacity(count + j);
		if (count > i + j * 2) {
			Rect arect[] = new Rect[j];
			System.arraycopy(rects, count - j, arect, 0, j);
			System.arraycopy(rects, i + j, rects, i + j * 2, count - (i + j * 2));
			System.arraycopy(arect, 0, rects, i + j, j);
		}
		for (int l = 0; l < j; l++) {
			Rect rect = rects[i + l];
			Rect rect1 = rects[i + j + l];
			rect1.copy(rect);
			rect1.top = k;
			rect.bottom = k;
		}
	}

	public final int getSize() {
		return count;
	}

	public final Rect getRect(int i) {
		return rects[i];
	}

	/**
	 * Fills rect with the bounding box, taking top and bottom from the first and last rect since
	 * bands are sorted.
	 */
	public final int compareTo(Rect rect) {
		if (count == 0)
			rect.setBounds(0, 0, 0, 0);
		else {
			rect.copy(rects[0]);
			rect.bottom = rects[count - 1].bottom;
			for (int i = 1; i < count; i++) {
				Rect rect1 = rects[i];
				if (rect1.left < rect.left)
					rect.left = rect1.left;
				if (rect1.right > rect.right)
					rect.right = rect1.right;
			}

		}
		return getKind();
	}

	/**
	 * Returns 2 when empty, 3 for one rect and 0 for more.
	 */
	public final int getKind() {
		if (count == 1)
			return 3;
		return count > 1 ? 0 : 2;
	}

	private void insertRect(int i, int j, int k, int l, int i1) {
		ensureCapacity(count + 1);
		if (i1 < count - 1) {
			Rect rect = rects[count - 1];
			System.arraycopy(rects, i1, rects, i1 + 1, (count - i1) - 1);
			rects[i1] = rect;
		}
		rects[i1].setBounds(i, j, k, l);
	}

	/**
	 * Keeps the rects for which Rect.intersect with these bounds returns true, packed to the front
	 * in order.
	 */
	public final void subtract(int i, int j, int k, int l) {
		int i1 = 0;
		for (int j1 = 0; j1 < count; j1++)
			if (rects[j1].intersect(i, j, k, l)) {
				if (i1 < j1)
					rects[i1].copy(rects[j1]);
				i1++;
			}

		count = i1;
		coalesce();
	}

	public final void isEqual(Rect rect) {
		subtract(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Builds the result in tmpRegion from the rects that overlap the other region's vertical
	 * extent. A rect inside one of the other's rects is kept whole. A rect meeting several goes
	 * through intersectInto with each of them, and one meeting a single rect goes through
	 * compareTo. Results arrive in band order, as appendRect expects.
	 */
	public final void intersect(Region region) {
		if (region.count == 0) {
			ensureCapacity(0);
		} else {
			synchronized (tmpRegion) {
				tmpRegion.ensureCapacity(0);
				Rect rect = region.rects[0];
				Rect rect1 = region.rects[region.count - 1];
				int i1 = rect.top;
				int j1 = rect1.bottom;
				int k1 = 0;
				for (; k1 < count; k1++)
					if (rects[k1].bottom > i1)
						break;

				while (k1 < count) {
					Rect rect2 = rects[k1];
					if (rect2.top >= j1)
						break;
					int l1 = 0;
					boolean contained = false;
					scratchRect.copy(rect2);
					Rect rect4 = null;
					int i2 = 0;
					do {
						if (i2 >= region.count)
							break;
						Rect rect5 = region.rects[i2];
						if (rect5.top >= scratchRect.bottom)
							break;
						if (rect5.bottom > scratchRect.top
								&& rect5.left < scratchRect.right
								&& rect5.right > scratchRect.left) {
							if (rect5.containsRect(scratchRect)) {
								tmpRegion.appendRect(scratchRect);
								contained = true;
								break;
							}
							if (l1 == 0)
								rect4 = rect5;
							l1++;
						}
						i2++;
					} while (true);
					if (!contained) {
						if (l1 > 1) {
							for (int j2 = 0; j2 < region.count; j2++)
								if (scratchRect.intersectInto(rects[k1],
										region.rects[j2]))
									tmpRegion.appendRect(scratchRect);

						} else if (l1 == 1) {
							if (scratchRect.compareTo(rect4))
								tmpRegion.appendRect(scratchRect);
						}
					}
					k1++;
				}
				copyFrom(tmpRegion);
			}
		}
		coalesce();
	}

	public final boolean isVolatile() {
		return count == 0;
	}

	public final void offset(int i, int j) {
		for (int k = 0; k < count; k++)
			rects[k].offset(i, j);

	}

	public final void setRect(int i, int j, int k, int l) {
		if (i >= k || j >= l)
			ensureCapacity(0);
		else {
			ensureCapacity(1);
			rects[0].setBounds(i, j, k, l);
		}
	}

	public final void setRect(Rect rect) {
		if (rect.left >= rect.right || rect.top >= rect.bottom)
			ensureCapacity(0);
		else {
			ensureCapacity(1);
			rects[0].copy(rect);
		}
	}

	/**
	 * Sets count to i and only ever grows the array, so ensureCapacity(0) empties the region but
	 * keeps the objects.
	 */
	private void ensureCapacity(int i) {
		int j;
		if (i > (j = rects.length)) {
			Rect arect[] = new Rect[i];
			System.arraycopy(rects, 0, arect, 0, j);
			while (j < i)
				arect[j++] = new Rect();
			rects = arect;
		}
		count = i;
	}

	/**
	 * At the first overlapping rect of a band, the band is split so that one band matches the
	 * excluded vertical span exactly. i1 then moves to that band's bottom so the next band is not
	 * split again.
	 */
	private void excludeRect(int l, int i1, int j1, int k1, boolean flag) {
		boolean flag1 = false;
		for (int i = 0; i < count;) {
			Rect rect = rects[i];
			int k = rect.bottom;
			int i2 = rect.top;
			if (i2 >= k1)
				break;
			int j = bandLength(i);
			if (k > i1) {
				int k2 = 0;
				for (; k2 < j; k2++) {
					Rect rect1 = rects[i + k2];
					if (rect1.left >= j1)
						break;
					if (rect1.right > l) {
						if (!flag1) {
							if (i2 < i1) {
								splitBand(i, j, i1);
								i += j;
								rect1 = rects[i + k2];
							}
							if (k > k1)
								splitBand(i, j, k1);
							flag1 = true;
							i1 = rect1.bottom;
						}
						if (l <= rect1.left)
							rect1.left = j1;
						else if (j1 < rect1.right) {
							// A cut strictly inside the rect leaves two pieces. Later rects lie to
							// the right of it, so the loop stops.
							insertRect(rect1.left, rect1.top, rect1.right,
									rect1.bottom, i + k2);
							rects[i + k2].right = l;
							rects[i + k2 + 1].left = j1;
							j++;
							break;
						} else
							rect1.right = l;
						// An emptied rect is removed and k2 steps back so the next rect is not
						// skipped.
						if (rect1.left >= rect1.right) {
							removeAt(i + k2);
							j--;
							if (j == 0)
								break;
							k2--;
						}
					}
				}

				flag1 = false;
			}
			i += j;
		}
		if (flag)
			coalesce();
	}

	public final void exclude(Rect rect) {
		excludeRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	public final void excludeRegion(Region region) {
		for (int i = 0; i < region.count; i++) {
			Rect rect = region.rects[i];
			excludeRect(rect.left, rect.top, rect.right, rect.bottom, false);
		}

		coalesce();
	}

	public final String toString() {
		return super.toString();
	}

	/**
	 * Takes the overlap, adds the other region, then removes the overlap, leaving the area that
	 * lies in exactly one of the two.
	 */
	public final void exclude(Region region) {
		synchronized (sharedRegion) {
			sharedRegion.copyFrom(this);
			sharedRegion.intersect(region);
			addRegion(region);
			excludeRegion(sharedRegion);
		}
	}

	public final void copyFrom(Region region) {
		ensureCapacity(region.count);
		for (int i = region.count; --i >= 0;)
			rects[i].copy(region.rects[i]);

	}

}
