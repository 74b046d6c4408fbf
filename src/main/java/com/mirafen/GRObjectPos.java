package com.mirafen;

/**
 * An object's position: column edges x1, x2 and row edges y1, y2, each a cell index plus the
 * fraction of that cell.
 */
public class GRObjectPos {
    public double x1;
    public double y1;
    public double x2;
    public double y2;

    GRObjectPos(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public final void flipHorizontal() {
        double hold = this.x1;
        this.x1 = this.x2;
        this.x2 = hold;
    }

    public final void flipVertical() {
        double hold = this.y1;
        this.y1 = this.y2;
        this.y2 = hold;
    }
}
