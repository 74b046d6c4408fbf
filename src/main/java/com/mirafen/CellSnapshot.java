/*
 * Captures the state of a SheetView's workbook before an edit so that the edit can be undone and
 * redone. The constructor copies the host's layout and render state and collects regions.
 * initState then copies the whole workbook, some sheets, the workbook settings or the selection
 * objects, as the option bits select, and registers for workbook events. onEvent and
 * onBoundsChanged push old expressions and object states onto linked lists. apply swaps each saved
 * part with the live one, so repeated calls toggle between the two states; undo then restores the
 * saved layout and render state, and redo restores the ones captured by the first apply.
 */
package com.mirafen;

/**
 * Represent a Cell or CellRange change state to be restored later
 */
public class CellSnapshot extends app.model.CellBase implements app.grid.ChangeSet, ShiftContext, WorkbookListener {

    private Sheet savedSheet;
    private CellEditHandler sourceBook;
    private CellFlags savedFormat;
    private CellFlags cloneFlags;
    private CellFormat2 savedCellFormat;
    private CellFormat2 savedCellFormatCopy;
    private RangeList borders;
    private Sheet[] savedSheets;
    private Workbook savedWorkbook;
    private int options;
    private String label;
    private boolean savedOptionFlag;
    private boolean savedSwitchFlag;
    private boolean savedModeFlag;
    private boolean savedStateFlag;
    private boolean savedMarkFlag;
    private int savedCount;
    private double savedScale;
    private GRObject graphicObject;
    /**
     * Newest-first list of expression hosts and their earlier expressions; apply swaps each stored
     * expression with the live one.
     */
    ChartLabelLink valueChanges;
    UndoNode objectChanges;

    /**
     * Snapshot of the parts selected by the option bits
     */
    public CellSnapshot(CellEditHandler eh, int options) throws CellException {
        this(eh, null, null, options, null);
    }
    
    /**
     * Create a graphic object Undo Slot
     */
    public CellSnapshot(CellEditHandler eh, int options, GRObject obj) throws CellException {
        this(eh, options);
        this.graphicObject = obj;
    }

    /**
     * Snapshot including a cell area and a selection
     */
    public CellSnapshot(CellEditHandler eh, CellRange2 area, DataValidation borders2, int options) throws CellException {
        this(eh, area, borders2, options, null);
    }

    /**
     * When a new selection dv is given, regions are first taken from the host's current selection.
     * initState takes them again from dv after dv replaces the saved selection, so both the old
     * and the new areas are copied.
     */
    public CellSnapshot(CellEditHandler eh, CellRange2 range, DataValidation dv, int options, String label) throws CellException {
        sourceBook = eh;
        SheetView host = eh.getHost();
        CellFlags layout = host.getLayoutInfo();
        CellFormat2 format = host.getRenderState();
        savedFormat = new CellFlags(layout.owner, null);
        savedFormat.copy(layout);
        this.savedCellFormat = new CellFormat2(format.owner);
        savedCellFormat.copy(format);
        this.options = options;
        this.label = label;
        if (dv != null) {
            addRangeEntries(savedCellFormat.borderSet);
            savedCellFormat.borderSet.copy(dv);
        }
        if (savedCellFormat.borderSet.head != null) {
            host.clearRowFlags();
        }
        if (range != null) {
            addRegion(range.row1, range.col1, range.row2, range.col2);
        }
        initState();
    }

    private void addRegion(int r1, int c1, int r2, int c2) {
        if (borders == null) {
            borders = new RangeList();
        }
        borders.addBounds(r1, c1, r2, c2);
    }

    /**
     * Bit 0x10000000 adds every range of the selection as a region, and bit 0x8000000 adds the
     * active cell as a one-cell region. copySheet uses these regions only when bit 0x400000 is
     * clear.
     */
    private void addRangeEntries(DataValidation borders2) {
        if ((options & 0x10000000) != 0) {
            for (int i = 0; i < borders2.size(); i++) {
                CellRange2 h = borders2.get(i);
                addRegion(h.row1, h.col1, h.row2, h.col2);
            }
        }
        if ((options & 0x8000000) != 0) {
            int r = borders2.activeCell.getRow(), c = borders2.activeCell.getCol();
            addRegion(r, c, r, c);
        }
    }

    /**
     * Records an expression before it changes
     */
    public final void onEvent(ExpressionHost expr, CellPainter painter) {
        // An expression is skipped when its sheet belongs to the snapshot's workbook and a sheet
        // with the same index was copied, because swapping that copy already restores it.
        // Otherwise a link with the host and its current expression goes to the front of
        // valueChanges.
        if (savedSheets != null) {

            // ignore changes to sheets already copied
            Sheet s = expr.getCell();
            if (s != null && (s.getWorkbook() == savedFormat.owner)) {
                int i = savedSheets.length;
                while (i-- > 0) {
                    if (s.getSheetIndex() == savedSheets[i].getSheetIndex()) {
                        return;
                    }
                }
            }
        }
        ChartLabelLink link = new ChartLabelLink(this);
        link.pattern = expr;
        link.label = expr.getExpression();
        link.link = valueChanges;
        valueChanges = link;
    }

    /**
     * Copies from s1 into s2. Bit 0x400000 copies the whole sheet through a retained CellRange and
     * ignores every other bit. Otherwise each recorded region is copied, followed by row metadata
     * (0x1000000), column metadata (0x800000), layout (0x100000) and whole-sheet contents
     * (0x80000), each as its bit is set.
     */
    private void copySheet(Sheet s1, Sheet s2) throws CellException {
        if ((options & 0x400000) != 0) {
            CellRange save = new CellRange(s2, s1);
            save.retain();
            s2.copy((app.model.CellBase) s1, save);
            return;
        }
        
        if (borders != null) {
            for (int i = 0; i < borders.size(); i++) {
                CellRange2 h = borders.get(i);
                s2.copyRange(h.row1, h.col1, h.row2, h.col2, s1, h.row1, h.col1, h.row2, h.col2, (short) 7);
            }
        }
        if ((options & 0x1000000) != 0) {
            s2.rowMeta.copy(s1.rowMeta, Workbook.sharedRange);
        }
        if ((options & 0x800000) != 0) {
            s2.colMeta.copy(s1.colMeta, Workbook.sharedRange);
        }
        if ((options & 0x100000) != 0) {
            s2.layout.copy(s1.layout);
        }
        if ((options & 0x80000) != 0) {
            s2.copy(s1, Workbook.sharedRange);
        }
    }

    private void initState() throws CellException {
        // Keeps the current shared sheet so that apply can swap it back and forth with
        // Workbook.sharedSheet.
        savedSheet = Workbook.sharedSheet;
        Workbook workbook = savedFormat.owner;
        Sheet sheet = savedCellFormat.owner;
        DataValidation areaDv = savedCellFormat.borderSet;
        addRangeEntries(savedCellFormat.borderSet);
        // A whole-workbook copy takes the place of sheet, setting and object capture. If the copy
        // throws, the partial copy is given attachFormat and dropped, and the exception leaves the
        // constructor before the listener is added.
        if ((options & 0x20000000) != 0) {
            savedWorkbook = new Workbook(workbook.getFormat(), true);
            savedWorkbook.resetState();
            boolean success = false;
            try {
                savedWorkbook.copy(workbook);
                success = true;
            } finally {
                if (!success) {
                    savedWorkbook.attachFormat();
                    savedWorkbook = null;
                }
            }
        } else {
            if ((options & 0x4000000) != 0) {
                // Makes one copy per set bit of the saved mask, filled in sheet order. Example: a
                // mask of true, false, true copies sheets 0 and 2 into two entries, and each entry
                // keeps its sheet index for apply.
                savedSheets = new Sheet[savedFormat.countSet()];
                for (int h = 0, i = 0; i < savedFormat.getSize(); i++) {
                    if (savedFormat.isSetAt(i)) {
                        Sheet s = savedSheets[h++] = new Sheet(workbook, i, true);
                        s.resetDefaults();
                        copySheet(workbook.getSheet(i), s);
                    }
                }
            } else if ((options & 0x2000000) != 0) {
                savedSheets = new Sheet[1];
                copySheet(sheet, savedSheets[0] = new Sheet(workbook, sheet.getSheetIndex(), true));
            }
            if ((options & 0x40000) != 0) {
                savedOptionFlag = workbook.needRecalc;
                savedSwitchFlag = workbook.protectedFlag;
                savedModeFlag = workbook.iterate;
                savedStateFlag = workbook.visibleFlag;
                savedMarkFlag = workbook.lockedFlag;
                savedCount = workbook.iterationLimit;
                savedScale = workbook.tolerance;
            }
            if ((options & 0x200000) != 0) {
                for (GRObject obj = areaDv.firstObject(); obj != null; obj = areaDv.nextObject()) {
                    onBoundsChanged(obj);
                }
            }
        }
        // Registered last, so events reach only a snapshot whose copies all succeeded.
        workbook.addListener(this);
    }

    /**
     * Records an object together with a copy of its current state
     */
    public final void onBoundsChanged(app.model.CellBase n) {
        // after holds the live object and before holds a copy of its current state. If cloning
        // throws, the node is not linked.
        UndoNode node = new UndoNode(this);
        node.after = n;
        try {
            node.before = n.evaluate(Workbook.sharedRange);
        } catch (Throwable t) {
            return;
        }
        node.parent = objectChanges;
        objectChanges = node;
    }

    /**
     * Release any internal resources
     */
    public final void dispose() {
        // Keeps the formulas of the sheet copies, the stored expressions and the object copies in use.
        if (savedSheets != null) {
            for (int i = 0; i < savedSheets.length; i++) {
                savedSheets[i].refreshFormulas();
            }
        }
        for (ChartLabelLink link = valueChanges; link != null; link = link.link) {
            link.label.flush();
        }
        for (UndoNode node = objectChanges; node != null; node = node.parent) {
            if (node.before instanceof GRObject) {
                ((GRObject) node.before).releaseFormulas();
            }
        }
        if (graphicObject != null) {
            graphicObject.releaseFormulas();
        }
    }

    /**
     * Swaps through a temporary sheet with three copySheet calls, so only the parts selected by
     * the option bits are exchanged.
     */
    private void swapSheets(Sheet source, Sheet target) throws CellException {

        // hold temporarily
        Sheet temp = new Sheet(savedFormat.owner, 0, true);
        temp.resetDefaults();

        // swap
        copySheet(source, temp);
        copySheet(target, source);
        copySheet(temp, target);
    }

    private void apply(boolean isRedo) throws CellException {
        SheetView host = sourceBook.getHost();
        host.beginUpdate();
        try {
            Workbook workbook = savedFormat.owner;
            if (workbook == host.getWorkbook()) {
                CellFlags layout = host.getLayoutInfo();
                CellFormat2 format = host.getRenderState();
                // The first apply captures the current layout and render state so that a later
                // redo can bring them back; redo clears them, so the next undo captures them
                // again.
                if (cloneFlags == null) {
                    cloneFlags = new CellFlags(workbook, null);
                    cloneFlags.copy(layout);
                    this.savedCellFormatCopy = new CellFormat2(host.getSheet());
                    savedCellFormatCopy.copy(format);
                }
                // Makes a three-way swap through a temporary workbook; temp is released with
                // attachFormat even when a copy throws.
                if (savedWorkbook != null) {
                    Workbook temp = new Workbook(workbook.getFormat(), true);
                    temp.resetState();
                    try {
                        temp.copy(workbook);
                        workbook.copy(savedWorkbook);
                        savedWorkbook.copy(temp);
                    } finally {
                        temp.attachFormat();
                    }
                }
                // The saved and live settings trade places, and protection goes through
                // setProtected.
                if ((options & 0x40000) != 0) {
                    boolean optionFlag = workbook.needRecalc;
                    boolean switchFlag = workbook.protectedFlag;
                    boolean modeFlag = workbook.iterate;
                    boolean stateFlag = workbook.visibleFlag;
                    boolean markFlag = workbook.lockedFlag;
                    int count = workbook.iterationLimit;
                    double scale = workbook.tolerance;
                    workbook.needRecalc = savedOptionFlag;
                    workbook.setProtected(savedSwitchFlag);
                    workbook.iterate = savedModeFlag;
                    workbook.visibleFlag = savedStateFlag;
                    workbook.lockedFlag = savedMarkFlag;
                    workbook.iterationLimit = savedCount;
                    workbook.tolerance = savedScale;
                    savedOptionFlag = optionFlag;
                    savedSwitchFlag = switchFlag;
                    savedModeFlag = modeFlag;
                    savedStateFlag = stateFlag;
                    savedMarkFlag = markFlag;
                    savedCount = count;
                    savedScale = scale;
                }
                if (savedSheets != null) {
                    for (int i = 0; i < savedSheets.length; i++) {
                        swapSheets(savedSheets[i], workbook.getSheet(savedSheets[i].getSheetIndex()));
                    }
                }
                ChartLabelLink link = valueChanges;
                if (link != null) {
                    do {
                        // A GraphicObject target is looked up again on its sheet by column and
                        // row, so the swap lands on the cell held there now. The returned
                        // expression is kept for the next apply.
                        ExpressionHost target = link.pattern;
                        if (target instanceof GraphicObject) {
                            GraphicObject h = (GraphicObject) target;
                            target = (ExpressionHost) (h.sheet.getCell(h.getCol(), h.getRow()));
                        }
                        link.label = target.swapExpression(link.label);
                    } while ((link = link.link) != null);
                    workbook.invalidate();
                }
                // before gets a fresh copy of the live object, then the live object takes the old
                // saved state, so each apply flips between the two.
                for (UndoNode node = objectChanges; node != null; node = node.parent) {
                    app.model.CellBase n = node.before;
                    node.before = node.after.evaluate(Workbook.sharedRange);
                    node.after.copy(n, Workbook.sharedRange);
                }
                if (graphicObject != null) {
                    // Removes the object if its ID is found on the sheet and adds it otherwise, so
                    // undo and redo toggle it. This reads savedSheets[0], so the options passed
                    // with the object must select a sheet copy.
                    ObjectList objects = workbook.getSheet(savedSheets[0].getSheetIndex()).objects;
                    GRObject obj = objects.findById(graphicObject.getID());
                    if (obj != null) {
                        objects.remove(obj);
                    } else {
                        objects.add(graphicObject);
                    }
                }
                // Read again after the swaps. Undo applies the snapshot's own copies and redo
                // applies the ones captured at the first apply; the host then shows the sheet at
                // the layout index.
                layout = host.getLayoutInfo();
                format = host.getRenderState();
                if (!isRedo) {
                    layout.copy(savedFormat);
                    format.copy(savedCellFormat);
                } else {
                    layout.copy(cloneFlags);
                    format.copy(savedCellFormatCopy);
                    cloneFlags = null;
                    savedCellFormatCopy = null;
                }
                host.setSheet(workbook.getSheet(layout.index));
                host.syncBuffers();
                host.repaint();
            }
            // Runs even when the host shows another workbook, and swaps the shared sheet on every
            // apply.
            Sheet temp = savedSheet;
            savedSheet = Workbook.sharedSheet;
            Workbook.sharedSheet = temp;
        } finally {
            host.endUpdate();
        }
    }

    /**
     * Undo to this state
     */
    public final void undo() throws CellException {
        apply(false);
    }

    /**
     * Redo what undo took back
     */
    public final void redo() throws CellException {
        apply(true);
    }
}
