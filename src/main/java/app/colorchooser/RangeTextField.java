/*
 * A right-aligned text field holding a numeric range, whose width in columns comes from the
 * printed length of its bounds and whose document is a NumericDocument built around this field;
 * subclasses override onRangeChanged to act on new values.
 */
package app.colorchooser;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class RangeTextField
  extends JTextField {
  double minimum;

  double maximum;

  boolean integral;

  public RangeTextField() {
    // The int bounds are widened to double and, being non-integral, print as "-2.147483648E9" (14
    // chars), so computeColumns caps the width at 9.
    this(false, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  public RangeTextField(boolean integral, double minimum, double maximum) {
    super();
    // Placeholders: setIntegral computes columns from these infinite bounds first, then setRange
    // replaces them and recomputes.
    this.minimum = Double.NEGATIVE_INFINITY;
    this.maximum = Double.POSITIVE_INFINITY;
    this.integral = false;
    this.setHorizontalAlignment(JTextField.RIGHT);
    setIntegral(integral);
    setRange(minimum, maximum);
    this.setHorizontalAlignment(JTextField.RIGHT);
  }

  public void onRangeChanged(double newValue) {
    // Does nothing here; subclasses may react to the new value.
  }

  protected final Document createDefaultModel() {
    return new NumericDocument(this, this);
  }

  public final double getMaximum() {
    return maximum;
  }

  public final double getMinimum() {
    return minimum;
  }

  private final int computeColumns() {
    String bottom;
    String top;
    if (integral) {
      int bottomInt = (int) minimum;
      int topInt = (int) maximum;
      bottom = String.valueOf(bottomInt);
      top = String.valueOf(topInt);
    } else {
      bottom = String.valueOf(minimum);
      top = String.valueOf(maximum);
    }
    // Integral 0..255 gives "0" and "255", so 3 columns; non-integral gives "0.0" and "255.0", so
    // 5.
    int max = Math.max(bottom.length(), top.length());
    if (max > 9) {
      return (9);
    } else {
      return (max);
    }
  }

  public final boolean isIntegral() {
    return integral;
  }

  public final void setIntegral(boolean integral) {
    this.integral = integral;
    this.setColumns(computeColumns());
  }

  public final void setRange(double minimum, double maximum) {
    this.minimum = minimum;
    this.maximum = maximum;
    this.setColumns(computeColumns());
  }
}
