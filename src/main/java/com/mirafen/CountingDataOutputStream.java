/*
 * A DataOutput over a wrapped stream that writes every multi-byte value low byte first, the
 * reverse of java.io.DataOutputStream, and totals the bytes written in byteCount. Each write
 * forwards to the underlying stream and then calls addCount; writeFloat and writeDouble reuse
 * writeInt and writeLong on the raw bits.
 */
package com.mirafen;

public class CountingDataOutputStream extends java.io.FilterOutputStream
		implements java.io.DataOutput {

	protected int byteCount;

	public CountingDataOutputStream(java.io.OutputStream s) {
		super(s);
	}

	/**
	 * If the sum wraps negative the count sticks at Integer.MAX_VALUE rather than going back to
	 * small values.
	 */
	private void addCount(int count) {
		byteCount = byteCount + count;
		if (byteCount < 0)
			byteCount = Integer.MAX_VALUE;
	}

	public final synchronized void write(int b) throws java.io.IOException {
		out.write(b);
		addCount(1);
	}

	public final synchronized void write(byte[] b, int off, int len)
			throws java.io.IOException {
		out.write(b, off, len);
		addCount(len);
	}

	public final void flush() throws java.io.IOException {
		out.flush();
	}

	public final void writeBoolean(boolean v) throws java.io.IOException {
		out.write(v ? 1 : 0);
		addCount(1);
	}

	public final void writeByte(int v) throws java.io.IOException {
		out.write(v);
		addCount(1);
	}

	public final void writeShort(int v) throws java.io.IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		addCount(2);
	}

	public final void writeChar(int v) throws java.io.IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		addCount(2);
	}

	public final void writeInt(int v) throws java.io.IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
		addCount(4);
	}

	public final void writeLong(long v) throws java.io.IOException {
		out.write((int) (v >>> 0) & 0xFF);
		out.write((int) (v >>> 8) & 0xFF);
		out.write((int) (v >>> 16) & 0xFF);
		out.write((int) (v >>> 24) & 0xFF);
		out.write((int) (v >>> 32) & 0xFF);
		out.write((int) (v >>> 40) & 0xFF);
		out.write((int) (v >>> 48) & 0xFF);
		out.write((int) (v >>> 56) & 0xFF);
		addCount(8);
	}

	public final void writeFloat(float v) throws java.io.IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeDouble(double v) throws java.io.IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Only the low 8 bits of each char are written, so characters above 0xFF lose their high byte.
	 */
	public final void writeBytes(String s) throws java.io.IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			out.write((byte) s.charAt(i));
		}
		addCount(len);
	}

	public final void writeChars(String s) throws java.io.IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int v = s.charAt(i);
			out.write((v >>> 0) & 0xFF);
			out.write((v >>> 8) & 0xFF);
		}
		addCount(len * 2);
	}

	public final void writeUTF(String s) throws java.io.IOException {
		writeModifiedUtf(s, this);
	}

	// Modified UTF-8 with a little-endian length prefix; the bytes of each
	// character are written low-order first.
	private final static int writeModifiedUtf(String str,
			java.io.DataOutput out) throws java.io.IOException {

		// The first pass sizes the output: U+0001 to U+007F take one byte, above U+07FF three, and
		// everything else, U+0000 included, two; for "aé€" that is 1+2+3 = 6.
		int len = str.length();
		int c;
		int breakpos = 0;
		char[] buf = new char[len];
		str.getChars(0, len, buf, 0);
		for (int i = 0; i < len; i++) {
			c = buf[i];
			if ((c >= 0x0001) && (c <= 0x007f)) {
				breakpos++;
			}
			else if (c > 0x07FF) {
				breakpos += 3;
			}
			else {
				breakpos += 2;
			}
		}
		// An oversized string throws before any byte is written.
		if (breakpos > 65535) {
			throw new java.io.UTFDataFormatException();
		}
		byte[] buffer = new byte[2 + breakpos];
		int count = 0;
		buffer[count++] = (byte) ((breakpos >>> 0) & 0xFF);
		buffer[count++] = (byte) ((breakpos >>> 8) & 0xFF);
		for (int i = 0; i < len; i++) {
			c = buf[i];
			if ((c >= 0x0001) && (c <= 0x007f)) {
				buffer[count++] = (byte) c;
			} else if (c > 0x07FF) {
				// For the euro sign U+20AC this emits 0xAC, 0x82, then the lead byte 0xE2.
				buffer[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				buffer[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				buffer[count++] = (byte) (0xE0 | ((c >> 12) & 0xf));
		    } 
			else {
				buffer[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				buffer[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
			}
		}
		// The whole buffer goes through this object's own write methods, so the length prefix and
		// the encoded bytes are all counted.
		out.write(buffer);
		return 2 + breakpos;			
	}

}
