package app.control;

/**
 * A Value control shows a numeric value of type int.
 */
public interface ValueControl extends Widget {

/**
 * Returns the current value of the control.
 */
public int getValue();


/**
 * Initializes the values of the control.
 * @param from The minimum value.
 * @param to The maximum value.
 * @param current The current value.
 * @param final_ The final value.
 */
public void setValues(int from, int to, int current, int final_);

} // interface ValueControl
