/*
 * Holds a count and two IndexSpan lists, primary and secondary, created empty.
 */
package com.mirafen;

import app.model.CellBase;

class SeriesGroup extends CellBase {
    int count;
    EntryList primaryEntries;
    EntryList secondaryEntries;

    SeriesGroup() {
        this.primaryEntries = new EntryList();
        this.secondaryEntries = new EntryList();
    }
}
