package app.model;

/**
 * Doubles to and from eight little-endian bytes, and the hit test of a point against a line.
 */
public final class DoubleCodec
{
	public static final void encode(double value, byte[] data, int offset)
	{
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++)
		{
			data[offset + i] = (byte) (bits >>> (i * 8));
		}
	}

	public static final double decode(byte[] data, int offset)
	{
		long bits = 0;
		for (int i = 7; i >= 0; i--)
		{
			bits = (bits << 8) | (data[offset + i] & 0xFF);
		}
		return Double.longBitsToDouble(bits);
	}

	/**
	 * True when (x, y) lies within tolerance of the segment from (x1, y1) to (x2, y2).
	 */
	public static final boolean isOnLine(int x1, int y1, int x2, int y2, int x, int y, int tolerance)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lengthSquared = dx * dx + dy * dy;
		double t = lengthSquared == 0.0D ? 0.0D : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
		t = Math.max(0.0D, Math.min(1.0D, t));
		double ex = x1 + t * dx - x;
		double ey = y1 + t * dy - y;
		return ex * ex + ey * ey <= (double) tolerance * tolerance;
	}
}
