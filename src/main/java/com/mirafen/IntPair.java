package com.mirafen;

import app.model.CellBase;

/**
 * The IntPair class is used to store an integer pair value.
 */

public class IntPair extends CellBase  {
    private int first;
    private int second;

    /**
     * Constructor for IntPair class.
     * @param first the first part of the int pair
     * @param second the second part of the int pair
     */
    public IntPair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }



}
