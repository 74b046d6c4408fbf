/*
 * Writes the parts of a PNG stream that depend on the pixels: the signature, a 13-byte header
 * chunk, the compressed image data and the end chunk, with every chunk framed by
 * PngFilter.writeChunk. writeImageData pulls rows from the PixelSource until it returns null,
 * passes each row and the row before it to PngFilter.filterScanline, and streams the filtered
 * bytes through one Deflater into outBuffer. Whenever that buffer fills, it is written as one data
 * chunk, so every data chunk except the last holds exactly outputSize bytes; finish writes out the
 * rest. PngWriter calls the four write methods in order.
 */
package app.png;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public class PngDataWriter implements PngChunkTypes {
    private PixelSource pixelSource;
    private PngFilter filter;
    private boolean hasAlpha = false;
    private byte[] row;
    private byte[] previousRow;
    /**
     * Holds compressed bytes not yet written; outLength counts them, and they carry over from one
     * row to the next.
     */
    private byte[] outBuffer;
    private byte[] filtered;
    private Deflater deflater;
    private int outLength;

    public PngDataWriter(PixelSource src, int outputSize, PngFilter flt, boolean alpha) {
        pixelSource = src;
        filter = flt;
        hasAlpha = alpha;
        byte bytesPerSample = (byte) (hasAlpha ? 4 : 3);
        deflater = new Deflater();
        outBuffer = new byte[outputSize];
        // The default strategy and default compression level of java.util.zip.Deflater.
        deflater.setStrategy(0);
        deflater.setLevel(-1);
        row = new byte[pixelSource.getWidth() * pixelSource.getBitDepth() / 8 * bytesPerSample];
        previousRow = new byte[pixelSource.getWidth() * pixelSource.getBitDepth() / 8 * bytesPerSample];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0;
            previousRow[i] = 0;
        }
    }

    protected final void writeImageData(DataOutputStream out) throws IOException {
        if (deflater == null) {
            deflater = new Deflater();
            deflater.setStrategy(0);
            deflater.setLevel(-1);
        }
        outLength = 0;
        do {
            // On the first pass, row still holds the zeroed array from the constructor, so the
            // first scanline is filtered against zeros; after that it is the previous scanline.
            previousRow = row;
            row = pixelSource.nextRow();
            if (row == null) break;
            filterAndDeflate(out);
        } while (true);
        finish(out);
    }

    private void filterAndDeflate(DataOutputStream out) throws IOException {
        filtered = filter.filterScanline(row, previousRow, pixelSource.getBitDepth());
        deflate(out);
    }

    private void deflate(DataOutputStream out) throws IOException {
        deflater.setInput(filtered, 0, filtered.length);
        // Each pass writes into the free tail of outBuffer; once needsInput is true the deflater
        // has taken this whole row, and output it still holds comes out with later rows or in
        // finish.
        do {
            int written = deflater.deflate(outBuffer, outLength, outBuffer.length - outLength);
            outLength += written;
            if (outLength == outBuffer.length) {
                // A full buffer becomes one chunk, and compression continues from offset 0.
                filter.writeChunk(out, chunkData, outBuffer, outLength);
                outLength = 0;
            }
        } while (!deflater.needsInput());
    }

    private void finish(DataOutputStream out) throws IOException {
        deflater.finish();
        do {
            int written = deflater.deflate(outBuffer, outLength, outBuffer.length - outLength);
            outLength += written;
            // The final chunk is written even when only partly filled, once the stream has
            // finished.
            if (deflater.finished() || outLength == outBuffer.length) {
                filter.writeChunk(out, chunkData, outBuffer, outLength);
                outLength = 0;
            }
        } while (!deflater.finished());
        // Ending frees the native memory; a later call creates a fresh deflater.
        deflater.end();
        deflater = null;
    }

    protected final void writeSignature(DataOutputStream out) throws IOException {
        out.write(pngSignature);
    }

    protected final void writeEnd(DataOutputStream out) throws IOException {
        byte[] value = new byte[1];
        value[0] = 0;
        // Length 0, so only the type and CRC follow the length field; the one-byte array is not
        // written.
        filter.writeChunk(out, chunkEnd, value, 0);
    }

    protected final void writeHeader(DataOutputStream out) throws IOException {
        byte colorType = 2;
        // Colour type 2 is truecolour; setting bit 4 gives 6, truecolour with alpha, which matches
        // the four samples per pixel that PixelSource produces in that case.
        if (hasAlpha) colorType = (byte) (colorType | 4);
        byte[] value = new byte[13];
        // Width and height are each written as four big-endian bytes.
        value[0] = (byte) (pixelSource.getWidth() >> 24 & 255);
        value[1] = (byte) (pixelSource.getWidth() >> 16 & 255);
        value[2] = (byte) (pixelSource.getWidth() >> 8 & 255);
        value[3] = (byte) (pixelSource.getWidth() & 255);
        value[4] = (byte) (pixelSource.getHeight() >> 24 & 255);
        value[5] = (byte) (pixelSource.getHeight() >> 16 & 255);
        value[6] = (byte) (pixelSource.getHeight() >> 8 & 255);
        value[7] = (byte) (pixelSource.getHeight() & 255);
        value[8] = (byte) pixelSource.getBitDepth();
        value[9] = colorType;
        // The compression, filter and interlace methods are all 0.
        value[10] = 0;
        value[11] = 0;
        value[12] = 0;
        filter.writeChunk(out, chunkHeader, value, 13);
    }
}
