/*
 * Holds one 128-byte directory entry of an OleCompoundDocument, both as decoded fields and as its
 * raw bytes, read from and written back to the document's directoryStream at entry index times
 * 128. readHeader decodes the name, type, flags and five ints from fixed offsets. writeHeader
 * encodes them back into raw, leaving the other bytes as they were, writes only when dirty, and
 * then marks the document header dirty. compareName orders names by length first and then by
 * collation.
 */
package app.stream;

import java.io.IOException;
import java.text.Collator;

class DirectoryRecord {
    StringBuffer name = new StringBuffer(32);
    byte type;
    byte flags;
    int blockStart;
    int blockEnd;
    int nextBlock;
    int blockCount;
    int extra;
    int index;
    byte[] raw = new byte[128];
    boolean dirty;
    /**
     * One shared default-locale Collator, which compareName uses for names of equal length.
     */
    static final Collator collator = Collator.getInstance();

    final int compareName(String other) {
        // Shorter names sort first whatever their content, so "b" comes before "aa".
        int result = name.length() - other.length();
        if (result == 0) result = collator.compare(name.toString(), other);
        return result;
    }

    final void initialize(int firstBlock, int entryType) {
        // Clears raw so that bytes not covered by the decoded fields are zero when the entry is
        // written.
        for (int i = 0; i < raw.length; i++) raw[i] = 0;
        name.setLength(0);
        type = (byte) entryType;
        flags = 1;
        blockStart = -1;
        blockEnd = -1;
        nextBlock = -1;
        blockCount = -2;
        extra = 0;
        // Marked dirty so the next writeHeader stores the new entry.
        dirty = true;
    }

    final boolean readHeader(OleCompoundDocument doc, int entryIndex) throws IOException {
        OleStream stream = doc.directoryStream;
        index = entryIndex;
        if (!stream.seekTo(entryIndex * 128L))
            return false;
        if (stream.readBytes(raw, 0, 128) == 128) {
            // The name length in bytes, low byte first, sits at offset 64; the loop stops at half
            // of it, at 32 characters or at a zero character.
            int nameBytes = (raw[64] & 0xFF) | ((raw[65] & 0xFF) << 8);
            name.setLength(0);
            for (int i = 0; i < nameBytes / 2 && i < 32; i++) {
                // Each character takes two bytes, low byte first.
                char ch = (char) (raw[i * 2] & 0xFF | ((raw[i * 2 + 1] & 0xFF) << 8));
                if (ch == 0) break;
                name.append(ch);
            }
            type = raw[66];
            flags = raw[67];
            blockStart = OleCompoundDocument.readInt(raw, 68);
            blockEnd = OleCompoundDocument.readInt(raw, 72);
            nextBlock = OleCompoundDocument.readInt(raw, 76);
            blockCount = OleCompoundDocument.readInt(raw, 116);
            extra = OleCompoundDocument.readInt(raw, 120);
            // Just read, so nothing needs writing back.
            dirty = false;
            return true;
        }
        return false;
    }

    final void setName(String newName) {
        name.setLength(0);
        name.append(newName);
        dirty = true;
    }

    final void writeHeader(OleCompoundDocument doc) throws IOException {
        if (!dirty) return;
        int len = name.length();
        // The byte count includes one character beyond the name, so "Root" stores 10.
        raw[64] = (byte) ((len + 1) * 2 & 0xFF);
        raw[65] = (byte) ((len + 1) * 2 >> 8 & 0xFF);
        for (int i = 0; i < len; i++) {
            char ch = i >= len ? 0 : name.charAt(i);
            raw[i * 2] = (byte) (ch & 0xFF);
            raw[i * 2 + 1] = (byte) (ch >> 8 & 0xFF);
        }
        raw[66] = type;
        raw[67] = flags;
        OleCompoundDocument.writeInt(raw, 68, blockStart);
        OleCompoundDocument.writeInt(raw, 72, blockEnd);
        OleCompoundDocument.writeInt(raw, 76, nextBlock);
        OleCompoundDocument.writeInt(raw, 116, blockCount);
        OleCompoundDocument.writeInt(raw, 120, extra);
        doc.directoryStream.seekTo(index * 128);
        doc.directoryStream.writeBytes(raw, 0, 128);
        dirty = false;
        // Tells the owning document that its header needs saving too.
        doc.headerDirty = true;
    }

    final void updateAndSave(OleCompoundDocument doc, int newExtra, int newBlockCount) throws IOException {
        // Sibling links may have been written through another record since this one was read.
        if (index > 0) readHeader(doc, index);
        // Only a changed value marks the record dirty, so writeHeader skips the write when both
        // values already match.
        if (extra != newExtra) {
            extra = newExtra;
            dirty = true;
        }
        if (blockCount != newBlockCount) {
            blockCount = newBlockCount;
            dirty = true;
        }
        writeHeader(doc);
    }
}
