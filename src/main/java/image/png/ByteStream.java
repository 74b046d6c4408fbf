/*
 * Wraps a byte array as a cursor-based reader and writer: reads take little-endian integers by
 * default, or big-endian after useBigEndian, and writes grow the array in steps of the growth
 * value. The limit marks the end of readable data and can sit below the array length. CRC32
 * checksums run over ranges relative to the cursor. inflate replaces the whole buffer with the
 * decompressed bytes and resets the cursor to zero. Every other call then works on those bytes.
 * rethrow lets checked exceptions from inflate escape as unchecked ones.
 */
package image.png;

import java.util.zip.CRC32;
import java.util.zip.Inflater;

public final class ByteStream
{
	private byte[] data;
	/**
	 * position is the next byte to read or write; limit bounds reads only; growth is how many
	 * bytes each enlargement step adds.
	 */
	private int position, limit, growth;
	private boolean littleEndian=true;
	
	public ByteStream(int size, int growth)
	{
		data = new byte[size];
		this.growth = growth;
		position = 0;
		limit = size;
	}

	public ByteStream(byte[] buffer, int growth)
	{
		data = buffer;
		this.growth = growth;
		position = 0;
		limit = buffer.length;
	}

	public final int remaining()
	{
		return limit - position;
	}

	public final byte[] getBuffer()
	{
		return data;
	}

	/**
	 * A negative count covers bytes just before the cursor: at position 10, checksum(-4) runs over
	 * bytes 6 to 9.
	 */
	public final long checksum(int bytes)
	{
		if (bytes<0)
			return crc32(position+bytes, -bytes);
		else
			return crc32(position, bytes);
	}

	public final long crc32(int start, int bytes)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(data, start, bytes);
		return crc32.getValue();
	}

	public final int getPosition()
	{
		return position;
	}

	/**
	 * Decompresses from the cursor to the physical end of the array, not to the limit. The output
	 * buffer grows by chunkSize each pass until the inflater reports it is finished.
	 */
	public final void inflate(int chunkSize)
	{
		Inflater inf = new Inflater();
		try
		{
			inf.setInput(data, position, data.length-position);
			byte[] d = new byte[chunkSize], e;
			int size=0;
			
			while (true)
			{
				// Needing more input or a preset dictionary before the stream finishes means the
				// data cannot be fully inflated, so decoding aborts.
				if (inf.needsInput() || inf.needsDictionary())
					throw new Exception();
				size += inf.inflate(d, size, d.length-size);
				if (inf.finished())
				{
					if (size==d.length)
						data = d;
					else
					{
						e = new byte[size];
						System.arraycopy(d, 0, e, 0, size);
						data = e;
					}
					// The old buffer is dropped: the stream now reads the inflated bytes from
					// offset 0 up to the inflated size.
					limit = size;
					position = 0;
					return;
				}
				e = new byte[d.length+chunkSize];
				System.arraycopy(d, 0, e, 0, size);
				d = e;
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
		finally
		{
			inf.end();
		}
	}
	
	public final void readStream(ByteStream dest, int size)
	{
		dest.data = new byte[size];
		dest.position = 0;
		dest.limit = size;
		dest.littleEndian = littleEndian;
		readBytes(dest.data, size);
	}

	/**
	 * Assembles up to four bytes into an int. Little-endian bytes 01 02 read with bytes=2 give
	 * 0x0201; in big-endian mode they give 0x0102.
	 */
	public final int readInt(int bytes)
	{
		int a=0;

		if (!littleEndian)
			for (int c=bytes; c-->0;)
				a |= (data[position++] & 255) << c * 8;
		else
			for (int c=0; c<bytes; c++)
				a |= (data[position++] & 255) << c * 8;
		// The bound is checked only after the bytes are consumed, so the cursor has already moved
		// past the limit when this throws.
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
		return a;
	}

	public final void readBytes(byte[] buf, int len)
	{
		System.arraycopy(data, position, buf, 0, len);
		position += len;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}

	public final void readBytesAt(byte[] buf, int start, int len)
	{
		System.arraycopy(data, position, buf, start, len);
		position += len;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}
	
	public final void seek(int offset)
	{
		if (offset > limit)
			throw new ArrayIndexOutOfBoundsException();
		position = offset;
	}

	public final void useBigEndian()
	{
		littleEndian = false;
	}

	/**
	 * Clamps to the array length, so a limit larger than the buffer leaves the whole buffer
	 * readable.
	 */
	public final void limit(int len)
	{
		limit = (data.length>=len)?len:data.length;
	}
	
	public final void resize(int newLen)
	{
		byte[] d = new byte[newLen];
		System.arraycopy(data, 0, d, 0, (data.length>=newLen)?newLen:data.length);
		data = d;
		// Keeps the cursor inside a shrunken buffer; the limit always becomes the new length.
		if (position > newLen)
			position = newLen;
		limit = newLen;
	}

	public final void skip(int bytes)
	{
		position += bytes;
		if (position > limit)
			throw new ArrayIndexOutOfBoundsException();
	}

	public final void writeInt(int value, int bytes)
	{
		// Grows in whole growth steps until the write fits: with length 10, growth 8, position 9
		// and 4 bytes, the array becomes 18 long.
		if (position + bytes > data.length)
		{
			int x = data.length;
			do
			{
				x += growth;
			}
			while (position + bytes > x);
			resize(x);
		}
		if (littleEndian)
			for (int c=0; c<bytes; c++)
				data[position++] = (byte)(value >> (c * 8) & 255);
		else
			for (int c=bytes; c-->0;)
				data[position++] = (byte)(value >> (c * 8) & 255);
	}
	
	public final void writeStream(ByteStream stream, int start, int len)
	{
		writeBytes(stream.data, start, len);
	}

	/**
	 * Uses the same growth rule as writeInt. It ignores the limit and only advances the cursor.
	 */
	public final void writeBytes(byte[] buf, int start, int len)
	{
		if (position + len > data.length)
		{
			int x = data.length;
			do
			{
				x += growth;
			}
			while (position + len > x);
			resize(x);
		}
		System.arraycopy(buf, start, data, position, len);
		position += len;
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
