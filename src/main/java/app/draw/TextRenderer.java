/*
 * Abstract drawing surface. Subclasses supply the primitives: shapes, characters, font metrics,
 * positioning, and the clip and batch hooks. This class builds styled shapes, multi-line text
 * layout and unit conversions on top of them. shapeStyle controls whether fill primitives run and
 * lineStyle controls whether stroke primitives run; both are created by init, so init must run
 * before any drawing, and reset2 sets them back to null. lastX and lastY hold the pen position
 * shared by moveTo, lineTo and drawLine. originX/Y, scrollX/Y and offsetX/Y are combined by
 * adjustOrigin into the translation passed to setPos. A clipped section begins with isEqual and
 * must be closed with endBatch.
 */
package app.draw;

import app.control.PluginControl;
import app.grid.GridView;
import app.model.CellBase;
import app.model.DateContext;
import app.model.FormulaTokenizer;
import app.model.Marker;
import app.model.TextBuffer;

public abstract class TextRenderer extends CellBase {
  protected GridView palette;
  /**
   * Reset to the requested area for every region rectangle in drawSceneRegion.
   */
  private Rect clipRect = new Rect();
  protected boolean hasOutline;
  protected int alignment;
  protected FontStyle fontStyle;
  protected boolean clipped = false;
  public TextRenderer parentRenderer;
  private int zoom = 100;
  public LineStyle lineStyle;
  public ColorStyle shapeStyle;
  /**
   * Stays -1 until setArea is called. The conversion methods multiply by or divide by this value,
   * so a width of 0 makes fromPixelsX throw ArithmeticException.
   */
  private int width = -1;
  private int height = -1;
  /**
   * Holds a saved copy of shapeStyle while drawWithStyle temporarily replaces it.
   */
  private ColorStyle tempStyle = new ColorStyle();
  private int pointCount;
  /**
   * Grown only when a larger point count is needed and never shrunk, so the arrays can be longer
   * than pointCount; primitives must use pointCount as the count.
   */
  private int[] xPoints;
  private int[] yPoints;
  private int originX;
  private int originY;
  private int scrollX;
  private int scrollY;
  private int offsetX;
  private int offsetY;
  private int lastX;
  private int lastY;
  private Rect cellRect = new Rect();
  /**
   * Parallel per-line arrays filled by layoutText: start index, end index and measured width. All
   * three are doubled together when full.
   */
  private int[] lineStarts = new int[3];
  private int[] lineEnds = new int[3];
  private int[] lineWidths = new int[3];

  public final void drawBox(int x, int y, int width, int height) {
    // Draws the rectangle with fill color 4; drawFilled does the same with 5.
    drawWithStyle(x, y, width, height, 4);
  }

  private boolean clipOverflow(TextBuffer tb, int x, int y, Rect clipBounds) {
    // Returns true when the text box (x to x plus the text width, y to y plus the line height)
    // does not fit inside clipBounds. In that case a clipped batch has already been started with
    // clipBounds, and the caller must call endBatch.
    if (clipBounds != null
        && !clipBounds.containsBox(x, y, x + measureText(tb), y + getLineHeight())) {
      isEqual(clipBounds);
      return true;
    } else
      return false;
  }

  public final void setBounds(int left, int top, int right, int bottom) {
    // Converts edge coordinates to a width and height for the primitive.
    drawRectPrimitive(left, top, right - left, bottom - top);
  }

  public final void setBoundsFrom(Rect r) {
    setBounds(r.left, r.top, r.right, r.bottom);
  }

  public final void setAreaFrom(Box box) {
    drawRectPrimitive(box.x, box.y, box.width, box.height);
  }

  // returns 3 if the resulting area is non-empty, otherwise 2
  public final int clipToBounds(int xPos, int yPos, int rectWidth, int rectHeight) {
    // The last two parameters are used as right and bottom edges, not as a size. The result is 3
    // when the subclass's current rect reports a positive width and height, and 2 otherwise.
    drawRectPrimitive(xPos, yPos, rectWidth - xPos, rectHeight - yPos);
    Box areaBox = getCurrentRect();
    return areaBox.width > 0 && areaBox.height > 0 ? 3 : 2;
  }

  public final int compareTo(Rect rect) {
    return clipToBounds(rect.left, rect.top, rect.right, rect.bottom);
  }

  public abstract void drawRectangle(int x, int y, int width, int height,
      int fillColor, int pattern);

  public void reset2() {
    lineStyle = null;
    shapeStyle = null;
    fontStyle = null;
  }

  public final void drawText(TextBuffer tb, int offset, int length, int x, int y) {
    if (length != 0) {
      drawChars(tb.chars, offset, length, x, y);
      if (fontStyle.strikeout || fontStyle.underline) {
        // setLineStyle puts alignment in the color slot and 1 in the weight slot. The previous
        // line style is not restored afterwards.
        setLineStyle(1, 1, alignment);
        // fontStyle must be non-null at this point, which requires a non-empty run.
        int endX = x
            + measureRange(tb, offset, length);
        if (fontStyle.underline)
          drawLine(x, y + getXHeight() / 2, endX, y
              + getXHeight() / 2);
        if (fontStyle.strikeout)
          drawLine(x, y - getAscent() / 3, endX, y
              - getAscent() / 3);
      }
    }
  }

  public abstract void drawImage(PluginControl pluginControl,
      int x, int y, int width, int height, Object image);

  public final void drawLine(int x1, int y1, int x2, int y2) {
    // The pen position is updated even when the line style is none, so chains of lineTo calls stay
    // connected across invisible segments.
    if (!lineStyle.isNone())
      strokeLine(x1, y1, x2, y2);
    lastX = x2;
    lastY = y2;
  }

  /**
   * Format bits: 0x100 wraps into lines; 0x200 only measures, setting bounds.bottom (and
   * bounds.right too when 0x800 is set); 0x70 selects vertical placement (32 middle, 64 bottom,
   * otherwise top); 7 selects horizontal placement (2 center, 4 right, otherwise left); 8
   * justifies every line except the last.
   */
  public final void layoutText(TextBuffer tb, Rect bounds, int format) {
    int totalWidth = 0;
    int lineIndex = 0;
    int boundsWidth = bounds.getWidth();
    int length = tb.length();
    if ((format & 0x100) != 0) {
      int start = 0;
      do {
        int end = length;
        // A line ends at the next CR or LF, whichever comes first.
        int index = tb.indexOf(start, '\r');
        int lf = tb.indexOf(start, '\n');
        if (index == -1 || lf >= 0 && lf < index)
          index = lf;
        if (index >= 0)
          end = index;
        int width = measureRange(tb, start, end - start);
        if (width > boundsWidth) {
          int spread = end - start;
          int prevEnd = end;
          int prevWidth = width;
          // The first guess is proportional. For example, 40 characters measuring 400 in a width
          // of 200 gives end = start + 20.
          end = start
              + (int) (spread * ((double) boundsWidth / (double) width));
          if (end > prevEnd)
            end = prevEnd;
          // step the break position until the line just fits boundsWidth
          do {
            width = measureRange(tb, start, end - start);
            int widthDiff = width - boundsWidth;
            if (widthDiff > 0) {
              if (prevEnd == end - 1 && prevWidth < boundsWidth) {
                end = prevEnd;
                width = prevWidth;
                break;
              }
            } else if (widthDiff >= 0 || prevEnd == end + 1
                && prevWidth > boundsWidth)
              break;
            prevEnd = end;
            prevWidth = width;
            end += widthDiff <= 0 ? 1 : -1;
          } while (end > start);
          // Guarantees at least one character per line, so the outer loop always advances even
          // when one character is wider than the bounds.
          if (end == start) {
            end++;
            width = measureRange(tb, start, 1);
          }
          // Scans back to the last point where a non-whitespace character is followed by
          // whitespace, and moves the break there so the line ends after a whole word. If there is
          // no such point, the character-level break is kept.
          int p = end;
          boolean sp = Character.isWhitespace(tb.charAt(p));
          while (--p >= start) {
            boolean esp = Character.isWhitespace(tb.charAt(p));
            if (!esp && sp) {
              if (end > p + 1) {
                end = p + 1;
                width = measureRange(tb, start, end - start);
              }
              break;
            }
            sp = esp;
          }

        }
        // lineIndex is the slot about to be written, so the arrays are grown only when it reaches
        // their length.
        if (lineIndex == lineWidths.length) {
          lineStarts = CellBase.resizeInts(lineStarts, lineIndex * 2);
          lineEnds = CellBase.resizeInts(lineEnds, lineIndex * 2);
          lineWidths = CellBase.resizeInts(lineWidths, lineIndex * 2);
        }
        lineWidths[lineIndex] = width;
        if (width > totalWidth)
          totalWidth = width;
        lineStarts[lineIndex] = start;
        lineEnds[lineIndex] = end;
        start = end;
        // Skips one line ending (CR, LF or CRLF) together with any leading whitespace, so the next
        // line starts at non-blank text.
        do {
          char c = tb.charAt(start);
          if (c == '\r') {
            start++;
            if (tb.charAt(start) == '\n')
              start++;
            break;
          }
          if (c == '\n') {
            start++;
            break;
          }
          if (!Character.isWhitespace(c))
            break;
          start++;
        } while (true);
        // The loop ends only when the skipped text reaches the end of the buffer.
        if (start == length)
          break;
        lineIndex++;
      } while (true);
    } else {
      // Without wrapping, the whole buffer is one line, even if it is wider than the bounds.
      totalWidth = measureText(tb);
      lineWidths[lineIndex] = totalWidth;
      lineStarts[lineIndex] = 0;
      lineEnds[lineIndex] = length;
    }
    // Total block height; lineIndex is zero-based, so there are lineIndex+1 lines.
    int spacing = getLineHeight() * (lineIndex + 1);
    if ((format & 0x200) != 0) {
      bounds.bottom = bounds.top + spacing;
      if ((format & 0x800) != 0)
        bounds.right = bounds.left
            + totalWidth;
      return;
    }
    int stringY = bounds.top;
    switch (format & 0x70) {
      case 32: // ' '
        // Example: top 0, bottom 100 and three lines of height 20 give spacing 60 and a block top
        // of 50-30 = 20. The ascent is then added to reach the first baseline.
        stringY = (bounds.top + bounds.bottom) / 2
            - spacing / 2;
        break;
      case 64: // '@'
        stringY = bounds.bottom - spacing;
        break;
    }
    stringY += getAscent();
    // A clip is started only when the block overflows the bounds, and it is closed by endBatch
    // after the lines are drawn.
    boolean clip = spacing > bounds.getHeight() || totalWidth > boundsWidth;
    if (clip)
      isEqual(bounds);
    for (int lineNum = 0; lineNum <= lineIndex; lineNum++) {
      int width = lineWidths[lineNum];
      int stringX = bounds.left;
      switch (format & 7) {
        case 2: // '\002'
          // Example: left 0, right 200 and line width 80 give x = 100-40 = 60.
          stringX = (bounds.left + bounds.right) / 2 - width / 2;
          break;
        case 4: // '\004'
          stringX = bounds.right - width;
          break;
      }
      int start = lineStarts[lineNum];
      int end = lineEnds[lineNum];
      int charLength = end - start;
      if (lineNum < lineIndex && (format & 8) != 0) {
        // spaceSize sums the word widths only, without the spaces. The leftover width is shared
        // equally among the spaces: with bounds width 200, words measuring 170 and 3 spaces, each
        // gap becomes 10.
        int spaceCount = 0;
        int spaceSize = 0;
        int tokenStart = start;
        for (int t = start; t != end; t++)
          if (tb.chars[t] == ' ') {
            spaceCount++;
            spaceSize += measureRange(tb, tokenStart, t
                - tokenStart);
            tokenStart = t + 1;
          }
        spaceSize += measureRange(tb, tokenStart, end - tokenStart);
        // A line with no spaces gets no extra spacing and is drawn from stringX.
        double spaceSizeIncrement = spaceCount != 0 ? (double) (boundsWidth - spaceSize)
            / (double) spaceCount
            : 0.0D;
        double dStringX = stringX;
        tokenStart = start;
        for (int t = start; t != end; t++)
          if (tb.chars[t] == ' ') {
            // The x position is kept as a double and rounded for each word, so rounding errors do
            // not build up across the line.
            drawText(tb, tokenStart, t - tokenStart, (int) (dStringX + 0.5D),
                stringY);
            dStringX += measureRange(tb, tokenStart, t
                - tokenStart);
            tokenStart = t + 1;
            dStringX += spaceSizeIncrement;
          }

        drawText(tb, tokenStart, end - tokenStart,
            (int) (dStringX + 0.5D), stringY);
      } else {
        drawText(tb, start, charLength, stringX, stringY);
      }
      stringY += getLineHeight();
    }

    if (clip)
      endBatch();
  }

  public final void layoutTextArea(TextBuffer buf, Box area, int alignment) {
    // Copies the box into the reused cellRect; bounds results of measure-only formats are
    // therefore written to cellRect and not to the box.
    cellRect.setFromBox(area);
    layoutText(buf, cellRect, alignment);
  }

  public abstract void drawChars(char[] s, int i, int j, int k,
      int l);

  public abstract void fillRectangle(int x, int y, int width, int height);

  public abstract void drawPath(ShapePolygon shapePolygon);

  public abstract void fillPolygon(int xPoints[], int yPoints[],
      int pointCount);

  public abstract void strokeRectangle(int x, int y, int width, int height);

  public final void drawWithStyle(int x, int y, int width, int height,
      int shapeStyle) {
    // Saves the current fill, draws with a solid fill of the given color, then restores the saved
    // style, color and pattern values. The auto flag ends up false after the restore.
    tempStyle.copy(this.shapeStyle);
    setFillColor(shapeStyle);
    strokeRectangle(x, y, width, height);
    evaluate(tempStyle);
  }

  public abstract void fillEllipse(int x, int y, int width, int height);

  public abstract void strokePath(ShapePolygon shapePolygon);

  public abstract void strokePolygon(int xPoints[], int yPoints[],
      int pointCount);

  public abstract void strokeEllipse(int x, int y, int width, int height);

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final GridView getPalette() {
    return palette;
  }

  public abstract Box getCurrentRect();

  public final ColorStyle getShapeStyle() {
    return shapeStyle;
  }

  public final LineStyle getLineStyle() {
    return lineStyle;
  }

  public final int getWidthPoints() {
    // Computes width*zoom/100 rounded half up at the tenth. For example, width 150 and zoom 75
    // give 112500/100 = 1125, then (1125+5)/10 = 113.
    return (width * zoom * 10 / 100 + 5) / 10;
  }

  public final int getHeightPoints() {
    return (height * zoom * 10 / 100 + 5) / 10;
  }

  public final int getWidthInches() {
    // Same rounding with a divisor of 14400. For example, width 1440 and zoom 100 give (100+5)/10
    // = 10.
    return (width * zoom * 10 / 14400 + 5) / 10;
  }

  public final int getHeightInches() {
    return (height * zoom * 10 / 14400 + 5) / 10;
  }

  public final int getWidthHalfInches() {
    return (width * zoom * 10 / 7200 + 5) / 10;
  }

  public final int getHeightHalfInches() {
    return (height * zoom * 10 / 7200 + 5) / 10;
  }

  private void loadPoints(Point2 points[], int count, boolean closePath) {
    // A closed path gets one extra point that repeats the first one.
    pointCount = count + (closePath ? 1 : 0);
    // Reallocation discards the previous contents, which is harmless because every slot up to
    // pointCount is rewritten below.
    if (yPoints == null || pointCount > yPoints.length) {
      xPoints = new int[pointCount];
      yPoints = new int[pointCount];
    }
    for (int i = count; --i >= 0;) {
      xPoints[i] = points[i].x;
      yPoints[i] = points[i].y;
    }

    if (closePath) {
      xPoints[pointCount - 1] = xPoints[0];
      yPoints[pointCount - 1] = yPoints[0];
    }
  }

  public final int getZoom() {
    return zoom;
  }

  public abstract int getAscent();

  public abstract int getXHeight();

  public final void measureText(TextBuffer tb, int offset, int length, Point3 size) {
    size.x = measureRange(tb, offset, length);
    size.y = getLineHeight();
  }

  public final int charWidth(char ch) {
    return getCharWidth(ch);
  }

  public final int measureText(TextBuffer tb) {
    return measureChars(tb.chars, 0, tb.length);
  }

  public final int measureRange(TextBuffer tb, int offset, int length) {
    return measureChars(tb.chars, offset, length);
  }

  public abstract int getLineHeight();

  public abstract int getCharWidth(char ch);

  public abstract int measureChars(char[] s, int offset, int length);

  public void init(Object graphicsContext, Object canvasObj, GridView view,
      boolean outlineMode, DateContext dateContext) {
    hasOutline = outlineMode;
    palette = view;
    clipped = false;
    lineStyle = new LineStyle();
    shapeStyle = new ColorStyle();
    zoom = 100;
    width = -1;
    height = -1;
    lastY = 0;
    lastX = 0;
    offsetY = 0;
    offsetX = 0;
    scrollY = 0;
    scrollX = 0;
    originY = 0;
    originX = 0;
  }

  public void drawBatched(int x, int y, int width, int height) {
    beginDraw();
    drawRectAll(x, y, width, height);
    endPaint();
  }

  public final void drawScene(Region region) {
    // A very large area (±100000) so that every region rectangle is drawn in full through
    // drawSceneRegion.
    drawSceneRegion(region, -100000, -100000, 200000, 200000);
  }

  public final void drawSceneRegion(Region region, int x, int y, int width,
      int height) {
    int size = region.getSize();
    // An empty region returns before beginDraw, so no begin/end pair is issued.
    if (size == 0)
      return;
    beginDraw();
    for (int i = 0; i < size; i++) {
      clipRect.setBounds(x, y, x + width, y + height);
      // The bounds drawn are clipRect's after compareTo returns true, not the region rectangle's
      // own bounds.
      if (clipRect.compareTo(region.getRect(i)))
        strokeRectangle(clipRect.left, clipRect.top, clipRect.getWidth(),
            clipRect.getHeight());
    }

    endPaint();
  }

  public final void drawSceneIn(Region region, Rect bounds) {
    drawSceneRegion(region, bounds.left, bounds.top,
        bounds.getWidth(), bounds.getHeight());
  }

  public final void drawBatchedRect(int x, int y, int width, int height) {
    beginDraw();
    drawSegment(x, y, width, height);
    endPaint();
  }

  /**
   * The points are scaled by scaleX/divX and scaleY/divY (see setScaledPoints) inside one
   * beginDraw/endPaint pair.
   */
  public final void drawPolyline(Point2 pointList[], int pointCount,
      boolean closePath, int scaleX, int scaleY, int divX, int divY) {
    beginDraw();
    setScaledPoints(pointList, pointCount, closePath, scaleX, scaleY, divX,
        divY);
    endPaint();
  }

  public abstract void strokeLine(int startX, int startY, int endX, int endY);

  public final void lineTo(int x, int y) {
    drawLine(lastX, lastY, x, y);
  }

  public final void lineToPoint(Point2 pt) {
    drawLine(lastX, lastY, pt.x, pt.y);
  }

  public final void moveTo(int x, int y) {
    lastX = x;
    lastY = y;
  }

  public final void moveToPoint(Point2 pt) {
    moveTo(pt.x, pt.y);
  }

  public final void offset(int deltaX, int deltaY) {
    // offset adds to the current displacement, while setOrigin replaces it.
    offsetX += deltaX;
    offsetY += deltaY;
    adjustOrigin();
  }

  public final void scrollBy(int deltaX, int deltaY) {
    scrollX += deltaX;
    scrollY += deltaY;
    adjustOrigin();
  }

  public final void drawSegment(int x, int y, int width, int height) {
    // A visible fill calls fillRectangle and a visible line style calls fillEllipse; both can run
    // for the same box.
    if (!shapeStyle.isNone())
      fillRectangle(x, y, width, height);
    if (!lineStyle.isNone())
      fillEllipse(x, y, width, height);
  }

  public final void drawBracket(int x, int y, int width, int height,
      boolean reversed) {
    // Draws a frame whose top and left edges use one color and whose bottom and right edges use
    // the other, with an interior in color 2; reversed swaps the two edge colors. shapeStyle keeps
    // the last color set and is not restored.
    setFillColor(reversed ? 67 : 71);
    strokeRectangle(x, y, width, 1);
    strokeRectangle(x, y + 1, 1, height - 1);
    setFillColor(2);
    strokeRectangle(x + 1, y + 1, width - 2, height - 2);
    setFillColor(reversed ? 71 : 67);
    strokeRectangle(x + 1, y + height - 1, width - 1, 1);
    strokeRectangle(x + width - 1, y + 1, 1, height - 2);
  }

  public final void drawRectIfVisible(int x, int y, int width, int height) {
    if (!shapeStyle.isNone())
      strokeRectangle(x, y, width, height);
  }

  public final void strokeRectBatched(int x, int y, int width, int height) {
    beginDraw();
    strokeRectangle(x, y, width, height);
    endPaint();
  }

  private void flushPending() {
    if (!shapeStyle.isNone())
      fillPolygon(xPoints, yPoints, pointCount);
    if (!lineStyle.isNone())
      strokePolygon(xPoints, yPoints, pointCount);
  }

  public final void drawPathAll(ShapePolygon path) {
    if (!shapeStyle.isNone())
      drawPath(path);
    if (!lineStyle.isNone())
      strokePath(path);
  }

  public final void setPoints(Point2 pointList[], int count, boolean closePath) {
    // When neither a fill nor a stroke would be drawn, the points are not copied, so pointCount
    // and the arrays keep their earlier values.
    if (shapeStyle.isNone() && lineStyle.isNone()) {
      return;
    } else {
      loadPoints(pointList, count, closePath);
      flushPending();
      return;
    }
  }

  public final void setScaledPoints(Point2 pointList[], int count,
      boolean closePath, int scaleX, int scaleY, int divX, int divY) {
    loadPoints(pointList, count, closePath);
    for (int i = 0; i < pointCount; i++) {
      // Scales with rounding half up for non-negative values: x=10, scaleX=3, divX=4 gives
      // (30+2)/4 = 8, where the exact value is 7.5. A divX or divY of zero throws
      // ArithmeticException.
      xPoints[i] = (xPoints[i] * scaleX + divX / 2) / divX;
      yPoints[i] = (yPoints[i] * scaleY + divY / 2) / divY;
    }

    if (!shapeStyle.isNone())
      fillPolygon(xPoints, yPoints, pointCount);
    if (!lineStyle.isNone())
      strokePolygon(xPoints, yPoints, pointCount);
  }

  public final void drawRectAll(int x, int y, int width, int height) {
    if (!shapeStyle.isNone())
      strokeRectangle(x, y, width, height);
    if (!lineStyle.isNone())
      strokeEllipse(x, y, width, height);
  }

  public final void endBatch() {
    flush();
  }

  public abstract void flush();

  public final void resetBatch() {
    beginBatch();
  }

  public final void beginRect(int left, int top, int right, int bottom) {
    beginBatch();
    // The third and fourth arguments are passed through as a width and height; isEqual converts
    // its rect's edges to that form.
    drawRectPrimitive(left, top, right, bottom);
  }

  public final void isEqual(Rect rect) {
    beginRect(rect.left, rect.top, rect.right - rect.left, rect.bottom
        - rect.top);
  }

  public abstract void beginBatch();

  public abstract void drawRectPrimitive(int x, int y, int width, int height);

  public final void setFillColor(int pattern) {
    // Sets a solid style (1) with the given fill color and pattern color 0, with auto off.
    shapeStyle.setStyleColors(1, pattern, 0, false);
  }

  public final void setShapeStyle(int i, int j, int k) {
    shapeStyle.setStyleColors(i, j, k, false);
  }

  public final void evaluate(ColorStyle style) {
    shapeStyle.setStyleColors(style.getStyle(),
        style.getFillColor(), style.getPatternColor(), false);
  }

  public final void setFont(FontStyle font) {
    // Passes zoom 100 and the height in points as computed by getHeightPoints.
    drawFormattedText(font, 100, getHeightPoints());
  }

  public abstract void drawFormattedText(FontStyle f, int zoom, int height);

  public final void clearShapeStyle() {
    shapeStyle.setStyleColors(0, 0, 0, false);
  }

  public final void setDefaultLine() {
    lineStyle.setAll(255, 0, 0, false);
  }

  protected final void adjustOrigin() {
    // Computes the net translation since the last call and passes it to setPos. It then subtracts
    // that translation from the origin and from the pen position. Example: starting from zero,
    // offset(10,5) calls setPos(10,5) and leaves originX at -10; a later offset(0,0) then calls
    // setPos(0,0).
    int x = originX - scrollX + offsetX;
    int y = originY - scrollY + offsetY;
    setPos(x, y);
    originX -= x;
    originY -= y;
    lastX -= x;
    lastY -= y;
  }

  public abstract void endPaint();

  public final void setLineColor(int pattern) {
    // LineStyle.setAll takes style, color and weight in that order, so this sets a solid line with
    // the given color and weight 0.
    lineStyle.setAll(1, pattern, 0, false);
  }

  public final void setLineWidth(int i, int j) {
    // The arguments are weight then color, passed to setAll as color then weight.
    lineStyle.setAll(1, j, i, false);
  }

  public final void setLineStyle(int i, int j, int k) {
    // The arguments are style, weight, color; setAll receives them as style, color, weight.
    lineStyle.setAll(i, k, j, false);
  }

  public final void setLineStyleFrom(LineStyle style) {
    lineStyle.setAll(style.getStyle(), style.getColor(),
        style.getWeight(), false);
  }

  public final void setArea(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final void markDirty(boolean dirty) {
    // The argument is ignored, and clipped is set to true on every call.
    clipped = true;
  }

  public final void setZoom(int zoom) {
    this.zoom = zoom;
  }

  public final void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public final void setOrigin(int deltaX, int deltaY) {
    offsetX = deltaX;
    offsetY = deltaY;
    adjustOrigin();
  }

  public abstract void beginDraw();

  public final void layoutLine(int x, int y, boolean clip, Rect bounds, TextBuffer tb, int offset, int length) {
    if (length > 0) {
      // This local value shadows the clipped field and only records whether clipOverflow started a
      // clip that must be ended.
      boolean clipped = clip && clipOverflow(tb, x, y, bounds);
      // y is the top of the line; the baseline is y plus the ascent.
      drawText(tb, offset, length, x, y + getAscent());
      if (clipped)
        endBatch();
    }
  }

  public final void layoutParagraph(FormulaTokenizer token, Rect bounds, Rect clipBounds) {
    int offset = 0;
    int x = bounds.left;
    // Each marker ends a segment at its position. After a segment is drawn, x advances by the
    // marker's length plus index, and every segment is checked against clipBounds on its own.
    for (int i = 0; i < token.size; i++) {
      Marker m = token.entries[i];
      int n = m.position;
      layoutLine(x, bounds.top, true, clipBounds, token, offset, n - offset);
      x += m.length + m.index;
      offset = n;
    }

    // Draws the text after the last marker; when there are no markers, this draws the whole text
    // from bounds.left.
    layoutLine(x, bounds.top, true, clipBounds, token, offset, token.length - offset);
  }

  public abstract void setPos(int x, int y);

  public final int toPixelsX(int value) {
    // Computes value*width*zoom/14400 with half-up rounding at the tenth. For example, value 1440,
    // width 100 and zoom 100 give (1000+5)/10 = 100. The int product value*width*zoom*10 must stay
    // below 2^31.
    return (value * width * zoom * 10 / 144000 + 5) / 10;
  }

  public final int toPixelsY(int value) {
    return (value * height * zoom * 10 / 144000 + 5) / 10;
  }

  public final void drawFilled(int x, int y, int width, int height) {
    drawWithStyle(x, y, width, height, 5);
  }

  public final int fromPixelsX(int value) {
    // Inverse of toPixelsX, rounded to nearest. For example, value 100, width 100 and zoom 100
    // give (14400000+5000)/10000 = 1440. A width or zoom of 0 throws ArithmeticException.
    int numerator = value * 144000;
    int denominator = width * zoom;
    return (numerator + denominator / 2) / denominator;
  }

  public final int fromPixelsY(int value) {
    int numerator = value * 144000;
    int denominator = height * zoom;
    return (numerator + denominator / 2) / denominator;
  }

}
