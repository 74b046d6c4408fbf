/*
 * Base class for a dialog page that enables the controller's apply button and records that flag on
 * any action, document insert or remove, list selection or state change. Key presses and focus
 * changes are passed on to the controller. execute runs the subclass's perform. On any Throwable
 * it hands the change set to the controller, shows the error, and focuses errorFocus or else the
 * controller. controller must be set before any events arrive, and reset clears it.
 */
package app.colorchooser;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.grid.ChangeSet;

public abstract class FormPanel extends JPanel implements ActionListener,
  FocusListener, KeyListener, DocumentListener, ListSelectionListener,
  ChangeListener
{
  public TabbedDialog controller;
  public JComponent errorFocus;
  private boolean focusGained;

  public final void actionPerformed(ActionEvent e)
  {
    setButtonEnabled(true);
  }
  /**
   * Attribute-only document changes do not enable the apply button.
   */
  public final void changedUpdate(DocumentEvent e) {}
  protected final void onEnter() {}
  public final void focusGained(FocusEvent e)
  {
    controller.focusGained(e);
  }
  public final void focusLost(FocusEvent e)
  {
    controller.focusLost(e);
  }
  protected final JComponent getContentComponent()
  {
    return controller.tabs;
  }
  public final Insets getInsets()
  {
    return new Insets(10, 10, 10, 10);
  }
  protected final String translate(String key)
  {
    return controller.localize(key);
  }
  protected abstract void onValidate();
  public final void insertUpdate(DocumentEvent e)
  {
    focusLost();
  }
  public final boolean isFocusGained()
  {
    return focusGained;
  }
  public final void keyPressed(KeyEvent e)
  {
    controller.keyPressed(e);
  }
  public final void keyReleased(KeyEvent e) {}
  public final void keyTyped(KeyEvent e) {}
  public final void removeUpdate(DocumentEvent e)
  {
    focusLost();
  }
  protected abstract void perform();
  /**
   * Returns true when perform completes and false after any Throwable, including Errors.
   */
  public final boolean execute(ChangeSet changeSet)
  {
    try
    {
      perform();
      return true;
    }
    catch (Throwable x)
    {
      controller.applyTo(changeSet);
      showError(x);
      return false;
    }
    finally
    {
      // Cleared in every outcome so that a component chosen for one failure is not focused after a
      // later one.
      errorFocus = null;
    }
  }
  protected final void setButtonEnabled(boolean value)
  {
    JButton switchButton = controller.applyButton;
    // The flag mirrors the apply button's enabled state and is what isFocusGained reports.
    this.focusGained = value;
    switchButton.setEnabled(value);
  }
  protected final void showError(Throwable x)
  {
    // An IllegalArgumentException carries a message key rather than display text. A null or empty
    // message falls back to errIllegalArgument, and the key is translated before it is shown,
    // while other throwables are shown unchanged.
    if (x instanceof IllegalArgumentException)
    {
      String text = x.getMessage();
      if (text == null || text.equals(""))
        text = "errIllegalArgument";
      text = this.translate(text);
      controller.showError(new Throwable(text));
    }
    else
      controller.showError(x);
    if (errorFocus == null)
      controller.requestFocus();
    else
      errorFocus.requestFocus();
  }
  public final void stateChanged(ChangeEvent e)
  {
    setButtonEnabled(true);
  }
  protected final void focusLost()
  {
    setButtonEnabled(true);
  }
  public final void valueChanged(ListSelectionEvent e)
  {
    setButtonEnabled(true);
  }

  protected final void reset()
  {
    this.controller = null;
    this.errorFocus = null;
  }
}
