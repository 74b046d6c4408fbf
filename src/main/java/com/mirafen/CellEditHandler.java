/*
 * Runs in-cell editing for a sheet view and routes keyboard, character, mouse and widget events to
 * it. beginEdit loads the cell text into a lazily created CellEditState, records the selection,
 * selected-sheet flags and sheet index, and makes that state activeEdit. stopEditing restores that
 * snapshot and calls commitEdit, which offers the text to the registered CellListeners before
 * writing it through a lazily created CellRangeWriter. The same state lets a formula edit take
 * cell references from selection moves (captureState, insertCellRef, handleTextEdit). It also
 * chooses the mouse tool for the pointer, runs the format painter through pendingRange, and copies
 * drawing objects between sheets.
 */
package com.mirafen;

import app.control.TextControl;
import app.control.Widget;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.GridCell;
import app.grid.SheetGroup;
import app.model.BaseSpec;
import app.model.CellBase;
import app.model.DelimitedText;
import app.model.NodeArray;
import app.model.TextBuffer;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class CellEditHandler extends SheetGroup implements SpreadsheetConstants {
    /**
     * Number of live entries in listeners; slots at lisCount and beyond are ignored by every
     * notify loop.
     */
    private int lisCount;
    /**
     * Starts with room for two listeners; setListener doubles the array when it is full.
     */
    private CellListener[] listeners = new CellListener[2];
    /**
     * Scratch buffer that flushTextBuffer reuses to format the current cell before comparing it
     * with the text component.
     */
    TextBuffer appendBuffer = new TextBuffer();

    final transient SheetView host;
    transient GridCell defaultHandler;
    transient GridCell rowDrag;
    transient GridCell columnDrag;
    transient GridCell fillDrag;
    transient GridCell hyperlink;
    transient GridCell moveSelection;
    /**
     * Mouse tools created once in the constructor; activateNode picks one of them per pointer
     * position and stores it in currentNode.
     */
    transient GridCell objectPointer, editHeader, boxSelect, rangeDrag;
    transient ObjectMoveTool objectMove;

    /**
     * Created on first use by getEditState and reused for every edit. It holds the edit text, the
     * attached components and the selection, flags and sheet index recorded by beginEdit.
     */
    transient CellEditState editState;
    /**
     * Non-null only while an edit is open. beginEdit sets it to editState and stopEditing clears
     * it after a successful commit, so every isEditing and handleTextEdit check depends on it.
     */
    transient CellEditState activeEdit;
    /**
     * Created on first use by getFormatter; use that method instead of reading the field.
     */
    transient CellRangeWriter rangeWriter;
    /**
     * Reused by positionEditor to hold the editor rectangle, so each call overwrites it.
     */
    transient Rect editorBounds;
    /**
     * Set by resetState and refresh; flushPending consumes it so flushTextBuffer runs once per
     * request.
     */
    transient boolean needsFlush;
    /**
     * Holds the value set by setMode and returned by getMode; resetState sets it to 0.
     */
    transient short width;
    /**
     * Holds the value set by setPolyMode and returned by getPolyMode; resetState sets it to 0.
     */
    transient short x;
    /**
     * Recorded by captureState before a cursor move and passed by insertCellRef back into
     * beginEdit as the append and formula arguments; rangeEdit gates insertCellRef.
     */
    transient boolean keepFocus, preserveText, rangeEdit;
    /**
     * Active cell at captureState time; insertCellRef subtracts it from the new active cell to
     * find the step that was taken.
     */
    transient GridPoint anchorPoint;
    /**
     * Format painter source; set by startFormatPaint and used once by pasteFormat.
     */
    transient CellRange2 pendingRange;
    /**
     * Bumped by cancel and by the special commit path. Callers save it before a call that may
     * reenter and compare afterwards, so a cancel or restart in between is detected.
     */
    transient int editCount;
    /**
     * Reentrancy guard for the error report in beginEdit.
     */
    transient boolean busy;

    /**
     * Each tool gets this handler as its owner. resetState then sets needsFlush, so the first
     * flushPending syncs the text component with the current cell.
     */
    public CellEditHandler(SheetView view) {
        super(view);
        this.host = view;
        rangeDrag = new RangeDragTool(this);
        editHeader = new EditHeaderAction(this, false);
        columnDrag = new ColumnDragHandler(this);
        fillDrag = new FillDragHandler(this);
        hyperlink = new HyperlinkHandler(this);
        moveSelection = new MoveSelectionTool(this);
        rowDrag = new RowDragHandler(this);
        objectPointer = new ObjectPointerTool(this);
        objectMove = new ObjectMoveTool(this);
        boxSelect = new BoxSelectTool(this);
        editorBounds = new Rect();
        anchorPoint = new GridPoint();
        resetState();
    }

    /**
     * Appends without checking for duplicates, so a listener added twice is notified twice. With
     * two slots full, a third call copies into a new array of four.
     */
    public final void setListener(CellListener listener) {
        if (lisCount == listeners.length) {
            CellListener[] grown = new CellListener[listeners.length * 2];
            System.arraycopy(listeners, 0, grown, 0, lisCount);
            listeners = grown;
        }
        listeners[lisCount++] = listener;
    }

    /**
     * Moves the active cell within the current selection, passing both flags to moveActiveCell,
     * then repaints the selection.
     */
    private final void commitAndRepaint(boolean collapse, boolean expanded) {
        this.getSheetState().borderSet.moveActiveCell(collapse, expanded);
        this.host.repaintSelection();
    }

    private final Workbook getSheet() {
        return this.host.workbook;
    }

    /**
     * editCount is bumped before stopping, so a caller that saved the count sees the cancel. The
     * false arguments close the edit without writing the text.
     */
    public final void cancel() {
        ++this.editCount;
        this.stopEditing(false, false);
    }

    public final void clearPendingFormat() {
        this.pendingRange = null;
    }

    /**
     * Works on the selected part of the formula text. When nothing is selected and the caret sits
     * at scrollOffset, it first reselects from caretPosition, which is the reference last inserted
     * by handleTextEdit.
     */
    private final void trimSheetPrefix() {
        int selStart = this.activeEdit.inputComponent.getSelectionStart();
        int selEnd = this.activeEdit.inputComponent.getSelectionEnd();
        // An empty selection at the end of the last inserted reference means that reference is the
        // target.
        if (selStart == selEnd && selStart == this.activeEdit.scrollOffset) {
            this.activeEdit.inputComponent.select(selStart = this.activeEdit.caretPosition, selEnd = this.activeEdit.scrollOffset);
        }
        // The buffer covers exactly the selected characters: position is the selection start and
        // end is the selection end.
        BaseSpec spec = this.getSheet().getFormat().obtainCharBuffer(this.activeEdit.editText.chars, selStart, selEnd - selStart);
        // scan back from the end of the selection for a sheet separator
        selStart = spec.end;
        // The scan stops before spec.position, so only a '!' after the first selected character
        // moves the start. For a selection "Sheet2!A1", position ends just after the '!', leaving
        // "A1".
        while (--selStart > spec.position) {
            if (spec.chars[selStart] != '!') continue;
            spec.position = selStart + 1;
            break;
        }
        new CellReferenceParser();
        // The buffer came from the workbook format's pool and must go back through release.
        this.getSheet().getFormat().release(spec);
    }

    /**
     * Only the first call after resetState or refresh reaches flushTextBuffer; later calls do
     * nothing until the flag is set again.
     */
    final void flushPending() {
        if (this.needsFlush) {
            flushTextBuffer();
            this.needsFlush = false;
        }
    }

    /**
     * Returns true when the edit may close: nothing changed, the special literal text was handled,
     * or the text was written. Returns false to keep it open: a rejected formula, a listener that
     * took the text, a CellException or running out of memory. changed asks for an array write
     * over the first selection range.
     */
    private final boolean commitEdit(boolean allowCommit, boolean changed) {
        int row;
        int col;
        try {
            boolean commitChanged = false;
            TextControl editor = this.getEditState().inputComponent;
            row = this.host.getCurrentRow();
            col = this.host.getCurrentCol();
            // With no input component attached, the text is read from the text component if it was
            // the last one edited (dirty), otherwise from the in-cell editor.
            if (editor == null && this.activeEdit == this.editState) {
                editor = this.editState.dirty && this.editState.textComponent != null ? this.editState.textComponent : this.editState.editorComponent;
            }
            // Without any component there is no text to read, so the commit step is skipped and
            // the edit only closes.
            if (editor == null) {
                allowCommit = false;
            }
            if (editor != null && allowCommit) {
                // Overwrites editText with the stored cell contents so they can be compared with
                // what the editor holds. syncText reloads the editor text only when they differ.
                this.getActiveSheet().formatCellTo(row, col, false, this.editState.editText);
                // A commit is needed when the text differs or the array state differs. For
                // example, unchanged text "5" with changed true over a cell that is not an array
                // formula still commits.
                if (!(this.editState.editText.matches(editor.getText()) && changed == this.getActiveSheet().isArrayFormula(row, col))) {
                    commitChanged = true;
                    this.activeEdit.syncText();
                    // Non-formula text is always written to the single current cell, so the array
                    // request is dropped.
                    if (!this.activeEdit.isFormula()) {
                        changed = false;
                    } else if (!this.getSheetState().isStrike()) {
                        Toolkit.getDefaultToolkit().beep();
                        this.editState.formulaMode = false;
                        this.setEditor(editor);
                        return false;
                    }
                }
            }
            // Detaching the editor makes setEditor sync its text into editState before anything is
            // written.
            this.setEditor(null);
            // When the text is exactly the literal "getVersion()" in a focused, modified view, the
            // banner text goes to host.lookupPeerId instead of the cell, and editCount is bumped
            // so callers see that the edit did not commit normally.
            if (this.editState.editText.matches("getVersion()") && this.isFocused() && this.isModified()) {
                ++this.editCount;
                this.host.lookupPeerId(Workbook.banner(), null, (short)1);
                this.notifyChanged();
                return true;
            }
            // Unchanged text closes the edit without writing, but listeners still get onChange.
            if (!commitChanged) {
                this.notifyChanged();
                return true;
            }
            try {
                CellSnapshot snapshot = null;
                // A snapshot is taken only when hasActiveChild is true; it is rendered after the
                // write.
                if (this.hasActiveChild()) {
                    snapshot = new CellSnapshot(this, changed ? 335544321 : 201326592);
                }
                // Listeners see the text first. If one returns true, nothing is written and the
                // editor is reattached so editing continues.
                boolean handled = this.notifyEdit(this.editState.editText);
                // A listener may have ended the edit during notifyEdit; in that case there is
                // nothing left to commit.
                if (this.activeEdit == null) {
                    return false;
                }
                if (!handled) {
                    CellRangeWriter writer = this.getFormatter();
                    // Empty text clears the one current cell through setCellFormat instead of
                    // storing an empty value.
                    if (this.editState.editText.length() == 0) {
                        writer.setCellFormat(row, col, row, col, false, (short)3, (short)2, false);
                    } else if (changed) {
                        // The array write uses only the first selection range, whatever the
                        // current cell is.
                        CellRange2 range = this.host.getSelectionRanges().get(0);
                        writer.setValueRange(this.host, range.row1, range.col1, range.row2, range.col2, this.editState.editText);
                    } else {
                        writer.setValueAt(this.host, row, col, this.editState.editText);
                    }
                    if (snapshot != null) {
                        this.render(snapshot);
                    }
                    return true;
                }
                this.setEditor(editor);
                return false;
            }
            catch (CellException e) {
                // Errors with code 42 are not shown, but the edit still reopens with focus on the
                // editor.
                if (e.getError() != 42) {
                    this.host.showError(e);
                }
                this.editState.formulaMode = false;
                this.setEditor(editor);
                editor.requestFocus();
                return false;
            }
        }
        catch (OutOfMemoryError e) {
            // Out of memory is turned into a CellException with code 3 and shown; the edit stays
            // open.
            this.host.showError(new CellException((short)3));
            return false;
        }
    }

    /**
     * Continues a reference series after a cursor move during a range edit. It acts only when the
     * move from anchorPoint was exactly one row down or one column right. For example, anchor
     * (4,2) to (5,2) gives delta (1,0). It then asks the name list for a fill series at the anchor
     * and restarts the edit with the field it returns.
     */
    private final void insertCellRef() throws CellException {
        if (this.rangeEdit) {
            GridPoint delta = new GridPoint(this.getSheetState().borderSet.activeCell);
            delta.subtract(this.anchorPoint);
            // only a single step to a neighbouring cell extends the reference
            if (delta.getRow() == 1 && delta.getCol() == 0 || delta.getCol() == 1 && delta.getRow() == 0) {
                DelimitedText[] r = new DelimitedText[1];
                int[] c = new int[1];
                // The last two arguments pass the anchor row only for a row step and the anchor
                // column only for a column step, and 0 otherwise.
                if (this.getSheet().getNameList().findFillSeries(this.getActiveSheet(), this.anchorPoint.getRow(), this.anchorPoint.getCol(), r, c, null, delta.getRow() == 0 ? 0 : this.anchorPoint.getRow(), delta.getCol() == 0 ? 0 : this.anchorPoint.getCol())) {
                    try {
                        String ref = r[0].fieldAt(c[0]);
                        // Restarts with the state recorded by captureState; a failure here is
                        // ignored and leaves the selection move in place.
                        this.beginEdit(false, this.preserveText, this.keepFocus, 0, ref);
                    }
                    catch (CellException e) {
                    }
                }
            }
        }
    }

    /**
     * Draws the held object only while the object-move tool is the current tool.
     */
    final void onSelectionChanged(TextRenderer renderer) {
        if (this.currentNode == this.objectMove) {
            this.objectMove.drawHeldObject(this, renderer);
        }
    }

    /**
     * Duplicates object into sheet and places the copy. With mirror, the painter's rectangle for
     * the copy is read back into its bounds and dx and dy are ignored. Otherwise the bounds are
     * written to a rectangle, shifted by dx and dy, and converted back through the painter. The
     * copy then gets the next object id and is added, formulas are refreshed and the sheet is
     * notified.
     */
    private GRObject copyObject(Sheet sheet, GRObject object, GridPainter r, boolean mirror, int dx, int dy, CellRange range) throws CellException {
        GRObject copy = object.duplicate(sheet, range);
        Rect tmpRect = new Rect();
        ObjectBounds objCoords = copy.m_pos;
        if (mirror) {
            r.toRect(objCoords, tmpRect);
            objCoords.readFrom(tmpRect);
        } else {
            objCoords.writeTo(tmpRect);
            tmpRect.offset(dx, dy);
            r.fromRect(objCoords, tmpRect);
        }
        copy.objectId = sheet.objects.nextId();
        sheet.objects.add(copy);
        sheet.refreshFormulas();
        sheet.notifyObject(copy, false, false);
        return copy;
    }

    /**
     * Copies each visible object of source onto the active sheet, shifted by the top-left corner
     * of the current selection, and makes the copies the new selected objects. Returns false when
     * source has no objects. A full destination throws code 36 before that object is copied, and
     * copies already made stay on the sheet.
     */
    public final boolean pasteCells(Sheet source) throws CellException {
        ObjectCursor cursor = new ObjectCursor(source.objects);
        if (cursor.moveToHead()) {
            // The corner is computed before clearObjects, because computeSelectionBounds also
            // counts the selected objects.
            Point2 topLeft = this.computeSelectionBounds();
            this.host.getSelectionRanges().clearObjects();
            Sheet dest = this.getActiveSheet();
            // One context built for the source and destination pair is shared by every copy.
            CellRange range = source.book.createContext(dest, source);
            try {
                do {
                    if (dest.objects.isFull()) {
                        throw new CellException((short)36);
                    }
                    this.host.getSelectionRanges().addObject(this.copyObject(dest, cursor.current, this.host.getLayout(), false, topLeft.x, topLeft.y, range));
                } while (cursor.nextVisible());
                return true;
            }
            catch (OutOfMemoryError e) {
                // Out of memory becomes a CellException with code 3 for the caller.
                throw new CellException((short)3);
            }
        }
        return false;
    }

    /**
     * Copies every selected object of the active view into sheet and shifts all visible objects
     * there so the smallest packTop and packLeft become zero. For example, copies with packLeft 30
     * and 10 and packTop 5 and 20 give yLow 10 and xLow 5, then offset2(-5, -10). The selection
     * must hold at least one object, since the first is copied before the loop tests for null.
     */
    public final void normalizeObjectPositions(Sheet sheet) throws CellException {
        boolean found = false;
        int yLow = 0;
        int xLow = 0;
        SheetView host = this.host;
        DataValidation selection = host.getSelectionRanges();
        Sheet dest = this.getActiveSheet();
        // The context is built with sheet as the destination and the active sheet as the source.
        CellRange range = dest.book.createContext(sheet, dest);
        GRObject copy = selection.firstObject();
        do {
            // mirror is true, so the offsets are ignored and the copy takes its position from the
            // painter.
            copy = this.copyObject(sheet, copy, host.getLayout(), true, 0, 0, range);
            int y = copy.m_pos.packLeft();
            int x = copy.m_pos.packTop();
            if (!found) {
                yLow = y;
                xLow = x;
                found = true;
                continue;
            }
            if (y < yLow) {
                yLow = y;
            }
            if (x >= xLow) continue;
            xLow = x;
        } while ((copy = selection.nextObject()) != null);
        // shift the copies so that the top-left object sits at the origin
        ObjectCursor cursor = new ObjectCursor(sheet.objects);
        cursor.moveToHead();
        do {
            cursor.current.m_pos.offset2(-xLow, -yLow);
        } while (cursor.nextVisible());
    }

    /**
     * Creates the in-cell editor only when isWrap is true and none exists. It wraps the formula
     * editor's text field if the host has one and uses the view's renderer otherwise, then makes
     * it read-only and registers it with the host. Any failure is swallowed and leaves the edit
     * without that component.
     */
    private final void ensureEditor() {
        if (this.getSheetState().isWrap() && this.getEditState().editorComponent == null) {
            try {
                TextControl editor = this.getEditState().editorComponent = this.host.formulaEditor == null ? this.getView().getRenderer() : this.getView().wrapRenderer(this.host.formulaEditor.textField);
                editor.setEditingAllowed(false);
                this.host.setItem(editor, true);
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Removes the in-cell editor from the host. Focus returns to the host only if the editor was
     * focusable, which is read before it is detached.
     */
    private final void releaseEditor() {
        if (this.editState != null) {
            TextControl entry = this.editState.editorComponent;
            if (entry != null) {
                boolean focus = entry.isFocusable();
                this.host.setPeerItem(entry, true);
                this.editState.editorComponent = null;
                if (focus) {
                    this.host.requestFocus();
                }
            }
        }
    }

    private final void refreshStatus(boolean flag) {
    }

    /**
     * Applies the formats recorded by startFormatPaint to the single selected range. pendingRange
     * is cleared first, so format painting ends even when this throws. Several selected ranges
     * throw code 14. A target that overlaps the source shows a message and throws code 23.
     */
    final void pasteFormat(boolean interactive) throws CellException {
        if (this.pendingRange != null) {
            int idx;
            CellRange2 source = this.pendingRange;
            this.pendingRange = null;
            if (this.getSheetState().borderSet.size() != 1) {
                throw new CellException((short)14);
            }
            CellRange2 target = new CellRange2(this.getSheetState().borderSet.get(0));
            CellRange2 overlap = new CellRange2();
            if (overlap.intersect(target, source)) {
                this.showError("Unable to copy formats in overlapping ranges.");
                throw new CellException((short)23);
            }
            CellRangeWriter writer = this.getFormatter();
            // Estimated cells in the target: getRowCount2 times the target's rows times its
            // columns. For example, 1 × 10 × 20 gives 200.
            int total = this.host.getRowCount2() * target.rowCount() * target.columnCount();
            int linesAdded = 0;
            idx = 0;
            writer.beginIteration();
            // First pass over the writer's items. Items with isAutoFit set get checkProtected over
            // the target range, and the source cells of each are counted.
            while (writer.advance()) {
                if (writer.getCurrentCell().isAutoFit()) {
                    writer.getCurrentCell().checkProtected(target.row1, target.col1, target.row2, target.col2, (short)5);
                }
                SheetCellIterator cells = new SheetCellIterator(writer.getCurrentCell(), source);
                if (!cells.moveToFirst()) continue;
                do {
                    int bits = cells.cell.flags & 0xFFF;
                    if (linesAdded == 0) {
                        idx = bits;
                    }
                    ++linesAdded;
                } while (cells.nextInColumn());
            }
            // Large interactive pastes are confirmed. The second pass counts cells that already
            // exist in the target. With a total of 200 and 50 existing cells, 150 would be new;
            // that exceeds 100, so the user is asked, and an answer of 2 cancels the paste.
            if (total >= 100 && interactive) {
                // Reset so the second pass counts only target cells.
                linesAdded = 0;
                writer.beginIteration();
                while (writer.advance()) {
                    SheetCellIterator cells = new SheetCellIterator(writer.getCurrentCell(), target);
                    if (!cells.moveToFirst()) continue;
                    do {
                        ++linesAdded;
                    } while (cells.nextInColumn());
                }
                if (total - linesAdded > 100 && this.host.lookupPeerId("Copying formats will create " + (total - linesAdded) + " new cells.", "Format Painter", (short)3) == 2) {
                    return;
                }
            }
            CellSnapshot snapshot = null;
            if (this.hasActiveChild()) {
                snapshot = new CellSnapshot(this, 335544327);
            }
            // The copy runs under a snapshot taken only when hasActiveChild is true, like the
            // other edits.
            writer.copy(target, source, (short)0, false, (short)4);
            if (snapshot != null) {
                this.render(snapshot);
            }
        }
    }

    /**
     * Runs after a selection change. In a formula edit it inserts a reference to the new selection
     * into the editor and returns true. Otherwise it ends the edit and returns false.
     */
    final boolean handleTextEdit() {
        if (this.activeEdit != null && !this.activeEdit.ignoreInput) {
            if (this.activeEdit.isFormula()) {
                // insert the selected range as a reference into the formula being edited
                int[] endPoint;
                // The reference text of the current selection; len grows with every prefix added,
                // so it ends as the full inserted length.
                String sref = this.getSheetState().borderSet.buildRanges(1).toString();
                int len = sref.length();
                int selStart = this.activeEdit.inputComponent.getSelectionStart();
                int selEnd = this.activeEdit.inputComponent.getSelectionEnd();
                // Insertion never starts before index 1, so the first character of the formula
                // text is kept.
                if (selStart < 1) {
                    if (selEnd < 1) {
                        selEnd = 1;
                    }
                    selStart = 1;
                    this.activeEdit.inputComponent.select(1, selEnd);
                }
                // An empty selection at the end of the last inserted reference means the new
                // reference replaces it.
                if (selStart == selEnd && selStart == this.activeEdit.scrollOffset) {
                    this.activeEdit.inputComponent.select(this.activeEdit.caretPosition, this.activeEdit.scrollOffset);
                }
                String newSheetName = null;
                if (this.activeEdit.getHost().getWorkbook() != this.getSheet()) {
                    newSheetName = this.getSheet().getWorkbookName();
                    // The workbook name is wrapped in brackets, which adds 2 characters.
                    len += newSheetName.length() + 2;
                    this.activeEdit.inputComponent.appendText("[" + newSheetName + "]");
                }
                // Sheet names are added when the reference leaves the workbook, or when the active
                // sheet or the selected-sheet flags differ from those recorded at edit start.
                if (newSheetName != null || this.getActiveSheet().sheetIndex != this.getEditState().editLength || !CellBase.arraysEqual(this.getCellFlags().bits, this.editState.dirtyFlags)) {
                    endPoint = new int[2];
                    try {
                        this.findSelectedRange(endPoint);
                        String add = this.getSheet().getSheet(endPoint[0]).getSheetName();
                        // The +1 counts the '!' appended after the names; for the second name the
                        // +1 counts its ':'.
                        len += add.length() + 1;
                        this.activeEdit.inputComponent.appendText(add);
                        if (endPoint[1] != endPoint[0]) {
                            String add2 = this.getSheet().getSheet(endPoint[1]).getSheetName();
                            len += add2.length() + 1;
                            this.activeEdit.inputComponent.appendText(":" + add2);
                        }
                        this.activeEdit.inputComponent.appendText("!");
                    }
                    catch (CellException e) {
                    }
                }
                this.activeEdit.inputComponent.appendText(sref);
                this.activeEdit.syncText();
                selEnd = this.activeEdit.inputComponent.getSelectionEnd();
                // caretPosition marks the start of the inserted text and scrollOffset its end. For
                // example, "Sheet2!A1" is 9 characters, so a selection end of 20 gives
                // caretPosition 11. The next insertion or trimSheetPrefix then reselects exactly
                // this span.
                this.activeEdit.caretPosition = selEnd - len;
                this.activeEdit.scrollOffset = selEnd;
                return true;
            }
            // stopEditing restores the selection from edit start, so the new selection is saved
            // first and put back when the edit closes.
            DataValidation prevSelection = this.getSheetState().borderSet.copy(this.getSheetState());
            if (this.stopEditing(true, false)) {
                this.getSheetState().borderSet = prevSelection;
            }
        }
        return false;
    }

    /**
     * range 0 is the interactive form. With cells selected it asks, then repeats as range 3 only
     * on answer 4. With only objects selected it asks, then continues as range 3. Any other range
     * must be 0 to 3 or code 2 is thrown. Style flags are applied first; range 3 also deletes the
     * selected objects; every selected range is then cleared with the range value.
     */
    public final void clearRange(short range, short flags) throws CellException {
        int row;
        if (range == 0) {
            if (this.getSheetState().borderSet.size() != 0) {
                if (this.host.lookupPeerId("Are you sure you want to clear the selected cell(s)?", "Clear", (short)12) == 4) {
                    this.clearRange((short)3, flags);
                }
                return;
            }
            if (this.getSheetState().borderSet.firstObject() == null || this.host.lookupPeerId("Are you sure you want to clear the selected object(s)?", "Clear", (short)12) != 4) {
                return;
            }
            range = 3;
        }
        if ((range & 0xFFFFFFFC) != 0) {
            throw new CellException((short)2);
        }
        this.getFormatter().applyStyleToAll(flags);
        if (range == 3) {
            GRObject obj;
            // firstObject is read again on each pass until it returns null.
            while ((obj = this.getSheetState().borderSet.firstObject()) != null) {
                this.getActiveSheet().removeObject(obj);
            }
        }
        for (row = 0; row < this.getSheetState().borderSet.size(); ++row) {
            this.getFormatter().setRangeFormat(this.getSheetState().borderSet.get(row), false, (short)0, range, true);
        }
    }

    /**
     * Returns true when no edit is open afterwards. For the main edit state it first restores the
     * selected-sheet flags, the sheet and the selection recorded by beginEdit, so the commit goes
     * to the cell where editing started. If commitEdit refuses, everything stays open. Any other
     * active edit only has its input component detached.
     */
    public final boolean stopEditing(boolean force, boolean collapse) {
        if (this.activeEdit != null) {
            this.host.markDirty2();
            if (this.activeEdit == this.getEditState()) {
                if (this.getActiveSheet() != null && (this.getActiveSheet().getSheetIndex() != this.editState.editLength || !CellBase.arraysEqual(this.getCellFlags().bits, this.editState.dirtyFlags))) {
                    this.getCellFlags().bits = CellBase.cloneBooleans(this.editState.dirtyFlags);
                    // ignoreInput stops handleTextEdit from treating the sheet switch as a
                    // reference pick.
                    this.editState.ignoreInput = true;
                    this.host.setSheet(this.getSheet().getSheet(this.editState.editLength));
                    this.editState.ignoreInput = false;
                }
                // The selection is put back before committing because the write uses the current
                // row and column.
                this.getSheetState().borderSet.copy(this.editState.undoBuffer);
                if (this.commitEdit(force, collapse)) {
                    this.activeEdit = null;
                    this.editState.editing = false;
                    this.editState.inputComponent = null;
                    this.releaseEditor();
                    this.host.requestFocus();
                    this.refresh();
                }
            } else {
                this.setEditor((TextControl)null);
            }
        }
        return this.activeEdit == null;
    }

    /**
     * A text control becomes the input component while editing; otherwise focus goes back to the
     * host. Any other widget just rechecks focus. If the widget belongs to an object overlay, the
     * host is told that the object was added.
     */
    public final void onEvent(Widget widget) {
        if (widget instanceof TextControl) {
            if (this.isEditing()) {
                this.setEditor((TextControl)widget);
            } else {
                this.host.requestFocus();
            }
        } else {
            this.updateFocus();
        }
        if (this.host != null) {
            GridPainter r = this.host.getLayout();
            if (r != null) {
                ObjectView entry = r.findOverlayByKey(widget);
                if (entry != null && entry.object != null) {
                    this.host.notifyObjectAdded(entry.object);
                }
            }
        }
    }

    /**
     * Mirrors onEvent for overlays: a detached widget tied to an object reports that object as
     * removed.
     */
    public final void onDetach(Widget widget) {
        if (this.host != null) {
            GridPainter r = this.host.getLayout();
            if (r != null) {
                ObjectView entry = r.findOverlayByKey(widget);
                if (entry != null && entry.object != null) {
                    this.host.notifyObjectRemoved(entry.object);
                }
            }
        }
    }

    /**
     * The writer is created on first use and kept for the life of the handler.
     */
    public final CellRangeWriter getFormatter() {
        if (this.rangeWriter != null) {
            return this.rangeWriter;
        }
        this.rangeWriter = new CellRangeWriter(this);
        return this.rangeWriter;
    }

    public final Workbook getBook() {
        return this.host.getWorkbook();
    }

    public final CellFlags getCellFlags() {
        return this.host.getLayoutInfo();
    }

    /**
     * Callable only while an edit is open, since activeEdit is dereferenced without a check.
     */
    public final TextControl getTextSelection() {
        return this.activeEdit.inputComponent;
    }

    private final TextControl getTextComponent() {
        return this.getEditState().textComponent;
    }

    /**
     * Every caller that needs the edit state before the first edit must use this method, not the
     * field, since the field stays null until then.
     */
    final CellEditState getEditState() {
        if (this.editState == null) {
            this.editState = new CellEditState(this);
        }
        return this.editState;
    }

    /**
     * Converts the editor's x, y, width and height into left, top, right and bottom. For example,
     * x 10 and width 50 give right 60. Returns false and leaves rect untouched when no editor
     * exists.
     */
    final boolean getEditorBounds(Rect rect) {
        boolean found = false;
        if (this.editState != null && this.editState.editorComponent != null) {
            Rectangle bounds = this.editState.editorComponent.getBounds();
            rect.setBounds(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
            found = true;
        }
        return found;
    }

    public final short getMode() {
        return this.width;
    }

    public final short getPolyMode() {
        return this.x;
    }

    public final SheetView getHost() {
        return this.host;
    }

    public final DataValidation getSelection() {
        return this.getSheetState().borderSet;
    }

    /**
     * Finds the smallest left and top over all selected ranges and objects in painter coordinates.
     * With nothing selected it returns one past the end of the content on both axes. For example,
     * ranges at (40,30) and (20,50) give (20,30).
     */
    private final Point2 computeSelectionBounds() {
        GridPainter r = this.host.getLayout();
        CellFormat2 info = this.host.getRenderState();
        boolean found = false;
        Point2 pPoint = new Point2(r.colAxis.contentEnd + 1, r.rowAxis.contentEnd + 1);
        Rect rect = new Rect();
        for (int i = 0; i < info.borderSet.size(); ++i) {
            CellRange2 cellRange = info.borderSet.get(i);
            r.getRangeRect(cellRange.row1, cellRange.col1, cellRange.row2, cellRange.col2, rect);
            if (!found) {
                pPoint.x = rect.left;
                pPoint.y = rect.top;
                found = true;
                continue;
            }
            if (rect.left < pPoint.x) {
                pPoint.x = rect.left;
            }
            if (rect.top >= pPoint.y) continue;
            pPoint.y = rect.top;
        }
        GRObject obj = info.borderSet.firstObject();
        while (obj != null) {
            r.toRect(obj.m_pos, rect);
            if (!found) {
                pPoint.x = rect.left;
                pPoint.y = rect.top;
                found = true;
            } else {
                if (rect.left < pPoint.x) {
                    pPoint.x = rect.left;
                }
                if (rect.top < pPoint.y) {
                    pPoint.y = rect.top;
                }
            }
            obj = info.borderSet.nextObject();
        }
        return pPoint;
    }

    public final Sheet getWorkbookSheet() {
        return this.host.getSheet();
    }

    public final CellFormat2 getSheetState() {
        return this.host.getRenderState();
    }

    /**
     * Writes the first and last index of the selected sheets into endPoint. The selected sheets
     * must form one unbroken run, otherwise code 35 is thrown. Flags F,T,T,F give (1,2), T,F,T
     * throws, and all false throws.
     */
    public final void findSelectedRange(int[] endPoint) throws CellException {
        // the selected sheets must form one contiguous run
        int len = this.getSheet().getSheetCount();
        CellFlags info = this.getCellFlags();
        int first = 0;
        while (!info.isSetAt(first)) {
            if (++first != len) continue;
            throw new CellException((short)35);
        }
        int last = first;
        while (last + 1 < len && info.isSetAt(last + 1)) {
            ++last;
        }
        for (int j = last + 1; j < len; ++j) {
            if (!info.isSetAt(j)) continue;
            throw new CellException((short)35);
        }
        endPoint[0] = first;
        endPoint[1] = last;
    }

    /**
     * needsFlush makes the next flushPending resync the text component; both modes return to 0.
     */
    public final void resetState() {
        this.needsFlush = true;
        this.width = 0;
        this.x = 0;
    }

    /**
     * Besides marking the text for a resync, the host peer is invalidated so it repaints.
     */
    public final void refresh() {
        this.needsFlush = true;
        this.host.invalidatePeer();
    }

    /**
     * Accepts codes 1 to 9 (5 included), 101 and 102.
     */
    final boolean isValidKeyCode(short code) {
        return code >= 1 && code <= 9 || code == 5 || code == 102 || code == 101;
    }

    /**
     * True when any selected sheet has isAutoFit set and the current cell's style there has
     * wrapText. beginEdit refuses to start with code 29 in that case.
     */
    private final boolean hasFormulaAtSelection() {
        int row = this.host.getCurrentRow();
        int col = this.host.getCurrentCol();
        for (int i = 0; i < this.getSheet().getSheetCount(); ++i) {
            if (!this.getCellFlags().isSetAt(i)) continue;
            Sheet sheet = this.getSheet().getSheet(i);
            if (!sheet.isAutoFit() || !sheet.getStyleOf(sheet.getCell(row, col), row, col, 0).wrapText) continue;
            return true;
        }
        return false;
    }

    public final boolean isEditing() {
        return this.activeEdit != null && this.activeEdit.isEditing();
    }

    public final boolean isFormatPaintMode() {
        return this.pendingRange != null;
    }

    /**
     * True when any selected sheet has isAutoFit set.
     */
    public final boolean hasFormulas() {
        for (int i = 0; i < this.getSheet().getSheetCount(); ++i) {
            if (!this.getCellFlags().isSetAt(i) || !this.getSheet().getSheet(i).isAutoFit()) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns whether the key was consumed; keys are handled only while isViewReady is false.
     * liveEdit means cells are selected in a focused and modified view. cellMode and modified each
     * require a cell selection. A CellException is shown and the key keeps its handled state.
     */
    public final boolean onKeyPress(Widget comp, int keyCode) {
        GridPainter r = this.host.getLayout();
        boolean handled = !this.isViewReady();
        if (handled) {
            boolean hasCells = this.getSheetState().borderSet.size() > 0;
            boolean rotated = this.getSheetState().isRotated();
            boolean cellView = this.isFocused();
            boolean cellMode = hasCells && cellView;
            boolean modified = hasCells && this.isModified();
            boolean liveEdit = modified & cellMode;
            Sheet sheet = this.getActiveSheet();
            try {
                dispatch: {
                    switch (keyCode) {
                        case 127: {
                            // Clears only with no open edit, isBold set, and either cells or
                            // objects selected but not both.
                            if (this.activeEdit == null && this.getSheetState().isBold() && (hasCells ^ this.getSelection().firstObject() != null)) {
                                if (hasCells) {
                                    this.host.repaintSelection();
                                }
                                CellSnapshot snapshot = null;
                                if (this.hasActiveChild()) {
                                    snapshot = new CellSnapshot(this, hasCells ? 335544326 : 35651610);
                                }
                                this.clearRange((short)3, (short)7);
                                if (snapshot != null) {
                                    this.render(snapshot);
                                }
                                break;
                            }
                            handled = false;
                            break;
                        }

                        case 9: {
                            // editCount is saved so a cancel during stopEditing suppresses the
                            // move.
                            int before = this.editCount;
                            // State is recorded before the move so insertCellRef can later restart
                            // the edit.
                            if (!liveEdit) {
                                this.captureState();
                            }
                            if (this.getSheetState().isMerged) {
                                // This key acts only when isMerged is set. After a successful
                                // close with no cancel, the active cell moves with collapse true.
                                if (this.stopEditing(true, liveEdit) && !liveEdit && hasCells && rotated && this.editCount == before) {
                                    this.commitAndRepaint(true, modified);
                                }
                            } else {
                                handled = false;
                            }
                            if (liveEdit) break;
                            this.insertCellRef();
                            break;
                        }

                        case 10: {
                            int before = this.editCount;
                            if (!liveEdit) {
                                this.captureState();
                            }
                            // Same as the previous case without the isMerged check, and the active
                            // cell moves with collapse false.
                            if (this.stopEditing(true, liveEdit) && !liveEdit && hasCells && rotated && this.editCount == before) {
                                this.commitAndRepaint(false, modified);
                            }
                            if (liveEdit) break;
                            this.insertCellRef();
                            break;
                        }

                        case 27: {
                            // Ends format painting and closes any edit without writing it.
                            this.clearPendingFormat();
                            if (this.activeEdit == null) break;
                            this.stopEditing(false, false);
                            break;
                        }

                        case 114: {
                            if (this.getCellFlags().isLinked()) {
                                this.refreshStatus(!this.isFocused());
                            }
                            break;
                        }

                        case 113:
                        case 117: 
                        case 118: 
                        case 119: 
                        case 123: {
                            break;
                        }

                        case 115: {
                            if (this.activeEdit == null || !this.activeEdit.isFormula()) break;
                            this.trimSheetPrefix();
                            break;
                        }

                        case 120: {
                            // Recalculates only when the open edit, if any, commits.
                            boolean commit = this.stopEditing(true, false);
                            if (!commit) break;
                            this.getSheet().recalc();
                            break;
                        }

                        default: {
                            // Navigation starts from the extend cell while the view is modified,
                            // and from the active cell otherwise.
                            GridPoint pt = new GridPoint(modified ? this.getSheetState().borderSet.extendCell : this.getSheetState().borderSet.activeCell);
                            if (!rotated) {
                                handled = false;
                                break;
                            }
                            // During a non-formula edit the editor keeps navigation keys.
                            if (this.activeEdit != null && !this.activeEdit.formulaMode) {
                                handled = false;
                                break;
                            }
                            switch (keyCode) {
                                case 36: {
                                    // Moves by large negative steps in both directions; moveCaret
                                    // passes the target through each axis's findValid.
                                    this.moveCursorBy(cellView ? -1073741823 : 0, -32767, modified);
                                    break dispatch;
                                }
                                case 37: {
                                    if (!this.getSheetState().isHidden) {
                                        handled = false;
                                        break dispatch;
                                    }
                                    if (cellMode) {
                                        // In cell mode the sheet moves pt in direction 0 and the
                                        // caret follows it; otherwise the move is one column left.
                                        // The next three cases use directions 2, 1 and 3 for up,
                                        // right and down.
                                        sheet.moveSelection((short)0, pt);
                                        this.moveCaret(pt.getRow(), pt.getCol(), modified, false);
                                        break dispatch;
                                    }
                                    this.moveCursorBy(0, -1, modified);
                                    break dispatch;
                                }
                                case 38: {
                                    if (!this.getSheetState().isHidden) {
                                        handled = false;
                                        break dispatch;
                                    }
                                    if (cellMode) {
                                        sheet.moveSelection((short)2, pt);
                                        this.moveCaret(pt.getRow(), pt.getCol(), modified, false);
                                        break dispatch;
                                    }
                                    this.moveCursorBy(-1, 0, modified);
                                    break dispatch;
                                }
                                case 39: {
                                    if (!this.getSheetState().isHidden) {
                                        handled = false;
                                        break dispatch;
                                    }
                                    if (cellMode) {
                                        sheet.moveSelection((short)1, pt);
                                        this.moveCaret(pt.getRow(), pt.getCol(), modified, false);
                                        break dispatch;
                                    }
                                    this.moveCursorBy(0, 1, modified);
                                    break dispatch;
                                }
                                case 40: {
                                    if (!this.getSheetState().isHidden) {
                                        handled = false;
                                        break dispatch;
                                    }
                                    if (cellMode) {
                                        sheet.moveSelection((short)3, pt);
                                        this.moveCaret(pt.getRow(), pt.getCol(), modified, false);
                                        break dispatch;
                                    }
                                    this.moveCursorBy(1, 0, modified);
                                    break dispatch;
                                }
                                case 34: 
                                case 33: {
                                    // Scrolls one page, on the column axis in cell mode and on the
                                    // row axis otherwise. If the top did not change, the caret
                                    // goes to the top or the last visible line.
                                    TextLine model = cellMode ? r.colAxis : r.rowAxis;
                                    boolean up = keyCode == 33;
                                    int before = model.getTop();
                                    this.scrollIntoView(!cellMode, up ? 3 : 4, 0, true);
                                    int after = model.getTop();
                                    if (before == after) {
                                        after = up ? model.getTop() : model.getLast();
                                    }
                                    if (cellMode) {
                                        this.moveCaret(pt.getRow(), after, modified, false);
                                        break dispatch;
                                    }
                                    this.moveCaret(after, pt.getCol(), modified, false);
                                    break dispatch;
                                }
                                case 35: {
                                    // moves the caret but still reports the key as unhandled
                                    if (cellView) {
                                        CellRange2 range = new CellRange2();
                                        sheet.computeUsedBounds(range);
                                        this.moveCaret(range.row2, range.col2, modified, false);
                                        break;
                                    }
                                    int rIdx = pt.getRow();
                                    NodeArray rowCells = rIdx >= sheet.count ? null : sheet.columns[rIdx];
                                    // The last entry in the row's node array gives the end column,
                                    // or 0 when the row has none; for a row with 5 entries that is
                                    // column 4.
                                    int endCol = rowCells == null ? 0 : rowCells.count - 1;
                                    this.moveCaret(pt.getRow(), endCol, modified, false);
                                    break;
                                }
                            }
                            // Reached by key codes the inner switch does not list, and after the
                            // end-column move.
                            handled = false;
                        }
                    }
                }
            }
            catch (CellException e) {
                this.host.showError(e);
            }
        }
        return handled;
    }

    /**
     * Starts an edit when no edit is open and the character is backspace or printable, and either
     * isFocused equals isViewReady or the character is neither a digit nor a letter. Backspace
     * starts with empty text, any other character with itself, and the caret goes after it.
     * Returns true even if beginEdit declines.
     */
    public final boolean onCharTyped(Widget comp, char c) {
        if (!this.isEditing() && (this.isFocused() == this.isViewReady() || !Character.isISOControl(c) && (c < '0' || c > '9') && !Character.isLetter(c)) && (c == '\b' || !Character.isISOControl(c))) {
            String initialText = c != '\b' ? new Character(c).toString() : "";
            if (this.beginEdit(true, false, true, c, initialText) && this.getEditState().inputComponent != null) {
                this.editState.inputComponent.setCaretPosition(initialText.length());
            }
            return true;
        }
        // A character that reaches the sheet while an edit is open was typed before the editor
        // took the focus, and goes into the editor.
        if (this.isEditing() && !(comp instanceof TextControl) && !Character.isISOControl(c) && this.editState.inputComponent != null) {
            this.editState.inputComponent.appendText(String.valueOf(c));
            return true;
        }
        return false;
    }

    public final boolean onMouseMove(Widget comp, int mouseX, int mouseY) {
        // Moving over a text control starts an edit of the existing contents; the move always
        // counts as handled.
        if (!this.isEditing() && comp instanceof TextControl) {
            this.beginEdit(false, false, false, 0, null);
        }
        return true;
    }

    /**
     * Clamps the target through each axis's findValid, starting from the extend cell when lastCol
     * is set and from the active cell otherwise. With lastCol the selection is extended to the
     * target; otherwise it collapses to that cell, or to its whole merged block anchored at the
     * block's top-left.
     */
    private final void moveCaret(int row, int col, boolean lastCol, boolean synchView) {
        GridPoint pt = lastCol ? this.getSheetState().borderSet.extendCell : this.getSheetState().borderSet.activeCell;
        row = this.getGridPainter().rowAxis.findValid(pt.getRow(), row);
        col = this.getGridPainter().colAxis.findValid(pt.getCol(), col);
        if (lastCol) {
            this.setSelectionPosition(row, col, synchView);
            return;
        }
        if (this.host.isMergedAt(row, col)) {
            CellRange2 mergedRange = this.host.getMergedAt(row, col);
            this.host.setRangeBounds(mergedRange.row1, mergedRange.col1, mergedRange.row2, mergedRange.col2, mergedRange.row1, mergedRange.col1, synchView);
        } else {
            this.host.setRangeBounds(row, col, row, col, row, col, synchView);
        }
    }

    /**
     * x is the row step and y the column step. Inside a merged block the step starts from the edge
     * facing the direction of travel. For example, block rows 2 to 4 and columns 1 to 3 moving
     * down starts at (4,1) and lands on (5,1). Steps up and left start from the top-left corner.
     */
    private final void moveCursorBy(int x, int y, boolean lastCol) throws CellException {
        this.captureState();
        GridPoint pt = lastCol ? this.getSheetState().borderSet.extendCell : this.getSheetState().borderSet.activeCell;
        if (this.host.isMergedPoint(pt)) {
            // step out of a merged block from its edge in the direction of travel
            CellRange2 mergedRange = this.host.getMergedOf(pt);
            if (x == 1 && y == 0) {
                pt = new GridPoint(mergedRange.row2, mergedRange.col1);
            } else if (x == 0 && y == 1) {
                pt = new GridPoint(mergedRange.row1, mergedRange.col2);
            }
            if (x == -1 && y == 0) {
                pt = new GridPoint(mergedRange.row1, mergedRange.col1);
            } else if (x == 0 && y == -1) {
                pt = new GridPoint(mergedRange.row1, mergedRange.col1);
            }
        }
        // After the caret move, a range edit may restart with the next reference in the series.
        this.moveCaret(pt.getRow() + x, pt.getCol() + y, lastCol, false);
        this.insertCellRef();
    }

    /**
     * Extends the selection to the given cell only when it differs from the extend cell. Unless
     * synchView is set, the host gets the new value on the changed axis and the anchor's value on
     * the other.
     */
    final void setSelectionPosition(int row, int col, boolean synchView) {
        DataValidation selection = this.getSheetState().borderSet;
        boolean rowChanged = selection.extendCell.getRow() != row;
        boolean colChanged = selection.extendCell.getCol() != col;
        if (rowChanged | colChanged) {
            selection.extendTo(row, col);
            if (!synchView) {
                this.host.setSelectionPos(rowChanged ? row : selection.anchor.getRow(), colChanged ? col : selection.anchor.getCol());
            }
            this.host.markDirty2();
        }
    }

    /**
     * Places the in-cell editor over the cell where the edit began, or over its whole merged
     * block. It does so only while the active sheet is the one being edited; otherwise, or when
     * mapping does not return 1, the editor is parked off screen. A visible rectangle grows by 2
     * on each side and is stretched to the preferred height, so 14 pixels with a preferred 20
     * gives a bottom of top+20.
     */
    final void positionEditor() {
        if (this.editState != null) {
            TextControl editor = this.editState.editorComponent;
            if (editor != null) {
                GridPoint editPos = this.editState.undoBuffer.activeCell;
                try {
                    int editRange = 0;
                    if (this.host.isMergedPoint(editPos)) {
                        CellRange2 range = this.host.getMergedOf(editPos);
                        editRange = this.getActiveSheet().getSheetIndex() == this.editState.editLength ? this.host.mapCellsToRect(range.row1, range.col1, range.row2, range.col2, this.editorBounds) : 0;
                    } else {
                        editRange = this.getActiveSheet().getSheetIndex() == this.editState.editLength ? this.host.mapCellsToRect(editPos.getRow(), editPos.getCol(), editPos.getRow(), editPos.getCol(), this.editorBounds) : 0;
                    }
                    if (editRange != 1) {
                        // park the editor off screen
                        this.editorBounds.setBounds(-1000, -1000, 0, 0);
                    } else {
                        this.editorBounds.inflate(2, 2);
                        int minimumEditorHeight = editor.getPreferredSize().height;
                        int rectHeight = this.editorBounds.getHeight();
                        if (rectHeight < minimumEditorHeight) {
                            this.editorBounds.bottom = this.editorBounds.top + minimumEditorHeight;
                        }
                    }
                    editor.setBounds(this.editorBounds.left, this.editorBounds.top, this.editorBounds.getWidth(), this.editorBounds.getHeight());
                    this.host.markDirty2();
                }
                catch (CellException e) {
                }
            }
        }
    }

    /**
     * Every listener gets onChange, in the order they were added.
     */
    private final void notifyChanged() {
        for (int x = 0; x < this.lisCount; ++x) {
            this.listeners[x].onChange();
        }
    }

    /**
     * Stops at the first listener that takes the text; commitEdit then keeps the edit open instead
     * of writing.
     */
    private final boolean notifyEdit(TextBuffer source) {
        int x = 0;
        while (x < this.lisCount) {
            if (this.listeners[x].onEdit(source, false)) {
                return true;
            }
            ++x;
        }
        return false;
    }

    final void notifyAdded(GRObject object) {
        for (int x = 0; x < this.lisCount; ++x) {
            this.listeners[x].onSelect(object);
        }
    }

    final void notifyRemoved(GRObject object) {
        for (int x = 0; x < this.lisCount; ++x) {
            this.listeners[x].onDeselect(object);
        }
    }

    /**
     * Stops at the first listener that returns true; beginEdit then does not open the editor.
     */
    private final boolean notifyCommit(TextBuffer source) {
        int x = 0;
        while (x < this.lisCount) {
            if (this.listeners[x].onCommit(source, false)) {
                return true;
            }
            ++x;
        }
        return false;
    }

    final GridPainter getGridPainter() {
        return this.host.getLayout();
    }

    /**
     * Chooses the mouse tool for the pointer position and stores it in currentNode. Only cells
     * inside the cell area count, and only in the focused view or when selections always show.
     */
    public final GridCell activateNode() {
        super.activateNode();
        int row = this.getView().getVisibleRows();
        int col = this.getView().getVisibleCols();
        if ((this.host.isFocusable() || this.host.getRenderState().borderStyle == 1) && this.getGridPainter().cellArea.contains(row, col)) {
            // Finds the handler of the view that owns the workbook's host. When this view has no
            // active selection, range dragging here is offered only if that handler has a
            // focusable view and its main edit is a formula.
            SheetView currentView = (SheetView)this.getSheet().host.getOwner();
            CellEditHandler handler = currentView != null ? (CellEditHandler)currentView.getOwner() : null;
            // pick the first tool that accepts the current mouse position
            if (this.getSheetState().isRotated()) {
                if (this.host.selectionActive) {
                    if (!this.getActiveSheet().isAutoFit() && !this.isEditing()) {
                        if (this.getSheetState().isIndent && this.columnDrag.isHidden()) {
                            this.currentNode = this.columnDrag;
                        } else if (this.getSheetState().isIndent && this.rowDrag.isHidden()) {
                            this.currentNode = this.rowDrag;
                        } else if (this.objectMove.isHidden()) {
                            this.currentNode = this.objectMove;
                        } else if (this.getSelection().getObjectCount() == 0 && this.objectPointer.isHidden()) {
                            this.currentNode = this.objectPointer;
                        } else if (this.boxSelect.isHidden()) {
                            this.currentNode = this.boxSelect;
                        } else if (this.fillDrag.isHidden()) {
                            this.currentNode = this.fillDrag;
                        } else if (this.hyperlink.isHidden()) {
                            this.currentNode = this.hyperlink;
                        } else if (this.moveSelection.isHidden()) {
                            this.currentNode = this.moveSelection;
                        } else if (this.rangeDrag.isHidden()) {
                            this.currentNode = this.rangeDrag;
                        }
                    } else if (this.objectPointer.isHidden()) {
                        this.currentNode = this.objectPointer;
                    } else if (this.boxSelect.isHidden()) {
                        this.currentNode = this.boxSelect;
                    } else if (this.rangeDrag.isHidden()) {
                        this.currentNode = this.rangeDrag;
                    }
                } else if (handler != null && currentView.isFocusable() && handler.activeEdit == handler.getEditState() && handler.activeEdit.isFormula() && this.rangeDrag.isHidden()) {
                    this.currentNode = this.rangeDrag;
                }
            }
            // Fallback when no tool was chosen above; order matters, since the first tool whose
            // isHidden is true wins.
            if (this.currentNode == this.defaultNode) {
                if (this.objectPointer.isHidden()) {
                    this.currentNode = this.objectPointer;
                } else if (this.boxSelect.isHidden()) {
                    this.currentNode = this.boxSelect;
                } else if (this.editHeader.isHidden()) {
                    this.currentNode = this.editHeader;
                }
            }
        }
        return this.currentNode;
    }

    /**
     * Compacts the array in place, keeping order and dropping every entry equal to listener. For
     * example, [a,b,a] without a becomes [b] with lisCount 1.
     */
    public final void removeListener(CellListener listener) {
        int x = 0;
        for (int idx = 0; idx < this.lisCount; ++idx) {
            if (this.listeners[idx] == listener) continue;
            this.listeners[x++] = this.listeners[idx];
        }
        this.lisCount = x;
    }

    /**
     * Must run before the selection moves, since anchorPoint has to be the cell the move starts
     * from.
     */
    private final void captureState() {
        this.keepFocus = this.getEditState().formulaMode;
        this.preserveText = this.getEditState().dirty;
        // rangeEdit needs isLocked and an open edit; otherwise insertCellRef does nothing.
        this.rangeEdit = this.getSheetState().isLocked() && this.isEditing();
        this.anchorPoint.copy(this.getSheetState().borderSet.activeCell);
    }

    private final void scrollIntoView(boolean cols, int cmd, int amount, boolean relative) {
        this.host.scrollAxis(cols, cmd, amount, relative);
    }

    /**
     * When switching components, the outgoing one's text is synced into the edit state and dirty
     * records whether it was the text component. The incoming one then receives the text and focus
     * is rechecked. Passing the component already attached does nothing.
     */
    public final void setEditor(TextControl entry) {
        if (this.getEditState().inputComponent != entry) {
            if (this.editState.inputComponent != null) {
                this.editState.dirty = this.editState.inputComponent == this.editState.textComponent;
                this.editState.syncText();
            }
            this.editState.inputComponent = entry;
            if (entry != null) {
                this.editState.applyText(entry);
                this.updateFocus();
            }
        }
    }

    /**
     * Replaces the text component: the view gets the new component, or only the old one's value
     * when entry is null. Any open edit is closed without writing before the field changes.
     */
    final void swapEditor(TextControl entry) {
        TextControl text = this.getTextComponent();
        if (text != entry) {
            if (entry == null) {
                this.getView().setValueOnly(text);
            } else {
                this.getView().setValue((Object)entry);
            }
            this.stopEditing(false, false);
            this.editState.textComponent = entry;
        }
    }

    /**
     * A mode change drops an object held by the object-move tool and invalidates the host peer;
     * setting the same mode does nothing.
     */
    public final void setMode(short mode) {
        if (this.width != mode) {
            this.width = mode;
            if (this.currentNode == this.objectMove && this.objectMove.isHoldingObject()) {
                this.objectMove.releaseHeldObject();
            }
            this.host.invalidatePeer();
        }
    }

    public final void setPolyMode(short flags) {
        this.x = flags;
        this.host.markDirty2();
    }

    final Sheet getActiveSheet() {
        return this.host.getSheet();
    }

    private final void showError(String s) {
        this.getModel().showMessage(s);
    }

    /**
     * Returns whether an edit is open afterwards, and true at once if one already is. The text is
     * s when given, otherwise the cell contents unless clearContents, in which case it starts
     * empty. Listeners may veto through notifyCommit, and so may an editCount change during that
     * call. The in-cell editor is used when there is no text component or when append is set and
     * one exists.
     */
    public final boolean beginEdit(boolean clearContents, boolean append, boolean formula, int key, String s) {
        if (this.activeEdit == null) {
            if (this.hasFormulaAtSelection()) {
                // busy stops a nested call made during showErrorCode from reporting the error
                // again.
                if (!this.busy) {
                    this.busy = true;
                    this.host.showErrorCode((short)29);
                    this.busy = false;
                }
                return false;
            }
            TextControl proceedWith = null;
            this.getEditState().formulaMode = formula;
            // Nothing is loaded when there is neither a text component nor isWrap, so no component
            // is chosen and the call ends with a beep.
            if (this.editState.textComponent != null || this.getSheetState().isWrap()) {
                this.host.repaintSelection();
                this.editState.editText.reset();
                if (s != null) {
                    this.editState.editText.setText(s);
                } else if (!clearContents) {
                    this.getActiveSheet().formatCellTo(this.host.getCurrentRow(), this.host.getCurrentCol(), false, this.editState.editText);
                }
                GraphicObject cell = this.getActiveSheet().getCell(this.host.getCurrentRow(), this.host.getCurrentCol());
                // Editing proceeds when isStrike is set, or when the cell is absent or lacks bit
                // 0x1000 and key is not 61.
                if (this.getSheetState().isStrike() || (cell == null || (cell.flags & 0x1000) == 0) && key != 61) {
                    TextControl textBox;
                    int before = this.editCount;
                    if (this.notifyCommit(this.editState.editText) || before != this.editCount) {
                        return false;
                    }
                    this.ensureEditor();
                    proceedWith = (textBox = this.editState.textComponent) == null || append && this.editState.editorComponent != null ? this.editState.editorComponent : textBox;
                }
            }
            if (proceedWith != null) {
                // These three values are what stopEditing restores before committing.
                this.editState.undoBuffer.copy(this.getSheetState().borderSet);
                this.editState.dirtyFlags = CellBase.cloneBooleans(this.getCellFlags().bits);
                this.editState.editLength = this.getActiveSheet().getSheetIndex();
                this.activeEdit = this.editState;
                this.editState.editing = true;
                // The caret starts at the end of the text; explicit text that is not a clear is
                // selected in full.
                this.editState.selectionEnd = this.editState.selectionStart = this.editState.editText.length();
                if (!clearContents && s != null) {
                    this.editState.selectionStart = 0;
                }
                // -1 marks that no reference has been inserted yet, so trimSheetPrefix and
                // handleTextEdit do not reselect one.
                this.editState.caretPosition = -1;
                this.positionEditor();
                this.setEditor(proceedWith);
                proceedWith.requestFocus();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
            this.host.markDirty2();
        }
        return this.activeEdit != null;
    }

    /**
     * Requires exactly one selected range, otherwise code 14; the range is kept for the next
     * pasteFormat.
     */
    public final void startFormatPaint() throws CellException {
        if (this.getSheetState().borderSet.size() != 1) {
            throw new CellException((short)14);
        }
        this.pendingRange = new CellRange2(this.getSheetState().borderSet.get(0));
    }

    public final void attachListener(TextControl editor) {
    }

    /**
     * Runs only while no edit is open, so typed text is never overwritten. The text component is
     * rewritten only when its text differs from the formatted current cell.
     */
    private final void flushTextBuffer() {
        if (this.editState != null && this.editState.textComponent != null && this.activeEdit == null) {
            this.getActiveSheet().formatCellTo(this.host.getCurrentRow(), this.host.getCurrentCol(), true, this.appendBuffer);
            this.editState.textComponent.getText();
            if (!this.appendBuffer.matches(this.editState.textComponent.getText())) {
                this.editState.textComponent.setText2(this.appendBuffer.toString());
            }
        }
    }

    /**
     * Moves focus into the edit's input component only when the host is focusable, showing and
     * editing with a component attached.
     */
    final void updateFocus() {
        if (this.host.isFocusable() && this.host.isShowing() && this.activeEdit != null && this.activeEdit.inputComponent != null) {
            this.activeEdit.inputComponent.requestFocus();
        }
    }
}
