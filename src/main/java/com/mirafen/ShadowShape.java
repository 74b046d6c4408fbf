/*
 * Draws, hit-tests, measures, copies, reads and writes a straight line that sits inside a
 * width-by-height box. computeEndpoints turns the box size and the flip state m_flip into
 * m_startPoint and m_endPoint. The drawing, bounds, hit-test and handle methods all call it first,
 * so those two points are shared scratch values that hold only until the next call. Two optional
 * Connectors decorate the line: renderFill ties m_excel97Shadow to the start point and
 * m_curVerShadow to the end point, and a Connector counts only when its type is non-zero. read
 * unpacks a flag word into the connectors and writeHeader packs them back, choosing codes by
 * isCurVer.
 */
package com.mirafen;

import app.draw.Connector;
import app.draw.LineStyle;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.GridCell;
import app.model.DateTimeVariant;
import java.io.IOException;

public class ShadowShape
  extends GRObject
{
  private Connector m_excel97Shadow;
  private Connector m_curVerShadow;
  /**
   * Flip state 0..3: 1 swaps the X ends, 3 swaps the Y ends, 2 swaps both, and 0 swaps neither.
   * handleOrder uses it as the inner FLIP index, so it must stay within 0..3.
   */
  short m_flip;
  /**
   * The flip implied by the last drawNormalized call; moveAndRefresh copies it into m_flip only
   * after a move has been applied.
   */
  short m_pendingFlip;
  // handle codes per end point, indexed by flip state
  static final short[][] FLIP = {
    { 0, 2, 7, 5 }, { 7, 5, 0, 2 }
  };
  
  Point2 m_startPoint = new Point2();
  Point2 m_endPoint = new Point2();
  Point2[] m_handlePoints = { new Point2(), new Point2(), new Point2(), new Point2() };
  LineStyle m_pen = new LineStyle();
  /**
   * Reused result rectangles. getBounds returns m_penBounds itself, so a later call overwrites
   * what an earlier caller is holding.
   */
  private Rect m_maxBounds;
  private Rect m_penBounds;
  
  public ShadowShape(Sheet paramSheet)
  {
    super(paramSheet);
  }
  
  /**
   * Creates the end-point Connector if it is missing and returns it for setup; it affects bounds
   * and trimming only once its type is non-zero.
   */
  final Connector requireArrow()
  {
    return ensureCurVerShadow();
  }
  
  private final Connector ensureCurVerShadow()
  {
    if (this.m_curVerShadow == null) {
      this.m_curVerShadow = new Connector(false);
    }
    return this.m_curVerShadow;
  }
  
  final int getHandleCount()
  {
    return 9;
  }
  
  /**
   * Fills paramRect with how far the drawn line spreads past its end points on each side. The base
   * is half the pen width in pixels, with an odd pixel going to right and bottom: a 5-pixel pen in
   * both axes gives 2, 2, 3, 3. When either end is decorated, each side grows to the connector
   * extents if those are larger.
   */
  private void computeBounds(TextRenderer paramTextRenderer, int paramInt1, int paramInt2, int paramInt3, int paramInt4, Rect paramRect)
  {
    int i = paramTextRenderer.toPixelsX(this.m_pen.getWeight());
    int j = paramTextRenderer.toPixelsY(this.m_pen.getWeight());
    int k = i / 2;
    int m = j / 2;
    paramRect.setBounds(k, m, i - k, j - m);
    if (hasShadow())
    {
      Rect localRect = computeMaxBounds(paramTextRenderer, paramInt1, paramInt2, paramInt3, paramInt4);
      paramRect.left = Math.max(paramRect.left, localRect.left);
      paramRect.top = Math.max(paramRect.top, localRect.top);
      paramRect.right = Math.max(paramRect.right, localRect.right);
      paramRect.bottom = Math.max(paramRect.bottom, localRect.bottom);
    }
    // A zero-width pen leaves both sides at 0; bumping right and bottom to 1 keeps the bounds from
    // being empty.
    if ((paramRect.right == 0) && (paramRect.left == 0)) {
      paramRect.right += 1;
    }
    if ((paramRect.bottom == 0) && (paramRect.top == 0)) {
      paramRect.bottom += 1;
    }
  }
  
  /**
   * The returned rectangle is the cached m_maxBounds, so the caller must read it before the next
   * call overwrites it.
   */
  private Rect computeMaxBounds(TextRenderer paramTextRenderer, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (this.m_maxBounds == null) {
      this.m_maxBounds = new Rect();
    }
    accumulateBounds(paramTextRenderer, paramInt1, paramInt2, paramInt3, paramInt4, this.m_maxBounds);
    return this.m_maxBounds;
  }
  
  /**
   * Starts from zero margins and takes each decorated end's connector extents, merging the two
   * side by side with max when both ends are decorated. The pen style is set on the renderer
   * first, so the connectors are measured with the line's pen in place.
   */
  private void accumulateBounds(TextRenderer paramTextRenderer, int paramInt1, int paramInt2, int paramInt3, int paramInt4, Rect paramRect)
  {
    paramRect.setBounds(0, 0, 0, 0);
    if (hasShadow())
    {
      paramTextRenderer.setLineStyleFrom(this.m_pen);
      if (hasCurVerShadow()) {
        this.m_curVerShadow.computeBounds(paramTextRenderer, paramInt1, paramInt2, paramInt3, paramInt4, paramRect);
      }
      if (hasExcel97Shadow())
      {
        if (hasCurVerShadow())
        {
          Rect localRect = new Rect();
          this.m_excel97Shadow.computeBounds(paramTextRenderer, paramInt1, paramInt2, paramInt3, paramInt4, localRect);
          paramRect.left = Math.max(paramRect.left, localRect.left);
          paramRect.top = Math.max(paramRect.top, localRect.top);
          paramRect.right = Math.max(paramRect.right, localRect.right);
          paramRect.bottom = Math.max(paramRect.bottom, localRect.bottom);
        }
        else
        {
          this.m_excel97Shadow.computeBounds(paramTextRenderer, paramInt1, paramInt2, paramInt3, paramInt4, paramRect);
        }
      }
    }
  }
  
  /**
   * Takes the box size from paramRect, recomputes the end points, and then overwrites the same
   * rectangle with margins, so on return it no longer describes the box.
   */
  final void computeBounds(TextRenderer paramTextRenderer, Rect paramRect)
  {
    computeEndpoints(paramRect.right - paramRect.left, paramRect.bottom - paramRect.top);
    computeBounds(paramTextRenderer, this.m_startPoint.x, this.m_startPoint.y, this.m_endPoint.x, this.m_endPoint.y, paramRect);
  }
  
  /**
   * Margins go into the reused m_penBounds, which the caller should copy before calling again.
   */
  final Rect getBounds(TextRenderer paramTextRenderer, int paramInt1, int paramInt2)
  {
    computeEndpoints(paramInt1, paramInt2);
    if (this.m_penBounds == null) {
      this.m_penBounds = new Rect();
    }
    computeBounds(paramTextRenderer, this.m_startPoint.x, this.m_startPoint.y, this.m_endPoint.x, this.m_endPoint.y, this.m_penBounds);
    if ((this.m_penBounds.left == 0) && (this.m_penBounds.top == 0) && (this.m_penBounds.right == 0) && (this.m_penBounds.bottom == 0)) {
      return null;
    }
    return this.m_penBounds;
  }
  
  /**
   * Creates the copy on the given sheet rather than on this shape's own sheet, then fills it from
   * this shape through copy.
   */
  final GRObject duplicate(Sheet paramSheet, DateTimeVariant paramDateTimeVariant)
    throws CellException
  {
    ShadowShape localShadowShape = new ShadowShape(paramSheet);
    localShadowShape.copy(this, paramDateTimeVariant);
    return localShadowShape;
  }
  
  /**
   * The cast requires the source to be a ShadowShape. Each connector is mirrored: one that is
   * absent on the source is cleared here; one that is present reuses this shape's connector, or
   * creates one with the same boolean flag, and then copies its settings. m_pendingFlip and the
   * scratch points are not copied.
   */
  final void copy(GRObject paramGRObject, DateTimeVariant paramDateTimeVariant)
    throws CellException
  {
    super.copy(paramGRObject, paramDateTimeVariant);
    ShadowShape localShadowShape = (ShadowShape)paramGRObject;
    this.m_pen.copy(localShadowShape.m_pen);
    this.m_flip = localShadowShape.m_flip;
    if (localShadowShape.m_excel97Shadow == null)
    {
      this.m_excel97Shadow = null;
    }
    else
    {
      if (this.m_excel97Shadow == null) {
        this.m_excel97Shadow = new Connector(true);
      }
      this.m_excel97Shadow.copyFrom(localShadowShape.m_excel97Shadow);
    }
    if (localShadowShape.m_curVerShadow == null)
    {
      this.m_curVerShadow = null;
    }
    else
    {
      if (this.m_curVerShadow == null) {
        this.m_curVerShadow = new Connector(false);
      }
      this.m_curVerShadow.copyFrom(localShadowShape.m_curVerShadow);
    }
  }
  
  /**
   * The connectors are drawn whenever they exist, and always at the untrimmed end points. For
   * example, a line from (0,0) to (99,0) with a 4-pixel pen and an end decoration has angle 0, so
   * k = 4 and m = 0, and the stroke stops at (95,0), leaving room for the connector.
   */
  final void renderFill(GridPainter paramGridPainter, ObjectView paramObjectView, int paramInt1, int paramInt2, Rect paramRect)
  {
    computeEndpoints(paramInt1, paramInt2);
    paramGridPainter.canvas.setLineStyleFrom(this.m_pen);
    int i = paramGridPainter.canvas.toPixelsX(this.m_pen.getWeight());
    int j = paramGridPainter.canvas.toPixelsY(this.m_pen.getWeight());
    if ((!hasShadow()) || ((i <= 1) && (j <= 1)))
    {
      paramGridPainter.canvas.moveToPoint(this.m_startPoint);
      paramGridPainter.canvas.lineToPoint(this.m_endPoint);
    }
    else
    {
      // shorten the line by the pen width at each end that carries a shadow
      double d = Math.atan2(this.m_endPoint.y - this.m_startPoint.y, this.m_endPoint.x - this.m_startPoint.x);
      int k = (int)(i * Math.cos(d) + 0.5D);
      int m = (int)(j * Math.sin(d) + 0.5D);
      int i1 = this.m_startPoint.x;
      int i2 = this.m_startPoint.y;
      int i3 = this.m_endPoint.x;
      int i4 = this.m_endPoint.y;
      if (hasExcel97Shadow())
      {
        i1 += k;
        i2 += m;
      }
      if (hasCurVerShadow())
      {
        i3 -= k;
        i4 -= m;
      }
      paramGridPainter.canvas.moveTo(i1, i2);
      paramGridPainter.canvas.lineTo(i3, i4);
    }
    if (this.m_excel97Shadow != null) {
      this.m_excel97Shadow.draw(paramGridPainter.canvas, this.m_startPoint.x, this.m_startPoint.y, this.m_endPoint.x, this.m_endPoint.y);
    }
    if (this.m_curVerShadow != null) {
      this.m_curVerShadow.draw(paramGridPainter.canvas, this.m_startPoint.x, this.m_startPoint.y, this.m_endPoint.x, this.m_endPoint.y);
    }
  }
  
  /**
   * Sets paramRect2 to the paramRect1 box grown by the line's margins, using at least 3 pixels on
   * each side. paramRect2 is first copied from paramRect1 so that computeBounds can read the box
   * size from it. For example, box (10,10,50,30) with margins 2, 2, 3, 3 becomes (7,7,53,33). When
   * the painter has no canvas, a renderer is borrowed from the host and released at the end.
   */
  final void getDefaultSize(GridPainter paramGridPainter, Rect paramRect1, Rect paramRect2)
  {
    paramRect2.copy(paramRect1);
    TextRenderer localTextRenderer = paramGridPainter.canvas != null ? paramGridPainter.canvas : paramGridPainter.host.getPeerGraphics();
    computeBounds(localTextRenderer, paramRect2);
    paramRect2.left = (paramRect1.left - Math.max(paramRect2.left, 3));
    paramRect2.top = (paramRect1.top - Math.max(paramRect2.top, 3));
    paramRect2.right = (paramRect1.right + Math.max(paramRect2.right, 3));
    paramRect2.bottom = (paramRect1.bottom + Math.max(paramRect2.bottom, 3));
    if (paramGridPainter.canvas == null) {
      paramGridPainter.host.release(localTextRenderer);
    }
  }
  
  public final LineStyle getPen()
  {
    return this.m_pen;
  }
  
  /**
   * Applies the flip state to the position returned by the base class; flip 0 leaves it unchanged.
   */
  public final GRObjectPos getPos()
  {
    GRObjectPos localGRObjectPos = super.getPos();
    // Case 2 falls through to case 1, so flip 2 flips both axes, flip 1 only X and flip 3 only Y.
    switch (this.m_flip)
    {
    case 2: 
      localGRObjectPos.flipVertical();
    case 1: 
      localGRObjectPos.flipHorizontal();
      break;
    case 3: 
      localGRObjectPos.flipVertical();
    }
    return localGRObjectPos;
  }
  
  public final boolean hasShadow()
  {
    return (hasCurVerShadow()) || (hasExcel97Shadow());
  }
  
  /**
   * A connector whose type is 0 counts as no decoration, so setting the type to 0 switches it off
   * without dropping the object.
   */
  public final boolean hasCurVerShadow()
  {
    return (this.m_curVerShadow != null) && (this.m_curVerShadow.getType() != 0);
  }
  
  public final boolean hasExcel97Shadow()
  {
    return (this.m_excel97Shadow != null) && (this.m_excel97Shadow.getType() != 0);
  }
  
  /**
   * When the flag is set, a handle hit returns true first. Otherwise hitKind becomes 8 before the
   * line test, and it stays 8 even if the point (paramInt3, paramInt4) misses the segment checked
   * by isOnLine with 3.
   */
  final boolean hitTestBrush(CellEditHandler paramCellEditHandler, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, GridCell paramGridCell)
  {
    if ((paramBoolean) && (hitTestHandle(paramCellEditHandler, paramInt1, paramInt2, paramInt3, paramInt4, paramGridCell))) {
      return true;
    }
    this.hitKind = 8;
    computeEndpoints(paramInt1, paramInt2);
    if (app.model.DoubleCodec.isOnLine(this.m_startPoint.x, this.m_startPoint.y, this.m_endPoint.x, this.m_endPoint.y, paramInt3, paramInt4, 3)) {
      return true;
    }
    return false;
  }
  
  public final short getType()
  {
    return 1;
  }
  
  // places the line's end points inside a width x height box, honouring the flip state
  private final void computeEndpoints(int paramInt1, int paramInt2)
  {
    // The far coordinate moves one pixel toward zero so the line ends inside the box: width 100
    // gives end x 99, width -100 gives -99, and width 0 stays 0.
    this.m_startPoint.x = 0;
    this.m_endPoint.x = paramInt1;
    if (paramInt1 < 0) {
      this.m_endPoint.x += 1;
    } else if (paramInt1 > 0) {
      this.m_endPoint.x -= 1;
    }
    // Flips 1 and 2 swap the X ends, so width 100 turns 0→99 into 99→0.
    if ((this.m_flip == 1) || (this.m_flip == 2))
    {
      this.m_startPoint.x = this.m_endPoint.x;
      this.m_endPoint.x = 0;
    }
    this.m_startPoint.y = 0;
    this.m_endPoint.y = paramInt2;
    if (paramInt2 < 0) {
      this.m_endPoint.y += 1;
    } else if (paramInt2 > 0) {
      this.m_endPoint.y -= 1;
    }
    // Flips 3 and 2 swap the Y ends in the same way.
    if ((this.m_flip == 3) || (this.m_flip == 2))
    {
      this.m_startPoint.y = this.m_endPoint.y;
      this.m_endPoint.y = 0;
    }
  }
  
  /**
   * After drawing, it derives m_pendingFlip from the drawn points by the same rule setPos uses.
   * For example, a box dragged to width -100 and height 50 with flip 0 gives start (0,0) and end
   * (-99,49); start x is greater, and start y is not greater, so the pending flip becomes 1.
   */
  final void drawNormalized(CellEditHandler paramCellEditHandler, TextRenderer paramTextRenderer, int paramInt1, int paramInt2)
  {
    computeEndpoints(paramInt1, paramInt2);
    paramTextRenderer.moveToPoint(this.m_startPoint);
    paramTextRenderer.lineToPoint(this.m_endPoint);
    this.m_pendingFlip = 0;
    if (this.m_startPoint.x > this.m_endPoint.x)
    {
      this.m_pendingFlip = ((short)(this.m_startPoint.y <= this.m_endPoint.y ? 1 : 2));
    }
    else if (this.m_startPoint.y > this.m_endPoint.y)
    {
      this.m_pendingFlip = 3;
    }
  }
  
  /**
   * Only when needsRecalc is set after moveInternal does it refresh the overlay, clear the flag
   * and try to move the bounds. The pending flip is committed only if moveRect succeeds, so a
   * failed move keeps the old flip.
   */
  final void moveAndRefresh(CellEditHandler paramCellEditHandler, int paramInt1, int paramInt2)
  {
    moveInternal(paramCellEditHandler, paramInt1, paramInt2);
    if (this.needsRecalc)
    {
      refreshOverlay(paramCellEditHandler);
      this.needsRecalc = false;
      Rect localRect = new Rect();
      if (moveRect(paramCellEditHandler, needsRefresh(paramCellEditHandler), localRect, paramInt1, paramInt2))
      {
        updateBounds(paramCellEditHandler, localRect);
        this.m_flip = this.m_pendingFlip;
      }
    }
  }
  
  /**
   * One handle per end point: handlePosition maps index 0 to the start point and any other index
   * to the end point.
   */
  final int handleCount(CellEditHandler paramCellEditHandler)
  {
    return 2;
  }
  
  final short kindAt(CellEditHandler paramCellEditHandler, int paramInt)
  {
    return 9;
  }
  
  /**
   * paramInt must be 0 or 1 and m_flip must be 0..3; for example, end 0 with flip 1 reads
   * FLIP[0][1], which is 2.
   */
  final short handleOrder(CellEditHandler paramCellEditHandler, int paramInt)
  {
    return FLIP[paramInt][this.m_flip];
  }
  
  /**
   * Returns a 5-by-5 box around the chosen end point: point (10,20) gives (8,18) to (13,23).
   */
  final void handlePosition(CellEditHandler paramCellEditHandler, int paramInt1, int paramInt2, int paramInt3, Rect paramRect)
  {
    computeEndpoints(paramInt1, paramInt2);
    Point2 localPoint2 = paramInt3 == 0 ? this.m_startPoint : this.m_endPoint;
    paramRect.setBounds(localPoint2.x - 2, localPoint2.y - 2, localPoint2.x + 3, localPoint2.y + 3);
  }
  
  /**
   * After the base record and the pen, the flip and both connectors come straight from the reader
   * when isExcel97 holds and it is inside an object record. Otherwise they are unpacked from a
   * flag word that is followed by a 16-bit flip.
   */
  final int read(BiffSheetReader paramBiffSheetReader)
    throws IOException
  {
    int i = super.read(paramBiffSheetReader);
    readPen(paramBiffSheetReader, this.m_pen);
    if ((isExcel97(paramBiffSheetReader)) && (paramBiffSheetReader.inObjectRecord))
    {
      this.m_flip = paramBiffSheetReader.getSheetCount();
      this.m_curVerShadow = paramBiffSheetReader.getSheetInfo();
      this.m_excel97Shadow = paramBiffSheetReader.getDefaultInfo();
    }
    else
    {
      // low nibble: shadow kind; next nibbles: end and start angle index
      int j = paramBiffSheetReader.readFlags();
      short s1 = (short)((j & 0xF0) >> 4);
      short s2 = (short)((j & 0xF00) >> 8);
      // Codes 1–2 set only the end connector, with the same type. Codes 3–4 set both ends to the
      // code minus 2. Codes 5–7 give the end connector types 3–5, codes 8–12 give the start
      // connector types 1–5, and codes 13–15 give both ends types 3–5. Code 0 creates none. For
      // example, flag 0x0123 is code 3, so both ends get type 1, end angle index 2 and start angle
      // index 1.
      switch (j & 0xF)
      {
      case 1: 
      case 2: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)(j & 0xF));
        break;
      case 3: 
      case 4: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)((j & 0xF) - 2));
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)((j & 0xF) - 2));
        break;
      case 5: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)3);
        break;
      case 6: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)4);
        break;
      case 7: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)5);
        break;
      case 8: 
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)1);
        break;
      case 9: 
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)2);
        break;
      case 10: 
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)3);
        break;
      case 11: 
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)4);
        break;
      case 12: 
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)5);
        break;
      case 13: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)3);
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)3);
        break;
      case 14: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)4);
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)4);
        break;
      case 15: 
        this.m_curVerShadow = new Connector(false);
        this.m_curVerShadow.setType((short)5);
        this.m_excel97Shadow = new Connector(true);
        this.m_excel97Shadow.setType((short)5);
      }
      if (this.m_excel97Shadow != null)
      {
        this.m_excel97Shadow.setEndAngleIndex(s1);
        this.m_excel97Shadow.setStartAngleIndex(s2);
      }
      if (this.m_curVerShadow != null)
      {
        this.m_curVerShadow.setEndAngleIndex(s1);
        this.m_curVerShadow.setStartAngleIndex(s2);
      }
      this.m_flip = ((short)paramBiffSheetReader.readU16());
    }
    return i;
  }
  
  /**
   * Recomputes the flip from the coordinates: first x greater than the second x gives 1, or 2 when
   * the first y is also greater; otherwise a greater first y gives 3. For example, (5,6,2,4) gives
   * 2.
   */
  public final void setPos(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4)
    throws CellException
  {
    super.setPos(paramDouble1, paramDouble2, paramDouble3, paramDouble4);
    this.m_flip = 0;
    if (paramDouble1 > paramDouble3)
    {
      this.m_flip = 1;
      if (paramDouble2 > paramDouble4) {
        this.m_flip = 2;
      }
    }
    else if (paramDouble2 > paramDouble4)
    {
      this.m_flip = 3;
    }
  }
  
  /**
   * Returns false, writing nothing of its own, when the base header is not written. The word packs
   * the code in the low 4 bits, the end angle index from bit 4 and the start angle index from bit
   * 8. When both ends are decorated, only the end connector's angle indexes are written, and read
   * applies them to both. For example, end type 2 with a start decoration, end angle 1 and start
   * angle 0 writes 0x0014. When isCurVer is false, types 3–5 collapse to 4 or 2, and a start-only
   * decoration is written as 0.
   */
  protected final boolean writeHeader(DataWriter paramDataWriter)
    throws IOException
  {
    if (!super.writeHeader(paramDataWriter)) {
      return false;
    }
    writePen(paramDataWriter, this.m_pen);
    if (hasCurVerShadow())
    {
      int i = this.m_curVerShadow.getType();
      if (hasExcel97Shadow())
      {
        switch (i)
        {
        case 1: 
          i = 3;
          break;
        case 2: 
          i = 4;
          break;
        case 3: 
          i = isCurVer(paramDataWriter) ? 13 : 4;
          break;
        case 4: 
          i = isCurVer(paramDataWriter) ? 14 : 4;
          break;
        case 5: 
          i = isCurVer(paramDataWriter) ? 15 : 4;
        }
      }
      else
      {
        switch (i)
        {
        case 1: 
          i = 1;
          break;
        case 2: 
          i = 2;
          break;
        case 3: 
          i = isCurVer(paramDataWriter) ? 5 : 2;
          break;
        case 4: 
          i = isCurVer(paramDataWriter) ? 6 : 2;
          break;
        case 5: 
          i = isCurVer(paramDataWriter) ? 7 : 2;
        }
      }
      paramDataWriter.writeShort((short)(i | this.m_curVerShadow.getEndAngleIndex() << 4 | this.m_curVerShadow.getStartAngleIndex() << 8));
    }
    else if ((hasExcel97Shadow()) && (isCurVer(paramDataWriter)))
    {
      switch (this.m_excel97Shadow.getType())
      {
      case 1: 
        paramDataWriter.writeShort((short)(8 | this.m_excel97Shadow.getEndAngleIndex() << 4 | this.m_excel97Shadow.getStartAngleIndex() << 8));
        break;
      case 2: 
        paramDataWriter.writeShort((short)(9 | this.m_excel97Shadow.getEndAngleIndex() << 4 | this.m_excel97Shadow.getStartAngleIndex() << 8));
        break;
      case 3: 
        paramDataWriter.writeShort((short)(10 | this.m_excel97Shadow.getEndAngleIndex() << 4 | this.m_excel97Shadow.getStartAngleIndex() << 8));
        break;
      case 4: 
        paramDataWriter.writeShort((short)(11 | this.m_excel97Shadow.getEndAngleIndex() << 4 | this.m_excel97Shadow.getStartAngleIndex() << 8));
        break;
      case 5: 
        paramDataWriter.writeShort((short)(12 | this.m_excel97Shadow.getEndAngleIndex() << 4 | this.m_excel97Shadow.getStartAngleIndex() << 8));
      }
    }
    else
    {
      paramDataWriter.writeShort((short)0);
    }
    paramDataWriter.writeByte((byte)this.m_flip);
    paramDataWriter.writeByte((byte)0);
    return true;
  }
}
