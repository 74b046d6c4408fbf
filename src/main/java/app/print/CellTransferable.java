package app.print;

import com.mirafen.CellEditHandler;
import com.mirafen.CellException;
import com.mirafen.CellRange2;
import com.mirafen.DataValidation;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.Sheet;
import com.mirafen.SheetView;
import com.mirafen.Workbook;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * a Transferable which encapsulates a cell range
 */
public class CellTransferable extends StringSelection implements Transferable, ClipboardOwner {

    /**
     * Workbook flavor; its representation class is loaded on first use and cached in flavorClass.
     */
    private static DataFlavor cellFlavor = new DataFlavor(
            ((Class) (CellTransferable.flavorClass == null
                    ? (CellTransferable.flavorClass = loadClass("app.print.CellTransferable"))
                    : CellTransferable.flavorClass)),
            "Mirafen 2.0 Workbook");

    private static Clipboard systemClipboard;
    /**
     * Guards the clipboard, the scratch book, the flavor array and depth.
     */
    private static Object lock = new Object();
    private static DataFlavor[] flavors;
    /**
     * One scratch workbook holds the last copied cells; the transferable carries only text, and a
     * cell paste reads sheet 0 of this book.
     */
    private static Workbook scratchBook;
    /**
     * Each successful copy adds one; lostOwnership takes one and resets the scratch book
     * only at zero.
     */
    private static int depth;

    // cached class of the workbook data flavor
    static Class flavorClass;

    /**
     * Outside editing the source must be exactly one range with no shape, or a shape with no
     * range; anything else gives error 14.
     */
    private static void validateSource(CellEditHandler cellHost) throws CellException {
        if (!cellHost.isEditing()) {
            DataValidation cellrange = cellHost.getSelection();
            GRObject cellshape = cellrange.firstObject();
            int cnt = cellrange.size();
            if ((cnt > 1) || (cnt == 0) == (cellshape == null)) {
                // cannot mix cells and shapes
                throw new CellException((short) 14);
            }
        }
    }

    public CellTransferable(String s) {
        super(s);
    }

    /**
     * Copies the selection into the scratch book and puts its text on the clipboard, all under
     * lock.
     */
    public static final void copyCells(CellEditHandler cellHost)
            throws CellException {
        synchronized (lock) {
            if (cellHost.isEditing()) {
                // copy selected text from the edit field
                ViewHost peer = (ViewHost) cellHost.getView();
                peer.copy(cellHost.getTextSelection(), getClipboard());
                return;
            }
            Workbook cellbook = cellHost.getBook();
            DataValidation cellrange = cellHost.getSelection();

            cellbook.recalcIfChanged(true);
            // cutCells sets sharedSheet after its copy and pasteCells clears it after use; a plain
            // copy clears it here first.
            Workbook.sharedSheet = null;

            validateSource(cellHost);
            // Error 27 when no clipboard can be obtained.
            if (getClipboard() == null) {
                // no clipboard support
                throw new CellException((short) 27);
            }

            if (CellTransferable.scratchBook == null) {
                CellTransferable.scratchBook = new Workbook();
                CellTransferable.scratchBook.readOnly = true;
            }

            Workbook annotationbook = CellTransferable.scratchBook;
            try {
                // Every scratch-book access is bracketed by flushFormat() and endFormat(), the
                // latter in a finally.
                annotationbook.flushFormat();
                try {
                    // depth rises twice on success and the finally takes one back, a net +1 per
                    // copy; when an exception skips the second rise, the net change is 0.
                    depth++;
                    annotationbook.reset();
                    annotationbook.resetAll();

                    Sheet cellsheet = annotationbook.getSheet(0);
                    String text = "";
                    GRObject cellshape = cellrange.firstObject();
                    if (cellshape != null) {
                        // graphic objects
                        cellHost.normalizeObjectPositions(cellsheet);
                    } else {
                        // save the cell selection
                        cellsheet.getEditState().getBorderSet().copy(cellrange);
                        // copy the cell range
                        CellRange2 rangeref = cellrange.get(0);
                        Sheet cellsheet2 = cellHost.getWorkbookSheet();
                        cellsheet.copy(rangeref, cellsheet2, rangeref, null, (short) 0,
                                false, (short) 7);
                        // text form of the range for the clipboard
                        text = cellsheet2.getFormattedText(rangeref.row1,
                                rangeref.col1,
                                rangeref.row2,
                                rangeref.col2,
                                false);
                    }
                    // now put the data on the clipboard
                    CellTransferable celltransferable = new CellTransferable(text);

                    getClipboard().setContents(celltransferable, celltransferable);
                    depth++;
                } finally {
                    depth--;
                    annotationbook.endFormat();
                }
            } catch (CellException cellexception) {

                // On failure the scratch book is reset before the exception is rethrown.
                annotationbook.reset();

                throw cellexception;
            }
        }
    }

    public static final void cutCells(CellEditHandler cellHost)
            throws CellException {
        synchronized (lock) {
            if (cellHost.isEditing()) {
                // cut selected text from the edit field
                ViewHost peer = (ViewHost) cellHost.getView();
                peer.cut(cellHost.getTextSelection(), getClipboard());
                return;
            }
            // Rejects an invalid source before any cut steps run; copyCells checks it again.
            validateSource(cellHost);
            cellHost.getFormatter().applyStyleToAll((short) 7);
            copyCells(cellHost);
            cellHost.clearRange((short) 3, (short) 0);
            // Set after copyCells, which clears sharedSheet at its start.
            Workbook.sharedSheet = cellHost.getWorkbookSheet();
        }
    }

    /**
     * Chosen once: the system clipboard when graphics are accelerated and it can be obtained,
     * otherwise a private in-process one. setClipboard replaces it.
     */
    public static final Clipboard getClipboard() {
        synchronized (lock) {
            if (systemClipboard == null) {
                if ((GraphicsFactory.getInstance()).isAccelerated()) {
                    try {
                        systemClipboard = Toolkit.getDefaultToolkit().
                                getSystemClipboard();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                if (systemClipboard == null) {
                    systemClipboard = new Clipboard("com.mirafen");
                }
            }
            return systemClipboard;
        }
    }

    public final Object getTransferData(DataFlavor dataflavor)
            throws UnsupportedFlavorException, IOException {
        // Index 0 is cellFlavor, for which the transferable itself is returned.
        if (dataflavor.equals(getTransferDataFlavors()[0])) {
            return this;
        } else {
            // invoke the base class
            return super.getTransferData(dataflavor);
        }
    }

    /**
     * Built once and shared: cellFlavor first, then StringSelection's flavors moved up by one.
     */
    public final DataFlavor[] getTransferDataFlavors() {
        synchronized (lock) {
            if (CellTransferable.flavors == null) {
                DataFlavor baseFlavors[] = super.getTransferDataFlavors();

                CellTransferable.flavors
                        = new DataFlavor[baseFlavors.length + 1];
                // index 0 is the workbook flavor

                System.arraycopy(baseFlavors, 0,
                        CellTransferable.flavors, 1,
                        baseFlavors.length);

                CellTransferable.flavors[0] = cellFlavor;
            }
            return CellTransferable.flavors;
        }
    }

    /**
     * While editing any text can be pasted; otherwise cell data needs hasCellData, and plain
     * text needs exactly one selected range.
     */
    public static final boolean canPaste(CellEditHandler cellHost) {
        boolean flag = false;
        Transferable transferable = getClipboard().getContents(cellHost);

        if (transferable != null) {
            boolean flag1 = transferable.isDataFlavorSupported(DataFlavor.
                    stringFlavor);
            if (cellHost.isEditing()) {
                flag = flag1;
            } else if (transferable.isDataFlavorSupported(cellFlavor)) {
                flag = hasCellData(cellHost);
            } else if (flag1) {
                DataValidation cellrange = cellHost.getSelection();
                flag = cellrange.size() == 1;
            }
        }
        return flag;
    }

    /**
     * True when sheet 0 holds objects or the target has exactly one range; false while editing,
     * on any failure, or for non-cell contents.
     */
    public static final boolean hasCellData(CellEditHandler cellHost) {
        try {
            Transferable transferable = getClipboard().getContents(cellHost);

            if (transferable != null && transferable.isDataFlavorSupported(
                    cellFlavor)) {
                CellTransferable celltransferable = (CellTransferable) transferable.getTransferData(cellFlavor);

                CellTransferable.scratchBook.flushFormat();
                try {
                    if (cellHost.isEditing()) {
                        return false;
                    }
                    Sheet cellsheet = CellTransferable.scratchBook.getSheet(0);

                    boolean flag = cellsheet.firstObject() != null
                            || cellHost.getSelection().size() == 1;

                    return flag;
                } finally {
                    CellTransferable.scratchBook.endFormat();
                }
            }
        } catch (Throwable t) {
            // fall through
        }
        return false;
    }

    public final boolean isDataFlavorSupported(DataFlavor dataflavor) {
        DataFlavor supportedFlavors[] = getTransferDataFlavors();

        for (int i = 0; i < supportedFlavors.length; i++) {
            if (supportedFlavors[i].equals(dataflavor)) {
                return true;
            }
        }
        return false;
    }

    public final void lostOwnership(Clipboard clipboard,
            Transferable transferable) {
        synchronized (lock) {
            CellTransferable.scratchBook.flushFormat();
            try {
                // A newer copy that still owns the clipboard keeps depth above zero, so only the
                // last owner's loss resets the scratch book.
                if (--depth == 0) {
                    CellTransferable.scratchBook.reset();
                }
            } finally {
                CellTransferable.scratchBook.endFormat();
            }
        }
    }

    public static final void pasteCells(short mode, CellEditHandler cellHost)
            throws CellException {
        try {
            SheetView cellview = cellHost.getHost();
            if (cellHost.isEditing()) {

                ViewHost peer;
                peer = (ViewHost) cellHost.getView();
                peer.paste(cellHost.getTextSelection(), getClipboard());

                return;
            }

            synchronized (lock) {
                // Mode 7 accepts anything canPaste allows, plain text included; other modes
                // require cell data.
                if (mode == 7 ? !canPaste(cellHost) : !hasCellData(cellHost)) {
                    // no paste action
                    throw new CellException((short) 15);
                }
                Transferable transferable = getClipboard().getContents(cellHost);

                if (transferable == null) {
                    // this should not happen, but just in case
                    throw new CellException((short) 15);
                }
                DataValidation cellrange = cellHost.getSelection();
                if (transferable.isDataFlavorSupported(cellFlavor)) {
                    CellTransferable celltransferable = (CellTransferable) transferable.getTransferData(cellFlavor);

                    Sheet cellsheet = CellTransferable.scratchBook.getSheet(0);
                    DataValidation cellrange1 = cellsheet.getEditState().getBorderSet();

                    // When pasteCells finds no objects, exactly one target range is needed; more
                    // gives error 14.
                    if (!cellHost.pasteCells(cellsheet)) {
                        if (cellrange.size() == 1) {
                            CellTransferable.scratchBook.flushFormat();
                            try {
                                cellview.getSheet().copy(cellrange.get(0), cellsheet,
                                        cellrange1.get(0), Workbook.sharedSheet,
                                        (short) 7, true, mode);
                            } finally {
                                CellTransferable.scratchBook.endFormat();
                            }
                        } else {
                            // a single target range is required
                            throw new CellException((short) 14);
                        }
                    }
                    // sharedSheet is cleared after every cell paste, so a cut source is passed on
                    // only once.
                    Workbook.sharedSheet = null;
                } else if (transferable.isDataFlavorSupported(
                        DataFlavor.stringFlavor)) {

                    String s = (String) transferable.getTransferData(
                            DataFlavor.stringFlavor);

                    RangeRef rangeref = new RangeRef(cellview.getCurrentRow(),
                            cellview.getCurrentCol());
                    // give the text to the sheet to interpret
                    cellview.getSheet().pasteText(s, rangeref, mode == 2);

                    // update the cell view after pasting
                    cellview.getSelectionRanges().setSelection(rangeref.getRow1(),
                            rangeref.getCol1(), rangeref.getRow2(),
                            rangeref.getCol2(), rangeref.getRow1(),
                            rangeref.getCol1());
                }
            }
        } catch (UnsupportedFlavorException _ex) {
            // Flavor and I/O failures both become error 15, the same as having nothing to paste.
            throw new CellException((short) 15);
        } catch (IOException _ex) {
            throw new CellException((short) 15);
        }
    }

    public static final void setClipboard(Clipboard clipboard) {
        synchronized (lock) {
            // Applies to all later copy, cut and paste calls; null lets getClipboard choose again.
            systemClipboard = clipboard;
        }
    }

    private static final Class loadClass(String s) {
        try {
            Class loaded = Class.forName(s);

            return loaded;
        } catch (ClassNotFoundException classnotfoundexception) {
            // A missing class becomes an Error, so it fails this class's static setup at the
            // cellFlavor line.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
