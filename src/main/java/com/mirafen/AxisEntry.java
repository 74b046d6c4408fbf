package com.mirafen;

/**
 * One laid-out entry of a TextLine axis: the row or column index, the inclusive start..end
 * pixels it covers, and whether it is the last entry before a page break.
 */
final class AxisEntry {
    int index;
    int start;
    int end;
    boolean boundary;

    final void copy(AxisEntry other) {
        this.index = other.index;
        this.start = other.start;
        this.end = other.end;
        this.boundary = other.boundary;
    }

    final int getSize() {
        return this.end - this.start + 1;
    }
}
