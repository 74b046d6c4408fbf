package app.control;

/**
 * A text field shows and allows the user to type in or correct text.
 */
public interface TextControl extends Widget {

/**
 * Returns the character at the specified position.
 */
public char charAt2(int pos);


/**
 * Returns the position of the end of the currently selected text.
 */
public int getSelectionEnd();


/**
 * The same as getSelectionEnd, only that this method returns the position of
 * the beginning of the current selection.
 */
public int getSelectionStart();


/**
 * Returns a string with all the characters of the text.
 */
public String getText();


/**
 * Appends the specified string to the end of the text that the widget
 * displays.
 */
public void appendText(String s);


/**
 * Selects the part between the specified marks in the text.
 */
public void select(int mark1, int mark2);


/**
 * Sets the current caret position.
 */
public void setCaretPosition(int mark);


/**
 * Replaces the whole text of the edit field with the specified text.
 */
public void setText2(String s);


/**
 * Sets whether the field accepts input (read/write mode) or not (read-only
 * mode).
 */
public void setEditingAllowed(boolean state);


/**
 * Returns whether the field accepts input.
 */
public boolean isEditingAllowed();

} // interface TextControl
