package com.mirafen;

import java.awt.*;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.*;
import javax.print.*;
import javax.print.attribute.*;
import javax.print.event.*;
/**
 * A printer for the print tests: the only print service, which renders each page of a print job
 * into an image kept in pages.
 */
public class FakePrintService extends PrintServiceLookup implements PrintService {
  public static final java.util.List<BufferedImage> pages = new java.util.Vector<BufferedImage>();
  public static volatile boolean done; public static int dpi = 100;
  public static void install() { PrintServiceLookup.registerServiceProvider(new FakePrintService()); }
  // lookup
  public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) { return new PrintService[]{this}; }
  public PrintService[] getPrintServices() { return new PrintService[]{this}; }
  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
  public PrintService getDefaultPrintService() { return this; }
  // service
  public String getName() { return "fake"; }
  public DocPrintJob createPrintJob() {
    final PrintService svc = this;
    return new DocPrintJob() {
      public PrintService getPrintService() { return svc; }
      public PrintJobAttributeSet getAttributes() { return new HashPrintJobAttributeSet(); }
      public void addPrintJobListener(PrintJobListener l) {}
      public void removePrintJobListener(PrintJobListener l) {}
      public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {}
      public void removePrintJobAttributeListener(PrintJobAttributeListener l) {}
      public void print(Doc doc, PrintRequestAttributeSet attrs) throws PrintException {
        try {
          Pageable pg = (Pageable) doc.getPrintData();
          int i = 0;
          for (;; i++) {
            PageFormat f = pg.getPageFormat(i);
            Printable pr = pg.getPrintable(i);
            Paper p = f.getPaper();
            int w = (int)(p.getWidth() * dpi / 72), h = (int)(p.getHeight() * dpi / 72);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.white); g.fillRect(0,0,w,h);
            g.scale(dpi / 72.0, dpi / 72.0);
            g.transform(new AffineTransform(f.getMatrix()));
            if (pr.print(g, f, i) != Printable.PAGE_EXISTS) break;
            pages.add(img);
          }
          done = true;
        } catch (Throwable t) { done = true; throw new PrintException(t.toString()); }
      }
    };
  }
  public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {}
  public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {}
  public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(); }
  public <T extends PrintServiceAttribute> T getAttribute(Class<T> c) { return null; }
  public DocFlavor[] getSupportedDocFlavors() { return new DocFlavor[]{DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE}; }
  public boolean isDocFlavorSupported(DocFlavor f) { return f.equals(DocFlavor.SERVICE_FORMATTED.PAGEABLE) || f.equals(DocFlavor.SERVICE_FORMATTED.PRINTABLE); }
  public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[0]; }
  public boolean isAttributeCategorySupported(Class<? extends Attribute> c) { return false; }
  public Object getDefaultAttributeValue(Class<? extends Attribute> c) { return null; }
  public Object getSupportedAttributeValues(Class<? extends Attribute> c, DocFlavor f, AttributeSet a) { return null; }
  public boolean isAttributeValueSupported(Attribute a, DocFlavor f, AttributeSet s) { return false; }
  public AttributeSet getUnsupportedAttributes(DocFlavor f, AttributeSet a) { return null; }
  public ServiceUIFactory getServiceUIFactory() { return null; }
}
