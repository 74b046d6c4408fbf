/*
 * Base for formula nodes that carry a CellRef naming a workbook formula entry plus a first and
 * last sheet index. resolve re-targets that ref when a range is copied between workbooks. write
 * prints the book or sheet prefix ending in '!', and emit serializes the ref in legacy or current
 * layout; subclasses add what follows the prefix.
 */
package formula;

import app.model.TextBuffer;
import com.mirafen.CellException;
import com.mirafen.CellRange;
import com.mirafen.Workbook;
import sheet.format.FormatDefaults;

public abstract class RefBase extends Node2 {
    public CellRef ref;

    public RefBase(CellRef cellRef, short kind, int arity) {
        super(kind, arity);
        this.ref = cellRef;
    }

    /** Maps the reference onto the target workbook when a range is copied across workbooks. */
    public final CellRef resolve(CellRange cellRange) {
        // Within one workbook the ref is shared unchanged.
        if (!cellRange.spansSheets()) {
            return ref;
        }
        RecalcEngine engine = (RecalcEngine) cellRange.endSheet.getOps();
        CellFormula cellFormula = this.ref.formula;
        RecalcEngine engine2 = (RecalcEngine) cellRange.startSheet.getOps();
        String text = cellFormula.getText();
        int first = this.ref.firstIndex;
        int last = this.ref.lastIndex;
        // The target entry is looked up by the source formula's text in the start sheet's engine,
        // and created if needed.
        Workbook find = engine2.group.findObjectByName(text);
        CellFormula resolveFormula = engine2.findOrAddFormula(find, cellFormula.local, text, cellRange.startSheet);
        // An entry with no refs yet is filled in. If the book is missing or closed (read-only, or
        // not open yet, as a book copy's target until the copy ends), the refs are copied from the
        // source. If it is open, it is recalculated instead. A CellException from the copy leaves
        // the refs empty.
        if (resolveFormula.refCount() == 0) {
            if (find == null || find.readOnly || !find.isInRecalc()) {
                try {
                    resolveFormula.refs.copy(cellFormula.refs, cellRange);
                } catch (CellException e) {
                }
            } else {
                resolveFormula.recalculate();
            }
        }
        // Sheet indices are found again by sheet text, because positions can differ in the target
        // entry; negative markers such as -1 or -2 pass through unchanged.
        if (first >= 0) {
            first = resolveFormula.indexOfRef(cellFormula.refAt(first).text);
        }
        if (last >= 0) {
            last = resolveFormula.indexOfRef(cellFormula.refAt(last).text);
        }
        CellRef resolveRef = engine2.findOrAddCellRef(resolveFormula, first, last);
        return resolveRef;
    }

    public boolean isEqual(Node2 node) {
        if (!super.isEqual(node)) {
            return false;
        }
        RefBase refBase = (RefBase) node;
        // Refs are compared by identity, not by content.
        return this.ref == refBase.ref;
    }

    public int hashCode() {
        return super.hashCode() * 31 + this.ref.hashCode();
    }

    public void finish() {
        this.ref.revalidate();
    }

    public void write(FormulaPrinter printer) {
        Workbook workbook = printer.jxSheet;
        CellRef cellRef = this.ref;
        TextBuffer textBuffer = printer.args[printer.pos + 1];
        printer.pos++;
        String bookName = null;
        String firstSheet = null;
        String lastSheet = null;
        short s = cellRef.firstIndex;
        short s2 = cellRef.lastIndex;
        CellFormula cellFormula = cellRef.formula;
        // A missing sheet index on either end prints error string 4 with no '!'.
        if (s == -1 || s2 == -1) {
            textBuffer.append(FormatDefaults.getInstance().getErrorString((short) 4));
            return;
        }
        if (cellFormula.cell == workbook) {
            // Inside the same workbook, sheet names come from the workbook, and a last name is
            // printed only when the span covers more sheets (s2 > s). A negative first index
            // prints the workbook's full path instead.
            if (s >= 0) {
                firstSheet = workbook.getSheet(s).getSheetName();
                if (s2 > s) {
                    lastSheet = workbook.getSheet(s2).getSheetName();
                }
            } else {
                firstSheet = workbook.getFullPath();
            }
        } else {
            // For another workbook, the book name is its full path when it is loaded, else the
            // formula's own text, and sheet names come from the formula's refs.
            bookName = cellFormula.cell == null ? cellFormula.getText() : cellFormula.cell.getFullPath();
            if (s >= 0) {
                firstSheet = cellFormula.refAt(s).text;
                if (s2 > s) {
                    lastSheet = cellFormula.refAt(s2).text;
                }
            }
        }
        // If any part needs quoting, the whole prefix is wrapped in one pair of quotes and each
        // part is appended with quoting on, giving the shape '[book]first:last'!.
        boolean needsQuoting = TextBuffer.needsQuoting(bookName) || TextBuffer.needsQuoting(firstSheet) || TextBuffer.needsQuoting(lastSheet);
        if (needsQuoting) {
            textBuffer.append('\'');
        }
        if (bookName != null) {
            // Brackets surround the book name only when a sheet name follows; a book alone prints
            // as book!.
            if (firstSheet != null) {
                textBuffer.append('[');
            }
            textBuffer.append(bookName, needsQuoting);
            if (firstSheet != null) {
                textBuffer.append(']');
            }
        }
        if (firstSheet != null) {
            textBuffer.append(firstSheet, needsQuoting);
            if (lastSheet != null) {
                textBuffer.append(':');
                textBuffer.append(lastSheet, needsQuoting);
            }
        }
        if (needsQuoting) {
            textBuffer.append('\'');
        }
        textBuffer.append('!');
    }

    public void emit(Emitter emitter) {
        emitter.writeKind((short) this.kind);
        CellRef cellRef = this.ref;
        if (emitter.legacyFormat) {
            emitter.writeInt(cellRef.getStatus());
            return;
        }
        CellFormula cellFormula = cellRef.formula;
        int firstIndex = cellRef.firstIndex;
        int lastIndex = cellRef.lastIndex;
        if (cellFormula.cell == emitter.workbook) {
            int count = cellFormula.refs.count;
            int nameIndex;
            // Both indices must fall in 0..count-1. Then the name index is minus the first ref's
            // status minus one, so status 2 gives -3; otherwise all three values are written as
            // -1.
            if (firstIndex >= 0 && firstIndex < count && lastIndex >= 0 && lastIndex < count) {
                nameIndex = -cellFormula.refAt(firstIndex).getStatus() - 1;
            } else {
                lastIndex = -1;
                firstIndex = -1;
                nameIndex = -1;
            }
            emitter.writeInt(nameIndex);
            emitter.writeOpcode(6);
            emitter.writeInt(1);
            emitter.writeInt(firstIndex);
            emitter.writeInt(lastIndex);
            return;
        }
        // For another workbook, valid indices become status plus one, the pair -2, -2 is kept as
        // is, and any other mix collapses to -1, -1.
        if (firstIndex >= 0 && lastIndex >= 0) {
            firstIndex = cellFormula.refAt(firstIndex).getStatus() + 1;
            lastIndex = cellFormula.refAt(lastIndex).getStatus() + 1;
        } else if (firstIndex != -2 || lastIndex != -2) {
            lastIndex = -1;
            firstIndex = -1;
        }
        emitter.writeInt(firstIndex);
        emitter.writeOpcode(10);
        emitter.writeInt(lastIndex);
    }
}
