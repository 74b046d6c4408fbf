/*
 * Parses the nested records of one drawing record from a BiffSheetReader and keeps the shape's
 * properties as fields. These cover fill, line, Connector formats, flip flags, vertices, pattern
 * and text names, and an image entry. It then translates them into the app's ColorStyle, LineStyle
 * and Connector objects. parseDrawing must run first: it resets every field to its default, walks
 * the record headers within the reader's dataLength and fills the fields from property tables.
 * writeFill, writeLine, getLineFormat, getFillFormat, getDirection, getVertices and getBlip only
 * read those fields. Colors pass through resolveColor, which turns packed color values into
 * indexes of the reader's palette.
 */
package com.mirafen;

import java.io.IOException;
import java.util.Vector;

import app.draw.ColorStyle;
import app.draw.Connector;
import app.draw.LineStyle;
import app.draw.Palette;
import app.draw.Point2;
import app.model.CellBase;

public class DrawingParser extends CellBase {

    BiffSheetReader reader;
    /**
     * When false, dump prints nothing.
     */
    static boolean debugEnabled;

    /**
     * Order matters: writeFill turns the position n of a matched name into fill style 2 + n. With
     * these 48 names, "50%" gives 2, "Trellis" gives 10 and "Sphere" gives 49.
     */
    static final String patternNames[] = {
        "50%", "70%", "25%", "Dark horizontal", "Dark Vertical", "Wide downward diagonal", "Wide upward diagonal", "Small checker board",
        "Trellis", "Light horizontal", "Light vertical", "Light downward diagonal", "Light upward diagonal", "Small grid",
        "30%", "20%", "10%", "5%", "40%", "60%", "75%", "80%", "90%", "Large checker board",
        "Large grid", "Dotted grid", "Horizontal brick", "Diagonal brick", "Narrow vertical", "Narrow horizontal",
        "Dashed vertical", "Dashed horizontal", "Dark downward diagonal", "Dark upward diagonal", "Dashed downward diagonal",
        "Dashed upward diagonal", "Solid diamond", "Outlined diamond", "Dotted diamond", "Large confetti", "Small confetti",
        "Zig zag", "Divot", "Wave", "Shingle", "Weave", "Plaid", "Sphere"
    };

    /**
     * Fill kind from property 384. writeFill acts on 0, 5, 6 and 7, and on -1, which property 447
     * sets when it switches the fill off.
     */
    int fillType;
    /**
     * Packed color from property 385; the default 0xFFFFFF has a zero top byte, so resolveColor
     * reads it as a direct color.
     */
    int foreColor;
    /**
     * Packed color from property 387, with the same default as foreColor.
     */
    int backColor;
    /**
     * Code from property 462. It is set to -1 when property 511 switches the line off or property
     * 260 names an image, and writeLine turns -1 into style 255.
     */
    int lineStyleCode;
    int lineColor;
    /**
     * Width from property 459. writeLine divides it by 635, so the default 9525 gives weight 15.
     */
    int lineWidth;
    String patternName;
    /**
     * Value of property 396. writeFill reads 0 and 100 for fill type 6, and -50, 0, 50 and 100 for
     * fill type 7.
     */
    int gradientAngle;
    /**
     * Value of property 395. For fill type 7 it picks one style out of four by comparing against
     * four exact values.
     */
    int gradientColor;
    /**
     * Tell whether properties 448 and 385 were present, so resolveColor's picks 241 and 247 can
     * fall back to the other color.
     */
    boolean hasLineColor;
    boolean hasForeColor;
    /**
     * Properties 397 to 400. For fill type 5, writeFill compares all four against exactly 0 and
     * 65536 to choose among styles 59 to 62.
     */
    int matrixA;
    int matrixB;
    int matrixC;
    int matrixD;
    /**
     * Int kept from record 61450; getDirection reads only bits 0x40 and 0x80.
     */
    int flags;
    /**
     * altType, endAngleIndex and insetLeft come from properties 464, 466 and 467 and feed
     * getFillFormat. insetTop, insetRight and insetBottom come from 465, 468 and 469 and feed
     * getLineFormat.
     */
    int altType;
    int endAngleIndex;
    int insetLeft;
    int insetTop;
    int insetRight;
    int insetBottom;
    String textName;
    /**
     * Raw points from property 325 as readPoints returns them; getVertices rescales them on each
     * call.
     */
    Point2[] vertices;
    /**
     * Properties 320 to 323. getVertices uses width coordWidth - cropLeft and height coordHeight -
     * cropTop, which are 21600 when none of these properties appear.
     */
    int cropLeft;
    int cropTop;
    int coordWidth;
    int coordHeight;
    MsofbtBSE blipRecord;

    DrawingParser(BiffSheetReader bsr) {
        this.reader = bsr;
    }

    /**
     * Builds the Connector with insetTop as type, insetRight as end index and insetBottom as start
     * index, and fromStart false. It returns null when insetTop is 0.
     */
    public final Connector getLineFormat() {
        return buildFormat(false, this.insetTop, this.insetRight, this.insetBottom);
    }

    /**
     * Builds the Connector with altType as type, endAngleIndex as end index and insetLeft as start
     * index, and fromStart true.
     */
    public final Connector getFillFormat() {
        return buildFormat(true, this.altType, this.endAngleIndex, this.insetLeft);
    }

    /**
     * Maps type codes 1 to 5 to Connector types 2, 3, 4, 5 and 1. Another non-zero type gets a
     * Connector without setType. Angle indexes 0 to 2 pass through unchanged; any other index is
     * not set.
     */
    private final Connector buildFormat(boolean fromStart, int type, int endAngleIndex, int startAngleIndex) {
        if (type == 0) {
            return null;
        }
        Connector cf = new Connector();
        cf.setFromStart(fromStart);
        switch (type) {
            case 0:
                cf.setType((short) 0);
                break;
            case 1:
                cf.setType((short) 2);
                break;
            case 2:
                cf.setType((short) 3);
                break;
            case 3:
                cf.setType((short) 4);
                break;
            case 4:
                cf.setType((short) 5);
                break;
            case 5:
                cf.setType((short) 1);
                break;
        }
        switch (endAngleIndex) {
            case 0:
                cf.setEndAngleIndex((short) 0);
                break;
            case 1:
                cf.setEndAngleIndex((short) 1);
                break;
            case 2:
                cf.setEndAngleIndex((short) 2);
                break;
        }
        switch (startAngleIndex) {
            case 0:
                cf.setStartAngleIndex((short) 0);
                break;
            case 1:
                cf.setStartAngleIndex((short) 1);
                break;
            case 2:
                cf.setStartAngleIndex((short) 2);
                break;
        }
        return cf;
    }

    /**
     * Chooses between two mappings. When fromStart is true, the test is whether bf is already
     * solid; otherwise it is whether no pattern name was parsed. If the test passes, fillType
     * drives the result; if not, the pattern name does. With fromStart true, a non-solid bf
     * therefore takes the pattern path even when patternName is null.
     */
    public final void writeFill(ColorStyle bf, boolean fromStart) {
        if (fromStart ? bf.isSolid() : (this.patternName == null)) {
            // Fill types other than -1, 0, 5, 6 and 7 reach the final return and leave bf
            // untouched. The same holds for cases that break without setting anything.
            switch (this.fillType) {
                // -1 is the switched-off fill from property 447. It gets style 0, but both colors
                // are still resolved, with fill default 1 and pattern default 0.
                case -1:
                    bf.setStyle(0);
                    bf.setFillColor(resolveColor(this.foreColor, 1));
                    bf.setPatternColor(resolveColor(this.backColor, 0));
                    return;
                case 0:
                    bf.setStyle(1);
                    bf.setFillColor(resolveColor(this.foreColor, 1));
                    bf.setPatternColor(resolveColor(this.backColor, 0));
                    return;
                // Only four exact matrix combinations set anything; any other mix breaks out and
                // leaves bf unchanged.
                case 5:
                    if (this.matrixA == 0 && this.matrixB == 0 && this.matrixC == 0 && this.matrixD == 0) {
                        bf.setFillColor(resolveColor(this.foreColor, 1));
                        bf.setPatternColor(resolveColor(this.backColor, 0));
                        bf.setStyle(59);
                        return;
                    }
                    if (this.matrixA == 65536 && this.matrixB == 0 && this.matrixC == 65536 && this.matrixD == 0) {
                        bf.setFillColor(resolveColor(this.foreColor, 1));
                        bf.setPatternColor(resolveColor(this.backColor, 0));
                        bf.setStyle(61);
                        return;
                    }
                    if (this.matrixA == 0 && this.matrixB == 65536 && this.matrixC == 0 && this.matrixD == 65536) {
                        bf.setFillColor(resolveColor(this.foreColor, 1));
                        bf.setPatternColor(resolveColor(this.backColor, 0));
                        bf.setStyle(62);
                        return;
                    }
                    // Only this all-65536 combination puts backColor in the fill slot and
                    // foreColor in the pattern slot, the reverse of the other three.
                    if (this.matrixA == 65536 && this.matrixB == 65536 && this.matrixC == 65536 && this.matrixD == 65536) {
                        bf.setFillColor(resolveColor(this.backColor, 1));
                        bf.setPatternColor(resolveColor(this.foreColor, 0));
                        bf.setStyle(60);
                        return;
                    }
                    break;
                case 6:
                    // Style 63 is set before the angle is checked. An angle other than 0 or 100
                    // keeps style 63 but leaves both colors as they were.
                    bf.setStyle(63);
                    switch (this.gradientAngle) {
                        case 0:
                            bf.setFillColor(resolveColor(this.foreColor, 1));
                            bf.setPatternColor(resolveColor(this.backColor, 0));
                            return;
                        case 100:
                            bf.setFillColor(resolveColor(this.backColor, 1));
                            bf.setPatternColor(resolveColor(this.foreColor, 0));
                            return;
                    }
                    break;
                // The angle decides which color fills: -50 and 0 put backColor in the fill slot,
                // while 50 and 100 put foreColor there. -50 and 50 choose styles 55 to 58, and 0
                // and 100 choose 51 to 54. A gradientColor outside the four listed values leaves
                // the style unchanged, but the colors are still written.
                case 7:
                    switch (this.gradientAngle) {
                        case -50:
                            switch (this.gradientColor) {
                                case 0:
                                    bf.setStyle(55);
                                    break;
                                case -8847360:
                                    bf.setStyle(57);
                                    break;
                                case -5898240:
                                    bf.setStyle(56);
                                    break;
                                case -2949120:
                                    bf.setStyle(58);
                                    break;
                            }
                            bf.setFillColor(resolveColor(this.backColor, 1));
                            bf.setPatternColor(resolveColor(this.foreColor, 0));
                            return;
                        case 0:
                            switch (this.gradientColor) {
                                case 0:
                                    bf.setStyle(51);
                                    break;
                                case -8847360:
                                    bf.setStyle(53);
                                    break;
                                case -5898240:
                                    bf.setStyle(52);
                                    break;
                                case -2949120:
                                    bf.setStyle(54);
                                    break;
                            }
                            bf.setFillColor(resolveColor(this.backColor, 1));
                            bf.setPatternColor(resolveColor(this.foreColor, 0));
                            return;
                        case 50:
                            switch (this.gradientColor) {
                                case 0:
                                    bf.setStyle(55);
                                    break;
                                case -8847360:
                                    bf.setStyle(57);
                                    break;
                                case -5898240:
                                    bf.setStyle(56);
                                    break;
                                case -2949120:
                                    bf.setStyle(58);
                                    break;
                            }
                            bf.setFillColor(resolveColor(this.foreColor, 1));
                            bf.setPatternColor(resolveColor(this.backColor, 0));
                            return;
                        case 100:
                            switch (this.gradientColor) {
                                case 0:
                                    bf.setStyle(51);
                                    break;
                                case -8847360:
                                    bf.setStyle(53);
                                    break;
                                case -5898240:
                                    bf.setStyle(52);
                                    break;
                                case -2949120:
                                    bf.setStyle(54);
                                    break;
                            }
                            bf.setFillColor(resolveColor(this.foreColor, 1));
                            bf.setPatternColor(resolveColor(this.backColor, 0));
                            return;
                    }
                    break;
            }
            return;
        }
        // Pattern path: a linear, case-insensitive search. For example, "trellis" stops at n = 8
        // and gives style 10. A null name stops at n = 0 and also gives style 2. An unmatched name
        // runs to n = 48 and falls back to style 2.
        int n = 0;
        while ((patternName != null) && (n < patternNames.length) && !patternName.equalsIgnoreCase(patternNames[n])) {
            ++n;
        }
        bf.setStyle(2 + ((n >= patternNames.length) ? 0 : n));
        // Here backColor is the fill and foreColor the pattern, the reverse of fill types -1 and
        // 0.
        bf.setFillColor(resolveColor(this.backColor, 1));
        bf.setPatternColor(resolveColor(this.foreColor, 0));
    }

    /**
     * The top byte of value selects how the low 24 bits are read, and the result is always a
     * palette index. defaultState is returned only when a 0x8 index falls outside 8..63, or passed
     * down through the 0x10 lookups. Callers pass 1 for fill colors and 0 for pattern and line
     * colors.
     */
    private final int resolveColor(int value, int defaultState) {
        int state = value >>> 24;
        Palette palette = this.reader.paletteSource.getPalette();
        // A zero top byte means a direct color stored with red in the low byte. For example,
        // 0x000000FF is red 255 and is repacked as 0xFF0000 before the nearest palette index is
        // looked up.
        if (state == 0) {
            int red = value & 0xff;
            int green = value >> 8 & 0xff;
            int blue = value >> 16 & 0xff;
            return palette.nearestIndex(red << 16 | green << 8 | blue, 8);
        }
        // Bits 0x1 and 0x2 are tested before 0x4, 0x8 and 0x10, so any state with either of them
        // set yields 0 regardless of the other bits.
        if ((state & 0x1) != 0) {
            return 0;
        }
        if ((state & 0x2) != 0) {
            return 0;
        }
        if ((state & 0x4) != 0) {
            int red = value & 0xff;
            int green = value >> 8 & 0xff;
            int blue = value >> 16 & 0xff;
            return palette.nearestIndex(red << 16 | green << 8 | blue, 8);
        }
        // The low 24 bits are used directly as a palette index when they fall in 8..63. For
        // example, 0x08000010 gives 16, while 0x08000005 gives defaultState.
        if ((state & 0x8) != 0) {
            int index = 0xffffff & value;
            if (index >= 8 && index <= 63) {
                return index;
            }
            return defaultState;
        }
        // The low byte names another of this shape's colors. 240 is fore, 242 is line and 245 is
        // back; 241 is line if one was seen, else fore; 247 is fore if one was seen, else line.
        // That color is resolved recursively to an index and turned back into RGB with
        // palette.getColor. Any other pick leaves idx at 0, which is black.
        if ((state & 0x10) != 0) {
            int pick = value & 0xff;
            int idx = 0;
            switch (pick) {
                case 242:
                    idx = palette.getColor(resolveColor(this.lineColor, defaultState));
                    break;
                case 241:
                    idx = palette.getColor(resolveColor(this.hasLineColor ? this.lineColor : this.foreColor, defaultState));
                    break;
                case 240:
                    idx = palette.getColor(resolveColor(this.foreColor, defaultState));
                    break;
                case 245:
                    idx = palette.getColor(resolveColor(this.backColor, defaultState));
                    break;
                case 247:
                    idx = palette.getColor(resolveColor(this.hasForeColor ? this.foreColor : this.lineColor, defaultState));
                    break;
            }
            int red = idx >> 16 & 0xff;
            int green = idx >> 8 & 0xff;
            int blue = idx & 0xff;
            int arg = value >> 16 & 0xff;
            // The bits at 8 to 11 choose an adjustment, scaled by arg from bits 16 to 23. With 1,
            // each channel is scaled down: red 200 with arg 128 gives 200 * 128 / 255 = 100. With
            // 2, that share is added instead, so red 200 becomes 300. Any other value leaves the
            // channels unchanged.
            int fn = value >> 8 & 0xf;
            switch (fn) {
                case 1:
                    red = red * arg / 255;
                    green = green * arg / 255;
                    blue = blue * arg / 255;
                    break;
                case 2:
                    red += red * arg / 255;
                    green += green * arg / 255;
                    blue += blue * arg / 255;
                    break;
            }
            // Clamping keeps the increased channels of adjustment 2 within 0..255 before they are
            // repacked, so 300 becomes 255.
            if (red < 0) {
                red = 0;
            } else if (red > 255) {
                red = 255;
            }
            if (green < 0) {
                green = 0;
            } else if (green > 255) {
                green = 255;
            }
            if (blue < 0) {
                blue = 0;
            } else if (blue > 255) {
                blue = 255;
            }
            idx = red << 16 | green << 8 | blue;
            return palette.nearestIndex(idx, 8);
        }
        // A non-zero top byte with none of the tested bits set, for example 0x20, gives index 0.
        return 0;
    }

    /**
     * Codes 1 and 6 share style 4, and codes 3 and 8 share style 5; an unknown code gives style 1.
     * The color is resolved with default 0. The weight is lineWidth / 635 in integer division, so
     * 12700 gives 20 and any width under 635 gives 0.
     */
    public final void writeLine(LineStyle ls) {
        switch (this.lineStyleCode) {
            case -1:
                ls.setStyle(255);
                break;
            case 0:
                ls.setStyle(1);
                break;
            case 1:
            case 6:
                ls.setStyle(4);
                break;
            case 2:
                ls.setStyle(2);
                break;
            case 3:
            case 8:
                ls.setStyle(5);
                break;
            case 4:
                ls.setStyle(9);
                break;
            case 5:
                ls.setStyle(3);
                break;
            case 7:
                ls.setStyle(6);
                break;
            case 9:
                ls.setStyle(7);
                break;
            case 10:
                ls.setStyle(8);
                break;
            default:
                ls.setStyle(1);
                break;
        }
        ls.setColor(resolveColor(this.lineColor, 0));
        ls.setWeight(this.lineWidth / 635);
    }

    public final short getDirection() {
        // Combines flag bits 0x40 and 0x80 into 0 to 3: neither set gives 0, 0x80 alone gives 3,
        // 0x40 alone gives 1, and both give 2.
        if ((this.flags & 0x40) == 0) {
            return (short) ((this.flags & 0x80) != 0 ? 3 : 0);
        }
        return (short) ((this.flags & 0x80) != 0 ? 2 : 1);
    }

    /**
     * Formats a byte as two lowercase hex digits. The mask keeps a negative byte to one byte's
     * worth, so -1 gives "ff" and 5 is padded to "05".
     */
    private static final String toHex(byte value) {
        String str = Integer.toHexString(value & 0xff);
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Has no body, so the logRecord calls in parseDrawing produce no output.
     */
    public final void logRecord(String prefix, int size) {
    }

    /**
     * Prints the first dataLength bytes of the reader's buffer, eight per indented line. It does
     * nothing unless debugEnabled is set.
     */
    public final static void dump(BiffSheetReader bsr, String title) {
        if (debugEnabled) {
            System.out.println(title + " Length:" + bsr.dataLength);
            System.out.print("   ");
            for (int j = 0; j < bsr.dataLength; ++j) {
                System.out.print(toHex(bsr.buffer[j]));
                if ((j + 1) % 8 == 0) {
                    System.out.println("");
                    System.out.print("   ");
                } else {
                    System.out.print(" ");
                }
            }
            System.out.println("");
        }
    }

    public final void dumpSection(String name) {
        dump(this.reader, name);
    }

    private int readByte() throws IOException {
        return this.reader.readUnsignedByte();
    }

    private char readChar() throws IOException {
        return this.reader.readChar();
    }

    public final void parse() throws IOException {
        parseDrawing();
    }

    /**
     * Reads an 8-byte header. A 32-bit word is split from low to high into a 4-bit version, a
     * 12-bit instance and a 16-bit type, and a 32-bit size follows. For example, 0xF00B0033 gives
     * version 3, instance 3 and type 61451.
     */
    private final void readHeader(RecordHeader header) throws IOException {
        if (header == null) {
            header = new RecordHeader(this);
        }
        int typeVersionInstance = this.readInt();
        header.version = typeVersionInstance & 0xf;
        typeVersionInstance >>>= 4;
        header.instance = typeVersionInstance & 0xfff;
        typeVersionInstance >>>= 12;
        header.type = typeVersionInstance & 0xffff;
        header.size = this.readInt();
    }

    private final int readInt() throws IOException {
        return this.reader.readInt();
    }

    public final void parseDrawing() throws IOException {
        // Every field is reset first so that values from a previously parsed shape do not carry
        // over into this one.
        this.fillType = 0;
        this.foreColor = 0xFFFFFF;
        this.backColor = 0xFFFFFF;
        this.lineStyleCode = 0;
        this.lineColor = 0;
        this.lineWidth = 9525;
        this.patternName = null;
        this.gradientColor = 0;
        this.gradientAngle = 0;
        this.gradientColor = 0;
        this.hasLineColor = false;
        this.hasForeColor = false;
        this.matrixA = 0;
        this.matrixB = 0;
        this.matrixC = 0;
        this.matrixD = 0;
        this.flags = 0;
        this.textName = null;
        this.vertices = null;
        this.cropLeft = 0;
        this.cropTop = 0;
        this.coordWidth = 21600;
        this.coordHeight = 21600;
        this.altType = 0;
        this.endAngleIndex = 0;
        this.insetLeft = 0;
        this.insetTop = 0;
        this.insetRight = 0;
        this.insetBottom = 0;
        this.blipRecord = null;
        // A single header object is reused for every record, and readHeader overwrites all four of
        // its fields each time.
        RecordHeader header = new RecordHeader(this);
        int remaining = this.reader.dataLength;
        Vector<PropertyRecord> cells = null;
        this.dumpSection("MsoDrawing");
        outer:
        while (remaining > 0) {
            this.readHeader(header);
            remaining -= 8;
            switch (header.type) {
                // These types consume only their 8-byte header, so the next pass reads the first
                // record nested inside them.
                case 61440:
                    continue outer;
                case 61443:
                    continue outer;
                case 61442:
                    continue outer;
                case 61444:
                    continue outer;
                case 61445:
                    continue outer;
                // Skips 2 bytes, then stores eight 16-bit values in the reader's fields: 18 bytes
                // in all are read.
                case 61456:
                    this.logRecord("   ", header.size);
                    this.skipBytes(2);
                    this.reader.sheetIndex = this.readIntValue();
                    this.reader.fileFlags = this.readShort();
                    this.reader.blockCount = this.readIntValue();
                    this.reader.shortCount = this.readShort();
                    this.reader.byteCount = this.readIntValue();
                    this.reader.sheetCount = this.readShort();
                    this.reader.formulaOffset = this.readIntValue();
                    this.reader.sheetType = this.readShort();
                    remaining -= header.size;
                    continue outer;
                case 61441:
                    continue outer;
                // Skips 4 bytes and keeps the next int as the flags that getDirection reads.
                case 61450:
                    this.logRecord("   ", header.size);
                    this.skipBytes(4);
                    this.flags = this.readInt();
                    remaining -= header.size;
                    continue outer;
                // Property table. Each entry takes 6 bytes: a 16-bit word and a 32-bit ix. In the
                // word, the low 14 bits are the id and bit 0x8000 marks complex data. For complex
                // data, ix is the byte length of a block that follows after all the entries.
                case 61451:
                    boolean relative;
                    this.logRecord("   ", header.size);
                    int remainData = header.size;
                    while (remainData > 0) {
                        int value;
                        int packed = this.readIntValue();
                        int ix = this.readInt();
                        remainData -= 6;
                        int id = packed & 0x3fff;
                        relative = (packed & 0x4000) != 0;
                        boolean extra = (packed & 0x8000) != 0;
                        switch (id) {
                            case 384:
                                this.fillType = ix;
                                break;
                            case 387:
                                this.backColor = ix;
                                break;
                            case 385:
                                this.hasForeColor = true;
                                this.foreColor = ix;
                                break;
                            // Property 325 is counted as 12 bytes of the table instead of 6.
                            case 325:
                                remainData -= 6;
                                break;
                            case 448:
                                this.hasLineColor = true;
                                this.lineColor = ix;
                                break;
                            // Bit 0x8 of the third byte together with a clear bit 0x8 in the low
                            // byte switches the line off. For example, ix 0x00080000 sets
                            // lineStyleCode to -1.
                            case 511:
                                value = ix >>> 16 & 0xff;
                                if ((value & 0x8) != 0 && (ix & 0x8) == 0) {
                                    this.lineStyleCode = -1;
                                }
                                break;
                            // Same test with bit 0x10, switching the fill off: ix 0x00100000 sets
                            // fillType to -1.
                            case 447:
                                value = ix >>> 16 & 0xff;
                                if ((value & 0x10) != 0 && (ix & 0x10) == 0) {
                                    this.fillType = -1;
                                }
                                break;
                            case 462:
                                this.lineStyleCode = ix;
                                break;
                            case 459:
                                this.lineWidth = ix;
                                break;
                            case 464:
                                this.altType = ix;
                                break;
                            case 465:
                                this.insetTop = ix;
                                break;
                            case 467:
                                this.insetLeft = ix;
                                break;
                            case 468:
                                this.insetRight = ix;
                                break;
                            case 469:
                                this.insetBottom = ix;
                                break;
                            case 466:
                                this.endAngleIndex = ix;
                                break;
                            case 395:
                                this.gradientColor = ix;
                                break;
                            case 396:
                                this.gradientAngle = ix;
                                break;
                            case 397:
                                this.matrixA = ix;
                                break;
                            case 398:
                                this.matrixB = ix;
                                break;
                            case 399:
                                this.matrixC = ix;
                                break;
                            case 400:
                                this.matrixD = ix;
                                break;
                            case 320:
                                this.cropLeft = ix;
                                break;
                            case 321:
                                this.cropTop = ix;
                                break;
                            case 322:
                                this.coordWidth = ix;
                                break;
                            case 323:
                                this.coordHeight = ix;
                                break;
                            // ix is a 1-based index into the reader's blip store. For example, 1
                            // gives items[0], while 0 or a value above count leaves blipRecord
                            // null. Every occurrence also switches the line off.
                            case 260:
                                BlipStoreIndex index = this.reader.blipStore;
                                value = ix - 1;
                                this.blipRecord = (MsofbtBSE) (value >= 0 && value < index.count ? index.items[value] : null);
                                this.lineStyleCode = -1;
                                break;
                        }
                        // Complex entries are queued in table order. Their data length is
                        // subtracted so that remainData reaches zero at the end of the fixed
                        // entries rather than after the data.
                        if (extra) {
                            if (cells == null) {
                                cells = new Vector<PropertyRecord>();
                            }
                            PropertyRecord propRec = new PropertyRecord(this, id, ix);
                            cells.addElement(propRec);
                            remainData -= ix;
                        }
                    }
                    // Complex data follows the table in the same order as its entries, so it is
                    // consumed here in queue order. Each block must be read or skipped in full to
                    // keep the stream on the next record.
                    if (cells != null && cells.size() > 0) {
                        for (int j = 0; j < cells.size(); ++j) {
                            PropertyRecord propRec = cells.elementAt(j);
                            switch (propRec.opcode) {
                                // When readPoints returns null for a non-positive count,
                                // propRec.value bytes are skipped as well.
                                case 325:
                                    this.vertices = this.readPoints();
                                    if (this.vertices != null) break;
                                    this.skipBytes(propRec.value);
                                    break;
                                // Properties 391 and 896 hold text of propRec.value bytes read as
                                // 16-bit characters.
                                case 391:
                                    this.patternName = this.readString(propRec.value);
                                    break;
                                case 896:
                                    this.textName = this.readString(propRec.value);
                                    break;
                                default:
                                    this.logRecord("      ", propRec.value);
                                    this.skipBytes(propRec.value);
                                    break;
                            }
                        }
                    }
                    remaining -= header.size;
                    continue outer;
                // Any other record is skipped whole by its declared size.
                default:
                    this.logRecord("   ", header.size);
                    remaining -= header.size;
                    this.skipBytes(header.size);
                    continue outer;
            }
        }
    }

    /**
     * Scales each raw point into a 0..16384 range of the shape box, rounded. With the default
     * width of 21600, x 10800 gives 8192. The result is a new array; the stored vertices are not
     * changed.
     */
    public final Point2[] getVertices() {
        if (this.vertices == null) {
            return null;
        }
        if (this.vertices.length < 1) {
            return null;
        }
        int width = this.coordWidth - this.cropLeft;
        int height = this.coordHeight - this.cropTop;
        Point2[] result = new Point2[this.vertices.length];
        for (int n = 0; n < this.vertices.length; ++n) {
            result[n] = new Point2(this.scaleValue(this.vertices[n].x * 16384L, width), this.scaleValue(this.vertices[n].y * 16384L, height));
        }
        return result;
    }

    /**
     * Reads a 6-byte header: point count, an ignored 16-bit value, and a size from which half
     * gives the width of each coordinate. Half-size 1 reads unsigned bytes. Half-size 4 reads
     * 32-bit values divided by 65535 and rounded, so 131070 becomes 2. Half-size 2, and any other
     * value, reads 16-bit values.
     */
    private final Point2[] readPoints() throws IOException {
        short dataLen = this.readShort();
        this.readShort();
        short coordinateSize = this.readShort();
        if (dataLen <= 0) {
            return null;
        }
        Point2[] verts = new Point2[dataLen];
        int sizeX = coordinateSize / 2;
        for (int p = 0; p < dataLen; ++p) {
            int y;
            int x;
            switch (sizeX) {
                case 1:
                    x = this.readByte();
                    y = this.readByte();
                    break;
                case 4:
                    x = this.readInt();
                    x = (int) ((float) x / 65535.0f + 0.5);
                    y = this.readInt();
                    y = (int) ((float) y / 65535.0f + 0.5);
                    break;
                case 2:
                    x = this.readShort();
                    y = this.readShort();
                    break;
                default:
                    x = this.readShort();
                    y = this.readShort();
                    break;
            }
            verts[p] = new Point2(x, y);
        }
        return verts;
    }

    private short readShort() throws IOException {
        return this.reader.readShort();
    }

    /**
     * Reads one 16-bit character per 2 bytes, rounding an odd size up, so size 5 reads three
     * characters. It reuses the reader's char buffer, which is why the buffer is reset first. trim
     * then drops characters up to and including space at both ends.
     */
    private String readString(int size) throws IOException {
        this.reader.chars.reset();
        while (size > 0) {
            this.reader.chars.append(this.readChar());
            size -= 2;
        }
        String result = this.reader.chars.toString();
        return result.trim();
    }

    private int readIntValue() throws IOException {
        return this.reader.readU16();
    }

    /**
     * Rounds half up by working in tenths: value 25 with divisor 10 gives (250 / 10 + 5) / 10 = 3.
     */
    private int scaleValue(long value, int divisor) {
        return (int) ((10L * value / divisor + 5) / 10);
    }

    private void skipBytes(int amount) throws IOException {
        this.reader.skip(amount);
    }

    public final MsofbtBSE getBlip() {
        return this.blipRecord;
    }

}
