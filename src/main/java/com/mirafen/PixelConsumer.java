/*
 * Reads an image's size by attaching this consumer to the image's producer and blocking in produce
 * until setDimensions or imageComplete sets done. Width and height then hold the reported size.
 */
package com.mirafen;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Reads the size of an AWT image by running its producer once.
 */
public class PixelConsumer implements ImageConsumer {
    public int width;
    public int height;
    private Image image;
    private boolean done;

    public PixelConsumer(Image image) {
        this.image = image;
    }

    /** Starts the image's producer and waits until it has given the size or finished. */
    public synchronized void produce() {
        ImageProducer producer = image.getSource();
        // Reset first, so that a second call to produce waits again.
        done = false;
        producer.startProduction(this);
        try {
            // Done is checked again after every wakeup and after every 5-second timeout; an
            // interrupt ends the wait early, leaving width and height as they were, 0 on a new
            // instance.
            while (!done)
                wait(5000);
        } catch (InterruptedException e) {
        }
        producer.removeConsumer(this);
    }

    public synchronized void setDimensions(int w, int h) {
        width = w;
        height = h;
        // The size is enough, so produce returns without waiting for pixels.
        done = true;
        notifyAll();
    }

    public synchronized void imageComplete(int status) {
        // This also releases produce when an image ends or fails without reporting a size.
        done = true;
        notifyAll();
    }

    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel model) {
    }

    public void setHints(int flags) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scan) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scan) {
    }
}
