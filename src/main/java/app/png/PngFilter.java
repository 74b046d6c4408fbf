/*
 * Frames PNG chunks and applies per-row filters. writeChunk writes the length, type and data, then
 * a CRC-32 over the type and data. It reuses one CRC32 instance and resets it for each chunk, so
 * calls on one instance must not overlap. filterScanline puts a filter-type byte in front of a
 * row; with multiFilter false, as the constructor sets it, it returns the row unchanged as type 0,
 * and otherwise it also runs the sub, up, average and Paeth variants into a shared buffer and
 * compares the sums they return.
 */
package app.png;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class PngFilter implements PngChunkTypes {
    private CRC32 crc = new CRC32();
    private boolean hasAlpha = false;
    private boolean multiFilter = false;

    public PngFilter(boolean alpha) {
        hasAlpha = alpha;
        multiFilter = false;
    }

    public final int getCrc() {
        // getValue holds the 32-bit CRC in a long; the cast keeps its low 32 bits, which writeInt
        // writes big-endian.
        return (int) crc.getValue();
    }

    public final void resetCrc() {
        crc.reset();
    }

    public final void updateCrc(byte[] value) {
        crc.update(value, 0, value.length);
    }

    public final void updateCrc(byte[] value, int valueLength) {
        crc.update(value, 0, valueLength);
    }

    public final void writeChunk(DataOutputStream stream, byte[] chunkType, byte[] value, int valueLength) throws IOException {
        // The length counts only the data bytes, not the type or the CRC.
        stream.writeInt(valueLength);
        stream.write(chunkType);
        stream.write(value, 0, valueLength);
        // The CRC covers the type and data but not the length field.
        resetCrc();
        updateCrc(chunkType);
        updateCrc(value, valueLength);
        stream.writeInt(getCrc());
    }

    public final byte[] filterScanline(byte[] scanline, byte[] prev, int bitDepth) {
        int samples = hasAlpha ? 4 : 3;
        // Bytes per whole pixel: 8-bit RGBA gives 4 and 16-bit RGB gives 6; the filters reach back
        // within the row by this many bytes.
        int bytesPerPixel = bitDepth / 8 * (byte) samples;
        // One extra byte at the front holds the filter type.
        byte[] result = new byte[scanline.length + 1];
        filterNone(scanline, result);
        if (!multiFilter) return result;
        byte[] buffer = new byte[scanline.length + 1];
        int min = sumBytes(result);
        int value = filterSub(scanline, buffer, bytesPerPixel);
        if (value < min) {
            result = buffer;
            min = value;
        }
        value = filterUp(scanline, prev, buffer);
        if (value < min) {
            result = buffer;
            min = value;
        }
        value = filterAverage(scanline, prev, buffer, bytesPerPixel);
        if (value < min) {
            result = buffer;
            min = value;
        }
        value = filterPaeth(scanline, prev, buffer, bytesPerPixel);
        if (value < min) result = buffer;
        return result;
    }

    public final void filterNone(byte[] scanline, byte[] out) {
        out[0] = 0;
        System.arraycopy(scanline, 0, out, 1, out.length - 1);
    }

    public final int sumBytes(byte[] bytes) {
        int sum = 0;
        for (int i = 1; i < bytes.length; i++) {
            // Counts bytes as unsigned 0 to 255 and skips the filter-type byte at index 0.
            int mask = bytes[i] & 0xFF;
            sum += mask;
        }
        return sum;
    }

    public final int filterSub(byte[] scanline, byte[] out, int bytesPerPixel) {
        int sum = out[0];
        out[0] = 1;
        for (int i = 1; i < out.length; i++) {
            byte previous = i - 1 - bytesPerPixel >= 0 ? scanline[i - 1 - bytesPerPixel] : 0;
            out[i] = subtract(scanline[i - 1], previous);
            // Math.abs on the signed byte scores a wrapped value such as 0xFF as 1, so small
            // differences in either direction count as cheap.
            sum += Math.abs(out[i]);
        }
        return sum;
    }

    public final int filterUp(byte[] scanline, byte[] prev, byte[] out) {
        int sum = 0;
        out[0] = 2;
        for (int i = 1; i < out.length; i++) {
            out[i] = subtract(scanline[i - 1], prev[i - 1]);
            sum += Math.abs(out[i]);
        }
        return sum;
    }

    public final int filterAverage(byte[] scanline, byte[] prev, byte[] out, int bytesPerPixel) {
        int sum = 0;
        out[0] = 3;
        for (int i = 1; i < out.length; i++) {
            byte left = scanline[i - 1];
            byte upper = i - 1 - bytesPerPixel >= 0 ? scanline[i - 1 - bytesPerPixel] : 0;
            byte top = prev[i - 1];
            // The prediction is the floor of the mean of the byte one pixel back in this row and
            // the byte at the same place in prev; for 0 and 255 it is 127.
            out[i] = (byte) (unsigned(left) - (unsigned(upper) + unsigned(top)) / 2);
            sum += Math.abs(out[i]);
        }
        return sum;
    }

    public final int filterPaeth(byte[] scanline, byte[] prev, byte[] out, int bytesPerPixel) {
        int sum = 0;
        out[0] = 4;
        for (int i = 1; i < out.length; i++) {
            byte upper = i - 1 - bytesPerPixel >= 0 ? prev[i - 1 - bytesPerPixel] : 0;
            byte top = prev[i - 1];
            // Predicts from the byte one pixel back in this row, the byte above it in prev and the
            // byte diagonally back in prev, with zeros before the start of the row.
            byte value = paeth(i - 1 - bytesPerPixel >= 0 ? scanline[i - 1 - bytesPerPixel] : 0, top, upper);
            out[i] = subtract(scanline[i - 1], value);
            sum += Math.abs(out[i]);
        }
        return sum;
    }

    private byte paeth(byte a, byte b, byte c) {
        // Picks whichever of a, b or c is nearest to a + b - c, preferring a and then b on ties:
        // a=10, b=20, c=15 gives p=15 and distances 5, 5 and 0, so c.
        int p = unsigned(a) + unsigned(b) - unsigned(c);
        int pa = Math.abs(p - unsigned(a));
        int pb = Math.abs(p - unsigned(b));
        int pc = Math.abs(p - unsigned(c));
        if (pa <= pb && pa <= pc) return a;
        if (pb <= pc) return b;
        return c;
    }

    private byte subtract(byte x, byte y) {
        // Wraps modulo 256: 10 minus 250 is -240, which casts to 16.
        return (byte) (unsigned(x) - unsigned(y));
    }


    private final int unsigned(byte b) {
        int mask = b & 0xFF;
        return mask;
    }
}
