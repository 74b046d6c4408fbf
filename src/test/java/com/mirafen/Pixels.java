package com.mirafen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Pixel counts for the paint tests, and View.draw into a white image. */
class Pixels {

    /** Pixels of the colour in the columns x1..x2-1. */
    static int count(BufferedImage image, int x1, int x2, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = x1; x < x2; x++) {
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    static int count(BufferedImage image, int rgb) {
        return count(image, 0, image.getWidth(), rgb);
    }

    /** The smallest rectangle holding every pixel of the colour in the columns x1..x2-1, or null. */
    static Rectangle box(BufferedImage image, int x1, int x2, int rgb) {
        Rectangle r = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = x1; x < x2; x++) {
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    if (r == null) {
                        r = new Rectangle(x, y, 0, 0);
                    }
                    r.add(x, y);
                }
            }
        }
        if (r != null) {
            r.width++;
            r.height++;
        }
        return r;
    }

    static Rectangle box(BufferedImage image, int rgb) {
        return box(image, 0, image.getWidth(), rgb);
    }

    /** At least rows by cols cells from row, col drawn by View.draw on white. */
    static BufferedImage draw(View v, int width, int height, int row, int col, int rows, int cols)
            throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        v.draw(g, 0, 0, width, height, row, col, new int[] {rows}, new int[] {cols}, 0, 0, 0, 0);
        g.dispose();
        return image;
    }
}
