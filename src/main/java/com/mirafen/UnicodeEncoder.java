package com.mirafen;

import app.model.TextBuffer;

/**
 * Encodes chars as UTF-16LE, two bytes each, low byte first.
 */
public class UnicodeEncoder
{
  public UnicodeEncoder()
  {
  }

  /**
   * Writes count chars of text from start into out and returns the number of bytes written.
   */
  public final int encode(byte[] out, TextBuffer text, int start, int count)
  {
    int n = 0;
    for (int i = start; i < start + count; i++)
    {
      char c = text.chars[i];
      out[n++] = (byte) c;
      out[n++] = (byte) (c >> 8);
    }
    return n;
  }
}
