/*
 * A sorted set of ints without duplicates, kept in an array sized exactly to count. It is owned by
 * a PageOptions, which is marked dirty after every add, clear or remove call.
 */
package com.mirafen;

import app.model.CellBase;

public class IntList extends CellBase {

    int count;
    int[] values;
    PageOptions owner;

    IntList(PageOptions pageSetup) {
        this.owner = pageSetup;
    }

    /**
     * Finds the first slot not below page. Only when page is absent is a new array one longer
     * built, with page inserted there: adding 5 to [2, 8] gives [2, 5, 8]. The owner is marked
     * dirty even when page was already present.
     */
    public final void add(int page) {
        int index;
        for (index = 0; index < this.count && this.values[index] < page; ++index) {
            // empty
        }
        if (index == this.count || this.values[index] > page) {
            int[] temp = new int[this.count + 1];
            temp[index] = page;
            if (index > 0) {
                System.arraycopy(this.values, 0, temp, 0, index);
            }
            if (this.count > index) {
                System.arraycopy(this.values, index, temp, index + 1, this.count - index);
            }
            this.values = temp;
            ++this.count;
        }
        this.owner.markDirty(true);
    }

    public final void clear() {
        this.values = null;
        this.count = 0;
        this.owner.markDirty(true);
    }

    /**
     * Returns the smallest stored value not below page, or -1 when there is none. For example, [2,
     * 5, 8] with 6 gives 8.
     */
    public final int ceiling(int page) {
        for (int i = 0; i < this.count; ++i) {
            if (this.values[i] < page) {
                continue;
            }
            return this.values[i];
        }
        return -1;
    }

    /**
     * Later values shift left in place, and the stale last slot then lies beyond count. Removing
     * the only value clears the array to null. A page that is absent still marks the owner dirty.
     */
    public final void remove(int page) {
        for (int i = 0; i < this.count; ++i) {
            if (this.values[i] != page) continue;
            if (this.count == 1) {
                this.clear();
                break;
            }
            System.arraycopy(this.values, i + 1, this.values, i, this.count - (i + 1));
            --this.count;
            break;
        }
        this.owner.markDirty(true);
    }

}
