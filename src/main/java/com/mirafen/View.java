/*
 * A GUI component that exposes one spreadsheet view as a bean: property getters and setters, cell
 * reads and writes, selection, print settings, drawing objects, file and URL input and output, and
 * listener registration. Most public methods wrap their work between getLock and releaseLock,
 * which begin and end an update on the SheetView. Because these methods call one another freely,
 * the begin and end pairs nest. Reads go to the SheetView's current sheet, selection, render state
 * and workbook. Edits to the current sheet mostly pass through the CellEditHandler's formatter,
 * while the sheet-index overloads check the index with getSheetChecked and write to that Sheet
 * directly. initView builds the SheetView, the edit handler and a ViewEventDispatcher wired to
 * both and to the workbook, and destroy unhooks them; writeObject and readObject store either the
 * workbook data or a file name behind a short tag and rebuild all transient state when reading.
 */
package com.mirafen;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.EventListener;
import java.util.Vector;
import sheet.format.FormatDefaults;

/**
*  MIRAFEN ViewBean.
*/
public class View extends SheetPanel implements SpreadsheetConstants, KeyListener, Serializable
{

    /**
     * Kept at 1. The layout of the serialized data itself is set by writeObject and readObject,
     * which must stay in step with each other because every working field below is transient and
     * is rebuilt from that data.
     */
    public static final long serialVersionUID = 1L;

	/**
	 * Result codes compared against messageBox's return value; clearCells goes ahead only when the
	 * answer equals YES. OK, CANCEL, YES and NO are the distinct single bits 1, 2, 4 and 8, so no
	 * two results share a value.
	 */
	static public final short CANCEL = 2;
    static public final short NO     = 8;
    static public final short OK     = 1;
    static public final short YES    = 4;

    /**
     * The model-side view behind this component. getLock and releaseLock go through it, so nearly
     * every method dereferences it. It is null until initView runs, and that includes a freshly
     * deserialized object until readObject calls initView.
     */
    transient SheetView sheetView;
    /**
     * Edit handler created in initView for sheetView. Operations that change the current sheet as
     * an edit (values, insert, delete, formats, clipboard, hidden rows and columns) go through its
     * getFormatter(), unlike the sheet-index overloads, which write to a Sheet directly.
     */
    transient CellEditHandler ssController;

    /**
     * Name that writeObject stores in place of the workbook data when it is non-empty, and that
     * attachToOpenView matches against other views. setFileName loads from it, and readObject
     * restores it for stream format 1.
     */
    transient String fileName;

    /**
     * Scratch buffer shared by formatRCNr, getText, the setEntry overloads, setPrintArea and
     * setPrintTitles. Each of these resets or overwrites it, so a caller must turn its contents
     * into a String before calling another of them.
     */
    transient app.model.TextBuffer textBuffer;

    transient CellRange2 scratchRange;

    /**
     * Listener lists start as null, and appendListener creates each one on the first add;
     * removeListener tolerates null. Because they are transient, no listener survives
     * serialization, so listeners must be registered again on a deserialized View.
     */
    transient Vector startEditListeners;
    transient Vector endEditListeners;
    transient Vector cancelEditListeners;
    transient Vector validationFailedListeners;
    transient Vector selectionChangedListeners;
    transient Vector startRecalcListeners;
    transient Vector endRecalcListeners;
    transient Vector viewChangedListeners;
    transient Vector modifiedListeners;
    transient Vector objectListeners;
    transient Vector updateListeners;

    /**
     * Created in initView and registered three times: as sheetView's listener, as ssController's
     * listener and as a drawing host of the workbook. destroy removes it from all three places, so
     * this same instance must be kept between the two calls.
     */
    transient ViewEventDispatcher dispatcher;

    public boolean isCellMerge(int x, int y) {
        return this.sheetView.isMergedAt(x, y);
    }

    public boolean isCellMerge() {
        return this.sheetView.hasCellContent();
    }

    /**
     * Runs sheetView.clearAllCells between a lock pair, so the finally block releases the lock
     * even if the clear throws.
     */
    public void mergeCell() {
        this.getLock();
        try {
            this.sheetView.clearAllCells();
        } finally {
            this.releaseLock();
        }
    }

    public void unMergeCell() {
        this.sheetView.clearCellRange();
    }

    /**
     * Starts from a fresh Workbook through the two-argument constructor. It then switches off the
     * printable flag in the workbook's cell flags and hides the edit bar. These two settings apply
     * only to views built with no arguments.
     */
    public View() {
        this(null, null);
        this.getLock();
        try {
            this.sheetView.getWorkbook().getCellFlags().setPrintable(false);
            this.setShowEditBar(false);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * A null book makes initView create a new Workbook with dateCtx. Any other book is used as
     * given, and initView resets its state and defaults unless the book is in the middle of a
     * recalculation.
     */
    public View(Workbook book, app.model.DateContext dateCtx) {
        this.initView(book, dateCtx, false);
    }

    /**
     * Builds a second view over copyView's workbook instead of creating a new one, and clone
     * relies on this. A null copyView gives a view over a fresh Workbook. The date context is
     * passed as null; it only matters when a new Workbook has to be created.
     */
    public View(View copyView) {
        this(copyView == null ? null : copyView.getBook(), null);
    }

    /**
     * Every add*Listener method appends through appendListener and stores the returned vector back
     * in its field, because the list may only come into existence on that call. Adding the same
     * listener twice registers it twice.
     */
    public void addCancelEditListener(final CancelEditListener listener) {
        this.getLock();
        try {
            this.cancelEditListeners = this.appendListener(this.cancelEditListeners,
                    listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The column must lie in 0..32767 and is checked before the lock is taken; the index is then
     * passed to the current sheet's refreshColumn.
     */
    public void addColPageBreak(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            this.sheetView.getSheet().refreshColumn(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public void addEndEditListener(final EndEditListener listener) {
        this.getLock();
        try {
            this.endEditListeners = this.appendListener(this.endEditListeners,
                    listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addEndRecalcListener(final EndRecalcListener listener) {
        this.getLock();
        try {
            this.endRecalcListeners = this.appendListener(
                    this.endRecalcListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns dest, or a new Vector with capacity 1 when dest is null. Callers must assign the
     * result back to their field, or the first listener added to an empty list would be lost. No
     * duplicate check is made.
     */
    private final Vector appendListener(Vector dest, final EventListener listener) {
        this.getLock();
        try {
            if (dest == null) {
                dest = new Vector(1);
            }
            dest.addElement(listener);
            return dest;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * flushModifiedEvents (sheetView.markDirty2) runs before the list changes, and
     * removeModifiedListener does the same. Pending modified state is therefore pushed out before
     * the set of modified listeners is altered in either direction.
     */
    public void addModifiedListener(final ModifiedListener listener) {
        this.getLock();
        try {
            this.flushModifiedEvents();
            this.modifiedListeners = this.appendListener(
                    this.modifiedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Object types 8 and 9 are refused with code 37 because addPicture creates type 8 and
     * addPolygon creates type 9, and each of them sets the image or the points that the object
     * needs. Any type that GRObject.isValidObjectType rejects also gets code 37. The corner
     * coordinates are passed to the sheet unchecked.
     */
    public GRObject addObject(final short objType, final double x1,
            final double y1, final double x2, final double y2)
            throws CellException {
        this.getLock();
        try {
            if (!GRObject.isValidObjectType(objType) || objType == 9
                    || objType == 8) {
                throw new CellException((short) 37);
            }
            return this.sheetView.getSheet().addObject(objType, x1, y1,
                    x2, y2);
        } finally {
            this.releaseLock();
        }
    }

    public void addObjectListener(final ObjectListener listener) {
        this.getLock();
        try {
            this.objectListeners = this.appendListener(this.objectListeners,
                    listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection. A break is added only for a non-zero active row or column. With the
     * active cell at (5, 0), a row break goes in at 5 and no column break is added; with the
     * active cell at (0, 0), nothing is added. The nested calls check the index and take the lock
     * again.
     */
    public void addPageBreak() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            if (this.getActiveRow() > 0) {
                this.addRowPageBreak(this.getActiveRow());
            }
            if (this.getActiveCol() > 0) {
                this.addColPageBreak(this.getActiveCol());
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The three addPicture overloads differ only in how the image reaches the new type 8 object:
     * the URL overload stores the URL's string form, the next stores a file name, and the last
     * stores raw bytes.
     */
    public GRObject addPicture(final double x1, final double y1,
            final double x2, final double y2, final java.net.URL imageURL)
            throws CellException {
        this.getLock();
        try {
            final GRObject objBean = this.sheetView.getSheet().addObject(
                    (short) 8, x1, y1, x2, y2);
            objBean.setImageURL(imageURL.toString());
            return objBean;
        } finally {
            this.releaseLock();
        }
    }

    public GRObject addPicture(final double x1, final double y1,
            final double x2, final double y2, final String imageFileName)
            throws CellException {
        this.getLock();
        try {
            final GRObject objBean = this.sheetView.getSheet().addObject(
                    (short) 8, x1, y1, x2, y2);
            objBean.setImageFileName(imageFileName);
            return objBean;
        } finally {
            this.releaseLock();
        }
    }

    public GRObject addPicture(final double x1, final double y1,
            final double x2, final double y2, final byte[] imageBytes)
            throws CellException {
        this.getLock();
        try {
            final GRObject objBean = this.sheetView.getSheet().addObject(
                    (short) 8, x1, y1, x2, y2);
            objBean.setImage(imageBytes);
            return objBean;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Creates a type 9 object spanning the given box and then hands it the points. If setPoints
     * throws, the object is taken off the sheet again before the exception leaves, so a rejected
     * polygon never stays on the sheet.
     */
    public GRObject addPolygon(final double x1, final double y1,
            final double x2, final double y2, final java.awt.Point[] points,
            final boolean fClosed) throws CellException {
        this.getLock();
        try {
            final GRObject objBean = this.sheetView.getSheet().addObject(
                    (short) 9, x1, y1, x2, y2);
            // cleanup becomes false only once setPoints has returned. Any exception from
            // setPoints, checked or unchecked, leaves the flag set when the finally block runs.
            boolean cleanup = true;
            try {
                objBean.setPoints(points, fClosed);
                cleanup = false;
            } finally {
                // drop the half-built polygon if the points were rejected
                if (cleanup) {
                    this.sheetView.getSheet().removeObject(objBean);
                }
            }
            return objBean;
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Row indices run from 0 to 1073741823 (2^30 - 1) and are checked before the lock is taken;
     * the index is then passed to the current sheet's refreshRow.
     */
    public void addRowPageBreak(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            this.sheetView.getSheet().refreshRow(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Adds a range to the existing selection instead of replacing it. The corners must be ordered
     * (start not after end) and within the sheet limits, or code 7 is thrown before the lock is
     * taken.
     */
    public void addSelection(final int rowIdx1, final int colIdx1,
            final int rowIdx2, final int colIdx2) throws CellException {
        this.checkRangeBounds(rowIdx1, colIdx1, rowIdx2, colIdx2);
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().addBounds(rowIdx1, colIdx1,
                    rowIdx2, colIdx2);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Adds a drawing object to the selection ranges' object list, leaving the cell ranges as they
     * are.
     */
    public void addSelection(final GRObject objBean) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().addObject(objBean);
        } finally {
            this.releaseLock();
        }
    }

    public void addSelectionChangedListener(
            final SelectionChangedListener listener) {
        this.getLock();
        try {
            this.selectionChangedListeners = this.appendListener(
                    this.selectionChangedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addStartEditListener(final StartEditListener listener) {
        this.getLock();
        try {
            this.startEditListeners = this.appendListener(this.startEditListeners,
                    listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addStartRecalcListener(final StartRecalcListener listener) {
        this.getLock();
        try {
            this.startRecalcListeners = this.appendListener(
                    this.startRecalcListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addUpdateListener(final UpdateListener listener) {
        this.getLock();
        try {
            this.updateListeners = this.appendListener(this.updateListeners,
                    listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addValidationFailedListener(
            final ValidationFailedListener listener) {
        this.getLock();
        try {
            this.validationFailedListeners = this.appendListener(
                    this.validationFailedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void addViewChangedListener(final ViewChangedListener listener) {
        this.getLock();
        try {
            this.viewChangedListeners = this.appendListener(
                    this.viewChangedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * saveViewState runs while the old workbook is still attached, and setWorkbook then switches
     * this view over. Any other view on the old workbook keeps using it.
     */
    public void attach(final Workbook book) {
        this.getLock();
        try {
            final SheetView sheetView = this.getSSView();
            sheetView.saveViewState();
            sheetView.setWorkbook(book);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same sequence as attach(Workbook), using jxView's workbook. Afterwards both views work on
     * one workbook object, which is what attachToOpenView relies on.
     */
    public void attach(final View jxView) {
        this.getLock();
        try {
            final SheetView sheetView = this.getSSView();
            sheetView.saveViewState();
            sheetView.setWorkbook(jxView.getBook());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Despite sharing the name attach, this overload does not switch workbooks; it selects the
     * cell or range that the name resolves to through selectCellByName.
     */
    public void attach(final String name) throws CellException {
        this.getLock();
        try {
            this.sheetView.selectCellByName(name);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Scans the workbooks in book.host, skipping this view's own workbook. For each drawing host
     * of those workbooks that is a View whose fileName equals name exactly (case-sensitive), it
     * attaches to that view's workbook and returns true. The first match wins. A false result
     * means the caller must load the file itself, as setFileName and readObject do.
     */
    private final boolean attachToOpenView(final String name)
            throws CellException {
        final Workbook book = this.getBook();
        for (int i = 0; i < book.host.count; i++) {
            final Workbook other = book.host.getObject(i);
            if (other != book) {
                for (int j = 0; j < other.getHostCount(); j++) {
                    final DrawingHost host = other.getDrawingHost(j);
                    if (host instanceof View) {
                        final View jxView = (View) host;
                        if (jxView.fileName != null
                                && jxView.fileName.equals(name)) {
                            this.attach(jxView);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cancels any cell edit in progress through the edit handler, while holding the lock.
     */
    public void cancelEdit() {
        this.getLock();
        try {
            this.ssController.cancel();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Delegates to the sheet's calcRowHeight. getColWidthTwips calls this method to convert a
     * width when the workbook's protected flag is clear.
     */
    public int charWidthToTwips(final int charCount) throws CellException {
        this.getLock();
        try {
            return this.sheetView.getSheet().calcRowHeight(charCount);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Throws code 35 when no range is selected. The methods that read or move the active cell call
     * it before using getActiveRow and getActiveCol.
     */
    private final void requireSelection() throws CellException {
        if (this.sheetView.getSelectionRanges().size() == 0) {
            throw new CellException((short) 35);
        }
    }

    /**
     * Performs the same empty check as requireSelection. Its callers then read range 0 of the
     * selection.
     */
    private final void requireSingleSelection() throws CellException {
        if (this.sheetView.getSelectionRanges().size() == 0) {
            throw new CellException((short) 35);
        }
    }

    /**
     * Valid indices run from 0 to getAutoFillItemsCount() - 1, so with no items every index fails
     * with code 2. setAutoFillItems performs its own check, which also allows the count itself.
     */
    private final void checkAutoFillIndex(final int index) throws CellException {
        if (index < 0 || index >= this.getAutoFillItemsCount()) {
            throw new CellException((short) 2);
        }
    }

    /**
     * Column indices run from 0 to 32767 (2^15 - 1); anything else throws code 7.
     */
    private final void checkColumn(final int colIdx) throws CellException {
        if (colIdx < 0 || colIdx > 32767) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Also rejects a reversed pair: (5, 3) throws code 7 even though both ends are valid columns.
     */
    private final void checkColumnRange(final int startCol, final int endCol)
            throws CellException {
        if (startCol < 0 || endCol > 32767 || startCol > endCol) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Accepts exactly the eight unit kinds 3, 4, 5, 6, 11, 12, 13 and 14 and throws code 2 for any
     * other. The whole-book write and writeURL overloads call it before choosing how to save.
     */
    private final void checkUnitKind(final short kind) throws CellException {
        if (!(kind == 5 || kind == 12
                || kind == 13 || kind == 4
                || kind == 11 || kind == 3
                || kind == 6 || kind == 14)) {
            throw new CellException((short) 2);
        }
    }

    /**
     * Accepts 0, 1 or 2. The setters for scroll bars, selections and tabs all validate their mode
     * through this check.
     */
    private final void checkScrollMode(final short scrollMode)
            throws CellException {
        if (scrollMode < 0 || scrollMode > 2) {
            throw new CellException((short) 2);
        }
    }

    /**
     * Passes false to recalcIfChanged, whereas the formatted-text reads in this class pass true
     * before reading.
     */
    public void checkRecalc() {
        this.getLock();
        try {
            this.sheetView.getWorkbook().recalcIfChanged(false);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Rows run from 0 to 1073741823, which is 2^30 - 1; an index outside that range throws code 7.
     */
    private final void checkRow(final int rowIdx) throws CellException {
        if (rowIdx < 0 || rowIdx > 1073741823) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Combines the row and column limits in one test: (-1, 0) and (0, 32768) both throw code 7.
     */
    private final void checkRowCol(final int rowIdx, final int colIdx)
            throws CellException {
        if (rowIdx < 0 || rowIdx > 1073741823 || colIdx < 0 || colIdx > 32767) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Like checkColumnRange, it rejects a reversed pair as well as out-of-range ends.
     */
    private final void checkRowRange(final int startRow, final int endRow)
            throws CellException {
        if (startRow < 0 || endRow > 1073741823 || startRow > endRow) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Both corners must be within the sheet limits and the start must not pass the end. For
     * example, rows 3..1 or an end column of 32768 throw code 7. The check reads no view state, so
     * callers may run it before or inside the lock.
     */
    private final void checkRangeBounds(final int startRow, final int startCol,
            final int endRow, final int endCol) throws CellException {
        if (startRow < 0 || endRow > 1073741823 || startCol < 0 || endCol > 32767
                || startRow > endRow || startCol > endCol) {
            throw new CellException((short) 7);
        }
    }

    /**
     * Returns the workbook's sheet at sheetIdx after checking 0 <= sheetIdx < getSheetCount(); a
     * bad index throws code 2. The sheet does not become current, so writes made through it bypass
     * ssController.
     */
    private final Sheet getSheetChecked(final int sheetIdx)
            throws CellException {
        if (sheetIdx < 0 || sheetIdx >= this.sheetView.getWorkbook().getSheetCount()) {
            throw new CellException((short) 2);
        }
        return this.sheetView.getWorkbook().getSheet(sheetIdx);
    }

    /**
     * Applies the same sheet check and then the row and column limits, giving code 2 for a bad
     * sheet and code 7 for a bad cell. The sheet is checked first, so a call that is wrong on both
     * counts reports code 2.
     */
    private final Sheet getSheetChecked(final int sheetIdx, final int rowIdx,
            final int colIdx) throws CellException {
        if (sheetIdx < 0 || sheetIdx >= this.sheetView.getWorkbook().getSheetCount()) {
            throw new CellException((short) 2);
        }
        if (rowIdx < 0 || rowIdx > 1073741823 || colIdx < 0 || colIdx > 32767) {
            throw new CellException((short) 7);
        }
        return this.sheetView.getWorkbook().getSheet(sheetIdx);
    }

    /**
     * The span must be ordered and lie within the workbook. With three sheets, spans (0, 2) and
     * (1, 1) pass, while (2, 1) and (0, 3) throw code 2.
     */
    private final void checkSheetSpan(final int startSheet, final int endSheet)
            throws CellException {
        if (startSheet < 0 || endSheet >= this.sheetView.getWorkbook().getSheetCount()
                || startSheet > endSheet) {
            throw new CellException((short) 2);
        }
    }

    /**
     * Accepts 1 through 4. deleteRange, insertRange, editDelete and editInsert use it to validate
     * their shift direction.
     */
    private final void checkRefStyle(final short refStyle) throws CellException {
        if (refStyle < 1 || refStyle > 4) {
            throw new CellException((short) 2);
        }
    }

    /**
     * Calls getSheetComponent on the text control and discards the result.
     */
    public void childIsActive() {
        this.getLock();
        try {
            this.getTextControl().getSheetComponent();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The bounds are checked before the lock and clearMode (1..3) inside it. Either failure throws
     * before the formatter changes anything.
     */
    public void clearRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final short clearMode)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            if (clearMode < 1 || clearMode > 3) {
                throw new CellException((short) 2);
            }
            this.ssController.getFormatter().setCellFormat(startRow, startCol, endRow,
                    endCol, false, (short) 6, clearMode, true);
        } finally {
            this.releaseLock();
        }
    }

    @Override
	public Object clone() {
        return new View(this);
    }

    /**
     * Packs the colour into 0xRRGGBB and drops alpha. For example, Color(255, 128, 0) gives 255 <<
     * 16 | 128 << 8 | 0 = 16744448.
     */
    static public int color2RGB(final java.awt.Color color) {
        return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
    }

    /**
     * Copies from srcView's SheetView into this one. Only this view's lock is taken; srcView is
     * read without its own lock.
     */
    public void copyAll(final View srcView) throws CellException {
        this.getLock();
        try {
            this.sheetView.copyFrom(srcView.sheetView);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Copies in this order: the workbook, then this view's layout info into destBook's cell flags,
     * then this view's render state into the edit state of the sheet at this view's current index.
     * That sheet is looked up in destBook after the workbook copy.
     */
    public void copyAllToBook(final Workbook destBook) throws CellException {
        this.getLock();
        try {
            destBook.copy(this.sheetView.getWorkbook());
            destBook.getCellFlags().copy(this.getAddress());
            destBook.getSheet(this.getSheet()).getEditState().copy(this.getSheetViewInfo());
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The cell rectangle is checked before the lock and the sheet index inside it. The array is
     * handed to the sheet's setNumbers together with the rectangle.
     */
    public void copyDataFromArray(final int sheetIdx, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final double[][] data) throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx).setNumbers(startRow, startCol, endRow,
                    endCol, data);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Mirror of copyDataFromArray: the sheet's getNumbers fills the caller's array for the checked
     * rectangle.
     */
    public void copyDataToArray(final int sheetIdx, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final double[][] data) throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx).getNumbers(startRow, startCol, endRow,
                    endCol, data);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same as the full sheet-indexed overload, with the paste options fixed at 7.
     */
    public void copyRange(final int sheetIdx, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final View targetView, final int tgtSheetIdx,
            final int tgtStartRow, final int tgtStartCol, final int tgtEndRow,
            final int tgtEndCol) throws CellException {
        this.copyRange(sheetIdx, startRow, startCol, endRow, endCol, targetView,
                tgtSheetIdx, tgtStartRow, tgtStartCol, tgtEndRow, tgtEndCol,
                (short) 7);
    }

    /**
     * Locks this view first and the target view second, then releases them in reverse order. Only
     * the two sheet indices are validated here; the ranges go to CellRange2 as given.
     */
    public void copyRange(final int sheetIdx, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final View targetView, final int tgtSheetIdx,
            final int tgtStartRow, final int tgtStartCol, final int tgtEndRow,
            final int tgtEndCol, final short pasteOpts) throws CellException {
        this.getLock();
        try {
            final Sheet srcSheet = this.getSheetChecked(sheetIdx);
            targetView.getLock();
            try {
                final Sheet tgtSheet = targetView.getSheetChecked(tgtSheetIdx);
                final CellRange2 srcRange = new CellRange2();
                final CellRange2 tgtRange = new CellRange2();
                srcRange.setRange(startRow, startCol, endRow, endCol);
                tgtRange.setRange(tgtStartRow, tgtStartCol, tgtEndRow, tgtEndCol);
                // When (pasteOpts & 3) == 2 the target book is recalculated first. pasteOpts 6
                // gives 6 & 3 = 2 and triggers a recalculation; the default 7 gives 3 and does
                // not.
                if ((pasteOpts & 3) == 2) {
                    tgtSheet.book.recalcIfChanged(true);
                }
                tgtSheet.copy(tgtRange, srcSheet, srcRange, null, (short) 6,
                        false, pasteOpts);
            } finally {
                targetView.releaseLock();
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Copies between the current sheets of two views with the paste options fixed at 7.
     */
    public void copyRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final View destView,
            final int destStartRow, final int destStartCol,
            final int destEndRow, final int destEndCol) throws CellException {
        this.copyRange(startRow, startCol, endRow, endCol, destView,
                destStartRow, destStartCol, destEndRow, destEndCol,
                (short) 7);
    }

    /**
     * Source and destination are always the current sheets. The ranges are taken as given, with no
     * bounds check in this overload.
     */
    public void copyRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final View destView,
            final int destStartRow, final int destStartCol,
            final int destEndRow, final int destEndCol, final short pasteOpts)
            throws CellException {
        this.getLock();
        try {
            final CellRange2 srcRange = new CellRange2();
            final CellRange2 tgtRange = new CellRange2();
            srcRange.setRange(startRow, startCol, endRow, endCol);
            tgtRange.setRange(destStartRow, destStartCol, destEndRow, destEndCol);
            // A copy within one view goes through this view's formatter with mode 6. A copy to any
            // other View object, even one on the same workbook, locks the destination as well and
            // copies straight into its current sheet with mode 7, using the same recalculation
            // rule as the sheet-indexed copy.
            if (this == destView) {
                this.ssController.getFormatter().copy(tgtRange, srcRange,
                        (short) 6, false, pasteOpts);
            } else {
                destView.getLock();
                try {
                    final Sheet destSheet = destView.sheetView.getSheet();
                    if ((pasteOpts & 3) == 2) {
                        destSheet.book.recalcIfChanged(true);
                    }
                    destSheet.copy(tgtRange, this.sheetView.getSheet(), srcRange,
                            null, (short) 7, false, pasteOpts);
                } finally {
                    destView.releaseLock();
                }
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The index is checked against the current item count inside the lock and then passed to the
     * name list's setNameCount.
     */
    public void deleteAutoFillItems(final int index) throws CellException {
        this.getLock();
        try {
            this.checkAutoFillIndex(index);
            this.sheetView.getWorkbook().getNameList().setNameCount(index);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Removes a defined name through the workbook, with no check in this method; any failure comes
     * from the workbook.
     */
    public void deleteDefinedName(final String name) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().deleteName(name);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Both the bounds and the shift mode are checked before the lock. The formatter then removes
     * the cells and shifts the neighbours in the given direction.
     */
    public void deleteRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final short shiftMode)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.checkRefStyle(shiftMode);
        this.getLock();
        try {
            this.ssController.getFormatter().deleteCells(startRow, startCol, endRow,
                    endCol, shiftMode, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Passes the start index and count to the workbook's deleteRows without checking them here;
     * editDeleteSheets computes both from the sheet selection.
     */
    public void deleteSheets(final int startSheetIdx, final int count)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().deleteRows(startSheetIdx, count);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Shared setup for the constructors and readObject. It fills in every transient field and
     * wires the view, edit handler and dispatcher together.
     */
    private void initView(Workbook book, final app.model.DateContext dateCtx,
            final boolean deferInit) {
        // Both scratch objects are created again on every init, deserialization included, because
        // they are transient.
        this.textBuffer = new app.model.TextBuffer();
        this.scratchRange = new CellRange2();
        // Only a null book is replaced. Otherwise the caller's workbook is wired into this view as
        // it is.
        if (book == null) {
            book = new Workbook(dateCtx);
        }
        // flushFormat is paired with endFormat in the finally block, so the pair stays balanced
        // even if building the view throws.
        book.flushFormat();
        try {
            // deferInit is true only when called from readObject: a deserialized component calls
            // super.initialize() instead of registering itself as key listener and resetting the
            // book. A constructed view does register itself, and it resets the book's state and
            // defaults unless the book reports it is recalculating.
            if (deferInit) {
                super.initialize();
            } else {
                this.addKeyListener(this);
                if (!book.isInRecalc()) {
                    book.resetState();
                    book.initDefaults();
                }
            }
            // sheet and view are inherited fields. The SheetView is built on the panel's sheet
            // component and stored both in this class's field and in view.
            final SheetView sheetView = new SheetView(book, this.sheet);
            this.sheetView = sheetView;
            this.view = sheetView;
            // The edit handler is built on the new SheetView and handed to view.evaluate before
            // the sheet component is attached to both objects.
            final CellEditHandler ssController = new CellEditHandler(sheetView);
            this.ssController = ssController;
            this.view.evaluate(ssController);
            this.sheet.setContainer(this);
            this.sheet.attach(sheetView, ssController);
            // The dispatcher is assigned inside the addListener call, so it exists before
            // setListener and addHost use it on the next lines. This view is passed in both
            // constructor slots.
            this.sheetView.addListener(this.dispatcher = new ViewEventDispatcher(this, this));
            this.ssController.setListener(this.dispatcher);
            this.sheetView.getWorkbook().addHost((DrawingHost) this.dispatcher);
        } finally {
            book.endFormat();
        }
    }

    /**
     * Reverses initView's wiring: removes the key listener, then the dispatcher from sheetView,
     * from ssController and from the workbook's hosts, then calls the inherited destroy. The date
     * context is fetched from the book before teardown starts.
     */
    public void destroy() {
        this.getLock();
        final app.model.DateContext dateCtx = this.getBook().getFormat();
        try {
            this.removeKeyListener(this);
            this.sheetView.removeListener((SheetListener) this.dispatcher);
            this.ssController.removeListener((CellListener) this.dispatcher);
            this.sheetView.getWorkbook().removeHost((DrawingHost) this.dispatcher);
            super.destroy();
        } finally {
            dateCtx.releaseLock();
        }
    }

    /**
     * Paints a cell area onto canvas through a TextRenderer obtained from the sheet component. A
     * null renderer throws code 1 before anything is drawn, and the renderer is released in a
     * finally block.
     */
    public void draw(final Graphics canvas, final int startRow, int minRow,
            int maxRow, final int startCol, int minCol, int maxCol,
            final int[] colWidths, final int[] rowHeights, int rightEdge,
            int bottomEdge, int leftEdge, int topEdge) throws CellException {
        this.getLock();
        try {
            app.draw.TextRenderer proxyGfx = this.sheet.beginPaintFor(canvas);
            if (proxyGfx == null) {
                throw new CellException((short) 1);
            }
            try {
            // The current sheet's print layout supplies no-colour, scale and centring. The last
            // flag is true when grid lines, row headings or column headings are printed: with only
            // printRowHeadings set it is still true.
            this.sheetView.renderTo(proxyGfx, startRow, minRow, maxRow, startCol,
                    minCol, maxCol, colWidths, rowHeights, rightEdge,
                    bottomEdge, leftEdge, topEdge, true, true,
                    this.sheetView.getSheet().getLayout().noColor,
                    this.sheetView.getSheet().getLayout().scale,
                    this.sheetView.getSheet().getLayout().centerHorizontally,
                    this.sheetView.getSheet().getLayout().centerVertically,
                    this.sheetView.getSheet().getLayout().printGridLines
                            || this.sheetView.getSheet().getLayout().printRowHeadings
                            || this.sheetView.getSheet().getLayout().printColHeadings);
            } finally {
                this.sheet.release(proxyGfx);
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Clears the selection with askFirst true. Flags 0 asks the user for confirmation first; any
     * other flags must fit in the low two bits.
     */
    public void editClear(final short contentFlags) throws CellException {
        this.clearCells(contentFlags, true);
    }

    /**
     * Clears the content chosen by contentFlags from every selected range and, for flags 3, also
     * removes the selected drawing objects. The formatter's applyStyleToAll runs once before any
     * clearing.
     */
    private final void clearCells(short contentFlags, final boolean askFirst)
            throws CellException {
        this.getLock();
        try {
            // Flags 0 is the interactive case. When cell ranges are selected, the user is asked
            // and on YES the call recurses with flags 3; it then returns whatever the answer was.
            // When no ranges are selected, it falls back to the selected objects and continues
            // with flags 3 only on YES.
            if (contentFlags == 0) {
                if (this.sheetView.getSelectionRanges().size() != 0) {
                    if (this.messageBox(
                            "Are you sure you want to clear the selected cell(s)?",
                            "Clear", (short) 12) == YES) {
                        this.clearCells((short) 3, askFirst);
                    }
                    return;
                }
                if (this.sheetView.getSelectionRanges().firstObject() == null
                        || this.messageBox(
                                "Are you sure you want to clear the selected object(s)?",
                                "Clear", (short) 12) != YES) {
                    return;
                }
                contentFlags = 3;
            }
            // Only the two low bits may be set: flags 1, 2 or 3 pass, and 4 throws code 2.
            if ((contentFlags & ~3) != 0) {
                throw new CellException((short) 2);
            }
            // askFirst selects the mode passed to applyStyleToAll: 7 when true, 6 when false.
            this.ssController.getFormatter().applyStyleToAll(
                    (short) (askFirst ? 7 : 6));
            // Only flags 3 removes the selected objects. The loop keeps taking the selection's
            // first object until none is left, so it depends on removeObject dropping each object
            // from the selection.
            if (contentFlags == 3) {
                GRObject currentObj;
                while ((currentObj = this.sheetView.getSelectionRanges().firstObject()) != null) {
                    this.sheetView.getSheet().removeObject(currentObj);
                }
            }
            // Each selected range receives setRangeFormat with the same flags, in selection order.
            for (int i = 0; i < this.sheetView.getSelectionRanges().size(); i++) {
                this.ssController.getFormatter().setRangeFormat(
                        this.sheetView.getSelectionRanges().get(i), false,
                        (short) 6, contentFlags, true);
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Puts the edit handler's current selection on the clipboard through CellTransferable, while
     * holding the lock.
     */
    public void editCopy() throws CellException {
        this.getLock();
        try {
            app.print.CellTransferable.copyCells(this.ssController);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Runs the formatter's normalizeRanges on the current selection.
     */
    public void editCopyDown() throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().normalizeRanges();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Runs the formatter's normalizeColumns on the current selection.
     */
    public void editCopyRight() throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().normalizeColumns();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Moves the selection to the clipboard through CellTransferable, while holding the lock.
     */
    public void editCut() throws CellException {
        this.getLock();
        try {
            app.print.CellTransferable.cutCells(this.ssController);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The direction is checked before the lock. After that, a true hasFormulas() gives code 30,
     * and any selection other than exactly one range gives code 14, so a multi-range selection
     * cannot be deleted in one call.
     */
    public void editDelete(final short shiftDir) throws CellException {
        this.checkRefStyle(shiftDir);
        this.getLock();
        try {
            if (this.ssController.hasFormulas()) {
                throw new CellException((short) 30);
            }
            if (this.sheetView.getSelectionRanges().size() != 1) {
                throw new CellException((short) 14);
            }
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            this.ssController.getFormatter().deleteCells(selRange.row1, selRange.col1,
                    selRange.row2, selRange.col2, shiftDir, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * findSelectedRange fills the first and last selected sheet indices. The count is last - first
     * + 1, so a selection of sheets 2 to 4 deletes three sheets starting at 2.
     */
    public void editDeleteSheets() throws CellException {
        this.getLock();
        try {
            final int[] selIndicies = new int[2];
            this.ssController.findSelectedRange(selIndicies);
            this.sheetView.getWorkbook().deleteRows(selIndicies[0],
                    selIndicies[1] - selIndicies[0] + 1);
        } finally {
            this.releaseLock();
        }
    }

    public void editInsert(final short shiftDir) throws CellException {
        this.checkRefStyle(shiftDir);
        this.getLock();
        try {
            if (this.ssController.hasFormulas()) {
                throw new CellException((short) 30);
            }
            if (this.sheetView.getSelectionRanges().size() != 1) {
                throw new CellException((short) 14);
            }
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            this.ssController.getFormatter().insertCells(selRange.row1, selRange.col1,
                    selRange.row2, selRange.col2, shiftDir, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Uses the same count as editDeleteSheets: sheets 2 to 4 selected insert three at index 2. The
     * sheet at the first index then becomes current.
     */
    public void editInsertSheets() throws CellException {
        this.getLock();
        try {
            final int[] selIndicies = new int[2];
            this.ssController.findSelectedRange(selIndicies);
            this.sheetView.getWorkbook().insertRows(selIndicies[0],
                    selIndicies[1] - selIndicies[0] + 1);
            this.setSheet(selIndicies[0]);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Pastes with flags 7.
     */
    public void editPaste() throws CellException {
        this.editPaste((short) 7);
    }

    /**
     * Hands the flags and the edit handler to CellTransferable.pasteCells while holding the lock;
     * this method does not check the flags.
     */
    public void editPaste(final short pasteFlags) throws CellException {
        this.getLock();
        try {
            app.print.CellTransferable.pasteCells(pasteFlags, this.ssController);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Only the low three bits may be set: 5 is passed on, and 8 throws code 2 before any lock is
     * taken.
     */
    public void editPasteSpecial(final short pasteFlags) throws CellException {
        if ((pasteFlags & ~7) != 0) {
            throw new CellException((short) 2);
        }
        this.editPaste(pasteFlags);
    }

    /**
     * Ends the current cell edit through stopEditing with the arguments true and false.
     */
    public void endEdit() throws CellException {
        this.getLock();
        try {
            this.ssController.stopEditing(true, false);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Accepts 0 through 50 and throws code 2 otherwise. The text comes from the FormatDefaults
     * singleton, so no view state is read and no lock is taken.
     */
    public String errorNumberToText(final short errorNumber)
            throws CellException {
        if (errorNumber < 0 || errorNumber > 50) {
            throw new CellException((short) 2);
        }
        return FormatDefaults.getInstance().getErrorMessage(errorNumber);
    }

    /**
     * Builds a PageLayout over this view's SheetView and prints from it, showing a dialog when
     * showDlg is true; this method takes no lock.
     */
    public void filePrint(final boolean showDlg) throws CellException {
        new PageLayout(this.sheetView).printPages(showDlg);
    }

    /**
     * The cell rectangle is checked before the lock and the sheet span after it. The searcher
     * covers the same row and column rectangle on every sheet from startSheet to endSheet. Passing
     * true makes this a first search, unlike findNext.
     */
    public RangeSearcher findFirst(final int startSheet, final int startRow,
            final int startCol, final int endSheet, final int endRow,
            final int endCol, final String searchText,
            final int searchOptions) throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.checkSheetSpan(startSheet, endSheet);
            final RangeSearcher rangeFinder = new RangeSearcher(this.sheetView.getWorkbook(),
                    startSheet, startRow, startCol, endSheet, endRow, endCol);
            return rangeFinder.find(searchText, searchOptions, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Searches only the current sheet by passing its index as both the start and end sheet of the
     * full overload.
     */
    public RangeSearcher findFirst(final int startRow, final int startCol,
            final int endRow, final int endCol, final String searchText,
            final int searchOptions) throws CellException {
        this.getLock();
        try {
            return this.findFirst(this.getSheet(), startRow, startCol,
                    this.getSheet(), endRow, endCol, searchText, searchOptions);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The searcher is built over the selection ranges, so the search covers what is selected
     * rather than a given rectangle.
     */
    public RangeSearcher findFirst(final String searchText,
            final int searchOptions) throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            final RangeSearcher rangeFinder = new RangeSearcher(
                    this.sheetView.getSelectionRanges());
            return rangeFinder.find(searchText, searchOptions, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same as findFirst(String, int) over the selection, but passes false to find.
     */
    public RangeSearcher findNext(final String searchText,
            final int searchOptions) throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            final RangeSearcher rangeFinder = new RangeSearcher(
                    this.sheetView.getSelectionRanges());
            return rangeFinder.find(searchText, searchOptions, false);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Continues the given searcher and returns that same object when find reports a match, or null
     * otherwise. A null startAfter fails as soon as find is called on it.
     */
    public RangeSearcher findNext(final String searchText,
            final int searchOptions, final RangeSearcher startAfter) {
        this.getLock();
        try {
            return startAfter.find(searchText, searchOptions, false) != null ? startAfter
                    : null;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Calls sheetView.markDirty2. The modified-listener add and remove methods call it before they
     * change their list.
     */
    public void flushModifiedEvents() {
        this.getLock();
        try {
            this.sheetView.markDirty2();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Joins the two cell names with a colon. For rows 0..4 and columns 0..1 it produces the first
     * cell's name, then ':', then the second cell's name, with row numbers 1 and 5. Each nested
     * call turns textBuffer into a String before the next one resets it.
     */
    public String formatRCNr(final int startRow, final int startCol,
            final int endRow, final int endCol, final boolean absolute)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            final StringBuffer buf = new StringBuffer();
            buf.append(this.formatRCNr(startRow, startCol, absolute));
            buf.append(":");
            buf.append(this.formatRCNr(endRow, endCol, absolute));
            return buf.toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Rows are written one-based, so rowIdx 4 becomes 5. With absolute true, a '$' comes before
     * both the column name written by Workbook.writeColumnName and the row number.
     */
    public String formatRCNr(final int rowIdx, final int colIdx,
            final boolean absolute) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.textBuffer.reset();
            final app.model.TextBuffer textBuf = this.textBuffer;
            this.sheetView.getWorkbook();
            if (absolute) {
                textBuf.append('$');
            }
            Workbook.writeColumnName(colIdx, textBuf);
            if (absolute) {
                textBuf.append('$');
            }
            textBuf.append(rowIdx + 1);
            return textBuf.toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Parses with reference style 256 and requires exactly one resulting range; none or two throw
     * code 14. formulaToRangeRefLocal parses with style 1 and applies the same rule.
     */
    public RangeRef formulaToRangeRef(final String formula)
            throws CellException {
        this.getLock();
        try {
            final RangeList ranges = this.sheetView.parseRange(formula, 256);
            if (ranges.size() != 1) {
                throw new CellException((short) 14);
            }
            return new RangeRef(ranges.get(0));
        } finally {
            this.releaseLock();
        }
    }

    public RangeRef formulaToRangeRefLocal(final String formula)
            throws CellException {
        this.getLock();
        try {
            final RangeList ranges = this.sheetView.parseRange(formula, 1);
            if (ranges.size() != 1) {
                throw new CellException((short) 14);
            }
            return new RangeRef(ranges.get(0));
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection and then returns the active row and column as an IntPair, row first.
     */
    public IntPair getActiveCell() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return new IntPair(this.getActiveRow(), this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the SheetView's current column without checking for a selection, unlike getCol.
     */
    public int getActiveCol() {
        this.getLock();
        try {
            return this.sheetView.getCurrentCol();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the SheetView's current row without checking for a selection, unlike getRow.
     */
    public int getActiveRow() {
        this.getLock();
        try {
            return this.sheetView.getCurrentRow();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The index is checked against the current count and then read from the workbook's name list
     * through getName4.
     */
    public String getAutoFillItems(final int index) throws CellException {
        this.getLock();
        try {
            this.checkAutoFillIndex(index);
            return this.sheetView.getWorkbook().getNameList().getName4(index);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the count field of the workbook's name list. The auto-fill index checks in this class
     * compare against this value.
     */
    public int getAutoFillItemsCount() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getNameList().count;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The render state's line-width slot holds a palette index, which setBackColor writes; here it
     * is turned back into a Color through getPaletteColor.
     */
    public java.awt.Color getBackColor() {
        this.getLock();
        try {
            return this.getPaletteColor(this.sheetView.getRenderState().getLineWidth());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the workbook without taking the lock.
     */
    public Workbook getBook() {
        return this.sheetView.getWorkbook();
    }

    /**
     * The book whose trial notice the first paint of a view shows.
     */
    final Workbook getNotifier() {
        return this.getBook();
    }

    /**
     * Returns the SheetView's layout info; copyAllToBook copies it into the destination book's
     * cell flags.
     */
    private CellFlags getAddress() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Builds a CellFormat from the formatter. addHyperlink reads one this way, changes the font
     * settings and writes it back through setCellFormat().
     */
    public CellFormat getCellFormat() {
        this.getLock();
        try {
            return new CellFormat(this.ssController.getFormatter());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the format of a rectangle on the current sheet; the rectangle is passed to CellFormat
     * unchecked.
     */
    public CellFormat getCellFormat(final int startRow, final int startCol,
            final int endRow, final int endCol) throws CellException {
        this.getLock();
        try {
            return new CellFormat(this.sheetView.getSheet(), startRow, startCol,
                    endRow, endCol);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Reads the format of the same rectangle across a span of sheets, built from the workbook;
     * neither the sheets nor the cells are checked here.
     */
    public CellFormat getCellFormat(final int startRow, final int startCol,
            final int endRow, final int endCol, final int startSheet,
            final int endSheet) throws CellException {
        this.getLock();
        try {
            return new CellFormat(this.sheetView.getWorkbook(), startSheet, startRow,
                    startCol, endSheet, endRow, endCol);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The reverse-direction overloads fill a caller-supplied CellFormat instead of creating a new
     * one.
     */
    public void getCellFormat(final CellFormat format) {
        this.getLock();
        try {
            format.getCellFormats(this.ssController.getFormatter());
        } finally {
            this.releaseLock();
        }
    }

    public void getCellFormat(final CellFormat format, final int startRow,
            final int startCol, final int endRow, final int endCol)
            throws CellException {
        this.getLock();
        try {
            format.getCellFormats(this.sheetView.getSheet(), startRow, startCol,
                    endRow, endCol);
        } finally {
            this.releaseLock();
        }
    }

    public void getCellFormat(final CellFormat format, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final int startSheet, final int endSheet) throws CellException {
        this.getLock();
        try {
            format.getCellFormats(this.sheetView.getWorkbook(), startSheet, startRow,
                    startCol, endSheet, endRow, endCol);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the selection's text with formatting off; getClipValues passes true instead.
     */
    public String getClip() throws CellException {
        return this.getClipText(false);
    }

    /**
     * Uses only the first selection range. The text comes from getTabbedText, which checks the
     * bounds and recalculates changed cells first.
     */
    private final String getClipText(final boolean delimit) throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            final CellRange2 range = this.sheetView.getSelectionRanges().get(0);
            return this.getTabbedText(range.row1, range.col1, range.row2,
                    range.col2, delimit);
        } finally {
            this.releaseLock();
        }
    }

    public String getClipValues() throws CellException {
        return this.getClipText(true);
    }

    /**
     * Returns the clipboard that CellTransferable uses; setClipboard swaps it for another.
     */
    static public java.awt.datatransfer.Clipboard getClipboard() {
        return app.print.CellTransferable.getClipboard();
    }

    /**
     * Same value as getActiveCol, but throws code 35 when nothing is selected.
     */
    public int getCol() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.getActiveCol();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The column is checked first, then the label is read from the current sheet.
     */
    public String getColText(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getColLabel(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the width as the sheet stores it; getColWidthTwips may convert it.
     */
    public int getColWidth(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getColumnWidth(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public int getColWidthTwips(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            int colWidth = this.sheetView.getSheet().getColumnWidth(colIdx);
            // The width goes through charWidthToTwips only when the workbook does not keep its
            // widths in twips.
            if (!this.sheetView.getWorkbook().isProtected()) {
                colWidth = this.charWidthToTwips(colWidth);
            }
            return colWidth;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reports the workbook's calcModeCode.
     */
    public short getColWidthUnits() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().calcModeCode();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the value from the current sheet's getColumnCount.
     */
    public int getDefaultColWidth() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getColumnCount();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Font 0 of the workbook is the default font; its typeface and sizeScale give the default name
     * and size.
     */
    public String getDefaultFontName() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getFontAt(0).typeface;
        } finally {
            this.releaseLock();
        }
    }

    public int getDefaultFontSize() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getFontAt(0).sizeScale;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the value from the current sheet's getRowCount.
     */
    public int getDefaultRowHeight() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getRowCount();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Indices are one-based: index 1 returns the name stored at position 0, and any index above
     * getDefinedNameCount() throws code 2.
     */
    public String getDefinedName(final int index) throws CellException {
        this.getLock();
        try {
            if (index > this.sheetView.getWorkbook().getDefinedNameCount()) {
                throw new CellException((short) 2);
            }
            return this.sheetView.getWorkbook().getDefinedName(index - 1).getName();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Resolves the name relative to the active cell, so a relative definition can give different
     * text when a different cell is active.
     */
    public String getDefinedName(final String scopedName) throws CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().evaluateName(scopedName,
                    this.getActiveRow(), this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The count of defined names; getDefinedName(int) accepts indices up to this value.
     */
    public int getDefinedNameCount() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getDefinedNameCount();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * A name that the workbook does not know throws code 6. Otherwise the definition is rendered
     * in reference style 1, relative to the active cell.
     */
    public String getDefinedNameLocal(final String name) throws CellException {
        this.getLock();
        try {
            final DefinedName dfn = this.sheetView.getWorkbook().getNamedDefinition(
                    name);
            if (dfn == null) {
                throw new CellException((short) 6);
            }
            return dfn.formulaText(this.sheetView.getWorkbook(), this.getActiveRow(),
                    this.getActiveCol(), 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Display value of the active cell, read through getEntryOf, which also checks the row and
     * column.
     */
    public String getEntry() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            return this.getEntryOf(this.sheetView.getSheet(), this.getActiveRow(),
                    this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    public String getEntry(final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getEntryOf(this.sheetView.getSheet(), rowIdx, colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public String getEntry(final int sheetIdx, final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getEntryOf(this.getSheetChecked(sheetIdx), rowIdx, colIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Shared by the getEntry overloads. It checks the cell against the sheet limits and returns
     * the sheet's display value; the sheet-indexed caller has already validated the sheet.
     */
    private final String getEntryOf(final Sheet sheet, final int rowIdx,
            final int colIdx) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        return sheet.getDisplayValue(rowIdx, colIdx);
    }

    /**
     * Evaluates a cell reference string against the current sheet instead of taking numeric
     * indices.
     */
    public String getEntry(final String cellRef) throws CellException {
        this.getLock();
        try {
            return this.sheetView.getSheet().evaluate(cellRef);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The render state's row-height slot holds a palette index, which setExtraColor writes; here
     * it is turned back into a Color.
     */
    public java.awt.Color getExtraColor() {
        this.getLock();
        try {
            return this.getPaletteColor(this.sheetView.getRenderState().getRowHeight());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the stored name without locking; it may be null or empty when the workbook data is
     * held inline.
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Walks this workbook's drawing hosts in order. For the first SheetView whose peer is a
     * ViewHost and whose peer's active sheet control is a View, it returns that control, which may
     * be this view. It returns null if no host qualifies.
     */
    public View getFirstView() {
        this.getLock();
        try {
            final Workbook book = this.sheetView.getWorkbook();
            final int hostCnt = book.getHostCount();
            for (int i = 0; i < hostCnt; i++) {
                DrawingHost host = book.getDrawingHost(i);
                if (host instanceof SheetView) {
                    final SheetView sheetView = (SheetView) host;
                    sheetView.getPeer();
                    if (sheetView.getPeer() instanceof app.print.ViewHost) {
                        app.control.HostControl control = sheetView.getPeer().getActiveSheet();
                        if (control instanceof View) {
                            return (View) control;
                        }
                    }
                }
            }
            return null;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Allowed only when the workbook's format object reports isOwner(); otherwise code 47 is
     * thrown. The new CellRef goes to getNextNumberFormat, which increments its index before the
     * first look.
     */
    public CellRef getFirstNumberFormat() throws CellException {
        if (!this.sheetView.getWorkbook().getFormat().isOwner()) {
            throw new CellException((short) 47);
        }
        return this.getNextNumberFormat(new CellRef(this.sheetView));
    }

    /**
     * Returns the current sheet's first drawing object; getObject(int) and getObject(String) reach
     * the others.
     */
    public GRObject getFirstObject() {
        this.getLock();
        try {
            return this.sheetView.getSheet().firstObject();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The render state's top margin holds the first fixed column and its top padding holds the
     * number of fixed columns; setFixedCols writes both.
     */
    public int getFixedCol() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getTopMargin();
        } finally {
            this.releaseLock();
        }
    }

    public int getFixedCols() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getTopPadding();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The render state's left margin holds the first fixed row and its left padding holds the
     * number of fixed rows; setFixedRows writes both.
     */
    public int getFixedRow() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getLeftMargin();
        } finally {
            this.releaseLock();
        }
    }

    public int getFixedRows() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getLeftPadding();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection, then reads the active cell's formatted text after changed cells are
     * recalculated.
     */
    public String getFormattedText() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.getFormattedTextOf(this.sheetView.getSheet(),
                    this.getActiveRow(), this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    public String getFormattedText(final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getFormattedTextOf(this.sheetView.getSheet(), rowIdx,
                    colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public String getFormattedText(final int sheetIdx, final int rowIdx,
            final int colIdx) throws CellException {
        this.getLock();
        try {
            return this.getFormattedTextOf(this.getSheetChecked(sheetIdx), rowIdx,
                    colIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Recalculates changed cells (recalcIfChanged(true)) before reading, so the text reflects
     * current formula results.
     */
    private final String getFormattedTextOf(final Sheet sheet,
            final int rowIdx, final int colIdx) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.sheetView.getWorkbook().recalcIfChanged(true);
        return sheet.getFormattedText(rowIdx, colIdx);
    }

    /**
     * Formula text of the active cell in reference style 256; the Local variants use style 1.
     */
    public String getFormula() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.sheetView.getSheet().getText(this.getActiveRow(),
                    this.getActiveCol(), 256);
        } finally {
            this.releaseLock();
        }
    }

    public String getFormula(final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getFormulaOf(this.sheetView.getSheet(), rowIdx, colIdx,
                    256);
        } finally {
            this.releaseLock();
        }
    }

    public String getFormula(final int sheetIdx, final int rowIdx,
            final int colIdx) throws CellException {
        this.getLock();
        try {
            return this.getFormulaOf(this.getSheetChecked(sheetIdx), rowIdx,
                    colIdx, 256);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Checks the cell and returns the sheet's text in the requested reference style: 256 for the
     * plain variants, 1 for the Local ones.
     */
    private final String getFormulaOf(final Sheet sheet, final int rowIdx,
            final int colIdx, final int appRefs) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        return sheet.getText(rowIdx, colIdx, appRefs);
    }

    public String getFormulaLocal() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.sheetView.getSheet().getText(this.getActiveRow(),
                    this.getActiveCol(), 1);
        } finally {
            this.releaseLock();
        }
    }

    public String getFormulaLocal(final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getFormulaOf(this.sheetView.getSheet(), rowIdx, colIdx,
                    1);
        } finally {
            this.releaseLock();
        }
    }

    public String getFormulaLocal(final int sheetIdx, final int rowIdx,
            final int colIdx) throws CellException {
        this.getLock();
        try {
            return this.getFormulaOf(this.getSheetChecked(sheetIdx), rowIdx,
                    colIdx, 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * AWT's getGraphics returns null for a component that is not displayable. In that case an
     * offscreen Graphics is created for this component, so callers still get something to draw on.
     */
    @Override
	public java.awt.Graphics getGraphics() {

        java.awt.Graphics g = super.getGraphics();
        if (g == null) {
            g = app.print.GraphicsFactory.getInstance().createOffscreenGraphics(this);
        }
        return g;
    }

    /**
     * The workbook's format name is the group value; setGroup writes it.
     */
    public String getGroup() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getFormatName();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the current sheet's default row height; setHeaderHeight writes through the formatter's
     * setFlag.
     */
    public int getHeaderHeight() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getDefaultRowHeight();
        } finally {
            this.releaseLock();
        }
    }

    public int getHeaderWidth() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getDefaultColumnWidth();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The iteration limit and tolerance are workbook-wide, not per sheet.
     */
    public int getIterationMax() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getIterationLimit();
        } finally {
            this.releaseLock();
        }
    }

    public double getIterationMaxChange() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getTolerance();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Highest used column of the current sheet; getLastRow gives the row counterpart.
     */
    public int getLastCol() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getUsedMaxColumn();
        } finally {
            this.releaseLock();
        }
    }

    public int getLastColForRow(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getLastRowInColumn(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public int getLastRow() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getUsedMaxRow();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The leftmost scrolled column; setLeftCol validates and sets it.
     */
    public int getLeftCol() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getScrollCol();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Begins an update on sheetView. Each getLock must be matched by one releaseLock, which is why
     * methods pair them with try and finally. Public methods call each other freely, so begin and
     * end calls nest, and every path must leave them balanced.
     */
    public void getLock() {
        this.sheetView.beginUpdate();
    }

    /**
     * getMaxCol and setMaxCol both use the render state's MaxRow accessor, and getMaxRow and
     * setMaxRow both use its MaxColumn accessor, so each getter returns what its own setter
     * stored.
     */
    public int getMaxCol() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getMaxRow();
        } finally {
            this.releaseLock();
        }
    }

    public int getMaxRow() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getMaxColumn();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Likewise, getMinCol and setMinCol both use StartRow, and getMinRow and setMinRow both use
     * StartColumn.
     */
    public int getMinCol() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getStartRow();
        } finally {
            this.releaseLock();
        }
    }

    public int getMinRow() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getStartColumn();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Editing mode from the edit handler; setMode accepts only the values that isValidMode allows.
     */
    public short getMode() {
        this.getLock();
        try {
            return this.ssController.getMode();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Checks the column and asks the layout's column break set for the ceiling of colIdx, so a
     * break at colIdx itself is returned.
     */
    public int getNextColPageBreak(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().getColBreaks().ceiling(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Walks the same hosts as getFirstView and returns the first View found after this one. With
     * views A, this view and B in host order, it returns B; when this view is last or is not
     * found, it returns null.
     */
    public View getNextView() {
        this.getLock();
        try {
            final Workbook book = this.sheetView.getWorkbook();
            final int hostCnt = book.getHostCount();
            boolean containsView = false;
            for (int i = 0; i < hostCnt; i++) {
                DrawingHost host = book.getDrawingHost(i);
                if (host instanceof SheetView) {
                    final SheetView sheetView = (SheetView) host;
                    sheetView.getPeer();
                    if (sheetView.getPeer() instanceof app.print.ViewHost) {
                        app.control.HostControl control = sheetView.getPeer().getActiveSheet();
                        if (control instanceof View) {
                            if (containsView) {
                                return (View) control;
                            }
                            if (control == this) {
                                containsView = true;
                            }
                        }
                    }
                }
            }
            return null;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Advances format.index past hidden formats and returns the same CellRef with kind set to the
     * found format's id, or null once the index reaches getNumberFormatCount(). The index then
     * stays at the count, so later calls also return null. This method takes no lock.
     */
    public CellRef getNextNumberFormat(final CellRef format) throws CellException {
        if (!this.sheetView.getWorkbook().getFormat().isOwner()) {
            throw new CellException((short) 47);
        }
        while (++format.index < this.sheetView.getWorkbook().getNumberFormatCount()) {
            final app.model.NumberFormat2 style = this.sheetView.getWorkbook().getNumberFormat(format.index);
            if (!this.sheetView.getWorkbook().getNumberFormat(format.index).isHidden()) {
                format.kind = style.getId();
                return format;
            }
        }
        return null;
    }

    /**
     * Checks the row and returns the ceiling of rowIdx in the layout's row break set.
     */
    public int getNextRowPageBreak(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().getRowBreaks().ceiling(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public int getNumSheets() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getSheetCount();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection and reads the active cell's number, passing true to getNumber.
     */
    public double getNumber() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.sheetView.getSheet().getNumber(this.getActiveRow(), this.getActiveCol(),
                    true);
        } finally {
            this.releaseLock();
        }
    }

    public double getNumber(final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getNumber(rowIdx, colIdx, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row and column are checked before the lock and the sheet index inside it.
     */
    public double getNumber(final int sheetIdx, final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            return this.getSheetChecked(sheetIdx).getNumber(rowIdx, colIdx, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Looks up a drawing object on the current sheet by position; the string overload looks one up
     * by name.
     */
    public GRObject getObject(final int index) {
        this.getLock();
        try {
            return this.sheetView.getSheet().getObject(index);
        } finally {
            this.releaseLock();
        }
    }

    public GRObject getObject(final String name) {
        this.getLock();
        try {
            return this.sheetView.getSheet().findObject(name);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Public palette indices 0..55 map to workbook palette slots 8..63, so index 0 reads slot 8.
     * An out-of-range index throws code 2 before the lock is taken.
     */
    public java.awt.Color getPaletteEntry(final int index) throws CellException {
        if (index < 0 || index > 55) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            return this.getPaletteColor(index + 8);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Walks up the parent chain and returns the first JFrame ancestor, or null when none exists.
     */
    public javax.swing.JFrame getParentFrame() {
        javax.swing.JFrame frame = null;
        if (frame == null) {
            java.awt.Component instance = this;
            while ((instance = instance.getParent()) != null) {
                if (instance instanceof javax.swing.JFrame) {
                    return (javax.swing.JFrame) instance;
                }
            }
        }
        return frame;
    }

    /**
     * Polygon editing mode from the edit handler; setPolyEditMode accepts only 0 or 1.
     */
    public short getPolyEditMode() {
        this.getLock();
        try {
            return this.ssController.getPolyMode();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The print area is a workbook property string in reference style 256; getPrintAreaLocal reads
     * it in style 1, and the print titles use the Alt accessors in the same way.
     */
    public String getPrintArea() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getPropertyString(256);
        } finally {
            this.releaseLock();
        }
    }

    public String getPrintAreaLocal() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getPropertyString(1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The print getters read the current sheet's layout fields directly; each matching setter
     * assigns the field and then calls markDirty(true).
     */
    public double getPrintBottomMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().bottomMargin;
        } finally {
            this.releaseLock();
        }
    }

    public String getPrintFooter() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().footer;
        } finally {
            this.releaseLock();
        }
    }

    public double getPrintFooterMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().footerMargin;
        } finally {
            this.releaseLock();
        }
    }

    public String getPrintHeader() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().header;
        } finally {
            this.releaseLock();
        }
    }

    public double getPrintHeaderMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().headerMargin;
        } finally {
            this.releaseLock();
        }
    }

    public double getPrintLeftMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().leftMargin;
        } finally {
            this.releaseLock();
        }
    }

    public double getPrintRightMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().rightMargin;
        } finally {
            this.releaseLock();
        }
    }

    public int getPrintScale() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().scale;
        } finally {
            this.releaseLock();
        }
    }

    public int getPrintScaleFitHPages() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().fitWidth;
        } finally {
            this.releaseLock();
        }
    }

    public int getPrintScaleFitVPages() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().fitHeight;
        } finally {
            this.releaseLock();
        }
    }

    public String getPrintTitles() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getPropertyStringAlt(256);
        } finally {
            this.releaseLock();
        }
    }

    public String getPrintTitlesLocal() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getPropertyStringAlt(1);
        } finally {
            this.releaseLock();
        }
    }

    public double getPrintTopMargin() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().topMargin;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same value as getActiveRow, but throws code 35 when nothing is selected.
     */
    public int getRow() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.getActiveRow();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row is checked first, then the height is read from the current sheet.
     */
    public int getRowHeight(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getRowHeight(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public String getRowText(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().getRowLabel(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the edit handler without locking.
     */
    public CellEditHandler getSSController() {
        return this.ssController;
    }

    /**
     * Returns the SheetView without locking; attach and saveWindowInfo go through it.
     */
    public SheetView getSSView() {
        return this.sheetView;
    }

    /**
     * The getSel* accessors read corners of selection range 0 only, and throw code 35 when nothing
     * is selected.
     */
    public int getSelEndCol() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            return this.sheetView.getSelectionRanges().get(0).col2;
        } finally {
            this.releaseLock();
        }
    }

    public int getSelEndRow() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            return this.sheetView.getSelectionRanges().get(0).row2;
        } finally {
            this.releaseLock();
        }
    }

    public int getSelStartCol() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            return this.sheetView.getSelectionRanges().get(0).col1;
        } finally {
            this.releaseLock();
        }
    }

    public int getSelStartRow() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            return this.sheetView.getSelectionRanges().get(0).row1;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * A position with no selected object throws code 38 instead of returning null.
     */
    public GRObject getSelectedObject(final int index) throws CellException {
        this.getLock();
        try {
            final GRObject objBean = this.sheetView.getSelectionRanges().getObjectAt(index);
            if (objBean == null) {
                throw new CellException((short) 38);
            }
            return objBean;
        } finally {
            this.releaseLock();
        }
    }

    public int getSelectedObjectCount() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().getObjectCount();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Renders all selection ranges in reference style 256; getSelectionLocal uses style 1.
     */
    public String getSelection() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().buildRanges(256).toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The index must be below getSelectionCount(), or code 2 is thrown.
     */
    public RangeRef getSelection(final int index) throws CellException {
        this.getLock();
        try {
            if (index < 0 || index >= this.sheetView.getSelectionRanges().size()) {
                throw new CellException((short) 2);
            }
            return new RangeRef(this.sheetView.getSelectionRanges().get(index));
        } finally {
            this.releaseLock();
        }
    }

    public int getSelectionCount() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().size();
        } finally {
            this.releaseLock();
        }
    }

    public String getSelectionLocal() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().buildRanges(1).toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Index of the current sheet within the workbook; setSheet changes it after validating the
     * index.
     */
    public int getSheet() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getSheetIndex();
        } finally {
            this.releaseLock();
        }
    }

    public String getSheetName(final int sheetIdx) throws CellException {
        this.getLock();
        try {
            return this.getSheetChecked(sheetIdx).getSheetName();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the render state; copyAllToBook copies it into the destination sheet's edit state.
     */
    public CellFormat2 getSheetViewInfo() {
        this.getLock();
        try {
            return this.sheetView.getRenderState();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The render state's fill style holds the horizontal scroll-bar mode; setShowHScrollBar limits
     * it to 0..2.
     */
    public short getShowHScrollBar() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getFillStyle();
        } finally {
            this.releaseLock();
        }
    }

    public short getShowSelections() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getBorderStyle();
        } finally {
            this.releaseLock();
        }
    }

    public short getShowTabs() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().getOutlineLevel();
        } finally {
            this.releaseLock();
        }
    }

    public short getShowVScrollBar() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getAlignStyle();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Checks the bounds inside the lock, recalculates changed cells and returns the sheet's text
     * for the rectangle. formatted is passed through: getClipValues sends true and getClip sends
     * false.
     */
    public String getTabbedText(final int startRow, final int startCol,
            final int endRow, final int endCol, final boolean formatted)
            throws CellException {
        this.getLock();
        try {
            this.checkRangeBounds(startRow, startCol, endRow, endCol);
            this.sheetView.getWorkbook().recalcIfChanged(true);
            return this.sheetView.getSheet().getFormattedText(startRow,
                    startCol, endRow, endCol, formatted);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Writes the active cell's text into the shared textBuffer after a reset and converts it to a
     * String before the lock is released.
     */
    public String getText() throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            this.textBuffer.reset();
            final app.model.TextBuffer textBuf = this.textBuffer;
            this.sheetView.getSheet().writeCellText(this.getActiveRow(),
                    this.getActiveCol(), true, textBuf);
            return textBuf.toString();
        } finally {
            this.releaseLock();
        }
    }

    public String getText(final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.textBuffer.reset();
            final app.model.TextBuffer textBuf = this.textBuffer;
            this.sheetView.getSheet().writeCellText(rowIdx, colIdx, true, textBuf);
            return textBuf.toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Here the row and column are checked before the lock and the sheet index inside it, while the
     * text is built in the shared buffer.
     */
    public String getText(final int sheetIdx, final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.textBuffer.reset();
            final app.model.TextBuffer textBuf = this.textBuffer;
            this.getSheetChecked(sheetIdx).writeCellText(rowIdx, colIdx, true, textBuf);
            return textBuf.toString();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads the current sheet's comment without locking; setTopLeftText writes it through the
     * formatter, up to 255 characters.
     */
    public String getTopLeftText() {
        return this.sheetView.getSheet().getComment();
    }

    public int getTopRow() throws CellException {
        this.getLock();
        try {
            return this.sheetView.getScrollRow();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection and returns the active cell's type code from the current sheet.
     */
    public short getType() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.sheetView.getSheet().getCellType(this.getActiveRow(),
                    this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    public short getType(final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.sheetView.getSheet().getCellType(rowIdx, colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public short getType(final int sheetIdx, final int rowIdx, final int colIdx)
            throws CellException {
        this.getLock();
        try {
            return this.getSheetChecked(sheetIdx).getCellType(rowIdx, colIdx);
        } finally {
            this.releaseLock();
        }
    }

    static public String getVersionString() {
        return Workbook.banner();
    }

    /**
     * The render state's angle slot holds the view scale; setViewScale accepts 10..400.
     */
    public int getViewScale() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().getAngle();
        } finally {
            this.releaseLock();
        }
    }

    public String getWorkbookName() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().getWorkbookName();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Unpacks the palette's 0xRRGGBB value: 0x336699 gives Color(51, 102, 153). Any bits above the
     * low 24 are masked off.
     */
    private final java.awt.Color getPaletteColor(final int index) {
        final int color = this.sheetView.getWorkbook().getPalette().getColor(index);
        return new java.awt.Color((color >> 16) & 0xFF, (color >> 8) & 0xFF,
                color & 0xFF);
    }

    /**
     * Resets the whole workbook through resetAll; the read methods call the same reset before
     * loading.
     */
    public void initWorkbook() throws CellException, OutOfMemoryError {
        this.getLock();
        try {
            this.sheetView.getWorkbook().resetAll();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Both the bounds and the shift direction are checked before the lock, as in deleteRange.
     */
    public void insertRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final short shiftDir)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.checkRefStyle(shiftDir);
        this.getLock();
        try {
            this.ssController.getFormatter().insertCells(startRow, startCol, endRow,
                    endCol, shiftDir, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Inserts through the workbook's insertRows and then makes the sheet at startSheetIdx current.
     * The index is only validated by setSheet, after the insertion.
     */
    public void insertSheets(final int startSheetIdx, final int count)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().insertRows(startSheetIdx, count);
            this.setSheet(startSheetIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Each Allow property is a flag in the render state. isAllowArrows reads the Hidden flag that
     * setAllowArrows writes, and the other Allow pairs match in the same way.
     */
    public boolean isAllowArrows() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isHidden();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowAutoFill() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isLocked();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowDelete() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isBold();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowEditHeaders() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isItalic();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowFillRange() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isUnderline();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowFormulas() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isStrike();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowInCellEditing() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isWrap();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowMoveRange() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isShrink();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowObjSelections() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isJustify();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowResize() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isIndent();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowSelections() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isRotated();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isAllowTabs() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isMerged();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reports the workbook's needsRecalc flag.
     */
    public boolean isAutoRecalc() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().needsRecalc();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isBorder() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().isEnabled();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Asks CellTransferable whether the clipboard can be pasted into the edit handler.
     */
    public boolean isCanEditPaste() {
        this.getLock();
        try {
            return app.print.CellTransferable.canPaste(this.ssController);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Any exception from hasCellData is swallowed and the method returns false; the finally block
     * still releases the lock.
     */
    public boolean isCanEditPasteSpecial() {
        this.getLock();
        try {
            return app.print.CellTransferable.hasCellData(this.ssController);
        } catch (final Exception ex) {
        } finally {
            this.releaseLock();
        }
        return false;
    }

    public boolean isColHeaderSelected() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().isColumnHeader();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Checks the column first, then reads its hidden flag from the current sheet.
     */
    public boolean isColHidden(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().isColumnHidden(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isCompressed() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().isVisible();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isDefaultRowHeightAutomatic() {
        this.getLock();
        try {
            return this.sheetView.getSheet().hasRowAutoSize();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isEnableProtection() {
        this.getLock();
        try {
            return this.sheetView.getSheet().isAutoFit();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The sheet is validated by getSheetChecked and its isAutoFit flag is returned.
     */
    public boolean isEnableProtection(final int sheetIdx) throws CellException {
        this.getLock();
        try {
            return this.getSheetChecked(sheetIdx).isAutoFit();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isEnterMovesDown() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isPrintable();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isFormatPaintMode() {
        this.getLock();
        try {
            return this.ssController.isFormatPaintMode();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isIterationEnabled() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().isIterative();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection and reads the active cell as a boolean through isTruthy with true.
     */
    public boolean isLogical() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            return this.sheetView.getSheet().isTruthy(this.getActiveRow(),
                    this.getActiveCol(), true);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isLogical(final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().isTruthy(rowIdx, colIdx, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * All checks happen inside the lock through the three-argument getSheetChecked, so a bad sheet
     * gives code 2 and a bad cell gives code 7.
     */
    public boolean isLogical(final int sheetIdx, final int rowIdx,
            final int colIdx) throws CellException {
        this.getLock();
        try {
            final Sheet sheet = this.getSheetChecked(sheetIdx, rowIdx, colIdx);
            return sheet.isTruthy(rowIdx, colIdx, true);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrecisionAsDisplayed() {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().isLocked();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintColHeading() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().printColHeadings;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintGridLines() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().printGridLines;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintHCenter() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().centerHorizontally;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintLandscape() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().landscape;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintLeftToRight() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().overThenDown;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintNoColor() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().noColor;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintRowHeading() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().printRowHeadings;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintScaleFitToPage() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().fitToPage;
        } finally {
            this.releaseLock();
        }
    }

    public boolean isPrintVCenter() {
        this.getLock();
        try {
            return this.sheetView.getSheet().getLayout().centerVertically;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Whether the SheetView's peer is enabled; setRepaint switches it.
     */
    public boolean isRepaint() {
        this.getLock();
        try {
            return this.sheetView.isPeerEnabled();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isRowHeaderSelected() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().isRowHeader();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row is checked against 0..1073741823 and then read from the current sheet.
     */
    public boolean isRowHeightAutomatic(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().isRowAutoSize(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isRowHidden(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            return this.sheetView.getSheet().isRowHidden(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isRowMode() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isCalculated();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isScrollToLastRC() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().isAutoFit();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * getSheetChecked is called only to validate sheetIdx (code 2 when out of range). The answer
     * is the bit at sheetIdx in the layout info, which setSheetSelected sets without that check.
     */
    public boolean isSheetSelected(final int sheetIdx) throws CellException {
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx);
            return this.sheetView.getLayoutInfo().isSetAt(sheetIdx);
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowColHeading() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isEditable();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowEditBar() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().isPrintable();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowEditBarCellRef() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().isLinked();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowFormulas() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isBordered();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowGridLines() {

        this.getLock();
        try {
            return this.sheetView.getRenderState().isVisible();
        } finally {
            this.releaseLock();
        }

    }

    public boolean isShowRowHeading() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isSelectable();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowTypeMarkers() {
        this.getLock();
        try {
            return this.sheetView.getLayoutInfo().isExpanded();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isShowZeroValues() {
        this.getLock();
        try {
            return this.sheetView.getRenderState().isProtected();
        } finally {
            this.releaseLock();
        }
    }

    public boolean isTopLeftHeaderSelected() {
        this.getLock();
        try {
            return this.sheetView.getSelectionRanges().isTopLeft();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Accepts 0 through 9 plus 101 and 102. setMode throws code 2 for anything else, for example
     * 10 or 100.
     */
    private final boolean isValidMode(final short mode) {
        return (mode >= 0 && mode <= 9)
                || mode == 102
                || mode == 101;
    }

    /**
     * initView registers the View as its own KeyListener, but all three handlers are empty, so key
     * events delivered to this listener change nothing.
     */
    public void keyPressed(final java.awt.event.KeyEvent event) {
    }

    public void keyReleased(final java.awt.event.KeyEvent event) {
    }

    public void keyTyped(final java.awt.event.KeyEvent event) {
    }

    /**
     * Shows the prompt through the text control's lookupIndex and returns its result, which
     * clearCells compares with YES. The lock is held for the whole lookupIndex call.
     */
    public int messageBox(final String text, final String title,
            final short flags) {
        this.getLock();
        try {
            return this.getTextControl().lookupIndex(text, title, flags);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Both the source rectangle and its moved position must fit the sheet. A bad source throws
     * code 7. A bad destination throws code 2: startRow 10 with deltaRow -11 would land on row -1.
     * shiftCells receives the deltas with both flags false.
     */
    public void moveRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final int deltaRow,
            final int deltaCol) throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        if (startRow + deltaRow < 0 || endRow + deltaRow > 1073741823
                || startCol + deltaCol < 0 || endCol + deltaCol > 32767) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.ssController.getFormatter().shiftCells(startRow, startCol, endRow,
                    endCol, deltaRow, deltaCol, false, false, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Passes to the formatter's detachFirstChain; objectSendToBack calls detachSecondChain
     * instead.
     */
    public void objectBringToFront() {
        this.getLock();
        try {
            this.ssController.getFormatter().detachFirstChain();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * mapRectToCells fills an app.draw.Rect, whose left, top, width and height are copied into
     * pixelRect; its int result is returned cast to short.
     */
    public short objectPosToPixels(final double leftEdge, final double topEdge,
            final double rightEdge, final double bottomEdge,
            final Rectangle pixelRect) throws CellException {
        this.getLock();
        try {
            final app.draw.Rect pixelPos = new app.draw.Rect();
            final int retCode = this.sheetView.mapRectToCells(leftEdge, topEdge, rightEdge,
                    bottomEdge, pixelPos);
            pixelRect.setBounds(pixelPos.left, pixelPos.top,
                    pixelPos.getWidth(), pixelPos.getHeight());
            return (short) retCode;
        } finally {
            this.releaseLock();
        }
    }

    public short objectPosToTwips(final double leftEdge, final double topEdge,
            final double rightEdge, final double bottomEdge,
            final Rectangle twipsRect) throws CellException {
        this.getLock();
        try {
            final app.draw.Rect twipsPos = new app.draw.Rect();
            final int retCode = this.sheetView.mapRectToCellsTwips(leftEdge, topEdge, rightEdge,
                    bottomEdge, twipsPos);
            twipsRect.setBounds(twipsPos.left, twipsPos.top,
                    twipsPos.right, twipsPos.bottom);
            return (short) retCode;
        } finally {
            this.releaseLock();
        }
    }

    public void objectSendToBack() {
        this.getLock();
        try {
            this.ssController.getFormatter().detachSecondChain();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Maps a cell rectangle to pixels and copies left, top, width and height into pixelRect; the
     * int result from the SheetView is returned cast to short.
     */
    public short rangeToPixels(final int startRow, final int startCol,
            final int endRow, final int endCol, final Rectangle pixelRect)
            throws CellException {
        this.getLock();
        try {
            final app.draw.Rect pixelPos = new app.draw.Rect();
            final int retCode = this.sheetView.mapCellsToRect(startRow, startCol, endRow,
                    endCol, pixelPos);
            pixelRect.setBounds(pixelPos.left, pixelPos.top,
                    pixelPos.getWidth(), pixelPos.getHeight());
            return (short) retCode;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The twips counterpart of rangeToPixels, using mapCellsToRectTwips with the same copying of
     * width and height.
     */
    public short rangeToTwips(final int rowIdx1, final int colIdx1,
            final int rowIdx2, final int colIdx2, final Rectangle twipsRect)
            throws CellException {
        this.getLock();
        try {
            final app.draw.Rect twipsPos = new app.draw.Rect();
            final int retCode = this.sheetView.mapCellsToRectTwips(rowIdx1, colIdx1, rowIdx2,
                    colIdx2, twipsPos);
            twipsRect.setBounds(twipsPos.left, twipsPos.top,
                    twipsPos.getWidth(), twipsPos.getHeight());
            return (short) retCode;
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The XLSX source is built before resetAll. A failure while constructing the source throws
     * before the current workbook is cleared.
     */
    public void readXLSX(final String filename) throws java.io.IOException,
            javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, CellException {
        this.getLock();
        try {
            final XlsxSource source = new XlsxSource(filename);
            this.sheetView.getWorkbook().resetAll();
            final XlsxImporter xlsxImporter = new XlsxImporter(source, this);
            xlsxImporter.loadWorkbook();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Clears the workbook and loads the XML stream into it through a loader bound to this view.
     * The stream is not closed here, so the caller keeps ownership of it.
     */
    public void readXML(final java.io.InputStream in)
            throws java.io.IOException, CellException,
            javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().resetAll();
            final SpreadsheetXmlLoader xmlLoader = new SpreadsheetXmlLoader(
                    this);
            xmlLoader.load(in);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The inner finally closes the file whether loading succeeds or not. The lock pair nests
     * around readXML(InputStream)'s own pair.
     */
    public void readXML(final String filename) throws java.io.IOException,
            CellException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        this.getLock();
        try {
            final FileInputStream in = new FileInputStream(filename);
            try {
                this.readXML(in);
            } finally {
                in.close();
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Reads into the current workbook and returns the workbook's short result. The stream is left
     * open for the caller.
     */
    public short read(final InputStream in) throws java.io.IOException,
            CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().read(in);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Only lowercase http:, https: and file: prefixes go to readURL, because startsWith is
     * case-sensitive. Any other string, including one starting with HTTP:, is read as a local
     * file.
     */
    public short read(final String filePath) throws java.io.IOException,
            CellException {
        this.getLock();
        try {
            if (filePath.startsWith("http:") || filePath.startsWith("https:")
                    || filePath.startsWith("file:")) {
                return this.readURL(filePath);
            }
            return this.sheetView.getWorkbook().readFile(filePath);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Routes URLs the same way as read(String); only the local-file branch passes the password to
     * readFile.
     */
    public short read(final String filePath, final String password)
            throws java.io.IOException, CellException {
        this.getLock();
        try {
            if (filePath.startsWith("http:") || filePath.startsWith("https:")
                    || filePath.startsWith("file:")) {
                return this.readURL(filePath);
            }
            return this.sheetView.getWorkbook().readFile(filePath, password);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Loads a workbook from a byte array; writeToBlob produces the matching bytes with toBytes.
     */
    public short readFromBlob(final byte[] bytes) throws CellException,
            java.io.IOException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().load(bytes);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Java serialization calls this instead of a constructor, so every transient field is still
     * null. removeAll clears any child components restored with the panel, and initView with
     * deferInit true rebuilds the view around a new Workbook before the stored data is loaded into
     * it.
     */
    private void readObject(final java.io.ObjectInputStream input)
            throws java.io.IOException, ClassNotFoundException {
        final app.model.DateContext dateCtx = null;
        this.removeAll();
        this.initView(null, dateCtx, true);
        this.getLock();
        try {
            // 0: workbook data follows inline, 1: only the file name was stored
            final short format = input.readShort();
            switch (format) {
            case 0:
                // Format 0 reads the workbook data straight from the object stream, wrapped in a
                // ResettableInputStream; writeObject saved it with unit kind 13.
                this.sheetView.getWorkbook().load(new app.stream.ResettableInputStream(input),
                        null);
                break;
            case 1:
                // Format 1 first tries to share the workbook of an open view with the same file
                // name, and reads the file from disk only when no such view is found.
                this.fileName = input.readUTF();
                if (!this.attachToOpenView(this.fileName)) {
                    this.sheetView.getWorkbook().readFile(this.fileName);
                }
                break;
            default:
                throw new java.io.IOException("Unsupported format");
            }
        } catch (final CellException cellEx) {
            // readObject may only throw IOException or ClassNotFoundException, so a CellException
            // is rethrown as an IOException carrying its message.
            throw new java.io.IOException(cellEx.getMessage());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * A malformed string throws MalformedURLException from the URL constructor before any lock is
     * taken.
     */
    public short readURL(final String filePath)
            throws java.net.MalformedURLException, java.io.IOException,
            CellException {
        return this.readURL(new java.net.URL(filePath));
    }

    /**
     * Builds an http URL from host, port and path and reads it through readURL(URL).
     */
    public short readURL(final String host, final int port,
            final String filePath) throws java.net.MalformedURLException,
            java.io.IOException, CellException {
        return this.readURL(new java.net.URL("http", host, port, filePath));
    }

    /**
     * Opens the URL's stream, reads it into the current workbook and closes it in a finally block,
     * so the stream is closed on failure too.
     */
    public short readURL(final java.net.URL url) throws java.io.IOException,
            CellException {
        this.getLock();
        try {
            final InputStream in = url.openStream();
            try {
                return this.getBook().read(in);
            } finally {
                in.close();
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Forces a full workbook recalculation, unlike checkRecalc, which calls recalcIfChanged.
     */
    public void recalc() throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().recalc();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Ends the update that getLock began. It is called from finally blocks so that an exception
     * inside a method still balances the pair.
     */
    public void releaseLock() {
        this.sheetView.endUpdate();
    }

    public void removeCancelEditListener(final CancelEditListener listener) {
        this.getLock();
        try {
            this.removeListener(this.cancelEditListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Checks the column, then removes it from the layout's column break set.
     */
    public void removeColPageBreak(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().getColBreaks().remove(colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public void removeEndEditListener(final EndEditListener listener) {
        this.getLock();
        try {
            this.removeListener(this.endEditListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeEndRecalcListener(final EndRecalcListener listener) {
        this.getLock();
        try {
            this.removeListener(this.endRecalcListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Removes only the first occurrence, following Vector.removeElement, so a listener added twice
     * needs two removals. A null list means nothing was ever added, and nothing happens.
     */
    private final void removeListener(final Vector vector,
            final EventListener listener) {
        this.getLock();
        try {
            if (vector != null) {
                vector.removeElement(listener);
            }
        } finally {
            this.releaseLock();
        }
    }

    public void removeModifiedListener(final ModifiedListener listener) {
        this.getLock();
        try {
            this.flushModifiedEvents();
            this.removeListener(this.modifiedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeObject(final GRObject objBean) throws CellException {
        this.getLock();
        try {
            this.sheetView.getSheet().removeObject(objBean);
        } finally {
            this.releaseLock();
        }
    }

    public void removeObjectListener(final ObjectListener listener) {
        this.getLock();
        try {
            this.removeListener(this.objectListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Requires a selection and removes both the column break at the active column and the row
     * break at the active row, index 0 included.
     */
    public void removePageBreak() throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            this.sheetView.getSheet().getLayout().getColBreaks().remove(this.getActiveCol());
            this.sheetView.getSheet().getLayout().getRowBreaks().remove(this.getActiveRow());
        } finally {
            this.releaseLock();
        }
    }

    public void removeRowPageBreak(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().getRowBreaks().remove(rowIdx);
        } finally {
            this.releaseLock();
        }
    }

    public void removeSelectionChangedListener(
            final SelectionChangedListener listener) {
        this.getLock();
        try {
            this.removeListener(this.selectionChangedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeStartEditListener(final StartEditListener listener) {
        this.getLock();
        try {
            this.removeListener(this.startEditListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeStartRecalcListener(final StartRecalcListener listener) {
        this.getLock();
        try {
            this.removeListener(this.startRecalcListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeUpdateListener(final UpdateListener listener) {
        this.getLock();
        try {
            this.removeListener(this.updateListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeValidationFailedListener(
            final ValidationFailedListener listener) {
        this.getLock();
        try {
            this.removeListener(this.validationFailedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    public void removeViewChangedListener(final ViewChangedListener listener) {
        this.getLock();
        try {
            this.removeListener(this.viewChangedListeners, listener);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Hands the replacement to the searcher from an earlier find; a null startAfter fails as soon
     * as replace is called on it.
     */
    public boolean replace(final String searchText, final String replaceWith,
            final int searchOptions, final RangeSearcher startAfter)
            throws CellException {
        this.getLock();
        try {
            return startAfter.replace(searchText, replaceWith, searchOptions);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Sets the model's format index to maxDepth; unwindLock returns the current value.
     */
    public void rewindLock(final int maxDepth) {
        this.getModel().setFormatIndex(maxDepth);
    }

    /**
     * Keeps only the three low bytes, so 0xFF336699 and 0x336699 both give the opaque Color(51,
     * 102, 153).
     */
    static public java.awt.Color rgb2Color(final int rgbValue) {
        return new java.awt.Color((rgbValue >> 16) & 0xFF,
                (rgbValue >> 8) & 0xFF, rgbValue & 0xFF);
    }

    /**
     * Saves the SheetView's view state; transactStart calls it before pushing the workbook state.
     */
    public void saveWindowInfo() {
        this.getLock();
        try {
            this.getSSView().saveViewState();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The cell is checked against the sheet limits and then made the selection's active cell.
     */
    public void setActiveCell(final int rowIdx, final int colIdx)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().setActiveCell(rowIdx, colIdx);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowArrows(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setHidden(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowAutoFill(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setLocked(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowDelete(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setBold(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowEditHeaders(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setItalic(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowFillRange(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setUnderline(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowFormulas(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setStrike(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowInCellEditing(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setWrap(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowMoveRange(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setShrink(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowObjectSelections(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setJustify(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowResize(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setIndent(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowSelections(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setRotated(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setAllowTabs(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setMerged(allow);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Accepts indices from 0 up to and including the current count, so an index equal to
     * getAutoFillItemsCount() is allowed here although getAutoFillItems would reject it. The value
     * is passed to addName at that index.
     */
    public void setAutoFillItems(final int index, final String value)
            throws CellException {
        this.getLock();
        try {
            if (index < 0 || index > this.getAutoFillItemsCount()) {
                throw new CellException((short) 2);
            }
            this.sheetView.getWorkbook().getNameList().addName(index, value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Switches the workbook's automatic recalculation through setAutoRecalc.
     */
    public void setAutoRecalc(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setAutoRecalc(enabled);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The colour is stored as the palette index that nearestIndex returns for its RGB value.
     * getBackColor rebuilds a Color from the palette entry at that index, so it can return a
     * different colour when the palette has no exact match.
     */
    public void setBackColor(final java.awt.Color value) {
        this.getLock();
        try {
            final int colorIdx = this.sheetView.createStyle().nearestIndex(value.getRGB(),
                    1);
            this.sheetView.getRenderState().setLineWidth(colorIdx);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stores the border flag in the layout info, where isBorder reads it.
     */
    public void setBorder(final boolean border) {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setEnabled(border);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Only x, y, width and height reach setBounds; the clip and header arguments are ignored.
     */
    public void setBoundsWithClip(final int x, final int y, final int width,
            final int height, final int clipWidth, final int clipHeight,
            final int rowHeaderWidth, final int rowHeaderHeight) {
        this.setBounds(x, y, width, height);
    }

    /**
     * The setCellFormat overloads mirror the getCellFormat ones: selection through the formatter,
     * a rectangle on the current sheet, or a rectangle across a sheet span.
     */
    public void setCellFormat(final CellFormat format) throws CellException {
        this.getLock();
        try {
            format.setCellFormats(this.ssController.getFormatter());
        } finally {
            this.releaseLock();
        }
    }

    public void setCellFormat(final CellFormat format, final int startRow,
            final int startCol, final int endRow, final int endCol)
            throws CellException {
        this.getLock();
        try {
            format.setCellFormats(this.sheetView.getSheet(), startRow, startCol,
                    endRow, endCol);
        } finally {
            this.releaseLock();
        }
    }

    public void setCellFormat(final CellFormat format, final int startRow,
            final int startCol, final int endRow, final int endCol,
            final int startSheet, final int endSheet) throws CellException {
        this.getLock();
        try {
            format.setCellFormats(this.sheetView.getWorkbook(), startSheet, startRow,
                    startCol, endSheet, endRow, endCol);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Pastes plain text at the active cell and selects the result; setClipValues does the same
     * with delimiting on.
     */
    public void setClip(final String data) throws CellException {
        this.setClipText(data, false);
    }

    /**
     * Throws code 35 when nothing is selected. Otherwise it pastes data starting at the active
     * cell and then selects the RangeRef returned by setTabbedText.
     */
    private final void setClipText(final String data, final boolean delimit)
            throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            final RangeRef selRange = this.setTabbedText(this.getActiveRow(),
                    this.getActiveCol(), delimit, data);
            this.setSelection(selRange);
        } finally {
            this.releaseLock();
        }
    }

    public void setClipValues(final String data) throws CellException {
        this.setClipText(data, true);
    }

    /**
     * Replaces the clipboard that CellTransferable uses for copy, cut and paste.
     */
    static public void setClipboard(final java.awt.datatransfer.Clipboard clipboard) {
        app.print.CellTransferable.setClipboard(clipboard);
    }

    /**
     * -1 selects whole rows: the first range's rows row1..row2 across columns 0..32767, with the
     * active cell at (row1, 0). Any other value must be a valid column and moves the active cell
     * within the current row.
     */
    public void setCol(final int colIdx) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            if (colIdx == -1) {
                final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
                this.applySelection(selRange.row1, 0, selRange.row2, 32767,
                        selRange.row1, 0, true);
            } else {
                this.checkColumn(colIdx);
                this.setActiveCell(this.getActiveRow(), colIdx);
            }
        } finally {
            this.releaseLock();
        }
    }

    public void setColHeaderSelected(final boolean selected) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().setColumnHeader(selected);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The column range is checked and then the formatter's setBlockFlag sets or clears the hidden
     * flag across it.
     */
    public void setColHidden(final int startCol, final int endCol,
            final boolean hidden) throws CellException {
        this.checkColumnRange(startCol, endCol);
        this.getLock();
        try {
            this.ssController.getFormatter().setBlockFlag(startCol, endCol, hidden);
        } finally {
            this.releaseLock();
        }
    }

    public void setColHidden(final int colIdx, final boolean hidden)
            throws CellException {
        this.setColHidden(colIdx, colIdx, hidden);
    }

    /**
     * The column is checked and the text may be null or at most 255 characters; 256 characters
     * throw code 25 before the lock is taken.
     */
    public void setColText(final int colIdx, final String text)
            throws CellException {
        this.checkColumn(colIdx);
        if (text != null && text.length() > 255) {
            throw new CellException((short) 25);
        }
        this.getLock();
        try {
            this.ssController.getFormatter().setStringAt(colIdx, text);
        } finally {
            this.releaseLock();
        }
    }

    public void setColWidth(final int colIdx, final int width)
            throws CellException {
        this.setColWidth(colIdx, colIdx, width, false);
    }

    /**
     * The column range is checked and then passed with width and hidden to the formatter's
     * setIntAt.
     */
    public void setColWidth(final int startCol, final int endCol,
            final int width, final boolean hidden) throws CellException {
        this.checkColumnRange(startCol, endCol);
        this.getLock();
        try {
            this.ssController.getFormatter().setIntAt(startCol, endCol, width,
                    hidden);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The ranges are not checked here; the sheet auto-fits the columns using the render state and
     * the wrap flag.
     */
    public void setColWidthAuto(final int startCol, final int endCol,
            final int startRow, final int endRow, final boolean wrap)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getSheet().autoFitColumns(this.sheetView.getRenderState(),
                    startCol, endCol, startRow, endRow, wrap);
        } finally {
            this.releaseLock();
        }
    }

    public void setColWidthTwips(final int colIdx, final int width)
            throws CellException {
        this.setColWidthTwips(colIdx, colIdx, width, false);
    }

    /**
     * The twips version goes through the formatter's setCellIndex after the same range check.
     */
    public void setColWidthTwips(final int startCol, final int endCol,
            final int width, final boolean hidden) throws CellException {
        this.checkColumnRange(startCol, endCol);
        this.getLock();
        try {
            this.ssController.getFormatter().setCellIndex(startCol, endCol, width,
                    hidden);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Only units 1 sets the workbook's protected flag; any other value clears it. getColWidthTwips
     * skips the charWidthToTwips conversion when the flag is set.
     */
    public void setColWidthUnits(final short units) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setProtected(
                    units == 1);
        } finally {
            this.releaseLock();
        }
    }

    public void setCompressed(final boolean compressed) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setVisible(compressed);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The width is passed to the formatter's disableIndex.
     */
    public void setDefaultColWidth(final int width) throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().disableIndex(width);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Sets the default font through the workbook; getDefaultFontName and getDefaultFontSize read
     * it back from font 0.
     */
    public void setDefaultFont(final String fontFace, final int fontSize) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setDefaultFont(fontFace, fontSize);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Keeps the current size and changes only the name; setDefaultFontSize keeps the name instead.
     */
    public void setDefaultFontName(final String name) {
        this.getLock();
        try {
            this.setDefaultFont(name, this.getDefaultFontSize());
        } finally {
            this.releaseLock();
        }
    }

    public void setDefaultFontSize(final int size) {
        this.getLock();
        try {
            this.setDefaultFont(this.getDefaultFontName(), size);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * setDefaultRowHeight passes the height with false to the formatter's enableIndex;
     * setDefaultRowHeightAutomatic passes -1 with its flag.
     */
    public void setDefaultRowHeight(final int height) throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().enableIndex(height, false);
        } finally {
            this.releaseLock();
        }
    }

    public void setDefaultRowHeightAutomatic(final boolean autoHeight)
            throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().enableIndex(-1, autoHeight);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The reference is stored relative to the active cell; setDefinedNameLocal does the same in
     * reference style 1 through defineNameFormula.
     */
    public void setDefinedName(final String name, final String reference)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().defineName(name, reference, this.getActiveRow(),
                    this.getActiveCol());
        } finally {
            this.releaseLock();
        }
    }

    public void setDefinedNameLocal(final String name, final String reference)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().defineNameFormula(this.getActiveRow(),
                    this.getActiveCol(), name, reference, 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The flag goes to the formatter's setGlobalFlag.
     */
    public void setEnableProtection(final boolean allow) {
        this.getLock();
        try {
            this.ssController.getFormatter().setGlobalFlag(allow);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stored as the render state's printable flag, which isEnterMovesDown reads.
     */
    public void setEnterMovesDown(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setPrintable(enabled);
        } finally {
            this.releaseLock();
        }
    }

    public void setEntry(final int sheetIdx, final int rowIdx,
            final int colIdx, final String formula) throws CellException {
        this.getLock();
        try {
            this.textBuffer.setText(formula);
            // The sheet index, row and column are all checked before the entry is written.
            final Sheet sheet = this.getSheetChecked(sheetIdx, rowIdx, colIdx);
            sheet.enterValue(this.sheetView, rowIdx, colIdx, this.textBuffer);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row and column are checked before the lock, and the text goes through the shared
     * textBuffer to the formatter's setValueAt on the current sheet.
     */
    public void setEntry(final int rowIdx, final int colIdx,
            final String formula) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.textBuffer.setText(formula);
            this.ssController.getFormatter().setValueAt(this.sheetView, rowIdx, colIdx,
                    this.textBuffer);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Throws code 35 when nothing is selected, then enters the text at the active cell in the same
     * way.
     */
    public void setEntry(final String formula) throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            this.textBuffer.setText(formula);
            this.ssController.getFormatter().setValueAt(this.sheetView, this.getActiveRow(),
                    this.getActiveCol(), this.textBuffer);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The cell is named by a reference string and the formula goes straight to the current sheet's
     * setValueAt.
     */
    public void setEntry(final String cellRef, final String formula)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getSheet().setValueAt(cellRef, formula);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Works like setBackColor, except that the nearest index comes from the workbook palette with
     * argument 2 and is stored in the render state's row-height slot.
     */
    public void setExtraColor(final java.awt.Color value) {
        this.getLock();
        try {
            final Workbook book = this.sheetView.getWorkbook();
            final int colorIdx = book.getPalette().nearestIndex(value.getRGB(),
                    2);
            this.sheetView.getRenderState().setRowHeight(colorIdx);
        } finally {
            this.releaseLock();
        }
    }

    public void setFileName(final String fileName) throws java.io.IOException {
        this.getLock();
        try {
            // The name is stored before anything is read, so it stays set even when loading fails,
            // and writeObject will then store this name.
            this.fileName = fileName;
            // An empty or null name only clears the stored name. A CellException from the read
            // is rethrown as an IOException.
            if (fileName != null && fileName.length() > 0
                    && !this.attachToOpenView(fileName)) {
                this.read(fileName);
            }
        } catch (final CellException cellEx) {
            throw new java.io.IOException(cellEx.getMessage());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Changes the first fixed column and keeps the current count; setFixedCols(int) keeps the
     * start and changes the count.
     */
    public void setFixedCol(final int fixedCol) throws CellException {
        this.setFixedCols(fixedCol, this.getFixedCols());
    }

    public void setFixedCols(final int fixedCols) throws CellException {
        this.setFixedCols(this.getFixedCol(), fixedCols);
    }

    /**
     * start + count may reach 32768, one past the last column: start 32760 with 8 columns passes,
     * while 9 columns throw code 7.
     */
    public void setFixedCols(final int startCol, final int numCols)
            throws CellException {
        this.getLock();
        try {
            if (startCol < 0 || numCols < 0 || startCol + numCols > 32768) {
                throw new CellException((short) 7);
            }
            this.sheetView.getRenderState().setTopMargin(startCol);
            this.sheetView.getRenderState().setTopPadding(numCols);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Changes the first fixed row and keeps the current count; setFixedRows(int) keeps the start
     * and changes the count.
     */
    public void setFixedRow(final int startRow) throws CellException {
        this.setFixedRows(startRow, this.getFixedRows());
    }

    public void setFixedRows(final int numRows) throws CellException {
        this.setFixedRows(this.getFixedRow(), numRows);
    }

    /**
     * 1 << 30 is 1073741824, one past the last row index, so startRow + numRows may end exactly at
     * the bottom of the sheet.
     */
    public void setFixedRows(final int startRow, final int numRows)
            throws CellException {
        this.getLock();
        try {
            if (startRow < 0 || numRows < 0 || startRow + numRows > 1 << 30) {
                throw new CellException((short) 7);
            }
            this.sheetView.getRenderState().setLeftMargin(startRow);
            this.sheetView.getRenderState().setLeftPadding(numRows);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * true starts format painting through the edit handler; false clears the pending format.
     */
    public void setFormatPaintMode(final boolean enabled) throws CellException {
        this.getLock();
        try {
            if (enabled) {
                this.ssController.startFormatPaint();
            } else {
                this.ssController.clearPendingFormat();
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Writes through Sheet.setFormula in reference style 256, bypassing the edit handler. The row
     * and column are checked before the lock and the sheet index inside it.
     */
    public void setFormula(final int sheetIdx, final int rowIdx,
            final int colIdx, final String formula) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx).setFormula(rowIdx, colIdx, formula,
                    256);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The current-sheet overloads go through the formatter's setNamedValue with false and style
     * 256; the Local versions use style 1.
     */
    public void setFormula(final int rowIdx, final int colIdx,
            final String formula) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.ssController.getFormatter().setNamedValue(rowIdx, colIdx, false,
                    formula, 256);
        } finally {
            this.releaseLock();
        }
    }

    public void setFormula(final String formula) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            this.ssController.getFormatter().setNamedValue(this.getActiveRow(),
                    this.getActiveCol(), false, formula, 256);
        } finally {
            this.releaseLock();
        }
    }

    public void setFormulaLocal(final int sheetIdx, final int rowIdx,
            final int colIdx, final String formula) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx).setFormula(rowIdx, colIdx, formula,
                    1);
        } finally {
            this.releaseLock();
        }
    }

    public void setFormulaLocal(final int rowIdx, final int colIdx,
            final String formula) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.ssController.getFormatter().setNamedValue(rowIdx, colIdx, false,
                    formula, 1);
        } finally {
            this.releaseLock();
        }
    }

    public void setFormulaLocal(final String formula) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            this.ssController.getFormatter().setNamedValue(this.getActiveRow(),
                    this.getActiveCol(), false, formula, 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Writes the workbook's format name, which getGroup reads.
     */
    public void setGroup(final String value) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setFormatName(value);
        } finally {
            this.releaseLock();
        }
    }

    public void setHeaderHeight(final int height) throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().setFlag(height, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Passes the left, top and top-left header flags to the selection ranges in one call.
     */
    public void setHeaderSelection(final boolean left, final boolean top,
            final boolean topLeft) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().setHeaderSelection(left, top, topLeft);
        } finally {
            this.releaseLock();
        }
    }

    public void setHeaderWidth(final int width) throws CellException {
        this.getLock();
        try {
            this.ssController.getFormatter().setFormatIndex(width);
        } finally {
            this.releaseLock();
        }
    }

    public void setIterationEnabled(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setIterative(enabled);
        } finally {
            this.releaseLock();
        }
    }

    public void setIterationMax(final int value) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setIterationLimit(value);
        } finally {
            this.releaseLock();
        }
    }

    public void setIterationMaxChange(final double value) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setTolerance(value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The column is checked and becomes the SheetView's scroll column.
     */
    public void setLeftCol(final int leftCol) throws CellException {
        this.checkColumn(leftCol);
        this.getLock();
        try {
            this.sheetView.setScrollCol(leftCol);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Validates sheet, row and column inside the lock and writes the boolean straight to that
     * sheet.
     */
    public void setLogical(final int sheetIdx, final int rowIdx,
            final int colIdx, final boolean value) throws CellException {
        this.getLock();
        try {
            final Sheet sheet = this.getSheetChecked(sheetIdx, rowIdx, colIdx);
            sheet.setBoolean(rowIdx, colIdx, value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The current-sheet variants write the boolean through the formatter's setRangeFlag.
     */
    public void setLogical(final int rowIdx, final int colIdx,
            final boolean value) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.ssController.getFormatter().setRangeFlag(rowIdx, colIdx, value);
        } finally {
            this.releaseLock();
        }
    }

    public void setLogical(final boolean value) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            this.ssController.getFormatter().setRangeFlag(this.getActiveRow(),
                    this.getActiveCol(), value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The lower bound is the current getMinCol(), read before this method takes the lock. For
     * example, with a minimum column of 5, setMaxCol(4) throws code 2.
     */
    public void setMaxCol(final int col) throws CellException {
        if (col < this.getMinCol() || col > 32767) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getRenderState().setMaxRow(col);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Same rule for rows: the value must lie between getMinRow() and 1073741823.
     */
    public void setMaxRow(int row) throws CellException {
        if (row < this.getMinRow() || row > 1073741823) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getRenderState().setMaxColumn(row);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * No bound check is made; the value goes straight to the render state.
     */
    public void setMinCol(final int col) throws CellException {
        this.getLock();
        try {
            this.sheetView.getRenderState().setStartRow(col);
        } finally {
            this.releaseLock();
        }
    }

    public void setMinRow(int row) throws CellException {
        this.getLock();
        try {
            this.sheetView.getRenderState().setStartColumn(row);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The mode is checked with isValidMode inside the lock and then handed to the edit handler.
     */
    public void setMode(final short mode) throws CellException {
        this.getLock();
        try {
            if (!this.isValidMode(mode)) {
                throw new CellException((short) 2);
            }
            this.ssController.setMode(mode);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Passes the count to the workbook's setSheetCount; this method does not check it.
     */
    public void setNumSheets(final int numSheets) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setSheetCount(numSheets);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Throws code 35 when nothing is selected, then writes the number at the active cell through
     * the formatter.
     */
    public void setNumber(final double value) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            this.ssController.getFormatter().setNumber(this.getActiveRow(),
                    this.getActiveCol(), value);
        } finally {
            this.releaseLock();
        }
    }

    public void setNumber(final int rowIdx, final int colIdx,
            final double value) throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.ssController.getFormatter().setNumber(rowIdx, colIdx, value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Validates sheet, row and column inside the lock and writes the number directly to that
     * sheet.
     */
    public void setNumber(final int sheetIdx, final int rowIdx,
            final int colIdx, final double value) throws CellException {
        this.getLock();
        try {
            final Sheet sheet = this.getSheetChecked(sheetIdx, rowIdx, colIdx);
            sheet.setNumber(rowIdx, colIdx, value);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Public indices 0..55 map to palette slots 8..63, the same mapping getPaletteEntry reads.
     * Only red, green and blue are stored; alpha is dropped.
     */
    public void setPaletteEntry(final int index, final java.awt.Color value)
            throws CellException {
        if (index < 0 || index > 55) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getWorkbook().setPaletteColor(index + 8, value.getRed(),
                    value.getGreen(), value.getBlue());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Only 0 and 1 pass; other values throw code 2 before the lock is taken.
     */
    public void setPolyEditMode(final short mode) throws CellException {
        if (mode != 0 && mode != 1) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.ssController.setPolyMode(mode);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The flag goes to the workbook's setSuspended.
     */
    public void setPrecisionAsDisplayed(final boolean wysiwyg) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setSuspended(wysiwyg);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Builds one absolute reference per selected range, comma-separated, skipping ranges for which
     * isAll() is true. Rows 0..4 by columns 0..1 give '$', column 0's name, '$1:$', column 1's
     * name, '$5'. If no range is written, the empty string is stored.
     */
    public void setPrintArea() throws CellException {
        this.getLock();
        try {
            this.textBuffer.reset();
            final app.model.TextBuffer areaBuf = this.textBuffer;
            for (int i = 0; i < this.sheetView.getSelectionRanges().size(); i++) {
                final CellRange2 range = this.sheetView.getSelectionRanges().get(i);
                if (!range.isAll()) {
                    if (areaBuf.length > 0) {
                        areaBuf.append(',');
                    }
                    final int startRow = range.row1;
                    final int startCol = range.col1;
                    this.sheetView.getWorkbook();
                    areaBuf.append('$');
                    Workbook.writeColumnName(startCol, areaBuf);
                    areaBuf.append('$');
                    areaBuf.append(startRow + 1);
                    areaBuf.append(':');
                    final int endRow = range.row2;
                    final int endCol = range.col2;
                    this.sheetView.getWorkbook();
                    areaBuf.append('$');
                    Workbook.writeColumnName(endCol, areaBuf);
                    areaBuf.append('$');
                    areaBuf.append(endRow + 1);
                }
            }
            // The text is turned into a String before setPrintArea(String) runs, and that method
            // does not touch textBuffer.
            this.setPrintArea(areaBuf.toString());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stores the print area as a workbook property in reference style 256; setPrintAreaLocal uses
     * style 1.
     */
    public void setPrintArea(final String value) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setPropertyString(value, 256);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintAreaLocal(final String value) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setPropertyString(value, 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Every print-layout setter assigns its layout field and then calls markDirty(true), in that
     * order.
     */
    public void setPrintBottomMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().bottomMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintColHeading(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().printColHeadings = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintFooter(final String value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().footer = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintFooterMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().footerMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintGridLines(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().printGridLines = allow;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintHCenter(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().centerHorizontally = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintHeader(final String value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().header = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintHeaderMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().headerMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintLandscape(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().landscape = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintLeftMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().leftMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintLeftToRight(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().overThenDown = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintNoColor(final boolean noColor) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().noColor = noColor;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintRightMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().rightMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintRowHeading(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().printRowHeadings = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Accepts 10 through 400; the value is stored as a short.
     */
    public void setPrintScale(final int scale) throws CellException {
        if (scale < 10 || scale > 400) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().scale = (short) scale;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The page counts are checked only when fitToPage is true. (100, false, 0, 0) is accepted and
     * stores zero page counts, while (100, true, 0, 1) throws code 2.
     */
    public void setPrintScale(final int scale, final boolean fitToPage,
            final int vPages, final int hPages) throws CellException {
        if (scale < 10 || scale > 400
                || (fitToPage && (vPages < 1 || hPages < 1))) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().scale = (short) scale;
            this.sheetView.getSheet().getLayout().fitToPage = fitToPage;
            this.sheetView.getSheet().getLayout().fitHeight = vPages;
            this.sheetView.getSheet().getLayout().fitWidth = hPages;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The horizontal page count must be at least 1 whether or not fit-to-page is on;
     * setPrintScaleFitVPages applies the same rule.
     */
    public void setPrintScaleFitHPages(final int value) throws CellException {
        if (value < 1) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().fitWidth = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintScaleFitToPage(final boolean enabled)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().fitToPage = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintScaleFitVPages(final int value) throws CellException {
        if (value < 1) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().fitHeight = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Writes only ranges that are whole rows or whole columns but not both. A full-row band
     * passes; the whole sheet, where both flags are set, and an ordinary block, where neither is
     * set, are skipped.
     */
    public void setPrintTitles() throws CellException {
        this.getLock();
        try {
            this.textBuffer.reset();
            final app.model.TextBuffer titlesBuf = this.textBuffer;
            for (int i = 0; i < this.sheetView.getSelectionRanges().size(); i++) {
                final CellRange2 range = this.sheetView.getSelectionRanges().get(i);
                final boolean allRows = range.isAllRows();
                final boolean allCols = range.isAllColumns();
                if ((allRows || allCols) && allRows != allCols) {
                    if (titlesBuf.length > 0) {
                        titlesBuf.append(',');
                    }
                    final int startRow = range.row1;
                    final int startCol = range.col1;
                    this.sheetView.getWorkbook();
                    titlesBuf.append('$');
                    Workbook.writeColumnName(startCol, titlesBuf);
                    titlesBuf.append('$');
                    titlesBuf.append(startRow + 1);
                    titlesBuf.append(':');
                    final int endRow = range.row2;
                    final int endCol = range.col2;
                    this.sheetView.getWorkbook();
                    titlesBuf.append('$');
                    Workbook.writeColumnName(endCol, titlesBuf);
                    titlesBuf.append('$');
                    titlesBuf.append(endRow + 1);
                }
            }
            this.setPrintTitles(titlesBuf.toString());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stores the titles through the Alt property setter in reference style 256;
     * setPrintTitlesLocal uses style 1.
     */
    public void setPrintTitles(final String value) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setPropertyStringAlt(value, 256);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintTitlesLocal(final String value) throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setPropertyStringAlt(value, 1);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintTopMargin(final double value) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().topMargin = value;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrintVCenter(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getSheet().getLayout().centerVertically = enabled;
            this.sheetView.getSheet().getLayout().markDirty(true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Enables or disables the SheetView's peer; isRepaint reads the same flag.
     */
    public void setRepaint(final boolean allowRepaint) {
        this.getLock();
        try {
            this.sheetView.setPeerEnabled(allowRepaint);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * -1 selects whole columns: rows 0..1073741823 over the first range's columns col1..col2, with
     * the active cell at (0, col1). Any other value must be a valid row and moves the active cell
     * within the current column.
     */
    public void setRow(final int rowIdx) throws CellException {
        this.getLock();
        try {
            this.requireSelection();
            if (rowIdx == -1) {
                final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
                this.applySelection(0, selRange.col1, 1073741823, selRange.col2, 0,
                        selRange.col1, true);
            } else {
                this.checkRow(rowIdx);
                this.setActiveCell(rowIdx, this.getActiveCol());
            }
        } finally {
            this.releaseLock();
        }
    }

    public void setRowHeaderSelected(final boolean selected) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().setRowHeader(selected);
        } finally {
            this.releaseLock();
        }
    }

    public void setRowHeight(final int rowIdx, final int height)
            throws CellException {
        this.setRowHeight(rowIdx, rowIdx, height, false, false);
    }

    /**
     * The row range is checked and then passed with height, wrap and hidden to the formatter's
     * setCellFlags.
     */
    public void setRowHeight(final int startRow, final int endRow,
            final int height, final boolean wrap, final boolean hidden)
            throws CellException {
        this.checkRowRange(startRow, endRow);
        this.getLock();
        try {
            this.ssController.getFormatter().setCellFlags(startRow, endRow, height, wrap,
                    hidden);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Recalculates changed cells first, so the rows are fitted to current results. The ranges are
     * not checked here.
     */
    public void setRowHeightAuto(final int startCol, final int endCol,
            final int startRow, final int endRow, final boolean forceHt)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().recalcIfChanged(true);
            this.sheetView.getSheet().autoFitRowRange(startCol, endCol, startRow, endRow,
                    forceHt);
        } finally {
            this.releaseLock();
        }
    }

    public void setRowHeightAutomatic(final int rowIdx, final boolean autoHeight)
            throws CellException {
        this.setRowHeight(rowIdx, rowIdx, -1, false, autoHeight);
    }

    /**
     * The row range is checked and then the formatter's setRowFlag sets or clears the hidden flag.
     */
    public void setRowHidden(final int startRow, int endRow, boolean hidden)
            throws CellException {
        this.checkRowRange(startRow, endRow);
        this.getLock();
        try {
            this.ssController.getFormatter().setRowFlag(startRow, endRow, hidden);
        } finally {
            this.releaseLock();
        }
    }

    public void setRowHidden(final int rowIdx, final boolean hidden)
            throws CellException {
        this.setRowHidden(rowIdx, rowIdx, hidden);
    }

    /**
     * Stored as the render state's calculated flag, which isRowMode reads.
     */
    public void setRowMode(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setCalculated(enabled);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row is checked and the text may be null or at most 255 characters, or code 25 is thrown
     * before the lock is taken.
     */
    public void setRowText(final int rowIdx, final String text)
            throws CellException {
        this.checkRow(rowIdx);
        if (text != null && text.length() > 255) {
            throw new CellException((short) 25);
        }
        this.getLock();
        try {
            this.ssController.getFormatter().setStringCell(rowIdx, text);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stored as the layout info's auto-fit flag, which isScrollToLastRC reads.
     */
    public void setScrollToLastRC(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setAutoFit(enabled);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * If the new end column is left of the start, the start moves to it. A selection over columns
     * 5..9 given end 3 becomes columns 3..3; given end 7 it becomes 5..7.
     */
    public void setSelEndCol(final int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            this.requireSingleSelection();
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            int startCol = selRange.col1;
            if (startCol > colIdx) {
                startCol = colIdx;
            }
            this.setSelection(selRange.row1, startCol, selRange.row2, colIdx);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The same rule for rows: the start row is pulled down to rowIdx when it would otherwise lie
     * past the new end.
     */
    public void setSelEndRow(int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            this.requireSingleSelection();
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            int startRow = selRange.row1;
            if (startRow > rowIdx) {
                startRow = rowIdx;
            }
            this.setSelection(startRow, selRange.col1, rowIdx, selRange.col2);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * If the new start column is past the end, the end moves to it. Columns 5..9 given start 12
     * become 12..12; given start 6 they become 6..9.
     */
    public void setSelStartCol(int colIdx) throws CellException {
        this.checkColumn(colIdx);
        this.getLock();
        try {
            this.requireSingleSelection();
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            int endCol = selRange.col2;
            if (endCol < colIdx) {
                endCol = colIdx;
            }
            this.setSelection(selRange.row1, colIdx, selRange.row2, endCol);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The same rule for rows: the end row is pushed up to rowIdx when it would otherwise lie
     * before the new start.
     */
    public void setSelStartRow(final int rowIdx) throws CellException {
        this.checkRow(rowIdx);
        this.getLock();
        try {
            this.requireSingleSelection();
            final CellRange2 selRange = this.sheetView.getSelectionRanges().get(0);
            int endRow = selRange.row2;
            if (endRow < rowIdx) {
                endRow = rowIdx;
            }
            this.setSelection(rowIdx, selRange.col1, endRow, selRange.col2);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Replaces the whole selection with one range whose active cell is its start corner. The
     * bounds must be ordered and within the sheet, or code 7 is thrown.
     */
    public void setSelection(final int startRow, final int startCol,
            final int endRow, final int endCol) throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.applySelection(startRow, startCol, endRow, endCol, startRow,
                    startCol, true);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Sets the range and the active cell. Only when lastCellVisible is false does it also move the
     * SheetView's selection position to the active cell; setCol, setRow and setSelection all pass
     * true.
     */
    private final void applySelection(final int startRow, final int startCol,
            final int endRow, final int endCol, final int activeRow,
            final int activeCol, final boolean lastCellVisible) {
        this.sheetView.getSelectionRanges().setSelection(startRow, startCol, endRow,
                endCol, activeRow, activeCol);
        if (!lastCellVisible) {
            this.sheetView.setSelectionPos(this.getActiveRow(), this.getActiveCol());
        }
    }

    /**
     * Replaces the selection with just this drawing object through selectOnly.
     */
    public void setSelection(final GRObject objBean) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().selectOnly(objBean);
        } finally {
            this.releaseLock();
        }
    }

    public void setSelection(final RangeRef rangeRef) throws CellException {
        this.getLock();
        try {
            this.setSelection(rangeRef.getRow1(), rangeRef.getCol1(), rangeRef.getRow2(),
                    rangeRef.getCol2());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Parses the reference text in style 256 and selects it; setSelectionLocal uses style 1.
     */
    public void setSelection(final String rangeRef) throws CellException {
        this.getLock();
        try {
            this.sheetView.selectRange(rangeRef, 256);
        } finally {
            this.releaseLock();
        }
    }

    public void setSelectionLocal(final String rangeRef) throws CellException {
        this.getLock();
        try {
            this.sheetView.selectRange(rangeRef, 1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The index is validated by getSheetChecked, and the SheetView then switches to that sheet.
     */
    public void setSheet(final int sheetIdx) throws CellException {
        this.getLock();
        try {
            this.sheetView.setSheet(this.getSheetChecked(sheetIdx));
        } finally {
            this.releaseLock();
        }
    }

    public void setSheetName(final int sheetIdx, final String sheetName)
            throws CellException {
        this.getLock();
        try {
            this.getSheetChecked(sheetIdx).setSheetName(sheetName);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Sets or clears the bit for sheetIdx in the layout info without validating the index.
     */
    public void setSheetSelected(final int sheetIdx, final boolean selected)
            throws CellException {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setBitAt(sheetIdx, selected);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowColHeading(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setDrawn(enabled);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Stored as the layout info's printable flag, which isShowEditBar reads; the no-argument
     * constructor turns it off.
     */
    public void setShowEditBar(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setPrintable(enabled);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowEditBarCellRef(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setLinked(enabled);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowFormulas(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setBordered(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowGridLines(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setVisible(allow);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The three mode setters below (scroll bars, selections, tabs) each validate 0..2 before the
     * lock is taken.
     */
    public void setShowHScrollBar(final short scrollMode) throws CellException {
        this.checkScrollMode(scrollMode);
        this.getLock();
        try {
            this.sheetView.getRenderState().setFillStyle(scrollMode);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowRowHeading(final boolean allow) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setEnabled(allow);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowSelections(final short scrollMode) throws CellException {
        this.checkScrollMode(scrollMode);
        this.getLock();
        try {
            this.sheetView.getRenderState().setBorderStyle(scrollMode);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowTabs(final short scrollMode) throws CellException {
        this.checkScrollMode(scrollMode);
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setOutlineLevel(scrollMode);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowTypeMarkers(final boolean markers) {
        this.getLock();
        try {
            this.sheetView.getLayoutInfo().setExpanded(markers);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowVScrollBar(final short scrollMode) throws CellException {
        this.checkScrollMode(scrollMode);
        this.getLock();
        try {
            this.sheetView.getRenderState().setAlignStyle(scrollMode);
        } finally {
            this.releaseLock();
        }
    }

    public void setShowZeroValues(final boolean enabled) {
        this.getLock();
        try {
            this.sheetView.getRenderState().setProtected(enabled);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row and column are checked before the lock. The returned RangeRef starts at (startRow,
     * startCol) and is handed to pasteText together with the data; setClipText then selects it.
     */
    public RangeRef setTabbedText(final int startRow, final int startCol,
            final boolean delimit, final String csvData)
            throws CellException {

        this.checkRowCol(startRow, startCol);
        this.getLock();

        try {
            final RangeRef range = new RangeRef(startRow, startCol);
            this.sheetView.getSheet().pasteText(csvData, range, delimit);
            return range;
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Validates sheet, row and column inside the lock and writes the string straight to that
     * sheet.
     */
    public void setText(final int sheetIdx, final int rowIdx,
            final int colIdx, final String text) throws CellException {
        this.getLock();
        try {
            final Sheet sheet = this.getSheetChecked(sheetIdx, rowIdx, colIdx);
            sheet.setString(rowIdx, colIdx, text);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The current-sheet text setters go through the formatter's setCellText; this one checks the
     * cell first.
     */
    public void setText(final int rowIdx, final int colIdx, final String text)
            throws CellException {
        this.checkRowCol(rowIdx, colIdx);
        this.getLock();
        try {
            this.ssController.getFormatter().setCellText(rowIdx, colIdx, text);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Throws code 35 when nothing is selected, then writes to the active cell. addHyperlink uses
     * this overload.
     */
    public void setText(final String text) throws CellException {
        this.getLock();
        try {
            this.requireSingleSelection();
            this.ssController.getFormatter().setCellText(this.getActiveRow(),
                    this.getActiveCol(), text);
        } finally {
            this.releaseLock();
        }
    }

    public void setTopLeftHeaderSelected(final boolean selected) {
        this.getLock();
        try {
            this.sheetView.getSelectionRanges().setTopLeft(selected);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Text longer than 255 characters throws code 25 before the lock; otherwise it goes to the
     * formatter's setFormula.
     */
    public void setTopLeftText(final String text) throws CellException {
        if (text != null && text.length() > 255) {
            throw new CellException((short) 25);
        }
        this.getLock();
        try {
            this.ssController.getFormatter().setFormula(text);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The row is checked and becomes the SheetView's scroll row.
     */
    public void setTopRow(final int topRow) throws CellException {
        this.checkRow(topRow);
        this.getLock();
        try {
            this.sheetView.setScrollRow(topRow);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Accepts 10 through 400 and throws code 2 otherwise, before the lock is taken.
     */
    public void setViewScale(final int value) throws CellException {
        if (value < 10 || value > 400) {
            throw new CellException((short) 2);
        }
        this.getLock();
        try {
            this.sheetView.getRenderState().setAngle(value);
        } finally {
            this.releaseLock();
        }
    }

    public void setWorkbookName(final String name) {
        this.getLock();
        try {
            this.sheetView.getWorkbook().setWorkbookName(name);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * getRow and getCol each require a selection, so with nothing selected this throws code 35
     * before anything moves.
     */
    public void showActiveCell() throws CellException {
        this.getLock();
        try {
            this.sheetView.setSelectionPos(this.getRow(), this.getCol());
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Shows the message through messageBox with the fixed title and flags 513, ignoring the
     * result.
     */
    public void showError(final String message) {
        this.messageBox(message, "Mirafen", (short) 513);
    }

    /**
     * Passes the throwable's getMessage, which can be null, straight to showError(String).
     */
    public void showError(final Throwable error) {
        this.showError(error.getMessage());
    }

    /**
     * The bounds are checked before the lock; the key array goes unchanged to the sheet's sort.
     */
    public void sort(final int startRow, final int startCol, final int endRow,
            final int endCol, final boolean rowSort, final int[] rowOrCol)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.sheetView.getSheet().sort(startRow, startCol, endRow, endCol,
                    rowSort, rowOrCol);
        } finally {
            this.releaseLock();
        }
    }

    public void sort3(final int startRow, final int startCol,
            final int endRow, final int endCol, final boolean rowSort,
            final int rowOrCol1, final int rowOrCol2, final int rowOrCol3)
            throws CellException {
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            // prec ends as the number of keys before the first negative one: keys (2, -1, 5) give
            // 1, so the 5 is ignored, and (-1, 3, 4) give 0.
            int prec;
            final int[] rowOrCol = new int[3];
            rowOrCol[0] = rowOrCol1;
            rowOrCol[1] = rowOrCol2;
            rowOrCol[2] = rowOrCol3;
            // count the leading non-negative sort keys
            for (prec = 0; prec < 3 && rowOrCol[prec] >= 0; prec++) {
            }
            this.sheetView.getSheet().sort(startRow, startCol, endRow, endCol,
                    rowSort, rowOrCol, prec);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Starts a cell edit through the edit handler, with 0 and null as the last two arguments.
     */
    public void startEdit(final boolean initContent, final boolean fromMouse,
            final boolean cursorAtEnd) {
        this.getLock();
        try {
            this.ssController.beginEdit(initContent, fromMouse, cursorAtEnd,
                    0, null);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Delegates to the workbook's undo().
     */
    public void transactCommit() throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().undo();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Delegates to the workbook's rollback().
     */
    public void transactRollback() throws CellException {
        this.getLock();
        try {
            this.sheetView.getWorkbook().rollback();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * saveWindowInfo runs first, adding another nested lock pair, and the workbook's pushState
     * follows.
     */
    public void transactStart() throws CellException {
        this.getLock();
        try {
            this.saveWindowInfo();
            this.sheetView.getWorkbook().pushState();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Delegates to the sheet's calcRowHeightNoRefresh.
     */
    public int twipsToCharWidth(final int twips) throws CellException {
        this.getLock();
        try {
            return this.sheetView.getSheet().calcRowHeightNoRefresh(twips);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Locates the point in the SheetView and returns the hit cell as an IntPair, row first.
     */
    public IntPair twipsToRC(final int x, final int y) {
        this.getLock();
        try {
            final GridPoint pos = new GridPoint();
            this.sheetView.locatePoint(x, y, pos);
            return new IntPair(pos.getRow(), pos.getCol());
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Returns the model's format index; rewindLock sets it.
     */
    public int unwindLock() {
        return this.getModel().getFormatIndex();
    }

    public void write(final java.io.OutputStream out, final int startSheet,
            final int startRow, final int startCol, final int endSheet,
            final int endRow, final int endCol, final short unitKind)
            throws java.io.IOException, CellException {
        // Only unit kinds 3 and 6 can export a range, and kind 6 passes true to exportRange. This
        // check runs before the bounds check and before the lock is taken.
        if (unitKind != 3 && unitKind != 6) {
            throw new CellException((short) 2);
        }
        this.checkRangeBounds(startRow, startCol, endRow, endCol);
        this.getLock();
        try {
            this.checkSheetSpan(startSheet, endSheet);
            // Every sheet from startSheet to endSheet, inclusive, exports the same row and column
            // rectangle to the same stream, one after another.
            int sheetIdx = startSheet;
            while (sheetIdx <= endSheet) {
                final Sheet sheet = this.sheetView.getWorkbook().getSheet(sheetIdx);
                sheet.exportRange(startRow, startCol, endRow, endCol,
                        unitKind == 6, out, null);
                sheetIdx++;
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The unit kind is checked first. It then chooses between an OLE container, a PDF export and
     * the workbook's own save.
     */
    public void write(final java.io.OutputStream out, final short unitKind)
            throws java.io.IOException, CellException {
        this.checkUnitKind(unitKind);
        this.getLock();
        try {

            // Kinds 4 and 11 are wrapped in an OLE compound document: kind 4 writes into a stream
            // named Book, and kind 11 into one named Workbook.
            if (unitKind == 4 || unitKind == 11) {
                final int fileType = unitKind == 4 ? 1 : 0;
                final app.stream.OleCompoundDocument doc = new app.stream.OleCompoundDocument(null,
                        null, out);
                final app.stream.OleStream srcStream = doc
                        .getStream(fileType != 0 ? "Book" : "Workbook");
                this.sheetView.getWorkbook().save(this.sheetView.getSheet(), srcStream.newOutputStream(),
                        unitKind);
                doc.close();
            } else if (unitKind == 14) {
            	// Kind 14 prints a notice banner to standard output and exports the model through
            	// PdfExporter. Kinds 3, 5, 6, 12 and 13 go to the workbook's save.
            	System.out.println("#############################################");
    			System.out.println("##### You  are using trial version.##########");
    	    	System.out.println("##### Please go to http://www.vendor.example ####");
    	    	System.out.println("##### get a licensed version ################");
    	    	System.out.println("#############################################");
                final PdfExporter exporter = new PdfExporter((SheetView) this.getModel(), out);
                exporter.export(false);
            } else {
                this.sheetView.getWorkbook().save(this.sheetView.getSheet(), out, unitKind);
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The file is created before the stream overload checks its arguments, so even an invalid unit
     * kind creates the file, which the finally block then deletes.
     */
    public void write(final String fileName, final int startSheet,
            final int startRow, final int startCol, final int endSheet,
            final int endRow, final int endCol, final short unitKind)
            throws java.io.IOException, CellException {
        java.io.FileOutputStream out = new FileOutputStream(fileName);
        try {
            this.write(out, startSheet, startRow, startCol, endSheet, endRow,
                    endCol, unitKind);
            // Closing inside the try and then clearing out marks success, and the finally block
            // does nothing. If close itself throws, out is still set, so the file is closed again
            // and deleted.
            out.close();
            out = null;
        } finally {
            // a failed export leaves no partial file behind
            if (out != null) {
                out.close();
                app.model.CellBase.deleteFile(fileName);
            }
        }
    }

    /**
     * Kind 14 hands a new FileOutputStream on the file to PdfExporter after printing the same
     * banner. Every other accepted kind is saved by the workbook under the file name.
     */
    public void write(final String fileName, final short unitKind)
            throws java.io.IOException, CellException {
        this.checkUnitKind(unitKind);
        this.getLock();
        try {
            if (unitKind == 14) {
            	System.out.println("#############################################");
    			System.out.println("##### You  are using trial version.##########");
    	    	System.out.println("##### Please go to http://www.vendor.example ####");
    	    	System.out.println("##### get a licensed version ################");
    	    	System.out.println("#############################################");
                final PdfExporter exporter = new PdfExporter((SheetView) this.getModel(),
                        new FileOutputStream(fileName));
                exporter.export(false);
            } else {
                this.sheetView.getWorkbook().save(this.sheetView.getSheet(), fileName,
                        unitKind);
            }
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Writes the short tag that readObject switches on. When fileName is null or empty, it writes
     * 0 followed by the workbook saved into the stream with unit kind 13. Otherwise it writes 1
     * and the name in UTF form, and saves the workbook to that file instead of into the stream.
     * The view state is saved first.
     */
    private void writeObject(final java.io.ObjectOutputStream output)
            throws java.io.IOException {
        this.getLock();
        try {
            this.getSSView().saveViewState();
            if (this.fileName == null || this.fileName.length() == 0) {
                output.writeShort(0);
                this.sheetView.getWorkbook().save(this.sheetView.getSheet(), output,
                        (short) 13);
            } else {
                output.writeShort(1);
                output.writeUTF(this.fileName);
                this.sheetView.getWorkbook().save(this.sheetView.getSheet(), this.fileName,
                        (short) 13);
            }
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Serializes the workbook with toBytes; readFromBlob loads such bytes back.
     */
    public byte[] writeToBlob() throws java.io.IOException, CellException {
        this.getLock();
        try {
            return this.sheetView.getWorkbook().toBytes();
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Keeps the protocol, host and port and replaces the path. A URL whose file part is /a/b.xls
     * is written to /servlet/writeurl?file=/a/b.xls on the same host and port.
     */
    public void writeURL(final String filePath, final int startSheet,
            final int startRow, final int startCol, final int endSheet,
            final int endRow, final int endCol, final short unitKind)
            throws java.net.MalformedURLException, java.io.IOException,
            CellException {

        final java.net.URL parsedUrl = new java.net.URL(filePath);
        final java.net.URL targetUrl = new java.net.URL(
                parsedUrl.getProtocol(), parsedUrl.getHost(), parsedUrl.getPort(),
                "/servlet/writeurl?file=" + parsedUrl.getFile());
        this.writeWith(new app.model.UrlOutput(targetUrl), startSheet, startRow, startCol, endSheet, endRow, endCol, unitKind);
    }

    /**
     * The query is built as ?file= followed by fileName, with filePath as the path. The range and
     * unit kind are checked by the stream write that writeWith calls.
     */
    public void writeURL(final String host, final int port, final String filePath,
            final String fileName, final int startSheet, final int startRow,
            final int startCol, int endSheet, final int endRow, final int endCol, final short unitKind)
            throws java.net.MalformedURLException, java.io.IOException,
            CellException {
        this.writeWith(new app.model.UrlOutput(host, port, filePath, "?file=" + fileName), startSheet, startRow, startCol, endSheet, endRow, endCol, unitKind);
    }

    /**
     * The whole-book writeURL overloads check the unit kind and leave the transfer to the
     * workbook's saveToServlet, saveToUrlString or saveToUrl.
     */
    public void writeURL(final String host, final int port,
            final String filePath, final String fileName, final short unitKind)
            throws java.net.MalformedURLException, java.io.IOException,
            CellException {
        this.checkUnitKind(unitKind);
        this.getLock();
        try {
            this.sheetView.getWorkbook().saveToServlet(this.sheetView.getSheet(), host, port, 
					filePath, fileName, unitKind);
        } finally {
            this.releaseLock();
        }
    }

    public void writeURL(final String filePath, final short unitKind)
            throws java.net.MalformedURLException, java.io.IOException,
            CellException {
        this.checkUnitKind(unitKind);
        this.getLock();
        try {
			this.sheetView.getWorkbook().saveToUrlString(this.sheetView.getSheet(), filePath, unitKind);
        } finally {
            this.releaseLock();
        }
    }

    public void writeURL(final java.net.URL url, final int startSheet,
            final int startRow, final int startCol, final int endSheet,
            final int endRow, final int endCol, final short unitKind)
            throws java.io.IOException, CellException {
        this.writeWith(new app.model.UrlOutput(url), startSheet, startRow, startCol, endSheet, endRow, endCol, unitKind);
    }

    public void writeURL(final java.net.URL url, final short unitKind)
            throws java.io.IOException, CellException {
        this.checkUnitKind(unitKind);
        this.getLock();
        try {
            this.sheetView.getWorkbook().saveToUrl(this.sheetView.getSheet(), url, unitKind);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * Streams the range to output.getStream() through the range write and calls finish only after
     * that succeeds. The output is closed in every case.
     */
    private void writeWith(final app.model.UrlOutput output, final int startSheet,
            final int startRow, final int startCol, final int endSheet,
            final int endRow, final int endCol, final short unitKind)
            throws java.io.IOException, CellException {
        try {
            this.write(output.getStream(), startSheet, startRow, startCol, endSheet,
                    endRow, endCol, unitKind);
            output.finish();
        } finally {
            output.close();
        }
    }

    /**
     * After the normal paint, when the workbook reports both !isValid() and isRuntimeExpired(), it
     * draws a centred notice. x is (width - text width) / 2, so a 400-pixel view and a 150-pixel
     * string start at 125; y is half the height plus half the font ascent.
     */
    public void paint(final java.awt.Graphics g) {
        super.paint(g);
        if (!this.sheetView.getWorkbook().isValid() && this.sheetView.getWorkbook().isRuntimeExpired()) {
            final java.awt.Dimension size = this.getSize();
            final java.awt.FontMetrics fm = g.getFontMetrics();
            g.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 20));
            g.setColor(java.awt.Color.CYAN);
            final String s1 = "Evaluation Version.";
            g.drawString(s1, (size.width - fm.stringWidth(s1)) / 2, size.height / 2 + fm.getAscent() / 2);

        }

    }

    /**
     * Passes both strings to the workbook's register without taking the lock.
     */
    public void setLicenseInfo(String key1, String key2) {
        this.sheetView.getWorkbook().register(key1, key2);
    }

    /**
     * Passes the password to the workbook's setPassword without taking the lock.
     */
    public void setPassword(String password) {
        this.sheetView.getWorkbook().setPassword(password);
    }

    /**
     * Makes the top-left cell of the link's range active and writes the description there, or the
     * address when the description is null. It then gives that cell font colour index 12 and
     * underline, and finally stores the record on the current sheet.
     */
    public void addHyperlink(HLinkRecord hlink) {
        try {
            RangeRef range = hlink.getRange();
            setActiveCell(range.getRow1(), range.getCol1());
            String desc = hlink.getDescription();
            if (desc == null) {
                setText(hlink.getAddress());
            } else {
                setText(desc);
            }
            CellFormat format = getCellFormat();
            format.setFontColorIndex(12);
            format.setFontUnderline(true);
            setCellFormat(format);
            // The link record is stored only after the text and format steps succeed; a
            // CellException in any step is reported to the caller as an IllegalStateException.
            sheetView.getSheet().putHyperlink(hlink);
        } catch (CellException e) {
            throw new IllegalStateException(e);
        }

    }

}
