/*
 * Wraps a JList over a DefaultListModel inside a scroll pane and exposes item access, selection
 * and listener registration as string- and index-based calls. Items are appended, or inserted in
 * order when sorted is set.
 */
package app.colorchooser;

import java.util.EventListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class ListPanel extends JScrollPane
{
  private JList list;
  private DefaultListModel model;
  private boolean sorted;

  public ListPanel()
  {
    this.sorted = false;
    list = new JList();
    model = new DefaultListModel();
    list.setModel(model);
    setViewportView(list);
  }
  public final void addItem(String s)
  {
    if (sorted)
    {
      int count = model.getSize();
      for (int i=0; i<count; i++)
      {
        // Inserts before the first larger item, so equal strings go after existing ones. For
        // example, adding b to a, c gives a, b, c, and when no item is larger the loop ends and
        // the string is appended.
        if (s.compareTo(getItem(i)) < 0)
        {
          model.insertElementAt(s, i);
          return;
        }
      }
    }
    model.addElement(s);
  }
  /**
   * The listener is cast, so anything that is not a ListSelectionListener raises
   * ClassCastException; the remove method does the same.
   */
  public final void addSelectionListener(EventListener l)
  {
    list.addListSelectionListener((ListSelectionListener)l);
  }
  public final void ensureVisible(int index)
  {
    list.ensureIndexIsVisible(index);
  }
  public final String getItem(int index)
  {
    return (String)model.getElementAt(index);
  }
  public final int getItemCount()
  {
    return model.getSize();
  }
  public final JList getList()
  {
    return list;
  }
  public final int getSelectedIndex()
  {
    return list.getSelectedIndex();
  }
  public final String getSelectedValue()
  {
    return (String)list.getSelectedValue();
  }
  public final void removeSelectionListener(EventListener l)
  {
    list.removeListSelectionListener((ListSelectionListener)l);
  }
  public final void requestFocus()
  {
    list.requestFocus();
  }
  public final void setSelectedIndex(int value)
  {
    list.setSelectedIndex(value);
  }
}
