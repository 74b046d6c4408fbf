/*
 * Contract for drawing services: setting view options, loading, creating and placing CellPainter
 * images, drawing rectangles and sheet items, and writing to a RecordReader.
 */
package com.mirafen;

import java.io.IOException;

public interface Renderer
{
   void setOptions( boolean visible,
                    boolean editable,
                    String  title,
                    String[] names
                  );

   CellPainter loadImage( int image );

   void placeImage( String name,
                    boolean vertical,
                    CellPainter component );

   void drawRect( int color,
                 int x1,
                 int y1,
                 int x2,
                 int y2 );

   void drawItem( Sheet sheet,
               int row,
               ParsedTextLabel textLabel
             );

   /**
    * Builds an image from length bytes of buffer starting at index, tied to a sheet row and a
    * column and row span.
    */
   CellPainter createImage( byte[] buffer,
                          int index,
                          int length,
                          int size,
                          Sheet sheet,
                          int row,
                          int columnSpan,
                          int rowSpan );

   public void writeTo( RecordReader stream ) throws IOException;
}
