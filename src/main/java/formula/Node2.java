/*
 * Base token of a formula held as a singly linked chain: kind holds the operator code, arity the
 * argument count, and evaluate applies the operator to the evaluator's value stack and returns
 * next so the caller can walk the chain. Subclasses override the accessors, copy, equality and
 * output methods, whose defaults here describe a token with no reference.
 */
package formula;

import com.mirafen.CellRange;

/**
 * Represents a typical token in the operator stack.
 */
public class Node2 extends BaseToken {
    
    public Node2 next;
    public byte kind, arity;

    /**
     * Both values are narrowed to bytes, so only their low 8 bits are kept.
     */
    public Node2(short opType, int argCount) {
        kind = (byte) opType;
        arity = (byte) argCount;
    }

    /**
     * The copy's next is null.
     */
    public Node2 copy(CellRange original) {
        return new Node2((short) kind, arity);
    }

    public boolean isEqual(Node2 other) {
        return getClass() == other.getClass() && kind == other.kind && arity == other.arity;
    }

    public Node2 evaluate(FormulaEvaluator ctx) {
        CellValue value;
        switch ((byte) kind) {
            
        case 3:
            ctx.add();
            break;

        case 10:
            // Comparison kinds act only when compareTop succeeds, then overwrite stackTop with a
            // boolean 1 or 0 from compareValues against the linked value.
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) <= 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 12:
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) >= 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 4:
            ctx.subtract();
            break;

        case 5:
            ctx.multiply();
            break;

        case 6:
            ctx.divide();
            break;

        case 7:
            ctx.power();
            break;

        case 8:
            ctx.concatenate();
            break;

        case 11:
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) == 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 9:
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) < 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 13:
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) > 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 14:
            if (ctx.compareTop()) {
                value = ctx.stackTop;
                boolean b = ctx.stackTop.compareValues(ctx.stackTop.linked, ctx) != 0;
                value.type = 3;
                value.number = b ? 1.0 : 0;
            }
            break;

        case 22:
            // Pushes an empty value by moving stackTop to its linked slot, as ArrayConstant does,
            // and clearing it.
            value = ctx.stackTop = ctx.stackTop.linked;
            value.type = 0;
            value.number = 0.0;
            break;

        case 15:
            ctx.compareRanges();
            break;

        case 16:
            ctx.union();
            break;

        case 20:
            ctx.percent();
            break;

        case 17:
            ctx.intersect();
            break;

        case 19:
            ctx.negate();
            break;

        }
        return next;
    }
    
    public void accept(RecalcEngine rv) {}
    
    int getIndex() {
        return -1;
    }
    
    /**
     * The Value variants call the overridable accessors so subclasses such as CellAddress supply
     * the real column and row.
     */
    int getIndexValue() {
        return getIndex();
    }
    
    CellRef getRef() {
        return null;
    }
    
    public short getTypeCode() {
        return 0;
    }
    
    int getRowIndex() {
        return -1;
    }
    
    int getRowIndexValue() {
        return getRowIndex();
    }

    public int getSize() {
        return 0;
    }

    public int getDepth() {
        return 0;
    }

    public int hashCode() {
        // Example: kind 3 with arity 2 gives 3 + 256 = 259.
        return kind + (arity << 7);
    }

    boolean isSimple() {
        return false;
    }

    boolean isSimpleValue() {
        return isSimple();
    }

    boolean isTerminal() {
        return false;
    }

    boolean isTerminalValue() {
        return isTerminal();
    }

    public void skip(RecalcState ns) {
        // The default just steps to the next token; CellAddress instead visits its cell.
        ns.node = ns.node.next;
    }

    public boolean isVolatile(com.mirafen.CellRange ref) {
        return false;
    }

    public void replaceNext(Node2 original, Node2 replacement) {
        if (next == original) {
            next = replacement;
        }
    }

    void setIndex(int i) {
    }
    
    void setCount(int argCount) {
    }

    public void setKind(short opType) {
        // Clears the 0x60 bits and ORs in opType, so kind 0x25 with 0x40 becomes 0x45; CellAddress
        // reads these bits to set isFlagged.
        kind = (byte) (kind & ~0x60 | opType);
    }
    
    public final void setArity(int argCount) {
        if (argCount > 31) {
            throw new IllegalArgumentException();
        }
        // Only the low five bits change, which is why counts above 31 are rejected; arity 0x80
        // with 3 becomes 0x83.
        arity = (byte) (arity & ~(0x1F) | argCount);
    }

    void setRow(int i) {
    }
    
    void setColumn(int t) {
    }

    public void finish() {
    }

    public void write(FormulaPrinter si) {
        switch (kind) {
        
        case 22:
            // Kind 22 writes nothing but still takes a slot in the argument buffers.
            si.pos++;
            break;

        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 12:
        case 9:
        case 13:
        case 11:
        case 14:
        case 16:
        case 15:
        case 17:
        case 19:
        case 18:
        case 20:
            // Operators are formatted by Operator.emit; any other kind writes nothing.
            Operator.emit((short) kind, si);
            break;
            
        }
    }

    public void emit(Emitter mc) {
        // Only the kind byte is written; subclasses such as CellAddress add their operands.
        mc.writeKind((short) kind);
    }

}
