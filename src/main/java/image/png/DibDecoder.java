/*
 * Decodes a Windows bitmap from a byte array, with or without the 14-byte file header. The info
 * header (40-byte or 12-byte form) is validated first, then the colour table is read. Pixels go to
 * an indexed or RGB RasterImage through per-depth or run-length helpers. Every helper reads from
 * the shared istream, starting at the cursor left after the palette. Rows are stored bottom-up in
 * the file and are flipped into top-down order. Any exception during decoding yields null.
 */
package image.png;

public class DibDecoder extends ImageDecoder
{
	public static final long serialVersionUID = 1L;

	private ByteStream istream = null;

	public final RasterImage decode(byte[] buf, int start)
	{
		int width=0, height=0, planes=0, bitDepth=0;
		int compression=0, sizeImage=0, xPelsPerMeter=0, yPelsPerMeter=0, clrUsed=0, clrImportant=0;
		int version=0;
		RasterImage raster=null;

		// Growth 0 is enough because the decoder only reads.
		istream = new ByteStream(buf, 0);

		try
		{
			istream.seek(start);
			// If the first two bytes are the bitmap file signature, the file header is skipped.
			// Otherwise the data is assumed to start at the info header.
			if (istream.readInt(1)!=66 || istream.readInt(1)!=77)
				istream.seek(start);
			else
				istream.seek(start+14);

			// The header size selects the layout: 40 means 32-bit fields and compression data; 12
			// means 16-bit width and height only.
			version = istream.readInt(4);
			if (version != 40 && version != 12)
				return null;

			if (version == 40)
			{
				width = istream.readInt(4);
				height = istream.readInt(4);
				planes = istream.readInt(2);
				bitDepth = istream.readInt(2);
				compression = istream.readInt(4);
				sizeImage = istream.readInt(4);
				xPelsPerMeter = istream.readInt(4);
				yPelsPerMeter = istream.readInt(4);
				clrUsed = istream.readInt(4);
				clrImportant = istream.readInt(4);		
			}
			else
			{
				width = istream.readInt(2);
				height = istream.readInt(2);
				planes = istream.readInt(2);
				bitDepth = istream.readInt(2);
			}
			
			if (width<=0 || height<=0 || planes!=1 
				|| (bitDepth!=0 && bitDepth!=1 && bitDepth!=4 && bitDepth!=8 
				&& bitDepth!=16 && bitDepth!=24 && bitDepth!=32)
				|| compression<0 || compression>3 || sizeImage<0 
				|| xPelsPerMeter<0 || yPelsPerMeter<0 || clrUsed<0 || clrImportant<0)
				return null;
	
			// Compression 3 passes the range check above but is refused here; only 0, 1 and 2 are
			// decoded.
			if (compression<0 || compression>2)
			{
				return null;
			}

			// Guards the pixel count against int overflow before arrays are allocated.
			if ((long)width * height > Integer.MAX_VALUE)
				return null;
			
			// A zero colour count means a full palette for the indexed depths; for 16, 24 and 32
			// bits it stays 0 and no palette is read.
			if (clrUsed==0)
			{
				switch (bitDepth)
				{
					case 1: clrUsed=2; break;
					case 4: clrUsed=16; break;
					case 8: clrUsed=256; break;
				}
			}

			byte[] r=null, g=null, b=null;
			// Palette entries take 3 bytes (blue, green, red) in the 12-byte header form and 4
			// bytes otherwise, with the fourth byte skipped.
			if ((long)clrUsed * (version == 12 ? 3 : 4) > istream.remaining())
				return null;
			if (clrUsed > 0)
			{
				r = new byte[clrUsed];
				g = new byte[clrUsed];
				b = new byte[clrUsed];
				for (int c=0; c<clrUsed; c++)
				{
					b[c] = (byte)istream.readInt(1);				
					g[c] = (byte)istream.readInt(1);				
					r[c] = (byte)istream.readInt(1);
					if (version != 12)
						istream.readInt(1);
				}
			}
			
			if (compression==0) // no compression
			{
				// Rows are padded to a multiple of 4 bytes: width 5 at 24 bits gives (120+31)/32*4
				// = 16 bytes. The last row needs only its unpadded bytes.
				long stride = ((long)width * bitDepth + 31) / 32 * 4;
				if (stride * (height-1) + ((long)width * bitDepth + 7) / 8 > istream.remaining())
					return null;
				switch (bitDepth)
				{
					case 1:
					{
						raster = decode1Bit(width, height, r, g, b);
						break;
					}
					case 4:
					{
						raster = decode4Bit(width, height, r, g, b);
						break;
					}
					case 8:
					{
						raster = decode8Bit(width, height, r, g, b);
						break;
					}
					case 24:
					{
						raster = decode24Bit(width, height).compact();
						break;
					}
					// Depths 16 and 32 are accepted by validation but produce no raster, so null
					// is returned.
					default:
					{
					}
				}
			}
			else if (compression==2) // RLE 4
				raster = decodeRle4(width, height, r, g, b);
			else if (compression==1) // RLE 8
				raster = decodeRle8(width, height, r, g, b);
		}
		catch (Exception e)
		{
		}
		// The stream reference is dropped on every path, including after a swallowed exception,
		// where raster may still be null.
		istream = null;
		return raster;
	}

	private RasterImage decode1Bit(int width, int height, byte[] r, byte[] g, byte[] b)
	{
		int iwidth=width, iheight=height;
		RasterImage raster;

		int position = istream.getPosition();
		raster = new RasterImage(iwidth, iheight, 1, r, g, b, null);
		byte[] indices = (byte[])raster.indices;
		
		// Counts 32-bit words per row; the per-row seek multiplies by 4 to step over padding.
		int bytewidth = (iwidth + 31) / 32;
		
		for (int y=0; y<iheight; y++)
		{
			// Row y of the file fills image row height-y-1, because the file stores the bottom row
			// first.
			int offset = iwidth * (iheight-y-1);
			istream.seek(position+bytewidth * 4*y);
			int bit=7, s=istream.readInt(1);
			for (int x=0; x<iwidth; x++)
			{
				indices[offset++] = (byte)((s >> bit) & 1);
				// A new byte is fetched only while pixels remain, so reading never runs past the
				// row's data.
				if (bit-- == 0 && x + 1 < iwidth)
				{
					bit=7;
					s=istream.readInt(1);
				}
			}
		}
		return raster;
	}

	private RasterImage decode24Bit(int iwidth, int iheight)
	{
		RasterImage raster;

		int position = istream.getPosition();
		raster = new RasterImage(iwidth, iheight, false);
		int argb[] = raster.argb;
		
		int bytewidth = (iwidth*24 + 31) / 32;
		
		for (int y=0; y<iheight; y++)
		{
			int offset = iwidth * (iheight-y-1);
			istream.seek(position+bytewidth * 4*y);
			for (int x=0; x<iwidth; x++)
				argb[offset++] = ((istream.readInt(1) & 255) | ((istream.readInt(1) & 255) << 8) | ((istream.readInt(1) & 255) << 16));
		}
		return raster;
	}
	
	private RasterImage decode4Bit(int iwidth, int iheight, byte[] r, byte[] g, byte[] b)
	{
		RasterImage raster;

		int position = istream.getPosition();
		raster = new RasterImage(iwidth, iheight, 4, r, g, b, null);
		byte[] indices = (byte[])raster.indices;
		
		int bytewidth = (iwidth * 4 + 31) / 32;
		
		for (int y=0; y<iheight; y++)
		{
			int offset = iwidth * (iheight-y-1);
			istream.seek(position+bytewidth * 4*y);
			// The high nibble holds the left pixel, so shifting starts at 4 and drops to 0 before
			// the next byte is read.
			int bit=4, s=istream.readInt(1);
			for (int x=0; x<iwidth; x++)
			{
				indices[offset++] = (byte)((s >> bit) & 15);
				if (bit == 0 && x + 1 < iwidth)
				{
					bit=4;
					s=istream.readInt(1);
				}
				else
					bit -= 4;
			}
		}
		return raster;
	}

	private RasterImage decodeRle4(int width, int height, byte[] r, byte[] g, byte[] b)
	{
		RasterImage raster;

		try
		{
			boolean nibble=true;
			int s, t;
			raster = new RasterImage(width, height, 4, r, g, b, null);
			byte[] indices = (byte[])raster.indices;
			int index, w=0, x=0, y=0;
			byte h = 0, l = 0;

			// Decoding starts at the bottom image row, which the file stores first.
			index = indices.length - width;
			while (true)
			{
				s = istream.readInt(1);
				t = istream.readInt(1);
				if (s != 0)
				{
					h = (byte)((t & 0x0000000F0) >> 4);
					l = (byte)(t & 15);
					// every encoded run starts with the high nibble
					nibble = true;
					for (int n=0; n<s; n++)
					{
						indices[index++] = nibble? h: l;
						nibble = !nibble;
					}
				}
				else
				{		
					switch (t)
					{
						case 0:
						{
							y++;
							index = indices.length - (y+1) * width;
							break;
						}
						case 1:
						{
							return raster;
						}
						case 2:
						{
							// The delta escape works out the column from the index offset within
							// the current row, then adds the right and down offsets.
							x = index - (indices.length - (y+1) * width);
							x += istream.readInt(1);
							y += istream.readInt(1);
							index = indices.length - (y+1) * width + x;
							break;
						}
						default:
						{
							// An absolute run of t pixels uses ceil(t/2) bytes and is padded to an
							// even count: t=3 uses 2 bytes and skips 0, t=5 uses 3 and skips 1.
							w = (t / 2 + t % 2) % 2;
							// every absolute run starts with the high nibble
							nibble = true;
							for (int n=0; n<t; n++)
							{
								if (nibble)
								{
									h = (byte)istream.readInt(1);
									indices[index++] = (byte)((h & 0x0000000F0) >> 4);
									l = (byte)(h & 0x000000000F);
								}
								else
									indices[index++] = l;
								nibble = !nibble;
							}
							istream.skip(w);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private RasterImage decode8Bit(int w, int h, byte[] r, byte[] g, byte[] b)
	{
		RasterImage raster;

		raster = new RasterImage(w, h, 8, r, g, b, null);
		byte[] indices = (byte[])raster.indices;
		
		// Each row is copied straight into indices, working backward from the last image row.
		// l*4-w skips padding, e.g. width 5 skips 3 bytes.
		int a=w*h, l=(w + 3) / 4;
		for (int y=0; y<h; y++)
		{
			a -= w;
			istream.readBytesAt(indices, a, w);
			istream.skip(l*4 - w);
		}
		return raster;
	}

	private RasterImage decodeRle8(int width, int height, byte[] r, byte[] g, byte[] b)
	{
		RasterImage raster;

		try
		{
			int s, t;
			raster = new RasterImage(width, height, 8, r, g, b, null);
			byte[] indices = (byte[])raster.indices;
			byte n;
			int index, w=0, x=0, y=0;

			// Pairs are read as (count, value); a zero count is an escape: 0 ends the line, 1 ends
			// the bitmap, 2 is a delta and anything higher is an absolute run.
			index = indices.length - width;
			while (true)
			{
				s = istream.readInt(1);
				t = istream.readInt(1);
				if (s != 0)
				{
					n = (byte)t;
					for (w=0; w<s; w++)
						indices[index++] = n;
				}
				else
				{
					switch (t)
					{
						case 0:
						{
							y++;
							index = indices.length - (y+1) * width;
							break;
						}
						case 1:
						{
							return raster;
						}
						case 2:
						{
							x = index - (indices.length - (y+1) * width);
							x += istream.readInt(1);
							y += istream.readInt(1);
							index = indices.length - (y+1) * width + x;
							break;
						}
						default:
						{
							// Absolute runs are padded to an even byte count, so an odd length
							// skips one byte.
							w = t & 1;
							for (int l=0; l<t; l++)
								indices[index++] = (byte)istream.readInt(1);
							istream.skip(w);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
