/*
 * Holds one sheet name in a CellFormula's list; compareTo ignores case and returns 0 or 1, and
 * recalculate renames entries in place through setText.
 */
package formula;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

/**
 * Holds a name in the dependency tree.
 */
class TextOperand extends StatefulNode {
	
	String text;
	
	TextOperand(String text) {
		this.text = text;
	}

	public final CellBase evaluate(DateTimeVariant original) {
		return(new TextOperand(text));
	}
	
	public final int compareTo(CellBase other) {
		if (!text.equalsIgnoreCase(((TextOperand) other).text)) {
            return(1);
        }
		return(0);
	}
	
	public final void copy(CellBase other, DateTimeVariant original) {
        text = ((TextOperand) other).text;
	}
    
    final void setText(String text) {
        this.text = text;
    }

}
