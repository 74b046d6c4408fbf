/*
 * Converts an AWT Image into one flat array of interleaved samples, rows stored top to bottom:
 * red, green, blue and optionally alpha for each pixel, as one byte per sample at depth 8 or two
 * big-endian bytes at depth 16. The constructor gets the dimensions through a PixelConsumer, sizes
 * the array and fills all of it at once through readPixels, so every conversion happens up front.
 * After that, nextRow hands out a copy of one row per call and advances a cursor that is never
 * reset.
 */
package app.png;

import com.mirafen.PixelConsumer;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

public class PixelSource {
    private Image image;
    private byte[] pixelData;
    private int width;
    private int height;
    private int bitDepth;
    /**
     * Index of the row the next nextRow call returns; it starts at 0 and only increases.
     */
    private int currentRow;
    private boolean hasAlpha = false;

    public PixelSource(Image img, int bitsPerSample, boolean alpha) {
        image = img;
        bitDepth = bitsPerSample;
        hasAlpha = alpha;
        byte samples = (byte) (hasAlpha ? 4 : 3);
        PixelConsumer consumer = new PixelConsumer(image);
        consumer.produce();
        width = consumer.width;
        height = consumer.height;
        currentRow = 0;
        // Bytes per row times rows: for a 10 by 2 image at depth 8 with alpha, 10 * 8 / 8 * 4 * 2
        // = 80 bytes.
        pixelData = new byte[width * bitDepth / 8 * samples * height];
        for (int i = 0; i < pixelData.length; i++)
            pixelData[i] = 0;
        // Must run after width, height and pixelData are set, because it grabs exactly width by
        // height pixels into that array.
        readPixels();
    }

    private void readPixels() {
        int[] pixels = new int[width * height];
        // Grabs the whole image as one int per pixel, row-major, with the scan width equal to the
        // image width.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            new Exception("Image fetch interrupted.");
        }
        if ((grabber.getStatus() & 128) != 0) {
            new Exception("Image fetch aborted or error.");
        }
        ColorModel model = grabber.getColorModel();
        ColorModel rgbModel = ColorModel.getRGBdefault();
        // Incremented before every store, so the first write lands at 0 and index then points at
        // the last byte written.
        int index = -1;
        int rgb;
        int r;
        int g;
        int b;
        int a;
        // The general loop handles a non-default colour model or a depth other than 8; the packed
        // default-RGB case at depth 8 takes the shorter loop below.
        if (model != rgbModel || bitDepth != 8) {
            for (int i = 0; i < pixels.length; i++) {
                if (model == rgbModel) {
                    // Default RGB packs alpha in the top byte, then red, green and blue, so shifts
                    // of 24, 16, 8 and 0 pull them out.
                    rgb = pixels[i];
                    r = rgb >>> 16 & 255;
                    g = rgb >>> 8 & 255;
                    b = rgb & 255;
                    a = rgb >>> 24 & 255;
                } else {
                    r = model.getRed(pixels[i]);
                    g = model.getGreen(pixels[i]);
                    b = model.getBlue(pixels[i]);
                    a = model.getAlpha(pixels[i]);
                }
                // Samples here are 0-255, so each is scaled to the full 16-bit range.
                if (bitDepth == 16) {
                    // Multiplying by 257 repeats the byte in both halves, so 200 (0xC8) becomes
                    // 51400 and is written as the two bytes 0xC8 0xC8.
                    r *= 257;
                    g *= 257;
                    b *= 257;
                    a *= 257;
                    // High byte first, because each 16-bit sample is stored big-endian.
                    pixelData[++index] = (byte) (r >> 8 & 255);
                    pixelData[++index] = (byte) (r & 255);
                    pixelData[++index] = (byte) (g >> 8 & 255);
                    pixelData[++index] = (byte) (g & 255);
                    pixelData[++index] = (byte) (b >> 8 & 255);
                    pixelData[++index] = (byte) (b & 255);
                    if (hasAlpha) {
                        pixelData[++index] = (byte) (a >> 8 & 255);
                        pixelData[++index] = (byte) (a & 255);
                    }
                } else {
                    // A fully transparent pixel has all three colour bytes set to 255 whatever the
                    // source held; when alpha is kept, its 0 is still written after them.
                    if (a == 0) {
                        pixelData[++index] = -1;
                        pixelData[++index] = -1;
                        pixelData[++index] = -1;
                    } else {
                        pixelData[++index] = (byte) r;
                        pixelData[++index] = (byte) g;
                        pixelData[++index] = (byte) b;
                    }
                    // Without alpha a pixel takes only three bytes and its alpha value is dropped.
                    if (hasAlpha) pixelData[++index] = (byte) a;
                }
            }
        } else {
            for (int i = 0; i < pixels.length; i++) {
                rgb = pixels[i];
                r = rgb >>> 16 & 255;
                g = rgb >>> 8 & 255;
                b = rgb & 255;
                a = rgb >>> 24 & 255;
                // The same transparent-to-255 rule as the general loop.
                if (a == 0) {
                    pixelData[++index] = -1;
                    pixelData[++index] = -1;
                    pixelData[++index] = -1;
                } else {
                    pixelData[++index] = (byte) r;
                    pixelData[++index] = (byte) g;
                    pixelData[++index] = (byte) b;
                }
                if (hasAlpha) pixelData[++index] = (byte) a;
            }
        }
    }

    public final byte[] nextRow() {
        // Returns null once every row has been handed out; callers use that as the end signal.
        if (currentRow >= height) return null;
        byte samples = (byte) (hasAlpha ? 4 : 3);
        // A fresh array on each call, so a caller may keep or modify a row without touching
        // pixelData.
        byte[] row = new byte[width * bitDepth / 8 * samples];
        int index;
        // Start of the row: for width 10 at depth 8 without alpha each row is 30 bytes, so row 2
        // begins at 60.
        index = currentRow * width * bitDepth / 8 * samples;
        int extra = 0;
        System.arraycopy(pixelData, index, row, 0, row.length);
        ++currentRow;
        return row;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getBitDepth() {
        return bitDepth;
    }
}
