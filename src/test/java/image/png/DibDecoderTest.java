/*
 * Checks that a hand-built BITMAPINFOHEADER DIB, sniffed and decoded through ImageDecoder, gives
 * back the RGB values it was built from. dib writes the header, an optional palette and padded
 * bottom-up rows through le. decode picks a decoder from the sniffed format, decodes from offset 0
 * and converts the result to ARGB. Each test compares every pixel's low 24 bits with the array it
 * encoded, in top-down order.
 */
package image.png;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class DibDecoderTest {
    /**
     * Writes the low `bytes` bytes of value, least significant first; for example, 40 over 4 bytes
     * gives 28 00 00 00.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i) & 255);
    }

    /** A BITMAPINFOHEADER DIB, bottom row first, rows padded to four bytes. */
    private static byte[] dib(int width, int height, int bits, int[] palette, int[][] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 40, 4);
        le(out, width, 4);
        le(out, height, 4);
        le(out, 1, 2);
        le(out, bits, 2);
        le(out, 0, 4);
        le(out, 0, 4);
        le(out, 0, 4);
        le(out, 0, 4);
        // Stores the palette length as the colours-used count, and the entries follow the 40-byte
        // header at four bytes each.
        le(out, palette == null ? 0 : palette.length, 4);
        le(out, 0, 4);
        if (palette != null)
            for (int c : palette)
                le(out, c, 4);
        // Rounds the row size up to a multiple of four bytes; for example, width 3 at 8 bits gives
        // (24+31)/32*4 = 4, leaving one pad byte per row.
        int stride = (width * bits + 31) / 32 * 4;
        // Writes the last array row first, because a positive height means the rows are stored
        // bottom-up.
        for (int y = height - 1; y >= 0; y--) {
            int n = 0;
            for (int x = 0; x < width; x++) {
                if (bits == 8) {
                    out.write(rows[y][x]);
                    n++;
                } else {
                    le(out, rows[y][x], 3);
                    n += 3;
                }
            }
            for (; n < stride; n++)
                out.write(0);
        }
        return out.toByteArray();
    }

    private static RasterImage decode(byte[] data) {
        ImageDecoder decoder = ImageDecoder.select(ImageDecoder.sniff(data, 0));
        return decoder.decode(data, 0).toArgb();
    }

    @Test
    public void paletteDibDecodesToItsColours() {
        int[] palette = {0xFF0000, 0x00FF00, 0x0000FF, 0x123456};
        int[][] rows = {{0, 1, 2}, {3, 2, 1}};
        RasterImage image = decode(dib(3, 2, 8, palette, rows));
        assertEquals(3, image.width);
        assertEquals(2, image.height);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 3; x++)
                assertEquals(palette[rows[y][x]], image.argb[y * 3 + x] & 0xFFFFFF);
    }

    @Test
    public void trueColourDibDecodesToItsPixels() {
        int[][] rows = {{0xFF0000, 0x00FF00}, {0x0000FF, 0xABCDEF}};
        RasterImage image = decode(dib(2, 2, 24, null, rows));
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                assertEquals(rows[y][x], image.argb[y * 2 + x] & 0xFFFFFF);
    }
}
