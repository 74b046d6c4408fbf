/*
 * Writes a small ARGB image with PngWriter, then sniffs the bytes, selects a decoder, decodes,
 * converts to ARGB and compares every pixel. Each pixel's channels are derived from its
 * coordinates, so a swapped row or column fails on a distinct value.
 */
package app.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import image.png.ImageDecoder;
import image.png.RasterImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class PngWriterTest {
    @Test
    public void writtenImageDecodesToTheSamePixels() throws Exception {
        BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                image.setRGB(x, y, 0xFF000000 | (x * 50) << 16 | (y * 100) << 8 | (x + y) * 20);
        // One half-transparent pixel makes the alpha channel part of the round trip.
        image.setRGB(4, 2, 0x80102030);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PngWriter(image, true).write(out);
        byte[] data = out.toByteArray();

        ImageDecoder decoder = ImageDecoder.select(ImageDecoder.sniff(data, 0));
        RasterImage raster = decoder.decode(data, 0);
        assertNotNull(raster);
        raster = raster.toArgb();
        assertEquals(5, raster.width);
        assertEquals(3, raster.height);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                assertEquals("pixel " + x + "," + y, image.getRGB(x, y), raster.argb[y * 5 + x]);
    }
}
