package com.mirafen;

/**
 * A hyperlink on a range of cells. Link types: 1 URL, 2 file, 4 a place in the workbook.
 */
public class HLinkRecord {
    int linkType;
    String address;
    String description;
    String screenTip;
    RangeRef range;

    public HLinkRecord() {
    }

    /**
     * The top-left row and column joined by a comma, as the sheet's link table keys.
     */
    public final String getKey() {
        return String.valueOf(this.range.row1) + "," + String.valueOf(this.range.col1);
    }

    public final int getLinkType() {
        return this.linkType;
    }

    public final void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setScreenTip(String screenTip) {
        this.screenTip = screenTip;
    }

    public final RangeRef getRange() {
        return this.range;
    }

    public final void setRange(RangeRef range) {
        this.range = range;
    }

    /**
     * HLINK (0x1B8): the range, the standard link class, flags, the description, a URL or file
     * moniker and the place in the workbook (the text after '#'); a screen tip follows as 0x800.
     */
    public final void write(DataWriter out) throws java.io.IOException {
        String target = this.address == null ? "" : this.address;
        String mark = null;
        int hash = target.indexOf('#');
        if (this.linkType == 4) {
            mark = target;
        } else if (hash >= 0) {
            mark = target.substring(hash + 1);
            target = target.substring(0, hash);
        }
        int flags = (this.linkType == 4 ? 0 : 1) | (mark != null ? 8 : 0) | (this.description != null ? 0x14 : 0);
        if (this.linkType == 1 || target.indexOf(':') >= 0) {
            flags |= 2;
        }
        out.writeHeader((short) 440);
        out.writeShort((short) this.range.row1);
        out.writeShort((short) this.range.row2);
        out.writeShort((short) this.range.col1);
        out.writeShort((short) this.range.col2);
        out.writeBytes(STD_LINK);
        out.writeInt(2);
        out.writeInt(flags);
        if (this.description != null) {
            writeText(out, this.description);
        }
        if (this.linkType == 2) {
            int up = 0;
            while (target.startsWith("..\\")) {
                target = target.substring(3);
                up++;
            }
            out.writeBytes(FILE_MONIKER);
            out.writeShort((short) up);
            out.writeInt(target.length() + 1);
            for (int i = 0; i < target.length(); i++) {
                out.writeByte((byte) target.charAt(i));
            }
            out.writeByte((byte) 0);
            out.writeShort((short) -1);
            out.writeShort((short) 0xDEAD);
            out.writePadding(20);
            out.writeInt(6 + target.length() * 2);
            out.writeInt(target.length() * 2);
            out.writeShort((short) 3);
            out.writeCharsAsShorts(target);
        } else if (this.linkType != 4) {
            out.writeBytes(URL_MONIKER);
            out.writeInt(target.length() * 2 + 2);
            out.writeCharsAsShorts(target + "\0");
        }
        if (mark != null) {
            writeText(out, mark);
        }
        out.flushRecord();
        // The compact stream has no room for the tip: its id shares a low byte with DIMENSIONS.
        if (this.screenTip != null && !out.streaming) {
            ToolTipRecord tip = new ToolTipRecord();
            // written in the order row1, col1, row2, col2: the record wants both rows first
            tip.setFields((short) this.range.row1, (short) this.range.col1, (short) this.range.row2, (short) this.range.col2);
            tip.setToolTipText(this.screenTip);
            tip.write(out);
        }
    }

    // A character count that includes the closing NUL, then the UTF-16 characters.
    private static void writeText(DataWriter out, String text) throws java.io.IOException {
        out.writeInt(text.length() + 1);
        out.writeCharsAsShorts(text + "\0");
    }

    private static final byte[] STD_LINK = {(byte) 0xD0, (byte) 0xC9, (byte) 0xEA, 0x79, (byte) 0xF9, (byte) 0xBA, (byte) 0xCE, 0x11,
            (byte) 0x8C, (byte) 0x82, 0, (byte) 0xAA, 0, 0x4B, (byte) 0xA9, 0x0B};
    private static final byte[] URL_MONIKER = {(byte) 0xE0, (byte) 0xC9, (byte) 0xEA, 0x79, (byte) 0xF9, (byte) 0xBA, (byte) 0xCE, 0x11,
            (byte) 0x8C, (byte) 0x82, 0, (byte) 0xAA, 0, 0x4B, (byte) 0xA9, 0x0B};
    private static final byte[] FILE_MONIKER = {3, 3, 0, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46};
}
