package app.colorchooser;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument
    extends PlainDocument {

  private RangeTextField validator;
  private final RangeTextField field;

  NumericDocument(RangeTextField field, RangeTextField validator) {
    this.field = field;
    this.validator = validator;
  }

  public final void insertString(int offset, String chars, AttributeSet p2) throws BadLocationException {
    for (int i = 0; i < chars.length(); i++) { // eliminate all illegal chars
      char ch = chars.charAt(i);
      if ( (ch >= 'a' && ch <= 'z')
          || (ch >= 'A' && ch <= 'Z')
          || (validator.isIntegral() && ch == '.')) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }

    String before = getText(0, getLength()); // current field value
    String after = new StringBuffer().append(before.substring(0, offset)).append(chars).append(before.substring(offset)).toString(); // after mod

    try { // determine whether new # is valid
      double val = 0; // value when text is empty
      if (after.length() > 0) { // can't create a number from nothing

        val = validator.isIntegral()
            ? Integer.valueOf(after).doubleValue()
            : Double.valueOf(after).doubleValue();

        if (val > validator.getMaximum())
          return; // reject chars if > maximum

        if (val < 0) {
          if (validator.getMinimum() >= 0)
            return; // non-negative minimum -- no '-' sign
          if (val < validator.getMinimum())
            return; // can't type < minimum
        }
      }
      // send super() enough chars to write out 'after'
      super.insertString(offset, chars, p2);

      // notify listeners we got a new # for them on the way out the door
      validator.onRangeChanged(val);

    } catch (Exception e) {
      if (validator.isIntegral()) { // eliminate all invalid int chars
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      if (after.trim().equalsIgnoreCase(".")) {
        super.insertString(offset, chars, p2);
        validator.onRangeChanged(0);
        return;
      }
      Toolkit.getDefaultToolkit().beep();
      return;
    }
  }
}
