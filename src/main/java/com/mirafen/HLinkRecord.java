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
     * The top-left row and column written one after the other, as the sheet's link table keys.
     */
    public final String getKey() {
        return String.valueOf(this.range.row1) + String.valueOf(this.range.col1);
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
}
