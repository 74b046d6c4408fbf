/*
 * A buffered InputStream over a stream, a RandomAccessFile or a fixed byte array; the file and
 * recorded-stream forms can be rewound to their start. For a file, rewind just seeks to 0. For a
 * plain stream, beginRecording starts keeping a copy of each buffer's contents as fillBuffer
 * replaces it. rewind then makes fillBuffer serve those copies in order, then the last buffer read
 * from the source, and then resume reading the source. All reads go through buffer, bufferPos and
 * validCount, which fillBuffer resets on each refill.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ResettableInputStream extends InputStream {
    byte[] buffer;
    int bufferPos;
    int validCount;
    private Vector chunks;
    private boolean replaying;
    private int chunkIndex;
    private int totalRead;
    InputStream source;
    private int initialValid;
    private byte[] initialBuffer;
    RandomAccessFile file;
    ObjectInput objectInput;

    public ResettableInputStream(InputStream in) {
        source = in;
        // initialBuffer is kept apart from buffer because replay points buffer at saved chunks and
        // later back at this array.
        buffer = initialBuffer = new byte[7168 * 4];
    }

    public ResettableInputStream(RandomAccessFile raf) {
        file = raf;
        buffer = new byte[7168 * 4];
    }

    public ResettableInputStream(byte[] data) {
        buffer = data;
        // The whole array is valid at once; with no source, a refill yields nothing, so reading
        // ends after these bytes.
        validCount = data.length;
    }

    private final void saveChunk() {
        // Copies only the valid bytes, and only while recording, so chunks hold exactly what was
        // read, in order.
        if (chunks == null || validCount <= 0) return;
        byte[] chunk = new byte[validCount];
        System.arraycopy(buffer, 0, chunk, 0, validCount);
        chunks.addElement(chunk);
    }

    public final void discardMark() {
        chunks = null;
    }

    public final boolean beginRecording() {
        // A file can be rewound by seeking, so it needs no recording; a byte array or object input
        // returns false.
        if (file != null) return true;
        if (source != null) {
            chunks = new Vector();
            return true;
        }
        return false;
    }

    final void fillBuffer(int request) throws IOException {
        if (source != null) {
            bufferPos = 0;
            // While replaying, saved chunks come first, then initialBuffer with its last valid
            // count, which was never saved; if that held data, the next call ends replay and falls
            // through to a live read.
            if (replaying) {
                int n = chunks.size();
                if (chunkIndex < n) {
                    buffer = (byte[]) chunks.elementAt(chunkIndex++);
                    validCount = buffer.length;
                } else if (chunkIndex == n) {
                    buffer = initialBuffer;
                    validCount = initialValid;
                    ++chunkIndex;
                } else if (initialValid > 0) {
                    replaying = false;
                }
            }
            if (!replaying) {
                // Saves the buffer that the source read is about to overwrite.
                saveChunk();
                initialValid = 0;
                validCount = 0;
                validCount = source.read(buffer);
                // End of stream leaves validCount at 0, which read treats as no more data.
                if (validCount < 0) validCount = 0;
                initialValid = validCount;
            }
        } else if (objectInput != null) {
            bufferPos = 0;
            // Object and file reads ask only for the bytes still wanted, while a stream read fills
            // as much of buffer as the source returns.
            validCount = objectInput.read(buffer, 0, request);
            if (validCount < 0) validCount = 0;
        } else if (file != null) {
            bufferPos = 0;
            validCount = file.read(buffer, 0, request);
            if (validCount < 0) validCount = 0;
        } else {
            validCount = 0;
            bufferPos = 0;
        }
    }

    public final boolean hasSource() {
        return file != null || source != null;
    }

    public final int read() throws IOException {
        if (bufferPos < validCount) return buffer[bufferPos++] & 0xFF;
        fillBuffer(1);
        if (bufferPos < validCount) return buffer[bufferPos++] & 0xFF;
        return -1;
    }

    public final int read(byte[] out) throws IOException {
        return read(out, 0, out.length);
    }

    public final int readUpTo(byte[] out, int requested) throws IOException {
        return read(out, 0, requested);
    }

    public final int read(byte[] out, int offset, int requested) throws IOException {
        int start = offset;
        int end = start + requested;
        do {
            // Copies the smaller of what is still wanted and what is buffered: with 10 bytes
            // buffered and a 25-byte request it copies 10, then refills asking for 15.
            int avail = end - offset <= validCount - bufferPos ? end - offset : validCount - bufferPos;
            System.arraycopy(buffer, bufferPos, out, offset, avail);
            bufferPos += avail;
            // Only this method adds to totalRead; the single-byte read does not.
            totalRead += avail;
            offset += avail;
            if (offset == end) break;
            int count = end - offset;
            // If the refill brings no bytes, the loop ends and a short count is returned.
            fillBuffer(count);
        } while (validCount != 0);
        // Returns -1 only when nothing was copied for a non-empty request; a zero-length request
        // returns 0.
        if (offset == start && end > start) return -1;
        return offset - start;
    }

    public final void rewind() throws IOException {
        if (file != null) file.seek(0L);
        else replaying = true;
        // Dropping the buffered bytes forces the next read to refill, either from position 0 of
        // the file or from the first saved chunk.
        validCount = 0;
        bufferPos = 0;
        chunkIndex = 0;
    }

    public final void seekTo(long offset) throws IOException {
        if (file != null) {
            file.seek(offset);
            return;
        }
        if (source != null && (source instanceof InputStreamBase)) {
            ((InputStreamBase) source).seek(offset);
            // Buffered bytes belong to the old position, so they are discarded.
            initialValid = validCount = 0;
            bufferPos = 0;
        } else {
            throw new IOException("Seek failed");
        }
    }

    public final int getTotalRead() {
        return totalRead;
    }
}
