/*
 * Mutable marker settings with copy and equality helpers, plus defaults derived from a series
 * index by cycling a fixed symbol table and taking the colour from Chart.getColorIndex.
 */
package chart;

import app.model.CellBase;

public class MarkerStyle extends CellBase {
    public int kind;
    public short symbol;
    public boolean visible;
    public int colour;
    public int size;
    private static final byte[] symbolTable = {2, 1, 3, 4, 5, 8, 9, 6, 7};

    public final void copy(MarkerStyle other) {
        kind = other.kind;
        symbol = other.symbol;
        size = other.size;
        colour = other.colour;
        visible = other.visible;
    }

    public final boolean sameAs(MarkerStyle shapeStyle) {
        return kind == shapeStyle.kind && symbol == shapeStyle.symbol && size == shapeStyle.size && colour == shapeStyle.colour && visible == shapeStyle.visible;
    }

    public static final int getLineSize(int colorIndex) {
        // The index wraps modulo the table length, so index 9 uses entry 0. Three symbol values
        // give a size of -1; the others reuse the colour index.
        short idx = (short)symbolTable[colorIndex % symbolTable.length];
        switch(idx) {
            case 4:
            case 5:
            case 9:
                return -1;
            default:
                return Chart.getColorIndex(colorIndex);
        }
    }

    public static final short getSymbol(int sheetIndex) {
        return (short)symbolTable[sheetIndex % symbolTable.length];
    }

    final void applyIndex(int index) {
        // Kind 100 marks a style built from index defaults; matchesIndex checks for exactly this
        // combination.
        kind = 100;
        symbol = (short)symbolTable[index % symbolTable.length];
        colour = Chart.getColorIndex(index);
        size = getLineSize(index);
        visible = true;
    }

    final boolean matchesIndex(int sheetIndex) {
        // A visible style always counts as a match; an invisible one matches only if every field
        // equals the applyIndex defaults for that index.
        if (visible) {
            return true;
        } else {
            return kind == 100 && symbol == (short)symbolTable[sheetIndex % symbolTable.length] && colour == Chart.getColorIndex(sheetIndex) && size == getLineSize(sheetIndex);
        }
    }

    public final void setStyle(int color, int size, int kind, short shapeIndex, boolean visible) {
        this.colour = color;
        this.size = size;
        this.kind = kind;
        symbol = shapeIndex;
        this.visible = visible;
    }
}
