package app.control;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Generic interface for all GUI control types.
 */
public interface Widget {

/**
 * Disposes this control.
 */
public void destroy();


/**
 * Returns the coordinates of the control.
 */
public Rectangle getBounds();


/**
 * Returns the preferred size of the component.
 */
public Dimension getPreferredSize();


/**
 * Returns whether this widget can be focused.
 */
public boolean isFocusable();


/**
 * Returns whether the control is showing.
 */
public boolean isShowing();


/**
 * Requests grabbing of the keyboard focus.
 */
public void requestFocus();


/**
 * Sets the position of the control.
 * @param x, y Top left coordinates of the control.
 * @param w, h Width and height of the control.
 */
public void setBounds(int x, int y, int w, int h);


/**
 * Sets the position of the control together with the sizes of the parent
 * and of a cell.
 * @param x, y Top left coordinates of the control.
 * @param w, h Width and height of the control.
 * @param parentWidth, parentHeight Width and height of the parent.
 * @param cellWidth, cellHeight Width and height of a cell.
 */
public void setBoundsWithClip(int x, int y, int w, int h,
                              int parentWidth, int parentHeight,
                              int cellWidth, int cellHeight);

/**
 * Shows or hides the Widget.
 */
public void setVisible(boolean visible);

} // interface Widget
