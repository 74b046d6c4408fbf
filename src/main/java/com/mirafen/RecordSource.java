/*
 * Contract for an item that writes header and body records, renders through a CellPainter, and
 * reports count, size and bytes.
 */
package com.mirafen;

import java.io.IOException;

public interface RecordSource
{
  void writeBody( DataWriter dataWriter ) throws IOException;

  void writeHeader( DataWriter dataWriter ) throws IOException;

  void writeTo( Sheet workSheet, DataWriter dataWriter ) throws IOException;

  int render( CellPainter g, int x, int y, int width, int height );

  int getCount();

  int getSize();

  byte[] getBytes();
}
