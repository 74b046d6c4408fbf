package app.print;

import com.mirafen.BB;
import com.mirafen.CellException;
import com.mirafen.FB;
import com.mirafen.GRObject;
import com.mirafen.HB;
import com.mirafen.HD;
import com.mirafen.J_2;
import com.mirafen.RangeRef;
import com.mirafen.UB;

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
                    ? (CellTransferable.flavorClass = loadClass("C.E"))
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
    private static J_2 scratchBook;
    /**
     * Each successful copy adds one; lostOwnership takes one and calls Y() on the scratch book
     * only at zero.
     */
    private static int depth;

    // cached class of the workbook data flavor
    static Class flavorClass;

    /**
     * When O() is false the source must be exactly one range with no shape, or a shape with no
     * range; anything else gives error 14.
     */
    private static void validateSource(UB cellHost) throws CellException {
        if (!cellHost.O()) {
            BB cellrange = cellHost.K();
            GRObject cellshape = cellrange.H();
            int cnt = cellrange.I();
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
    public static final void copyCells(UB cellHost)
            throws CellException {
        synchronized (lock) {
            if (cellHost.O()) {
                // copy selected text from the edit field
                ViewHost peer = (ViewHost) cellHost.i();
                peer.copy(cellHost.S(), getClipboard());
                return;
            }
            J_2 cellbook = cellHost.J();
            BB cellrange = cellHost.K();

            cellbook.Z(true);
            // cutCells sets Q after its copy and pasteCells clears it after use; a plain copy
            // clears it here first.
            J_2.Q = null;

            validateSource(cellHost);
            // Error 27 when no clipboard can be obtained.
            if (getClipboard() == null) {
                // no clipboard support
                throw new CellException((short) 27);
            }

            if (CellTransferable.scratchBook == null) {
                CellTransferable.scratchBook = new J_2();
                CellTransferable.scratchBook.F_3 = true;
            }

            J_2 annotationbook = CellTransferable.scratchBook;
            try {
                // Every scratch-book access is bracketed by P() and n(), with n() in a finally.
                annotationbook.P();
                try {
                    // depth rises twice on success and the finally takes one back, a net +1 per
                    // copy; when an exception skips the second rise, the net change is 0.
                    depth++;
                    annotationbook.Y();
                    annotationbook.c();

                    FB cellsheet = annotationbook.J(0);
                    String text = "";
                    GRObject cellshape = cellrange.H();
                    if (cellshape != null) {
                        // graphic objects
                        cellHost.Z(cellsheet);
                    } else {
                        // save the cell selection
                        cellsheet.M().O().copy(cellrange);
                        // copy the cell range
                        HB rangeref = cellrange.I(0);
                        FB cellsheet2 = cellHost.L();
                        cellsheet.copy(rangeref, cellsheet2, rangeref, null, (short) 0,
                                false, (short) 7);
                        // text form of the range for the clipboard
                        text = cellsheet2.I(rangeref.H,
                                rangeref.E,
                                rangeref.K,
                                rangeref.G,
                                false);
                    }
                    // now put the data on the clipboard
                    CellTransferable celltransferable = new CellTransferable(text);

                    getClipboard().setContents(celltransferable, celltransferable);
                    depth++;
                } finally {
                    depth--;
                    annotationbook.n();
                }
            } catch (CellException cellexception) {

                // On failure Y() runs on the scratch book before the exception is rethrown.
                annotationbook.Y();

                throw cellexception;
            }
        }
    }

    public static final void cutCells(UB cellHost)
            throws CellException {
        synchronized (lock) {
            if (cellHost.O()) {
                // cut selected text from the edit field
                ViewHost peer = (ViewHost) cellHost.i();
                peer.cut(cellHost.S(), getClipboard());
                return;
            }
            // Rejects an invalid source before any cut steps run; copyCells checks it again.
            validateSource(cellHost);
            cellHost.F().I((short) 7);
            copyCells(cellHost);
            cellHost.I((short) 3, (short) 0);
            // Set after copyCells, which clears Q at its start.
            J_2.Q = cellHost.L();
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
     * When O() is true any text can be pasted; otherwise cell data needs hasCellData, and plain
     * text needs exactly one selected range.
     */
    public static final boolean canPaste(UB cellHost) {
        boolean flag = false;
        Transferable transferable = getClipboard().getContents(cellHost);

        if (transferable != null) {
            boolean flag1 = transferable.isDataFlavorSupported(DataFlavor.
                    stringFlavor);
            if (cellHost.O()) {
                flag = flag1;
            } else if (transferable.isDataFlavorSupported(cellFlavor)) {
                flag = hasCellData(cellHost);
            } else if (flag1) {
                BB cellrange = cellHost.K();
                flag = cellrange.I() == 1;
            }
        }
        return flag;
    }

    /**
     * True when sheet 0's F() is non-null or the target has exactly one range; false when O() is
     * true, on any failure, or for non-cell contents.
     */
    public static final boolean hasCellData(UB cellHost) {
        try {
            Transferable transferable = getClipboard().getContents(cellHost);

            if (transferable != null && transferable.isDataFlavorSupported(
                    cellFlavor)) {
                CellTransferable celltransferable = (CellTransferable) transferable.getTransferData(cellFlavor);

                CellTransferable.scratchBook.P();
                try {
                    if (cellHost.O()) {
                        return false;
                    }
                    FB cellsheet = CellTransferable.scratchBook.J(0);

                    boolean flag = cellsheet.F() != null
                            || cellHost.K().I() == 1;

                    return flag;
                } finally {
                    CellTransferable.scratchBook.n();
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
            CellTransferable.scratchBook.P();
            try {
                // A newer copy that still owns the clipboard keeps depth above zero, so only the
                // last owner's loss calls Y().
                if (--depth == 0) {
                    CellTransferable.scratchBook.Y();
                }
            } finally {
                CellTransferable.scratchBook.n();
            }
        }
    }

    public static final void pasteCells(short mode, UB cellHost)
            throws CellException {
        try {
            HD cellview = cellHost.H();
            if (cellHost.O()) {

                ViewHost peer;
                peer = (ViewHost) cellHost.i();
                peer.paste(cellHost.S(), getClipboard());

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
                BB cellrange = cellHost.K();
                if (transferable.isDataFlavorSupported(cellFlavor)) {
                    CellTransferable celltransferable = (CellTransferable) transferable.getTransferData(cellFlavor);

                    FB cellsheet = CellTransferable.scratchBook.J(0);
                    BB cellrange1 = cellsheet.M().O();

                    // When I(cellsheet) is false, exactly one target range is needed; more gives
                    // error 14.
                    if (!cellHost.I(cellsheet)) {
                        if (cellrange.I() == 1) {
                            CellTransferable.scratchBook.P();
                            try {
                                cellview.o().copy(cellrange.I(0), cellsheet,
                                        cellrange1.I(0), J_2.Q,
                                        (short) 7, true, mode);
                            } finally {
                                CellTransferable.scratchBook.n();
                            }
                        } else {
                            // a single target range is required
                            throw new CellException((short) 14);
                        }
                    }
                    // Q is cleared after every cell paste, so a cut source is passed on only once.
                    J_2.Q = null;
                } else if (transferable.isDataFlavorSupported(
                        DataFlavor.stringFlavor)) {

                    String s = (String) transferable.getTransferData(
                            DataFlavor.stringFlavor);

                    RangeRef rangeref = new RangeRef(cellview.s(),
                            cellview.j());
                    // give the text to the sheet to interpret
                    cellview.o().I(s, rangeref, mode == 2);

                    // update the cell view after pasting
                    cellview.n().I(rangeref.getRow1(),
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
