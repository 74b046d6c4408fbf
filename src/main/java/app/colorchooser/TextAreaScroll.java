/*
 * Scroll pane around one JTextArea that forwards focus, enabled state and document listener
 * registration to the text area.
 */
package app.colorchooser;

import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

public class TextAreaScroll extends JScrollPane
{
  private JTextArea textArea = new JTextArea();
  public TextAreaScroll()
  {
    setViewportView(textArea);
  }
  public final void addDocumentListener2(EventListener l)
  {
    // Registers on the current document, so a listener stays on the old document if the text
    // area's document is replaced. A listener that is not a DocumentListener fails the cast.
    textArea.getDocument().addDocumentListener((DocumentListener)l);
  }
  public final JTextArea getTextArea()
  {
    return textArea;
  }
  public final void removeDocumentListener2(EventListener l)
  {
    textArea.getDocument().removeDocumentListener((DocumentListener)l);
  }
  public final void requestFocus()
  {
    textArea.requestFocus();
  }
  public final void setEnabled(boolean value)
  {
    super.setEnabled(value);
    // The pane and the text area are enabled or disabled together.
    textArea.setEnabled(value);
  }
}
