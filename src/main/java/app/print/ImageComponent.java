/*
 * Holds one AWT Image for a sheet object and paints it scaled into the area it is given. The image
 * comes from raw bytes, from a stream decoder, from a file or from a URL, and each load replaces
 * the previous image. Every load uses the toolkit of the enclosing Applet when there is one, else
 * the default toolkit. loadFile and loadURL fall back to each other once.
 */
package app.print;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import app.control.PluginControl;
import app.grid.SheetComponent;
import image.png.StreamImageSource;

public class ImageComponent extends PaintableComponent implements PluginControl {

   public ImageComponent(SheetComponent model) {
      super(model);
   }

   final public void destroy() {}

   final public void paintArea(Object graphics, int offsetX, int offsetY, int width, int height,
         Object observer) {
      // Nothing is drawn until an image has loaded, and the image is stretched to width by height.
      if (image != null) ((Graphics) graphics).drawImage(image, offsetX, offsetY, width,
            height, (ImageObserver) observer);
   }

   private Applet findApplet() {
      // Walks up from the host view's container until an Applet or the top of the hierarchy is
      // reached.
      Container parent = ((ViewHost) host.getPeer()).container;

      while (parent != null && !(parent instanceof Applet)) parent = parent.getParent();

      return (Applet) parent;
   }

   private Toolkit obtainToolkit() {
      Applet applet = findApplet();

      if (applet == null) {
         return Toolkit.getDefaultToolkit();
      } else {
         return applet.getToolkit();
      }
   }

   final public void setData(byte[] data) {
      // The old image is cleared first, so it stays null if no toolkit is found.
      image = null;
      Toolkit toolkit = obtainToolkit();

      if (toolkit != null) {
         image = toolkit.createImage(data);
      }
   }

   final public void appendData(byte[] data) {
      image = null;
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      // The bytes are decoded by StreamImageSource acting as an image producer, not by the
      // toolkit's own byte decoders.
      StreamImageSource imageSource = new StreamImageSource(stream);
      Toolkit toolkit = obtainToolkit();

      if (toolkit != null) {
         image = toolkit.createImage(imageSource);
      }
   }

   /**
    * Tries path as a file name first. If that yields no image, loadURL retries it as a URL.
    * loadingFromFile and loadingFromUrl stop the two methods calling each other more than once.
    */
   final public boolean loadFile(String path) {
      Toolkit toolkit = obtainToolkit();
      if (toolkit == null) return false;

      loadingFromFile = true;
      image = null;

      try {
         // Only an existing regular file is passed to getImage; any other path leaves image null
         // and falls through to the URL attempt.
         if (new File(path).isFile()) image = toolkit.getImage(path);
      } catch (Exception e) {
         image = null;
      }

      // For a plain name with no such file, loadFile calls loadURL, new URL throws, and image
      // stays null; loadURL then skips loadFile because loadingFromFile is set, so both return
      // false.
      if (image == null && !loadingFromUrl) loadURL(path);

      loadingFromFile = false;
      return (image != null);
   }

   /**
    * Reads the image from path as a URL and falls back to loadFile when that yields nothing.
    */
   final public boolean loadURL(String path) {
      Toolkit toolkit = obtainToolkit();
      if (toolkit == null) return false;

      loadingFromUrl = true;
      image = null;

      try {
         image = toolkit.getImage(new URL(path));
      } catch (Exception e) {
         image = null;
      }

      if (image == null && !loadingFromFile) loadFile(path);

      loadingFromUrl = false;
      return (image != null);
   }

   private transient boolean loadingFromFile;
   private transient boolean loadingFromUrl;
   protected transient Image image;

   public static final long serialVersionUID = 1L;

}
