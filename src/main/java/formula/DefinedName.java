package formula;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

/**
 * Represents a defined name in the formula tree.
 */
class DefinedName extends StatefulNode {
    
    boolean hidden;
    com.mirafen.DefinedName book;
    ParsedFormula expression;
    String name;
 	FunctionBase sheet;
 	
	/**
	 * Creates an empty defined name.
	 */
	DefinedName() {
	}

	/**
	 * Duplicates the node.
	 */
	public final CellBase evaluate(DateTimeVariant original) {
		DefinedName copy = new DefinedName();
		copy.copy(this, original);
		return (copy);
	}
	
    /**
     * Compares the current node with another node.
     * @return 0 if equal; 1 if not equal.
     */
	public final int compareTo(CellBase other) {
        DefinedName tar = (DefinedName) other;
        if (!name.equalsIgnoreCase(tar.name) || hidden != tar.hidden) {
            return(1);
        }
		return(0);
	}
	
	/**
	 * Copies the current node from the specified object.
	 * @param other the node to copy from.
	 */
	public final void copy(CellBase other, DateTimeVariant original)
	{
        DefinedName src = (DefinedName) other;
        hidden = src.hidden;
		book = null;
		name = src.name;
		expression = src.expression == null ? null : (ParsedFormula) src.expression.copy((com.mirafen.CellRange)original);
	}
	
    final void initialize(String name, boolean hidden, CellFormula formula) {
        this.name = name;
        this.hidden = hidden;
        resolve(formula);
    }
    
 	final void resolve(CellFormula formula) {
 		if (!formula.local) {
 			book = formula.cell == null ? null : formula.cell.getNamedDefinition(name);
 			
 		} else {
 			for (int j = 1; j <= 2; j++) {
 				if ((sheet = FunctionBase.lookup(name)) != null) {
 					return;
 				}
 				if (formula.resolved) {
 					return;
 				}
 				try {
 					formula.resolved = true;
 					// loading the class may register the function, so look it up again
 					Class<?> type = Class.forName(name, false, DefinedName.class.getClassLoader());
 					if (!FunctionBase.class.isAssignableFrom(type)) {
 						return;
 					}
 					type.newInstance();
 				} catch (Throwable t) {
 					return;
 				}
 			}
 		}
	}

}
