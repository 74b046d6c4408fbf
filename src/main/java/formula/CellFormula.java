/*
 * Tracks one referenced workbook, bound either to a resolved Workbook object or only to its name.
 * It keeps that workbook's sheet names as TextOperand entries, whose positions CellRef objects use
 * as firstIndex and lastIndex, plus the defined names looked up in it and the workbooks depending
 * on it. recalculate re-resolves the workbook, refreshes the names, and on a changed sheet count
 * rebuilds the list and rewrites every CellRef index pointing here.
 */
package formula;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.DependencyList;
import app.model.StatefulNode;
import com.mirafen.CellException;
import com.mirafen.Workbook;

/**
 * Specifies a referenced source with its names in the dependency tree.
 */
class CellFormula extends StatefulNode {

    private String sheetName = "";
    /**
     * local makes defined names resolve as registered functions instead of workbook names;
     * resolved stops DefinedName from trying to load a function class more than once.
     */
    boolean local, resolved;
    Workbook cell;
    DependencyList refs = new DependencyList();
    DependencyList children = new DependencyList(), dependents = new DependencyList();
    RecalcEngine workbook;

    CellFormula(RecalcEngine rv) {
        this.workbook = rv;
    }
    
    final void addDependent(Workbook dep) {
        if (dependents.indexOf(dep) < 0) {
            dependents.add(dep);
        }
    }

    public final CellBase evaluate(DateTimeVariant original) throws CellException {
        CellFormula copy = new CellFormula(workbook);
        copy.copy(this, original);
        return(copy);
    }
    
    public final int compareTo(CellBase other) {
        CellFormula tar = (CellFormula) other;
        // Equal only with the same local flag and the same Workbook object; when both are
        // unresolved the names must also match, ignoring case. Any difference yields 1, never a
        // negative value.
        if (local != tar.local || cell != tar.cell || cell == null && !sheetName.equalsIgnoreCase(tar.sheetName)) {
            return(1);
        }
        return(0);
    }
    
    public final void copy(CellBase other, DateTimeVariant original) throws CellException {
        CellFormula src = (CellFormula) other;
        refs.copy(src.refs, original);
        children.copy(src.children, original);
        int count = src.dependents.count;
        dependents.resize(count, true);
        while (--count >= 0) {
            CellBase node = count < src.dependents.count ? src.dependents.items[count] : null;
            dependents.items[count] = node;
        }
        sheetName = src.sheetName;
        local = src.local;
        cell = src.cell;
    }

    final boolean matches(Workbook owner, boolean local, String name) {
        // Because && binds tighter than ||, this holds when owner is the resolved workbook, or
        // when nothing is resolved and both the local flag and the name match.
        return owner != null && cell == owner || cell == null && this.local == local && name != null && sheetName.equalsIgnoreCase(name);
    }
    
    final int indexOfRef(String s) {
        String t = s == null ? "" : s;
        int count = refs.count;
        // Scans from the last entry down; if nothing matches the loop ends at -1. Example: entries
        // A, B and s = b give 1.
        while (--count >= 0 && !t.equalsIgnoreCase(textAt(count))) {
        }
        return (count);
    }
    
    final Workbook cellAt(int i) {
        return (Workbook) (i < dependents.count ? dependents.items[i] : null);
    }

    final int dependentCount() {
        return dependents.count;
    }

    final DefinedName namedAt(int i) {
        return (DefinedName) (i < children.count ? children.items[i] : null);
    }

    final int namedCount() {
        return children.count;
    }

  public final String getText() {
      return (cell != null ? cell.getWorkbookName() : sheetName);
  }
  
    private final String textAt(int i) {
        return(((TextOperand) (i < refs.count ? refs.items[i] : null)).text);
    }

  final TextOperand refAt(int i) {
      return (TextOperand) (i < refs.count ? refs.items[i] : null);
  }
  
    final int refCount() {
        return refs.count;
    }
    
    final DefinedName findOrAddName(String s) {
        for (int j = 0; j < namedCount(); j++) {
            DefinedName name = namedAt(j);
            if (name.name.equalsIgnoreCase(s)) {
                return name;
            }
        }
        // A missing name is created as not hidden and resolved against this source right away.
        DefinedName node = new DefinedName();
        node.initialize(s, false, this);
        children.add(node);
        return node;
    }

    final int indexOfOrAddRef(String s) {
        int index = indexOfRef(s);
        if (index < 0) {
            TextOperand node = new TextOperand(s);
            refs.add(node);
            index = refs.count - 1;
        }
        return index;
    }

    final void removeDependent(Workbook j) {
        int index = dependents.indexOf(j);
        if (index >= 0) {
            dependents.removeRange(index, 1);
        }
    }
    
    public final void setText(String text) {
        sheetName = text != null ? text: "";
    }

    public final void reset() {
        super.reset();
        refs.invalidateAll();
        children.invalidateAll();
    }

    final void recalculate() {
        Workbook resolution = cell;
        // The stored name is refreshed first, so if the object has left the group the lookup below
        // uses its current name.
        if (resolution != null) {
            sheetName = resolution.getWorkbookName();
            if (!workbook.group.containsObject(resolution)) {
                resolution = null;
            }
        }
        if (resolution == null) {
            resolution = workbook.group.findObjectByName(sheetName);
        }
        cell = resolution;
        // Names and sheet entries are refreshed only when nothing resolved, or the workbook is in
        // recalculation and not read-only.
        if ((resolution == null || (resolution.isInRecalc() && !resolution.readOnly))) {
            for (int i = 0; i < namedCount(); i++) {
                namedAt(i).resolve(this);
            }
            if (resolution != null) {
                int rc = resolution.getSheetCount();
                // With an unchanged sheet count, entries are renamed in place and keep their
                // positions.
                if (refCount() == rc) {
                    while (--rc >= 0) {
                        refAt(rc).setText(resolution.getSheet(rc).getSheetName());
                    }
                } else {
                    refs.invalidateAll();
                    DependencyList newRefs = new DependencyList();
                    newRefs.resize(rc, true);
                    // newRefs follows the workbook's current sheet order; each old entry whose
                    // name is still present gets its new position through setIndex.
                    for (int i = 0; i < rc; i++) {
                        String s = resolution.getSheet(i).getSheetName();
                        newRefs.items[i] = new TextOperand(s);
                        int q = indexOfRef(s);
                        if (q >= 0) {
                            refAt(q).setIndex(i);
                        }
                    }
                    // remap the cell references of this source to the new name positions
                    boolean indirect = refs.count > 0;
                    // Only references belonging to this source are remapped; with no old entries
                    // their indexes are kept before normalising.
                    for (int i = workbook.cellRefs.count; --i >= 0;) {
                        CellRef cellRef = (CellRef) (i < workbook.cellRefs.count ? workbook.cellRefs.items[i] : null);
                        if (cellRef.formula == this) {
                            int p = cellRef.firstIndex;
                            int q = cellRef.lastIndex;
                            if (indirect) {
                                if (p >= 0) {
                                    // An out-of-range index is clamped to the last old entry, then
                                    // replaced by the position that entry reports after the
                                    // setIndex calls, or -1 when it reports not computed.
                                    if (p >= refCount()) {
                                        p = refCount() - 1;
                                    }
                                    TextOperand ref = refAt(p);
                                    p = ref.isComputed() ? ref.getStatus() : -1;
                                }
                                if (q >= 0) {
                                    if (q >= refCount()) {
                                        q = refCount() - 1;
                                    }
                                    TextOperand ref = refAt(q);
                                    q = ref.isComputed() ? ref.getStatus() : -1;
                                }
                            }
                            // -2 on either end makes both -2, which CellRef treats as the whole
                            // source; any other negative makes both -1; otherwise the pair is
                            // ordered, so 3 and 1 become 1 and 3.
                            if (p == -2 || q == -2) {
                                p = q = -2;
                            } else if (p < 0 || q < 0) {
                                p = q = -1;
                            } else if (p > q) {
                                int r = p;
                                p = q;
                                q = r;
                            }
                            cellRef.firstIndex = (short) p;
                            cellRef.lastIndex = (short) q;
                        }
                    }
                    // The old list is swapped out only now because the remapping above still reads
                    // it.
                    refs = newRefs;
                }
            }
        }
    }

}
