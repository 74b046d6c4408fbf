package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program adds pictures from PNG and BMP data, and reads a workbook with a Windows
 * metafile picture; they paint. The test builds all of its picture and workbook bytes itself.
 */
public class PictureTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static final int ORANGE = 0xffc800, BLUE = 0x0000ff, RED = 0xff0000;

    @BeforeClass
    public static void setHome() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
    }

    /** 60 by 40: orange, a blue oval in the middle and a red square in the top left corner. */
    static byte[] picture(String format) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(ORANGE));
        g.fillRect(0, 0, 60, 40);
        g.setColor(new Color(BLUE));
        g.fillOval(10, 5, 40, 30);
        g.setColor(new Color(RED));
        g.fillRect(0, 0, 10, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Rows 0..10 and columns 0..10; pictures load in the background, so again until it holds still. */
    static BufferedImage draw(View v) throws Exception {
        BufferedImage last = Pixels.draw(v, 700, 300, 0, 0, 10, 10);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(i == 0 ? 1000 : 200);
            BufferedImage image = Pixels.draw(v, 700, 300, 0, 0, 10, 10);
            int red = Pixels.count(image, RED), blue = Pixels.count(image, BLUE);
            if (red > 0 && red == Pixels.count(last, RED) && blue == Pixels.count(last, BLUE)) {
                return image;
            }
            last = image;
        }
        return last;
    }

    static Rectangle box(BufferedImage image, int x1, int x2, int rgb) {
        return Pixels.box(image, x1, x2, rgb);
    }

    /** The picture fills its box the right way up: red at the top left, blue in the middle. */
    static void assertPainted(BufferedImage image, int x1, int x2) {
        Rectangle all = box(image, x1, x2, ORANGE);
        Rectangle red = box(image, x1, x2, RED);
        Rectangle blue = box(image, x1, x2, BLUE);
        assertNotNull(all);
        assertNotNull(red);
        assertNotNull(blue);
        assertTrue(all.width > 60 && all.height > 40);
        assertEquals(all.x, red.x, 1);
        assertEquals(all.y, red.y, 1);
        assertEquals(all.width / 6.0, red.width, 2);
        assertEquals(all.height / 4.0, red.height, 2);
        assertEquals(all.getCenterX(), blue.getCenterX(), 2);
        assertEquals(all.getCenterY(), blue.getCenterY(), 2);
    }

    @Test
    public void picturesFromPngAndBmpPaint() throws Exception {
        View v = new View();
        byte[] png = picture("png");
        GRObject first = v.addPicture(1, 1, 3, 6, png);
        GRObject second = v.addPicture(5, 1, 7, 6, picture("bmp"));
        BufferedImage image = draw(v);
        int middle = box(image, 0, 700, ORANGE).x + box(image, 0, 700, ORANGE).width / 2;
        assertPainted(image, 0, middle);
        assertPainted(image, middle, 700);
    }

    /** Little-endian 16 bit values. */
    static void u16(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v & 255);
            out.write((v >> 8) & 255);
        }
    }

    static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v, v >>> 16);
    }

    static void add(ByteArrayOutputStream out, ByteArrayOutputStream part) {
        out.write(part.toByteArray(), 0, part.size());
    }

    /** A metafile record: its size in words, its function and parameters. */
    static void wmf(ByteArrayOutputStream out, int function, int... params) {
        u32(out, 3 + params.length);
        u16(out, function);
        u16(out, params);
    }

    /**
     * A placeable Windows metafile, 200 by 100 units: a red rectangle over the left half and a
     * blue ellipse over the right half, each with a black pen.
     */
    static byte[] metafile() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        wmf(body, 0x020B, 0, 0); // SetWindowOrg
        wmf(body, 0x020C, 100, 200); // SetWindowExt
        wmf(body, 0x02FC, 0, 0x00ff, 0, 0); // CreateBrushIndirect: solid, COLORREF red
        wmf(body, 0x012D, 0); // SelectObject 0
        wmf(body, 0x02FA, 0, 1, 0, 0, 0); // CreatePenIndirect: solid black
        wmf(body, 0x012D, 1);
        wmf(body, 0x041B, 100, 100, 0, 0); // Rectangle: bottom, right, top, left
        wmf(body, 0x02FC, 0, 0, 0x00ff, 0); // solid blue brush
        wmf(body, 0x012D, 2);
        wmf(body, 0x0418, 100, 200, 0, 100); // Ellipse
        wmf(body, 0x0000); // EOF
        return placeable(body, 3);
    }

    /** The records of body behind a placeable header, 200 by 100 units, with that many objects. */
    static byte[] placeable(ByteArrayOutputStream body, int objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Placeable header: key, handle, bounds, 96 units an inch, reserved, checksum.
        u16(out, 0xCDD7, 0x9AC6, 0, 0, 0, 200, 100, 96, 0, 0);
        u16(out, 0xCDD7 ^ 0x9AC6 ^ 200 ^ 100 ^ 96);
        // Header: in memory, 9 words, version 3, size in words, objects, largest record.
        u16(out, 1, 9, 0x0300);
        u32(out, 9 + body.size() / 2);
        u16(out, objects, 8, 0, 0);
        add(out, body);
        return out.toByteArray();
    }

    /** A BIFF record of 16 bit values. */
    static void record(ByteArrayOutputStream out, int opcode, int... data) {
        u16(out, opcode, data.length * 2);
        u16(out, data);
    }

    /**
     * A BIFF8 workbook stream (without the compound file around it) of one sheet holding a
     * picture in B2:E8 whose blip is the metafile, as a spreadsheet program stores a WMF picture:
     * the drawing group's blip store (MSODRAWINGGROUP), the picture's shape with its blip index
     * and anchor (MSODRAWING) and its OBJ record.
     */
    static byte[] workbookWithMetafile(byte[] wmf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 0x0809, 0x0600, 5, 0, 0, 0, 0, 6, 0); // BOF of the globals
        // BSE (WMF, btWin32 and btMacOS 3) holding a WMF blip: uid and metafile header blank.
        ByteArrayOutputStream bse = new ByteArrayOutputStream();
        u16(bse, 0x0032, 0xF007);
        u32(bse, 36 + 8 + 50 + wmf.length);
        u16(bse, 0x0303, 0, 0, 0, 0, 0, 0, 0, 0, 0xff);
        u32(bse, 8 + 50 + wmf.length);
        u16(bse, 1, 0, 0, 0, 0, 0); // references, offset, no name
        u16(bse, 0x2160, 0xF01B);
        u32(bse, 50 + wmf.length);
        bse.write(new byte[50], 0, 50);
        bse.write(wmf, 0, wmf.length);
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        u16(group, 0x000F, 0xF000);
        u32(group, 8 + bse.size());
        u16(group, 0x001F, 0xF001);
        u32(group, bse.size());
        add(group, bse);
        u16(out, 0x00EB, group.size());
        add(out, group);
        u16(out, 0x0085, 14, 0, 0, 0, 6, 'S' | 'h' << 8, 'e' | 'e' << 8, 't' | '1' << 8); // Sheet1
        record(out, 0x000A);

        record(out, 0x0809, 0x0600, 16, 0, 0, 0, 0, 6, 0); // BOF of the sheet
        // MSODRAWING: a picture frame shape, blip 1 (pib), anchored from B2 to F9.
        record(out, 0x00EC, 0x000F, 0xF004, 64, 0, 0x04B2, 0xF00A, 8, 0, 1025, 0, 0x0A00, 0,
                0x0013, 0xF00B, 6, 0, 0x4104, 1, 0, 0, 0xF010, 18, 0, 0, 1, 0, 1, 0, 5, 0, 8, 0,
                0, 0xF011, 0, 0);
        // OBJ: ftCmo of a picture (8), id 1, then ftEnd.
        record(out, 0x005D, 0x15, 0x12, 8, 1, 0x6011, 0, 0, 0, 0, 0, 0, 0, 0);
        record(out, 0x000A);
        return out.toByteArray();
    }

    @Test
    public void aMetafilePicturePaints() throws Exception {
        View v = new View();
        v.read(new java.io.ByteArrayInputStream(workbookWithMetafile(metafile())));
        GRObject picture = null;
        for (int id = 1; id < 10 && picture == null; id++) {
            picture = v.getObject(id);
        }
        assertNotNull(picture);
        assertEquals(8, picture.getType());
        GRObjectPos pos = picture.getPos();
        assertEquals(1, pos.x1, 0);
        assertEquals(1, pos.y1, 0);
        assertEquals(5, pos.x2, 0);
        assertEquals(8, pos.y2, 0);
        BufferedImage image = draw(v);
        Rectangle red = box(image, 0, 700, RED);
        Rectangle blue = box(image, 0, 700, BLUE);
        assertNotNull(red);
        assertNotNull(blue);
        // Side by side, the same height, each half of the picture's width.
        assertEquals(red.x + red.width, blue.x, 3);
        assertEquals(red.height, blue.height, 3);
        assertEquals(red.width, blue.width, 3);
    }

    @Test
    public void aMetafilePolylineStaysOpen() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        wmf(body, 0x020B, 0, 0); // SetWindowOrg
        wmf(body, 0x020C, 100, 200); // SetWindowExt
        wmf(body, 0x02FA, 0, 1, 0, 0x00ff, 0); // CreatePenIndirect: solid red
        wmf(body, 0x012D, 0);
        wmf(body, 0x0325, 3, 10, 10, 100, 90, 190, 10); // Polyline: a V, open at the top
        wmf(body, 0x0000);
        View v = new View();
        v.read(new java.io.ByteArrayInputStream(workbookWithMetafile(placeable(body, 1))));
        BufferedImage image = draw(v);
        // Red only on the two arms: nothing above the point of the V, between the arms' ends.
        Rectangle red = box(image, 0, 700, RED);
        int x = (int) red.getCenterX();
        for (int y = red.y; y < red.getCenterY(); y++) {
            assertTrue((image.getRGB(x, y) & 0xffffff) != RED);
        }
    }
}
