/*
 * Records that a formula depends on a span of sheets in a CellFormula source, with firstIndex and
 * lastIndex pointing into that source's sheet-name entries.
 */
package formula;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

/**
 * Specifies a cell dependency in the dependency tree.
 */
class CellRef extends StatefulNode {
	
	CellFormula formula;
	/**
	 * CellFormula.recalculate rewrites these when the source's sheet list changes.
	 */
	short firstIndex, lastIndex;
	
	CellRef() {
	}
	
	CellRef(CellFormula formula, int firstIndex, int lastIndex) {
		this.formula = formula;
		this.firstIndex = (short) firstIndex;
		this.lastIndex = (short) lastIndex;
	}

	public final CellBase evaluate(DateTimeVariant original) {
		CellRef copy = new CellRef();
		copy.copy(this, original);
		return(copy);
	}
	
	public final int compareTo(CellBase other) {
        CellRef tar = (CellRef) other;
        if (formula == tar.formula && firstIndex == tar.firstIndex && lastIndex == tar.lastIndex) {
            return(0);
        }
		return(1);
	}
	
	public final void copy(CellBase other, DateTimeVariant original) {
        CellRef tar = (CellRef) other;
		formula = tar.formula;
		firstIndex = tar.firstIndex;
		lastIndex = tar.lastIndex;
	}
	
	/**
	 * Non-negative indexes mark the entries at firstIndex and, when larger, lastIndex; -2 marks
	 * the whole source; any other negative only sets the engine's dirty flag.
	 */
	public final void markStale() {
		super.markStale();
		if (firstIndex >= 0) {
			StatefulNode link = formula.refAt(firstIndex);
			link.markStale();
			if (lastIndex > firstIndex) {
				link = formula.refAt(lastIndex);
				link.markStale();
			}
		} else if (firstIndex == -2) {
			formula.markStale();
		} else {
			formula.workbook.dirty = true;
		}
	}

}
