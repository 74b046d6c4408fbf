/*
 * Holds a width, height and offset, tied at construction to the CellStyleSource passed in.
 */
package com.mirafen;

class Extent {
    Extent(CellStyleSource cellStyleSource) {
        owner = cellStyleSource;
    }

    private final CellStyleSource owner;

    int width;

    int height;

    int offset;
}
