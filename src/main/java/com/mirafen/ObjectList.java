package com.mirafen;

import app.model.CellBase;

/**
 * A sheet's drawing objects, linked through nextObj and prevObj. The head is painted first, so
 * the tail is the front-most object.
 */
public class ObjectList extends CellBase {
    GRObject head;
    GRObject tail;
    int count;
    int lastId;
    Sheet sheet;

    ObjectList(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Object ids are stored as 16-bit values in the file, so no more can be handed out past 65535.
     */
    final boolean isFull() {
        return this.lastId >= 65535;
    }

    final int nextId() {
        return ++this.lastId;
    }

    /**
     * Appends at the tail; an id above the highest one seen moves nextId past it.
     */
    public final void add(GRObject obj) {
        obj.prevObj = this.tail;
        obj.nextObj = null;
        if (this.tail != null) {
            this.tail.nextObj = obj;
        } else {
            this.head = obj;
        }
        this.tail = obj;
        ++this.count;
        if (obj.objectId > this.lastId) {
            this.lastId = obj.objectId;
        }
    }

    public final void remove(GRObject obj) {
        if (obj.prevObj != null) {
            obj.prevObj.nextObj = obj.nextObj;
        } else {
            this.head = obj.nextObj;
        }
        if (obj.nextObj != null) {
            obj.nextObj.prevObj = obj.prevObj;
        } else {
            this.tail = obj.prevObj;
        }
        obj.nextObj = null;
        obj.prevObj = null;
        --this.count;
    }

    // brings obj to the front
    final void attach(GRObject obj) {
        this.remove(obj);
        this.add(obj);
    }

    // sends obj to the back
    final void insert(GRObject obj) {
        this.remove(obj);
        obj.nextObj = this.head;
        if (this.head != null) {
            this.head.prevObj = obj;
        } else {
            this.tail = obj;
        }
        this.head = obj;
        ++this.count;
    }

    final void removeAll() {
        this.head = null;
        this.tail = null;
        this.count = 0;
        this.lastId = 0;
    }

    /**
     * Clears the zOrder marks that a front or back walk sets on the objects it has visited.
     */
    public final void reset() {
        for (GRObject obj = this.head; obj != null; obj = obj.nextObj) {
            obj.zOrder = 0;
        }
    }

    final GRObject locate(GRObject obj) {
        for (GRObject cur = this.head; cur != null; cur = cur.nextObj) {
            if (cur == obj) {
                return cur;
            }
        }
        return null;
    }

    final GRObject findById(int id) {
        for (GRObject obj = this.head; obj != null; obj = obj.nextObj) {
            if (!obj.m_bDeleted && obj.objectId == id) {
                return obj;
            }
        }
        return null;
    }

    final GRObject find(String name) {
        for (GRObject obj = this.head; obj != null; obj = obj.nextObj) {
            if (!obj.m_bDeleted && name.equalsIgnoreCase(obj.getName())) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Sets range to the cells covered by all objects, or makes it invalid when there are none.
     */
    final void getBounds(CellRange2 range) {
        range.setRange(0, 0, -1, -1);
        boolean first = true;
        for (GRObject obj = this.head; obj != null; obj = obj.nextObj) {
            if (!obj.m_bDeleted) {
                CellRange2 pos = new CellRange2(obj.m_pos);
                pos.normalize();
                if (first) {
                    range.copy(pos);
                    first = false;
                } else {
                    range.enclose(range, pos);
                }
            }
        }
    }

    /**
     * Replaces the objects with copies of source's, made for this list's sheet through range.
     */
    final void copy(ObjectList source, CellRange range) throws CellException {
        this.removeAll();
        for (GRObject obj = source.head; obj != null; obj = obj.nextObj) {
            this.add(obj.duplicate(this.sheet, range));
        }
        this.lastId = source.lastId;
    }
}
