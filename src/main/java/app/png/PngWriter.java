/*
 * Encodes an AWT Image as a truecolour PNG with 8 bits per sample, with or without alpha, onto an
 * output stream. The constructor converts every pixel at once through PixelSource. write then
 * builds a PngFilter and a PngDataWriter and writes the signature, header, image data and end
 * chunk in that order.
 */
package app.png;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PngWriter implements PngChunkTypes {
    private PixelSource pixelSource;
    private boolean alpha;

    public PngWriter(Image img, boolean alphaChannel) {
        alpha = alphaChannel;
        pixelSource = new PixelSource(img, 8, alphaChannel);
    }

    public final void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        PngFilter filter = new PngFilter(alpha);
        // 8192 is the size of the compressed-data buffer, and so the size of each full data chunk.
        PngDataWriter writer = new PngDataWriter(pixelSource, 8192, filter, alpha);
        writer.writeSignature(data);
        writer.writeHeader(data);
        writer.writeImageData(data);
        writer.writeEnd(data);
        // Flushes the buffered wrapper but does not close the caller's stream.
        data.flush();
    }
}
