package app.colorchooser;

/**
 * The tool bar's texts by number: the button hints in slot order, then the combo box hints, and
 * at 31 the status text shown while the mouse is over none of them.
 */
public final class Messages
{
  private static final String[] messages = {
    "New", "Open", "Save", "Print", "Cut", "Copy", "Paste", "Undo", "Redo",
    "Bold", "Italic", "Underline", "Strikethrough", "Align Left", "Center",
    "Align Right", "Merge Cells", "Wrap Text", "Borders", "Fill Color",
    "Font Color", "Insert Row", "Insert Column", "Delete Row", "Delete Column",
    "Sort Ascending", "Sort Descending", "Zoom In", "Zoom Out", "Font",
    "Font Size", "Ready"
  };

  private Messages()
  {
  }

  public static String getMessage(int i)
  {
    return messages[i];
  }
}
