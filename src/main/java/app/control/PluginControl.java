package app.control;

/**
 * A plugin control holds data and paints an area on the screen.
 */
public interface PluginControl extends Widget {

/**
 * Paints an area of the control.
 * @param delegate The object that performs the painting.
 * @param context The context to paint in.
 */
public void paintArea(Object delegate, int x, int y, int width, int height,
                      Object context);


/**
 * Sets the data of the control.
 */
public void setData(byte[] data);


/**
 * Appends the array to the data of the control.
 */
public void appendData(byte[] data);


/**
 * Loads the content of the control from the specified path.
 * @return Returns true if the load process was a success.
 */
public boolean loadFile(String path);


/**
 * Loads the content of the control from the specified URL.
 * @return Returns true if the load process was a success.
 */
public boolean loadURL(String path);

} // interface PluginControl
