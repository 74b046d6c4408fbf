/*
 * Node array of IndexSpan items; addEntry wraps two ints, getEntry casts back by position.
 */
package com.mirafen;

import app.model.NodeArray;

class EntryList extends NodeArray {
    
    final void addEntry(final int n, final int n2) {
        this.add(new IndexSpan(n, n2));
    }
    
    final IndexSpan getEntry(final int n) {
        return (IndexSpan) this.items[n];
    }
}
