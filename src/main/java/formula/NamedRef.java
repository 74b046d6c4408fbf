/*
 * Represents a reference to a defined name inside a formula node chain, reached through the
 * CellRef inherited from RefBase. The name is held either as a workbook DefinedName (externalBook)
 * or as a formula-level name entry (externalRef), and the methods prefer externalBook when it is
 * set. evaluate runs the name's parsed definition while the definition is marked. copy re-targets
 * both fields when a range moves between workbooks, and write and emit output the inherited sheet
 * prefix followed by the name.
 */
package formula;

import com.mirafen.CellException;
import com.mirafen.CellRange;
import com.mirafen.DefinedName;
import com.mirafen.Sheet;
import com.mirafen.Workbook;

public class NamedRef extends RefBase {
    public formula.DefinedName externalRef;
    public DefinedName externalBook;

    public NamedRef(CellRef cellRef, DefinedName bookName, formula.DefinedName nameEntry, short kind, int arity) {
        super(cellRef, kind, arity);
        this.externalBook = bookName;
        this.externalRef = nameEntry;
    }

    public final Node2 copy(CellRange cellRange) {
        // resolve maps the CellRef into the target workbook first, so every branch below tests the
        // resolved formula rather than this.ref.
        CellRef resolve = resolve(cellRange);
        DefinedName definedName = null;
        formula.DefinedName findOrAddName = null;
        Workbook workbook = cellRange.startSheet;
        // When the target is the start workbook, a DefinedName there is needed. It is copied,
        // reused, found by name, or added as a placeholder. A CellException from addName leaves it
        // null, and a name entry of the formula is used instead.
        if (resolve.formula.cell == workbook) {
            if (this.externalBook != null) {
                definedName = CellRefToken.copy(this.externalBook, cellRange);
            } else if (this.externalRef.book != null && this.externalRef.book.getWorkbook() == workbook) {
                definedName = this.externalRef.book;
            } else {
                String str = this.externalRef.name;
                definedName = workbook.getNamedDefinition(str);
                if (definedName == null) {
                    try {
                        workbook.defineNameFormula(0, 0, str, null, 256);
                        // Once the name is defined, it is looked up again to obtain its
                        // DefinedName.
                        definedName = workbook.getNamedDefinition(str);
                    } catch (CellException e) {
                        // the name stays unresolved
                        findOrAddName = resolve.formula.findOrAddName(str);
                    }
                }
            }
        } else if (this.externalBook != null) {
            // Outside the start workbook only a name entry is kept. It is found by the book name's
            // text, or by externalRef's text when the formula changed, or it is the same entry
            // when the formula did not change.
            findOrAddName = resolve.formula.findOrAddName(this.externalBook.getName());
        } else if (resolve.formula != this.ref.formula) {
            findOrAddName = resolve.formula.findOrAddName(this.externalRef.name);
        } else {
            findOrAddName = this.externalRef;
        }
        return new NamedRef(resolve, definedName, findOrAddName, (short) this.kind, this.arity);
    }

    public final boolean isEqual(Node2 node) {
        if (!super.isEqual(node)) {
            return false;
        }
        NamedRef namedRef = (NamedRef) node;
        return this.externalBook == namedRef.externalBook && this.externalRef == namedRef.externalRef;
    }

    public final Node2 evaluate(FormulaEvaluator evaluator) {
        CellFormula cellFormula = this.ref.formula;
        short s = this.ref.firstIndex;
        // The definition comes from externalBook, else from the name entry's book; with neither,
        // parsedFormula is null and the error path runs.
        DefinedName definedName = this.externalBook != null ? this.externalBook : this.externalRef.book;
        ParsedFormula parsedFormula = definedName == null ? null : (ParsedFormula) definedName.formula;
        // A marked definition is already being evaluated further up, so it is handled like a
        // missing one. A local formula then pushes a type-10 value carrying the entry's sheet
        // field, or error 3 when that field is null; any other formula pushes error 5.
        if (parsedFormula == null || definedName.isMarked()) {
            if (cellFormula.local) {
                FunctionBase fn = this.externalRef.sheet;
                if (fn != null) {
                    evaluator.stackTop = evaluator.stackTop.linked;
                    evaluator.stackTop.type = 10;
                    evaluator.stackTop.arrayInfo = fn;
                } else {
                    evaluator.pushError((short) 3);
                }
            } else {
                evaluator.pushError((short) 5);
            }
        } else {
            // guards against a name that refers back to itself
            definedName.setMarked(true);
            try {
                if (cellFormula.local) {
                    (evaluator.stackTop = evaluator.stackTop.linked).setString(this.externalRef.name);
                } else {
                    Workbook workbook = cellFormula.cell;
                    Sheet sheet = evaluator.sheet;
                    // The definition runs on the ref's sheet when firstIndex is 0 or more, on
                    // sheet 0 of any workbook other than evaluator.externalResolver, and otherwise
                    // on the evaluator's own sheet, always with the current baseRow and baseCol.
                    if (s >= 0) {
                        sheet = workbook.getSheet(s);
                    } else if (workbook != evaluator.externalResolver) {
                        sheet = workbook.getSheet(0);
                    }
                    evaluator.evaluateIn(parsedFormula, sheet, evaluator.baseRow, evaluator.baseCol);
                }
            } finally {
                // Unmarking in finally keeps a failed evaluation from leaving the name blocked for
                // later ones.
                definedName.setMarked(false);
            }
        }
        // Same kind test as CellRangeRef's arrayForm: when kind & 96 is 64, the pushed result goes
        // through resolveState.
        if (((short) this.kind & 96) == 64) {
            evaluator.stackTop.resolveState(evaluator);
        }
        return this.next;
    }

    public final short getTypeCode() {
        return (short) 256;
    }

    public final int hashCode() {
        if (this.externalBook == null) {
            return (super.hashCode() * 31) + this.externalRef.hashCode();
        }
        return (super.hashCode() * 31) + this.externalBook.hashCode();
    }

    public final void skip(RecalcState state) {
        DefinedName name = this.externalBook != null ? this.externalBook : this.externalRef.book;
        if (name != null) {
            // With a definition the state is copied from it; without one, the inherited skip
            // handles the ref.
            state.copy(name);
        } else {
            super.skip(state);
        }
    }

    public final boolean isVolatile(CellRange cellRange) {
        // True only if the range's sheet is unused and this ref's workbook is the range's start or
        // end.
        return cellRange.isSheetUnused() && (this.ref.formula.cell == cellRange.endSheet || this.ref.formula.cell == cellRange.startSheet);
    }

    public final void finish() {
        super.finish();
        if (this.externalBook != null) {
            this.externalBook.revalidate();
        }
        if (this.externalRef != null) {
            this.externalRef.revalidate();
        }
    }

    public final void write(FormulaPrinter printer) {
        if (!this.ref.formula.local) {
            super.write(printer);
        } else {
            // A local ref prints no prefix but still advances pos, so the name lands in the same
            // next buffer a prefix would have used.
            printer.pos++;
        }
        printer.args[printer.pos].append(this.externalBook == null ? this.externalRef.name : this.externalBook.getName());
    }

    public final void emit(Emitter emitter) {
        // Statuses are shifted by one, so status 0 is written as 1.
        int nameIndex = (this.externalBook == null ? this.externalRef.getStatus() : this.externalBook.getStatus()) + 1;
        if (emitter.legacyFormat) {
            // Legacy output is the inherited RefBase layout followed by the name index and a zero.
            super.emit(emitter);
            emitter.writeInt(nameIndex);
            emitter.writeInt(0);
            return;
        }
        CellFormula cellFormula = this.ref.formula;
        int index = cellFormula.getStatus() + 1;
        if (cellFormula.cell == emitter.workbook) {
            // A ref into the emitter's own workbook is written negated: formula status 2 gives
            // index 3, then -3.
            index = -index;
        }
        emitter.writeKind((short) this.kind);
        emitter.writeInt(index);
        emitter.writeOpcode(8);
        emitter.writeInt(nameIndex);
        emitter.writeOpcode(12);
    }
}
