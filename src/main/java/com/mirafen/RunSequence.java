/*
 * Stores per-row attributes (size, flags, style mask, alignment) for rows 0 through count as a
 * doubly linked chain of CellFormatState runs. Each run covers the rows from index through row and
 * carries identical attributes. Writers split runs at the edges of the target span, update the
 * middle part and merge it with equal neighbours, so adjacent runs normally differ. Lookups go
 * through findRun, which walks from cursorRun; finds, removals and relinkRuns all move this shared
 * position, so requests close to the last one take few steps. Runs marked visible follow the
 * sequence defaults defaultSize and hidden, which relinkRuns reapplies.
 */
package com.mirafen;

import app.model.CellBase;

class RunSequence extends CellBase {

    /**
     * Highest row the chain covers; a span from 0 to count is treated as the whole sequence.
     */
    int count;

    // first run of the chain
    CellFormatState firstRun;

    // most recently accessed run
    CellFormatState cursorRun;

    // default size
    short defaultSize;

    // are the default runs hidden
    boolean hidden;
    short outlineLevel;

    /**
     * Returns false at the first run whose mask gives a workbook cell format that is not computed;
     * an empty chain yields true.
     */
    final boolean allStylesValid(Workbook workbook) {
        for (CellFormatState cellFormatState = firstRun; cellFormatState != null; cellFormatState = cellFormatState.next) {
            if (!workbook.getCellFormat(cellFormatState.mask).isComputed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a new sequence holding copies of this chain's runs, each adapted to range by
     * copyWithContext.
     */
    final RunSequence copy(CellRange range) throws CellException {
        RunSequence runSequence = new RunSequence();
        runSequence.copy(this, range);
        return runSequence;
    }

    final void copy(RunSequence source, CellRange range) throws CellException {
        // The chain is rebuilt from scratch: source runs are duplicated one by one with prev and
        // next linked as they go, then relinkRuns renumbers the copies and resets the cursor.
        clearRuns();
        count = source.count;
        defaultSize = source.defaultSize;
        outlineLevel = source.outlineLevel;
        CellFormatState last = null;

        for (CellFormatState sourceRun = source.firstRun; sourceRun != null; sourceRun = sourceRun.next) {
            CellFormatState copiedRun = sourceRun.copyWithContext(range);
            copiedRun.prev = last;

            if (last == null) {
                firstRun = copiedRun;
            } else {
                last.next = copiedRun;
            }

            last = copiedRun;
        }

        relinkRuns();
    }

    final void copyRuns(int toRow, int toCount, int fromRow, int fromCount, RunSequence source, CellRange range) throws CellException {
        // copying between overlapping spans of the same sequence works on a snapshot of the source
        if (source == this && (toRow <= fromRow && toRow + toCount - 1 >= fromRow || fromRow <= toRow && fromRow + fromCount - 1 >= toRow)) {
            RunSequence sourceSnapshot = new RunSequence();
            sourceSnapshot.init(count, defaultSize, outlineLevel, false);
            sourceSnapshot.copy(source, range);
            source = sourceSnapshot;
        }

        // the source span is repeated until the target span is filled
        while (toCount > 0) {
            int chunk = toCount;
            int chunkFromRow = fromRow;

            // A source longer than one row is copied in chunks of fromCount rows, each restarting
            // at chunkFromRow, so it repeats as a pattern. Example: toRow 10, toCount 6, fromRow
            // 0, fromCount 2 writes rows 0..1 into 10..11, 12..13 and 14..15. A one-row source is
            // spread over the whole target in one chunk.
            if (chunk > fromCount && fromCount > 1) {
                chunk = fromCount;
            }

            toCount -= chunk;
            int step;

            for (; chunk > 0; chunk -= step) {
                step = chunk;
                CellFormatState _run = findRun(toRow);

                // Each step ends at the end of the target run holding toRow and, for multi-row
                // sources, at the end of the source run, so a single work run describes it.
                if (_run.row - toRow + 1 < step) {
                    step = _run.row - toRow + 1;
                }

                CellFormatState _workRun = new CellFormatState(0, defaultSize, false);

                // Source rows past count have no run, so the target gets a run with defaultSize
                // instead.
                if (fromRow <= count) {
                    _workRun.copy(source.findRun(fromRow), range);

                    if (_workRun.row - fromRow + 1 < step && fromCount > 1) {
                        step = _workRun.row - fromRow + 1;
                    }
                }

                setRunRange(toRow, toRow + step - 1, _workRun);
                toRow += step;
                // A one-row source keeps fromRow fixed, so every step reads the same run.
                fromRow += fromCount > 1 ? step : 0;
            }

            fromRow = chunkFromRow;
        }
    }

    public final void clearRuns() {
        // findRun needs a non-null cursorRun, so the chain must be rebuilt before any lookup.
        firstRun = cursorRun = null;
    }

    private final void insertRunAfter(CellFormatState baseRun, int index, CellFormatState newRun) {
        // Splits baseRun after row index; for example, a base run covering 10..30 split at 19
        // becomes 10..19, and newRun covers 20..30.
        newRun.row = baseRun.row;
        newRun.index = index + 1;
        baseRun.row = index;
        newRun.next = baseRun.next;

        if (newRun.next != null) {
            newRun.next.prev = newRun;
        }

        baseRun.next = newRun;
        newRun.prev = baseRun;
    }

    private final void removeRun(CellFormatState run) {
        CellFormatState next = run.next;
        CellFormatState prev = run.prev;

        // The cursor moves to a surviving neighbour so that findRun can still start from it.
        if (run == cursorRun) {
            cursorRun = prev != null ? prev : next;
        }

        if (next != null) {
            next.prev = prev;

            // When the first run is removed, next becomes the head and must start at row 0.
            if (prev == null) {
                next.index = 0;
            }
        }

        if (prev != null) {
            // prev absorbs the removed run's rows, so no gap is left in the chain.
            prev.row = run.row;
            prev.next = next;

            // the merged neighbour may now equal the following run
            if (next != null && prev.compare(next) == 0) {
                removeRun(next);
            }
        } else {
            firstRun = next;
        }
    }

    final short getDefaultSize() {
        return defaultSize;
    }

    final void resetCursor() {
        cursorRun = firstRun;
    }

    final CellFormatState getFirstRun() {
        return firstRun;
    }

    final short getOutlineLevel() {
        return outlineLevel;
    }

    final CellFormatState findRun(int val) {
        // val must lie within rows 0..count. The walk goes back while val is before the cursor's
        // first row and forward while it is past its last row, stopping at the run that holds val.
        if (val < (cursorRun).index) {
            do {
                cursorRun = cursorRun.prev;
            } while (val < (cursorRun).index);
        } else if (val > (cursorRun).row) {
            do {
                cursorRun = cursorRun.next;
            } while (val > (cursorRun).row);
        }

        return cursorRun;
    }

    final boolean advanceCursor() {
        // Returns false at the last run and leaves the cursor there.
        if (cursorRun.next != null) {
            cursorRun = cursorRun.next;
            return true;
        } else {
            return false;
        }
    }

    final int getRunValue(int _cursorRow) {
        CellFormatState run = findRun(_cursorRow);
        // A run with wrap set reports 0 instead of its size.
        return !run.wrap ? run.size : 0;
    }

    final void setDefaultHidden(int size, boolean defaultHidden) {
        boolean wasHidden = hidden;
        short sizeOld = defaultSize;

        if (defaultHidden) {
            // Hiding the defaults forces defaultSize to 255; otherwise a negative size leaves
            // defaultSize unchanged.
            defaultSize = 255;
        } else if (size >= 0) {
            defaultSize = (short) size;
        }

        hidden = defaultHidden;

        // Default runs are refreshed only when hidden or defaultSize actually changed.
        if (wasHidden != hidden || sizeOld != defaultSize) {
            relinkRuns();
        }
    }

    final void init(int maxRows, int defaultSize, int defaultOutlineLevel, boolean defaultHidden) {
        count = maxRows;
        this.defaultSize = (short) defaultSize;
        outlineLevel = (short) defaultOutlineLevel;
        hidden = defaultHidden;
        // A single run covers the whole span, rows 0 to maxRows.
        firstRun = new CellFormatState(maxRows, defaultSize, defaultHidden);
        relinkRuns();
    }

    final void applyFunction(int _minRow, int maxRow, CellCalculator mapping) throws CellException {
        int maxRun;

        // Each pass handles the part of one run that lies in the span, passes its mask through
        // evaluateCell, writes it back with setRunRange and then jumps past the end of that run.
        for (int _row = _minRow; _row <= maxRow; _row = maxRun + 1) {
            CellFormatState _run = findRun(_row);
            maxRun = _run.row;

            if (maxRun > maxRow) {
                maxRun = maxRow;
            }

            CellFormatState _workRun = _run.copyWithContext(Workbook.sharedRange);
            _workRun.mask = mapping.evaluateCell(_workRun.mask);
            setRunRange(_row, maxRun, _workRun);
        }
    }

    final void setOutlineLevel(int level) {
        outlineLevel = (short) level;
    }

    final void insertSpan(int numRows, int fromRow, int toRow) throws CellException {
        // The third argument acts as a length: rows fromRow..len are copied to start at numRows,
        // clipped at count.
        int len = fromRow + toRow - 1;
        int maxFrom = numRows + toRow - 1;

        if (maxFrom > count) {
            maxFrom = count;
        }

        copyRuns(numRows, maxFrom - numRows + 1, fromRow, len - fromRow + 1, this, null);

        // reset the part of the source span that was not overwritten
        if (numRows < fromRow) {
            if (fromRow <= maxFrom) {
                fromRow = maxFrom + 1;
            }
        } else if (len >= numRows) {
            len = numRows - 1;
        }

        if (len > count) {
            len = count;
        }

        if (fromRow <= len) {
            setRunRange(fromRow, len, new CellFormatState(0, getDefaultSize(), hidden));
        }
    }

    final void setStyleIndexRange(int _minRow, int _maxRow, int mask) throws CellException {
        int maxRun;

        for (int _row = _minRow; _row <= _maxRow; _row = maxRun + 1) {
            CellFormatState _run = findRun(_row);
            maxRun = _run.row;

            if (maxRun > _maxRow) {
                maxRun = _maxRow;
            }

            // Pieces that already carry mask are skipped, so they are not split needlessly.
            if (_run.mask != mask) {
                CellFormatState _workRun = _run.copyWithContext(Workbook.sharedRange);
                _workRun.mask = mask;
                setRunRange(_row, maxRun, _workRun);
            }
        }
    }

    final void setCoveredRange(int minRow, int maxRow, boolean covered) throws CellException {
        int maxRun;

        for (int _row = minRow; _row <= maxRow; _row = maxRun + 1) {
            CellFormatState _run = findRun(_row);
            maxRun = _run.row;

            if (maxRun > maxRow) {
                maxRun = maxRow;
            }

            // A run is rewritten when its wrap flag changes, or when it is uncovered while its
            // size is 0. In the second case it gets defaultSize, takes locked from hidden and is
            // marked visible, so it becomes a default run again.
            if (_run.wrap != covered || !covered && _run.size == 0) {
                CellFormatState _workRun = _run.copyWithContext(Workbook.sharedRange);
                _workRun.wrap = covered;

                if (!covered && _workRun.size == 0) {
                    _workRun.size = defaultSize;
                    _workRun.locked = hidden;
                    _workRun.visible = true;
                }

                setRunRange(_row, maxRun, _workRun);
            }
        }
    }

    private final void setRunRange(int minRunRow, int maxRunRow, CellFormatState _runCellFmtState) {
        // Only the attribute values of the given state are used, not its row bounds.
        setRunAttributes(minRunRow, maxRunRow, _runCellFmtState.visible, _runCellFmtState.locked, _runCellFmtState.size, _runCellFmtState.mask, _runCellFmtState.align, _runCellFmtState.hidden, _runCellFmtState.wrap);
    }

    final void setRunAttributes(int minRunRow, int maxRunRow, boolean isVisible, boolean isLocked, int iValue, int mask, int halign, boolean hidden, boolean wrap) {
        // Setting the whole span 0..count makes the result a default run, and setDefaultHidden
        // turns the values into the new defaults.
        if (minRunRow == 0 && maxRunRow == count) {
            isVisible = true;
        }

        if (isVisible) {
            setDefaultHidden(iValue, isLocked);
        }

        int row1;

        for (; minRunRow <= maxRunRow; minRunRow = row1 + 1) {
            CellFormatState run = findRun(minRunRow);
            row1 = run.row;

            if (row1 > maxRunRow) {
                row1 = maxRunRow;
            }

            // Only runs whose attributes differ are touched; a negative iValue never counts as a
            // size change.
            if (run.locked != isLocked || iValue >= 0 && run.size != iValue || run.mask != mask || run.visible != isVisible || run.align != halign || run.hidden != hidden || run.wrap != wrap) {
                CellFormatState headRun = null;
                CellFormatState tailRun = null;

                // split off the parts of the run outside the requested range
                if (run.index < minRunRow) {
                    headRun = new CellFormatState(run);
                }

                if (run.row > row1) {
                    tailRun = new CellFormatState(run);
                }

                if (headRun != null) {
                    insertRunAfter(run, minRunRow - 1, headRun);
                    // insertRunAfter leaves the old run as the untouched head and gives headRun
                    // the rest, so work continues on headRun.
                    run = headRun;
                }

                if (tailRun != null) {
                    insertRunAfter(run, row1, tailRun);
                }

                run.setSizeAndFlags(iValue, isVisible, isLocked);
                run.mask = mask;
                run.align = (byte) halign;
                run.hidden = hidden;
                run.wrap = wrap;

                // merge with equal neighbours
                if (run.prev != null && run.prev.compare(run) == 0) {
                    run = run.prev;
                    // removeRun makes prev absorb this run's rows, and it may then merge with the
                    // following run as well.
                    removeRun((run).next);
                }

                if (run.next != null && run.next.compare(run) == 0) {
                    removeRun((run).next);
                }
            }
        }
    }

    final void setRangeSize(int minRunRow, int maxRunRow, int iValue, boolean isVisible, boolean isLocked) throws CellException {
        // As in setRunAttributes, the whole span becomes a default run and updates the defaults.
        if (minRunRow == 0 && maxRunRow == count) {
            isVisible = true;
        }

        if (isVisible) {
            setDefaultHidden(iValue, isLocked);
        }

        int maxRun;

        for (int _row = minRunRow; _row <= maxRunRow; _row = maxRun + 1) {
            CellFormatState _run = findRun(_row);
            maxRun = _run.row;

            if (maxRun > maxRunRow) {
                maxRun = maxRunRow;
            }

            // Each piece keeps its other attributes, and only size and flags change through
            // setSizeAndFlags.
            CellFormatState _workRun = _run.copyWithContext(Workbook.sharedRange);
            _workRun.setSizeAndFlags(iValue, isVisible, isLocked);
            setRunRange(_row, maxRun, _workRun);
        }
    }

    // renumbers the run start indexes and reapplies the defaults to default runs
    final void relinkRuns() {
        int runIndex = 0;
        CellFormatState _run = firstRun;
        cursorRun = firstRun;

        // The loop reads firstRun before any test, so the chain must hold at least one run.
        do {
            _run.index = runIndex;

            // Visible runs take locked from hidden through the assignment inside the condition,
            // and their size is reset to defaultSize only when hidden is false.
            if (_run.visible && !(_run.locked = hidden)) {
                _run.size = (short) defaultSize;
            }

            // Each run starts one row after the previous run ends; for example, ends 9, 20 and 99
            // give starts 0, 10 and 21.
            runIndex = _run.row + 1;
            _run = _run.next;
        }
        while (_run != null);
    }
}
