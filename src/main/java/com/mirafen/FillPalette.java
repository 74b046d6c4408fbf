/*
 * Holds five parallel slots of index, color and weight for a CellStyleSource. Colors start black,
 * and indexes and weights start at zero.
 */
package com.mirafen;

import java.awt.Color;

class FillPalette {

    public int[] indices;
    public Color[] colors;
    public int[] weights;
    private final CellStyleSource owner;

    FillPalette(CellStyleSource cellStyle) {
        this.owner = cellStyle;
        this.indices = new int[5];
        this.colors = new Color[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};
        this.weights = new int[5];
    }

}
