package com.mirafen;

import app.model.TextBuffer;

/**
 * The RangeSearcher class finds cells in a cell range or set of ranges containing
 * a specific value.
 */

public class RangeSearcher extends app.draw.Region {
    Workbook workbook;
    Sheet cell;
    GraphicObject cellRecord;
    CellPainter expression;
    boolean isShared;
    int areaIndex;
    int segmentIndex;
    int segmentStart;
    int row;
    int col;
    int searchFlags;
    int maxRow;
    int maxCol;
    CellRange2 cellBounds;
    int startSegment;
    int startRow;
    int startCol;
    Sheet[] segments;
    long matchCount;
    long replaceCount;
    int matchIndex;
    int[] matchOffset;
    TextBuffer matchBuffer;
    TextBuffer findText;
    TextBuffer replaceText;
    app.draw.Rect searchArea;

    /**
     * Constructor for RangeSearcher class.
     * @param book Workbook
     * @param firstSheet starting sheet index
     * @param row1 starting row
     * @param col1 starting column
     * @param lastSheet ending sheet index
     * @param row2 ending row
     * @param col2 ending column
     */
    public RangeSearcher(Workbook book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2) {
        this.cellBounds = new CellRange2();
        this.matchOffset = new int[1];
        this.matchBuffer = new TextBuffer();
        this.findText = new TextBuffer();
        this.replaceText = new TextBuffer();
        this.searchArea = new app.draw.Rect();
        this.workbook = book;
        this.segments = new Sheet[lastSheet - firstSheet + 1];
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i] = book.getSheet(firstSheet + i);
        }
        this.startSegment = firstSheet;
        this.row = row1;
        this.startRow = row1;
        this.col = col1;
        this.startCol = col1;
        this.add(col1, row1, col2 + 1, row2 + 1);
        this.compareTo(this.searchArea);
        this.selectSegment(0);
    }

    /**
     * Constructor for RangeSearcher class.
     * @param validation DataValidation
     */
    public RangeSearcher(final DataValidation validation) {
        this.cellBounds = new CellRange2();
        this.matchOffset = new int[1];
        this.matchBuffer = new TextBuffer();
        this.findText = new TextBuffer();
        this.replaceText = new TextBuffer();
        this.searchArea = new app.draw.Rect();
        this.cell = validation.owner.owner;
        this.workbook = this.cell.book;
        this.segments = new Sheet[1];
        this.segments[0] = this.cell;
        this.startSegment = this.cell.getSheetIndex();
        this.row = validation.activeCell.getRow();
        this.startRow = this.row;
        this.col = validation.activeCell.getCol();
        this.startCol = this.col;
        int n = validation.size();
        this.selectSegment(0);
        if (n == 0 || (n == 1 && validation.get(0).isSingleCell())) {
            this.add(0, 0, 32768, 1073741824);
        }
        else {
            for (int i = 0; i < n; ++i) {
                final CellRange2 rect = validation.get(i);
                this.add(rect.col1, rect.row1, rect.col2 + 1, rect.row2 + 1);
            }
        }
        while (!this.getRect(this.areaIndex).contains(this.col, this.row)) {
            ++this.areaIndex;
        }
        this.compareTo(this.searchArea);
    }

    private final boolean matchesAt(final int n) {
        if (this.findText.length() == 0) {
            if (this.matchBuffer.length() == 0) {
                this.matchOffset[0] = 0;
                this.matchIndex = 0;
                return true;
            }
        }
        else {
            this.matchIndex = this.matchBuffer.matchFrom(n, this.findText, 0, (this.searchFlags & 0x1) == 0x0, this.matchOffset);
            if (this.matchIndex >= 0 && ((this.searchFlags & 0x2) == 0x0 || (this.matchIndex == 0 && this.matchOffset[0] == this.matchBuffer.length()))) {
                return true;
            }
        }
        return false;
    }

    private final RangeSearcher findNext() {
        while (!this.matchesAt(0)) {
            if (!this.moveNext()) {
                return null;
            }
        }
        ++this.matchCount;
        return this;
    }

    /**
     * Find the next instance of a cell containing the specified search text in the
     * range used by this Searcher.
     * @param text The text to find.
     * @param flags One or more flags indicating how the search will be performed.
     * @param resetPos Specify true to begin the search from the upper left corner of the
     *     range region. If you are iterating over a set of cells, set this to false
     *     once the cursor has moved to an instance of a cell matching the search criteria.
     * @return An instance of this RangeSearcher, or null if a cell matching the specified
     *     criteria could not be found.
     */
    public final RangeSearcher find(final String text, final int flags, final boolean resetPos) {
        this.findText.setText(text);
        this.searchFlags = flags;
        if (resetPos) {
            this.areaIndex = 0;
            app.draw.Rect prect = this.getRect(this.areaIndex);
            if ((flags & 0x4) != 0x0) {
                while (prect.left > this.searchArea.left) {
                    ++this.areaIndex;
                    prect = this.getRect(this.areaIndex);
                }
            }
            this.startRow = (this.row = prect.top);
            this.startCol = (this.col = prect.left);
            this.selectSegment(0);
            this.startSegment = this.segmentStart;
        }
        if ((!resetPos || !this.loadCurrentCell()) && !this.moveNext()) {
            return null;
        }
        return this.findNext();
    }

    /**
     * Return the column index of the current cell.
     * @return The column index of the cell.
     */
    public final int getColumn() {
        return this.col;
    }

    /**
     * Return the row index of the current cell.
     * @return The row index of the cell.
     */
    public final int getRow() {
        return this.row;
    }

    private final boolean loadCurrentCell() {
        this.cellRecord = this.cell.getCell(this.row, this.col);
        this.expression = null;
        this.isShared = false;
        if (this.cellRecord != null && this.cellRecord.type != 0) {
            if ((this.cellRecord.flags & 0x1000) != 0x0 && (this.searchFlags & 0x8) == 0x0) {
                this.cellRecord.readFrom(this.matchBuffer, this.workbook.context);
            }
            else {
                this.expression = this.cellRecord.getExpression();
                if (this.expression != null && (this.isShared = this.expression.isHidden()) && (this.row != this.expression.getRight() || this.col != this.expression.getLeft())) {
                    return false;
                }
                this.cell.formatCellTo(this.row, this.col, false, this.matchBuffer);
            }
            return true;
        }
        return false;
    }

    private final boolean moveNext() {
        final int size = this.getSize();
        if ((this.searchFlags & 0x4) == 0x0) {
            // advance row by row
            while (true) {
                final app.draw.Rect prect = this.getRect(this.areaIndex);
                ++this.col;
                if (this.col >= prect.right || this.col > this.maxCol) {
                    this.col = prect.left;
                    ++this.row;
                    if (this.row >= prect.bottom || this.row > this.maxRow) {
                        ++this.areaIndex;
                        if (this.areaIndex == size) {
                            this.areaIndex = 0;
                            ++this.segmentIndex;
                            if (this.segmentIndex == this.segments.length) {
                                this.segmentIndex = 0;
                            }
                            this.selectSegment(this.segmentIndex);
                        }
                        final app.draw.Rect prect2 = this.getRect(this.areaIndex);
                        this.row = prect2.top;
                        this.col = prect2.left;
                    }
                }
                if (this.segmentStart == this.startSegment && this.row == this.startRow && this.col == this.startCol) {
                    return false;
                }
                if (this.loadCurrentCell()) {
                    return true;
                }
            }
        }
        else {
            // advance column by column
            while (true) {
                final app.draw.Rect prect = this.getRect(this.areaIndex);
                scan: {
                    ++this.row;
                    if (this.row >= prect.bottom || this.row > this.maxRow) {
                        while (++this.areaIndex < size) {
                            final app.draw.Rect prect3 = this.getRect(this.areaIndex);
                            this.row = prect3.top;
                            if (this.row > this.maxRow || (prect3.left <= this.col && prect3.right > this.col)) {
                                break scan;
                            }
                        }
                        this.row = this.maxRow + 1;
                    }
                }
                if (this.row > this.maxRow) {
                    this.row = this.searchArea.top;
                    this.areaIndex = 0;
                    ++this.col;
                    if (this.col == this.searchArea.right || this.col > this.maxCol) {
                        this.col = this.searchArea.left;
                        ++this.segmentIndex;
                        if (this.segmentIndex == this.segments.length) {
                            this.segmentIndex = 0;
                        }
                        this.selectSegment(this.segmentIndex);
                    }
                }
                if (this.segmentStart == this.startSegment && this.row == this.startRow && this.col == this.startCol) {
                    return false;
                }
                if (this.loadCurrentCell()) {
                    return true;
                }
            }
        }
    }

    /**
     * Replace the matching text in the current cell with the replacement text
     * and write the result back to the cell.
     */
    public final void replaceCurrent() throws CellException {
        do {
            this.matchBuffer.insertChars(this.replaceText.chars, 0, this.replaceText.length, this.matchIndex, this.matchOffset[0]);
        } while (this.findText.length() > 0 && this.matchesAt(this.matchIndex + this.replaceText.length()));
        if (this.isShared) {
            this.cell.enterFormulaRange(null, this.expression.getRight(), this.expression.getLeft(), this.expression.getBottom(), this.expression.getTop(), this.matchBuffer);
        }
        else {
            this.cell.enterValue(null, this.row, this.col, this.matchBuffer);
        }
        ++this.replaceCount;
    }

    /**
     * Replace the search text in the current cell or, if flag 0x10 is set, in
     * each matching cell of the range used by this Searcher.
     * @param search The text to find.
     * @param replace The text to add in place of the matching search text.
     * @param flags One or more flags indicating how the search will be performed.
     * @return true if any text was replaced.
     */
    public final boolean replace(final String search, final String replace, int flags) throws CellException {
        this.findText.setText(search);
        this.replaceText.setText(replace);
        if ((flags & 0x10) != 0x0) {
            flags &= 0xFFFFFFFB;
        }
        this.searchFlags = (flags | 0x8);
        final boolean match = this.loadCurrentCell() && this.matchesAt(0);
        if ((flags & 0x10) != 0x0) {
            if (this.find(search, this.searchFlags, true) == null) {
                return false;
            }
            if (match) {
                --this.matchCount;
            }
            do {
                this.replaceCurrent();
            } while (this.moveNext() && this.findNext() != null);
            return true;
        }
        else {
            if (match) {
                this.replaceCurrent();
                return true;
            }
            return false;
        }
    }

    private final void selectSegment(final int segmentIndex) {
        this.cell = this.segments[this.segmentIndex = segmentIndex];
        this.segmentStart = this.cell.getSheetIndex();
        this.cell.computeUsedBounds(this.cellBounds);
        if ((this.maxRow = this.cellBounds.row2) < this.startRow) {
            this.maxRow = this.startRow;
        }
        if ((this.maxCol = this.cellBounds.col2) < this.startCol) {
            this.maxCol = this.startCol;
        }
    }
}
