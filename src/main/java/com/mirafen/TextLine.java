/*
 * Lays out one axis of a grid, rows or columns by rowMode, as AxisEntry runs giving each shown
 * index its first and last pixel. layout fills cells with the span first, from startPos, then the
 * scrolling area from topIndex until wrapLimit; firstRun divides the two and runCount counts
 * current entries. requestSeek, requestReflow and the setters only record targetIndex and dirty
 * flags, which the next layout consumes, and compareLayout keeps a backup copy to report scrolling
 * and pixels to repaint. Widths come from the owner's ColumnMetrics, where width zero means an
 * index gets no entry.
 */
package com.mirafen;

import app.model.CellBase;

class TextLine extends CellBase {
    /**
     * Set by requestSeek for a target past the caret; layout then steps back so the target becomes
     * the last fully shown index.
     */
    public boolean dirtyBack;
    public boolean dirtyFront;
    public boolean noLimit;
    /**
     * Stops layout at the first page break and keeps break and end-of-axis boundary flags off.
     */
    public boolean fixed;
    public boolean rowMode;
    public boolean needsMeasure;
    public boolean wrapText;
    /**
     * Grown by cellAt and reused across layouts; [0, firstRun) is the span and [firstRun,
     * runCount) the scrolling area.
     */
    public AxisEntry[] cells;
    public int tailEnd;
    /**
     * Last pixel before the scrolling area; each span entry's width is added to it.
     */
    public int contentEnd;
    public int spanStart;
    public int spanLength;
    public int firstRun;
    public int startPos;
    /**
     * Last fully shown index after layout; stays at topIndex when even the first entry overflows.
     */
    public int caretIndex;
    /**
     * Upper index given to init; locateInto stops there and selectRange treats 0..lastBound as
     * everything.
     */
    public int lastBound;
    public int lastRendered;
    public int maxIndex;
    public int minIndex;
    public int targetIndex;
    public int baseIndex;
    public int wrapLimit;
    public int topIndex;
    public int lastIndex;
    public int selStart;
    public int selEnd;
    public int runCount;
    public TextLine backup;
    public GridPainter owner;
    /**
     * Reused outputs: rangeOut, posOut and sizeOut back the getters, while the Tmp arrays serve
     * measureWidth so it leaves those getter results untouched.
     */
    private RunBuilder scratch = new RunBuilder();
    private int[] rangeOut = new int[2];
    private int[] posOut = new int[1];
    private short[] sizeOut = new short[1];
    private int[] posTmp = new int[1];
    private short[] sizeTmp = new short[1];
    private int[] rangeTmp = new int[2];

    TextLine() {
    }

    TextLine(TextLine other) {
        this.copy(other);
    }

    /**
     * Read the results with getPosition and getOffsetSize.
     */
    public final void locateX(int pos, short scale) {
        this.locateInto(pos, this.posOut, this.sizeOut, scale);
    }

    /**
     * Read the results with getStartPos and getEndPos.
     */
    public final void computeRange(int from, int to, boolean scrollArea) {
        this.computeExtent(from, to, this.rangeOut, scrollArea);
    }

    /**
     * noLimit, needsMeasure, lastRendered, the selection and backup are not copied; entries are
     * copied into this line's own objects.
     */
    public final void copy(TextLine other) {
        this.startPos = other.startPos;
        this.contentEnd = other.contentEnd;
        this.tailEnd = other.tailEnd;
        this.baseIndex = other.baseIndex;
        this.wrapLimit = other.wrapLimit;
        this.spanStart = other.spanStart;
        this.spanLength = other.spanLength;
        this.firstRun = other.firstRun;
        this.topIndex = other.topIndex;
        this.lastIndex = other.lastIndex;
        this.targetIndex = other.targetIndex;
        this.runCount = other.runCount;
        this.lastBound = other.lastBound;
        this.caretIndex = other.caretIndex;
        this.minIndex = other.minIndex;
        this.maxIndex = other.maxIndex;
        this.owner = other.owner;
        this.copyCells(other.cells, other.runCount);
        this.rowMode = other.rowMode;
        this.dirtyFront = other.dirtyFront;
        this.dirtyBack = other.dirtyBack;
        this.fixed = other.fixed;
        this.wrapText = other.wrapText;
    }

    /**
     * Walking from the top index down means the first cellAt call grows the array once for all
     * count entries.
     */
    public final void copyCells(AxisEntry[] source, int count) {
        int index = count;

        while(index-- > 0) {
            this.cellAt(index).copy(source[index]);
        }

    }

    /**
     * Finds the nearest index of nonzero width, searching from 'from' away from limit, which is
     * first clamped into getMin()..maxIndex. Past maxIndex it scans down toward limit; below
     * getMin it scans up toward limit, returning limit if nothing is filled. E.g. hidden 5 and 6:
     * findValid(2, 5) tries 5, 6 and returns 7.
     */
    public final int findValid(int limit, int from) {
        int min = this.getMin();
        byte step = (byte)(from >= limit ? 1 : -1);
        if (limit < min) {
            limit = min;
        } else if (limit > this.maxIndex) {
            limit = this.maxIndex;
        }

        int index;
        for(index = from; index >= min; index += step) {
            if (index > this.maxIndex) {
                for(index = this.maxIndex; index > limit && !this.isFilled(index); --index) {
                }

                return index;
            }

            if (this.isFilled(index)) {
                return index;
            }
        }

        for(index = min; index < limit && !this.isFilled(index); ++index) {
        }

        return index;
    }

    /**
     * Grows to 12 slots, or by half, or to index + 1 if larger; 12 slots and index 12 give 18. New
     * slots get fresh entries, so none is null.
     */
    private final AxisEntry cellAt(int index) {
        int capacity = this.cells == null ? 0 : this.cells.length;
        if (index >= capacity) {
            int newCapacity = capacity < 12 ? 12 : capacity + capacity / 2;
            if (newCapacity < index + 1) {
                newCapacity = index + 1;
            }

            AxisEntry[] grown = new AxisEntry[newCapacity];
            if (capacity > 0) {
                System.arraycopy(this.cells, 0, grown, 0, capacity);
            }

            while(capacity < newCapacity) {
                grown[capacity++] = new AxisEntry();
            }

            this.cells = grown;
        }

        return this.cells[index];
    }

    public final int getStart() {
        return this.runCount > this.firstRun ? this.cells[this.firstRun].index : this.topIndex;
    }

    public final int getTop() {
        return this.topIndex;
    }

    public final int getCaret() {
        return this.caretIndex;
    }

    public final int getLast() {
        return this.lastIndex;
    }

    public final int getMax() {
        return this.maxIndex;
    }

    /**
     * minIndex is raised past the span unless fixed, then capped at maxIndex; minIndex 0 with span
     * start 2, length 3 gives 5.
     */
    public final int getMin() {
        int min = this.minIndex;
        if (!this.isFixed() && this.spanLength != 0 && min < this.spanStart + this.spanLength) {
            min = this.spanStart + this.spanLength;
        }

        if (min > this.maxIndex) {
            min = this.maxIndex;
        }

        return min;
    }

    public final IntList getFormatting() {
        PageOptions options = this.getSheet().layout;
        return this.rowMode ? options.rowBreaks : options.colBreaks;
    }

    /**
     * Writes into out the first and last pixel of indices from..to in the scrolling area or,
     * without scrollArea, the span area. Shown indices read pixels from cells; earlier indices are
     * extrapolated back from the area start and later ones forward from its end.
     */
    public final void computeExtent(int from, int to, int[] out, boolean scrollArea) {
        ColumnMetrics widths = this.getWidths();
        int areaStart = this.contentEnd + 1;
        int areaEnd = this.tailEnd;
        int firstCell = this.firstRun;
        int lastCell = this.runCount - 1;
        int firstVisible = this.topIndex;
        int lastVisible = this.lastIndex;
        int start = 0;
        int end = 0;
        if (!scrollArea) {
            areaStart = this.startPos + 1;
            areaEnd = this.contentEnd;
            firstCell = 0;
            lastCell = this.firstRun - 1;
            firstVisible = this.spanStart;
            lastVisible = lastCell < 0 ? firstVisible : this.cells[lastCell].index;
        }

        boolean endKnown = false;
        int cell = firstCell;
        if (from < firstVisible) {
            // walk backwards from the first visible index, one group of equal sizes at a time
            start = areaStart;
            int index = firstVisible - 1;
            // If to is also before the area, end is fixed here. E.g. first shown index 10 at pixel
            // 100, width 20: index 9 gives start 80, end 79, then 8 and 7 give start 40.
            if (index >= to) {
                int groupStart;
                for(; index > to; index = groupStart - 1) {
                    // getColumn(index).index is taken as the first index of a run of one width,
                    // and .row below as its last, so a whole run is added in one product.
                    groupStart = widths.getColumn(index).index;
                    if (groupStart < to + 1) {
                        groupStart = to + 1;
                    }

                    start -= widths.getColumnWidth(index) * (index - groupStart + 1);
                }

                end = start - 1;
                endKnown = true;
            }

            int groupStart;
            for(; index >= from; index = groupStart - 1) {
                groupStart = widths.getColumn(index).index;
                if (groupStart < from) {
                    groupStart = from;
                }

                start -= widths.getColumnWidth(index) * (index - groupStart + 1);
            }
        } else if (from <= lastVisible) {
            // The first entry whose index reaches from gives start, which also covers a from on a
            // hidden index.
            while(from > this.cells[cell].index) {
                ++cell;
            }

            start = this.cells[cell].start;
        }

        if (!endKnown) {
            if (to <= lastVisible) {
                while(cell < lastCell && to >= this.cells[cell + 1].index) {
                    ++cell;
                }

                // A hidden to lying before this entry ends the range just before the entry starts.
                end = to >= this.cells[cell].index ? this.cells[cell].end : this.cells[cell].start - 1;
            } else {
                // walk forwards past the last visible index
                end = areaEnd;
                int index = lastVisible + 1;
                if (index <= from) {
                    int groupEnd;
                    for(; index < from; index = groupEnd + 1) {
                        groupEnd = widths.getColumn(index).row;
                        if (groupEnd > from - 1) {
                            groupEnd = from - 1;
                        }

                        end += widths.getColumnWidth(index) * (groupEnd - index + 1);
                    }

                    start = end + 1;
                }

                int groupEnd;
                for(; index <= to; index = groupEnd + 1) {
                    groupEnd = widths.getColumn(index).row;
                    if (groupEnd > to) {
                        groupEnd = to;
                    }

                    end += widths.getColumnWidth(index) * (groupEnd - index + 1);
                }
            }
        }

        out[0] = start;
        out[1] = end;
    }

    public final int getStartPos() {
        return this.rangeOut[0];
    }

    public final int getEndPos() {
        return this.rangeOut[1];
    }

    public final short getOffsetSize() {
        return this.sizeOut[0];
    }

    public final int getPosition() {
        return this.posOut[0];
    }

    /**
     * Maps a pixel to an index in the span or scrolling area and writes it to point.row or point.col by
     * axis, leaving the other coordinate as it was. With clamp, a miss picks the index just before
     * topIndex (pixel at or before contentEnd) or just after lastIndex, kept within 0..maxIndex.
     * Without clamp, a miss returns false and leaves point unchanged.
     */
    public final boolean hitTest(int pos, GridPoint point, boolean clamp) {
        boolean found = false;
        int index = 0;

        int cell;
        // Span and scrolling entries are searched alike; the first containing pos wins.
        for(cell = 0; cell != this.runCount; ++cell) {
            if (pos >= this.cells[cell].start && pos <= this.cells[cell].end) {
                index = this.cells[cell].index;
                found = true;
                break;
            }
        }

        if (!found && clamp) {
            found = true;
            if (pos <= this.contentEnd) {
                index = this.topIndex - 1;
                if (index < 0) {
                    index = 0;
                }
            } else {
                index = this.lastIndex + 1;
                if (index > this.maxIndex) {
                    index = this.maxIndex;
                }
            }
        }

        if (found) {
            if (this.rowMode) {
                point.row = index;
            } else {
                point.col = index;
            }
        }

        return found;
    }

    public final boolean isFilled(int index) {
        return this.getWidths().getColumnWidth(index) != 0;
    }

    /**
     * A zero toOffset excludes to, so anyFilled(3, x, 5, 0) checks only 3 and 4.
     */
    public final boolean anyFilled(int from, short fromOffset, int to, short toOffset) {
        int last = toOffset == 0 ? to - 1 : to;

        for(int index = from; index <= last; ++index) {
            if (this.isFilled(index)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds cells from targetIndex, the span and the widths, then clears dirtyFront, sets
     * runCount and tailEnd and notifies owner and host.
     */
    public final void layout() {
        if (!this.isFixed() && this.owner.host != null) {
            this.owner.host.validateIfDirty();
        }

        ColumnMetrics widths = this.getWidths();
        // contentEnd starts at startPos and grows with each span entry, so the scrolling area
        // begins after the span.
        this.contentEnd = this.baseIndex + widths.getWidth() - 1;
        this.startPos = this.contentEnd;
        this.runCount = 0;
        int min = this.getMin();
        if (this.targetIndex < min) {
            this.targetIndex = min;
        }

        if (this.spanLength != 0) {
            int spanLast = this.spanStart + this.spanLength - 1;
            // Span indices from the target on are left to the scrolling pass.
            if (this.targetIndex <= spanLast) {
                spanLast = this.targetIndex - 1;
            }

            int pos = this.startPos + 1;

            for(int index = this.spanStart; index <= spanLast; ++index) {
                int width = widths.getColumnWidth(index);
                if (width != 0) {
                    AxisEntry entry = this.cellAt(this.runCount);
                    entry.start = pos;
                    pos += width;
                    entry.end = pos - 1;
                    this.lastIndex = index;
                    entry.index = index;
                    entry.boundary = false;
                    this.contentEnd += width;
                    ++this.runCount;
                    if (pos >= this.wrapLimit) {
                        break;
                    }
                }
            }

            if (this.runCount != 0) {
                this.cellAt(this.runCount - 1).boundary = true;
            }
        }

        this.firstRun = this.runCount;

        // when seeking past the visible end, step back from the target to the first index that still fits
        boolean scanBack = this.dirtyBack;
        while(scanBack) {
            scanBack = false;
            int pos = this.contentEnd + 1;
            int index = this.findValid(this.getCaret(), this.targetIndex);
            int first = index;
            int fitted = 0;

            // E.g. area starting at pixel 50, wrapLimit 150, width 40, target 10: 10 and 9 fit, 8
            // would reach 170, so targetIndex becomes 9.
            do {
                int width = widths.getColumnWidth(index);
                if (width != 0) {
                    pos += width;
                    if (pos > this.wrapLimit) {
                        break;
                    }

                    first = index;
                    ++fitted;
                }
            } while(index-- > min);

            // scanBack is always false here, so this pass runs once and clears dirtyBack.
            this.dirtyBack = scanBack;
            if (!scanBack) {
                this.targetIndex = first;
                this.dirtyFront = true;
            }
        }

        int cellCount;
        boolean repeat;
        do {
            repeat = false;
            IntList breaks = this.getFormatting();
            int pos = this.contentEnd + 1;
            int index = this.findValid(this.topIndex, this.targetIndex);
            cellCount = this.runCount;
            this.caretIndex = index;
            this.lastIndex = index;
            this.topIndex = index;
            // Masking clears the sign bit; noLimit uses MAX_VALUE so no break is reached.
            int nextBreak = this.noLimit ? Integer.MAX_VALUE : breaks.ceiling(index + 1) & Integer.MAX_VALUE;
            boolean boundary = false;

            while(true) {
                int width = widths.getColumnWidth(index);
                // The flag carries over hidden indices to the next entry added.
                if (nextBreak == index + 1 && !this.fixed) {
                    boundary = true;
                }

                if (width != 0) {
                    AxisEntry entry = this.cellAt(cellCount);
                    entry.start = pos;
                    entry.end = pos + width - 1;
                    this.lastIndex = index;
                    entry.index = index;
                    entry.boundary = boundary;
                    boundary = false;
                    ++cellCount;
                    pos += width;
                    // An exact fit makes this the caret; on overflow the caret stays on the
                    // previous entry and wrapText drops the partial one if another scrolling entry
                    // remains. From 50, width 40, limit 150: entry 2 spans 130..169, so caretIndex
                    // 1, lastIndex 2.
                    if (pos >= this.wrapLimit) {
                        if (pos == this.wrapLimit) {
                            this.caretIndex = index;
                            break;
                        }

                        if (this.wrapText && cellCount > this.firstRun + 1) {
                            --cellCount;
                            this.lastIndex = this.cellAt(cellCount - 1).index;
                        }

                        break;
                    }
                } else {
                    // Skips the rest of a hidden run at once, stopping before maxIndex so the end
                    // test still runs.
                    int groupEnd = widths.getColumn(index).row;
                    if (groupEnd >= this.maxIndex) {
                        groupEnd = this.maxIndex - 1;
                    }

                    if (groupEnd > index) {
                        index = groupEnd;
                        if (index + 1 >= nextBreak) {
                            boundary = true;
                        }
                    }
                }

                this.caretIndex = index;
                ++index;
                if (index - 1 >= this.maxIndex) {
                    if (!this.fixed && cellCount > this.firstRun) {
                        this.cellAt(cellCount - 1).boundary = true;
                    }

                    break;
                }

                if (index < nextBreak) {
                    continue;
                }

                // A fixed line stops at its first break; otherwise the next break is looked up.
                if (this.fixed) {
                    break;
                }

                nextBreak = breaks.ceiling(index + 1) & Integer.MAX_VALUE;
            }
        } while(repeat);

        this.dirtyFront = false;
        this.runCount = cellCount;
        this.tailEnd = this.runCount == 0 ? this.startPos : this.cellAt(this.runCount - 1).end;
        if (!this.isFixed() && this.owner.host != null) {
            this.owner.host.needsReload = true;
            this.owner.host.markLayoutDirty(false);
        }

        this.owner.markDirty();
    }

    /**
     * The next layout starts from this index or the nearest filled one.
     */
    public final void requestReflow(int index) {
        this.targetIndex = index;
        this.dirtyFront = true;
    }

    public final boolean isDirty() {
        return this.dirtyFront || this.dirtyBack;
    }

    /**
     * Snaps a pixel to a cell edge: with scale 100, an offset of 30 gives the pixel before the
     * cell, 60 gives its last pixel.
     */
    public final int measureWidth(int pos, short scale) {
        this.locateInto(pos, this.posTmp, this.sizeTmp, scale);
        this.computeExtent(this.posTmp[0], this.posTmp[0], this.rangeTmp, true);
        return this.sizeTmp[0] < scale / 2 ? this.rangeTmp[0] - 1 : this.rangeTmp[1];
    }

    /**
     * Snapshots into backup, relayouts, and returns true when topIndex moved while old and new
     * topIndex..caret ranges overlap. shift[0] gets how far old content moved; dirtyRange spans
     * the area to the wider tailEnd plus 2, capped at wrapLimit.
     */
    public final boolean compareLayout(int[] shift, int[] dirtyRange) {
        TextLine previous = this.backup;
        if (previous != null) {
            previous.copy(this);
        } else {
            previous = this.backup = new TextLine(this);
        }

        this.layout();
        boolean scrolled = false;
        if (previous.topIndex <= this.getCaret() && previous.getCaret() >= this.topIndex) {
            if (this.topIndex < previous.topIndex) {
                int cell;
                // Entry before the old top ends where old content now starts: contentEnd 49, width
                // 20, top 5 to 3 gives 89 - 49 = 40.
                for(cell = this.firstRun; this.cells[cell].index < previous.topIndex; ++cell) {
                }

                if (cell > this.firstRun) {
                    shift[0] = this.cells[cell - 1].end - this.contentEnd;
                }

                scrolled = true;
            } else if (this.topIndex > previous.topIndex) {
                int cell;
                for(cell = this.runCount - 1; this.cells[cell].index > previous.lastIndex; --cell) {
                }

                shift[0] = this.cells[cell].end - previous.cells[previous.runCount - 1].end;
                scrolled = true;
            }
        }

        dirtyRange[0] = this.contentEnd + 1;
        dirtyRange[1] = (this.tailEnd <= previous.tailEnd ? previous.tailEnd : this.tailEnd) + 2;
        if (dirtyRange[1] > this.wrapLimit) {
            dirtyRange[1] = this.wrapLimit;
        }

        return scrolled;
    }

    public final void setSpan(int start, int length) {
        if (this.spanLength > 0 && length == 0) {
            this.requestReflow(this.spanStart);
        }

        this.spanStart = start;
        this.spanLength = length;
        this.invalidateLine();
    }

    public final void setMaxIndex(int max) {
        this.maxIndex = max;
        this.invalidateLine();
    }

    public final void setMinIndex(int min) {
        this.minIndex = min;
        this.invalidateLine();
    }

    /**
     * Before topIndex the next layout starts at index; past the caret dirtyBack fits it as the
     * last shown; inside, nothing changes and false is returned.
     */
    public final boolean requestSeek(int index) {
        boolean moved = true;
        if (index < this.topIndex) {
            this.dirtyFront = true;
            this.targetIndex = index;
        } else if (index > this.getCaret()) {
            this.dirtyBack = true;
            this.targetIndex = index;
        } else {
            moved = false;
        }

        return moved;
    }

    /**
     * Walks down from maxIndex adding widths until wrapLimit is passed, giving the lowest index
     * shown when scrolled to the end; a frozen cellFormat keeps maxIndex. The host is marked only
     * on change.
     */
    public final void refreshMax() {
        if (this.needsMeasure) {
            this.needsMeasure = false;
            int first = this.maxIndex;
            if (!this.owner.cellFormat.isFrozen) {
                int index = this.maxIndex;
                int pos = this.contentEnd + 1;
                int fitted = 0;
                ColumnMetrics widths = this.getWidths();

                while(true) {
                    int width = widths.getColumnWidth(index);
                    if (width != 0) {
                        pos += width;
                        if (pos > this.wrapLimit) {
                            break;
                        }

                        first = index;
                        ++fitted;
                    }

                    if (index-- == 0) {
                        break;
                    }
                }
            }

            if (this.lastRendered != first) {
                this.owner.host.markLayoutDirty(false);
                this.lastRendered = first;
            }
        }

    }

    /**
     * Walks from topIndex at contentEnd + 1 back or forward to the cell holding pos; index 0 gives
     * offset 0 and lastBound gives scale. Cell at 50, width 40, pos 70, scale 100 give offset 50.
     */
    public final void locateInto(int pos, int[] indexOut, short[] offsetOut, short scale) {
        int index = this.topIndex;
        ColumnMetrics widths = this.getWidths();
        int width = widths.getColumnWidth(index);

        int cellStart;
        for(cellStart = this.contentEnd + 1; cellStart > pos; cellStart -= width) {
            if (index == 0) {
                indexOut[0] = index;
                offsetOut[0] = 0;
                return;
            }

            --index;
            width = widths.getColumnWidth(index);
        }

        while(cellStart + width <= pos) {
            if (index != this.lastBound) {
                cellStart += width;
                ++index;
            } else {
                indexOut[0] = index;
                offsetOut[0] = scale;
                return;
            }

            width = widths.getColumnWidth(index);
        }

        indexOut[0] = index;
        // offset inside the cell, scaled to 0..scale and rounded
        offsetOut[0] = (short)(((pos - cellStart) * scale + width / 2) / width);
    }

    public final Sheet getSheet() {
        return this.owner.sheet;
    }

    public final ColumnMetrics getWidths() {
        return this.rowMode ? this.owner.rowBreaks : this.owner.colBreaks;
    }

    /**
     * Returns false when the area has no entries or from..to ends more than one index outside its
     * indices, so adjacent ranges pass.
     */
    public final boolean fillScratch(RunBuilder runs, int from, int to, boolean scrollArea) {
        if (scrollArea) {
            runs.firstRun = this.firstRun;
            runs.lastRun = this.runCount - 1;
            if (runs.firstRun > runs.lastRun || from - 1 > (runs.lastIndex = this.cells[runs.lastRun].index) || to + 1 < (runs.firstIndex = this.cells[this.firstRun].index)) {
                return false;
            }

            runs.startPos = this.contentEnd + 1;
            runs.endPos = this.tailEnd;
        } else {
            runs.firstRun = 0;
            runs.lastRun = this.firstRun - 1;
            if (runs.firstRun > runs.lastRun || from - 1 > (runs.lastIndex = this.cells[runs.lastRun].index) || to + 1 < (runs.firstIndex = this.cells[0].index)) {
                return false;
            }

            runs.startPos = this.startPos + 1;
            runs.endPos = this.contentEnd;
        }

        return true;
    }

    /**
     * bound becomes both maxIndex and lastBound; the flags make the first layout and refreshMax
     * run.
     */
    final void init(GridPainter owner, boolean rowMode, boolean fixed, int bound, boolean wrapText) {
        this.owner = owner;
        this.rowMode = rowMode;
        this.fixed = fixed;
        this.maxIndex = this.lastBound = bound;
        this.dirtyFront = true;
        this.needsMeasure = true;
        this.wrapText = wrapText;
    }

    /**
     * Only reflows when nothing is pending, so a target from requestSeek or setSpan survives.
     */
    public final void invalidateLine() {
        if (!this.isDirty()) {
            this.requestReflow(this.topIndex);
        }

    }

    public final boolean isFixed() {
        return this.fixed;
    }

    /**
     * Selects one pixel inside the cell edges; 0..lastBound selects 0..tailEnd - 1, and a range
     * only adjacent to the area collapses to a point two pixels outside it.
     */
    public final boolean selectRange(int from, int to, boolean scrollArea) {
        if (from == 0 && to == this.lastBound) {
            this.selStart = 0;
            this.selEnd = this.tailEnd - 1;
            return true;
        } else if (!this.fillScratch(this.scratch, from, to, scrollArea)) {
            return false;
        } else if (from > this.scratch.lastIndex || to < this.scratch.firstIndex) {
            if (to == this.scratch.firstIndex - 1) {
                this.selStart = this.selEnd = this.scratch.startPos - 2;
            } else {
                this.selStart = this.selEnd = this.scratch.endPos + 2;
            }

            return true;
        } else {
            int cell = this.scratch.firstRun;
            if (from < this.scratch.firstIndex) {
                this.selStart = this.scratch.startPos - 2;
            } else {
                while(from > this.cells[cell].index) {
                    ++cell;
                }

                this.selStart = this.cells[cell].start + 1;
            }

            if (to > this.scratch.lastIndex) {
                this.selEnd = this.scratch.endPos + (this.scratch.endPos >= this.wrapLimit ? 2 : -1);
            } else {
                while(to > this.cells[cell].index) {
                    ++cell;
                }

                // A hidden to steps back to the previous shown entry.
                if (to < this.cells[cell].index) {
                    --cell;
                }

                this.selEnd = this.cells[cell].end - 1;
            }

            return true;
        }
    }
}
