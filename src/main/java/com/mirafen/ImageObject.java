/*
 * Keeps a drawing object's image as raw bytes tagged with a source type and a format code, and
 * turns those bytes into something drawable. applySource is the shared step: it records the three
 * values and, when a plugin exists, feeds it the bytes, a URL or a file name. renderFill creates
 * that plugin lazily from the painter's formatter and draws a crossed placeholder when none
 * results. The setters and readers reach applySource directly or through decodeImage, which builds
 * an AWT image and stores the data again via setImage. writeHeader emits either the raw fields in
 * one record or, under isExcel97, a 24-bit bitmap split across records.
 */
package com.mirafen;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageObject extends BrushPenRecord
{
	/**
	 * Codes used here: 128 raw bytes, 129 a URL, 130 a file name, 133 blip data; getImage,
	 * getImageURL and getImageFileName each answer only for their own code.
	 */
	private short sourceType = 0;
	private short imageFormat = 0;
	private byte[] imageData;
	/**
	 * A null plugin means the placeholder is drawn; applySource nulls it when loading fails or the
	 * source type is not handled.
	 */
	private app.control.PluginControl plugin;

	/**
	 * Not carried over by copy; writeHeader rebuilds it from imageData when it is missing.
	 */
	private Image awtImage;

	private static app.draw.FontStyle defaultFont = new app.draw.FontStyle("Helvetica", 10, false, false);

	public ImageObject(Sheet sheet)
	{
		super(sheet);
	}

	final GRObject duplicate(Sheet sheet, app.model.DateTimeVariant context) throws CellException
	{
		ImageObject copy = new ImageObject(sheet);
		
		copy.copy(this, context);
		
		return copy;
	}

	final void copy(GRObject src, app.model.DateTimeVariant context) throws CellException
	{
		super.copy(src, context);
		
		ImageObject image = (ImageObject) src;
		// The copy shares the source's imageData array rather than cloning it.
		imageData = image.imageData;
		sourceType = image.sourceType;
		imageFormat = image.imageFormat;
		plugin = image.plugin;
	}

	final void renderFill(GridPainter painter,ObjectView view, int width, int height, app.draw.Rect clipRect)
	{
		super.renderFill(painter, view, width, height, clipRect);
		
		// Only format 3 with a handled source type gets a plugin; because a failed load nulls it
		// again, every later render retries the creation.
		if((plugin == null) && (imageData != null) && (imageFormat == 3) && ((sourceType == 128) || (sourceType == 129) || (sourceType == 130) || (sourceType == 133)))
		{
			plugin = painter.getFormatter().newBrush();
			
			applySource(imageFormat, sourceType, imageData);
		}
		
		if(plugin == null)
		{	
			// Placeholder box with both diagonals
			painter.canvas.setLineColor(4);
			painter.canvas.setFillColor(5);
			painter.canvas.drawRectAll(0, 0, width, height);
			painter.canvas.drawLine(0, 0, width, height);
			painter.canvas.drawLine(0, height, width, 0);
			
			// For a URL or file name source, the stored text is laid out inside the placeholder
			// box.
			if(((sourceType == 129) || (sourceType == 130)) && (imageData != null))
			{
				painter.canvas.setFont(defaultFont);
				painter.canvas.layoutTextArea(new app.model.TextBuffer(new String(imageData)), new app.draw.Box(0, 0, width, height), 34);
			}
		}
		else 
		{
			// The plugin image is scaled to the full width and height given.
			painter.canvas.drawImage(plugin, 0, 0, width, height, view.component);
		}
	}

	public final byte[] getImage()
	{
		if((imageData != null) && (sourceType == 128))
		{
			return (imageData);
		}
		return (null);
	}
	public final String getImageFileName()
	{
		if((imageData != null) && (sourceType == 130))
		{
			return (new String(imageData));
		}
		return (null);
	}

	public final String getImageURL()
	{
		if((imageData != null) && (sourceType == 129))
		{
			return (new String(imageData));
		}
		return (null);
	}

	public final short getType()
	{
		return (8);
	}

	private final boolean alwaysTrue()
	{
		return (true);
	}
	/**
	 * Stores the image source and hands the data to the plugin when one is
	 * present for format 3; otherwise the plugin is dropped, except for
	 * format 1 with source type 9, which is turned into an AWT image.
	 * 
	 * @param tFormat		The format of the image data
	 * @param tSourceType	The type of source the data describes
	 * @param data			The image bytes, or the encoded file name or URL
	 */
	private void applySource(short tFormat, short tSourceType, byte[] data)
	{
		imageFormat = tFormat;
		sourceType = tSourceType;
		imageData = data;
		
		if((plugin != null) && (tFormat == 3) && (imageData != null))
		{
			switch(tSourceType)
			{
			case 128:
			case 9  :
				plugin.setData(data);
				break;
			case 129:
				if(!plugin.loadURL(new String(data)))
				{
					plugin = null;
				}
				break;
			case 130:
				if(!plugin.loadFile(new String(data)))
				{
					plugin = null;
				}
				break;
			case 133:
				plugin.appendData(data);
				break;
			default:
				plugin = null;
				break;
			}
		}
		else if((tFormat == 1) && (tSourceType == 9))
		{
			// The nested setImage call re-enters applySource with format 3 and type 128, so those
			// values replace format 1 and type 9.
			awtImage = Toolkit.getDefaultToolkit().createImage(data);
			setImage(data);
		}
		else
		{
			plugin = null;
		}
	}
	/**
	 * Sets the image from a byte array of image data.
	 * 
	 * @param data		Byte array of image data
	 */
	public final void setImage(byte[] data)
	{
		acquireLock();
		
		try
		{
			// The bytes are stored as type 128 first, so the DIB check and any decode work on the
			// new data.
			applySource((short) 3, (short) 128, data);
			// BMP data is decoded here, as for a file, since the Toolkit can't read it.
			if(image.png.ImageDecoder.sniff(data, 0) == image.png.ImageDecoder.DIB)
			{
				// decodeImage passes PNG-encoded bytes back to setImage, so the converted image
				// replaces the DIB.
				decodeImage();
			}
			update();
		}
		finally
		{
			releaseLock();
		}
	}
	/**
	 * Loads the image data from the given file.
	 * 
	 * @param		fileName - specifies what file to load from
	 */
	public final void setImageFileName(String fileName)
	{
		acquireLock();
		
		try		
		{
			// The file's bytes replace imageData, and decodeImage then stores them through
			// setImage as type 128, so the file name itself is not kept. A missing or unreadable
			// file is ignored with no update, though imageData may already hold a new buffer.
			FileInputStream aFile = new FileInputStream(fileName);

			try
			{
				imageData = new byte[aFile.available()];
				aFile.read(imageData);
			}
			finally
			{
				aFile.close();
			}
			decodeImage();
			update();
		}
		catch(FileNotFoundException oFileNotFoundEx)
		{
		}
		catch(IOException oIOEx)
		{
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the URL the image is taken from.
	 * 
	 * @param URL		This is the URL of a location from where to read
	 * 					the image.
	 */
	public final void setImageURL(String URL)
	{
		acquireLock();
		
		try
		{
			// The URL is stored as its default-charset bytes, and an existing plugin then tries to
			// load it.
			applySource((short) 3, (short) 129, URL.getBytes());
			update();
		}
		finally
		{
			releaseLock();
		}
	}

	final void readData(BiffSheetReader oBiffReader) throws IOException
	{

		if(this.isVts(oBiffReader))
		{
			// In the isVts layout the record holds the source type, the format, a length and the
			// bytes, which go straight to applySource.
			sourceType = oBiffReader.readShort();
			imageFormat = oBiffReader.readShort();

			int length = oBiffReader.readInt();
			
			imageData = readImageBytes(oBiffReader, length);

			applySource(imageFormat, sourceType, imageData);
		}

		if(isExcel97(oBiffReader))
		{
			// read sets type 133 when the image came from a blip; in that case the record's own
			// fields are left unread.
			if(sourceType == 133)
			{ 
				return;
			}
			sourceType = oBiffReader.readShort();
			imageFormat = oBiffReader.readShort();
			int length = oBiffReader.readInt();
			imageData = readImageBytes(oBiffReader, length);
			decodeImage();
		}


	}

	private static byte[] readImageBytes(BiffSheetReader oBiffReader, int length) throws IOException
	{
		// A negative length is rejected before any buffer is made, and length 0 yields an empty
		// array. Example: 20000 bytes arrive as 8192, 8192 and 3616.
		if(length < 0)
		{
			throw new IOException("Invalid image data length: " + length);
		}
		// Read in pieces so that the buffer only grows as data actually arrives
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream(Math.min(length, 65536));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while(remaining > 0)
		{
			int count = Math.min(remaining, chunk.length);
			oBiffReader.readBytes(chunk, count);
			aBytes.write(chunk, 0, count);
			remaining -= count;
		}
		return (aBytes.toByteArray());
	}

	private final void decodeImage()
	{
		{
			// Detect the type of image from the data itself
			image.png.ImageDecoder decoder = image.png.ImageDecoder.select(image.png.ImageDecoder.sniff(imageData, 0));

			Toolkit oToolkit = Toolkit.getDefaultToolkit();
			
			// With a decoder, the raster becomes an AWT image and the data is replaced by its PNG
			// form; if decode returns null, nothing changes. Without a decoder, the Toolkit reads
			// the bytes and they are stored unchanged. Both store paths end as type 128, format 3.
			if(decoder != null)
			{
				image.png.RasterImage image = decoder.decode(imageData, 0);


				if(oToolkit != null && image != null)
				{
					awtImage = oToolkit.createImage(new image.png.RasterImageSource(image));
					// Store the decoded image re-encoded
					setImage(encodePng(awtImage));
				}
			}
			else
			{
				awtImage = oToolkit.createImage(imageData);
				setImage(imageData);
			}
		}
	}

	protected final int read(BiffSheetReader oBiffReader) throws IOException
	{
		// Returns 0 after an isExcel97 object, -1 for blip type 2 or for a layout neither check
		// accepts, and the superclass result for isVts.
		if(isExcel97(oBiffReader))
		{
			super.read(oBiffReader);
			
			if(oBiffReader.inObjectRecord)
			{
				MsofbtBSE pBSE = oBiffReader.getBlip();
				
				if(pBSE != null)
				{
					if(pBSE.m_nBlipTypeWin32 == 2)
					{
						return (-1);
					}
					else if(pBSE.m_nBlipTypeWin32 == 3)
					{
						// Blip type 3 data is kept as type 133 and shown through an AWT image
						// built from a stream source.
						ByteArrayInputStream aByteStream = new ByteArrayInputStream(pBSE.m_data);
						image.png.StreamImageSource oSource = new image.png.StreamImageSource(aByteStream);
						Toolkit oToolkit = Toolkit.getDefaultToolkit();
						awtImage = oToolkit.createImage(oSource);
						imageFormat = 3;
						sourceType = 133;
						applySource((short) 3, (short) 133, pBSE.m_data);
					}
					else
					{
						// Other blip types go through decodeImage, which stores them as type 128.
						imageData = pBSE.m_data;
						decodeImage();
					}
				}
			}
			
			return (0);
		}

		if(this.isVts(oBiffReader))
		{
			return (super.read(oBiffReader));
		}
		
		return (-1);
	}

	protected final boolean writeHeader(DataWriter oWriter) throws IOException
	{
		
		byte[] dib = null;

		if(isExcel97(oWriter))
		{
			// An image set from bytes or copied from another object has its data but no AWT image yet.
			if((awtImage == null) && (imageData != null))
			{
				awtImage = Toolkit.getDefaultToolkit().createImage(imageData);
			}
			// toDib returns null for an image with zero width or height, and the header write then
			// reports false.
			dib = toDib(awtImage);
			
			if(!super.writeHeader(oWriter) || (dib == null))
			{
				return (false);
			}
			writeImageRecords(oWriter, dib);

			return (true);
		}
		
		// The isVts layout carries only format 3 data, or no data at all.
		if	(
			!isVts(oWriter) 
			|| ((imageData != null) && (imageFormat != 3))
			)
		{
			return (false);
		}
		
		if (super.writeHeader(oWriter) == false)
		{
			return (false);
		}
		oWriter.flushRecord();
		
		// This record holds the source type, the format and the raw
		// image data preceded by its length.
		oWriter.writeHeader((short)127);
		oWriter.writeShort(sourceType);
		oWriter.writeShort(imageFormat);
		if (imageData == null)
		{
			// no data: the length is written as zero
			oWriter.writeInt(0);
		}
		else
		{
			oWriter.writeInt(imageData.length);
			oWriter.writeBytes(imageData);
		}

		return (true);
	}

	/**
	 * Writes a fixed block into the current record: short 9, padding, the autoSize flag and the
	 * signature. It then writes record 127 with 9, 1 and the DIB length, followed by the DIB in
	 * 2068-byte pieces, each piece after the first opening a record 60. Example: 5000 bytes go out
	 * as 2068, 2068 and 864.
	 */
	private void writeImageRecords(DataWriter d_, byte[] dib) throws IOException
	{
	
		try
		{
			writeShort(d_,(short)9);
			writePadding(d_,8); 			// 8 zero bytes
			writeShort(d_,(short)(autoSize ? 1 : 0));
			writePadding(d_,4);			// 4 zero bytes
			writeSignature(d_);
			writePadding(d_,4);			// 4 zero bytes
		}
		catch(Exception ex)
		{
			// A failure in the fixed block is only printed, and the DIB records are still written.
			ex.printStackTrace();
		}
		//----------------------------------------------------
		// Now write Dib Data
		//----------------------------------------------------
		d_.flushRecord();
		d_.writeHeader((short)127);
		d_.writeShort((short)9);
		d_.writeShort((short)1);
		d_.writeInt(dib.length);

		int chunkSize = 2068;
		int numBytesWritten = 0;

		do
		{
			if(numBytesWritten != 0)
			{
				d_.flushRecord();
				d_.writeHeader((short)60);
			}
			byte[] aBytesToWrite = null;
			int numBytesToWrite = Math.min(chunkSize, dib.length - numBytesWritten);
			aBytesToWrite = new byte[numBytesToWrite];
			System.arraycopy(dib,numBytesWritten,aBytesToWrite,0,numBytesToWrite);
			d_.writeBytes(aBytesToWrite);

			// Advancing by the full chunk size even after a short last piece is what ends the
			// loop.
			numBytesWritten += chunkSize;

		}
		while(numBytesWritten < dib.length);
	}

	/**
	 * An IOException from the writer is swallowed, so the bytes produced so far are returned,
	 * possibly none.
	 */
	private byte[] encodePng(Image image)
	{

		app.png.PngWriter encoder = null;
		ByteArrayOutputStream  aByteArray = new ByteArrayOutputStream();

		encoder = new app.png.PngWriter(image, false);

		try
		{
			encoder.write(aByteArray);
		}
		catch (IOException oIOEx)
		{
		}
		
		return (aByteArray.toByteArray());
	}

	/**
	 * Builds a bottom-up 24-bit bitmap: a 12-byte header with width, height, one plane and 24 bits
	 * per pixel, then the rows from last to first. Each pixel is written as blue, green and red
	 * with alpha dropped, and each row is padded to a multiple of 4 bytes.
	 */
	private byte[] toDib(Image image)
	{
		byte[]  data = null;

		// Retrieve the size of the image
		PixelConsumer consumer = new PixelConsumer(image);
		consumer.produce();

		if(consumer.width == 0 || consumer.height == 0)
		{
			return (null);
		}
			
		int width = consumer.width;
		int height = consumer.height;
		int pad = 0;
		// Example: width 5 gives 15 bytes per row and pad 1, so a 16-byte stride; height 2 then
		// needs 32 bytes.
		if ((width * 3) % 4 == 0)
		{
			pad = 0;
		}
		else
		{
			pad = 4 - (((width * 3)) % 4);
		}
		data = new byte[((width * 3) + pad) * height];
		for(int i = 0; i < data.length; i++)
		{
			data[i] = 0;
		}

		int[] pixels = new int[width * height];
		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
	
		try 
		{
			// If the grab is interrupted, pixels not yet delivered keep their zero fill.
			pg.grabPixels();
		} 
		catch ( InterruptedException e ) 
		{
		}

		ByteArrayOutputStream bos = null;
		int index = -1;
		for (int row = height - 1; row >= 0; row--)
		{
			for (int col = 0; col < width; col++)
			{
				int pixNumber = row * width + col;
				int p = pixels[pixNumber];
				index++;
				data[index] = (byte)(p & 255);
				index++;
				data[index] = (byte)((p >> 8) & 255);
				index++;
				data[index] = (byte)((p >> 16) & 255);
	
			}
			// Skips the zero pad bytes so the next row starts on its 4-byte boundary.
			index = index + pad;
		}
		bos = new ByteArrayOutputStream();
		CountingDataOutputStream dos = new CountingDataOutputStream(bos);
		byte[] imageData = new byte[0];
		try
		{
			dos.writeInt(12); // header size
			dos.writeShort(width);
			dos.writeShort(height);
			dos.writeShort(1); // number of planes
			dos.writeShort(24); 
			dos.write(data);

			imageData = bos.toByteArray();
			dos.close();
			bos.close();
		}
		catch (IOException oIOException)
		{
			oIOException.printStackTrace();
		}
		
		return (imageData);
	}

	/**
	 * Low byte first, so 9 becomes 09 00.
	 */
	private void writeShort(DataWriter d_,short i) throws IOException
	{
		d_.scratch8[0] = (byte)i;
		d_.scratch8[1] = (byte)(i >> 8);
		writeBytes(d_,d_.scratch8,0,2);
	}
	
	/**
	 * Zeroes the eight scratch bytes, then writes them in runs of at most eight: 12 gives 8 then
	 * 4, and exactly 8 gives one run.
	 */
	private void writePadding(DataWriter d_, int numPadBytes) throws IOException
	{
		byte[] bytes = d_.scratch8;
	
		int i = 8;
		while (i-- > 0)
		{
			bytes[i] = 0;
		}
		
		for (; numPadBytes > 8 ; numPadBytes -= 8)
		{
			writeBytes(d_,d_.scratch8, 0, 8);
		}
		
		if (numPadBytes > 0)
		{
			writeBytes(d_,d_.scratch8, 0, numPadBytes);
		}
	}

	/**
	 * d_.buffer needs room for count bytes past readPos; otherwise arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	private void writeBytes(DataWriter d_,byte[] ab, int index, int count) throws IOException
	{
		int bytesWritten = 0;
		int bytesToWriteInBlock = count - bytesWritten;
		// Copies straight into the writer's buffer at readPos and advances readPos by count.
		System.arraycopy(ab, index, d_.buffer, d_.readPos, bytesToWriteInBlock);
		index += bytesToWriteInBlock;
		d_.readPos += bytesToWriteInBlock;
		bytesWritten += bytesToWriteInBlock;
			
		// Write out a continuation tag
		while (bytesWritten < count)
		{
			d_.flushRecord();
			d_.writeHeader((short)60);
			
			bytesToWriteInBlock = count - bytesWritten;
			System.arraycopy(ab, index, d_.buffer, d_.readPos, bytesToWriteInBlock);
			index += bytesToWriteInBlock;
			d_.readPos += bytesToWriteInBlock;
			bytesWritten += bytesToWriteInBlock;
		}
	}

	private void writeSignature(DataWriter d_) throws IOException
	{
		// Writes the fixed name through writeUnicodeHeader, followed by a zero int and a zero
		// byte.
		d_.writeUnicodeHeader("shili");
		d_.writeInt(0);	
	
		d_.writeByte((byte)0);
	}

	
}
