/*
 * Draws onto a java.awt.Graphics for the renderer framework. init binds the canvas, the graphics
 * and the palette host, sets the resolution and picks up the shared font cache, and reset2 lets
 * the object be pooled and reused. Colors are palette indexes resolved through the ViewHost,
 * except while beginDraw has XOR mode on, when color changes are ignored until endPaint.
 * drawFormattedText turns a FontStyle and two scale values into a cached font and records its
 * ascent, descent and line height for the measuring methods. beginBatch and flush save and restore
 * the clip on a small stack and must be called in matching pairs.
 */
package app.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.Shape;
import C.P;
import app.control.PluginControl;
import app.draw.Box;
import app.draw.FontStyle;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;
import app.grid.GridView;
import app.model.CellBase;
import app.model.DateContext;

public class AwtGraphics extends TextRenderer {

   /**
    * copyArea treats the last two arguments as a displacement, so (x2, y2) = (0, 10) moves the
    * block 10 pixels down rather than to row 10.
    */
   final public void drawRectangle(int x, int y, int width, int height, int x2, int y2) {
      graphics.copyArea(x, y, width, height, x2, y2);
   }

   final public void reset2() {
      super.reset2();

      if (graphics != null) {
         // The Graphics is disposed only when the inherited hasOutline flag is set; either way the
         // reference is dropped, so a pooled renderer keeps no Graphics between uses.
         if (hasOutline) graphics.dispose();
         graphics = null;
      }
   }

   final public void drawImage(PluginControl control, int offsetX, int offsetY, int width, int height,
         Object observer) {
      control.paintArea(graphics, offsetX, offsetY, width, height, observer);
   }

   final public void drawChars(char[] data, int offset, int length, int x, int y) {
      setColorIndex(alignment);
      graphics.drawChars(data, offset, length, x, y);
   }

   public void fillRectangle(int x, int y, int width, int height) {
      applyForeground();
      graphics.fillOval(x, y, width, height);
   }

   public void drawPath(ShapePolygon poly) {
      applyForeground();
      graphics.fillPolygon(poly);
   }

   public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
      applyForeground();
      graphics.fillPolygon(xPoints, yPoints, nPoints);
   }

   public void strokeRectangle(int x, int y, int width, int height) {
      applyForeground();
      graphics.fillRect(x, y, width, height);
   }

   final public void fillEllipse(int offsetX, int offsetY, int width, int height) {
      applyBackground();
      graphics.drawOval(offsetX, offsetY, width - 1, height - 1);
   }

   final public void strokePath(ShapePolygon poly) {
      applyBackground();
      graphics.drawPolygon(poly);
   }

   final public void strokePolygon(int[] xPoints, int[] yPoints, int nPoints) {
      applyBackground();
      graphics.drawPolyline(xPoints, yPoints, nPoints);
   }

   final public void strokeEllipse(int offsetX, int offsetY, int width, int height) {
      applyBackground();
      graphics.drawRect(offsetX, offsetY, width - 1, height - 1);
   }

   final public FontEntry findFont(FontStyle font, int size) {
      return fontCache.getFont(font.getTypeface(), size, font.isBold(), font.isItalic());
   }

   /**
    * Returns the same Box on every call and overwrites it each time, so a caller that needs to
    * keep the value must copy it.
    */
   final public Box getCurrentRect() {
      Rectangle grect = graphics.getClipBounds();

      if (grect != null) {
         currentRect.x = grect.x;
         currentRect.y = grect.y;
         currentRect.width = grect.width;
         currentRect.height = grect.height;
      } else {
         // With no clip set, the box spans -32000 to 32000 on both axes, which covers any
         // practical drawing area.
         currentRect.y = currentRect.x = -32000;
         currentRect.height = currentRect.width = 64000;
      }

      return currentRect;
   }

   final public Object getGraphics() {
      return graphics;
   }

   final public int getAscent() {
      return ascent;
   }

   final public int getXHeight() {
      return descent;
   }

   final public int getLineHeight() {
      return lineHeight;
   }

   final public int getCharWidth(char ch) {
      return fontMetrics.charWidth(ch);
   }

   final public int measureChars(char[] data, int offset, int length) {
      return fontMetrics.charsWidth(data, offset, length);
   }

   public void init(Object canvas, Object graphics, GridView displayInfo, boolean globalSettings,
         DateContext context) {
      super.init(canvas, graphics, displayInfo, globalSettings, context);
      Component component = (Component) canvas;
      this.graphics = (Graphics) graphics;
      this.fontStyle = null;
      this.model = (ViewHost) displayInfo;
      // Printer graphics are clipped to the page and use CellBase.dpiY as their resolution; screen
      // graphics ask the component's toolkit.
      clipped = (this.graphics instanceof PrintGraphics);

      if (clipped) {
         Dimension size = ((PrintGraphics) this.graphics).getPrintJob().getPageDimension();
         this.graphics.setClip(0, 0, size.width, size.height);
      }

      int screenRes;

      // getScreenResolution can throw HeadlessException
      try {
         screenRes = (clipped ? CellBase.dpiY : component.getToolkit().getScreenResolution());
      } catch (HeadlessException e) {
         // A headless environment has no screen to query, so 96 is used for both axes.
         screenRes = 96;
      }

      setArea(screenRes, screenRes);
      // The font cache is looked up from the context by class name; findFont needs it, so init
      // must run before any text is set up.
      fontCache = ((P) context.getInstance("C.P"));
   }

   final public void strokeLine(int x1, int y1, int x2, int y2) {
      applyBackground();
      graphics.drawLine(x1, y1, x2, y2);
   }

   final public void flush() {
      // Pops the clip saved by the matching beginBatch and nulls the slot so the stack keeps no
      // old Shape; without a prior beginBatch, clipDepth goes negative and the array access
      // throws.
      graphics.setClip(clipStack[--clipDepth]);
      clipStack[clipDepth] = null;
   }

   final public void beginBatch() {
      // Up to 8 nested saves fit in clipStack; a ninth throws ArrayIndexOutOfBoundsException.
      clipStack[clipDepth++] = graphics.getClip();
   }

   final public void drawRectPrimitive(int offsetX, int offsetY, int width, int height) {
      // clipRect intersects with the current clip, so it can only shrink it; a beginBatch and
      // flush pair around it brings back the wider clip.
      graphics.clipRect(offsetX, offsetY, width, height);
   }

   final public void setColorIndex(int index) {
      // While XOR mode is on, palette changes are skipped so the black set by beginDraw stays in
      // effect; with no ViewHost the color is left unchanged.
      if (!xorMode && model != null) {
         applyColor(model.paletteColor(index));
      }
   }

   final private void applyColor(Color color) {
      graphics.setColor(color);
   }

   final public void drawFormattedText(FontStyle format, int widthScale, int heightScale) {
      // A font is rebuilt only when the FontStyle object or either scale differs from the last
      // call; format is compared by identity, not equality.
      boolean dimensionChanged = (widthScale != dpiX) || (heightScale != dpiY);

      if (format != fontStyle || dimensionChanged) {
         FontEntry font;
         dpiX = widthScale;
         dpiY = heightScale;
         fontStyle = format;

         if (format != null) {
            int newHeight;

            // The second formula applies only for a width scale other than 100 whose rounded
            // height differs from the height scale; it multiplies the plain result by
            // widthScale/100.
            if (widthScale != 100 && ((getHeightPoints() * widthScale * 10 / 100 + 5) / 10) != dpiY) {
               newHeight = (fontStyle.sizeScale * dpiY * dpiX * 10 / 144000 + 5) / 10;
            } else {
               // The *10, +5 and /10 steps round to the nearest integer: sizeScale 200 at scale 96
               // gives 200*96*10/1440 = 133, then (133+5)/10 = 13.
               newHeight = (fontStyle.sizeScale * dpiY * 10 / 1440 + 5) / 10;
            }

            font = findFont(fontStyle, newHeight);
            graphics.setFont(font.font);
            fontMetrics = font.metrics;
            // Max ascent and descent are used, so lineHeight fits the tallest glyphs of the font.
            ascent = fontMetrics.getMaxAscent();
            descent = fontMetrics.getMaxDescent();
            lineHeight = ascent + descent;
         }
      }
   }

   public void endPaint() {
      graphics.setPaintMode();
      xorMode = false;
   }

   public void beginDraw() {
      // XOR against white with black as the drawing color means drawing the same shape twice
      // erases it.
      graphics.setXORMode(Color.white);
      applyColor(Color.black);
      xorMode = true;
   }

   final public void setPos(int offsetX, int offsetY) {
      // translate is cumulative: two calls with (10, 0) shift the origin 20 pixels.
      graphics.translate(offsetX, offsetY);
   }

   protected Graphics graphics;
   protected ViewHost model;
   private P fontCache;
   private boolean xorMode = false;
   private Box currentRect = new Box();
   private Shape[] clipStack = new Shape[8];
   private int clipDepth;
   /**
    * Stays null until drawFormattedText has run with a non-null format, so getCharWidth and
    * measureChars depend on that call first.
    */
   FontMetrics fontMetrics;
   /**
    * These hold the last scale values given to drawFormattedText; they start at 0, so the first
    * call with any non-zero scale counts as a change.
    */
   private int dpiX;
   private int dpiY;
   private int ascent;
   private int descent;
   private int lineHeight;

   /**
    * Sets the color from the inherited line style's palette index; the methods that draw outlines
    * and lines call this first.
    */
   protected void applyBackground() {
      setColorIndex(lineStyle.getColor());
   }

   /**
    * Sets the color from the inherited shape style's fill index; the methods that fill shapes call
    * this first.
    */
   protected void applyForeground() {
      setColorIndex(shapeStyle.getFillColor());
   }

}
