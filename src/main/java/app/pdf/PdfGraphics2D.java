/*
 * Gives callers a Graphics2D whose drawing lands in a PDF content stream. Every method but
 * drawString(String, int, int) forwards unchanged to the wrapped graphics g, so the transform,
 * font, paint and clip all live in g alone. That one drawString measures the text twice and, when
 * the font's fractional width is wider than the whole-point AWT width, draws it under a temporary
 * horizontal scale, then puts the old transform back. Font choices go through the FontRegistry
 * given at construction.
 */
package app.pdf;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * A Graphics2D that draws into a PDF content stream, through iText's own PdfGraphics2D. The
 * drawing reaches the page when the graphics is disposed.
 */
public class PdfGraphics2D extends Graphics2D {

   /**
    * The only state here; a transform, font or clip set through one call is what the next call
    * draws with, since nothing is kept in this wrapper.
    */
   private final Graphics2D g;

   public PdfGraphics2D(PdfContentByte cb, int width, int height, FontRegistry fonts) {
      // The graphics comes from the content byte with fonts as its font mapper, so each AWT font
      // is turned into a PDF font by FontRegistry.awtToPdf, which returns defaultFont for a font
      // it has no file for when defaultFont is set.
      g = cb.createGraphics(width, height, fonts);
   }

   /**
    * Returns g's own copy, not a new wrapper, so text drawn on the copy does not get the squeezing
    * done by drawString below.
    */
   public Graphics create() { return g.create(); }
   public void dispose() { g.dispose(); }
   public void translate(int x, int y) { g.translate(x, y); }
   public void translate(double x, double y) { g.translate(x, y); }
   public void rotate(double theta) { g.rotate(theta); }
   public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
   public void scale(double sx, double sy) { g.scale(sx, sy); }
   public void shear(double shx, double shy) { g.shear(shx, shy); }
   public void transform(AffineTransform t) { g.transform(t); }
   public void setTransform(AffineTransform t) { g.setTransform(t); }
   public AffineTransform getTransform() { return g.getTransform(); }
   public Color getColor() { return g.getColor(); }
   public void setColor(Color c) { g.setColor(c); }
   public void setPaintMode() { g.setPaintMode(); }
   public void setXORMode(Color c) { g.setXORMode(c); }
   public Font getFont() { return g.getFont(); }
   public void setFont(Font font) { g.setFont(font); }
   public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
   public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
   public Paint getPaint() { return g.getPaint(); }
   public void setPaint(Paint paint) { g.setPaint(paint); }
   public Stroke getStroke() { return g.getStroke(); }
   public void setStroke(Stroke s) { g.setStroke(s); }
   public Composite getComposite() { return g.getComposite(); }
   public void setComposite(Composite comp) { g.setComposite(comp); }
   public Color getBackground() { return g.getBackground(); }
   public void setBackground(Color color) { g.setBackground(color); }
   public Object getRenderingHint(RenderingHints.Key key) { return g.getRenderingHint(key); }
   public void setRenderingHint(RenderingHints.Key key, Object value) { g.setRenderingHint(key, value); }
   public void setRenderingHints(Map hints) { g.setRenderingHints(hints); }
   public void addRenderingHints(Map hints) { g.addRenderingHints(hints); }
   public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
   public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
   public Rectangle getClipBounds() { return g.getClipBounds(); }
   public Shape getClip() { return g.getClip(); }
   public void setClip(Shape clip) { g.setClip(clip); }
   public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
   public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
   public void clip(Shape s) { g.clip(s); }
   public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return g.hit(rect, s, onStroke); }
   public void draw(Shape s) { g.draw(s); }
   public void fill(Shape s) { g.fill(s); }
   public void copyArea(int x, int y, int w, int h, int dx, int dy) { g.copyArea(x, y, w, h, dx, dy); }
   public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
   public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
   public void clearRect(int x, int y, int w, int h) { g.clearRect(x, y, w, h); }
   public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
   public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
   public void drawOval(int x, int y, int w, int h) { g.drawOval(x, y, w, h); }
   public void fillOval(int x, int y, int w, int h) { g.fillOval(x, y, w, h); }
   public void drawArc(int x, int y, int w, int h, int start, int arc) { g.drawArc(x, y, w, h, start, arc); }
   public void fillArc(int x, int y, int w, int h, int start, int arc) { g.fillArc(x, y, w, h, start, arc); }
   public void drawPolyline(int[] xs, int[] ys, int n) { g.drawPolyline(xs, ys, n); }
   public void drawPolygon(int[] xs, int[] ys, int n) { g.drawPolygon(xs, ys, n); }
   public void fillPolygon(int[] xs, int[] ys, int n) { g.fillPolygon(xs, ys, n); }
   /**
    * Cells are laid out with whole-point AWT advances, while iText spaces the text out to the
    * font's fractional width; text that would run past its laid-out width is squeezed back into it.
    */
   public void drawString(String str, int x, int y) {
      // Width with fractional metrics and no transform, the width the PDF text will really take.
      double w = g.getFont().getStringBounds(str, new FontRenderContext(null, false, true)).getWidth();
      // Width in whole points, as the cells were laid out with AWT metrics.
      int laid = Toolkit.getDefaultToolkit().getFontMetrics(g.getFont()).stringWidth(str);
      // Text that fits, an empty string and a zero laid width are drawn as they are; the zero
      // check also keeps the scale below from being zero or negative.
      if (laid <= 0 || w <= laid) {
         g.drawString(str, x, y);
         return;
      }
      // Saved so the scale is undone after this one string; without the restore, every later
      // drawing would stay squeezed.
      AffineTransform t = g.getTransform();
      // Moving the origin to the text start first makes the scale shrink toward x, so the text
      // still begins at x on baseline y.
      g.translate(x, y);
      // Scales only the width. For example, w = 50.4 and laid = 48 give a factor of 48 / 50.4,
      // about 0.952, and the text then takes 48 points.
      g.scale(laid / w, 1);
      // Drawn at the moved origin, under the scale.
      g.drawString(str, 0, 0);
      g.setTransform(t);
   }
   /**
    * The float overload forwards without the width check, so text drawn through it is not
    * squeezed.
    */
   public void drawString(String str, float x, float y) { g.drawString(str, x, y); }
   public void drawString(AttributedCharacterIterator it, int x, int y) { g.drawString(it, x, y); }
   public void drawString(AttributedCharacterIterator it, float x, float y) { g.drawString(it, x, y); }
   public void drawGlyphVector(GlyphVector gv, float x, float y) { g.drawGlyphVector(gv, x, y); }
   public boolean drawImage(Image img, AffineTransform t, ImageObserver obs) { return g.drawImage(img, t, obs); }
   public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { g.drawImage(img, op, x, y); }
   public void drawRenderedImage(RenderedImage img, AffineTransform t) { g.drawRenderedImage(img, t); }
   public void drawRenderableImage(RenderableImage img, AffineTransform t) { g.drawRenderableImage(img, t); }
   public boolean drawImage(Image img, int x, int y, ImageObserver obs) { return g.drawImage(img, x, y, obs); }
   public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) { return g.drawImage(img, x, y, w, h, obs); }
   public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) { return g.drawImage(img, x, y, bg, obs); }
   public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver obs) { return g.drawImage(img, x, y, w, h, bg, obs); }
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs); }
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver obs) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, obs); }

}
