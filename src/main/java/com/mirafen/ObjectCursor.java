package com.mirafen;

/**
 * Walks the objects of a list, skipping deleted ones
 */
public class ObjectCursor {
    public GRObject current;

    ObjectList source;

    ObjectCursor() {
    }// ctor

    ObjectCursor(ObjectList source) {
        this.source = source;
    }// ctor

    // Moves pointer to the head
    public final boolean moveToHead() {
        // A deleted head is skipped forward. false means no visible object remains, and current is
        // then null.
        current = source.head;
        // skip deleted shapes
        if (current == null)
            return false;
        if (current.m_bDeleted)
            return nextVisible();

        return true;
    } // moveToHead

    // Moves pointer to the head for a specific list
    public final boolean startAtHead(ObjectList source) {
        this.source = source;
        return moveToHead();
    } // startAtHead

    // Moves pointer to the tail
    public final boolean moveToTail() {
        // A deleted tail is skipped backward, with the same null and false result when nothing is
        // visible.
        current = source.tail;
        // skip deleted shapes
        if (current == null)
            return false;
        if (current.m_bDeleted)
            return previousVisible();
        return true;
    } // moveToTail

    // Moves pointer to the tail for a specific list
    public final boolean startAtTail(ObjectList source) {
        this.source = source;
        return moveToTail();
    } // startAtTail

    // Moves pointer to the next visible object
    public final boolean nextVisible() {
        // skip deleted shapes
        while ((current = current.nextObj) != null) {
            // Deleted objects are stepped over. The loop ends with current null at the end of the
            // list, so current must be non-null on entry or the next call throws
            // NullPointerException.
            if (!current.m_bDeleted)
                return true;
        }
        return false;
    } // nextVisible

    // Moves pointer to the previous visible object
    public final boolean previousVisible() {
        // skip deleted shapes
        while ((current = current.prevObj) != null) {
            if (!current.m_bDeleted)
                return true;
        }
        return false;
    } // previousVisible
} // ObjectCursor
