/*
 * Holds the version, instance, type and size of one record, tied at construction to the
 * DrawingParser passed in.
 */
package com.mirafen;

class RecordHeader {

    RecordHeader(DrawingParser styleOwner) {
        owner = styleOwner;
    }

    private final DrawingParser owner;

    public int version;

    public int instance;

    public int type;

    public int size;

    /**
     * The type is shown in lowercase hex and the rest in decimal: type 61440 with version 15 gives
     * Type:f000 Version:15.
     */
    public final String toString() {
        return new StringBuffer().append("Type:").append(Integer.toHexString(type)).append(" Version:").append(version).append(" Instance:").append(instance).append(" Size:").append(size).toString();
    }
}
