package app.control;

/**
 * A Button control can react on a click on it.
 */
public interface ButtonControl extends Widget {
      
/**
 * Fires click action on the button.
 */
public void click();


/**
 * Rewrites its label text.
 */
public void setLabel(String label);

} // interface ButtonControl
