package app.control;

/**
 * A Button control can react on a click on it.
 */
public interface ButtonControl extends Widget {
      
/**
 * Detaches the button from the sheet before its object's view is released.
 */
public void detach();


/**
 * Rewrites its label text.
 */
public void setLabel(String label);

} // interface ButtonControl
