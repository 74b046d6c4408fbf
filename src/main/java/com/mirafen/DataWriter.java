/*
 * Serializes a workbook model into a record-oriented binary spreadsheet stream. writeGlobals is
 * the entry point: it writes the global records, then one block per sheet through writeSheet, each
 * opened by a BOF record and closed by record 10, and finally patches each sheet's stream position
 * back into its 0x0085 record. Every record is started by writeHeader in the inherited buffer,
 * filled by the write helpers through writeBuffered, and emitted by flushRecord. writeBuffered
 * splits long data into 0x003C continuation records, and flushRecord fills in the length and then
 * shortens, deflates or encrypts the record. The skipping flag is raised whenever data is clipped
 * or dropped to fit format limits, and formula bytes always travel through the encryptRange and
 * flushEncryptBuffer pair.
 */
package com.mirafen;

import app.draw.Border;
import app.draw.Palette;
import app.draw.FontStyle;
import app.stream.OutputStreamBase;
import com.mirafen.UnicodeEncoder;
import com.mirafen.se.MD5Decryptor;
import app.model.DoubleCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.zip.Deflater;
import app.model.TextBuffer;
import app.model.NumberFormat2;
import sheet.format.FormatTable;

/**
 * Reuses RecordReader's record buffer, read position, scratch array and mode flags (wide, biff8,
 * streaming, headerOnly). Only one record is open at a time, so each writeHeader must be matched
 * by a flushRecord before the next record starts.
 */
public class DataWriter extends RecordReader {

    /**
     * Non-null only for compressed output and created in writeGlobals. Once set, flushRecord
     * routes every record through it instead of encrypting, and writeGlobals finishes and ends it
     * after the last sheet.
     */
    Deflater deflater;
    /**
     * Output window of 512 bytes for the deflater. flushRecord and the final drain loop both reuse
     * it, writing each filled portion to the sink before the next deflate call.
     */
    byte[] compressBuffer;

    /** Maximum string length written (255 for non-wide formats, 32767 otherwise). */
    int maxRecordCount;

    /** Counter advanced for each object written successfully. */
    int writeCount;

    /**
     * Buffer holding serialized data from getSerializer().render().
     * Read by flushEncryptBuffer().
     */
    byte[] encryptBuffer;

    /** Number of bytes of encryptBuffer written by flushEncryptBuffer(). */
    public int encryptedLength;

    /** Size reported by the last render() call. */
    int encryptionOffset;

    /**
     * Optional operations object for getSerializer; when null, the sheet's own getOps() result is
     * used instead.
     */
    SheetOperations sheetOps;
    /**
     * Cached result of getSerializer. Once set it is returned unchanged, so the format code chosen
     * at the first call holds for the rest of this writer's life.
     */
    RecordSource recordSource;
    /**
     * Running count of bytes handed on by flushRecord, measured before compression. Encrypt
     * receives it as the stream offset of the bytes being encrypted. Example: a record with an
     * unshortened 4-byte header and 6 payload bytes advances it by 10.
     */
    private int recordOffset;

    /**
     * Encryption mode for the current record being written.
     * 0 = no encryption, 1 = from payload byte 4, 2 = from payload byte 8.
     */
    private int encryptMode = 0;

    /** Name put in the 0x005C record, the one who saved the file; none when null. */
    private String hostName;

    /**
     * The string cap starts at 32767, and writeGlobals lowers it to 255 for non-wide output.
     * Unless fastStream is set, the sink must be an OutputStreamBase, because position reads and
     * the final seek-and-patch of sheet offsets depend on it; any other stream is rejected with
     * IOException.
     */
    DataWriter(Workbook workbook, OutputStream out, boolean fastStream, boolean biff8, boolean isPOI) throws IOException {
        super(workbook, fastStream, biff8, isPOI);
        this.maxRecordCount = Short.MAX_VALUE;

        this.outputSink = out;

        if (!fastStream) {
            if (this.outputSink instanceof OutputStreamBase) {
                this.sinkRef = (OutputStreamBase)this.outputSink;
            } else {
                throw new IOException("Unable to write file format to this stream");
            }
        }
    }

    /**
     * Caps a value at 255 for single-byte fields and raises skipping whenever it clips. Example:
     * 300 returns 255 with skipping set, while 200 is returned unchanged.
     */
    private final int clampByte(int val) {
        if (val > 255) {
            this.skipping = true;
            val = 255;
        }
        return val;
    }

    /**
     * Caps a value at 16383, but only in wide mode, raising skipping when it clips. In non-wide
     * mode the value is returned untouched whatever its size.
     */
    private final int clampRowLimit(int row) {
        if (this.wide && row > 16383) {
            this.skipping = true;
            row = 16383;
        }
        return row;
    }

    /**
     * Lazily obtains the RecordSource that serializes formulas and styles. biffVersion is mapped
     * to the format code passed to getStyle: 4 or 5 give 1, 11 or 12 give 2, and any other value
     * gives 3.
     */
    final RecordSource getSerializer() {
        if (this.recordSource != null) {
            return this.recordSource;
        }

        SheetOperations ops;
        if (this.sheetOps == null) {
            ops = this.sheet.getOps();
        } else {
            ops = this.sheetOps;
        }

        short fmt;
        if (this.biffVersion == 5 || this.biffVersion == 4) {
            fmt = 1;
        } else if (this.biffVersion == 12 || this.biffVersion == 11) {
            fmt = 2;
        } else {
            fmt = 3;
        }

        this.recordSource = ops.getStyle(this.sheet, fmt);
        return this.recordSource;
    }

    /**
     * Current byte offset of the seekable sink, used to remember where sheet-list and sheet BOF
     * records start. Returns 0 when no OutputStreamBase was kept, which happens in fastStream
     * mode.
     */
    private final int getStreamPosition() {
        if (this.sinkRef != null) {
            return (int)this.sinkRef.getPosition();
        } else {
            return 0;
        }
    }

    /**
     * Renders a formula and stages its bytes in two parts. The returned size is what callers write
     * into the record first, while encryptBuffer and encryptedLength hold the bytes that
     * flushEncryptBuffer appends later. The last render argument is a version bit; biffVersion 8
     * gives 256. A render result of 2 marks the output as lossy. A null painter leaves both
     * lengths at 0, so callers write a zero size and no bytes.
     */
    public final int encryptRange(CellPainter painter, int colMode, int rowMode, int borderMode) {
        this.encryptedLength = 0;
        this.encryptionOffset = 0;
        if (painter != null) {
            RecordSource ser = this.getSerializer();
            int result = ser.render(painter, colMode, rowMode, borderMode, 1 << this.biffVersion);
            if (result == 2) {
                this.skipping = true;
            }
            this.encryptBuffer = ser.getBytes();
            this.encryptionOffset = ser.getSize();
            this.encryptedLength = ser.getCount();
        }
        return this.encryptionOffset;
    }

    /**
     * Little-endian store at an absolute buffer index that leaves readPos alone; flushRecord uses
     * it to fill the length slot.
     */
    private final void putShortAt(short val, int pos) {
        this.buffer[pos] = (byte)val;
        this.buffer[pos + 1] = (byte)(val >> 8);
    }

    /**
     * Opens a record with the opcode in bytes 0-1 and leaves bytes 2-3 for the length that
     * flushRecord fills in. The payload starts at index 4, and any unflushed bytes already in the
     * buffer are abandoned.
     */
    public final void writeHeader(short opcode) {
        this.buffer[0] = (byte)opcode;
        this.buffer[1] = (byte)(opcode >> 8);
        this.readPos = 4;
    }

    /**
     * Returns 0 when the style argument is 0, so an absent line contributes no bits. Otherwise it
     * applies clampIndex with limit 64, which turns values under 8 into 64. Example: (1, 3) gives
     * 64, (1, 12) gives 12, and (0, 12) gives 0.
     */
    private final short calcBitfield(short flag, short val) {
        short result = 0;
        if (flag != 0) {
            result = (short)this.clampIndex(val, 64);
        }
        return result;
    }

    /**
     * Replaces values under 8 with the limit, but only when the limit is above 63; for smaller
     * limits the value passes through. Example: clampIndex(5, 64) is 64, clampIndex(20, 64) is 20,
     * and clampIndex(5, 2) is 5.
     */
    final int clampIndex(int val, int limit) {
        if (val < 8 && limit > 63) {
            val = limit;
        }
        return val;
    }

    /**
     * Completes and emits the open record. A readPos of 0 means nothing is open, so a repeated
     * call does nothing. Afterwards readPos is 0, so a writeHeader must come before any further
     * writes.
     */
    public final void flushRecord() throws IOException {
        if (this.readPos <= 0) {
            return;
        }

        // The stored length excludes the 4-byte header; for example, readPos 10 stores 6.
        this.putShortAt((short)(this.readPos - 4), 2);

        int headerSkip = 0;

        // Streaming output shortens the header in one of three ways. If the code table has room
        // for the opcode, only a code byte at index 3 remains. If the payload is under 255 bytes,
        // a code byte and a one-byte size sit at indices 2-3. Otherwise all four bytes stay, with
        // the code byte first and 0xFF before the two-byte size. headerSkip is the index where the
        // emitted bytes begin.
        if (this.streaming) {
            short opcode = this.readShortAt(0);
            short size = this.readShortAt(2);
            byte scrambled = (byte)opcode;

            // For version 12, three opcodes get a substitute code byte; every other opcode uses
            // its own low byte.
            if (this.biffVersion == 12) {
                switch (opcode) {
                    case 169:
                        scrambled = -83; // 0xAD
                        break;
                    case 171:
                        scrambled = -84; // 0xAC
                        break;
                    case 77:
                        scrambled = 78; // 0x4E
                }
            }

            if (this.codeTable.hasRoom(opcode)) {
                this.buffer[3] = scrambled;
                headerSkip = 3;
            } else if (size < 255) {
                this.buffer[2] = scrambled;
                this.buffer[3] = (byte)size;
                headerSkip = 2;
            } else {
                this.buffer[0] = scrambled;
                this.buffer[1] = -1; // 0xFF
                headerSkip = 0;
            }
        }

        // With compression, the record including its possibly shortened header is fed to the
        // deflater. needsInput turns true once all of it is consumed, and every chunk produced
        // meanwhile goes straight to the sink.
        if (this.deflater != null) {
            int len = this.readPos - headerSkip;
            this.deflater.setInput(this.buffer, headerSkip, len);
            while (!this.deflater.needsInput()) {
                int produced = this.deflater.deflate(this.compressBuffer);
                if (produced > 0) {
                    this.outputSink.write(this.compressBuffer, 0, produced);
                }
            }
        } else {
            // Encryption applies only to uncompressed output and only while encryptMode is 1 or 2.
            // The 4 bytes after headerSkip stay plain, and mode 2 leaves 4 more payload bytes
            // plain. The offset given to Encrypt is the stream position of the first encrypted
            // byte. An exception from Encrypt is printed, and the record is still written.
            if (this.decryptor != null && this.encryptMode > 0) {
                try {
                    int payloadLen = this.readPos - headerSkip;
                    if (this.encryptMode == 1) {
                        this.decryptor.Encrypt(this.buffer, headerSkip + 4, payloadLen - 4, this.recordOffset + 4);
                    }
                    if (this.encryptMode == 2) {
                        this.decryptor.Encrypt(this.buffer, headerSkip + 8, payloadLen - 8, this.recordOffset + 8);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.outputSink.write(this.buffer, headerSkip, this.readPos - headerSkip);
        }

        // Adds the bytes emitted for this record, counted before compression, so the counter
        // tracks the uncompressed stream position.
        this.recordOffset += this.readPos - headerSkip;
        this.readPos = 0;
    }

    /**
     * Even single bytes go through writeBuffered, so record splitting and the wide-string rules
     * apply to every write.
     */
    public final void writeByte(byte val) throws IOException {
        this.scratch[0] = val;
        this.writeBuffered(this.scratch, 0, 1);
    }

    /**
     * The eight bytes produced by DoubleCodec.encode are staged in scratch and then buffered.
     */
    public final void writeDouble(double val) throws IOException {
        DoubleCodec.encode(val, this.scratch, 0);
        this.writeBuffered(this.scratch, 0, 8);
    }

    /**
     * Written little-endian, low byte first; for example, 0x01020304 goes out as 04 03 02 01.
     */
    public final void writeInt(int val) throws IOException {
        this.scratch[0] = (byte)val;
        this.scratch[1] = (byte)(val >> 8);
        this.scratch[2] = (byte)(val >> 16);
        this.scratch[3] = (byte)(val >> 24);
        this.writeBuffered(this.scratch, 0, 4);
    }

    public final void writeShort(short val) throws IOException {
        this.scratch[0] = (byte)val;
        this.scratch[1] = (byte)(val >> 8);
        this.writeBuffered(this.scratch, 0, 2);
    }

    public final void writeBytes(byte[] b) throws IOException {
        this.writeBuffered(b, 0, b.length);
    }

    /**
     * Copies the first off bytes of b, starting at index 0.
     */
    public final void writeBytes(byte[] b, int off) throws IOException {
        this.writeBuffered(b, 0, off);
    }

    /**
     * Appends bytes to the open record and splits at bufferLimit: the full record is flushed and a
     * 0x003C record opened. Inside a wide string (atEnd) using two-byte characters, the chunk is
     * rounded down to even, and the continuation record begins by repeating the flag byte.
     * Example: with 5 bytes of room and 8 bytes of two-byte characters, 4 bytes are copied, the
     * record is flushed, and then the flag byte and the other 4 follow. With only 1 byte of room,
     * nothing is copied before the flush.
     */
    public final void writeBuffered(byte[] src, int srcOffset, int length) throws IOException {
        int written = 0;
        for (;;) {
            int chunk = length - written;
            if (chunk > this.bufferLimit - this.readPos) {
                chunk = this.bufferLimit - this.readPos;
                // A two-byte character is never split between records.
                chunk &= this.atEnd && this.dataFlag == 1 ? ~1 : ~0;
            }

            System.arraycopy(src, srcOffset, this.buffer, this.readPos, chunk);
            srcOffset += chunk;
            this.readPos += chunk;
            written += chunk;

            if (written == length) {
                return;
            }

            this.flushRecord();
            this.writeHeader((short)60); // 0x003C

            if (this.wide && this.atEnd) {
                this.buffer[this.readPos++] = (byte)this.dataFlag;
            }
        }
    }

    /**
     * Writes only the low byte of each character, one byte per char, with no length or flag byte.
     */
    public final void writeChars(char[] chars, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            this.writeByte((byte)chars[i]);
        }
    }

    public final void writeChars(char[] chars, int start, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            this.writeByte((byte)chars[start + i]);
        }
    }

    /**
     * Writes each value as two little-endian bytes, in array order.
     */
    public final void writeShortArray(short[] vals, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            this.writeShort(vals[i]);
        }
    }

    /**
     * Writes a two-byte index, which biff8 output writes uncapped. Other output caps it at maxCol:
     * 32767 is clipped silently, while any other oversize value raises skipping. Example: with
     * maxCol 255, 300 becomes 255 with skipping set, and 32767 becomes 255 without it.
     */
    private final void writeRowIndex(int row) throws IOException {
        if (this.biff8) {
            this.writeShort((short)row);
        } else {
            if (row > this.maxCol) {
                if (row != 32767) {
                    this.skipping = true;
                }
                row = this.maxCol;
            }
            this.writeShort((short)row);
        }
    }

    /**
     * Writes one 0x0018 record per defined name. The flag word holds six booleans in bits 0-5, the
     * name's index from bit 6 up, and the high bit for published names in header-only mode.
     * Example: hidden and builtin with index 2 gives 1 | 32 | 128 = 161. In biff8 the formula is a
     * 4-byte XI index. Otherwise its size goes in the fixed part, and its bytes follow the name
     * text through flushEncryptBuffer, so encryptRange must run first.
     */
    private final void writeDefinedNames() throws IOException {
        for (int idx = 0; idx < this.sheet.getDefinedNameCount(); idx++) {
            DefinedName name = this.sheet.getDefinedName(idx);
            short flags = 0;
            if (name.hidden) flags |= 1;
            if (name.readOnly) flags |= 2;
            if (name.system) flags |= 4;
            if (name.local) flags |= 8;
            if (name.compiled) flags |= 16;
            if (name.builtin) flags |= 32;
            flags |= (short)(name.index << 6);
            if (this.headerOnly && name.publish) {
                flags |= Short.MIN_VALUE;
            }

            this.writeHeader((short)24); // 0x0018

            this.writeShort(flags);
            this.writeByte(name.kind);

            // A name over 255 characters is clipped with skipping. The same clipped count feeds
            // both the length byte and the text, so the two always agree.
            int nameLen = name.name.length();
            if (nameLen > 255) {
                nameLen = 255;
                this.skipping = true;
            }
            this.writeByte((byte)nameLen);

            if (this.biff8) {
                this.writeXIIndex(name.formula);
            } else {
                this.writeShort((short)this.encryptRange(name.formula, 0, 0, 0));
            }

            this.writeShort((short)0);
            this.writeShort((short)0);
            this.writeByte((byte)0);
            this.writeByte((byte)0);
            this.writeByte((byte)0);
            this.writeByte((byte)0);
            this.writeStringPadded(name.name, nameLen);

            if (!this.biff8) {
                this.flushEncryptBuffer();
            }
            this.flushRecord();
        }
    }

    /**
     * Writes the whole stream for one version. headerOnly is set for versions 5, 12 and 13, and a
     * deflater is created only when header-only, streaming and biff8 all hold. The steps must stay
     * in order: the BOF and the optional file-pass record go out before encryptMode becomes 1.
     * Sheet-list records are written with placeholder offsets and patched only after every sheet
     * block exists. The deflater is finished last.
     */
    final void writeGlobals(short version) throws IOException {
        this.biffVersion = version;
        this.headerOnly = (version == 5 || version == 12 || version == 13);
        boolean compress = this.headerOnly && this.streaming;

        CellFlags palette = this.sheet.cellFlags;
        short[] sheetFlags = new short[10];

        // Commits pending sheet changes before anything is read from the model.
        this.sheet.commit(true, true);

        // Global section header
        this.writeHeader((short)2057); // 0x0809

        // The wide BOF holds a version word, two more ints only when uncompressed, and then 6. The
        // non-wide BOF is shorter and also lowers the string cap to 255 for the rest of the file.
        if (this.wide) {
            this.writeInt(this.biff8 ? 329984 : 329216);
            if (!compress) {
                this.writeInt(130813371);
                this.writeInt(0);
            }
            this.writeInt(6);
        } else {
            this.maxRecordCount = 255;
            this.writeInt(328960);
            if (!compress) {
                this.writeInt(130814571);
            }
        }
        this.flushRecord();

        // An empty 0x7EFA record is the last record written uncompressed; from here on each
        // flushRecord feeds the deflater.
        if (this.biff8 && compress) {
            this.writeHeader((short)32506); // 0x7EFA
            this.flushRecord();
            this.deflater = new Deflater();
            this.compressBuffer = new byte[512];
        }

        // A fresh 16-byte random salt is made for each file. The file-pass record is written while
        // encryptMode is still 0, so it and the BOF before it are not encrypted. Compressed output
        // is never encrypted, so it gets no file-pass record.
        if (this.passphrase != null && this.deflater == null) {
            // Random salt for each file
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // A failure while creating or configuring the decryptor is only printed, and execution
            // still goes on to writeFilePassRecord.
            try {
                this.decryptor = new MD5Decryptor();
                this.decryptor.SetEncryptionInfo(salt, this.passphrase);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.decryptor.writeFilePassRecord(this);
        }

        // From here records are encrypted from their first payload byte. The sheet-list and sheet
        // BOF steps below switch the mode temporarily.
        this.encryptMode = 1;

        short globalFlags;
        // Header-only mode writes a 0x7EEE record carrying dataSize: 1793 for biff8, 1552 for
        // other wide output, and 0 otherwise. The expression loop later tests the same value.
        if (this.headerOnly) {
            this.writeHeader((short)32494); // 0x7EEE
            this.dataSize = 0;
            if (this.biff8) {
                this.dataSize = 1793;
            } else if (this.wide) {
                this.dataSize = 1552;
            }
            this.writeInt(this.dataSize);
            this.flushRecord();
        } else {
            // Otherwise the host name record is padded with spaces until readPos reaches 116,
            // which gives 112 payload bytes for short names. A 0x0042 record follows with 1200 for
            // wide output or 1252 otherwise.
            this.writeHeader((short)92); // 0x005C
            this.writeString(this.hostName == null ? "" : this.hostName);
            while (this.readPos < 116) {
                this.writeByte((byte)32);
            }
            this.flushRecord();

            this.writeHeader((short)66); // 0x0042
            globalFlags = 1252;
            if (this.wide) globalFlags = 1200;
            this.writeShort(globalFlags);
            this.flushRecord();
        }

        RecordSource styleSerializer = this.getSerializer();
        // Non-wide output writes the serializer's global part and the defined names here. Wide
        // output writes them later, after its 0x008C record.
        if (!this.wide && styleSerializer != null) {
            styleSerializer.writeTo(null, this);
            this.writeDefinedNames();
        }

        if (!this.headerOnly) {
            // 0x0019
            this.writeHeader((short)25);
            this.writeShort((short)0);
            this.flushRecord();
            // 0x0013
            this.writeHeader((short)19);
            this.writeShort((short)0);
            this.flushRecord();
        } else {
            // Pack 10 shorts of sheet flags
            for (int i = 0; i < 10; i++) {
                sheetFlags[i] = (short)(i >= 5 ? -1 : 0); // 0xFFFF for indices 5..9
            }

            // Shorts 0-4 start clear and shorts 5-9 start as all ones. Each disabled option then
            // clears its bit in short 9, while protection, expanded and printable set bits 0-2 of
            // short 4.
            if (!palette.locked) {
                sheetFlags[9] = (short)(sheetFlags[9] & 65534); // 0xFFFE
            }
            // Keeps bit 0 and bits 4 and up, and keeps bits 1-3 only where outlineLevel << 1 has
            // them. Example: outlineLevel 2 gives the mask -15 | 4, so bit 2 stays set while bits
            // 1 and 3 are cleared.
            sheetFlags[9] = (short)(sheetFlags[9] & (-15 | palette.outlineLevel << 1)); // 0xFFF1
            if (!palette.linked) {
                sheetFlags[9] = (short)(sheetFlags[9] & 65519); // 0xFFEF
            }
            if (!palette.enabled) {
                sheetFlags[9] = (short)(sheetFlags[9] & 65503); // 0xFFDF
            }
            if (!palette.autoFit) {
                sheetFlags[9] = (short)(sheetFlags[9] & 65471); // 0xFFBF
            }
            if (this.sheet.isProtected()) {
                sheetFlags[4] = (short)(sheetFlags[4] | 1);
            }
            if (palette.expanded) {
                sheetFlags[4] = (short)(sheetFlags[4] | 2);
            }
            if (palette.printable) {
                sheetFlags[4] = (short)(sheetFlags[4] | 4);
            }

            this.writeHeader((short)32495); // 0x7EEF
            this.writeShortArray(sheetFlags, 10);
            this.flushRecord();
        }

        // Window attributes record (61 = 0x003D)
        globalFlags = 24; // 0x18
        if (palette.hidden) {
            globalFlags = (short)(globalFlags | 1);
        }
        if (palette.collapsed) {
            globalFlags = (short)(globalFlags | 2);
        }
        if (palette.outlineLevel != 0) {
            globalFlags = (short)(globalFlags | 32); // 0x20
        }

        this.writeHeader((short)61);
        this.writeShort((short)palette.left);
        this.writeShort((short)palette.top);
        // Width and height are stored as differences; for example, left 100 and right 900 give
        // 800.
        this.writeShort((short)(palette.right - palette.left));
        this.writeShort((short)(palette.bottom - palette.top));
        this.writeShort(globalFlags);
        this.writeShort((short)palette.index);
        this.writeShort((short)palette.depth);
        this.writeShort((short)palette.span);
        this.writeShort((short)palette.extent);
        this.flushRecord();

        if (!this.headerOnly) {
            // 0x0022
            this.writeHeader((short)34);
            this.writeShort((short)0);
            this.flushRecord();
        }

        // 0x000E: full precision unless precision as displayed is set
        boolean showGrid = !this.sheet.isLocked();
        this.writeHeader((short)14);
        this.writeShort((short)(showGrid ? 1 : 0));
        this.flushRecord();

        // 0x0031 records
        for (int idx = 0; idx < this.sheet.getFontCount(); idx++) {
            FontStyle colDef = this.sheet.getFontAt(idx);
            if (idx == 4) {
                // Index 4 is not written
                continue;
            }

            // Italic, strikeout, shadow and outline occupy bits 1, 3, 4 and 5. Example: italic
            // with outline gives 2 | 32 = 34.
            short colFlags = 0;
            if (colDef.italic) colFlags = (short)(colFlags | 2);
            if (colDef.strikeout) colFlags = (short)(colFlags | 8);
            if (colDef.shadow) colFlags = (short)(colFlags | 16);
            if (colDef.outline) colFlags = (short)(colFlags | 32);

            this.writeHeader((short)49);
            this.writeShort((short)colDef.sizeScale);
            this.writeShort(colFlags);
            // sizeIndex values under 8 become 32767 through clampIndex, and larger values pass
            // through.
            this.writeShort((short)this.clampIndex(colDef.sizeIndex, Short.MAX_VALUE));
            this.writeShort((short)(colDef.bold ? 700 : 400));
            this.writeShort((short)0);
            this.writeByte((byte)(colDef.underline ? 1 : 0));
            this.writeByte((byte)0);
            this.writeByte((byte)0);
            this.writeByte((byte)0);

            int nameLen = colDef.typeface.length();
            if (nameLen > 255) {
                nameLen = 255;
                this.skipping = true;
            }
            this.writeByte((byte)nameLen);
            this.writeStringPadded(colDef.typeface, nameLen);
            this.flushRecord();
        }

        // Style reference records
        FormatTable orderIndex = (FormatTable)getConfig();
        // Custom number formats are written in two passes: first the indices in the format table's
        // byte list, then every index from the built-in count to the end of the sheet's list.
        // Built-in formats are skipped in both passes.
        byte[] orderIds = orderIndex.getFormatBytes();
        for (int i = 0; i < orderIds.length; i++) {
            NumberFormat2 sref = this.sheet.getNumberFormat(orderIds[i]);
            if (!sref.isBuiltIn()) {
                // resolve fills the shared cache buffer with the format text, which
                // writeUnicodeString then writes with its length prefix.
                sref.resolve(this.sheet.context, 768, this.cache);
                this.writeHeader((short)1054); // 0x041E
                this.writeShort((short)orderIds[i]);
                this.writeUnicodeString(this.cache);
                this.flushRecord();
            }
        }
        int styleCount = this.sheet.getNumberFormatCount();
        int startIdx = orderIndex.getBuiltinFormatCount();
        for (int i = startIdx; i < styleCount; i++) {
            NumberFormat2 styleRef = this.sheet.getNumberFormat(i);
            if (!styleRef.isBuiltIn()) {
                styleRef.resolve(this.sheet.context, 768, this.cache);
                this.writeHeader((short)1054); // 0x041E
                this.writeShort((short)i);
                this.writeUnicodeString(this.cache);
                this.flushRecord();
            }
        }

        // 0x00E0 records
        int formatCount = this.sheet.getCellFormatCount();
        // One 0x00E0 record is written per cell format. Wide output packs eight shorts and narrow
        // output six, and sheetFlags is reused after clearing only that many entries.
        byte pbuf = (byte)(this.wide ? 8 : 6);

        for (int f = 0; f < formatCount; f++) {
            CellFormat3 cf = this.sheet.getCellFormat(f);
            // Zero out packed shorts
            for (int i = 0; i < pbuf; i++) {
                sheetFlags[i] = 0;
            }

            if (cf.wrapText) {
                sheetFlags[0] = (short)(sheetFlags[0] | 1);
            }
            if (cf.shrinkToFit) {
                sheetFlags[0] = (short)(sheetFlags[0] | 2);
            }
            if (cf.locked) {
                sheetFlags[0] = (short)(sheetFlags[0] | 4);
            }
            // The indent sits above the three flag bits; for example, wrap and locked with indent
            // 2 give 1 | 4 | 32 = 37.
            sheetFlags[0] = (short)(sheetFlags[0] | cf.indent << 4);
            sheetFlags[1] = cf.numType;
            if (cf.hasNumFormat) {
                sheetFlags[1] = (short)(sheetFlags[1] | 8);
            }
            sheetFlags[1] = (short)(sheetFlags[1] | cf.indentLevel << 4);
            sheetFlags[1] = (short)(sheetFlags[1] | cf.borderStyle << 8);

            // The six has-flags go into bits 10-15 of short 2 for wide output, and of short 1
            // otherwise.
            byte offset = (byte)(this.wide ? 2 : 1);
            if (cf.hasFont) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | 1024);
            }
            if (cf.hasFontId) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | 2048);
            }
            if (cf.hasNumFmtGroup) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | 4096);
            }
            if (cf.hasColor) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | 8192);
            }
            if (cf.hasBorder) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | 16384);
            }
            if (cf.hasWrap) {
                sheetFlags[offset] = (short)(sheetFlags[offset] | Short.MIN_VALUE);
            }

            // Fallback values for the two 7-bit fields filled from vertAlign and rotation. Outside
            // header-only mode they swap to 64 and 65 when horizAlign is 0 or lies in 2..49.
            int defaultVertical = 65;
            int defaultHorizontal = 64;

            if (!this.headerOnly) {
                if (cf.horizAlign != 0) {
                    byte ha = cf.horizAlign;
                    if (ha >= 2 && ha <= 49) {
                        defaultVertical = 64;
                        defaultHorizontal = 65;
                    }
                } else {
                    defaultVertical = 64;
                    defaultHorizontal = 65;
                }
            }

            byte vertAlign = cf.vertAlign;
            byte textRotation = cf.rotation;

            // Except in wide version-13 output, vertAlign and rotation trade places when
            // horizAlign is in 2..49, the same range that swaps the fallbacks above.
            if (!this.wide || this.biffVersion != 13) {
                byte ha = cf.horizAlign;
                if (ha >= 2 && ha <= 49) {
                    byte temp = vertAlign;
                    vertAlign = textRotation;
                    textRotation = temp;
                }
            }

            Border brdInfo = cf.attributes;

            // Wide layout: four 4-bit line styles go in short 3; for example, top 1, bottom 2,
            // left 0 and right 3 give 1 | 32 | 12288 = 12321. Short 4 holds two 7-bit calcBitfield
            // fields, and two more fields plus horizAlign at bit 26 form a 32-bit value split over
            // shorts 5 and 6. Short 7 holds the two alignment fields.
            if (this.wide) {
                sheetFlags[3] = (short)(brdInfo.topStyle | brdInfo.bottomStyle << 4
                    | brdInfo.leftStyle << 8 | brdInfo.rightStyle << 12);
                sheetFlags[4] = (short)(this.calcBitfield((short)brdInfo.topStyle, (short)brdInfo.topWidth)
                    | this.calcBitfield((short)brdInfo.bottomStyle, (short)brdInfo.bottomWidth) << 7);
                int combined = this.calcBitfield((short)brdInfo.leftStyle, (short)brdInfo.leftWidth)
                    | this.calcBitfield((short)brdInfo.rightStyle, (short)brdInfo.rightWidth) << 7
                    | cf.horizAlign << 26;
                // The 32-bit value is split into two halves; for example, horizAlign 1 sets bit
                // 26, which lands as bit 10 of short 6.
                sheetFlags[5] = (short)combined;
                sheetFlags[6] = (short)(combined >> 16);
                sheetFlags[7] = (short)(this.clampIndex(vertAlign, defaultVertical)
                    | this.clampIndex(textRotation, defaultHorizontal) << 7);
            } else {
                // Narrow layout uses 3-bit styles. The alignment fields go in short 2, the right
                // style and its field sit with horizAlign in short 3, the left, top and bottom
                // styles go in short 4, and the top and bottom fields go in short 5.
                int tmpVal = this.calcBitfield((short)vertAlign, (short)defaultVertical);
                sheetFlags[2] = (short)(sheetFlags[2] | tmpVal);
                tmpVal = this.calcBitfield((short)textRotation, (short)defaultHorizontal);
                sheetFlags[2] = (short)(sheetFlags[2] | tmpVal << 7);
                sheetFlags[3] = (short)(cf.horizAlign | brdInfo.rightStyle << 6
                    | this.calcBitfield((short)brdInfo.rightStyle, (short)brdInfo.rightWidth) << 9);
                sheetFlags[4] = (short)(brdInfo.leftStyle | brdInfo.topStyle << 3
                    | brdInfo.bottomStyle << 6
                    | this.calcBitfield((short)brdInfo.leftStyle, (short)brdInfo.leftWidth) << 9);
                sheetFlags[5] = (short)(this.calcBitfield((short)brdInfo.topStyle, (short)brdInfo.topWidth)
                    | this.calcBitfield((short)brdInfo.bottomStyle, (short)brdInfo.bottomWidth) << 7);
            }

            this.writeHeader((short)224);
            // Font and pattern indices go through writeRowIndex, so outside biff8 they are capped
            // at maxCol.
            this.writeRowIndex(cf.fontId);
            this.writeRowIndex(cf.patternId);
            this.writeShortArray(sheetFlags, pbuf);

            // Header-only records carry two extra indices after the packed shorts.
            if (this.headerOnly) {
                this.writeRowIndex(cf.colorId);
                this.writeRowIndex(cf.alignId);
            }
            this.flushRecord();
        }

        // Outside header-only mode, six 0x0293 records with fixed values follow.
        if (!this.headerOnly) {
            // 0x0293 records
            this.writeHeader((short)659);
            this.writeShort((short)-32752);
            this.writeShort((short)-253);
            this.flushRecord();

            this.writeHeader((short)659);
            this.writeShort((short)-32751);
            this.writeShort((short)-250);
            this.flushRecord();

            this.writeHeader((short)659);
            this.writeShort((short)-32750);
            this.writeShort((short)-252);
            this.flushRecord();

            this.writeHeader((short)659);
            this.writeShort((short)-32749);
            this.writeShort((short)-249);
            this.flushRecord();

            this.writeHeader((short)659);
            this.writeShort((short)-32768);
            this.writeShort((short)-256);
            this.flushRecord();

            this.writeHeader((short)659);
            this.writeShort((short)-32748);
            this.writeShort((short)-251);
            this.flushRecord();
        }

        // Custom palette (0x92 = 146)
        Palette workbookPalette = this.sheet.getPalette();
        // A non-default palette writes entries 8 through 63, which is 56 colours. Each is written
        // as bits 16-23, 8-15 and 0-7 followed by a zero byte; for example, 0x336699 becomes 33 66
        // 99 00.
        if (!workbookPalette.isDefault()) {
            this.writeHeader((short)146);
            this.writeShort((short)56); // 56 custom entries

            for (int i = 8; i <= 63; i++) {
                int color = workbookPalette.getColor(i);
                this.writeByte((byte)(color >> 16 & 0xFF));
                this.writeByte((byte)(color >> 8 & 0xFF));
                this.writeByte((byte)(color & 0xFF));
                this.writeByte((byte)0);
            }
            this.flushRecord();
        }

        // 0x0085 records: written with placeholder positions
        for (int s = 0; s < this.sheet.getSheetCount(); s++) {
            Sheet subSheet = this.sheet.getSheet(s);
            // The record's start offset is kept in extraState. Mode 2 leaves the first four
            // payload bytes plain, because uncompressed output later overwrites them in place with
            // the sheet's BOF offset. Compressed output omits that slot entirely.
            subSheet.extraState = this.getStreamPosition();
            this.encryptMode = 2;
            this.writeHeader((short)133);
            if (!compress) {
                this.writeInt(0);
            }
            this.writeShort(subSheet.sheetFlags);
            int nameLen = subSheet.sheetName.length();
            if (nameLen > 255) {
                nameLen = 255;
                this.skipping = true;
            }
            this.writeByte((byte)nameLen);
            this.writeStringPadded(subSheet.sheetName, nameLen);
            this.flushRecord();
            this.encryptMode = 1;
        }

        // Wide output writes 0x008C here, then the serializer's header (plus its body for biff8)
        // and the defined names.
        if (this.wide) {
            // 0x008C
            this.writeHeader((short)140);
            this.writeShort((short)1);
            this.writeShort((short)1);
            this.flushRecord();

            if (styleSerializer != null) {
                RecordSource ser = this.getSerializer();
                ser.writeHeader(this);
                if (this.biff8) {
                    this.getSerializer().writeBody(this);
                }
            }
            this.writeDefinedNames();
        }

        // Expression records
        int nfCount = this.sheet.getExpressionCount();
        // Expressions are written only in header-only mode; elsewhere any expression with a
        // formula is dropped and raises skipping. With dataSize 1552 or 1793, a 0x7EF8 record
        // precedes each 0x7EED record, while dataSize 0 writes only the 0x7EED records.
        for (int g = 0; g < nfCount; g++) {
            ExpressionRecord exprRec = this.sheet.getExpression(g);
            if (this.headerOnly) {
                if (this.dataSize >= 1552 && this.dataSize != 1792) {
                    this.writeHeader((short)32504); // 0x7EF8
                    this.writeString(exprRec.text);

                    if (this.biff8) {
                        this.writeXIIndex(exprRec.expression);
                    } else {
                        this.writeShort((short)this.encryptRange(exprRec.expression, 0, 0, 0));
                        this.flushEncryptBuffer();
                    }
                    this.flushRecord();
                }

                short nrLen = (short)(exprRec.text == null ? 0 : exprRec.text.length());

                this.writeHeader((short)32493); // 0x7EED
                this.writeShort(nrLen);

                if (this.biff8) {
                    this.writeXIIndex(exprRec.expression);
                } else {
                    this.writeShort((short)this.encryptRange(exprRec.expression, 0, 0, 0));
                }

                // The name bytes are stored straight into the buffer, outside writeBuffered, so
                // they never spill into a continuation record and must fit in the room left. A
                // zero byte follows them, and outside biff8 the staged formula bytes follow that.
                for (int q = 0; q < nrLen; q++) {
                    this.buffer[this.readPos++] = (byte)exprRec.text.charAt(q);
                }
                this.writeByte((byte)0);

                if (!this.biff8) {
                    this.flushEncryptBuffer();
                }
                this.flushRecord();
            } else if (exprRec.expression != null) {
                this.skipping = true;
            }
        }

        // End of globals (0x0A = 10)
        this.writeHeader((short)10);
        this.flushRecord();

        // For each sheet, extraOptions records where its BOF starts, the BOF is written with
        // encryptMode 0, and record 10 closes the block after writeSheet.
        for (int s = 0; s < this.sheet.getSheetCount(); s++) {
            Sheet ws = this.sheet.getSheet(s);
            ws.extraOptions = this.getStreamPosition();
            this.encryptMode = 0;
            this.writeHeader((short)2057);
            if (this.wide) {
                this.writeInt(1050112);
                if (!compress) {
                    this.writeInt(130814163);
                    this.writeInt(0);
                }
                this.writeInt(6);
            } else {
                // A BIFF5 worksheet BOF, laid out like the globals BOF above.
                this.writeInt(1049856);
                if (!compress) {
                    this.writeInt(130814571);
                }
            }
            this.flushRecord();
            this.encryptMode = 1;

            this.writeSheet(ws, version, compress);

            this.writeHeader((short)10);
            this.flushRecord();
        }

        // Patches each 0x0085 record by seeking to its first payload byte and writing the sheet's
        // BOF offset as a little-endian int built at the start of the buffer. This write goes
        // straight to the sink, so it is neither encrypted nor counted in recordOffset. Example:
        // an offset of 2048 is written as 00 08 00 00.
        if (!compress) {
            for (int s = 0; s < this.sheet.getSheetCount(); s++) {
                Sheet ws = this.sheet.getSheet(s);
                this.sinkRef.seek(ws.extraState + 4);
                this.readPos = 0;
                this.writeInt(ws.extraOptions);
                this.sinkRef.write(this.buffer, 0, 4);
                this.readPos = 0;
            }
        }

        // Finishes the deflater and drains all remaining output; end() in the finally block
        // releases the deflater even if a write throws.
        if (this.deflater != null) {
            try {
                this.deflater.finish();
                while (!this.deflater.finished()) {
                    int produced = this.deflater.deflate(this.compressBuffer);
                    if (produced > 0) {
                        this.outputSink.write(this.compressBuffer, 0, produced);
                    }
                }
            } finally {
                this.deflater.end();
            }
        }
    }

    /**
     * Appends the bytes staged by the latest encryptRange call through writeBuffered, so long
     * formulas can spill into continuation records. A count of 0 writes nothing. Because only the
     * latest staging is used, each encryptRange must be paired with this call for the same
     * formula.
     */
    public final void flushEncryptBuffer() throws IOException {
        if (this.encryptedLength > 0) {
            this.writeBuffered(this.encryptBuffer, 0, this.encryptedLength);
        }
    }

    /**
     * Writes the painter's status as a 4-byte reference; a null painter writes -1.
     */
    public final void writeXIIndex(CellPainter painter) throws IOException {
        int xiIndex = -1;
        if (painter != null) {
            xiIndex = painter.getStatus();
        }
        this.writeInt(xiIndex);
    }

    /**
     * Writes a count followed by one short per entry as a single record; an empty list writes no
     * record at all. Versions 11 and 12 follow each entry with 0 and the extra value, making six
     * bytes per entry instead of two.
     */
    private final void writeIntList(IntList list, short recordId, int extra) throws IOException {
        int count = list.count;
        if (count == 0) {
            return;
        }

        this.writeHeader(recordId);
        this.writeShort((short)count);

        for (int i = 0; i < count; i++) {
            this.writeShort((short)list.values[i]);
            if (this.biffVersion == 11 || this.biffVersion == 12) {
                this.writeShort((short)0);
                this.writeShort((short)extra);
            }
        }
        this.flushRecord();
    }

    /**
     * Writes a row index as four bytes in biff8 and otherwise as two bytes capped at maxRow.
     * 1073741823 is clipped silently, while any other oversize value raises skipping.
     */
    private final void writeCellIndex(int row) throws IOException {
        if (this.biff8) {
            this.writeInt(row);
        } else {
            if (row > this.maxRow) {
                if (row != 1073741823) {
                    this.skipping = true;
                }
                row = this.maxRow;
            }
            this.writeShort((short)row);
        }
    }

    /**
     * Writes one sheet's records in a fixed order. The order is calculation and print settings,
     * the default row, page setup and margins, the used area, header-only view records, labels,
     * column and row formatting, cell data, drawing objects, window, panes, selection, the column
     * bitmap, default width, merged ranges and hyperlinks. Row and column formatting come from run
     * lists, and each run ends at its row field, with the next run starting at row + 1.
     */
    private final void writeSheet(Sheet ws, int mode, boolean compress) throws IOException {
        PageOptions pg = ws.layout;
        CellFormat2 cf = ws.editState;
        boolean date1904 = false;

        // 0x000D
        this.writeHeader((short)13);
        // Both values follow the workbook: needsRecalc sets 1 in 0x000D, and getIterationLimit
        // fills 0x000C.
        if (this.sheet.needsRecalc()) {
            date1904 = true;
        }
        this.writeShort((short)(date1904 ? 1 : 0));
        this.flushRecord();

        // 0x000C
        this.writeHeader((short)12);
        this.writeShort((short)this.sheet.getIterationLimit());
        this.flushRecord();

        if (!this.headerOnly) {
            // 0x000F
            this.writeHeader((short)15);
            this.writeShort((short)1);
            this.flushRecord();
        }

        boolean refreshVal = false;
        if (this.sheet.isIterative()) {
            refreshVal = true;
        }

        // 0x0011
        this.writeHeader((short)17);
        this.writeShort((short)(refreshVal ? 1 : 0));
        this.flushRecord();

        // 0x0010
        this.writeHeader((short)16);
        this.writeDouble(this.sheet.getTolerance());
        this.flushRecord();

        boolean calcVal = false;
        if (this.sheet.pendingRecalc) {
            calcVal = true;
        }

        // 0x005F
        this.writeHeader((short)95);
        this.writeShort((short)(calcVal ? 1 : 0));
        this.flushRecord();

        // 0x002A is 1 when either row headings or column headings print.
        boolean hasHeadings = (pg.printRowHeadings || pg.printColHeadings);

        // 0x002A
        this.writeHeader((short)42);
        this.writeShort((short)(hasHeadings ? 1 : 0));
        this.flushRecord();

        boolean fitVal = false;
        if (pg.printGridLines) {
            fitVal = true;
        }

        // 0x002B
        this.writeHeader((short)43);
        this.writeShort((short)(fitVal ? 1 : 0));
        this.flushRecord();

        // Default row size and visibility
        RunSequence rowSize = ws.rowMeta;

        // The run sequence's defaults are the starting values, and biff8 output keeps them
        // unchanged.
        int besetRow = rowSize.getDefaultSize();
        boolean isDefaultRowVisible = rowSize.hidden;

        // Outside biff8, the default row size and locked state come from the run with the largest
        // row - index span, and the first such run wins ties. Example: runs spanning 0-9 and 10-99
        // give 9 and 89, so the second run supplies the defaults.
        if (!this.biff8) {
            // Take the values of the longest run
            int largestGap = 0;
            CellFormatState entry = rowSize.firstRun;
            while (entry != null) {
                int gap = entry.row - entry.index;
                if (gap > largestGap) {
                    largestGap = gap;
                    besetRow = entry.size;
                    isDefaultRowVisible = entry.locked;
                }
                entry = entry.next;
            }
        }

        // 0x0225
        int lockFlag = 1;
        // 0x0225 carries 0 when the chosen default is locked and 1 otherwise, followed by the
        // default size.
        if (isDefaultRowVisible) {
            lockFlag = 0;
        }
        this.writeHeader((short)549);
        this.writeShort((short)lockFlag);
        this.writeShort((short)besetRow);
        this.flushRecord();

        if (!this.wide) {
            // 0x008C
            this.writeHeader((short)140);
            this.writeShort((short)1);
            this.writeShort((short)1);
            this.flushRecord();
        }

        // 0x0081
        int pSetup = pg.fitToPage ? 1473 : 1217;
        // fitToPage adds 256 to the setup word (1473 against 1217), and a suspended sheet also
        // sets bit 14.
        if (ws.suspended) {
            pSetup |= 16384;
        }
        this.writeHeader((short)129);
        this.writeShort((short)pSetup);
        this.flushRecord();

        // 0x001B
        this.writeIntList(pg.rowBreaks, (short)27, maxCol);
        // 0x001A
        this.writeIntList(pg.colBreaks, (short)26, this.maxRow);

        // Header text (0x14 = 20)
        this.writeHeader((short)20);
        // Header and footer records are always written; null or empty text leaves the payload
        // empty instead of writing a zero-length string.
        if (pg.header != null && pg.header.length() > 0) {
            this.writeString(pg.header);
        }
        this.flushRecord();

        // Footer text (0x15 = 21)
        this.writeHeader((short)21);
        if (pg.footer != null && pg.footer.length() > 0) {
            this.writeString(pg.footer);
        }
        this.flushRecord();

        // 0x0083
        this.writeHeader((short)131);
        this.writeShort((short)(pg.centerHorizontally ? 1 : 0));
        this.flushRecord();

        // 0x0084
        this.writeHeader((short)132);
        this.writeShort((short)(pg.centerVertically ? 1 : 0));
        this.flushRecord();

        // 0x0026
        this.writeHeader((short)38);
        this.writeDouble(pg.leftMargin);
        this.flushRecord();

        // 0x0027
        this.writeHeader((short)39);
        this.writeDouble(pg.rightMargin);
        this.flushRecord();

        // 0x0028
        this.writeHeader((short)40);
        this.writeDouble(pg.topMargin);
        this.flushRecord();

        // 0x0029
        this.writeHeader((short)41);
        this.writeDouble(pg.bottomMargin);
        this.flushRecord();

        // These are the print option bits; bit 1 is set when landscape is false.
        short userFlags = 0;
        if (pg.overThenDown) userFlags |= 1;
        if (!pg.landscape) userFlags |= 2;
        if (pg.noColor) userFlags |= 8;
        if (pg.draft) userFlags |= 16;
        if (pg.notesPrinted) userFlags |= 32;
        if (pg.usePageStart) userFlags |= 128; // 0x80

        // 0x00A1
        this.writeHeader((short)161);
        this.writeShort(pg.paperSize);
        this.writeShort(pg.scale);
        this.writeShort((short)pg.pageStart);
        this.writeShort((short)pg.fitWidth);
        this.writeShort((short)pg.fitHeight);
        this.writeShort(userFlags);
        this.writeShort(pg.hRes);
        this.writeShort(pg.vRes);
        this.writeDouble(pg.headerMargin);
        this.writeDouble(pg.footerMargin);
        this.writeShort((short)pg.copies);
        this.flushRecord();

        if (!this.headerOnly) {
            // 0x0012
            this.writeHeader((short)18);
            this.writeShort((short)(ws.autoFit ? 1 : 0));
            this.flushRecord();
        }

        // Non-wide output lets the serializer write its per-sheet part here.
        if (!this.wide && this.getSerializer() != null) {
            RecordSource ser = this.getSerializer();
            ser.writeTo(ws, this);
        }

        if (!this.headerOnly) {
            // 0x0055
            this.writeHeader((short)85);
            this.writeShort((short)8);
            this.flushRecord();
        }

        // 0x0200: used area
        CellRange2 sheetExtent = new CellRange2();
        // When computeUsedBounds reports row1 as -1, the start row and column become 0. The end
        // row and column are capped at maxRow and maxCol and written as exclusive bounds. Example:
        // cells in rows 0-4 and columns 1-3 give 0, 5, 1, 4.
        ws.computeUsedBounds(sheetExtent);
        if (sheetExtent.row1 == -1) {
            sheetExtent.setRow1(0);
            sheetExtent.setCol1(0);
        }

        this.writeHeader((short)512);

        if (sheetExtent.row2 > this.maxRow) {
            this.skipping = true;
            sheetExtent.setRow2(this.maxRow);
        }
        if (sheetExtent.col2 > this.maxCol) {
            this.skipping = true;
            sheetExtent.setCol2(this.maxCol);
        }

        if (this.wide) {
            this.writeInt(sheetExtent.row1);
            this.writeInt(sheetExtent.row2 + 1);
        } else {
            this.writeShort((short)sheetExtent.row1);
            this.writeShort((short)(sheetExtent.row2 + 1));
        }
        this.writeShort((short)sheetExtent.col1);
        this.writeShort((short)(sheetExtent.col2 + 1));
        this.writeShort((short)0);
        this.flushRecord();

        // Packs three style fields into 3-bit slots at bits 0, 3 and 6, while styleFlags packs
        // sixteen booleans in bit order. Both are written only in header-only mode, and lineStyle
        // is reused later for row and window option words.
        short lineStyle = (short)(cf.borderStyle | cf.fillStyle << 3 | cf.alignStyle << 6);

        short styleFlags = (short)((cf.isIndent ? 1 : 0) | (cf.isUnderline ? 1 : 0) << 1
            | (cf.isShrink ? 1 : 0) << 2 | (cf.isRotated ? 1 : 0) << 3
            | (cf.isStrike ? 1 : 0) << 4 | (cf.isWrap ? 1 : 0) << 5
            | (cf.isFrozen ? 1 : 0) << 6 | (cf.isEnabled ? 1 : 0) << 7
            | (pg.printGridLines ? 1 : 0) << 8 | (pg.printRowHeadings ? 1 : 0) << 9
            | (cf.isVisible ? 1 : 0) << 10 | (cf.isMerged ? 1 : 0) << 11
            | (cf.isSelected ? 1 : 0) << 12 | (ws.autoFit ? 1 : 0) << 13
            | (cf.isDrawn ? 1 : 0) << 14 | (cf.isCalculated ? 1 : 0) << 15);

        // The two ints are palette colours looked up at cf.lineWidth and cf.rowHeight. Outside
        // biff8, each pane start is clamped, and its extent is recomputed from the clamped end
        // cell. Example: topMargin 300 with topPadding 10 becomes 255 and 1, while topMargin 10
        // with topPadding 5 stays 10 and 5.
        if (this.headerOnly) {
            // 0x7EF7
            this.writeHeader((short)32503);

            // Pack 16-bit data
            this.writeShort(lineStyle);
            this.writeShort(styleFlags);

            Palette pal = this.sheet.getPalette();
            this.writeInt(pal.getColor(cf.lineWidth));
            this.writeInt(pal.getColor(cf.rowHeight));

            // 32767 in maxRow and 1073741823 in maxColumn are replaced by this writer's own limits
            // before the index writers see them.
            int maxRowVal = cf.maxRow;
            if (maxRowVal == Short.MAX_VALUE) {
                maxRowVal = this.maxCol;
            }
            this.writeRowIndex(maxRowVal);

            int maxColVal = cf.maxColumn;
            if (maxColVal == 1073741823) {
                maxColVal = this.maxRow;
            }
            this.writeCellIndex(maxColVal);

            if (this.biff8) {
                this.writeRowIndex(cf.topMargin);
                this.writeInt(cf.topPadding);
                this.writeCellIndex(cf.leftMargin);
                this.writeInt(cf.leftPadding);
            } else {
                int adjustedTop = this.clampByte(cf.topMargin);
                int adjustedBottom = cf.topPadding;
                if (adjustedBottom > 0) {
                    adjustedBottom = this.clampByte(cf.topMargin + cf.topPadding - 1) - adjustedTop + 1;
                }

                this.writeShort((short)adjustedTop);
                this.writeShort((short)adjustedBottom);

                int adjustedLeft = this.clampRowLimit(cf.leftMargin);
                int adjustedRight = cf.leftPadding;
                if (adjustedRight > 0) {
                    adjustedRight = this.clampRowLimit(cf.leftMargin + cf.leftPadding - 1) - adjustedLeft + 1;
                }

                this.writeShort((short)adjustedLeft);
                this.writeShort((short)adjustedRight);
            }
            this.flushRecord();

            // 0x7EF2
            this.writeHeader((short)32498);

            this.writeRowIndex(cf.startRow);
            this.writeCellIndex(cf.startColumn);

            this.writeShort((short)0);
            this.writeShort((short)0);
            this.writeShort((short)0);
            this.writeShort((short)0);

            // clampIndex with limits 1 and 2 never changes a value. So the result is lineWidth
            // from bit 8 up, rowHeight below it, and the high bit always set.
            short renderFlags = (short)(Short.MIN_VALUE | this.clampIndex(cf.lineWidth, 1) << 8
                | this.clampIndex(cf.rowHeight, 2));
            this.writeShort(renderFlags);

            // 65528 keeps bits 3-15 set, so only bits 0-2 carry italic, justify and locked.
            short metricFlags = (short)(65528 | (cf.isItalic ? 1 : 0)
                | (cf.isJustify ? 1 : 0) << 1 | (cf.isLocked ? 1 : 0) << 2);
            this.writeShort(metricFlags);
            this.flushRecord();

            // 0x7EF6
            this.writeHeader((short)32502);

            this.writeShort((short)ws.defaultStyle);
            this.writeShort((short)ws.defaultRowStyle);
            this.writeShort((short)ws.defaultColStyle);
            this.writeShort((short)ws.getDefaultRowHeight());
            this.writeShort((short)ws.getDefaultColumnWidth());
            this.flushRecord();
        }

        // A sheet comment is kept only in header-only mode; elsewhere it is dropped and raises
        // skipping.
        String cellStyle = ws.getComment();
        if (cellStyle != null) {
            if (this.headerOnly) {
                // 0x7EF5
                this.writeHeader((short)32501);
                this.writeString(cellStyle);
                this.flushRecord();
            } else {
                this.skipping = true;
            }
        }

        // Row labels (0x7EF4 = 32500)
        int rnIndex = ws.rowLabels.count;
        // Labels are walked from the highest index down. Null entries are skipped silently, while
        // labels beyond the index limit or outside header-only mode raise skipping.
        while (rnIndex-- > 0) {
            String rn = ws.getRowLabel(rnIndex);
            if (rn != null) {
                if (this.headerOnly && rnIndex <= this.maxRow) {
                    this.writeHeader((short)32500);
                    this.writeCellIndex(rnIndex);
                    this.writeString(rn);
                    this.flushRecord();
                } else {
                    this.skipping = true;
                }
            }
        }

        // Column labels (0x7EF3 = 32499)
        int cnIndex = ws.colLabels.count;
        while (cnIndex-- > 0) {
            String rn = ws.getColLabel(cnIndex);
            if (rn != null) {
                if (this.headerOnly && cnIndex <= this.maxCol) {
                    this.writeHeader((short)32499);
                    this.writeRowIndex(cnIndex);
                    this.writeString(rn);
                    this.flushRecord();
                } else {
                    this.skipping = true;
                }
            }
        }

        // Column sizing and visibility
        int nextRow = 0;
        // Walks the column runs, each spanning nextRow through its row. A 0x007D record is written
        // only when the run is not visible, has a mask other than 15, or carries extended bits.
        // Widths are converted with ColumnMetrics when the workbook is protected and the output is
        // not header-only. A run starting past maxCol raises skipping.
        CellFormatState sizedCell = ws.colMeta.firstRun;
        while (sizedCell != null) {
            // align fills the high byte, bit 0 marks wrap or zero width, and bit 12 marks hidden.
            // Example: align 2 with hidden gives 512 | 4096 = 4608.
            short extended = (short)(sizedCell.align << 8);
            int oldFormat = sizedCell.size;
            if (sizedCell.wrap || sizedCell.size == 0) {
                extended |= 1;
            }
            if (sizedCell.hidden) {
                extended = (short)(extended | 4096);
            }

            if (!sizedCell.visible || sizedCell.mask != 15 || extended != 0) {
                if (this.sheet.isProtected() && !this.headerOnly) {
                    ColumnMetrics wsPixelScale = new ColumnMetrics(ws, ws.editState, ws.editState, false);
                    oldFormat = wsPixelScale.convert(oldFormat, false);
                }

                if (nextRow <= this.maxCol) {
                    // 0x007D
                    this.writeHeader((short)125);
                    this.writeRowIndex(nextRow);
                    this.writeRowIndex(sizedCell.row);
                    this.writeShort((short)oldFormat);
                    this.writeShort((short)sizedCell.mask);
                    this.writeShort(extended);
                    this.writeShort((short)0);
                    this.flushRecord();
                } else {
                    this.skipping = true;
                }
            }
            nextRow = sizedCell.row + 1;
            sizedCell = sizedCell.next;
        }

        // Row records for rows that hold cells
        int rowStart = 0;
        // Outside biff8, each row index below ws.count gets a 0x0208 record if it holds cells,
        // differs from the chosen default, or has flag bits. The first and last-plus-one columns
        // come from the row's cell list: cells in columns 2-5 with count 6 write 2 and 6, and a
        // row without cells writes 0 and 0.
        if (!this.biff8) {
            while (rowStart < ws.count) {
                CellFormatState prevRow = rowSize.findRun(rowStart);
                short rowFlags = (short)prevRow.align;
                short colStyle = 15;

                if (prevRow.hidden) {
                    rowFlags = (short)(rowFlags | 16);
                }
                if (prevRow.wrap || prevRow.size == 0) {
                    rowFlags = (short)(rowFlags | 32);
                }

                if (prevRow.mask != 15 && ws.hasOtherColumnStyle(prevRow.mask)) {
                    colStyle = (short)prevRow.mask;
                    rowFlags = (short)(rowFlags | 128);
                }

                int highestCol = 0;
                int availableColumns = -1;

                CellSlotList sxrange = (rowStart >= ws.count) ? null : ws.columns[rowStart];
                if (sxrange != null) {
                    highestCol = sxrange.firstNonNullIndex();
                    availableColumns = sxrange.count - 1;
                    if (highestCol == -1) highestCol = 0;
                }

                boolean defaultRow;
                // A visible run always counts as default. A run that is not visible is non-default
                // only when its size differs from besetRow and it is not the case that both it and
                // the default are locked.
                if (!prevRow.visible) {
                    boolean v1 = prevRow.locked;
                    int v2 = prevRow.size;
                    if ((v1 != isDefaultRowVisible || !v1) && v2 != besetRow) {
                        defaultRow = false;
                    } else {
                        defaultRow = true;
                    }
                } else {
                    defaultRow = true;
                }

                if (sxrange != null || !defaultRow || rowFlags != 0) {
                    if (!prevRow.locked) {
                        rowFlags = (short)(rowFlags | 64);
                    }

                    if (rowStart <= this.maxRow) {
                        // 0x0208
                        this.writeHeader((short)520);
                        this.writeCellIndex(rowStart);
                        this.writeShort((short)this.clampByte(highestCol));

                        int nex1 = this.clampByte(availableColumns);
                        this.writeShort((short)(nex1 + 1));

                        int bestSize = prevRow.size;
                        // Header-only output marks default rows by setting the high bit of the
                        // size.
                        if (this.headerOnly && defaultRow) {
                            bestSize |= Short.MIN_VALUE;
                        }

                        this.writeShort((short)bestSize);
                        this.writeShort((short)0);
                        this.writeShort((short)0);

                        // Bit 8 (256) is always set in the row option word alongside the collected
                        // flags.
                        lineStyle = (short)(256 | rowFlags);
                        this.writeShort(lineStyle);
                        this.writeShort(colStyle);
                        this.flushRecord();
                    } else {
                        this.skipping = true;
                    }
                }
                rowStart++;
            }
        }

        // biff8 opens one shared 0x0208 record with an entry per row run, and it stays open until
        // the cell-data step flushes it.
        if (this.biff8) {
            this.writeHeader((short)520);
        }

        // Remaining rows up to the row limit
        CellFormatState rowSizeEntry;
        int pixelRow;
        short f3;
        int rowEnd;
        // Walks the remaining runs up to maxRow, jumping each time to the run's last row plus one.
        // In biff8 every run, starting at row 0, becomes an entry in the shared record. Outside
        // biff8, rows from ws.count onward get one record per row, and only for non-default runs.
        while (rowStart <= this.maxRow) {
            rowSizeEntry = rowSize.findRun(rowStart);

            short extended = (short)rowSizeEntry.align;
            f3 = 15;

            if (rowSizeEntry.hidden) {
                extended = (short)(extended | 16);
            }
            if (rowSizeEntry.wrap || rowSizeEntry.size == 0) {
                extended = (short)(extended | 32);
            }
            if (rowSizeEntry.mask != 15 && ws.hasOtherColumnStyle(rowSizeEntry.mask)) {
                f3 = (short)rowSizeEntry.mask;
                extended = (short)(extended | 128);
            }

            // Each biff8 entry holds the run's last row, its size with the high bit set when
            // visible, the option word and the mask.
            if (this.biff8) {
                if (!rowSizeEntry.locked) {
                    extended = (short)(extended | 64);
                }

                this.writeCellIndex(rowSizeEntry.row);

                // Row size with the visible flag in the high bit
                pixelRow = rowSizeEntry.size;
                if (rowSizeEntry.visible) {
                    pixelRow |= Short.MIN_VALUE;
                }

                this.writeShort((short)pixelRow);
                lineStyle = (short)(256 | extended);
                this.writeShort(lineStyle);
                this.writeShort((short)rowSizeEntry.mask);
                rowStart = rowSizeEntry.row + 1;
                continue;
            }

            // A visible run is written only when it has flag bits. rowEnd is 1 here and in the
            // other branch, so in header-only output every row written by this loop has the high
            // bit set on its size.
            if (rowSizeEntry.visible) {
                rowEnd = 1;
                if (extended != 0) {
                    if (!rowSizeEntry.locked) {
                        extended = (short)(extended | 64);
                    }

                    for (int m2 = rowStart; m2 <= rowSizeEntry.row; m2++) {
                        if (m2 <= this.maxRow) {
                            this.writeHeader((short)520);
                            this.writeCellIndex(m2);
                            this.writeShort((short)0);
                            this.writeShort((short)0);

                            pixelRow = rowSizeEntry.size;
                            if (this.headerOnly && rowEnd != 0) {
                                pixelRow |= Short.MIN_VALUE;
                            }

                            this.writeShort((short)pixelRow);
                            this.writeShort((short)0);
                            this.writeShort((short)0);

                            lineStyle = (short)(256 | extended);
                            this.writeShort(lineStyle);
                            this.writeShort(f3);
                            this.flushRecord();
                        } else {
                            this.skipping = true;
                        }
                    }
                }
            } else {
                rowEnd = 1;

                // isHidden is true when the run's size equals besetRow, or when both the run and
                // the default are locked. The run is written when isHidden is false or flag bits
                // are present.
                boolean v1 = rowSizeEntry.locked;
                int v2 = rowSizeEntry.size;

                boolean isHidden;
                if (v1 == isDefaultRowVisible && v1 || v2 == besetRow) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }

                if (extended != 0 || !isHidden) {
                    if (!rowSizeEntry.locked) {
                        extended = (short)(extended | 64);
                    }

                    for (int m2 = rowStart; m2 <= rowSizeEntry.row; m2++) {
                        if (m2 <= this.maxRow) {
                            this.writeHeader((short)520);
                            this.writeCellIndex(m2);
                            this.writeShort((short)0);
                            this.writeShort((short)0);

                            pixelRow = rowSizeEntry.size;
                            if (this.headerOnly && isHidden) {
                                pixelRow |= Short.MIN_VALUE;
                            }

                            this.writeShort((short)pixelRow);
                            this.writeShort((short)0);
                            this.writeShort((short)0);

                            lineStyle = (short)(256 | extended);
                            this.writeShort(lineStyle);
                            this.writeShort(f3);
                            this.flushRecord();
                        } else {
                            this.skipping = true;
                        }
                    }
                }
            }
            rowStart = rowSizeEntry.row + 1;
        }

        // Cell data for this worksheet
        if (this.biff8) {
            // Closes the shared row record, then writes all biff8 cell data as one 0x7EFB record,
            // walking rows and columns from last to first. Each cell starts with a change byte:
            // bit 0 type, 1 number, 2 text, 3 format, 4 formula id, 5 explicit row, 7 row is the
            // previous one minus one, and 6 explicit column. Only changed values follow. Bits 5
            // and 7 never appear together, so 0xFF cannot be a change byte and serves as the end
            // marker.
            this.flushRecord();
            short lastType = 1;
            int lastFormat = 15;
            double lastNumber = 0.0;
            double number = 0.0;
            TextBuffer lastText = app.model.Cell.TEXT_PLACEHOLDER.text;
            int lastFormula = -1;
            int lastRow = -1;
            int lastCol = -1;
            this.writeHeader((short)32507); // 0x7EFB
            CellSlotList[] rows = ws.columns;
            int rowIdx = ws.count;
            while (rowIdx-- > 0) {
                CellSlotList slots = rows[rowIdx];
                if (slots != null) {
                    int first = slots.firstNonNullIndex();
                    int col = slots.count - 1;
                    if (first != -1) {
                        GraphicObject[] cells = slots.cells;
                        for (; col >= first; col--) {
                            GraphicObject cell = cells[col];
                            if (cell != null) {
                                short type = (short)cell.type;
                                TextBuffer text = cell.type != 2 ? app.model.Cell.TEXT_PLACEHOLDER.text : cell.text;
                                int format = cell.flags & 0xfff;
                                CellPainter formula = cell.getExpression();
                                int formulaId = formula == null ? -1 : formula.getStatus();
                                // Bit set of the values that differ from the previous cell
                                int changes = 0;
                                if (type != lastType) {
                                    changes |= 1;
                                }
                                // Type-0 cells compare no value, text cells compare text, and all
                                // others compare the number, so bits 1 and 2 are never set
                                // together.
                                if (cell.type != 0) {
                                    if (cell.type == 2) {
                                        if (!lastText.isEqual(text)) {
                                            changes |= 4;
                                        }
                                    } else if ((number = cell.number) != lastNumber) {
                                        changes |= 2;
                                    }
                                }
                                if (format != lastFormat) {
                                    changes |= 8;
                                }
                                if (formulaId != lastFormula) {
                                    changes |= 0x10;
                                }
                                // Example: after a cell in row 5, column 3, a cell in row 5,
                                // column 2 with the same type, value, format and formula gets
                                // change byte 0. A following cell in row 4, column 7 that also
                                // matches gets 128 | 64 and writes only its column.
                                if (rowIdx != lastRow) {
                                    changes |= rowIdx != lastRow - 1 ? 32 : 128;
                                }
                                if (col != lastCol - 1) {
                                    changes |= 0x40;
                                }
                                this.writeByte((byte)changes);
                                if ((changes & 1) != 0) {
                                    lastType = type;
                                    this.writeByte((byte)type);
                                }
                                if ((changes & 2) != 0) {
                                    lastNumber = number;
                                    this.writeDouble(number);
                                } else if ((changes & 4) != 0) {
                                    lastText = text;
                                    this.writeUnicodeString(text);
                                }
                                if ((changes & 8) != 0) {
                                    lastFormat = format;
                                    this.writeShort((short)format);
                                }
                                if ((changes & 0x10) != 0) {
                                    lastFormula = formulaId;
                                    this.writeInt(formulaId);
                                }
                                if ((changes & 0x20) != 0) {
                                    this.writeCellIndex(rowIdx);
                                }
                                if ((changes & 0x40) != 0) {
                                    this.writeRowIndex(col);
                                }
                                lastRow = rowIdx;
                                lastCol = col;
                            }
                        }
                    }
                }
            }
            this.writeByte((byte)-1);
            this.flushRecord();
        } else {
            // Older formats write one record per cell, in ascending row and column order, and
            // cells beyond maxRow or maxCol raise skipping. rk is a one-element out-parameter that
            // every toRk call reuses.
            int[] rk = new int[1];
            for (int row = 0; row < ws.count; row++) {
                CellSlotList slots = row >= ws.count ? null : ws.columns[row];
                if (slots != null) {
                    int col = slots.firstNonNullIndex();
                    int last = slots.count - 1;
                    if (col != -1) {
                        for (; col <= last; col++) {
                            GraphicObject cell = col >= slots.count ? null : slots.cells[col];
                            if (row <= this.maxRow && col <= this.maxCol) {
                                if (cell != null) {
                                    // For a formula cell, writeRecord stores 8 bytes straight into
                                    // the buffer and readPos is advanced by hand. An array formula
                                    // writes a fixed 5-byte reference instead of formula bytes. A
                                    // text result adds a 0x0207 record.
                                    if ((cell.flags & 0x1000) != 0) {
                                        CellPainter formula = cell.getExpression();
                                        short formulaFlags = 0;
                                        if (formula.isMerged()) {
                                            formulaFlags |= 1;
                                        }
                                        this.writeHeader((short)6);
                                        this.writeCellIndex(row);
                                        this.writeRowIndex(col);
                                        this.writeShort((short)(cell.flags & 0xfff));
                                        cell.writeRecord(this.buffer, this.readPos);
                                        this.readPos += 8;
                                        this.writeShort(formulaFlags);
                                        this.writeInt(0);
                                        boolean isArray = formula.isHidden();
                                        if (isArray) {
                                            this.writeShort((short)5);
                                            this.writeByte((byte)1);
                                            this.writeCellIndex(formula.getRight());
                                            this.writeRowIndex(formula.getLeft());
                                        } else {
                                            this.writeShort((short)this.encryptRange(formula, row, col, 2));
                                            this.flushEncryptBuffer();
                                        }
                                        this.flushRecord();
                                        // The 0x0221 record follows only the cell whose row equals
                                        // getRight and whose column equals getLeft, so it is
                                        // written at that one cell of the array.
                                        if (isArray && row == formula.getRight() && col == formula.getLeft()) {
                                            this.writeHeader((short)545);
                                            this.writeCellIndex(formula.getRight());
                                            this.writeCellIndex(formula.getBottom());
                                            this.writeByte((byte)formula.getLeft());
                                            this.writeByte((byte)formula.getTop());
                                            this.writeShort(formulaFlags);
                                            this.writeInt(0);
                                            this.writeShort((short)this.encryptRange(formula, row, col, 2));
                                            this.flushEncryptBuffer();
                                            this.flushRecord();
                                        }
                                        if (cell.type == 2) {
                                            this.writeHeader((short)519);
                                            int len = cell.text.length;
                                            if (len > this.maxRecordCount) {
                                                len = this.maxRecordCount;
                                                this.skipping = true;
                                            }
                                            this.writeShort((short)len);
                                            this.writeUnicodeString(cell.text, len);
                                            this.flushRecord();
                                        }
                                    } else if (cell.type == 1) {
                                        // Numbers that convert with toRk go into a grouped 0x00BD
                                        // record when the next cell also converts, and into 0x027E
                                        // otherwise. Numbers that do not convert use 0x0203 with
                                        // the full double. rkValue is saved first because every
                                        // later toRk overwrites rk[0].
                                        if (cell.toRk(rk)) {
                                            int rkValue = rk[0];
                                            GraphicObject next = null;
                                            if (col < last && col < this.maxCol) {
                                                int nextCol = col + 1;
                                                next = nextCol >= slots.count ? null : slots.cells[nextCol];
                                            }
                                            if (next != null && (next.flags & 0x1000) == 0 && next.toRk(rk)) {
                                                this.writeHeader((short)189);
                                                this.writeCellIndex(row);
                                                this.writeRowIndex(col);
                                                this.writeShort((short)(cell.flags & 0xfff));
                                                this.writeInt(rkValue);
                                                this.writeShort((short)(next.flags & 0xfff));
                                                this.writeInt(rk[0]);
                                                // Example: RK cells in columns 3, 4 and 5 write the
                                                // row, 3, format and value for each of the three,
                                                // and finally 5 as the last column. col ends at 5,
                                                // so the outer loop resumes at 6. Grouping stops at
                                                // maxCol, at the end of the list, or at a missing,
                                                // formula or non-converting cell.
                                                col++;
                                                GraphicObject following;
                                                for (; col < last && col < this.maxCol
                                                        && (following = (col + 1 >= slots.count ? null : slots.cells[col + 1])) != null
                                                        && (following.flags & 0x1000) == 0 && following.toRk(rk); col++) {
                                                    this.writeShort((short)(following.flags & 0xfff));
                                                    this.writeInt(rk[0]);
                                                }
                                                this.writeShort((short)col);
                                            } else {
                                                this.writeHeader((short)638);
                                                this.writeCellIndex(row);
                                                this.writeRowIndex(col);
                                                this.writeShort((short)(cell.flags & 0xfff));
                                                this.writeInt(rkValue);
                                            }
                                        } else {
                                            this.writeHeader((short)515);
                                            this.writeCellIndex(row);
                                            this.writeRowIndex(col);
                                            this.writeShort((short)(cell.flags & 0xfff));
                                            this.writeDouble(cell.number);
                                        }
                                        this.flushRecord();
                                    } else if (cell.type == 2) {
                                        this.writeHeader((short)516);
                                        this.writeCellIndex(row);
                                        this.writeRowIndex(col);
                                        this.writeShort((short)(cell.flags & 0xfff));
                                        // Text longer than maxRecordCount is cut and raises
                                        // skipping. The clipped length is both written and used
                                        // for the text, so the two agree.
                                        int len = cell.text.length;
                                        if (len > this.maxRecordCount) {
                                            len = this.maxRecordCount;
                                            this.skipping = true;
                                        }
                                        this.writeShort((short)len);
                                        this.writeUnicodeString(cell.text, len);
                                        this.flushRecord();
                                    } else if (cell.type != 3 && cell.type != 4) {
                                        GraphicObject next = null;
                                        if (col < last && col < this.maxCol) {
                                            int nextCol = col + 1;
                                            next = nextCol >= slots.count ? null : slots.cells[nextCol];
                                        }
                                        if (next != null && (next.flags & 0x1000) == 0 && next.type == 0) {
                                            this.writeHeader((short)190);
                                            this.writeCellIndex(row);
                                            this.writeRowIndex(col);
                                            this.writeShort((short)(cell.flags & 0xfff));
                                            this.writeShort((short)(next.flags & 0xfff));
                                            col++;
                                            GraphicObject following;
                                            for (; col < last && col < this.maxCol
                                                    && (following = (col + 1 >= slots.count ? null : slots.cells[col + 1])) != null
                                                    && (following.flags & 0x1000) == 0 && following.type == 0; col++) {
                                                this.writeShort((short)(following.flags & 0xfff));
                                            }
                                            this.writeShort((short)col);
                                        } else {
                                            this.writeHeader((short)513);
                                            this.writeCellIndex(row);
                                            this.writeRowIndex(col);
                                            this.writeShort((short)(cell.flags & 0xfff));
                                        }
                                        this.flushRecord();
                                    } else {
                                        // Boolean and error cells share one layout: the value
                                        // byte, then 0 for a boolean or 1 for an error.
                                        this.writeHeader((short)(this.headerOnly ? 5 : 517));
                                        this.writeCellIndex(row);
                                        this.writeRowIndex(col);
                                        this.writeShort((short)(cell.flags & 0xfff));
                                        if (cell.type == 3) {
                                            this.writeByte((byte)(cell.booleanValue() ? 1 : 0));
                                            this.writeByte((byte)0);
                                        } else {
                                            this.writeByte((byte)GraphicObject.errorCode(cell.getErrorCode()));
                                            this.writeByte((byte)1);
                                        }
                                        this.flushRecord();
                                    }
                                }
                            } else {
                                this.skipping = true;
                            }
                        }
                    }
                }
            }
        }

        // Each drawing object writes itself. writeCount starts at 1 and grows with every success,
        // while failures raise skipping. With no objects, writeCount is left untouched.
        ObjectCursor objectVector = new ObjectCursor(ws.objects);
        if (objectVector.moveToHead()) {
            this.writeCount = 1;
            do {
                if (!objectVector.current.writeObj(this)) {
                    this.skipping = true;
                } else {
                    this.writeCount++;
                }
            } while (objectVector.nextVisible());
        }

        // Frozen panes exist only outside header-only mode and when a pane size is positive. They
        // then replace the scroll position in the window record with the pane's margin.
        boolean hasFreezePanes = false;
        if (!this.headerOnly
            && (cf.leftPadding > 0 || cf.topPadding > 0)) {
            hasFreezePanes = true;
        }

        boolean hiddenRows = false;
        if (cf.isFrozen || cf.isEnabled) {
            hiddenRows = true;
        }

        // These are the window option bits. Bit 7 is always set, and bit 9 follows the workbook's
        // cell flag for this sheet index.
        lineStyle = (short)((cf.isBordered ? 1 : 0) | (cf.isVisible ? 1 : 0) << 1
            | (hiddenRows ? 1 : 0) << 2 | (hasFreezePanes ? 1 : 0) << 3
            | (cf.isProtected ? 1 : 0) << 4 | (cf.transparent ? 1 : 0) << 5
            | 1 << 7
            | (this.sheet.cellFlags.isSetAt(ws.sheetIndex) ? 1 : 0) << 9);

        this.writeHeader((short)574);
        this.writeShort(lineStyle);

        int colPos = cf.scrollRow;
        int rowPos = cf.scrollCol;

        if (hasFreezePanes) {
            if (cf.leftPadding > 0) {
                colPos = cf.leftMargin;
            }
            if (cf.topPadding > 0) {
                rowPos = cf.topMargin;
            }
        }

        this.writeCellIndex(colPos);
        this.writeRowIndex(rowPos);
        this.writeInt(0);

        // Wide output that is not streaming adds eight zero bytes to the window record.
        if (this.wide && !this.streaming) {
            this.writeShort((short)0);
            this.writeShort((short)0);
            this.writeInt(0);
        }
        this.flushRecord();

        // classify's result is used twice: in the pane record and as the first byte of the
        // selection record.
        short idResult = this.classify(cf);

        if (hasFreezePanes) {
            // 0x0041
            this.writeHeader((short)65);
            if (this.biff8) {
                this.writeInt(cf.topPadding);
                this.writeInt(cf.leftPadding);
            } else {
                this.writeShort((short)cf.topPadding);
                this.writeShort((short)cf.leftPadding);
            }
            this.writeCellIndex(cf.scrollRow);
            this.writeRowIndex(cf.scrollCol);
            this.writeShort(idResult);
            this.flushRecord();
        }

        // 0x001D
        this.writeHeader((short)29);
        // An empty selection is replaced by one whose active cell is 0,0.
        DataValidation nstmt = cf.borderSet;
        if (nstmt.size() == 0) {
            nstmt = new DataValidation(null);
            nstmt.setActiveCell(0, 0);
        }

        this.writeByte((byte)idResult);
        this.writeCellIndex(nstmt.activeCell.getRow());
        this.writeRowIndex(nstmt.activeCell.getCol());
        this.writeShort((short)nstmt.activeRange);

        short rangeCount = (short)nstmt.size();
        // At most 200 ranges are written, and extra ranges are dropped without raising skipping.
        // Outside biff8, columns are stored as single bytes.
        if (rangeCount > 200) {
            rangeCount = 200;
        }
        this.writeShort(rangeCount);

        for (int g2 = 0; g2 < rangeCount; g2++) {
            CellRange2 rs = nstmt.get(g2);
            if (this.biff8) {
                this.writeCellIndex(rs.row1);
                this.writeCellIndex(rs.row2);
                this.writeRowIndex(rs.col1);
                this.writeRowIndex(rs.col2);
            } else {
                this.writeShort((short)rs.row1);
                this.writeShort((short)rs.row2);
                this.writeByte((byte)rs.col1);
                this.writeByte((byte)rs.col2);
            }
        }
        this.flushRecord();

        // 0x00A0
        this.writeHeader((short)160);
        this.writeRowIndex(cf.angle);
        this.writeShort((short)100);
        this.flushRecord();

        // Builds a 256-bit mask, one bit per column, starting with every bit set. It then clears
        // bits for column runs that are not visible, wrapped or zero width, and ignores columns
        // from 256 up. Example: a hidden run over columns 0-2 turns the first byte from 0xFF into
        // 0xF8. The bytes are set directly in the buffer, and readPos advances by 32 afterwards.
        if (!this.headerOnly) {
            // 0x00AB
            this.writeHeader((short)171);
            this.writeShort((short)32);

            // Fill 256 bits (32 bytes) with 0xFF
            int bitPos = this.readPos;
            for (int i = 32; i-- > 0; ) {
                this.buffer[bitPos + i] = -1;
            }

            // Clear bits for columns that are not default
            int idx = 0;
            CellFormatState adj = ws.colMeta.firstRun;
            while (adj != null) {
                if (!adj.visible || adj.wrap || adj.size == 0) {
                    for (int p = idx; p <= adj.row && p < 256; p++) {
                        this.buffer[this.readPos + p / 8] &= ~(1 << (p & 7));
                    }
                }
                idx = adj.row + 1;
                adj = adj.next;
            }
            this.readPos += 32;
            this.flushRecord();
        }

        // 0x0099
        this.writeHeader((short)153);
        // Default column width, converted with ColumnMetrics under the same protection rule as the
        // column records.
        int finalExtent = ws.colMeta.getDefaultSize();

        if (this.sheet.isProtected() && !this.headerOnly) {
            ColumnMetrics wsPixelScale = new ColumnMetrics(ws, ws.editState, ws.editState, false);
            finalExtent = wsPixelScale.convert(finalExtent, false);
        }
        this.writeShort((short)finalExtent);
        this.flushRecord();

        // 0x00E5
        this.writeHeader((short)229);
        // All merged ranges go into one record as four shorts each; writeBuffered spills a long
        // list into continuation records.
        this.writeShort((short)ws.mergedRanges.size());
        for (int g2 = 0; g2 < ws.mergedRanges.size(); g2++) {
            CellRange2 area1 = ws.mergedRanges.items2[g2];
            this.writeShort((short)area1.row1);
            this.writeShort((short)area1.row2);
            this.writeShort((short)area1.col1);
            this.writeShort((short)area1.col2);
        }
        this.flushRecord();

        // Each hyperlink writes its own records.
        Object[] links = ws.getHyperlinks().values().toArray();
        for (int hl = 0; hl < links.length; hl++) {
            HLinkRecord hlink = (HLinkRecord)links[hl];
            hlink.write(this);
        }
    }

    /**
     * Writes the length and then the characters, with one length byte in narrow output and two
     * little-endian bytes in wide output. Once writeGlobals has lowered the narrow cap to 255, the
     * length fits its byte.
     */
    public final void writeUnicodeString(TextBuffer s) throws IOException {
        int len = s.length;
        if (len > this.maxRecordCount) {
            len = this.maxRecordCount;
            this.skipping = true;
        }

        this.writeByte((byte)len);
        if (this.wide) {
            // High byte of the length
            this.writeByte((byte)(len >> 8));
        }

        this.writeUnicodeString(s, len);
    }

    /**
     * Writes exactly wordCount characters with no length. Wide output first writes a flag byte: 1
     * with two bytes per character when any of them is above 255, otherwise 0 with one byte each.
     * atEnd stays true while characters are written, so writeBuffered keeps pairs together and
     * repeats the flag. Narrow output writes only low bytes. Example: "Ab" in wide output gives 00
     * 41 62.
     */
    public final void writeUnicodeString(TextBuffer s, int wordCount) throws IOException {
        if (wordCount > this.maxRecordCount) {
            wordCount = this.maxRecordCount;
            this.skipping = true;
        }

        if (this.wide) {
            // Flag byte: 1 when two bytes per character follow
            boolean isWide = false;
            // Scans only the first wordCount characters and stops at the first one above 255.
            for (int idx = 0; idx < wordCount && !isWide; idx++) isWide = s.chars[idx] > 255;
            this.dataFlag = isWide ? 1 : 0;
            this.writeByte((byte)this.dataFlag);
            this.atEnd = true;

            if (isWide) {
                for (int idx = 0; idx < wordCount; idx++) {
                    this.writeShort((short)s.chars[idx]);
                }
                this.atEnd = false;
                return;
            }
        }

        for (int idx = 0; idx < wordCount; idx++) {
            this.writeByte((byte)s.chars[idx]);
        }
        this.atEnd = false;
    }

    /**
     * A null string is written as an empty one.
     */
    public final void writeString(String s) throws IOException {
        // Reuses the shared cache buffer, so the text left by the previous call is replaced.
        this.cache.setText(s == null ? "" : s);
        this.writeUnicodeString(this.cache);
    }

    /**
     * Writes exactly size characters, with the wide flag byte when applicable and no length;
     * callers write the length themselves and keep size within the text length.
     */
    public final void writeStringPadded(String s, int size) throws IOException {
        this.cache.setText(s);
        this.writeUnicodeString(this.cache, size);
    }

    /**
     * Zero-fills the eight scratch bytes and writes them in blocks of up to eight. Example: size
     * 19 writes 8, 8 and then 3 bytes, while 0 or less writes nothing.
     */
    public final void writePadding(int size) throws IOException {
        byte[] b = this.scratch;
        for (int i = 8; i-- > 0; ) {
            b[i] = 0;
        }

        while (size > 8) {
            this.writeBuffered(this.scratch, 0, 8);
            size -= 8;
        }
        if (size > 0) {
            this.writeBuffered(this.scratch, 0, size);
        }
    }

    /**
     * writeGlobals reads the password, so it must be set before that call for encryption to
     * happen.
     */
    public final void setFilePassword(String password) {
        this.passphrase = password;
    }

    /**
     * Used for the 0x005C record outside header-only mode; null writes an empty name.
     */
    public final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Two bytes per character, with no length or flag byte.
     */
    public final void writeCharsAsShorts(String s) throws IOException {
        this.cache.setText(s);
        int len = this.cache.length;
        for (int i = 0; i < len; i++) {
            this.writeShort((short)this.cache.chars[i]);
        }
    }

    /**
     * Stores a two-byte length, a flag byte of 1 and the encoded text straight into the buffer,
     * outside writeBuffered. No continuation record is made, so the open record must have room.
     * The length is the character count, while readPos advances by the encoder's byte count plus
     * 3.
     */
    final void writeUnicodeHeader(String text) {
        short len = (short)text.length();

        // Write length (2 bytes, little-endian)
        this.buffer[this.readPos] = (byte)len;
        this.buffer[this.readPos + 1] = (byte)(len >> 8);

        // Write unicode flag (always 1 = wide)
        this.buffer[this.readPos + 2] = 1;

        UnicodeEncoder encoder = new UnicodeEncoder();
        TextBuffer fixedText = new TextBuffer(text);
        byte[] encoded = new byte[fixedText.length * 2];
        int encodedByteLen = encoder.encode(encoded, fixedText, 0, fixedText.length);

        System.arraycopy(encoded, 0, this.buffer, this.readPos + 3, encodedByteLen);
        this.readPos += encodedByteLen + 3;
    }
}
