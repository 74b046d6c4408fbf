package formula;

import app.model.Cell;
import app.model.CellMatrix;
import app.model.TextBuffer;
import com.mirafen.CellRange;

/**
 * Represents an array constant in the formula tree.
 */
public class ArrayConstant extends Node2 {
	
	public CellMatrix grid;

	/**
	 * Creates an array constant from the given matrix, copying it if clone is set.
	 */
	public ArrayConstant(CellMatrix grid, boolean clone, short op, int args) {
		super(op, args);
		this.grid = grid;
		if (clone) {
			this.grid = new CellMatrix();
			this.grid.copy(grid);
		}
	}
	
	/**
	 * Duplicates the node.
	 */
	public final Node2 copy(CellRange original) {
		return(new ArrayConstant(grid, false, (short) kind, arity));
	}
	
	/**
	 * Compares the current node with another node.
	 * @return true if equal, false if not equal.
	 */
	public final boolean isEqual(Node2 other) {
		if (!super.isEqual(other)) {
			return false;
		}
        ArrayConstant tar = (ArrayConstant) other;
        return grid.sameCells(tar.grid);
	}
	
    /**
     * Evaluates the node.
     * @param ctx the current state of the evaluation engine.
     * @return returns the next node in the chain.
     */
	public final Node2 evaluate(FormulaEvaluator ctx) {
        (ctx.stackTop = ctx.stackTop.linked).ensureGrid().copy(grid);
        return (next);
	}
    
	public final int hashCode() {
		int result = super.hashCode();
        result = result * 31 + grid.getRows();
        result = result * 31 + grid.getCols();
		return result;
	}
	
	public final void write(FormulaPrinter si) {
		TextBuffer sb = si.args[++si.pos];
		sb.append('{');
		int r = 0, c = 0;
		for (;;) {
			Cell cell = grid.getCell(r, c);
			boolean isString = cell.type == 2;
			if (isString) {
				sb.append('\"');
			}
			cell.format(sb, si.row);
			if (isString) {
				sb.append('\"');
			}
			if (++c >= grid.getCols()) {
				c = 0;
				if (++r >= grid.getRows()) {
					break;
				}
				sb.append(si.arraySep);
			} else {
				sb.append(si.colSep);
			}
		}
		sb.append('}');
	}
	
	public final void emit(Emitter mc) {
        mc.writeKind(((short) kind) != 32 ? (int) ((short) kind) : 96);
        mc.writeOpcode(7);
		if (mc.pendingFormula == null) {
		    mc.pendingFormula = new Emitter(new byte[128]);
            mc.pendingFormula.version_ = mc.version_;
		}
		mc.pendingFormula.writeMatrix(grid);
	}
	
}
