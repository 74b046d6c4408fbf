package app.colorchooser;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * This is a convenience implementation of the <code>FileFilter</code> for use
 * with a <code>JFileChooser</code> class. <code>ExtensionFileFilter</code>
 * accepts a list of permissible file extensions and a description.
 */
public class ExtensionFileFilter
  extends FileFilter {
  /**
   * Used as a set: keys are lower-case extensions and every value is this filter.
   */
  private Hashtable extensions;

  private String description;

  private String cachedDescription;

  private boolean showExtensions;

  /**
   * Creates a new <code>ExtensionFileFilter</code> with the given
   * <code>string</code> objects that comprise the set of acceptable file
   * extensions.
   */
  public ExtensionFileFilter(String extensions[], String description) {
    this.extensions = new Hashtable();
    this.description = null;
    this.cachedDescription = null;
    this.showExtensions = true;
    int i = 0;
    do {
      if (i >= extensions.length) {
        if (description != null) {
          this.setDescription(description);
        }
        return;
      }
      this.addExtension(extensions[i]);
      i++;
    }
    while (true);
  }

  /**
   * Determines if a specified <code>File</code> should be accepted by this
   * file filter. A valid file is a directory or one that ends with any of the
   * defined <code>String</code> extensions.
   */
  public final boolean accept(File file) {
    // Directories are always accepted so the chooser can still navigate into them.
    if (file == null) {
      return (false);
    } else if (file.isDirectory()) {
      return (true);
    } else if (
      getExtension(file) != null
        && extensions.get(getExtension(file)) != null) {
      return (true);
    } else {
      return (false);
    }
  }

  /**
   * Returns the extension of the specified
   * 
   * @param file
   *          in lower case, without the dot.
   */
  public final String getExtension(File file) {
    if (file != null) {
      String filename = file.getName();
      int i = filename.lastIndexOf('.');
      if (i > 0 && i < filename.length() - 1) {
        return (filename.substring(i + 1).toLowerCase());
      }
    }
    return (null);
  }

  /**
   * Adds a file extension, without a preceding dot, to the list of acceptable
   * extensions. In other words, to add files of extension "photo.gif" to the
   * acceptable list, the method should be called with the string "gif", not
   * ".gif".
   */
  public final void addExtension(String extension) {
    // Lower-casing here matches getExtension, so matching ignores case. Any change clears the
    // cached description.
    extensions.put(extension.toLowerCase(), this);
    cachedDescription = null;
  }

  /**
   * Returns the human readable description of this filter. For example: "JPEG
   * and GIF Image Files (.jpg, .gif)"
   */
  public final String getDescription() {
    if (cachedDescription == null) {
      if (description == null || isShowExtensions()) {
        cachedDescription = description == null ? "(" : description + " (";

        // build the description from the extension list
        Enumeration e = extensions.keys();
        if (e != null) {
          cachedDescription = cachedDescription + "." + (String) e.nextElement();
          while (e.hasMoreElements()) {
            cachedDescription = cachedDescription + ", " + (String) e.nextElement();
          }
        }
        cachedDescription = cachedDescription + ")";
      } else {
        // Only reached when extensions are hidden and a description exists.
        cachedDescription = description;
      }
    }
    return (cachedDescription);
  }

  /**
   * Sets the human readable description of this filter. For example:
   * filter.setDescription("Gif and JPG Images");
   */
  public final void setDescription(String description) {
    this.description = description;
    cachedDescription = null;
  }

  /**
   * Determines whether extensions should show up in the human readable
   * description. Only relevent if a description was provided in the
   * constructor or using setDescription();
   */
  public final boolean isShowExtensions() {
    return showExtensions;
  }
}
