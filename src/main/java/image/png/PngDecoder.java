/*
 * Decodes a PNG byte array into a RasterImage. decode checks the signature, requires IHDR first
 * and builds the empty image from it, then reads chunks one at a time and dispatches them until a
 * zero-length chunk or IEND. The first IDAT starts readImageData. It inflates that chunk and every
 * following IDAT into one buffer sized from the header. It then unfilters each scanline against
 * the previous one held in rows and copies the pixels into the image, pass by pass for Adam7.
 * Header fields, palette arrays and flags are instance state, so one instance handles one decode
 * at a time.
 */
package image.png;

import java.util.zip.Inflater;

public class PngDecoder extends ImageDecoder {
	
	/**
	 * Whole-file reader, switched to big-endian and positioned by decode; set to null when decode
	 * ends.
	 */
	ByteStream input;
	
	/**
	 * Holds the data of the chunk just read. After inflation it is replaced by a stream over the
	 * decompressed scanlines, which the row decoders read.
	 */
	ByteStream chunk = new ByteStream(256, 256);
	int chunkType;
	int chunkLength;
	
	/**
	 * The eight-byte PNG signature, compared byte by byte by checkSignature.
	 */
	static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
	
	/**
	 * The image being filled; set by decode after readHeader and cleared in its finally block.
	 */
	RasterImage image;
	boolean reading;
	
	int height;
	int width;
	
	int bitDepth;
	
	int colorType;
	int compression;
	int filter;
	int interlace;
	
	byte[][] rows = new byte[2][]; // current and previous scanline, swapped after each row
	int currentRow;
	
	int rowBytes;
	int pass;
	
	/**
	 * Paeth predictor on unsigned bytes: it picks whichever of left a, up b and upper-left c is
	 * closest to a + b - c, with ties going to a, then b. Example a=10, b=20, c=15: p=15, pa=5,
	 * pb=5, pc=0, so c (15) is returned.
	 */
	final int paeth(final byte a, final byte b, final byte c) {
		final int _a = a & 0xFF;
		final int _b = b & 0xFF;
		final int _c = c & 0xFF;
		
		final int p = _a + _b - _c;
		final int pa = p <= _a ? _a - p : p - _a;
		final int pb = p <= _b ? _b - p : p - _b;
		final int pc = p <= _c ? _c - p : p - _c;
		
		if (pa <= pb && pa <= pc) {
			return _a;
		} else if (pb <= pc) {
			return _b;
		} else {
			return _c;
		}
	}	
	
	/**
	 * Reverses one scanline filter in place on rows[currentRow], using rows[currentRow ^ 1] as the
	 * line above; byte arithmetic wraps mod 256. x is the byte distance to the same channel of the
	 * pixel on the left, and is at least 1 for sub-byte depths: RGB8 gives 3, RGBA16 gives 8.
	 * Bytes with i < x treat the left neighbour as 0. The line above is all zeros on the first
	 * line because clearRows zeroes it.
	 */
	private final void unfilterRow(final int predictor) throws Exception {
		final byte[] a = rows[currentRow];
		final byte[] b = rows[currentRow ^ 1];
		
		int i;
		
		final int x;
		
		switch (colorType) { // distance in bytes to the corresponding byte of the previous pixel
		    case 0: // grey
		    case 3: // indexed RGB
		        x = bitDepth == 16 ? 2 : 1;
		        
		        break;
		    
		    case 2: // RGB
		        x = 3 * bitDepth / 8;
		        
		        break;
		    
		    case 4: // grey + alpha
		        x = 2 * bitDepth / 8;
		        
		        break;
		    
		    case 6: // RGBA
		        x = 4 * bitDepth / 8;
		        
		        break;
		    
		    default:
		    	
		    	throw new Exception();
		}
		
		switch (predictor) {
			case 0: // none
				break;
	
			case 1: // sub -> a[i] = a[i] + a[i - x]
				
				for (i = x; i < rowBytes; i++) {
					a[i] += a[i - x];
				}
	
				break;
	
			case 2: // up -> a[i] = a[i] + b[i]
				
				for (i = 0; i < rowBytes; i++) {
					a[i] += b[i];
				}
	
				break;
	
			case 3: // average -> a[i] = a[i] + floor((a[i - x] + b[i]) / 2)
				
				for (i = 0; i < rowBytes; i++) {
					final int t = b[i] & 0xFF;
	
					int p = 0;
					
					if (i >= x) {
						final int q = a[i - x] & 0xFF;
						p = q;
					}
	
					// On unsigned values this is the floor of the average; for example, left 200
					// and up 101 add 150.
					a[i] += (p + t) / 2; // unsigned
				}
	
				break;
	
			case 4: // Paeth
				
				for (i = 0; i < rowBytes; i++) {
					byte p = 0, q = b[i], r = 0;
					
					if (i >= x) {
						p = a[i - x];
						r = b[i - x];
					}
					
					final int t = a[i] & 0xFF;
					
					// The cast keeps the low 8 bits of raw byte plus predictor.
					a[i] = (byte) (t + paeth(p, q, r));
				}
	
				break;
			
			default:
				
				throw new Exception();
		}
	}
	
	/**
	 * Resets the line pair before an image or a pass, so the first line's up neighbour is all
	 * zeros.
	 */
	private final void clearRows() {
		currentRow = 0;
		
		for (int i = 0; i < rowBytes; i++) {
			rows[0][i] = rows[1][i] = 0;
		}
	}
	
	/**
	 * Seven Adam7 passes with four values each: row step, column step, first row, first column.
	 * Pass 1 (entries 4 to 7) is 8, 8, 0, 4, so it covers columns 4, 12, ... of rows 0, 8, ....
	 */
	static final int[] ADAM7_PARAMS = new int[] {8, 8, 0, 0, 8, 8, 0, 4, 8, 4, 4, 0, 4, 4, 0, 2, 4, 2, 2, 0, 2, 2, 0, 1, 2, 1, 1, 0};
	
	/**
	 * Number of PLTE entries, at most 256.
	 */
	int paletteSize;
	/**
	 * Palette storage handed to the indexed RasterImage by readHeader, then filled by readPalette
	 * through image.red, image.green and image.blue.
	 */
	byte[] paletteRed = new byte[256];
	byte[] paletteGreen = new byte[256];
	byte[] paletteBlue = new byte[256];
	
	/**
	 * Reads height lines, each one filter byte plus rowBytes data bytes. The remaining check
	 * catches a truncated buffer before readBytes. currentRow flips after each line, so the line
	 * just decoded becomes the up neighbour.
	 */
	private final void decodeNonInterlaced() throws Exception {
		clearRows();
		
		for (int y = 0; y < height; y++) {
			if (chunk.remaining() < 1 + rowBytes) {
				throw new Exception();
			}
			
			final int rowFilter = chunk.readInt(1);
			chunk.readBytes(rows[currentRow], rowBytes);
			
			unfilterRow(rowFilter);
			copyPassPixels(y, rowBytes, 0, 1);
			
			currentRow ^= 1;
		}
	}
	
	/**
	 * Writes one decoded line into the image starting at pixel (x, y), advancing step pixels per
	 * sample. n is the end of row y, so padding bits in the last byte of a sub-byte line are not
	 * written into the next row. 16-bit samples keep only the high byte. Grey+alpha goes into argb
	 * with grey in bits 0-7 and alpha in bits 16-23, the layout RasterImage uses for mode 2. RGB
	 * leaves the alpha bits 0; RGBA puts alpha in bits 24-31.
	 */
	private final void copyPassPixels(final int y, final int size, final int x, final int step) throws Exception {
		int d, n, m;
		int v;
		
		d = y * width + x;
		n = y * width + width;
		
		final byte[] row = rows[currentRow];
		
		switch (colorType) {
			case 0: // grey or indexed
			case 3:
				
				switch (bitDepth) {
				case 8:
					if (step == 1) {
						System.arraycopy(row, 0, image.indices, d, size);
					} else {
						for (int i = 0; i < size; i++, d += step) {
							image.indices[d] = row[i];
						}
					}
					
					break;
				
				case 16:
					for (int i = 0; i < size; d += step) {
						image.indices[d] = row[i++];
						++i; // LSB is skipped
					}
					
					break;
				
				case 1:
				case 2:
				case 4:
					
					final int mask = (1 << bitDepth) - 1;
					
					for (int i = 0; i < size; ++i) {
						// Samples are unpacked from the high bits down: at depth 2 the byte
						// 0b11100100 yields 3, 2, 1, 0.
						for (int shift = 8; (shift -= bitDepth) >= 0 && d < n; d += step) {
							image.indices[d] = (byte) ((row[i] >>> shift) & mask);
						}
					}
					
					break;
				
				default:
					
					throw new Exception();
				}
				
				break;
			
			case 2: // RGB
				
				if (bitDepth == 8) {
					for (int i = 0; i < size; d += step) {
						image.argb[d] = (row[i++] & 0xFF) << 16;
						image.argb[d] |= (row[i++] & 0xFF) << 8;
						image.argb[d] |= (row[i++] & 0xFF);
					}
				} else {
					for (int i = 0; i < size; d += step) {						
						// m takes 16, 8, 0 for R, G, B. Each channel advances i by two (the ++i
						// plus the loop's i++), which skips the low byte.
						for (v = 0, m = 24; (m -= 8) >= 0; i++) {
							v |= (row[i] & 0xFF) << m;
							++i;
						}
						
						image.argb[d] = v;
					}
				}
				
				break;
			
			case 4: // GA
				
				if (bitDepth == 8) {
					for (int i = 0; i < size; d += step) {
						image.argb[d] = (row[i++] & 0xFF);
						image.argb[d] |= (row[i++] & 0xFF) << 16;
					}
				} else {
					for (int i = 0; i < size; d += step) {
						image.argb[d] = (row[i++] & 0xFF);
						++i; // grey LSB is ignored
						image.argb[d] |= (row[i] & 0xFF) << 16;
						i += 2; // alpha LSB is ignored
					}
				}
				
				break;
			
			case 6: // RGBA
				
				if (bitDepth == 8) {
					for (int i = 0; i < size; d += step) {
						image.argb[d] = (row[i++] & 0xFF) << 16;
						image.argb[d] |= (row[i++] & 0xFF) << 8;
						image.argb[d] |= (row[i++] & 0xFF);
						image.argb[d] |= (row[i++] & 0xFF) << 24;
					}
				} else {
					for (int i = 0; i < size; d += step) {
						for (v = 0, m = 24; (m -= 8) >= 0; i++) {
							v |= (row[i] & 0xFF) << m;
							++i;
						}
						
						v |= (row[i++] & 0xFF) << 24;
						++i; // alpha LSB is ignored
						
						image.argb[d] = v;
					}
				}
				
				break;
			
			default:
				
				throw new Exception();
		}
	}
	
	/**
	 * Decodes the one Adam7 pass selected by pass. A pass whose first row or column lies outside
	 * the image has no data and returns before reading anything; imageDataSize likewise counts
	 * nothing for it. Lines are read every adamY rows, starting at adamOffsetY. Example: pass 1 on
	 * width 10 has (10 - 4 + 7) / 8 = 1 pixel per line.
	 */
	private final void decodeInterlaced() throws Exception {
		int adam7 = pass * 4;
		
		final int adamY = ADAM7_PARAMS[adam7++];
		final int adamX = ADAM7_PARAMS[adam7++];
		
		final int adamOffsetY = ADAM7_PARAMS[adam7++];
		final int adamOffsetX = ADAM7_PARAMS[adam7];
		
		if (adamOffsetY >= height || adamOffsetX >= width) {
			return;
		}
		
		clearRows();
		
		final int adamWidth = (width - adamOffsetX + adamX - 1) / adamX;
		
		int size = 0;
		
		switch (colorType) {
			case 0:
			case 3:
				
				// Sub-byte depths round up to whole bytes: 3 pixels at depth 2 take 1 byte.
				size = (int) (((long) adamWidth * bitDepth + 8 - 1) / 8);
				break;
			
			case 2:
				
				size = (int) ((long) adamWidth * 3 * bitDepth / 8);
				break;
			
			case 4:
				
				size = (int) ((long) adamWidth * 2 * bitDepth / 8);
				break;
			
			case 6:
				
				size = (int) ((long) adamWidth * 4 * bitDepth / 8);
				break;
			
			default:
				
				throw new Exception();
		}
		
		int y = adamOffsetY;
		while (y < height) {
			final int filter = chunk.readInt(1);
			
			chunk.readBytes(rows[currentRow], size);
			
			unfilterRow(filter);
			copyPassPixels(y, size, adamOffsetX, adamX);
			
			currentRow ^= 1;
			y += adamY;
		}
	}
	
	/**
	 * Drops the line buffers; readImageData allocates them again.
	 */
	private final void releaseRows() {
		rows[1] = null;
		rows[0] = null;
	}
	
	/**
	 * Bytes in one filtered line of the given pixel count, rounded up to whole bytes. Example: 5
	 * grey pixels at depth 1 give 1 byte; 100 RGB8 pixels give 300.
	 */
	private final long scanlineBytes(final long pixels) throws Exception {
		final int channels;
		
		switch (colorType) {
			case 0:
			case 3:
				channels = 1;
				break;
			case 2:
				channels = 3;
				break;
			case 4:
				channels = 2;
				break;
			case 6:
				channels = 4;
				break;
			default:
				throw new Exception();
		}
		
		return (pixels * channels * bitDepth + 8 - 1) / 8;
	}
	
	/**
	 * Expected inflated size, where each line carries one extra filter byte. Non-interlaced RGB8
	 * at 100 x 50 gives (1 + 300) * 50 = 15050. Interlaced images sum the seven passes and skip
	 * empty ones. The result is a long so that readImageData can reject sizes above
	 * Integer.MAX_VALUE.
	 */
	private final long imageDataSize() throws Exception {
		if (interlace == 0) {
			return (1 + scanlineBytes(width)) * height;
		}
		
		long total = 0;
		
		for (int p = 0; p < 7; p++) {
			final int adamY = ADAM7_PARAMS[p * 4];
			final int adamX = ADAM7_PARAMS[p * 4 + 1];
			final int adamOffsetY = ADAM7_PARAMS[p * 4 + 2];
			final int adamOffsetX = ADAM7_PARAMS[p * 4 + 3];
			
			if (adamOffsetY >= height || adamOffsetX >= width) {
				continue;
			}
			
			final long passWidth = ((long) width - adamOffsetX + adamX - 1) / adamX;
			final long passHeight = ((long) height - adamOffsetY + adamY - 1) / adamY;
			
			total += (1 + scanlineBytes(passWidth)) * passHeight;
		}
		
		return total;
	}
	
	/**
	 * Handles the first IDAT: inflates it and all following IDAT chunks into one buffer of exactly
	 * imageDataSize bytes, then decodes the lines from that buffer. headerRead marks that this has
	 * run. A later IDAT reaching dispatchChunk is therefore rejected, and decode uses the flag as
	 * the sign that image data exists. An indexed image needs its PLTE before this point.
	 */
	private final void readImageData() throws Exception {
		if (headerRead) {
			throw new Exception();
		}
		
		headerRead = true;
		
		if (colorType == 3 && !paletteRead) {
			throw new Exception();
		}
		
		final long dataSize = imageDataSize();
		
		if (dataSize > Integer.MAX_VALUE) {
			throw new Exception();
		}
		
		switch (colorType) { // bytes per scanline
		    case 0: // grey
		    case 3: // indexed RGB
		    	// rowBytes is the full-width line length. Grey and indexed round up for sub-byte
		    	// depths; the other types have depth 8 or 16, so their division is exact.
		    	rowBytes = (int) (((long) width * bitDepth + 8 - 1) / 8);
		    	
		        break;
		    
		    case 2: // RGB
		    	rowBytes = (int) ((long) width * 3 * bitDepth / 8);
		    	
		        break;
		    
		    case 4: // grey + alpha
		    	rowBytes = (int) (2L * width * bitDepth / 8);
		    	
		        break;
		    
		    case 6: // RGBA
		    	rowBytes = (int) ((long) width * 4 * bitDepth / 8);
		    	
		        break;
		    
		    default:
		    	
		    	throw new Exception();
		}
		
		rows[0] = new byte[rowBytes];
		rows[1] = new byte[rowBytes];
		
		Inflater decompressor = new Inflater();
		
		// The Inflater reads straight from chunk's backing array. It must be given new input after
		// each readChunkHeader, because that call refills chunk.
		decompressor.setInput(chunk.getBuffer(), chunk.getPosition(), chunk.remaining());
		
		byte[] buffer = new byte[(int) dataSize];
		byte[] excess = null;
		int totalBytesRead = 0;
		
		try {
		for (;;) {
			if (totalBytesRead < buffer.length) {
				final int bytesRead = decompressor.inflate(buffer, totalBytesRead, buffer.length - totalBytesRead);
				
				totalBytesRead += bytesRead;
			} else {
				// data beyond the last scanline is not needed and is discarded
				
				if (excess == null) {
					// Scratch buffer that absorbs bytes beyond the expected size, so the stream
					// can still reach its end.
					excess = new byte[1 + rowBytes];
				}
				
				decompressor.inflate(excess);
			}
			
			if (decompressor.finished()) {
				break;
			}
			
			if (decompressor.needsDictionary()) {
				throw new Exception();
			}
			
			// read more IDAT chunks if needed
			
			if (decompressor.needsInput()) {
				// The continuation must be a nonzero-length IDAT; anything else while more input
				// is needed is an error.
				if (!readChunkHeader() || chunkType != IDAT_CHUNK || endReached) {
					throw new Exception();
				}
				
				decompressor.setInput(chunk.getBuffer(), chunk.getPosition(), chunk.remaining());
			}
		}
		
		} finally {
			// end releases the Inflater's native resources even when inflation throws.
			decompressor.end();
		}
		
		// From here on, the row decoders read the decompressed data through chunk.
		chunk = new ByteStream(buffer, 16);
		
		try {
			if (interlace == 0) {
				decodeNonInterlaced();
			} else {
				for (pass = 0; pass < 7; ++pass) {
					decodeInterlaced();
				}
			}
		} finally {
			reading = false;
		}
	}
	
	/**
	 * Compares the first eight bytes at the offset with the PNG signature.
	 */
	private final void checkSignature() throws Exception {
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (PNG_SIGNATURE[i] != (byte) input.readInt(1)) {
				throw new Exception();
			}
		}
	}
	
	/**
	 * Parses IHDR, which must be exactly 13 bytes, and checks its fields. Allowed depths are 1, 2,
	 * 4, 8 or 16; indexed images may use at most 8, and RGB, grey+alpha and RGBA only 8 or 16.
	 * width * height is capped at Integer.MAX_VALUE because RasterImage sizes one array by it.
	 * Grey types become mode 2 images with 16 bits reduced to 8, RGB types become ARGB images, and
	 * indexed images share this decoder's palette arrays.
	 */
	private final RasterImage readHeader() throws Exception {
		if (ihdrStarted) {
			throw new Exception();
		}
		
		ihdrStarted = true;
		
		if (chunk.remaining() != 4 + 4 + 5) {
			throw new Exception();
		}
		
		width = chunk.readInt(4);
		height = chunk.readInt(4);
		
		if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
			throw new Exception();
		}
		
		bitDepth = chunk.readInt(1);
		
		colorType = chunk.readInt(1);
		compression = chunk.readInt(1);
		filter = chunk.readInt(1);
		interlace = chunk.readInt(1);
		
		if (compression != 0 || filter != 0 || (interlace != 0 && interlace != 1)) {
			throw new Exception();
		}
		
		if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16) {
			throw new Exception();
		}
		
		switch (colorType) {
			case 0:
				
				break;
			
			case 3:
				
				if (bitDepth == 16) {
					throw new Exception();
				}
				
				break;
			
			case 2:
			case 4:
			case 6:
				
				if (bitDepth != 8 && bitDepth != 16) {
					throw new Exception();
				}
				
				break;
			
			default:
				
				throw new Exception();
		}
		
		boolean hasAlphaOrGrey = colorType == 4 || colorType == 6;
		
		if (colorType == 0 || colorType == 4) {
			final int outputDepth;
			
			if (bitDepth <= 8) {
				outputDepth = bitDepth;
			} else {
				outputDepth = 8;
			}
			
			return new RasterImage(width, height, outputDepth, hasAlphaOrGrey);
		} else if (colorType == 2 || colorType == 6) {
			return new RasterImage(width, height, hasAlphaOrGrey);
		} else {
			return new RasterImage(width, height, bitDepth, paletteRed, paletteGreen, paletteBlue, null);
		}
	}
	
	/**
	 * Accepts one PLTE of up to 256 entries, 3 bytes each. For indexed images it fills the image's
	 * palette and trims the arrays to paletteSize. For RGB and RGBA the entries are not read, and
	 * grey types may not carry a palette.
	 */
	private final void readPalette() throws Exception {
		if (paletteRead) {
			throw new Exception();
		}
		
		paletteRead = true;
		
		if (colorType == 0 || colorType == 4) {
			throw new Exception();
		}
		
		if (chunkLength % 3 != 0 || chunkLength > 3 * 256) {
			throw new Exception();
		}
		
		paletteSize = chunkLength / 3;
		
		if (colorType != 2 && colorType != 6) {
			for (int i = 0; i < paletteSize; i++) {
				image.red[i] = (byte) chunk.readInt(1);
				image.green[i] = (byte) chunk.readInt(1);
				image.blue[i] = (byte) chunk.readInt(1);
			}
			
			image.resizePalette(paletteSize);
		}
	}
	
	private final void readTransparency() {
		
	}
	
	private final void readBackground() {
		
	}
	
	private static final int IHDR_CHUNK = 0x49484452;
	private static final int PLTE_CHUNK = 0x504c5445;
	private static final int bKGD_CHUNK = 0x624b4744;
	private static final int tIME_CHUNK = 0x74494d45;
	private static final int tEXt_CHUNK = 0x74455874;
	private static final int zEXt_CHUNK = 0x7a455874;
	private static final int pHYs_CHUNK = 0x70485973;
	private static final int sBIT_CHUNK = 0x73424954;
	private static final int tRNS_CHUNK = 0x74524e53;
	private static final int cHRM_CHUNK = 0x6348524d;
	private static final int gAMA_CHUNK = 0x67414d41;
	private static final int hIST_CHUNK = 0x68495354;
	private static final int IDAT_CHUNK = 0x49444154;
	private static final int IEND_CHUNK = 0x49454e44;
	
	boolean headerRead, paletteRead;
	boolean ihdrStarted;
	boolean endReached;
	
	private final void readPhysicalSize() {
		
	}
	
	private final void readSignificantBits() {
		
	}
	
	private final void readTime() {
		
	}
	
	private final void readText() {
		
	}
	
	private final void readTextCompressed() {
		
	}
	
	private final void readHistogram() {
		
	}
	
	private final void readChromaticity() {
		
	}
	
	private final void readGamma() {
		
	}
	
	/**
	 * Reads the length and, if it is positive, the type, the data (into chunk) and the CRC, which
	 * must match. A zero length returns false with the type and CRC unread, and decode's loop
	 * stops there. The remaining checks keep every read inside input.
	 */
	private final boolean readChunkHeader() throws Exception {
		if (input.remaining() < 4) {
			throw new Exception();
		}
		
		chunkLength = input.readInt(4);
		
		if (chunkLength > 0) {
			if (input.remaining() < chunkLength + 4 + 4) {
				throw new Exception();
			}
			
			chunkType = input.readInt(4);
			
			input.readStream(chunk, chunkLength);
			
			// Negated length of type plus data, the bytes a PNG CRC covers.
			final int size = -chunkLength - 4;
			final int crc = (int) input.checksum(size);
			
			if (crc != input.readInt(4)) {
				throw new Exception();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Routes the current chunk by its type; a second IHDR is an error.
	 */
	private final void dispatchChunk() throws Exception {
		switch (chunkType) {
			case IEND_CHUNK:
				
				endReached = true;
				break;
			
			case PLTE_CHUNK:
				
				readPalette();
				break;
			
			case tRNS_CHUNK:
				
				readTransparency();
				break;
			
			case bKGD_CHUNK:
				
				readBackground();
				break;
			
			case IHDR_CHUNK:
				
				throw new Exception();
			
			case IDAT_CHUNK:
				
				readImageData();
				break;
			
			case sBIT_CHUNK:
				
				readSignificantBits();
				break;
			
			case tIME_CHUNK:
				
				readTime();
				break;
			
			case tEXt_CHUNK:
				
				readText();
				break;
			
			case zEXt_CHUNK:
				
				readTextCompressed();
				break;
			
			case hIST_CHUNK:
				
				readHistogram();
				break;
			
			case cHRM_CHUNK:
				
				readChromaticity();
				break;
			
			case gAMA_CHUNK:
				
				readGamma();
				break;
			
			case pHYs_CHUNK:
				
				readPhysicalSize();
				break;
				
			default:
				
				// unknown chunks are only allowed when marked as ancillary
				if ((chunkType & 0x20000000) == 0) {
					throw new Exception();
				}
				
				break;
		}
	}
	
	/**
	 * Decodes data starting at offset. Any exception turns the result into null, and so does a
	 * file with no IDAT. The finally block drops the image reference, the line buffers and input.
	 */
	@Override
	public final RasterImage decode(final byte[] data, final int offset) {
		input = new ByteStream(data, 0);
		input.useBigEndian();
		input.seek(offset);
		
		RasterImage image = null;
		
		try {
			// The flags are reset on every call because one instance may decode several files.
			reading = headerRead = ihdrStarted = endReached = paletteRead = false;
			paletteSize = 0;
			
			checkSignature();
			
			readChunkHeader();
			
			if (chunkType != IHDR_CHUNK) {
				throw new Exception();
			}
			
			this.image = image = readHeader();
			
			while (readChunkHeader() && !endReached) {
				dispatchChunk();
			}
			
		} catch (Exception e) {
			image = null;
		} finally {
			this.image = null;
			
			releaseRows();
			input = null;
		}
		
		if (!headerRead) {
			return null;
		}
		
		return image;
	}
}
