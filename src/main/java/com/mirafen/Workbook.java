/*
 * Keeps a spreadsheet workbook: an array of Sheet objects plus shared tables of cell formats,
 * fonts, number formats, expressions and defined names, which cells, row and column runs and sheet
 * defaults refer to by index. Loading checks for a compound document, a BIFF record header or
 * plain text, then hands the bytes to BiffSheetReader or to the first sheet's CSV reader. Saving
 * goes through DataWriter, a sheet export or a compound document stream, chosen by a numeric type.
 * Changes reach the host delegate and, only while inRecalc is set, every registered DrawingHost.
 * pushState, rollback and undo manage a linked stack of read-only snapshot workbooks hung off
 * previous, and pendingCount counts hosts and snapshot links, calling attachFormat when it falls
 * back to zero.
 */
package com.mirafen;

import app.draw.FontStyle;
import app.draw.TextWrapper;
import app.draw.Palette;
import app.grid.LicenseManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Vector;
import app.model.BaseSpec;
import app.model.CellBase;
import app.model.ContextAware;
import app.model.DateContext;
import app.model.DependencyList;
import app.model.NodeArray;
import app.model.NumberFormat2;
import app.model.TextBuffer;
import app.model.UrlOutput;
import app.stream.OleCompoundDocument;
import app.stream.OleStream;
import app.stream.OleStreamReader;
import app.stream.ResettableInputStream;
import sheet.format.FormatTable;

public class Workbook extends LicenseManager implements
        SpreadsheetConstants, Runnable, ContextAware {
    /**
     * Shared by every instance and created by the first constructor call that finds it null. copy
     * uses it as the evaluation context for number formats, fonts and cell formats, while names
     * and expressions use a CellRange built from both workbooks.
     */
    public static CellRange sharedRange;
    public CellGroup cellGroup;
    /**
     * Built lazily by getNameList; stays null when construction throws anything but
     * OutOfMemoryError, so the next call tries again.
     */
    DateNameList nameList;
    boolean recalcPending;
    /**
     * Read by needsRecalc and by save, and set by setAutoRecalc; recalcIfChanged(true) reaches the
     * delegate only while it is true.
     */
    boolean needRecalc;
    /**
     * Fixed at construction. When true, notifyHost, notifyWorkbookOpened and notifyWorkbookChanged
     * do nothing and every new sheet is created with the flag; pushState builds its snapshots this
     * way.
     */
    public boolean readOnly;
    boolean dirty;
    /**
     * Toggled by setSuspended and read back by isLocked; copy takes it from the source.
     */
    boolean lockedFlag;
    /**
     * Together with needRecalc, makes save run recalcIfChanged before writing; resetState sets it
     * and copy takes it from the source.
     */
    boolean pendingRecalc;
    boolean iterate;
    /**
     * Gate for every DrawingHost notification: notifyRangeChanged and the other notify methods
     * skip the hosts while it is false. initDefaults sets it through markRecalc, clearRecalcFlag
     * clears it at the start of reset, resetState, copy and initDefaults, and copy then takes the
     * source's value.
     */
    boolean inRecalc;
    /**
     * Returned by isProtected and calcModeCode; setProtected converts every sheet's column sizes
     * whenever it changes.
     */
    boolean protectedFlag;
    boolean visibleFlag;
    /**
     * Incremented once per markDirty call.
     */
    int updateCount;
    /**
     * Counts holders: addHost adds one per host and pushState one per snapshot, while removeHost
     * and popState give them back through releasePending, which calls attachFormat when the count
     * returns to zero.
     */
    short pendingCount;
    /**
     * Defaults to 100 in resetState; setIterationLimit changes it and also tells the delegate
     * through notifyWorkbookChanged.
     */
    int iterationLimit;
    public ObjectGroup host;
    DateContext context;
    String workbookName;
    private Palette palette;
    /**
     * Only the first hostCount slots are live; the array starts with two slots and addHost doubles
     * it when full.
     */
    DrawingHost[] drawingHosts;
    int hostCount;
    /**
     * Defaults to 1.0E-3 in resetState; copy takes it from the source.
     */
    double tolerance;
    CellFlags cellFlags;
    /**
     * Same array object as the inherited items, kept in step by setArray so sheets can be read
     * without a cast.
     */
    Sheet[] sheets;
    public static Sheet sharedSheet;
    /**
     * Cell formats point into fonts by fontId, into number formats by patternId and into
     * expressions by colorId, and rebuildIndexes keeps those links in step when the tables shrink.
     */
    DependencyList fonts;
    CellFormatArray cellFormats;
    DependencyList numFormats;
    DependencyList expressions;
    DependencyList definedNames;
    /**
     * Reused by rebuildIndexes and recalcDependents to walk each sheet's object list, so those
     * walks must not nest.
     */
    ObjectCursor cursor;
    /**
     * For built-in number format slot i, the first argument of the NumberFormat2 that initDefaults
     * builds; slots past the end of this table get 0.
     */
    static final short[] formatIndices = { 0, 1, 257, 513, 769, 1025, 1281,
            1537, 1793, 2, 258, 514, 770, 5, 261, 7, 6, 262, 3, 259, 515, 771,
            4, 260, 516, 772, 1028 };
    /**
     * One entry per default font: bit 0x2 and bit 0x1 become the two boolean arguments of
     * setFontParams, so entry 3 sets both and entry 0 neither.
     */
    static final byte[] fontFlags = { 0, 2, 1, 3, 2 };
    /**
     * Head of the snapshot stack; each snapshot's own previous field links to the next older one,
     * and the chain ends in null.
     */
    Workbook previous;
    /**
     * Created on the first addListener; clearDerived disposes its entries when asked.
     */
    Vector listeners;
    /**
     * Handed to DataWriter on every BIFF save, together with password; either may be null.
     */
    private String hostName;
    /**
     * Set by both readFile overloads before the file is opened, so it holds the path even when
     * loading fails.
     */
    private String fileName;
    private String password;

    /**
     * Builds a workbook with no date context and with host notifications enabled.
     */
    public Workbook() {
        this(null, false);
    }

    public Workbook(DateContext dateContext) {
        this(dateContext, false);
    }

    /**
     * discardRanges becomes readOnly. The five tables start empty, and sendFormat receives the
     * date context, which the public constructors may pass as null.
     */
    Workbook(DateContext dateContext, boolean discardRanges) {
        drawingHosts = new DrawingHost[2];
        cursor = new ObjectCursor();
        readOnly = discardRanges;
        cellGroup = new CellGroup(this);
        if (sharedRange == null)
            sharedRange = new CellRange();
        workbookName = "Workbook";
        cellFlags = new CellFlags(this, null);
        fonts = new DependencyList(255);
        cellFormats = new CellFormatArray();
        numFormats = new DependencyList(511);
        expressions = new DependencyList(4094);
        definedNames = new DependencyList(16383);
        sendFormat(dateContext);
    }

    /**
     * Appends a host; a third host grows the array from two slots to four. Each call adds one to
     * pendingCount, and removeHost gives one back per removed entry.
     */
    public final void addHost(DrawingHost drawingHost) {
        if (hostCount == drawingHosts.length) {
            DrawingHost[] grown = new DrawingHost[drawingHosts.length * 2];
            System.arraycopy(drawingHosts, 0, grown, 0, hostCount);
            drawingHosts = grown;
        }
        drawingHosts[hostCount++] = drawingHost;
        incrementPending();
    }

    /**
     * Appends a sheet whose index is the current count, then tells the host; copySource goes to
     * Sheet.addSheet unchanged.
     */
    final void addSheet(boolean copySource) {
        Sheet sheet = newSheet(getSheetCount());
        sheet.addSheet(copySource);
        add(sheet);
        notifyHost();
    }

    final void addListener(WorkbookListener listener) {
        if (listeners == null)
            listeners = new Vector();
        listeners.addElement(listener);
    }

    /**
     * Keeps slot 4 empty: when exactly four fonts exist a null entry is added first, so the font
     * added by that call lands at index 5.
     */
    final void addFont(FontStyle font) {
        if (fonts.count == 4)
            fonts.add((CellBase) null);
        fonts.add((CellBase) font);
    }

    /**
     * Same as recalcIfChanged(false), which always asks the delegate for a recalc when one is set.
     */
    public final void recalcIfNeeded() {
        recalcIfChanged(false);
    }

    /**
     * With force false the delegate is always called; with force true only while needRecalc is
     * set. Nothing happens without a delegate, and anything the recalc throws is dropped.
     */
    public final void recalcIfChanged(boolean force) {
        if ((!force || needRecalc) && host.delegate != null)
            try {
                host.delegate.recalc(this, false);
            } catch (Throwable throwable) {
            }
    }

    /**
     * Accepts 0 <= first <= last < sheet count and throws code 2 otherwise; with three sheets, (0,
     * 2) passes and (2, 3) fails.
     */
    public final void validateRange(int first, int last) throws CellException {
        if (first >= 0 && last < getSheetCount() && first <= last)
            return;
        throw new CellException((short) 2);
    }

    /**
     * Resets row and column metadata of every sheet, then invalidates the workbook and compacts
     * the tables with rebuildIndexes.
     */
    final void refreshAllSheets() {
        for (int i = 0; i < getSheetCount(); i++) {
            Sheet sheet = getSheet(i);
            sheet.rowMeta.reset();
            sheet.colMeta.reset();
        }
        invalidate();
        rebuildIndexes();
    }

    /**
     * Empties all tables and the palette, then pops every snapshot so each releases its pending
     * count before the base reset. applyChangeFlags(-1) sets every flag bit, so every sheet's
     * dirty range is extended and the mask grows to 255.
     */
    public final void reset() {
        clearRecalcFlag();
        cellFormats.reset();
        numFormats.reset();
        expressions.reset();
        fonts.reset();
        definedNames.reset();
        if (palette != null)
            palette.reset();
        cellFlags.reset();
        while (previous != null)
            popState();
        super.reset();
        applyChangeFlags(-1);
    }

    /**
     * Walks from the last cell format down to index 0.
     */
    final void clearPendingAll() {
        int i = getCellFormatCount();
        while (i-- > 0)
            getCellFormat(i).clearPending();
    }

    /**
     * Same reverse walk as clearPendingAll, calling clearDirty instead.
     */
    final void clearDirtyAll() {
        int i = getCellFormatCount();
        while (i-- > 0)
            getCellFormat(i).clearDirty();
    }

    /**
     * Marks every cell format, font and expression still in use, then
     * compacts the lists and remaps the stored indexes.
     */
    final void rebuildIndexes() {
        // 21 and 5 match the default cell formats and fonts that initDefaults creates; each table
        // uses the same bound for refreshTo, hasDirtyBefore and removeDeleted.
        cellFormats.refreshTo(21);
        fonts.refreshTo(5);
        expressions.refreshTo(0);
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat3 format = getCellFormat(i);
            // An indent of 4095 means "no parent". It is the largest 12-bit value, the same range
            // that the 0xfff mask in getCellFormat(GraphicObject) can select.
            if (format.indent != 4095)
                getCellFormat(format.indent).markStale();
        }
        // Every place that can hold a cell format index is marked: each cell, each row and column
        // run, and the three sheet defaults.
        for (int i = 0; i < getSheetCount(); i++) {
            Sheet sheet = getSheet(i);
            SheetCellIterator cells = new SheetCellIterator(sheet);
            if (cells.moveToFirst()) {
                do
                    getCellFormat(cells.cell).markStale();
                while (cells.nextInColumn());
            }
            // Drawn objects get resetState in the same pass as the cells of their sheet.
            if (cursor.startAtHead(sheet.objects))
                do
                    cursor.current.resetState();
                while (cursor.nextVisible());
            sheet.rowMeta.resetCursor();
            // The do-while reads cursorRun before the first advanceCursor, so at least one run is
            // marked even when advanceCursor fails at once.
            do
                getCellFormat(sheet.rowMeta.cursorRun.mask).markStale();
            while (sheet.rowMeta.advanceCursor());
            sheet.colMeta.resetCursor();
            do
                getCellFormat(sheet.colMeta.cursorRun.mask).markStale();
            while (sheet.colMeta.advanceCursor());
            getCellFormat(sheet.defaultStyle).markStale();
            getCellFormat(sheet.defaultRowStyle).markStale();
            getCellFormat(sheet.defaultColStyle).markStale();
        }
        // The remap runs only when the mark pass left pending entries. Every stored index, whether
        // a parent link, a cell, a row, a column or a sheet default, is replaced by the
        // new index (getStatus) of the entry it pointed to.
        if (cellFormats.hasDirtyBefore(21)) {
            // Parent links are rewritten first; getCellFormat still reads old positions here
            // because nothing is removed until removeDeleted at the end of this block.
            for (int i = 0; i < getCellFormatCount(); i++) {
                CellFormat3 format = getCellFormat(i);
                if (format.indent != 4095)
                    format.setIndent(getCellFormat(format.indent).getStatus());
            }
            for (int i = 0; i < getSheetCount(); i++) {
                Sheet sheet = getSheet(i);
                SheetCellIterator cells = new SheetCellIterator(sheet);
                // Cells hold their format index themselves, so each one is rewritten through
                // setIndex.
                if (cells.moveToFirst())
                    do
                        cells.cell.setIndex(getCellFormat(cells.cell).getStatus());
                    while (cells.nextInColumn());
                sheet.rowMeta.resetCursor();
                do
                    sheet.rowMeta.cursorRun
                            .setMask(getCellFormat(sheet.rowMeta.cursorRun.mask)
                                    .getStatus());
                while (sheet.rowMeta.advanceCursor());
                sheet.colMeta.resetCursor();
                do
                    sheet.colMeta.cursorRun
                            .setMask(getCellFormat(sheet.colMeta.cursorRun.mask)
                                    .getStatus());
                while (sheet.colMeta.advanceCursor());
                sheet.defaultStyle = getCellFormat(sheet.defaultStyle).getStatus();
                sheet.defaultRowStyle = getCellFormat(sheet.defaultRowStyle)
                        .getStatus();
                sheet.defaultColStyle = getCellFormat(sheet.defaultColStyle)
                        .getStatus();
            }
            // Removal comes last, since every lookup above used the old indexes.
            cellFormats.removeDeleted(21);
        }
        // Fonts and expressions are marked from the cell formats left after the compaction above.
        for (int i = 0; i < getCellFormatCount(); i++) {
            CellFormat3 format = getCellFormat(i);
            getFont(format).markStale();
            getExpressionFor(format).markStale();
        }
        // fontId of every format is rewritten, and each drawn object on every sheet gets
        // clearState before unused fonts are removed.
        if (fonts.hasDirtyBefore(5)) {
            for (int i = 0; i < getCellFormatCount(); i++) {
                CellFormat3 format = getCellFormat(i);
                format.setFontId(getFont(format).getStatus());
            }
            for (int i = 0; i < getSheetCount(); i++) {
                Sheet sheet = getSheet(i);
                if (cursor.startAtHead(sheet.objects))
                    do
                        cursor.current.clearState();
                    while (cursor.nextVisible());
            }
            fonts.removeDeleted(5);
        }
        // Expressions are reached through colorId, which setColorId rewrites.
        if (expressions.hasDirtyBefore(0)) {
            for (int i = 0; i < getCellFormatCount(); i++) {
                CellFormat3 format = getCellFormat(i);
                format.setColorId(getExpressionFor(format).getStatus());
            }
            expressions.removeDeleted(0);
        }
    }

    /**
     * Replaces settings, palette colours, tables and sheets with those of source; hosts, listeners
     * and the snapshot link of this workbook are left alone.
     */
    public final void copy(Workbook source) throws CellException {
        clearRecalcFlag();
        needRecalc = source.needRecalc;
        lockedFlag = source.lockedFlag;
        pendingRecalc = source.pendingRecalc;
        visibleFlag = source.visibleFlag;
        iterate = source.iterate;
        iterationLimit = source.iterationLimit;
        tolerance = source.tolerance;
        protectedFlag = source.protectedFlag;
        // getPalette creates or borrows a palette if none exists yet, so copyFrom always has a
        // target.
        palette = getPalette();
        palette.copyFrom(source.getPalette());
        numFormats = (DependencyList) source.numFormats.evaluate(sharedRange);
        fonts = (DependencyList) source.fonts.evaluate(sharedRange);
        cellFormats = (CellFormatArray) source.cellFormats.evaluate(sharedRange);
        // Names and expressions are evaluated against a range tied to both workbooks, unlike the
        // three tables above, which use the shared range.
        CellRange range = new CellRange(this, source);
        definedNames = (DependencyList) source.definedNames.evaluate(range);
        expressions = (DependencyList) source.expressions.evaluate(range);
        source.definedNames.reindexAll();
        source.fonts.reindexAll();
        source.numFormats.reindexAll();
        source.expressions.reindexAll();
        source.cellFormats.reindexAll();
        int sheetCount = source.getSheetCount();
        // After resizing to the source's count, empty slots get new sheets before they are copied
        // into.
        resize(sheetCount, true);
        for (int i = 0; i < sheetCount; i++) {
            Sheet sheet = getSheet(i);
            if (sheet == null)
                items[i] = sheet = newSheet(i);
            Sheet sourceSheet = source.getSheet(i);
            // Sheets of a read-only workbook, such as a snapshot, get noRecalc.
            sheet.noRecalc = readOnly;
            // One range object is reused for every sheet pair; init points it at the current pair
            // before the copy.
            range.init(sheet, sourceSheet);
            sheet.copy((CellBase) sourceSheet, range);
        }
        cellFlags.copy(source.cellFlags);
        workbookName = source.workbookName;
        inRecalc = source.inRecalc;
        restoreDefaults();
        notifyHost();
        // The copied formulas are recalculated from the copied cells.
        notifyWorkbookOpened();
    }

    /**
     * pushState gives a snapshot a count of 1, so its popState brings it to 0 and calls
     * attachFormat.
     */
    final void releasePending() {
        if (--pendingCount == 0)
            attachFormat();
    }

    /**
     * Drops the formula of the name at index but leaves the entry in the table; a name already
     * without a formula triggers no notification.
     */
    public final void setDefinedNameFormula(int index) {
        DefinedName name = getDefinedName(index);
        if (name.formula != null) {
            name.formula = null;
            notifyHost();
            notifyWorkbookOpened();
            markDirty(true);
        }
    }

    /**
     * Code 33 when no name matches; otherwise only the formula is cleared through
     * setDefinedNameFormula.
     */
    public final void deleteName(String name) throws CellException {
        int index = indexOfName(name);
        if (index == -1)
            throw new CellException((short) 33);
        setDefinedNameFormula(index);
    }

    /**
     * Removes sheets, not rows, with no shift context.
     */
    public final void deleteRows(int first, int number) throws CellException {
        deleteRowsInto(first, number, null);
    }

    /**
     * Works on the sheet array: removes number sheets starting at index first. At least one sheet
     * must remain and last may not pass 32767; with five sheets, (1, 3) removes indexes 1 to 3
     * while (0, 5) throws code 2. fillRange then receives the range and -number, and
     * refreshSheets(256) renumbers the rest.
     */
    public final void deleteRowsInto(int first, int number, ShiftContext listener)
            throws CellException {
        int last = first + number - 1;
        if (first < 0 || last > 32767 || number < 1
                || last >= getSheetCount() || getSheetCount() - number < 1)
            throw new CellException((short) 2);
        SheetOperations operations = getOps();
        operations.getLeft();
        super.removeRange(first, number);
        super.invalidate();
        cellFlags.invalidate();
        operations.fillRange(this, first, last, -number, listener);
        refreshSheets(256);
    }

    /**
     * null when no name matches.
     */
    public final DefinedName getNamedDefinition(String name) {
        int index = indexOfName(name);
        if (index != -1)
            return getDefinedName(index);
        return null;
    }

    /**
     * Linear scan by nameEquals; the first match wins and -1 means none.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < getDefinedNameCount(); i++) {
            if (getDefinedName(i).nameEquals(name))
                return i;
        }
        return -1;
    }

    /**
     * Empty slots are skipped; null when no sheet answers hasName.
     */
    public final Sheet findSheet(String name) {
        for (int i = 0; i < getSheetCount(); i++) {
            Sheet sheet = getSheet(i);
            if (sheet != null && sheet.hasName(name))
                return sheet;
        }
        return null;
    }

    /**
     * Writes a column letter in base 26 with no zero digit, putting each further letter in front:
     * 0 gives A, 25 gives Z, 27 gives B and then, since 27 / 26 - 1 = 0, an A in front for AB, and
     * 701 gives ZZ. Only text from start onward is touched, so earlier buffer contents stay.
     */
    public static final void writeColumnName(int column, TextBuffer buffer) {
        int start = buffer.length;
        buffer.append((char) (65 + column % 26));
        while ((column = column / 26 - 1) >= 0)
            buffer.insertRepeated((char) (65 + column % 26), start, 1);
    }

    /**
     * Writes sheet!cell or sheet!cell:cell, quoting the sheet name only when needsQuoting says so
     * and printing rows one-based. absColumn and absRow put $ before the first column and row,
     * absLastColumn and absLastRow before the second. The second part appears when the end differs
     * or forceRange is set; sheet Data, row 4, column 2, same end, absColumn only gives Data!$C5.
     */
    public static final void writeReference(Sheet sheet, int row, int col,
            int lastRow, int lastCol, boolean absRow, boolean absLastColumn,
            boolean absLastRow, boolean absColumn, boolean forceRange,
            TextBuffer buffer) {
        boolean quoted = TextBuffer.needsQuoting(sheet.getSheetName());
        if (quoted)
            buffer.append('\'');
        buffer.append(sheet.getSheetName(), quoted);
        if (quoted)
            buffer.append('\'');
        buffer.append('!');
        if (absColumn)
            buffer.append('$');
        writeColumnName(col, buffer);
        if (absRow)
            buffer.append('$');
        buffer.append(row + 1);
        if (lastRow != row || lastCol != col || forceRange) {
            buffer.append(':');
            if (absLastColumn)
                buffer.append('$');
            writeColumnName(lastCol, buffer);
            if (absLastRow)
                buffer.append('$');
            buffer.append(lastRow + 1);
        }
    }

    /**
     * rebuild compacts the tables first; refresh only reaches the delegate if one is set.
     */
    public final void commit(boolean rebuild, boolean refresh) {
        if (rebuild)
            rebuildIndexes();
        if (refresh && host.delegate != null)
            host.delegate.getTop();
    }

    /**
     * Returns null while construction keeps failing; OutOfMemoryError alone propagates.
     */
    public final DateNameList getNameList() {
        if (nameList == null)
            try {
                nameList = new DateNameList(this);
            } catch (OutOfMemoryError outofmemoryerror) {
                throw outofmemoryerror;
            } catch (Throwable throwable) {
                /* ignored: the list stays unavailable */
            }
        return nameList;
    }

    /**
     * Valid indexes run from 0 to getHostCount() - 1.
     */
    public final DrawingHost getDrawingHost(int index) {
        return drawingHosts[index];
    }

    public final int getHostCount() {
        return hostCount;
    }

    public final CellFlags getCellFlags() {
        return cellFlags;
    }

    /**
     * Reads the built-in defined name for code as formula text at row 0, column 0; an empty string
     * when that name is not defined.
     */
    private String readProperty(short code, int flags) {
        DefinedName name = getNamedDefinition(DefinedName.getBuiltinName(code));
        if (name == null)
            return "";
        return name.formulaText(this, 0, 0, flags);
    }

    public final SheetOperations getOps() {
        return host.resolveDelegate();
    }

    /**
     * 1 while protected, 0 otherwise.
     */
    public final short calcModeCode() {
        return (short) (!isProtected() ? 0 : 1);
    }

    /**
     * An index at or past count gives null instead of an exception.
     */
    public final DefinedName getDefinedName(int index) {
        return (DefinedName) (index < definedNames.count ? definedNames.items[index]
                : null);
    }

    /**
     * Uses flag 256, the same value defineName passes when it stores a formula.
     */
    public final String evaluateName(String name, int row, int col)
            throws CellException {
        return evaluateNamedInto(name, row, col, 256);
    }

    /**
     * Code 6 when no name matches.
     */
    private final String evaluateNamedInto(String name, int row, int col,
            int flags) throws CellException {
        DefinedName definition = getNamedDefinition(name);
        if (definition == null)
            throw new CellException((short) 6);
        return definition.formulaText(this, row, col, flags);
    }

    public final int getDefinedNameCount() {
        return definedNames.count;
    }

    /**
     * null for an index at or past the font count.
     */
    public final FontStyle getFontAt(int index) {
        return (FontStyle) (index < fonts.count ? fonts.items[index] : null);
    }

    /**
     * Looks up fontId; null when the id is past the table's count.
     */
    public final FontStyle getFont(CellFormat3 format) {
        NodeArray list = fonts;
        short index = format.fontId;
        return (FontStyle) (index < list.count ? list.items[index] : null);
    }

    public final int getFontCount() {
        return fonts.count;
    }

    /**
     * Reads the backing array directly, without comparing against count.
     */
    public final CellFormat3 getCellFormat(int index) {
        return cellFormats.formats[index];
    }

    public final CellFormat3 getCellFormat(GraphicObject record) {
        // A null record maps to format 0. The low 12 bits of flags select the format, so
        // indexes run from 0 to 4095.
        return getCellFormat(record == null ? 0 : record.flags & 0xfff);
    }

    final int getCellFormatCount() {
        return cellFormats.count;
    }

    /**
     * Key of the base class's format object; setFormatName sets it.
     */
    public final String getFormatName() {
        return getFormat().getKey();
    }

    public final int getIterationLimit() {
        return iterationLimit;
    }

    public final double getTolerance() {
        return tolerance;
    }

    public final void flushFormat() {
        super.flushFormat();
    }

    public final String getWorkbookName() {
        return workbookName;
    }

    /**
     * Chosen once: the first host whose getTextModel is non-null supplies it, else a new Palette
     * is made, and either way restoreDefaults runs. With hosts A returning null and B returning P,
     * P is taken and restored. Later calls return the cached object.
     */
    public final Palette getPalette() {
        if (palette == null) {
            int i = 0;
            for (;;) {
                if (i == hostCount)
                    palette = new Palette();
                else if ((palette = drawingHosts[i].getTextModel()) == null) {
                    i++;
                    continue;
                }
                palette.restoreDefaults();
                break;
            }
        }
        return palette;
    }

    /**
     * Built-in name code 6, written by setPropertyString.
     */
    public final String getPropertyString(int flags) {
        return readProperty((short) 6, flags);
    }

    /**
     * Built-in name code 7, written by setPropertyStringAlt.
     */
    public final String getPropertyStringAlt(int flags) {
        return readProperty((short) 7, flags);
    }

    /**
     * Returns only the part of workbookName after the last '/', '\\' or ':'; for
     * "C:\\data\\book.xls" that is "book.xls". The buffer comes from the context and is released
     * before returning.
     */
    public final String getFullPath() {
        BaseSpec path = context.obtainStringBuffer(workbookName);
        trimPath(path);
        String name = new String(path.chars, path.position, path.end - path.position);
        context.release(path);
        return name;
    }

    /**
     * null for an index at or past the count.
     */
    public final Sheet getSheet(int index) {
        if (index < count)
            return sheets[index];
        return null;
    }

    public final int getSheetCount() {
        return count;
    }

    /**
     * First non-null style model among the hosts, in registration order; null when none has one.
     */
    public final TextWrapper findTextWrapper() {
        int i = 0;
        TextWrapper holder = null;
        while (i < hostCount) {
            if ((holder = drawingHosts[i].getStyleModel()) != null)
                break;
            i++;
        }
        return holder;
    }

    /**
     * null for an index at or past the expression count.
     */
    public final ExpressionRecord getExpression(int index) {
        NodeArray list = expressions;
        return (ExpressionRecord) (index < list.count ? list.items[index] : null);
    }

    /**
     * Lookup by the format's colorId; null when it is past count.
     */
    final ExpressionRecord getExpressionFor(CellFormat3 format) {
        NodeArray list = expressions;
        short index = format.colorId;
        return (ExpressionRecord) (index < list.count ? list.items[index] : null);
    }

    public final int getExpressionCount() {
        return expressions.count;
    }

    /**
     * null for an index at or past count.
     */
    public final NumberFormat2 getNumberFormat(int index) {
        return (NumberFormat2) (index < numFormats.count ? numFormats.items[index]
                : null);
    }

    /**
     * The low 12 bits of the record's flags pick a cell format, whose patternId picks the number
     * format; null when that id is past count.
     */
    public final NumberFormat2 getNumberFormatByHandle(GraphicObject record) {
        short index = cellFormats.formats[record.flags & 0xfff].patternId;
        return (NumberFormat2) (index < numFormats.count ? numFormats.items[index]
                : null);
    }

    public final NumberFormat2 getNumberFormatFor(CellFormat3 format) {
        NodeArray list = numFormats;
        short index = format.patternId;
        return (NumberFormat2) (index < list.count ? list.items[index] : null);
    }

    public final int getNumberFormatCount() {
        return numFormats.count;
    }

    /**
     * Fixed multi-line notice text.
     */
    public static final String banner() {
        return "    Gridworks 2.0.2  \n\n Copyright 2003-2007 Gridworks.";
    }

    final void incrementPending() {
        pendingCount++;
    }

    /**
     * Puts flags back to defaults: visible, recalc needed, not protected, not iterating, 100
     * iterations, tolerance 0.001, then appends one sheet. inRecalc is cleared first, so the range
     * notice from restoreDefaults does not reach drawing hosts.
     */
    public final void resetState() {
        clearRecalcFlag();
        protectedFlag = false;
        recalcPending = false;
        visibleFlag = true;
        needRecalc = true;
        dirty = true;
        pendingRecalc = true;
        iterate = false;
        iterationLimit = 100;
        tolerance = 1.0E-3;
        if (palette != null)
            palette.restoreDefaults();
        cellFlags.reset();
        addSheet(false);
        restoreDefaults();
    }

    /**
     * With withDefaults, initDefaults sets inRecalc through markRecalc, so the second
     * restoreDefaults, unlike the one inside resetState, reaches the drawing hosts.
     */
    public final void clearAndReset(boolean withDefaults) {
        reset();
        resetState();
        if (withDefaults) {
            initDefaults();
            restoreDefaults();
        }
    }

    /**
     * Full reset including default formats, fonts and number formats.
     */
    public final void resetAll() {
        clearAndReset(true);
    }

    /**
     * Inserts sheets, not rows, with no shift context.
     */
    public final void insertRows(int first, int number) throws CellException {
        insertRowsInto(first, number, null);
    }

    /**
     * Inserts number new sheets before index first; first may equal the count to append. The total
     * may not exceed 32768 sheets and last may not pass 32767; with three sheets, (3, 2) adds
     * sheets at 3 and 4. moveRange opens the gap, then each slot gets a fresh sheet set up with
     * addSheet(true).
     */
    public final void insertRowsInto(int first, int number,
            ShiftContext listener) throws CellException {
        int last = first + number - 1;
        if (first < 0 || first > getSheetCount() || number < 1 || last > 32767
                || getSheetCount() + number > 32768)
            throw new CellException((short) 2);
        SheetOperations operations = getOps();
        operations.getLeft();
        super.moveRange(first, number);
        for (int i = first; i <= last; i++) {
            Sheet sheet = newSheet(i);
            items[i] = sheet;
            sheet.addSheet(true);
        }
        operations.fillRange(this, first, last, number, listener);
        refreshSheets(512);
    }

    /**
     * Covers sheets and columns 0 to 32767 and rows 0 to 1073741823 with mask 63.
     */
    final void applyChangeFlags(int flags) {
        applyChange(flags, 63, 0, 0, 0, 32767, 1073741823, 32767);
    }

    /**
     * Whole workbook, as in applyChangeFlags, but with the caller's mask.
     */
    private final void applyRangeFlags(int flags, int mask) {
        applyChange(flags, mask, 0, 0, 0, 32767, 1073741823, 32767);
    }

    /**
     * Bit 0x80 extends the dirty range of every sheet first; bits 0x2 and 0x8 add 0x40 and 0x80 to
     * the mask. So 144, which is 0x80 | 0x10, clears ranges and keeps mask 63, while -1 turns 63
     * into 255.
     */
    private final void applyChange(int flags, int mask, int firstSheet,
            int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
        if ((flags & 0x80) != 0)
            clearRanges();
        if ((flags & 0x2) != 0)
            mask |= 0x40;
        if ((flags & 0x8) != 0)
            mask |= 0x80;
        notifyRangeChanged(flags, mask, firstSheet, firstRow, firstCol,
                lastSheet, lastRow, lastCol);
    }

    /**
     * -1 sets every flag bit and 255 every mask bit.
     */
    private final void restoreDefaults() {
        applyRangeFlags(-1, 255);
    }

    /**
     * Asks the delegate to clear cells; skipped when read-only or with no delegate.
     */
    final void notifyWorkbookOpened() {
        if (!readOnly && host.delegate != null)
            host.delegate.clearCells(this);
    }

    /**
     * Same gate as notifyWorkbookOpened, but clears formats; the calculation setters use it.
     */
    public final void notifyWorkbookChanged() {
        if (!readOnly && host.delegate != null)
            host.delegate.clearFormats(this);
    }

    /**
     * Marks rows 0 to 1073741823 of every sheet dirty.
     */
    private final void clearRanges() {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).extendDirty(0, 1073741823);
    }

    /**
     * Sheet indexes are renumbered first, so the notification already sees the new order. Flag 4
     * leaves ranges alone and the mask unchanged, and markDirty(false) only counts.
     */
    private final void refreshSheets(int mask) {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).sheetIndex = i;
        applyRangeFlags(4, mask);
        notifyWorkbookOpened();
        markDirty(false);
    }

    /**
     * Calls host.isHidden unless read-only; apply must have set host first.
     */
    final void notifyHost() {
        if (!readOnly)
            host.isHidden();
    }

    public final boolean needsRecalc() {
        return needRecalc;
    }

    public final boolean isProtected() {
        return protectedFlag;
    }

    public final boolean isVisible() {
        return visibleFlag;
    }

    public final boolean isInRecalc() {
        return inRecalc;
    }

    public final boolean isIterative() {
        return iterate;
    }

    public final boolean isLocked() {
        return lockedFlag;
    }

    /**
     * Grows the table to index + 1 when the slot is empty and fills it with a new DefinedName; an
     * existing entry is returned as is.
     */
    public final DefinedName getOrCreateDefinedName(int index) {
        DefinedName name = getDefinedName(index);
        if (name == null) {
            definedNames.ensureSize(index + 1);
            definedNames.items[index] = name = new DefinedName(this);
        }
        return name;
    }

    /**
     * Compares only the last path segments of path and workbookName through matchPattern, and an
     * empty workbookName never matches. With relative set and both having a directory part, the
     * full strings are compared instead. path.position is restored before returning and the
     * context buffer is released.
     */
    final boolean matchesPath(BaseSpec path, boolean relative) {
        boolean matches = false;
        if (workbookName.length() != 0) {
            int start = path.position;
            BaseSpec own = context.obtainStringBuffer(workbookName);
            trimPath(path);
            trimPath(own);
            if (relative && path.position > start && own.position > 0) {
                path.position = start;
                own.position = 0;
            }
            matches = matchPattern(own, path);
            context.release(own);
            path.position = start;
        }
        return matches;
    }

    /**
     * Counts the change; with refresh it also sends applyChangeFlags(0), which covers the whole
     * workbook with mask 63.
     */
    public final void markDirty(boolean refresh) {
        updateCount++;
        if (refresh)
            applyChangeFlags(0);
    }

    final int getCellFormatIndex(CellFormat3 format) {
        return cellFormats.indexOf(format);
    }

    /**
     * Sheet[] so that the cast in setArray succeeds for arrays built here.
     */
    protected final CellBase[] newArray(int size) {
        return new Sheet[size];
    }

    /**
     * Sheets share the workbook's readOnly setting.
     */
    final Sheet newSheet(int index) {
        return new Sheet(this, index, readOnly);
    }

    /**
     * Acts only while inRecalc; turning recalc off first recalcs every object, then each host gets
     * the new setting.
     */
    public final void setRecalcFlags(boolean enable) {
        if (isInRecalc()) {
            if (!enable)
                recalcDependents();
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].setAutoRecalc(enable);
        }
    }

    /**
     * Like the notify methods below: nothing while inRecalc is false, otherwise each host in
     * registration order.
     */
    final void notifyObjectChanged(GRObject object, boolean added,
            boolean redraw) {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].insertObject(object, added, redraw);
        }
    }

    final void notifySheetChanged(Sheet sheet, boolean added,
            boolean redraw) {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].insertSheet(sheet, added, redraw);
        }
    }

    final void notifyRangeChanged(int flags, int mask, int firstSheet,
            int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].setBounds2(flags, mask, firstSheet, firstRow,
                        firstCol, lastSheet, lastRow, lastCol);
        }
    }

    final void notifyObjectRemoved(GRObject object) {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].removeObject(object);
        }
    }

    public final void notifyFlushed() {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                drawingHosts[i].refresh();
        }
    }

    /**
     * value passes through each host in turn, so each sees the previous one's result; without
     * hosts or outside recalc it comes back unchanged.
     */
    final short locateCellAcross(Sheet sheet, int row, int col,
            short value, TextBuffer first, TextBuffer second) {
        if (isInRecalc()) {
            for (int i = 0; i < hostCount; i++)
                value = drawingHosts[i].locateCell(sheet, row, col, value,
                        first, second);
        }
        return value;
    }

    /**
     * Fills in missing defaults without replacing present ones: 21 cell formats, 5 fonts, the
     * built-in number formats, one sheet and expression slot 0.
     */
    public final void initDefaults() {
        FormatTable builtins = (FormatTable) getConfig();
        clearRecalcFlag();
        cellFormats.ensureSize(21);
        for (int i = 0; i < 21; i++) {
            if (cellFormats.formats[i] == null) {
                CellFormat3 format;
                cellFormats.formats[i] = format = new CellFormat3();
                // All formats start alike; the arguments i <= 15 and i >= 16 split them into the
                // groups 0 to 15 and 16 to 20.
                format.reset(0, 0, true, false, true, false, 4095,
                        (short) 0, false, (short) 2, (short) 0, i <= 15,
                        i >= 16, true, true, true, true, 0, 1, 0);
                // continue skips the flag clearing after the switch, so only formats 0 and 15 lose
                // hasWrap, hasBorder, hasColor, hasNumFmtGroup and hasFont. Format 15 also becomes
                // unlocked with parent 0, 16 to 20 get fixed pattern ids, and 1 to 4 get fonts 1
                // and 2.
                switch (i) {
                case 0:
                    break;
                case 1:
                case 2:
                    format.setFontId(1);
                    continue;
                case 3:
                case 4:
                    format.setFontId(2);
                    continue;
                case 15:
                    format.locked = false;
                    format.setIndent(0);
                    break;
                case 16:
                    format.setPatternId(43);
                    continue;
                case 17:
                    format.setPatternId(41);
                    continue;
                case 18:
                    format.setPatternId(44);
                    continue;
                case 19:
                    format.setPatternId(42);
                    continue;
                case 20:
                    format.setPatternId(9);
                    continue;
                default:
                    continue;
                }
                format.hasWrap = false;
                format.hasBorder = false;
                format.hasColor = false;
                format.hasNumFmtGroup = false;
                format.hasFont = false;
            }
        }
        fonts.ensureSize(5);
        for (int i = 0; i < 5; i++) {
            NodeArray list = fonts;
            if ((i < list.count ? list.items[i] : null) == null) {
                FontStyle font = new FontStyle();
                fonts.items[i] = font;
                // Size 200, typeface SansSerif; fontFlags[3] = 3 sets both booleans, fontFlags[1]
                // = 2 only the first.
                font.setFontParams(200, "SansSerif",
                        (fontFlags[i] & 0x2) != 0, (fontFlags[i] & 0x1) != 0);
            }
        }
        numFormats.compactAll();
        numFormats.ensureSize(builtins.getBuiltinFormatCount());
        // Clears the index of every number format a cell format points at, before the slots are
        // compared.
        for (int i = 0; i < getCellFormatCount(); i++) {
            NumberFormat2 numberFormat = getNumberFormatFor(getCellFormat(i));
            if (numberFormat != null)
                numberFormat.clearIndex();
        }
        boolean moved = false;
        // Each built-in entry is parsed and compared with what occupies its slot: an equal entry
        // stays, a differing built-in is replaced and the new one marked built-in, and an empty
        // slot takes it directly.
        for (int i = 0; i < builtins.getBuiltinFormatCount(); i++) {
            TextBuffer text = builtins.getFormatEntry(i);
            NumberFormat2 numberFormat = new NumberFormat2(
                    i >= formatIndices.length ? 0 : (int) formatIndices[i],
                    builtins.isDateOrTimeFormat(i));
            numberFormat.parse(context, text, null, 768);
            NumberFormat2 existing = getNumberFormat(i);
            if (existing != null) {
                if (!existing.matches(numberFormat)) {
                    numFormats.items[i] = numberFormat;
                    if (existing.isBuiltIn())
                        numberFormat.markBuiltIn();
                    else {
                        // a user format occupied this slot: keep it at the end of the list
                        numberFormat.setIndex(getNumberFormatCount());
                        numFormats.add(existing);
                        moved = true;
                    }
                }
            } else {
                numberFormat.markBuiltIn();
                numFormats.items[i] = numberFormat;
            }
        }
        // Cell formats still pointing at a slot now held by a built-in follow the displaced user
        // format. With 50 built-ins and 55 entries, a user format in slot 10 is appended at 55,
        // the new built-in records 55, and cell formats with patternId 10 get 55 when isMoved
        // reports it.
        if (moved) {
            for (int i = 0; i < getCellFormatCount(); i++) {
                CellFormat3 format = getCellFormat(i);
                if (format.patternId < builtins.getBuiltinFormatCount()) {
                    NumberFormat2 numberFormat = getNumberFormatFor(format);
                    if (numberFormat.isMoved())
                        format.patternId = (short) numberFormat.getIndex();
                }
            }
        }
        // At least one sheet always exists afterwards, each with a default style.
        if (getSheetCount() < 1)
            addSheet(false);
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).ensureDefaultStyle();
        if (getExpressionCount() < 1) {
            expressions.ensureSize(1);
            expressions.items[0] = new ExpressionRecord();
        }
        // From here drawing hosts receive notifications; commit(false, true) skips compaction and
        // calls getTop on the delegate.
        markRecalc();
        commit(false, true);
    }

    /**
     * When the range reports an unused sheet that spans sheets, all five tables are compacted
     * before the range is returned.
     */
    final CellRange createContext(Sheet target, Sheet source) {
        CellRange range = new CellRange(target, source);
        if (range.isSheetUnused() && range.spansSheets()) {
            definedNames.compactAll();
            fonts.compactAll();
            numFormats.compactAll();
            expressions.compactAll();
            cellFormats.compactAll();
        }
        return range;
    }

    /**
     * Returns the reader's result code, or 3 for text, and throws IOException when nothing
     * readable is found; password, when given, goes to BiffSheetReader.
     */
    public final short load(ResettableInputStream input, String password)
            throws CellException, IOException {
        boolean legacyBof = false;
        byte[] header = new byte[16];
        // Recording lets rewind replay the header bytes for the compound document parser.
        input.beginRecording();
        int read = input.readUpTo(header, 5);
        boolean biff8 = false;
        detect: {
            // Fewer than five bytes skips format detection and goes to the text path if any byte
            // was read.
            if (read == 5) {
                // OLE2 compound document: continue with the workbook stream inside it
                if (input.hasSource()
                        && OleCompoundDocument.matchesSignature(header, 5)) {
                    input.rewind();
                    OleCompoundDocument document = new OleCompoundDocument(input);
                    // A "Workbook" stream sets biff8 and a "Book" stream leaves it false; with
                    // neither, or a stream shorter than five bytes, read becomes 0 and load ends
                    // in IOException.
                    document.findStream("Workbook");
                    OleStream stream;
                    if ((stream = document.findStream("Workbook")) != null) {
                        biff8 = true;
                    } else if ((stream = document.findStream("Book")) == null) {
                        read = 0;
                        break detect;
                    }
                    input = new ResettableInputStream(stream.newInputStream());
                    if (input.readUpTo(header, 5) != 5) {
                        read = 0;
                        break detect;
                    }
                }
                boolean extendedBof = false;
                // Any first byte but 9 leaves read at 5 and goes to the text check.
                if (header[0] == 9) {
                    bof: {
                        // First accepted header: byte 1 is 0, byte 2 is 9, 6 or 5, and bytes 3 and
                        // 4 are 5 and 0. It sets legacyBof; 9 also sets extendedBof and biff8, and
                        // 6 sets biff8 alone. With biff8, four more bytes are consumed, and a
                        // short read makes read 0.
                        if (header[1] == 0) {
                            boolean longRecord = header[2] == 9;
                            biff8 = longRecord;
                            extendedBof = longRecord;
                            if ((longRecord || (biff8 = header[2] == 6) || header[2] == 5)
                                    && header[3] == 5 && header[4] == 0) {
                                legacyBof = true;
                                if (biff8 && input.read(header, 0, 4) != 4) {
                                    read = 0;
                                    break detect;
                                }
                                break bof;
                            }
                        }
                        // Otherwise byte 1 must be 8, byte 2 must be 16 or 8, and bytes 3 and 4
                        // must be zero. A mismatch reads five more bytes to test one more fixed
                        // pattern, which raises IOException; any other mismatch ends detection and
                        // the text path runs.
                        if (header[1] != 8 || header[2] != 16 && header[2] != 8
                                || header[3] != 0 || header[4] != 0) {
                            if ((read += input.read(header, 5, 5)) == 10
                                    && header[0] == 9 && header[1] == 4
                                    && header[2] == 6 && header[3] == 0
                                    && header[6] == 16)
                                throw new IOException("Unsupported old file format");
                            break detect;
                        }
                        // Byte 2 of 16 sets biff8 and reads 15 more bytes, 8 reads 7; the new
                        // header must start with 6 for biff8 or 5 otherwise, then 5 and 0, else
                        // read becomes 0.
                        input.readUpTo(header, (biff8 = header[2] == 16) ? 15 : 7);
                        if (header[0] != (byte) (biff8 ? 6 : 5) || header[1] != 5
                                || header[2] != 0) {
                            read = 0;
                            break detect;
                        }
                    }
                    // From here the bytes are no longer replayed.
                    input.discardMark();
                    // failed stays true if the reader throws, so the finally block rebuilds a
                    // default workbook before the exception propagates; on success restoreDefaults
                    // runs and the reader's code is returned.
                    boolean failed = true;
                    try {
                        clearAndReset(false);
                        BiffSheetReader reader;
                        if (password == null)
                            reader = new BiffSheetReader(this, input, legacyBof,
                                    biff8, extendedBof);
                        else
                            reader = new BiffSheetReader(this, input, legacyBof,
                                    biff8, extendedBof, password);
                        short result = reader.read();
                        restoreDefaults();
                        failed = false;
                        return result;
                    } finally {
                        if (failed)
                            clearAndReset(true);
                    }
                }
            }
        }
        // not a BIFF file: read it as delimited text
        if (read > 0) {
            // The text check covers the first read - 1 bytes: any control character other than
            // tab, LF or CR throws code 12. With read 5, bytes 0 to 3 are checked.
            for (int i = 0; i < read - 1; i++) {
                char c = (char) (header[i] & 0xff);
                if (c < ' ') {
                    switch (c) {
                    case '\t':
                    case '\n':
                    case '\r':
                        break;
                    default:
                        throw new CellException((short) 12);
                    }
                }
            }
            // 3 is also the type code save accepts for a sheet text export.
            OleStreamReader reader = new OleStreamReader();
            clearAndReset(true);
            reader.open(input);
            getSheet(0).readCsv(new RangeRef(0, 0), reader, false);
            return (short) 3;
        }
        // Reached when read is 0: empty input, or a header or container rejected above.
        throw new IOException("Unable to read book");
    }

    /**
     * Wraps a plain stream, with no password.
     */
    public final short read(InputStream inputstream) throws CellException,
            IOException {
        return load(new ResettableInputStream(inputstream), null);
    }

    /**
     * The file is closed whether load succeeds or throws.
     */
    public final short readFile(String path) throws CellException,
            IOException {
        fileName = path;
        RandomAccessFile randomaccessfile = new RandomAccessFile(path, "r");
        try {
            return load(new ResettableInputStream(randomaccessfile), null);
        } finally {
            randomaccessfile.close();
        }
    }

    /**
     * As above, but the password goes to BiffSheetReader; the text path does not use it.
     */
    public final short readFile(String path, String password)
            throws CellException, IOException {
        fileName = path;
        RandomAccessFile randomaccessfile = new RandomAccessFile(path, "r");
        try {
            return load(new ResettableInputStream(randomaccessfile), password);
        } finally {
            randomaccessfile.close();
        }
    }

    public final short load(byte[] data) throws CellException, IOException {
        return load(new ResettableInputStream(data), null);
    }

    /**
     * Tells the delegate that formats changed, then requests a non-full recalc; an interruption is
     * dropped.
     */
    public final void recalc() {
        try {
            notifyWorkbookChanged();
            recalc(false);
        } catch (InterruptedException interruptedexception) {
            /* ignored */
        }
    }

    /**
     * Nothing happens without a delegate.
     */
    private final void recalc(boolean full) throws InterruptedException {
        if (host.delegate != null)
            host.delegate.markDirty(this, full);
    }

    /**
     * Walks sheets from last to first and each sheet's visible objects from tail to head; the
     * first CellException ends the whole walk.
     */
    private final void recalcDependents() {
        try {
            int i = getSheetCount();
            while (i-- > 0) {
                if (cursor.startAtTail(getSheet(i).objects))
                    do
                        cursor.current.recalc();
                    while (cursor.previousVisible());
            }
        } catch (CellException celle) {
            /* ignored */
        }
    }

    public final void endFormat() {
        super.endFormat();
    }

    /**
     * Clears host.owner if it is this host, then compacts the array in order. Every removed entry,
     * duplicates included, gives back one pending count, so a host added twice lowers pendingCount
     * by two.
     */
    public final void removeHost(DrawingHost drawingHost) {
        if (host.owner == drawingHost)
            host.owner = null;
        int kept = 0;
        for (int i = 0; i < hostCount; i++) {
            if (drawingHosts[i] != drawingHost)
                drawingHosts[kept++] = drawingHosts[i];
        }
        while (hostCount > kept) {
            hostCount--;
            releasePending();
        }
    }

    private final void clearRecalcFlag() {
        inRecalc = false;
    }

    /**
     * Runs at the lowest thread priority after a 750 ms pause: builds a throwaway workbook, writes
     * a number and a text cell, reads the text back and recalcs. The old priority is restored only
     * when nothing throws; any throwable is printed.
     */
    public final void run() {
        try {
            Thread thread = Thread.currentThread();
            int priority = thread.getPriority();
            thread.setPriority(1);
            Thread.sleep(750L);
            Workbook probe = new Workbook();
            probe.clearAndReset(true);
            Sheet sheet = probe.getSheet(0);
            sheet.setNumber(0, 0, 1.1);
            sheet.write(0, 1, "A1");
            sheet.getRawText(0, 1);
            probe.recalcIfNeeded();
            thread.setPriority(priority);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * markDirty(true) comes first; recalcIfChanged(true) then reaches the delegate only when
     * enabling.
     */
    public final void setAutoRecalc(boolean enable) {
        markDirty(true);
        needRecalc = enable;
        recalcIfChanged(true);
    }

    /**
     * Acts only on a change: each sheet's default column size, outline level and every column run
     * size are converted through ColumnMetrics in the direction of enable, then
     * applyChangeFlags(128) extends dirty ranges.
     */
    public final void setProtected(boolean enable) {
        if (enable != protectedFlag) {
            protectedFlag = enable;
            for (int i = 0; i < getSheetCount(); i++) {
                Sheet sheet = getSheet(i);
                ColumnMetrics metrics = new ColumnMetrics(sheet, sheet.editState,
                        sheet.editState, false);
                sheet.colMeta.defaultSize = (short) metrics.convert(
                        sheet.colMeta.defaultSize, enable);
                sheet.colMeta.outlineLevel = (short) metrics.convert(
                        sheet.colMeta.outlineLevel, enable);
                for (CellFormatState state = sheet.colMeta.firstRun; state != null; state = state.next)
                    state.size = metrics.convert(state.size, enable);
            }
            applyChangeFlags(128);
        }
    }

    /**
     * No-op when unchanged; a visible workbook saved as type 13 passes true to DataWriter.
     */
    public final void setVisible(boolean visible) {
        if (visibleFlag != visible) {
            visibleFlag = visible;
            markDirty(true);
        }
    }

    /**
     * Changes font 0 in place, recalcs every object, and applyChangeFlags(144) marks every sheet
     * dirty.
     */
    public final void setDefaultFont(String name, int size) {
        FontStyle font = getFontAt(0);
        font.setTypeface(name);
        font.setSizeScale((short) size);
        recalcDependents();
        applyChangeFlags(144);
    }

    /**
     * Existing names are updated; a new one must pass isValidName, else code 31, and is appended
     * before its formula is set. A rejected formula's exception still propagates after the cleanup
     * in finally, and the notifications below run only on success.
     */
    public final void defineNameFormula(int row, int col, String name,
            String formula, int flags) throws CellException {
        boolean created = false;
        DefinedName definition = getNamedDefinition(name);
        if (definition == null) {
            if (!DefinedName.isValidName(context, name))
                throw new CellException((short) 31);
            definition = new DefinedName(this);
            definition.setName(name);
            definedNames.add(definition);
            created = true;
        }
        try {
            definition.setFormula(this, row, col, formula, flags);
            created = false;
        } finally {
            // a newly created name is removed again if its formula was rejected
            if (created)
                deleteName(name);
        }
        notifyHost();
        notifyWorkbookOpened();
        markDirty(true);
    }

    public final void defineName(String name, String formula,
            int row, int col) throws CellException {
        // Flag 256, as in evaluateName.
        defineNameFormula(row, col, name, formula, 256);
    }

    /**
     * With all, every name is revalidated, or marked dirty when it has no formula, and every sheet
     * refreshes formulas; otherwise only the given sheet, if any. Listeners are disposed in
     * reverse order when asked. A null sheet also flushes name and expression formulas. Deleted
     * names are removed only with all, and reindexAll always runs.
     */
    public final void clearDerived(Sheet sheet, boolean all, boolean notifyListeners) {
        if (all) {
            for (int i = 0; i < getDefinedNameCount(); i++) {
                DefinedName name = getDefinedName(i);
                if (name.formula != null)
                    name.revalidate();
                else
                    name.markDirty();
            }
            int i = getSheetCount();
            while (i-- > 0)
                getSheet(i).refreshFormulas();
        } else if (sheet != null)
            sheet.refreshFormulas();
        if (notifyListeners && listeners != null) {
            int i = listeners.size();
            while (i-- > 0)
                ((WorkbookListener) listeners.elementAt(i)).dispose();
        }
        if (sheet == null) {
            int i = getDefinedNameCount();
            while (i-- > 0) {
                CellPainter formula = getDefinedName(i).formula;
                if (formula != null)
                    formula.flush();
            }
            i = getExpressionCount();
            while (i-- > 0) {
                CellPainter formula = getExpression(i).expression;
                if (formula != null)
                    formula.flush();
            }
        }
        if (all)
            definedNames.removeDeleted(0);
        definedNames.reindexAll();
    }

    /**
     * Switching context detaches from the old group. The new group comes from the context by class
     * name and gets the context as cache and this workbook as a member; a null context leaves host
     * null.
     */
    public final void apply(DateContext dateContext) {
        if (dateContext != context && host != null)
            host.removeObject(this);
        host = null;
        context = dateContext;
        super.apply(dateContext);
        if (dateContext != null) {
            host = (ObjectGroup) dateContext.getInstance("com.mirafen.ObjectGroup");
            host.cache = dateContext;
            host.add((CellBase) this);
        }
    }

    /**
     * Sets the key that getFormatName reads.
     */
    public final void setFormatName(String name) {
        getFormat().enterKey(name, this);
    }

    private final void markRecalc() {
        inRecalc = true;
    }

    /**
     * Each calculation setter stores its value and tells the delegate through
     * notifyWorkbookChanged.
     */
    public final void setIterative(boolean enable) {
        iterate = enable;
        notifyWorkbookChanged();
    }

    public final void setIterationLimit(int limit) {
        iterationLimit = limit;
        notifyWorkbookChanged();
    }

    public final void setTolerance(double d) {
        tolerance = d;
        notifyWorkbookChanged();
    }

    public final void setWorkbookName(String name) {
        updateName(name, true);
    }

    /**
     * Acts only when the name differs, null included: null and "A" differ, "A" and "A" do not. The
     * host is told before the field changes.
     */
    private final void updateName(String name, boolean notify) {
        if (workbookName == null != (name == null)
                || name != null && !name.equals(workbookName)) {
            if (notify)
                notifyHost();
            workbookName = name;
        }
    }

    /**
     * Trims from the end or appends at the end, and an equal count leaves the sheets alone. Zero
     * throws code 2, since deleteRows keeps at least one sheet.
     */
    public final void setSheetCount(int number) throws CellException {
        if (number < getSheetCount())
            deleteRows(number, getSheetCount() - number);
        else if (number > getSheetCount())
            insertRows(getSheetCount(), number - getSheetCount());
    }

    /**
     * items and sheets always point to one array.
     */
    protected final void setArray(CellBase[] array) {
        this.items = array;
        sheets = (Sheet[]) array;
    }

    /**
     * 656 is 0x200 | 0x80 | 0x10, so every sheet's dirty range is extended and the mask stays 63.
     */
    public final void setPaletteColor(int index, int red, int green,
            int blue) {
        getPalette().setColor(index, red, green, blue);
        applyChangeFlags(656);
    }

    /**
     * Acts only on a change. Turning it on rewrites each record of type 1 without bit 0x1000
     * through its number format's applyTo; both directions then notify the delegate and extend
     * dirty ranges.
     */
    public final void setSuspended(boolean suspended) {
        if (lockedFlag != suspended) {
            lockedFlag = suspended;
            if (suspended) {
                RecordIterator records = new RecordIterator(this);
                if (records.first())
                    do {
                        // Bit 0x1000 sits just above the 12-bit format index. Only records without
                        // it and with type 1 are rewritten.
                        if ((records.cell.flags & 0x1000) == 0
                                && records.cell.type == 1)
                            getNumberFormatByHandle(records.cell).applyTo(
                                    getFormat(), records.cell);
                    } while (records.next());
            }
            notifyWorkbookChanged();
            applyChangeFlags(128);
        }
    }

    /**
     * Stores built-in name code 6 at row 0, column 0; getPropertyString reads it back.
     */
    public final void setPropertyString(String formula, int flags)
            throws CellException {
        defineNameFormula(0, 0, DefinedName.getBuiltinName(6), formula, flags);
    }

    /**
     * Same as setPropertyString with built-in name code 7.
     */
    public final void setPropertyStringAlt(String formula, int flags)
            throws CellException {
        defineNameFormula(0, 0, DefinedName.getBuiltinName(7), formula, flags);
    }

    /**
     * Sheets first, then the five tables, then the base class.
     */
    public final void invalidate() {
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).invalidate();
        definedNames.invalidate();
        fonts.invalidate();
        numFormats.invalidate();
        expressions.invalidate();
        cellFormats.invalidate();
        super.invalidate();
    }

    /** Moves the start of the path past its last separator. */
    private final void trimPath(BaseSpec path) {
        int i;
        // Scans backward from end: "a/b:c" leaves "c", a trailing separator leaves an empty span,
        // and a path without separators keeps its position.
        for (i = path.end; i > path.position; i--) {
            char c = path.charAt(i - 1);
            if (c == '/' || c == '\\' || c == ':')
                break;
        }
        path.position = i;
    }

    public final String toString() {
        return getWorkbookName();
    }

    /**
     * Drops the newest snapshot without copying it back, unlike rollback; code 20 when none
     * exists.
     */
    public final void undo() throws CellException {
        if (previous != null)
            popState();
        else
            throw new CellException((short) 20);
    }

    /**
     * Unlinks the head and releases its pending count; undo, rollback and reset check previous
     * first, since a null head would throw.
     */
    public final void popState() {
        Workbook top = this.previous;
        this.previous = top.previous;
        top.previous = null;
        top.releasePending();
    }

    public final void noop() {
    }

    /**
     * Restores this workbook from the top snapshot and drops it; code 20 when there is none.
     */
    public final void rollback() throws CellException {
        if (previous == null)
            throw new CellException((short) 20);
        // copy replaces tables and sheets but leaves hosts and the previous link alone, so
        // popState then drops exactly the snapshot used.
        copy(previous);
        popState();
    }

    /**
     * The snapshot is read-only, so notifyHost and the delegate notifications skip it; it gets
     * default state, then this workbook's contents, and a pending count of 1 that popState gives
     * back. It becomes the new head.
     */
    public final void pushState() throws CellException {
        Workbook snapshot = new Workbook(this.context, true);
        snapshot.resetState();
        snapshot.copy(this);
        snapshot.incrementPending();
        snapshot.previous = this.previous;
        this.previous = snapshot;
    }

    /**
     * Translates one code set into another; 8, 18 and 19 all give 14, 10 and 17 give 15, 16 and 20
     * give 22, and any unlisted code gives 0.
     */
    static final short mapCode(short code) {
        switch (code) {
        case 1:
            return (short) 5;
        case 2:
            return (short) 7;
        case 3:
            return (short) 3;
        case 4:
            return (short) 4;
        case 5:
            return (short) 9;
        case 6:
            return (short) 13;
        case 7:
            return (short) 11;
        case 8:
        case 18:
        case 19:
            return (short) 14;
        case 9:
            return (short) 18;
        case 10:
        case 17:
            return (short) 15;
        case 11:
            return (short) 16;
        case 12:
            return (short) 17;
        case 13:
            return (short) 19;
        case 14:
            return (short) 20;
        case 15:
            return (short) 21;
        case 16:
        case 20:
            return (short) 22;
        case 21:
            return (short) 10;
        default:
            return (short) 0;
        }
    }

    /**
     * Wraps the object stream; the boolean result is dropped.
     */
    public final void save(Sheet sheet, ObjectOutputStream objectoutputstream,
            short type) throws IOException {
        save(sheet, new ObjectOutputAdapter(objectoutputstream), type);
    }

    public final boolean save(Sheet sheet, OutputStream outputstream, short type)
            throws IOException {
        // Prints the trial notice once per JVM, using a system property as the marker; an
        // exception from the property calls just skips it.
        try {
            if (System.getProperty("shiyong") == null) {
                printTrial();
                System.setProperty("shiyong", "mhm");
            }
        } catch (Exception e) {
        }
        boolean saved = false;
        // Recalcs first when either flag asks for it.
        if (needsRecalc() || pendingRecalc)
            recalcIfChanged(false);
        boolean writeCompound = false;
        boolean writeEmbedded = false;
        // Types 3 and 6 export the sheet's full range, 6 passing true. 13 falls through to 11 and
        // 4, so 13 sets both compound and embedded, 11 only compound and 4 neither. Only the
        // DataWriter path can return true, when the writer did not end up skipping; other types
        // return false.
        switch (type) {
        case 3:
        case 6:
            sheet.exportRange(0, 0, 1073741823, 32767, type == 6, outputstream,
                    null);
            break;
        case 13:
            writeEmbedded = true;
        case 11:
            writeCompound = true;
        case 4: {
            DataWriter writer = new DataWriter(this, outputstream,
                    isVisible() && (type == 5 || type == 12 || type == 13),
                    writeCompound, writeEmbedded);
            writer.setHostName(this.hostName);
            writer.setFilePassword(this.password);
            writer.writeGlobals(type);
            saved = !writer.skipping;
            break;
        }
        default:
            break;
        }
        return saved;
    }

    /**
     * Shows the trial notice on the first paint of any view (SheetView keeps that once per JVM).
     */
    public final void notifyPaint(Workbook book) {
        book.printTrial();
    }

    /**
     * Writes a five-line banner to standard output.
     */
    private void printTrial() {
        System.out.println("#############################################");
        System.out.println("##### You  are using trial version.##########");
        System.out.println("##### Please go to http://www.gridworks.example ####");
        System.out.println("##### get a licensed version ################");
        System.out.println("#############################################");
    }

    /**
     * An existing file must be writable and deletable first, else IOException. Types 4 and 11 go
     * into a compound document as stream "Book" for 4 and "Workbook" for 11, and every other type
     * writes straight to the file. If writing fails, the finally block closes and deletes the
     * partial file; checked non-IO exceptions from the compound path come back as IOException with
     * their text.
     */
    public final boolean save(Sheet sheet, String path, short type)
            throws IOException {
        boolean saved = false;
        File file = new File(path);
        if (file.exists() && (!file.canWrite() || !file.delete()))
            throw new IOException("Unable to overwrite "
                    + file.toString());
        boolean book = type == 4;
        if (!book && type != 11) {
            FileOutputStream fileoutputstream = new FileOutputStream(file);
            try {
                saved = save(sheet, fileoutputstream, type);
                fileoutputstream.close();
                fileoutputstream = null;
            } finally {
                if (fileoutputstream != null) {
                    fileoutputstream.close();
                    CellBase.deleteFile(path);
                }
            }
        } else {
            RandomAccessFile randomaccessfile = new RandomAccessFile(file,
                    "rw");
            try {
                OleCompoundDocument document = new OleCompoundDocument(
                        randomaccessfile, null, null);
                saved = save(sheet, document.getStream(book ? "Book"
                        : "Workbook").newOutputStream(), type);
                document.close();
                randomaccessfile.close();
                randomaccessfile = null;
            } catch (Exception exception) {
                if (exception instanceof IOException)
                    throw (IOException) exception;
                if (exception instanceof RuntimeException)
                    throw (RuntimeException) exception;
                throw new IOException(exception.toString());
            } finally {
                if (randomaccessfile != null) {
                    randomaccessfile.close();
                    CellBase.deleteFile(path);
                }
            }
        }
        return saved;
    }

    /**
     * Saves as type 13 with no sheet, and any failure becomes code 19; 2048 is only the starting
     * buffer size.
     */
    public final byte[] toBytes() throws CellException {
        recalcIfChanged(false);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(
                2048);
        try {
            save(null, bytearrayoutputstream, (short) 13);
            return bytearrayoutputstream.toByteArray();
        } catch (Exception exception) {
            throw new CellException((short) 19);
        }
    }

    /**
     * remoteFile is appended after "?file=" as given.
     */
    public final boolean saveToServlet(Sheet sheet, String server, int port,
            String servlet, String remoteFile, short type)
            throws IOException {
        return saveTo(sheet, new UrlOutput(server, port, servlet, new StringBuffer().append("?file=").append(remoteFile).toString()), type);
    }

    public final boolean saveToUrlString(Sheet sheet, String address, short type)
            throws IOException {
        // getPort gives -1 for an address without a port, which the rebuilt URL keeps, so the
        // protocol's default port applies.
        URL url = new URL(address);
        // The path is rewritten to the servlet, so "/dir/a.xls" becomes
        // "/servlet/writeurl?file=/dir/a.xls" on the same host and port.
        URL target = new URL(url.getProtocol(), url.getHost(), url.getPort(), new StringBuffer()
                .append("/servlet/writeurl").append("?file=").append(url.getFile()).toString());
        return saveTo(sheet, new UrlOutput(target), type);
    }

    /**
     * Writes straight to url, with no path rewriting.
     */
    public final boolean saveToUrl(Sheet sheet, URL url, short type)
            throws IOException {
        return saveTo(sheet, new UrlOutput(url), type);
    }

    /**
     * Plain types stream to the target and finish it. Types 4 and 11 are wrapped in a compound
     * document over the target's stream, and the result of finish is printed. The target is closed
     * in every case.
     */
    private boolean saveTo(Sheet sheet, UrlOutput target, short type)
            throws IOException {
        boolean saved;
        try {
            if (type != 4 && type != 11) {
                saved = save(sheet, target.getStream(), type);
                target.finish();
            } else {
                boolean book = type == 4;
                OleCompoundDocument document = new OleCompoundDocument(null,
                        null, target.getStream());
                saved = save(sheet, document.getStream(book ? "Book"
                        : "Workbook").newOutputStream(), type);
                document.close();
                System.out.println(target.finish());
            }
        } finally {
            target.close();
        }
        return saved;
    }

    /**
     * Takes effect on the next BIFF save.
     */
    public final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Last path given to readFile, or null.
     */
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * Passed to DataWriter as the file password on each later BIFF save; loading takes its
     * password as an argument instead.
     */
    public final void setPassword(String password) {
        this.password = password;
    }
}
