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

    /** Rows 0..10 and columns 0..10 on white; pictures load in the background, so twice. */
    static BufferedImage draw(View v) throws Exception {
        BufferedImage image = new BufferedImage(700, 300, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 2; i++) {
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 700, 300);
            v.draw(g, 0, 0, 700, 300, 0, 0, new int[] {10}, new int[] {10}, 0, 0, 0, 0);
            g.dispose();
            Thread.sleep(i == 0 ? 1000 : 0);
        }
        return image;
    }

    /** The smallest rectangle holding every pixel of the colour within the columns x1..x2. */
    static Rectangle box(BufferedImage image, int x1, int x2, int rgb) {
        Rectangle r = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = x1; x < x2; x++) {
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    if (r == null) {
                        r = new Rectangle(x, y, 1, 1);
                    } else {
                        r.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return r;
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
        assertEquals(8, first.getType());
        assertEquals(8, second.getType());
        assertTrue(java.util.Arrays.equals(png, first.getImage()));
        BufferedImage image = draw(v);
        int middle = box(image, 0, 700, ORANGE).x + box(image, 0, 700, ORANGE).width / 2;
        assertPainted(image, 0, middle);
        assertPainted(image, middle, 700);
    }

    /** Little-endian writing of 16 and 32 bit values. */
    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v);
        u16(out, v >>> 16);
    }

    static void wmfRecord(ByteArrayOutputStream out, int function, int... params) {
        u32(out, 3 + params.length);
        u16(out, function);
        for (int p : params) {
            u16(out, p);
        }
    }

    /**
     * A placeable Windows metafile, 200 by 100 units: a red rectangle over the left half and a
     * blue ellipse over the right half, each with a black pen.
     */
    static byte[] metafile() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        wmfRecord(body, 0x020B, 0, 0); // SetWindowOrg
        wmfRecord(body, 0x020C, 100, 200); // SetWindowExt
        wmfRecord(body, 0x02FC, 0, 0x00ff, 0, 0); // CreateBrushIndirect: solid, COLORREF red
        wmfRecord(body, 0x012D, 0); // SelectObject 0
        wmfRecord(body, 0x02FA, 0, 1, 0, 0, 0); // CreatePenIndirect: solid black
        wmfRecord(body, 0x012D, 1);
        wmfRecord(body, 0x041B, 100, 100, 0, 0); // Rectangle: bottom, right, top, left
        wmfRecord(body, 0x02FC, 0, 0, 0x00ff, 0); // solid blue brush
        wmfRecord(body, 0x012D, 2);
        wmfRecord(body, 0x0418, 100, 200, 0, 100); // Ellipse
        wmfRecord(body, 0x0000); // EOF
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u32(out, 0x9AC6CDD7); // placeable header: key, handle, bounds, 96 units an inch
        u16(out, 0);
        u16(out, 0);
        u16(out, 0);
        u16(out, 200);
        u16(out, 100);
        u16(out, 96);
        u32(out, 0);
        byte[] head = out.toByteArray();
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum ^= (head[i] & 255) | ((head[i + 1] & 255) << 8);
        }
        u16(out, sum);
        u16(out, 1); // header: in memory, 9 words, version 3
        u16(out, 9);
        u16(out, 0x0300);
        u32(out, 9 + body.size() / 2);
        u16(out, 3); // three objects
        u32(out, 8); // largest record
        u16(out, 0);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    static void record(ByteArrayOutputStream out, int opcode, byte[] data) {
        u16(out, opcode);
        u16(out, data.length);
        out.write(data, 0, data.length);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * A BIFF8 workbook stream (without the compound file around it) of one sheet holding a
     * picture in B2:E8 whose blip is the metafile, as a spreadsheet program stores a WMF picture:
     * the drawing group's blip store (MSODRAWINGGROUP), the picture's shape with its blip index
     * and anchor (MSODRAWING) and its OBJ record.
     */
    static byte[] workbookWithMetafile(byte[] wmf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bof = bytes(0, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0);
        record(out, 0x0809, bof);
        // BSE (btWin32 3 = WMF) holding a WMF blip: 16 bytes uid, 34 bytes metafile header.
        ByteArrayOutputStream blip = new ByteArrayOutputStream();
        u16(blip, 0x2160);
        u16(blip, 0xF01B);
        u32(blip, 50 + wmf.length);
        blip.write(new byte[50], 0, 50);
        blip.write(wmf, 0, wmf.length);
        ByteArrayOutputStream bse = new ByteArrayOutputStream();
        u16(bse, 0x0032);
        u16(bse, 0xF007);
        u32(bse, 36 + blip.size());
        bse.write(3);
        bse.write(3);
        bse.write(new byte[16], 0, 16);
        u16(bse, 0xff);
        u32(bse, blip.size());
        u32(bse, 1);
        u32(bse, 0);
        bse.write(new byte[4], 0, 4);
        bse.write(blip.toByteArray(), 0, blip.size());
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        u16(group, 0x000F);
        u16(group, 0xF000);
        u32(group, 8 + bse.size());
        u16(group, 0x001F);
        u16(group, 0xF001);
        u32(group, bse.size());
        group.write(bse.toByteArray(), 0, bse.size());
        record(out, 0x00EB, group.toByteArray());
        record(out, 0x0085, bytes(0, 0, 0, 0, 0, 0, 6, 0, 'S', 'h', 'e', 'e', 't', '1'));
        record(out, 0x000A, new byte[0]);

        record(out, 0x0809, bytes(0, 6, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0));
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        u16(shape, 0x000F);
        u16(shape, 0xF004);
        u32(shape, 16 + 14 + 26 + 8);
        u16(shape, 0x04B2); // Sp: a picture frame
        u16(shape, 0xF00A);
        u32(shape, 8);
        u32(shape, 1025);
        u32(shape, 0x0A00);
        u16(shape, 0x0013); // OPT: one property, pib = blip 1
        u16(shape, 0xF00B);
        u32(shape, 6);
        u16(shape, 0x4104);
        u32(shape, 1);
        u16(shape, 0); // ClientAnchor: from column 1 row 1 to column 5 row 8
        u16(shape, 0xF010);
        u32(shape, 18);
        u16(shape, 0);
        int[] anchor = {1, 0, 1, 0, 5, 0, 8, 0};
        for (int a : anchor) {
            u16(shape, a);
        }
        u16(shape, 0); // ClientData
        u16(shape, 0xF011);
        u32(shape, 0);
        record(out, 0x00EC, shape.toByteArray());
        // OBJ: ftCmo of a picture (8), id 1; ftEnd.
        record(out, 0x005D, bytes(0x15, 0, 0x12, 0, 8, 0, 1, 0, 0x11, 0x60, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        record(out, 0x000A, new byte[0]);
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
}
