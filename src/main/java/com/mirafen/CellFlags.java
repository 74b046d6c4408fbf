/*
 * Holds a set of layout flags together with a boolean mask indexed by sheet position and the index
 * of the current sheet. Each setter stores its field and then notifies: the owning workbook is
 * marked dirty and the listener is asked to resize, but only when a listener was given, so copies
 * built with a null listener change silently. The mask grows on demand through setBitAt and resize
 * and shrinks through trimTo. validateLength keeps the mask and the index within the workbook's
 * sheet count.
 */
package com.mirafen;

/**
 * Layout state with a selection bit per sheet
 */
public class CellFlags extends app.draw.Rect {

    /**
     * Instantiate new layout
     */
    public CellFlags(Workbook owner, DrawingHost listener) {
        // Starts with a one-entry mask that is false and every other flag at its Java default;
        // reset is what sets the default flags and bit 0.
        this.owner = owner;
        this.listener = listener;
        this.bits = new boolean[1];
    }

    /**
     * Clear existing mask
     */
    public final void resetBits() {
        this.bits = new boolean[1];
    }

    /**
     * Copy from source layout
     */
    public final void copy(CellFlags source) {

        // Takes every field except owner and listener, so the target keeps its own workbook and
        // listener and no one is notified by the copy.
        this.outlineLevel = source.outlineLevel;
        this.printable = source.printable;
        this.autoFit = source.autoFit;
        this.linked = source.linked;
        this.left = source.left;
        this.top = source.top;
        this.right = source.right;
        this.bottom = source.bottom;
        this.hidden = source.hidden;
        this.collapsed = source.collapsed;
        this.locked = source.locked;
        this.enabled = source.enabled;
        this.expanded = source.expanded;
        this.index = source.index;
        this.depth = source.depth;
        this.span = source.span;
        this.extent = source.extent;
        this.bits = app.model.CellBase.cloneBooleans(source.bits);
    }

    /**
     * Synchronize length with owner workbook
     */
    final void validateLength() {
        // Shrinks the mask to the sheet count and, if the current index points past the last
        // sheet, moves it to the last sheet and makes sure that bit is set. Example: five bits,
        // index 4 and three sheets give a three-bit mask, index 2 and bit 2 set.
        int sheets = owner.getSheetCount();
        trimTo(sheets);
        if (index >= sheets) {
            index = sheets - 1;
            if (!isSetAt(index)) {
                setBitAt(index, true);
            }
        }
    }

    /**
     * Currently selected item
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Count the set bits
     */
    public final int countSet() {
        int count = 0;
        for (int i = getSize(); i-- > 0;) {
            if (bits[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of bits in this mask
     */
    public final int getSize() {
        return bits.length;
    }

    public final short getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * Clear mask and reset default flags
     */
    public final void reset() {
        // resetBits leaves a single false bit, so the final setBitAt(0, true) is a real change:
        // bit 0 becomes set to match index 0, and the listener is told.
        resetBits();
        this.outlineLevel = 1;
        this.printable = true;
        this.autoFit = true;
        this.linked = true;
        this.locked = true;
        this.enabled = true;
        this.expanded = false;
        this.collapsed = false;
        this.hidden = false;
        this.span = 1;
        this.extent = 600;
        left = top = right = bottom = depth = index = 0;
        setBitAt(0, true);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isAutoFit() {
        return autoFit;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Whether specific bit is set
     */
    public final boolean isSetAt(int index) {
        if (bits != null && index < bits.length) {
            return bits[index];
        } else {
            return false;
        }
    }

    public final boolean isPrintable() {
        return printable;
    }

    public final boolean isLinked() {
        return linked;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * The dirty mark and the resize request are both skipped when no listener is attached; a
     * missing owner skips only the dirty mark.
     */
    private final void notifyListener() {
        if (listener != null) {
            if (owner != null) {
                owner.markDirty(false);
            }
            if (listener != null) {
                listener.setSize(2, 0);
            }
        }
    }

    public final void setAutoFit(boolean fit) {
        this.autoFit = fit;
        notifyListener();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyListener();
    }

    /**
     * Set only this index active
     */
    public final void selectOnly(int index) {
        // Setting the bit first grows the mask when index lies past its end, so the loop then
        // covers that bit and clears every other one; the index field itself is not changed.
        setBitAt(index, true);
        for (int i = bits.length; i-- > 0;) {
            setBitAt(i, (i == index));
        }
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
        notifyListener();
    }

    /**
     * Set status of specified bit
     */
    public final void setBitAt(int index, boolean value) {
        // Does nothing when the bit already has the value. Clearing a bit past the end is a no-op
        // because such bits read as false, while setting one grows the mask to index + 1. Example:
        // a one-bit mask and setBitAt(3, true) give four bits with bits 1 and 2 false and bit 3
        // true.
        if (value != isSetAt(index)) {
            if (index >= bits.length) {
                if (value == false) {
                    return;            // already out of bounds
                }
                resize(index + 1);
            }
            bits[index] = value;
            if (listener != null) {
                listener.setSize(2, 0);
            }
        }
    }

    /**
     * Adjust the number of bits to the new count
     */
    public final void resize(int newSize) {
        // A size of zero yields a one-bit mask rather than an empty one. Otherwise the leading
        // min(old, new) bits are kept and any added bits start false.
        if (newSize == 0) {
            resetBits();
        } else {
            final int oldSize = getSize();
            if (newSize != oldSize) {
                final boolean[] newBits = new boolean[newSize];
                for (int i = (newSize >= oldSize) ? oldSize : newSize; i-- > 0;) {
                    newBits[i] = bits[i];
                }
                bits = newBits;
            }
        }
    }

    public final void setPrintable(boolean printable) {
        this.printable = printable;
        notifyListener();
    }

    public final void setLinked(boolean linked) {
        this.linked = linked;
        notifyListener();
    }

    public final void setOutlineLevel(short level) {
        this.outlineLevel = level;
        notifyListener();
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyListener();
    }

    /**
     * Truncate to the desired size
     */
    public final void trimTo(int size) {
        // Only shrinks; a larger size leaves the mask as it is.
        if (size < getSize()) {
            resize(size);
        }
    }
    Workbook owner;
    DrawingHost listener;
    boolean hidden;
    boolean collapsed;
    boolean locked;
    boolean expanded;
    boolean printable;
    boolean linked;
    boolean enabled;
    boolean autoFit;
    int index;
    int depth;
    int span;
    int extent;
    boolean[] bits;
    short outlineLevel;
}
