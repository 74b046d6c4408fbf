/*
 * Describes one paint resource for the chart: a coloured pen, a line pen with width and style, a
 * font, an image or hatch pattern, or a bounds rectangle. Each constructor fills only the fields
 * for its variant and sets kind, and callers read back the fields through getters. Hatch styles
 * are built as small 8x8 images, with both an opaque and a transparent-background version.
 */
package image.png;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

class PaintStyle
{
	private Color color;
	private Image image, hatchImage;
	private int lineWidth, lineStyle, kind;
	private Font font;
	private boolean bold;
	private int hatchStyle, fontX, gap;
	private Rectangle rect;

	PaintStyle(Color color, int pointSize)
	{
		this.color = color;
		// Here kind takes the given point size instead of a fixed code.
		kind = pointSize;
	}

	PaintStyle(int line, int penStyle, Color color)
	{
		this.color = color;
		kind = 1;
		lineWidth = line;
		// Pen styles outside 0 to 127 fall back to 1.
		lineStyle = (penStyle < 0 || penStyle > 127)?1:penStyle;
	}

	PaintStyle(Font font, int bold, int fontX, int gap)
	{
		this.font = font;
		this.bold = bold!=0;
		this.fontX = fontX;
		this.gap = gap;
		kind = 3;
	}

	PaintStyle(Image image)
	{
		this.image = image;
		color = null;
		kind = 2;
	}

	PaintStyle(int hatch, Color foreground, Color background, Component component)
	{
		color = foreground;
		hatchStyle = hatch;
		image = createHatchImage(hatch, foreground, background, component, false);
		hatchImage = createHatchImage(hatch, foreground, background, component, true);
		kind = 2;
	}

	PaintStyle(int north, int west, int east, int south)
	{
		// The rectangle starts at (north, west), with width east-north and height south-west.
		rect = new Rectangle(north, west, east - north, south - west);
		kind = 5;
	}

	final Color getColor()
	{
		return color;
	}

	final Image getImage(boolean overExposed)
	{
		// The transparent-background hatch image is used for the overExposed case when one exists;
		// plain images have none.
		if (overExposed && hatchImage!=null)
			return hatchImage;
		else
			return image;
	}

	final Font getFont()
	{
		return font;
	}
	
	final boolean isBold()
	{
		return bold;
	}

	final int getLineWidth()
	{
		return lineWidth;
	}
	
	final Rectangle getRect()
	{
		return rect;
	}

	final int getKind()
	{
		return kind;
	}

	final int getLineStyle()
	{
		return lineStyle;
	}
	
	final int getGap()
	{
		return gap;
	}

	private final Image createHatchImage(int style, Color fore, Color back, Component owner, boolean transparent)
	{
		int[] pixels = new int[64];
		// Each entry lists the pixel offsets (row*8 + column) in the 8x8 tile that take the
		// foreground colour.
		int[][] hatchPatterns = {{32,33,34,35,36,37,38,39},{4,12,20,28,36,44,52,60},
			{0,9,18,27,36,45,54,63}, {7,14,21,28,35,42,49,56},
			{32,33,34,35,36,37,38,39,4,12,20,28,44,52,60},
			{0,9,18,27,36,45,54,63,7,14,21,28,35,42,49,56}};
		
		Image image;
		// The transparent variant uses white with zero alpha as the background.
		int bg = transparent?(new Color(255, 255, 255, 0)).getRGB():back.getRGB();
		
		for (int k=0; k<64; k++)
			pixels[k] = bg;
		
		try
		{
			for (int w=0; w<hatchPatterns[style].length; w++)
				pixels[hatchPatterns[style][w]] = fore.getRGB();
			image = owner.createImage(new MemoryImageSource(8, 8, ColorModel.getRGBdefault(), pixels, 0, 8));
			pixels = null;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			image = null;
			System.out.println("unknown hatchstyle found.");
		}
		return image;
	}
}
