package image.png;

/**
 * Base of the picture decoders. sniff tells the kind of picture from its first bytes, select
 * gives the decoder for that kind.
 */
public abstract class ImageDecoder
{
	public static final int UNKNOWN = 0;
	public static final int PNG = 1;
	public static final int DIB = 2;

	public abstract RasterImage decode(byte[] data, int offset);

	public static int sniff(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 8)
			return UNKNOWN;
		boolean png = true;
		for (int i = 0; i < PngDecoder.PNG_SIGNATURE.length; i++)
			if (data[offset + i] != PngDecoder.PNG_SIGNATURE[i])
				png = false;
		if (png)
			return PNG;
		if (data[offset] == 'B' && data[offset + 1] == 'M')
			return DIB;
		ByteStream stream = new ByteStream(data, 0);
		stream.seek(offset);
		int header = stream.readInt(4);
		if (header == 40 || header == 12)
			return DIB;
		return UNKNOWN;
	}

	public static ImageDecoder select(int kind)
	{
		switch (kind)
		{
			case PNG:
				return new PngDecoder();
			case DIB:
				return new DibDecoder();
			default:
				return null;
		}
	}
}
