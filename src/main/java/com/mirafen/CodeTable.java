/*
 * Holds two 256-entry byte tables indexed by a key's low byte. Both start at 255, and getCode
 * joins the stored high byte with the key's low byte.
 */
package com.mirafen;

class CodeTable
{
  CodeTable()
  {
    high = new byte[256];
    bits = new byte[256];
    for (int i = 0; i < 256; i++)
    {
      high[i] = (byte) -1;
      bits[i] = (byte) -1;
    }
  }

  final short length( short key )
  {
    return (short) (bits[key & 255] & 255);
  }

  final short getCode( short key )
  {
    return (short) (((high[key & 255] & 255) << 8) | key & 255);
  }

  /**
   * Unset entries read 255, so this is false until set stores a smaller count.
   */
  final boolean hasRoom( short key )
  {
    return (bits[key & 255] & 255) < 255;
  }

  final void setHigh( short key )
  {
    high[key & 255] = (byte) (key >> 8);
  }

  final void set( short key,
                  int count )
  {
    high[key & 255] = (byte) (key >> 8);
    bits[key & 255] = (byte) count;
  }

  byte high[];

  byte bits[];
}
