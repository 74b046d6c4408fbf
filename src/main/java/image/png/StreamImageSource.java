/*
 * Turns a Windows metafile stream into pixels for AWT consumers. Each ImageProducer call goes to a
 * producer built on first use. play copies the whole stream into memory, reads the optional
 * placeable header and the metafile header, works out a pixel size, then draws each record into an
 * ARGB image through playRecord. While playing, the drawing state, the object table, the SaveDC
 * stack and the text alignment live in fields and change record by record. The helpers map logical
 * coordinates to pixels through the current state.
 */
package image.png;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Plays a Windows metafile (with or without its placeable header) into an image and produces
 * that image's pixels. The stream is read and played once, on the first request.
 */
public class StreamImageSource implements ImageProducer
{
	/**
	 * Only handed to the hatch brush PaintStyle.
	 */
	private static final Component owner = new Canvas();
	/**
	 * Largest side in pixels; bigger pictures are scaled down, keeping their shape.
	 */
	private static final int MAX_SIZE = 2048;

	private InputStream input;
	private ImageProducer source;
	private ChartState state;
	/**
	 * Slots indexed by object number and sized from the metafile header; create records fill the
	 * lowest free slot.
	 */
	private PaintStyle[] objects = new PaintStyle[0];
	/**
	 * ChartState clones pushed by SaveDC and taken back by RestoreDC.
	 */
	private Vector saved = new Vector();
	/**
	 * Bits from SetTextAlign, read by drawText.
	 */
	private int textAlign;

	public StreamImageSource(InputStream input)
	{
		this.input = input;
	}

	public void addConsumer(ImageConsumer consumer)
	{
		getSource().addConsumer(consumer);
	}

	public boolean isConsumer(ImageConsumer consumer)
	{
		return getSource().isConsumer(consumer);
	}

	public void removeConsumer(ImageConsumer consumer)
	{
		getSource().removeConsumer(consumer);
	}

	public void startProduction(ImageConsumer consumer)
	{
		getSource().startProduction(consumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer)
	{
		getSource().requestTopDownLeftRightResend(consumer);
	}

	/**
	 * Synchronized so two consumers arriving together cannot play the stream twice; after the
	 * first call, the same producer serves every consumer.
	 */
	private synchronized ImageProducer getSource()
	{
		if (source == null)
			source = play().getSource();
		return source;
	}

	private BufferedImage play()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try
		{
			// Reads until read returns 0 or -1; an IOException keeps whatever was read before it.
			for (int n; (n = input.read(buf)) > 0;)
				bytes.write(buf, 0, n);
		}
		catch (IOException e)
		{
		}
		ByteStream s = new ByteStream(bytes.toByteArray(), 0);
		BufferedImage image = null;
		try
		{
			int left = 0, top = 0, right = 0, bottom = 0, inch = 0;
			// A leading key marks the placeable header, which gives the bounds in logical units
			// and the units per inch; without it the stream is rewound to the start.
			if (s.readInt(4) == 0x9AC6CDD7)
			{
				s.skip(2);
				left = (short)s.readInt(2);
				top = (short)s.readInt(2);
				right = (short)s.readInt(2);
				bottom = (short)s.readInt(2);
				inch = s.readInt(2);
				s.skip(6);
			}
			else
				s.seek(0);
			int start = s.getPosition();
			s.skip(2);
			// The header size is in 16-bit words, so it is doubled to bytes before seeking past
			// it; the object count fixes the length of the object table.
			int headerSize = s.readInt(2) * 2;
			s.skip(6);
			objects = new PaintStyle[s.readInt(2)];
			s.seek(start + headerSize);
			int records = s.getPosition();
			int w = right - left, h = bottom - top;
			if (inch > 0)
			{
				// Logical units become pixels at 96 per inch: 1440 units at 1440 per inch gives 96
				// pixels.
				w = w * 96 / inch;
				h = h * 96 / inch;
			}
			else
			{
				// No placeable header: the window set by the records gives the size
				int ew = 0, eh = 0;
				// Prescan only. The last SetWindowOrg and SetWindowExt seen decide the size, then
				// the stream is rewound to the first record for playing.
				while (s.remaining() >= 6)
				{
					// Each record starts with its size in 16-bit words, counted from the record
					// start, so next is the start plus twice the size. A function of 0 stops the
					// scan, and so does a size under 3 words, which would put next before the end
					// of the six bytes just read.
					int next = s.getPosition() + s.readInt(4) * 2;
					int function = s.readInt(2);
					if (function == 0 || next < s.getPosition())
						break;
					if (function == 0x020B)
					{
						top = (short)s.readInt(2);
						left = (short)s.readInt(2);
					}
					else if (function == 0x020C)
					{
						eh = (short)s.readInt(2);
						ew = (short)s.readInt(2);
					}
					s.seek(next);
				}
				bottom = top + eh;
				right = left + ew;
				w = right - left;
				h = bottom - top;
				s.seek(records);
			}
			// abs allows a window with a negative extent, and each side is at least 1.
			w = Math.max(Math.abs(w), 1);
			h = Math.max(Math.abs(h), 1);
			if (w > MAX_SIZE || h > MAX_SIZE)
			{
				// Both sides shrink by the same factor: 4096 by 1024 becomes 2048 by 512.
				int max = Math.max(w, h);
				w = Math.max(w * MAX_SIZE / max, 1);
				h = Math.max(h * MAX_SIZE / max, 1);
			}
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			state = new ChartState(w, h, left, top);
			// A zero logical extent falls back to the pixel size, giving a one-to-one scale.
			state.sourceWidth = (short)(right - left == 0 ? w : right - left);
			state.sourceHeight = (short)(bottom - top == 0 ? h : bottom - top);
			// bounds is the clip in logical units; IntersectClipRect narrows it and setClip maps
			// it to pixels.
			state.bounds = new PaintStyle(left, top, right, bottom);
			state.graphics = image.createGraphics();
			while (s.remaining() >= 6)
			{
				int next = s.getPosition() + s.readInt(4) * 2;
				int function = s.readInt(2);
				if (function == 0 || next < s.getPosition())
					break;
				// playRecord may read less than the whole record, since the seek below always
				// moves to the next one; records it does not handle are skipped the same way.
				playRecord(s, function, next);
				s.seek(next);
			}
		}
		catch (RuntimeException e)
		{
			// A damaged or cut-off stream keeps what was drawn so far
		}
		// Also runs after an error, so the graphics is released whenever it was made.
		if (state != null && state.graphics != null)
			state.graphics.dispose();
		// When no image was created, as when the header is cut short, an empty 1 by 1 image is
		// produced instead.
		return image != null ? image : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}

	private void playRecord(ByteStream s, int function, int end)
	{
		// dc is fixed for this record; RestoreDC replaces state, which later records use.
		ChartState dc = state;
		switch (function)
		{
			case 0x020B: // SetWindowOrg
				// Parameters come in reverse order, so y is read before x here and in the records
				// below.
				dc.minY = (short)s.readInt(2);
				dc.minX = (short)s.readInt(2);
				break;
			case 0x020C: // SetWindowExt
				// nonZero keeps an extent of 0 at 1. bounds is reset to the new window, dropping
				// any earlier clip narrowing.
				dc.sourceHeight = nonZero(s.readInt(2));
				dc.sourceWidth = nonZero(s.readInt(2));
				dc.bounds = new PaintStyle(dc.minX, dc.minY, dc.minX + dc.sourceWidth, dc.minY + dc.sourceHeight);
				break;
			case 0x0201: // SetBkColor
				dc.background = readColor(s);
				break;
			case 0x0209: // SetTextColor
				dc.foreground = readColor(s);
				break;
			case 0x0102: // SetBkMode
				// spacing holds the background mode; setBrush tests it for 1 and drawText for 2.
				dc.spacing = s.readInt(2);
				break;
			case 0x012E: // SetTextAlign
				textAlign = s.readInt(2);
				break;
			case 0x001E: // SaveDC
				saved.addElement(dc.clone());
				break;
			case 0x0127: // RestoreDC
				// A negative value counts back from the newest save; a positive one is a 1-based
				// position. With three saves, -1 restores the third and 1 the first. The restored
				// state and every later save leave the stack, and an index out of range is
				// ignored.
				int n = (short)s.readInt(2);
				int index = n < 0 ? saved.size() + n : n - 1;
				if (index >= 0 && index < saved.size())
				{
					state = (ChartState)saved.elementAt(index);
					saved.setSize(index);
				}
				break;
			case 0x0214: // MoveTo
				dc.yOffset = (short)s.readInt(2);
				dc.xOffset = (short)s.readInt(2);
				break;
			case 0x0213: // LineTo
			{
				int y = (short)s.readInt(2), x = (short)s.readInt(2);
				// The current position moves even when there is no pen.
				if (setPen())
					dc.graphics.drawLine(px(dc.xOffset), py(dc.yOffset), px(x), py(y));
				dc.xOffset = x;
				dc.yOffset = y;
				break;
			}
			case 0x0325: // Polyline
				if (setPen())
				{
					// Points are read only when a pen exists; otherwise the seek to the next
					// record skips them.
					Polygon line = readPolygon(s, s.readInt(2));
					((Graphics2D)dc.graphics).drawPolyline(line.xpoints, line.ypoints, line.npoints);
				}
				break;
			case 0x0324: // Polygon
				fillAndDraw(readPolygon(s, s.readInt(2)));
				break;
			case 0x0538: // PolyPolygon
			{
				// All the counts come first, then the points of each polygon in turn; even-odd
				// winding leaves overlapping parts unfilled.
				int[] counts = new int[s.readInt(2)];
				for (int i = 0; i < counts.length; i++)
					counts[i] = s.readInt(2);
				java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath(java.awt.geom.GeneralPath.WIND_EVEN_ODD);
				for (int i = 0; i < counts.length; i++)
					path.append(readPolygon(s, counts[i]), false);
				fillAndDraw(path);
				break;
			}
			case 0x041B: // Rectangle
			case 0x0418: // Ellipse
			case 0x061C: // RoundRect
			{
				int ry = 0, rx = 0;
				if (function == 0x061C)
				{
					// RoundRect puts its corner height and width before the rectangle, and both
					// become pixel extents.
					ry = scaleH(s.readInt(2));
					rx = scaleW(s.readInt(2));
				}
				Rectangle r = readRect(s);
				if (function == 0x0418)
					fillAndDraw(new Ellipse2D.Double(r.x, r.y, r.width, r.height));
				else if (function == 0x061C)
					fillAndDraw(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, rx, ry));
				else
					fillAndDraw(r);
				break;
			}
			case 0x0817: // Arc
			case 0x081A: // Pie
			case 0x0830: // Chord
			{
				// End point first, then start point, then the box; all are mapped to pixels before
				// the angles are taken.
				int ye = py((short)s.readInt(2)), xe = px((short)s.readInt(2));
				int ys = py((short)s.readInt(2)), xs = px((short)s.readInt(2));
				Rectangle r = readRect(s);
				double start = angle(r, xs, ys), extent = angle(r, xe, ye) - start;
				// Arc2D runs counter-clockwise, so a negative extent wraps round: start 90 and end
				// 0 give -90, then 270. Equal points give 0, then 360, a full ellipse.
				if (extent <= 0)
					extent += 360;
				Arc2D arc = new Arc2D.Double(r.x, r.y, r.width, r.height, start, extent,
					function == 0x0817 ? Arc2D.OPEN : function == 0x081A ? Arc2D.PIE : Arc2D.CHORD);
				// Arc is an outline only; Pie and Chord are filled as well.
				if (function == 0x0817)
				{
					if (setPen())
						((Graphics2D)dc.graphics).draw(arc);
				}
				else
					fillAndDraw(arc);
				break;
			}
			case 0x061D: // PatBlt
			{
				// The first four parameter bytes are skipped; the rest give height, width, y and
				// x.
				s.skip(4);
				int h = scaleH((short)s.readInt(2)), w = scaleW((short)s.readInt(2));
				int y = py((short)s.readInt(2)), x = px((short)s.readInt(2));
				// A negative width or height becomes a positive box starting at the smaller edge.
				if (setBrush())
					((Graphics2D)dc.graphics).fill(new Rectangle(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h)));
				break;
			}
			case 0x0521: // TextOut
			{
				int count = s.readInt(2);
				String text = readText(s, count);
				// The text is padded to an even byte count, so an odd count skips one byte before
				// y.
				if ((count & 1) != 0)
					s.skip(1);
				int y = (short)s.readInt(2);
				drawText(text, (short)s.readInt(2), y);
				break;
			}
			case 0x0A32: // ExtTextOut
			{
				int y = (short)s.readInt(2), x = (short)s.readInt(2);
				int count = s.readInt(2);
				// When either bit of the mask 6 is set, an 8-byte rectangle follows and is
				// skipped; anything after the text is left for the seek to the next record.
				if ((s.readInt(2) & 6) != 0)
					s.skip(8);
				drawText(readText(s, count), x, y);
				break;
			}
			case 0x0940: // DibBitBlt
			case 0x0B41: // DibStretchBlt
			case 0x0F43: // StretchDib
			{
				// The record size in words is (end - position + 6) / 2, since six bytes were
				// already read. A record whose size equals its function's high byte plus 3 words
				// carries no bitmap; for 0x0940 that is 12 words.
				boolean bitmap = (end - s.getPosition() + 6) / 2 != (function >> 8) + 3;
				// StretchDib and records without a bitmap skip six bytes, the others four.
				s.skip(function == 0x0F43 || !bitmap ? 6 : 4);
				int sh = 0, sw = 0;
				if (function != 0x0940)
				{
					sh = (short)s.readInt(2);
					sw = (short)s.readInt(2);
				}
				int sy = (short)s.readInt(2), sx = (short)s.readInt(2);
				int h = (short)s.readInt(2), w = (short)s.readInt(2);
				int y = (short)s.readInt(2), x = (short)s.readInt(2);
				// DibBitBlt has no source size, so it copies a block the size of the destination.
				if (function == 0x0940)
				{
					sh = h;
					sw = w;
				}
				if (!bitmap)
				{
					// No bitmap: the brush fills the destination
					if (setBrush())
						((Graphics2D)dc.graphics).fill(box(x, y, x + w, y + h));
					break;
				}
				// The bitmap starts right after the fields just read; if decoding fails, nothing
				// is drawn.
				RasterImage raster = new DibDecoder().decode(s.getBuffer(), s.getPosition());
				if (raster != null)
				{
					Rectangle r = box(x, y, x + w, y + h);
					setClip();
					// The source rectangle from sx, sy of size sw by sh is stretched to the mapped
					// destination.
					dc.graphics.drawImage(toImage(raster), r.x, r.y, r.x + r.width, r.y + r.height,
						sx, sy, sx + sw, sy + sh, null);
				}
				break;
			}
			case 0x0416: // IntersectClipRect
			{
				int bottom = (short)s.readInt(2), right = (short)s.readInt(2);
				int top = (short)s.readInt(2), left = (short)s.readInt(2);
				// The new clip is the overlap with the current one, both in logical units.
				Rectangle r = new Rectangle(left, top, right - left, bottom - top).intersection(dc.bounds.getRect());
				dc.bounds = new PaintStyle(r.x, r.y, r.x + r.width, r.y + r.height);
				break;
			}
			case 0x02FA: // CreatePenIndirect
			{
				// Style, width, two skipped bytes, then the colour.
				int style = s.readInt(2), width = s.readInt(2);
				s.skip(2);
				addObject(new PaintStyle(width, (style & 15) + 1, readColor(s)));
				break;
			}
			case 0x02FC: // CreateBrushIndirect
			{
				int style = s.readInt(2);
				Color color = readColor(s);
				int hatch = s.readInt(2);
				// Style 2 builds a hatch from the hatch index over the background colour, style 1
				// gets no colour, and other styles get a solid colour.
				if (style == 2)
					addObject(new PaintStyle(hatch, color, dc.background, owner));
				else
					addObject(new PaintStyle(style == 1 ? null : color, 2));
				break;
			}
			case 0x01F9: // CreatePatternBrush: takes a slot, drawn as no brush
				// Every create record takes a slot, because later records name objects by slot
				// number and addObject always picks the lowest free one.
				addObject(new PaintStyle((Color)null, 2));
				break;
			case 0x0142: // DibCreatePatternBrush
			{
				// If the bitmap cannot be decoded, an empty brush still takes the slot.
				s.skip(4);
				RasterImage raster = new DibDecoder().decode(s.getBuffer(), s.getPosition());
				addObject(raster != null ? new PaintStyle(toImage(raster)) : new PaintStyle((Color)null, 2));
				break;
			}
			case 0x02FB: // CreateFontIndirect
			{
				int height = (short)s.readInt(2);
				s.skip(2);
				int escapement = (short)s.readInt(2);
				s.skip(2);
				int weight = s.readInt(2);
				int italic = s.readInt(1);
				s.skip(7);
				// The face name is at most 32 bytes, fewer if the record ends first, and stops at
				// the first zero byte.
				byte[] face = new byte[Math.min(32, end - s.getPosition())];
				s.readBytes(face, face.length);
				int len = 0;
				while (len < face.length && face[len] != 0)
					len++;
				// Weight 700 and up is bold. The font is made at size 12, and drawText resizes it
				// from the style's getGap when that is not 0.
				Font font = new Font(new String(face, 0, len, Charset.forName("windows-1252")),
					(weight >= 700 ? Font.BOLD : Font.PLAIN) | (italic != 0 ? Font.ITALIC : Font.PLAIN), 12);
				addObject(new PaintStyle(font, weight >= 700 ? 1 : 0, escapement, Math.abs(height)));
				break;
			}
			case 0x00F7: // CreatePalette
				// Palette and region records only take a slot, so later slot numbers stay in step.
				addObject(new PaintStyle(Color.white, 4));
				break;
			case 0x06FF: // CreateRegion
				addObject(new PaintStyle(Color.white, 6));
				break;
			case 0x012D: // SelectObject
			case 0x0234: // SelectPalette
			{
				int i = s.readInt(2);
				// An index past the table, or a deleted slot, is ignored. Otherwise the object's
				// kind picks the state field: setPen reads axisPen, setBrush reads gridPen and
				// drawText reads font.
				PaintStyle style = i < objects.length ? objects[i] : null;
				if (style != null)
					switch (style.getKind())
					{
						case 1:
							dc.axisPen = style;
							break;
						case 2:
							dc.gridPen = style;
							break;
						case 3:
							dc.font = style;
							break;
						case 4:
							dc.labelPen = style;
							break;
						case 6:
							dc.tickPen = style;
							break;
					}
				break;
			}
			case 0x01F0: // DeleteObject
			{
				int i = s.readInt(2);
				// Freeing the slot lets the next create record reuse that number.
				if (i < objects.length)
					objects[i] = null;
				break;
			}
		}
	}

	private void addObject(PaintStyle style)
	{
		// Lowest free slot first; when every slot is taken, the object is not stored.
		for (int i = 0; i < objects.length; i++)
			if (objects[i] == null)
			{
				objects[i] = style;
				return;
			}
	}

	private int px(int x)
	{
		return state.scaleX((short)x);
	}

	private int py(int y)
	{
		return state.scaleY((short)y);
	}

	private int scaleW(int w)
	{
		// A length maps as the distance between two mapped points, so the window origin cancels
		// out and the sign survives.
		return px(state.minX + w) - px(state.minX);
	}

	private int scaleH(int h)
	{
		return py(state.minY + h) - py(state.minY);
	}

	private static short nonZero(int value)
	{
		// A zero extent becomes 1.
		return (short)(value == 0 ? 1 : value);
	}

	private static Color readColor(ByteStream s)
	{
		int c = s.readInt(4);
		// The low byte is red, then green, then blue; the top byte is not used.
		return new Color(c & 255, (c >> 8) & 255, (c >> 16) & 255);
	}

	private static String readText(ByteStream s, int count)
	{
		byte[] text = new byte[count];
		s.readBytes(text, count);
		// count bytes decoded as windows-1252.
		return new String(text, Charset.forName("windows-1252"));
	}

	private Rectangle box(int x1, int y1, int x2, int y2)
	{
		x1 = px(x1);
		x2 = px(x2);
		y1 = py(y1);
		y2 = py(y2);
		// Both corners are mapped and then ordered, so a flipped axis still gives a positive width
		// and height.
		return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	// Rectangle, Ellipse, RoundRect, Arc, Pie and Chord end with bottom, right, top, left
	private Rectangle readRect(ByteStream s)
	{
		int bottom = (short)s.readInt(2), right = (short)s.readInt(2);
		int top = (short)s.readInt(2);
		// left is read inside the call, after top, because arguments are evaluated left to right.
		return box((short)s.readInt(2), top, right, bottom);
	}

	// The angle of a point seen from the centre of r, in the terms of Arc2D
	private static double angle(Rectangle r, int x, int y)
	{
		// Offsets are divided by the box size to match Arc2D, which measures angles on the box
		// scaled to a square. y is flipped because pixel y grows downward, and max keeps a
		// zero-size box from dividing by 0.
		double dx = (x - r.getCenterX()) / Math.max(r.width, 1);
		double dy = (r.getCenterY() - y) / Math.max(r.height, 1);
		return Math.toDegrees(Math.atan2(dy, dx));
	}

	private Polygon readPolygon(ByteStream s, int count)
	{
		Polygon polygon = new Polygon();
		for (int i = 0; i < count; i++)
		{
			int x = (short)s.readInt(2);
			// x comes before y for each point, and both are mapped to pixels.
			polygon.addPoint(px(x), py((short)s.readInt(2)));
		}
		return polygon;
	}

	private void setClip()
	{
		Rectangle r = state.bounds.getRect();
		// bounds is in logical units, so it is mapped to pixels on each use.
		state.graphics.setClip(box(r.x, r.y, r.x + r.width, r.y + r.height));
	}

	private boolean setPen()
	{
		PaintStyle pen = state.axisPen;
		// No pen, or a pen with line style 6, draws nothing.
		if (pen == null || pen.getLineStyle() == 6)
			return false;
		setClip();
		// Width is at least one pixel, and dash lengths scale with it: with width 2, style 2 gives
		// 12 on and 4 off.
		float width = Math.max(1, scaleW(pen.getLineWidth()));
		float[] dash = null;
		switch (pen.getLineStyle())
		{
			case 2:
				dash = new float[] {width * 6, width * 2};
				break;
			case 3:
				dash = new float[] {width, width * 2};
				break;
			case 4:
				dash = new float[] {width * 6, width * 2, width, width * 2};
				break;
			case 5:
				dash = new float[] {width * 6, width * 2, width, width * 2, width, width * 2};
				break;
		}
		Graphics2D g = (Graphics2D)state.graphics;
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, dash, 0));
		g.setColor(pen.getColor());
		return true;
	}

	private boolean setBrush()
	{
		PaintStyle brush = state.gridPen;
		if (brush == null)
			return false;
		setClip();
		Graphics2D g = (Graphics2D)state.graphics;
		// getImage is told whether the background mode is 1.
		Image image = brush.getImage(state.spacing == 1);
		if (image != null)
		{
			BufferedImage texture = toImage(image);
			if (texture == null)
				return false;
			// Anchoring at 0,0 tiles the pattern from the image's corner.
			g.setPaint(new TexturePaint(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight())));
		}
		else if (brush.getColor() != null)
			g.setColor(brush.getColor());
		else
			return false;
		return true;
	}

	private void fillAndDraw(Shape shape)
	{
		// Fill before outline, so the outline lies on top.
		if (setBrush())
			((Graphics2D)state.graphics).fill(shape);
		if (setPen())
			((Graphics2D)state.graphics).draw(shape);
	}

	private void drawText(String text, int x, int y)
	{
		Graphics2D g = (Graphics2D)state.graphics;
		// A style whose getGap is 0 keeps its font; otherwise that value is mapped to a pixel
		// height of at least 1 and the font is derived at that size.
		if (state.font != null && state.font.getFont() != null)
			g.setFont(state.font.getGap() == 0 ? state.font.getFont() : state.font.getFont().deriveFont((float)Math.max(1, Math.abs(scaleH(state.font.getGap())))));
		FontMetrics metrics = g.getFontMetrics();
		x = px(x);
		y = py(y);
		// With both bits of 6 set, x moves back half the text width; with only bit 2 set, the
		// whole width; otherwise x is the left edge.
		if ((textAlign & 6) == 6)
			x -= metrics.stringWidth(text) / 2;
		else if ((textAlign & 2) != 0)
			x -= metrics.stringWidth(text);
		// With neither bit of 24 set, y is the top and moves down by the ascent; with 8, it is the
		// bottom and moves up by the descent; other values leave y on the baseline.
		if ((textAlign & 24) == 0)
			y += metrics.getAscent();
		else if ((textAlign & 24) == 8)
			y -= metrics.getDescent();
		setClip();
		// Background mode 2 first paints the text box in the background colour.
		if (state.spacing == 2)
		{
			g.setColor(state.background);
			g.fillRect(x, y - metrics.getAscent(), metrics.stringWidth(text), metrics.getHeight());
		}
		g.setColor(state.foreground);
		g.drawString(text, x, y);
	}

	private static BufferedImage toImage(RasterImage raster)
	{
		RasterImage argb = raster.toArgb();
		BufferedImage image = new BufferedImage(argb.width, argb.height, BufferedImage.TYPE_INT_ARGB);
		// Without alpha, the top byte is forced full, so every pixel is opaque.
		for (int i = 0; i < argb.argb.length; i++)
			image.setRGB(i % argb.width, i / argb.width, raster.hasAlpha ? argb.argb[i] : argb.argb[i] | 0xFF000000);
		return image;
	}

	private static BufferedImage toImage(Image image)
	{
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		// Grabs the whole image as default RGB ints; failure or interruption gives null, and
		// setBrush then draws nothing.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try
		{
			if (!grabber.grabPixels())
				return null;
		}
		catch (InterruptedException e)
		{
			return null;
		}
		BufferedImage texture = new BufferedImage(grabber.getWidth(), grabber.getHeight(), BufferedImage.TYPE_INT_ARGB);
		texture.setRGB(0, 0, grabber.getWidth(), grabber.getHeight(), (int[])grabber.getPixels(), 0, grabber.getWidth());
		return texture;
	}
}
