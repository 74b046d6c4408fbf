/*
 * Models a free-form line or polygon that the user draws point by point. While the shape is being
 * drawn, or while a vertex is dragged, its vertices live in a linked list of absolute coordinates
 * (head, tail, count). placeAt and moveBy feed addPoint, which draws the new segment and
 * renormalizes. onSelect finishes the shape: updateBounds turns the list into points, each scaled
 * to 0..16384 within the bounding box, and clearing head switches drawing to that array. read
 * followed by readPoints loads the array, and writeHeader saves it.
 */
package com.mirafen;

import java.awt.Point;
import java.io.IOException;

/**
* A class representing a free-form shape drawn by the user on a sheet.
*/
public class PolylineObject extends ShapeObject  {public PolylineObject( Sheet sheet)
  {super( sheet);}

  /**
   * Draws straight onto the host's peer graphics. Any exception abandons the step silently, and
   * the renderer is released in every case.
   */
  private final void addPoint( CellEditHandler handler, int x, int y, boolean keep)
  {app.draw.TextRenderer renderer = handler.getHost().getPeerGraphics();
    try
    {applyClip( handler, renderer);
      // The preview segment from the last kept point to header, drawn earlier, is drawn again
      // along the same path before anything new is drawn.
      if( pendingHeader)
      {renderer.moveToPoint( tail);
        renderer.lineToPoint( header);
        pendingHeader = false;
      }
      // At most 8191 points are kept, which keeps count inside a short; past that limit, points
      // are only previewed, as in a move with the button up.
      if( keep && count < 8191)
      {LinkedEntry entry = new LinkedEntry( x, y);
        if( head == null)
          head = entry;
        else
        {tail.next = entry;
          renderer.moveToPoint( tail);
          renderer.lineToPoint( entry);
          // Records that segments were drawn in this session, so that onSelect calls
          // refreshOverlay.
          needsRecalc = true;
        }
        tail = entry;
        ++count;
      }
      else
        if( tail != null)
        {renderer.moveToPoint( tail);
          renderer.lineTo( x, y);
          header.set( x, y);
          pendingHeader = true;
        }
      endPaint( renderer);
      // The normalized points array is rebuilt after every step, so it matches the list.
      updateBounds( handler);
    }
    catch( Throwable throwable)
    {return;
    }
    finally
    {handler.getHost().release( renderer);
    }
  }

  final GRObject duplicate( Sheet sheet, app.model.DateTimeVariant context)
      throws CellException
  {PolylineObject polyline = new PolylineObject( sheet);
    polyline.copy( this, context);
    return polyline;
  }

  final void copy( GRObject object, app.model.DateTimeVariant context)
      throws CellException
  {super.copy( object, context);
    PolylineObject polyline = (PolylineObject)object;
    closed = polyline.closed;
    // New Point2 instances are made because updateBounds changes points in place, which would otherwise
    // alter the source shape too.
    points = new app.draw.Point2[ polyline.points.length];
    for( int i = 0; i < points.length; i++)
      points[ i] = new app.draw.Point2( polyline.points[ i].x,
          polyline.points[ i].y);

  }

  final boolean placeAt( CellEditHandler handler, int x, int y)
  {app.draw.Point2 point = new app.draw.Point2( x, y);
    // Snapping happens before the close test, so the distance is measured from the snapped point.
    if( needsRefresh( handler))
      handler.getGridPainter().snapToGrid( point);
    if( head != null)
    {int dx = point.x - head.x;
      int dy = point.y - head.y;
      // a click next to the first point closes the shape
      if( dx >= -3 && dx <= 4 && dy >= -3 && dy <= 4)
      {closed = true;
        // onSelect ends drawing, and the true result reports that the shape is complete.
        onSelect( handler);
        return true;
      }
    }
    else
    {handler.getGridPainter().flushPending();
      handler.getGridPainter().setObjectBounds( m_pos, point.x, point.y, point.x, point.y);
    }
    // moveBy adds anchor back to its relative coordinates.
    anchor.copyFrom( point);
    addPoint( handler, point.x, point.y, true);
    return false;
  }

  /**
   * x and y are relative to anchor. tail must be non-null, so a click must come first. With the
   * button down the point is kept; otherwise it is only previewed.
   */
  final void moveBy( CellEditHandler handler, int x, int y)
  {x += anchor.x;
    y += anchor.y;
    boolean buttonDown = handler.getView().isDragging();
    app.draw.Point2 point = new app.draw.Point2( x, y);
    // Snapping applies only to points that will be kept, not to previews.
    if( buttonDown && needsRefresh( handler))
      handler.getGridPainter().snapToGrid( point);
    // Repeated events at the tail's position add nothing.
    if( point.x != tail.x || point.y != tail.y)
      addPoint( handler, point.x, point.y, buttonDown);
  }

  private final void updateBounds( CellEditHandler handler)
  {points = null;
    if( head == null)
      return;
    LinkedEntry entry = head;
    app.draw.Rect bounds = new app.draw.Rect( entry.x, entry.y, entry.x, entry.y);
    while(( entry = entry.next) != null)
    {if( entry.x < bounds.left)
        bounds.left = entry.x;
      else if( entry.x > bounds.right)
        bounds.right = entry.x;
      if( entry.y < bounds.top)
        bounds.top = entry.y;
      else if( entry.y > bounds.bottom)
        bounds.bottom = entry.y;
    }
    handler.getGridPainter().setObjectBounds( m_pos, bounds.left, bounds.top, bounds.right, bounds.bottom);
    try
    {// points are stored relative to the bounds, scaled to 0..16384
      points = new app.draw.Point2[ count];
      // The +1 keeps the divisor positive for a single point, and adding half the size rounds to
      // the nearest value. With left 10 and right 19, width is 10: x 19 maps to (9*16384+5)/10 =
      // 14746, and x 10 maps to 0.
      int width = bounds.right - bounds.left + 1;
      int height = bounds.bottom - bounds.top + 1;
      int index = 0;
      for( entry = head; entry != null; entry = entry.next)
        points[ index++] = new app.draw.Point2( (((entry.x - bounds.left) * 16384) + (width / 2)) / width, (((entry.y - bounds.top) * 16384) + (height / 2)) / height);

    }
    catch( Throwable throwable)
    {
    }
  }

  final boolean selectAt( CellEditHandler handler, int x, int y)
  {return false;
  }

  final void renderFill( GridPainter painter, ObjectView view,
                                      int width, int height, app.draw.Rect bounds)
  {
    painter.canvas.evaluate( brush);
    painter.canvas.setLineStyleFrom( pen);

    // points are in 0..16384 units and are scaled to the given width and height as they are drawn.
    painter.canvas.setScaledPoints( points, points.length, closed, width, height, 16384, 16384);
  }

  final void onSelect( CellEditHandler handler)
  {if( needsRecalc)
    {refreshOverlay( handler);
      pendingHeader = false;
      needsRecalc = false;
    }
    updateBounds( handler);
    handler.getGridPainter().flushPending();
    update( true);
    handler.getSelection().selectOnly(
        this);
    // Clearing the list ends drawing mode, so drawNormalized then works from points alone.
    head = null;
    count = 0;
    // A shape with fewer than two points is removed from its owner's object list.
    if( points.length < 2)
      owner.objects.remove( this);
    super.onSelect( handler);
  }

  final void computeBounds( app.draw.TextRenderer renderer, app.draw.Rect bounds)
  {int penIndex = getPen().getWeight();
    int halfX = (int)( renderer.toPixelsX( penIndex) / 2D + 0.5D);
    int halfY = (int)( renderer.toPixelsY( penIndex) / 2D + 0.5D);
    bounds.left = halfX;
    bounds.top = halfY;
    bounds.right = halfX;
    bounds.bottom = halfY;
  }

  final app.draw.Rect getBounds( app.draw.TextRenderer renderer, int x, int y)
  {if( cachedBounds == null)
      cachedBounds = new app.draw.Rect();
    computeBounds( renderer, cachedBounds);
    if( cachedBounds.left == 0 && cachedBounds.top == 0 &&
        cachedBounds.right == 0 && cachedBounds.bottom == 0)
      return null;
    return cachedBounds;
  }

  final void handlePosition( CellEditHandler handler, int width, int height, int index, app.draw.Rect rect)
  {if( handler.getPolyMode() == 0)
    {super.handlePosition( handler, width, height, index, rect);
      return;
    }
    app.draw.Point2 point = new app.draw.Point2();
    scaleInto( point, points[ index], width, height);
    rect.setBounds( point.x - 2, point.y - 2, point.x + 3, point.y + 3);
  }

  final int handleCount( CellEditHandler handler)
  {if( handler.getPolyMode() == 0)
      return 8;
    return points.length;
  }

  final short kindAt( CellEditHandler handler, int index)
  {if( handler.getPolyMode() == 0)
    {return super.kindAt( handler, index);}
    // Kind 9 is the vertex kind, the same value that setRectAt and moveAndRefresh test in hitKind.
    return 9;
  }

  final short handleOrder( CellEditHandler handler, int index)
  {if( handler.getPolyMode() == 0)
    {return super.handleOrder( handler, index);}
    return 9;
  }

  private final LinkedEntry nodeAt( int index)
  {LinkedEntry entry = head;
    while( index-- > 0)
      entry = entry.next;
    return entry;
  }

  public final short getType()
  {return 9;}

  final boolean hitTestBrush( CellEditHandler handler, int width, int height,
                                             int x, int y, boolean checkFrame,
                                             app.grid.GridCell cell)
  {hitKind = 8;
    boolean hit = checkFrame && hitTestHandle( handler, width, height, x, y, cell);
    // The area is widened by 3 pixels on each side so that near-edge points still count.
    if( !hit && x >= -3 && x < width + 3 && y >= -3 && y < height + 3)
    {if( brush.isNone() || points.length < 3)
      {int lastX = 0;
        int lastY = 0;
        for( int i = 0; i < points.length; i++)
        {int pointX = (points[ i].x * width + 8192) / 16384;
          int pointY = (points[ i].y * height + 8192) / 16384;
          if( i > 0 && app.model.DoubleCodec.isOnLine( pointX, pointY, lastX, lastY, x, y, 3))
            return true;
          lastX = pointX;
          lastY = pointY;
        }
        // hit is still false at this point.
        return hit;
      }
      // The test point is moved into the 0..16384 space so that it compares directly with the
      // stored points.
      int scaledX = ((x * 16384) + (width / 2)) / width;
      int scaledY = ((y * 16384) + (height / 2)) / height;
      int length = points.length;
      // a closing point equal to the first one is not counted twice
      if( points[ length - 1].x == points[ 0].x && points[ length - 1].y ==
          points[ 0].y)
      {length--;}
      app.draw.Point2 previous = points[ length - 1];
      int crossings = 0;
      for( int i = 0; i < length; i++)
      {app.draw.Point2 current = points[ i];
        int dy = previous.y - current.y;
        // Sign of previous.y - current.y (1, -1 or 0); horizontal edges, with sign 0, never count.
        int direction = dy >= 0 ? dy <= 0 ? 0 : 1 : -1;
        if( direction != 0)
        {int next = i;
          byte nextDirection;
          // Finds the first later point whose y differs from current's. The loop ends because
          // previous's y already differs.
          do
          {int nextDy = current.y - points[ ++next % length].y;
            nextDirection = nextDy >= 0 ? (byte) (nextDy <= 0 ? 0 : 1) : (byte) -1;
          } while( nextDirection == 0);
          // sideOf is told whether the vertical direction stays the same across current, and a
          // result of 2 counts as a crossing.
          if( GRObject.sideOf( previous, current, scaledX, scaledY, direction == nextDirection) == 2)
            crossings++;
        }
        previous = current;
      }

      // an odd number of crossings means the point lies inside
      hit = ( crossings & 1) != 0;
    }
    return hit;
  }

  /**
   * A finished shape (head null) draws its scaled points, in XOR when moving. While drawing,
   * flagged draws the whole list plus any pending preview. Otherwise only the edges of the
   * dragged vertex are drawn, wrapping around when closed.
   */
  final void drawNormalized( CellEditHandler handler, app.draw.TextRenderer renderer, int width, int height)
  {if( head == null)
    {if( points != null)
      {if( moving)
        {renderer.setFillColor( 1);
          renderer.setDefaultLine();
        }
        else
        {renderer.clearShapeStyle();
          renderer.setLineColor( 0);
        }
        renderer.drawPolyline( points, points.length, closed, width, height, 16384, 16384);
      }
      return;
    }
    renderer.setOrigin( 0, 0);
    if( flagged)
    {for( LinkedEntry entry = head; entry != null; entry = entry.next)
      {if( entry ==
            head)
        {renderer.moveToPoint( entry);}
        else
        {renderer.lineToPoint( entry);}
      }
      if( pendingHeader)
      {renderer.lineToPoint( header);}
      return;
    }
    // only the edges next to the dragged handle are drawn
    app.draw.Point2 around[] = new app.draw.Point2[ 4];
    // At most three entries are used: the vertex and up to two neighbours.
    int used = 0;
    if( hitPart != 0)
    {around[ used++] = nodeAt( hitPart - 1);}
    else
    if( closed)
    {around[ used++] = nodeAt( count - 1);}
    // The dragged node takes the drag position before drawing, so the list follows the drag.
    nodeAt( hitPart).copyFrom( dragPoint);
    around[ used++] = nodeAt( hitPart);
    if( hitPart < count - 1)
    {around[ used++] = nodeAt( hitPart + 1);}
    else
    if( closed)
    {around[ used++] = nodeAt( 0);}
    renderer.moveToPoint( around[ 0]);
    for( int i = 1; i < used; i++)
      renderer.lineToPoint( around[ i]);

  }

  /**
   * Rounds 0..16384 units to pixels: 8192 at size 100 gives (819200+8192)/16384 = 50.
   */
  private final int scale( int value, int size)
  {return (( value * size) + 8192) / 16384;}

  private final void scaleInto( app.draw.Point2 target, app.draw.Point2 source,
                                                     int width, int height)
  {target.x = scale( source.x, width);
    target.y = scale( source.y, height);
  }

  final void setRectAt( CellEditHandler handler, app.draw.Rect bounds, int x, int y)
  {super.setRectAt( handler, bounds, x, y);
    // During a vertex drag, the list is rebuilt from the normalized points inside the new bounds.
    if( hitKind == 9)
    {buildNodes( handler, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());}
  }

  final void moveAndRefresh( CellEditHandler handler, int x, int y)
  {moveInternal( handler, x, y);
    // Ending a vertex drag renormalizes the list through onSelect, which also clears it.
    if( hitKind == 9)
    {update( true);
      onSelect( handler);
    }
    else
    {super.moveAndRefresh( handler, x, y);}
  }

  final void updateBounds( CellEditHandler handler, app.draw.Rect bounds)
  {for( int i = 0; i < points.length; i++)
    {app.draw.Point2 point = points[ i];
      // A negative width means the shape was flipped horizontally, so x is mirrored (4000 becomes
      // 12384); a negative height does the same to y.
      if( bounds.getWidth() < 0)
      {point.x = 16384 - point.x;
      }
      if( bounds.getHeight() < 0)
        point.y = 16384 - point.y;
    }
  super.updateBounds( handler, bounds);
  }

  final void offsetBy( int dx, int dy)
  {super.offsetBy( dx, dy);
    // Shifts the in-progress list and the preview end as well, so drawing stays aligned with the
    // moved object.
    for( LinkedEntry entry = head; entry != null; entry = entry.next)
    {entry.x += dx;
      entry.y += dy;
    }
    header.x += dx;
    header.y += dy;
  }

  private final void buildNodes( CellEditHandler handler, int left, int top,
                                             int width, int height)
  {LinkedEntry last = null;
    // count is reset so that it ends equal to points.length.
    count = 0;
    app.draw.Point2 point = new app.draw.Point2();
    for( int i = 0; i < points.length; i++)
    {scaleInto( point, points[ i], width, height);
      LinkedEntry entry = new LinkedEntry(
          point.x + left, point.y + top);
      if( last == null)
      {head = entry;}
      else
      {last.next = entry;}
      last = entry;
      count++;
    }

  }

  final int read( BiffSheetReader reader)
      throws IOException
  {int result = super.read( reader);
    // Excel 97 data with point data supplies the points at once, and the shape counts as closed
    // when its first and last points match.
    if( isExcel97( reader) && reader.hasPointData)
    {points = reader.readPointArray();
      closed = points[ 0].x == points[ points.length - 1].x
          && points[ 0].y == points[ points.length - 1].y;
    }
    else
    {int flags = reader.readShort();
      reader.skip( 10);
      int pointCount = reader.readShort();
      closed = 0 != ((flags & 256));
      points = new app.draw.Point2[ pointCount];
    }
    return result;
  }

  final void readPoints( BiffSheetReader reader)
      throws IOException
  {byte buffer[] = new byte[ 4];
    for( int i = 0; i < points.length; i++)
    {reader.readBytes( buffer, buffer.length);
      // Each point is two unsigned little-endian 16-bit values, x then y; the bytes 00 40 00 20
      // give (16384, 8192).
      int x = ((buffer[ 0] & 255) |
          ((buffer[ 1] & 255) << 8));
      int y = ((buffer[ 2] & 255) |
          ((buffer[ 3] & 255) << 8));
      points[ i] = new app.draw.Point2( x, y);
    }

  }

  private final void storePoints( Point source[], int length)
  {app.draw.Point2 stored[] = new app.draw.Point2[ length];
    for( int i = 0; i < length; i++)
      stored[ i] = new app.draw.Point2( source[ i].x,
          source[ i].y);

    points = stored;
  }

  /**
   * Coordinates must lie in 0..16384 inclusive. All points are checked before any are stored, so
   * an invalid input leaves the shape unchanged. releaseLock runs even when this throws.
   */
  public final void setPoints( Point newPoints[], boolean isClosed)
      throws CellException
  {acquireLock();
    try
    {for( int i = newPoints.length - 1; i >= 0; i--)
      {Point point = newPoints[ i];
        if( point.x < 0 || point.x > 16384 || point.y < 0 || point.y > 16384)
          throw new CellException( (short) 2);
      }
      closed = isClosed;
      storePoints( newPoints, newPoints.length);
    }
    finally
    {releaseLock();}
  }

  final boolean isDrawable( CellEditHandler handler)
  {return true;}

  protected final boolean writeHeader( DataWriter writer)
      throws IOException
  {if( !super.writeHeader( writer))
      return false;
    // The layout mirrors read: flags with 256 for closed, 10 padding bytes, the count, then 8 more
    // padding bytes.
    writer.writeShort( (short)( closed ? 256 : 0));
    writer.writePadding( 10);
    writer.writeShort( (short) points.length);
    writer.writePadding( 8);
    writer.flushRecord();
    // The coordinates follow in a separate record of type 169, each point as x then y in shorts;
    // 16384 fits a signed short.
    writer.writeHeader( (short) 169);
    for( int i = 0; i < points.length; i++)
    {writer.writeShort( (short) points[ i].x);
      writer.writeShort( (short) points[ i].y);
    }

    return true;
  }

  /**
   * True when the last point joins back to the first.
   */
  boolean closed;
  /**
   * Vertices scaled to 0..16384 of the object's width and height.
   */
  app.draw.Point2 points[];
  /**
   * Linked list of absolute vertices, non-null only while drawing or editing vertices.
   */
  LinkedEntry head;
  LinkedEntry tail;
  /**
   * Number of entries in the list, at most 8191.
   */
  short count;
  /**
   * Set after a preview segment to header has been drawn and not yet drawn over again.
   */
  boolean pendingHeader;
  app.draw.Point2 header = new app.draw.Point2();

  private app.draw.Rect cachedBounds;

}
