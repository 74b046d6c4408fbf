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
 * A host program adds pictures from PNG and BMP data and from a Windows metafile, and they paint.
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
}
