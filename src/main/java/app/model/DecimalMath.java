package app.model;

/**
 * Powers of ten for decimal digit work.
 */
public final class DecimalMath
{
	public static final double powerOfTen(int n)
	{
		return Math.pow(10.0D, n);
	}

	/**
	 * value times ten to n; a negative n divides, which keeps exact decimals exact.
	 */
	public static final double scaleByPowerOfTen(double value, int n)
	{
		return n >= 0 ? value * powerOfTen(n) : value / powerOfTen(-n);
	}

	/**
	 * The count of digits before the point of a positive value: 1 for 1..9.99, 0 for 0.1..0.99,
	 * -1 for 0.01..0.099.
	 */
	public static final int decimalExponent(double value)
	{
		return (int) Math.floor(Math.log10(value)) + 1;
	}
}
