/*
 * Holds one cell's border color, four border side values, background paint, foreground color and
 * alignment, tied to the Theme passed in.
 */
package app.print;

import java.awt.Color;
import java.awt.Paint;

public class CellFormat2 {

    public Color borderColor;
    public int bottomBorder;
    public int leftBorder;
    public int rightBorder;
    public int topBorder;
    public Paint background;
    public Color foreground;
    public int alignment;

    private final Theme owner;

    public CellFormat2(Theme theme) {
        owner = theme;
    }
}
