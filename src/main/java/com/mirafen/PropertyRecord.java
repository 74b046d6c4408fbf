package com.mirafen;

/**
 * A drawing property whose data follows the property table: its id and data size.
 */
class PropertyRecord {

    PropertyRecord(DrawingParser parser, int id, int size) {
        owner = parser;
        opcode = id;
        value = size;
    }

    private final DrawingParser owner;

    public int opcode;

    public int value;
}
