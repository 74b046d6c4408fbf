package formula;

import app.model.TextBuffer;
import com.mirafen.CellRange;

/**
 * Represents a cell reference in the formula tree.
 */
public class CellAddress extends Node2 {
	
	public int row; 
	public short column;
	public boolean isFlagged, rowRelative, colRelative; 

	/**
	 * Creates a cell reference with the specified attributes.
	 * @param row the row number.
	 * @param col the column number.
	 * @param rowRel true if the row is relative, false if it is absolute.
	 * @param colRel true if the column is relative, false if it is absolute.
	 * @param op the operation type.
	 * @param args the argument count.
	 */
	public CellAddress(int row, int col, boolean rowRel, boolean colRel, short op, int args) {
		super(op, args);
		this.row = row;
		column = (short) col;
		rowRelative = rowRel;
		colRelative = colRel;
        short op2 = (short) op;
        isFlagged = (op2 & 0x60) == 0x40;
	}

	/**
	 * Creates a cell reference with only the operation type set.
	 * @param op the operation type.
	 * @param args the argument count.
	 */
	public CellAddress(short op, int args) {
		super(op, args);
        short op2 = (short) op;
        isFlagged = (op2 & 0x60) == 0x40;
	}

	/**
	 * Duplicates the node.
	 */
	public Node2 copy(CellRange original) {
		return(new CellAddress(row, column, rowRelative, colRelative, (short) kind, arity));
	}
	
	/**
	 * Compares the current node with another node in the formula tree.
	 * @return true if equal, false if not equal.
	 */
	public final boolean isEqual(Node2 other) {
		if (!super.isEqual(other)) {
			return false;
		}
        CellAddress tar = (CellAddress) other;
		return (row == tar.row && column == tar.column && rowRelative == tar.rowRelative && colRelative == tar.colRelative);
	}
	
    /**
     * Evaluates the node.
     * @param ctx the current state of the evaluation engine.
     * @return returns the next node in the chain.
     */
	public Node2 evaluate(FormulaEvaluator ctx) {
		if (isFlagged) {
            ctx.loadCell(row, rowRelative, column, colRelative);
		} else {
			ctx.stackTop = ctx.stackTop.linked;
			final CellValue stack = ctx.stackTop;
			stack.setCell(ctx.sheet, rowRelative ? (row + ctx.baseRow) & 0x3FFFFFFF : row, colRelative ? (column + ctx.baseCol) & 32767 : column);
		}
		return (next);
	}
    
    /**
     * Passes the node to the recalculation engine.
     * @param rv the recalculation engine.
     */
	public final void accept(RecalcEngine rv) {
		rv.shiftNode(this);
	}
	
    final int getIndex() {
        return column;
    }
	
	/**
	 * Gets the type of the current node.
     * @return 32, 48 or 16 depending on the flags of the cell.
	 */
	public final short getTypeCode() {
		return rowRelative & colRelative ? (short) 0x20 : (short) (rowRelative | colRelative ? 0x30 : 0x10);
	}
	
    final int getRowIndex() {
        return row;
    }

	public int hashCode() {
		int result = super.hashCode();
        result = result * 31 + row;
		result = result * 31 + column;
		return result;
	}
	
	final boolean isSimple() {
		return colRelative;
	}

	final boolean isTerminal() {
		return rowRelative;
	}
	
    public final void skip(RecalcState ns) {
        ns.visitCell(ns.sheet, rowRelative ? row + ns.row & 0x3FFFFFFF : row, colRelative ? column + ns.col & 32767 : column);
    }

	/**
	 * Sets the cell attributes for the current node.
	 * @param row the row number.
	 * @param column the column number.
	 * @param rowRel true if the row is relative.
	 * @param colRel true if the column is relative.
	 */
	public final void set(int row, int column, boolean rowRel, boolean colRel) {
		this.row = row;
		this.column = (short) column;
		rowRelative = rowRel;
		colRelative = colRel;
	}
	
    final void setIndex(int i) {
        column = (short) i;
    }
	
	/**
	 * Sets the op code for the current node.
	 * @param op the new kind bits.
	 */
	public final void setKind(short op) {
        super.setKind(op);
        isFlagged = (((short) kind) & 0x60) == 0x40;
	}
	
    final void setRow(int t) {
        row = t;
    }
	
	public void write(FormulaPrinter si) {
		int row = this.rowRelative ? this.row + si.firstRow & 0x3FFFFFFF : this.row;
		int col = this.colRelative ? this.column + si.firstCol & 32767 : this.column;
		boolean rowAbs = !this.rowRelative;
		boolean colAbs = !this.colRelative;
		final TextBuffer sb = si.args[++si.pos];
		if (colAbs) {
			sb.append('$');
		}
		com.mirafen.Workbook.writeColumnName(col, sb);
		if (rowAbs) {
			sb.append('$');
		}
		sb.append(row + 1);
	}
	
	public void emit(Emitter mc) {
		int size = ((short) kind);
		if ((mc.flagsIn & 2) == 0) {
			size += 8;
		}
		mc.writeKind(size);
		mc.writeRef(row, column, rowRelative, colRelative, -1, (short) 42);
	}

}
