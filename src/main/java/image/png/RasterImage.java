/*
 * Holds a decoded image in one of three layouts chosen by mode. Mode 0 packs each pixel into argb
 * as 0xAARRGGBB. Mode 1 stores palette indices with separate red, green, blue and optional alpha
 * tables. Mode 2 stores grey either as indices into a grey ramp or, with alpha, in argb with grey
 * in bits 0-7 and alpha in bits 16-23. toArgb converts any layout to mode 0, and compact picks a
 * smaller layout from the pixel values, using addValue and binarySearch on a sorted colour list.
 */
package image.png;

public class RasterImage {
	
	public byte[] indices;
	
	public int mode;
	public int[] argb;
	
	public byte[] red;
	public byte[] green;
	public byte[] blue;
	public byte[] alpha;
	
	public int bitDepth;
	public boolean hasAlpha;
	public int width, height;
	
	
	/**
	 * Mode 0 image; isArgb only sets hasAlpha, and the array is the same either way.
	 */
	public RasterImage(final int width, final int height, final boolean isArgb) {
		mode = 0;
		
		this.width = width;
		this.height = height;
		
		this.hasAlpha = isArgb;
		this.argb = new int[width * height];
		
	}
	
	/**
	 * Mode 2 grey image of depth 1 to 8. The ramp spreads 2^bitDepth levels over 0..255 in steps
	 * of 255 / (n - 1): depth 2 gives 0, 85, 170, 255, and depth 8 gives 0..255.
	 */
	public RasterImage(final int width, final int height, final int bitDepth, final boolean hasAlpha) {
		mode = 2;
		
		this.width = width;				
		this.height = height;
		this.bitDepth = bitDepth;
		
		this.hasAlpha = hasAlpha;
		
		if (hasAlpha) {
			argb = new int[width * height];
		} else {
			indices = new byte[width * height];
		}
		
		final int n = 1 << bitDepth;
		
		red = new byte[n];
		green = new byte[n];
		blue = new byte[n];
		
		for (int i = 0; i < n; i++) {
			blue[i] = green[i] = red[i] = (byte) (255 / (n - 1) * i);
		}
		
	}
	
	/**
	 * Mode 1 indexed image. The palette arrays are stored as given, and a null alpha means the
	 * image has no alpha.
	 */
	public RasterImage(final int width, final int height, final int bitDepth, final byte[] red, final byte[] green, final byte[] blue,
			final byte[] alpha) {
		mode = 1;
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		
		hasAlpha = alpha != null;
		indices = new byte[width * height];
	}
	
	/**
	 * Last value passed to addValue, so runs of equal pixels skip the search; reset whenever a new
	 * list starts with n == 0.
	 */
	private int lastValue = -1;
	
	/**
	 * Inserts value into the sorted first n entries of values if it is absent and returns the new
	 * count; values needs room for n + 1. Example: [3, 7] plus 5 ends the search with a = 1, so 7
	 * shifts right, giving [3, 5, 7] and count 3.
	 */
	private int addValue(final int[] values, final int n, final int value) {
		if (n == 0) {
			values[0] = value;
			lastValue = value;
			
			return 1;
		}
		
		if (lastValue == value) {
			return n;
		}
		
		int a = 0, b = n - 1, m;
		
		while (a <= b) {
			m = (a + b) / 2;
			final int t = values[m];
			
			if (t == value) {
				lastValue = value;
				
				return n;
			} else if (value < t) {
				b = m - 1;
			} else {
				a = m + 1;
			}
		}
		
		lastValue = value;
		m = b >= a ? b : a;
		
		for (int i = n; i > m; i--) {
			values[i] = values[i - 1];
		}
		
		values[m] = value;
		
		return n + 1;
	}
	
	/**
	 * Returns this for mode 0, otherwise a new ARGB image. Grey+alpha moves alpha from bits 16-23
	 * to 24-31 and copies grey into R, G and B: 0x00FF0080 becomes 0xFF808080. Indexed pixels look
	 * up each table, and without alpha the top byte stays 0.
	 */
	public final RasterImage toArgb() {
		if (mode != 0) {
			final RasterImage image = new RasterImage(width, height, hasAlpha);
			
			if (mode == 1) {
				int i = indices.length;
				
				while (i-- > 0) {
					final int p = indices[i] & 0xFF;
					image.argb[i] = (red[p] & 0xFF) << 16 | (green[p] & 0xFF) << 8 | blue[p] & 0xFF;
				
					if (hasAlpha) {
						image.argb[i] |= (alpha[p] & 0xFF) << 24;
					}
				}
			} else {
				if (hasAlpha) {
					int i = argb.length;
					
					while (i-- > 0) {
						final int t = argb[i];
						
						image.argb[i] = (t & 0xFF_00_00) << 8;
						image.argb[i] |= (t & 0xFF) << 0 | (t & 0xFF) << 8 | (t & 0xFF) << 16;
					}
				} else {
					int i = indices.length;
					
					while (i-- > 0) {
						final int t = indices[i] & 0xFF;
						image.argb[i] = t | t << 8 | t << 16;
					}
				}
			}
			
			return image;
		}
		
		return this;
	}
	
	/**
	 * Index of t among the first n sorted values, or -1 if it is absent.
	 */
	private int binarySearch(final int[] values, final int n, final int t) {
		int a = 0, b = n - 1, k;
		
		while (a <= b) {
			k = (a + b) / 2;
			final int r = values[k];
			
			if (r == t) {
				return k;
			} else if (t < r) {
				b = k - 1;
			} else {
				a = k + 1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Replaces the palette tables with arrays of length n, copying the first min(n, old length)
	 * entries; any extra entries are zero. hasAlpha decides whether an alpha table is kept.
	 */
	public final void resizePalette(final int n) {
		final byte[] Red = new byte[n];
		final byte[] Green = new byte[n];
		final byte[] Blue = new byte[n];
		final byte[] Alpha = hasAlpha ? new byte[n] : null;
		int k;
		
		k = n <= red.length ? n : red.length;
		System.arraycopy(red, 0, Red, 0, k);
		System.arraycopy(green, 0, Green, 0, k);
		System.arraycopy(blue, 0, Blue, 0, k);
		
		if (hasAlpha) {
			System.arraycopy(alpha, 0, Alpha, 0, k);
		}
		
		red = Red;
		green = Green;
		blue = Blue;
		alpha = Alpha;
	}
	
	/**
	 * Returns a smaller equivalent image where the pixels allow it, otherwise this; the result may
	 * share arrays with this image.
	 */
	public final RasterImage compact() {
		RasterImage image = this;
		
		switch (mode) {
			case 0: {
				final int[] values = new int[256 + 1];
				int n = 0, i, t; // n > 256: too many values to build a palette
				
				// noTrans starts as hasAlpha and stays true only if every pixel's alpha byte is
				// 0xFF; grey stays true only if R == G == B everywhere.
				boolean grey = true, noTrans = hasAlpha;
				i = argb.length;
				
				while (i-- > 0) {
					t = argb[i]; // ARGB
					
					if (n <= 256) {
						n = addValue(values, n, t);
						
						if (n > 256 && !noTrans) { // early exit
							return this;
						}
					}
					
					grey &= ((t & 0xFF) == (t >>> 8 & 0xFF) && (t & 0xFF) == (t >>> 16 & 0xFF)); // all pixels are shades of grey?
					noTrans &= ((t & 0xFF_00_00_00) == 0xFF_00_00_00); // no translucent pixels?
				}
				
				if (n > 256 && !noTrans && !grey) {
					return this; // too many values or translucent pixels while RGB or ARGB cannot be reduced to any lower form
				}
				
				noTrans = hasAlpha && !noTrans; // true when the alpha channel has to be kept
				
				if (grey) { // shades of grey
					image = new RasterImage(width, height, 8, noTrans); // 8-bit (GA8 or G8)
					
					if (noTrans) {
						i = argb.length;
						
						while (i-- > 0) {
							t = argb[i];
							image.argb[i] = (t & 0xFF) | (t & 0xFF_00_00_00) >>> 8; // GA8
						}
					} else {
						i = argb.length;
						
						while (i-- > 0) {
							image.indices[i] = (byte) argb[i]; // G8, 4 to 1
						}
					}
				} else if (n <= 256) { // colours fit into a palette
					int bitDepth; // what bit depth do we need?
					
					// The smallest of 1, 4 or 8 bits that can index n colours; 3 colours take 4
					// bits.
					if (n <= 2) {
						bitDepth = 1;
					} else if (n <= 16) {
						bitDepth = 4;
					} else {
						bitDepth = 8;
					}
					
					final byte[] pal_r, pal_g, pal_b, pal_a; // RGB complete palette
					
					pal_r = new byte[n];
					pal_g = new byte[n];
					pal_b = new byte[n];
					pal_a = noTrans ? new byte[n] : null;
					
					i = n;
					
					while (i-- > 0) {
						pal_r[i] = (byte) (values[i] >> 16);
						pal_g[i] = (byte) (values[i] >> 8);
						pal_b[i] = (byte) values[i];
						
						if (noTrans) pal_a[i] = (byte) (values[i] >> 24);
					}
					
					image = new RasterImage(width, height, bitDepth, pal_r, pal_g, pal_b, pal_a);
					i = argb.length;
					
					while (i-- > 0) {
						// When n <= 256, every pixel value was added to values, so the search
						// finds each one.
						image.indices[i] = (byte) binarySearch(values, n, argb[i]); // argb -> indices
					}
				} else {
					// Reached with more than 256 colours, all of them opaque, and hasAlpha set:
					// only the alpha flag is dropped, and the pixel array is shared.
					image = new RasterImage(width, height, false); // 32-bit
					image.argb = argb;					
				}
				
				break;
			}
			
			case 1:
				
				// Drops the alpha table when every palette entry used by a pixel is opaque; the
				// scan for used indices stops once all n entries are seen.
				if (hasAlpha) {
					final int n = red.length;
					
					boolean[] indexUsed = new boolean[n];
					int count;
					
					count = 0;
					int i = indices.length;
					
					while (i-- > 0 && count < n) {
						int k = indices[i] & 0xFF;
						
						if (!indexUsed[k]) {
							indexUsed[k] = true;
							count++;
						}
					}
					
					boolean noTrans = hasAlpha;
					i = n;
					
					while (i-- > 0 && noTrans) {
						noTrans &= ((alpha[i] & 0xFF) == 0xFF || !indexUsed[i]);
					}
					
					if (noTrans) {
						image = new RasterImage(width, height, bitDepth, red, green, blue, null);
						image.indices = indices;
					}
				}
				
				break;
			
			case 2:
				
				// Grey+alpha whose alpha bits 16-23 are all 0xFF becomes plain grey indices at the
				// same depth, keeping the low grey byte.
				if (hasAlpha) {
					boolean noTransparent = true;
					int i = argb.length;
					
					while (i-- > 0 && noTransparent) {
						noTransparent &= ((argb[i] & 0xFF_00_00) == 0xFF_00_00);
					}
					
					if (noTransparent) {
						image = new RasterImage(width, height, bitDepth, false);
						
						i = argb.length;
						
						while (i-- > 0) {
							image.indices[i] = (byte) argb[i];
						}
					}
				}
				
				break;
		}
		
		return image;
	}
}
