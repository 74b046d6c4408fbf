/*
 * Turns a double into decimal digits and into a fraction approximation. computeDigits splits a
 * value into sign, integer digits, fraction digits and exponent, choosing plain or scientific
 * form, and writeTo renders that state as text; format runs both with up to 15 significant digits.
 * approximateFraction separately fills integerPart, numerator and denominator. All results live in
 * fields, so each call overwrites the previous one.
 */
package app.model;

public class NumberFormatter implements ContextAware
{
  TextBuffer integerDigits = new TextBuffer();
  TextBuffer fractionDigits = new TextBuffer();
  TextBuffer exponentDigits = new TextBuffer();
  boolean negative;
  int exponent;
  boolean exponentNegative;
  double integerPart;
  double numerator;
  double denominator;

  public final void writeTo(TextBuffer out, int locale)
  {
    // Empty integer digits print as 0, and the decimal separator is '.' when the low byte of
    // locale is zero, otherwise FormatDefaults' separator.
    if (negative)
    {
      out.append('-');
    }
    if (integerDigits.length == 0)
    {
      out.append('0');
    }
    else
    {
      out.append(integerDigits);
    }
    if (fractionDigits.length != 0)
    {
      out.append(((locale & 0xFF) == 0) ? '.' : sheet.format.FormatDefaults.getInstance().decimalSeparator);

      out.append(fractionDigits);
    }
    if (exponentDigits.length != 0)
    {
      out.append('E');
      out.append(exponentNegative ? '-' : '+');
      // A one-digit exponent is padded, so exponent 5 prints as E+05.
      if (exponentDigits.length == 1)
      {
        out.append('0');
      }
      out.append(exponentDigits);
    }
  }

  public final void format(double value, TextBuffer out, int locError)
  {
    // Up to 15 significant digits, plain form while the value fits a length of 20, trailing
    // fraction zeros removed.
    computeDigits(value, 15, 20, true, 0);

    writeTo(out, locError);
  }

  public final void computeDigits(double value, int maxDigits, int maxLen, boolean trimFraction, int abs)
  {
    // maxDigits is capped at 15.
    if (maxDigits > 15)
    {
      maxDigits = 15;
    }
    exponent = 0;
    exponentNegative = false;

    integerDigits.reset();
    fractionDigits.reset();
    exponentDigits.reset();

    // a negative length asks for fixed-point digits with maxDigits decimals
    boolean fixedPoint = maxLen < 0;

    negative = value < 0.0D;
    if (negative)
    {
      value = -value;
    }
    // Zero skips digit generation and later prints as 0 without a minus sign.
    if (!(value <= 0.0D))
    {
      // Infinity is clamped to Double.MAX_VALUE and prints as the largest finite double.
      if (value >= Double.POSITIVE_INFINITY)
      {
        value = Double.MAX_VALUE;
      }
      double d;
      scaling:
      {
        if (fixedPoint)
        {
          d = app.model.DecimalMath.scaleByPowerOfTen(value, maxDigits);
          // Fixed point holds while the scaled value stays below 1e15; larger values fall back to
          // 15 significant digits.
          if (d < 1.0E15D)
          {
            this.exponent = (-maxDigits);
            break scaling;
          }
          maxDigits = 15;
        }
        int i = maxDigits - app.model.DecimalMath.decimalExponent(value);
        this.exponent -= i;
        // The single scaling step is capped at 308, with any excess applied to value beforehand.
        if (i > 308)
        {
          value = app.model.DecimalMath.scaleByPowerOfTen(value, i - 308);
          i = 308;
        }
        d = app.model.DecimalMath.scaleByPowerOfTen(value, i);
      }
      // Rounds half up to a whole number and appends its digits.
      this.integerDigits.append((long)(d + 0.5D));
    }
    switch (this.integerDigits.length)
    {
      case 0:
        this.negative = false;
        if (!fixedPoint)
        {
          this.integerDigits.append('0');
        }
        break;
      case 1:
        // In fixed point a lone 0 is emptied so only the fraction digits remain, and a value that
        // rounds to zero loses its minus sign.
        if ((fixedPoint) && (this.integerDigits.chars[0] == '0'))
        {
          this.integerDigits.length = 0;

          this.negative = false;
        }
        break;
    }
    boolean useExponent = maxLen == 0;

    int m;
    if ((!useExponent) && (maxLen > 0))
    {
      m = this.integerDigits.length + this.exponent;
      // m counts digits before the point; with maxLen 20, 22 or more such digits, or 19 or more
      // zeros after the point, switch to exponent form.
      if ((m > maxLen + 1) || (m <= -(maxLen - 1))) {
        useExponent = true;
      }
    }
    if (!useExponent)
    {
      if (this.exponent > 0)
      {
        this.integerDigits.appendRepeated('0', this.exponent);
      }
      else if (this.exponent < 0)
      {
        // Moves the last -exponent digits into the fraction, padding it with leading zeros when
        // there are fewer digits: digit 5 with exponent -3 gives fraction 005.
        m = -this.exponent;
        int k = m;
        if (k > this.integerDigits.length) {
          k = this.integerDigits.length;
        }
        this.fractionDigits.cut(this.integerDigits, this.integerDigits.length - k, 0, k);
        if (k < m)
        {
          this.fractionDigits.insertRepeated('0', 0, m - k);
        }
      }
      this.exponent = 0;
    }
    else
    {
      // Trailing zeros move into the exponent: digits 1200 with exponent 0 become 12 with exponent
      // 2.
      while ((this.integerDigits.length > 1) && (this.integerDigits.chars[(this.integerDigits.length - 1)] == '0'))
      {
        this.integerDigits.length -= 1;
        this.exponent += 1;
      }
      if (abs < 1) {
        abs = 1;
      }
      // abs, raised to at least 1, is how many digits stay before the point: 12 with exponent 2
      // and abs 1 becomes 1.2 with exponent 3.
      if (this.integerDigits.length > abs)
      {
        this.exponent += this.integerDigits.length - abs;
        this.fractionDigits.cut(this.integerDigits, abs, 0, this.integerDigits.length - abs);
      }
      this.exponentNegative = (this.exponent < 0);
      if (this.exponentNegative) {
        this.exponent = -this.exponent;
      }
      this.exponentDigits.append(this.exponent);
      // The fraction is truncated, not rounded, to maxDigits.
      if (this.fractionDigits.length > maxDigits) {
        this.fractionDigits.length = maxDigits;
      }
    }
    if (trimFraction) {
      while ((this.fractionDigits.length > 0) && (this.fractionDigits.chars[(this.fractionDigits.length - 1)] == '0')) {
        this.fractionDigits.length -= 1;
      }
    }
  }

  // Picks the denominator that best approximates the fractional part,
  // unless a fixed denominator is given.
  final void approximateFraction(double value, int separateWhole, int precision, int fixedDenominator)
  {
    // Offset is 1 / (2 * (maxDenominator - 1)), so values just below the next whole number round
    // up to it: with maxDenominator 8, 2.95 plus about 0.071 floors to 3 and the fraction becomes
    // 0.
    int j = fixedDenominator != 0 ? 1 : 0;

    this.integerPart = 0.0D;
    this.denominator = (j != 0 ? fixedDenominator : 1.0D);
    this.negative = (value < 0.0D);
    if (this.negative) {
      value = -value;
    }
    double maxDenominator = j != 0 ? this.denominator : app.model.DecimalMath.powerOfTen(precision);
    double offset = (1.0D - (maxDenominator - 2.0D) / (maxDenominator - 1.0D)) / 2.0D;
    double whole = Math.floor(value + offset);
    // value is below whole only when the offset rounded it up; value then becomes that whole
    // number.
    if (value < whole) {
      value = whole;
    }
    double fraction = value - whole;
    // A nonzero separateWhole moves the whole part into integerPart, leaving only the fraction for
    // the numerator.
    if (separateWhole != 0)
    {
      value = fraction;

      this.integerPart = whole;
    }
    if (j != 0)
    {
      this.numerator = Math.floor(value * this.denominator + 0.5D);
    }
    else
    {
      if (fraction != 0.0D)
      {
        double bestError = Double.MAX_VALUE;
        // The search starts just below 1 / fraction and keeps only strictly smaller errors:
        // fraction 0.5 tries 1, error 0.5, then 2, error 0, and stops.
        double start = Math.floor(1.0D / fraction) - 1.0D;
        if (start < 1.0D) {
          start = 1.0D;
        }
        for (double candidate = start; candidate < maxDenominator; candidate += 1.0D)
        {
          double error = Math.abs(Math.floor(fraction * candidate + 0.5D) / candidate - fraction);
          if (!(error >= bestError))
          {
            this.denominator = candidate;

            bestError = error;
            if (error < 1.0E-14D) {
              break;
            }
          }
        }
      }
      this.numerator = Math.floor(value * this.denominator + 0.5D);
    }
    // A zero numerator is normalised to 0 over 1.
    if (this.numerator == 0.0D) {
      this.denominator = 1.0D;
    }
  }
}
