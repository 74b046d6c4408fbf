package image.png;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Hands a decoded RasterImage to AWT as ARGB pixels; without an alpha channel every pixel is opaque.
 */
public class RasterImageSource extends MemoryImageSource
{
	public RasterImageSource(RasterImage image)
	{
		super(image.width, image.height, image.hasAlpha ? ColorModel.getRGBdefault()
			: new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), image.toArgb().argb, 0, image.width);
	}
}
