/*
 * Edits a LineStyle through radio buttons, a pattern combo, a palette color button and a weight
 * spinner. Each control event updates lineStyle. updateButtons then enables or disables the detail
 * controls, selects the matching radio and repaints the line preview, and every registered
 * ActionListener gets one shared brushChanged event. addElement loads a style into the controls
 * without notifying. The widget fields must be assigned before any event or addElement call.
 */
package app.colorchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import app.draw.LineStyle;

public class RadioPanel extends JPanel implements ActionListener
{
  JRadioButton firstRadio, noneRadio, solidRadio, patternRadio;
  TitledPanel titledPanel;
  JLabel label;
  PaletteColorButton paletteButton;
  IndexedColorComboBox indexCombo;
  NumberSpinner spinner;
  LinePanel linePanel;
  LineStyle lineStyle; // 対象
  LineStyle otherState; // サブ
  ActionEvent event;
  Vector listeners;

  public RadioPanel(LineStyle lineStyle, LineStyle otherState)
  {
    this.lineStyle = lineStyle;
    this.otherState = otherState;
  }
  public final void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // The first radio copies the secondary style into lineStyle through addElement, which also
    // refreshes every control.
    if (source == firstRadio)
      addElement(otherState);
    else if (source == noneRadio)
      lineStyle.setStyle(255);
    else if (source == solidRadio)
      lineStyle.setStyle(1);
    else if (source == patternRadio)
      lineStyle.setStyle(3 + indexCombo.getSelectedIndex());
    else if (source == indexCombo)
      lineStyle.setStyle(3 + indexCombo.getSelectedIndex());
    else if (source == paletteButton)
    {
      lineStyle.setColor(paletteButton.getSelectedIndex());
      indexCombo.setSelectionIndex(lineStyle.getColor());
    }
    else if (source == spinner)
      lineStyle.setWeight((int)(20.0 * spinner.getValue()));
    else
      return;
    updateButtons();
    notifyListeners();
  }
  public final void addActionListener(ActionListener l)
  {
    if (listeners == null)
    {
      listeners = new Vector(1);
      // Created once with id 1001, ActionEvent.ACTION_PERFORMED, and reused for every
      // notification.
      event = new ActionEvent(this, 1001, "brushChanged");
    }
    listeners.addElement(l);
  }
  private final void updateButtons()
  {
    if (lineStyle.isAuto())
    {
      titledPanel.setEnabled(false);
      paletteButton.setEnabled(false);
      label.setEnabled(false);
      spinner.setEnabled(false);
      firstRadio.setSelected(true);
      indexCombo.setEnabled(false);
    }
    else if (lineStyle.isNone())
    {
      titledPanel.setEnabled(false);
      paletteButton.setEnabled(false);
      label.setEnabled(false);
      spinner.setEnabled(false);
      noneRadio.setSelected(true);
      indexCombo.setEnabled(false);
    }
    else
    {
      // A style that is neither solid nor patterned leaves the controls as they were; only the
      // preview is repainted.
      if (lineStyle.isSolid())
      {
        titledPanel.setEnabled(true);
        paletteButton.setEnabled(true);
        label.setEnabled(true);
        spinner.setEnabled(true);
        indexCombo.setEnabled(false);
        solidRadio.setSelected(true);
      }
      else if (lineStyle.isPatterned())
      {
        titledPanel.setEnabled(true);
        paletteButton.setEnabled(true);
        label.setEnabled(true);
        spinner.setEnabled(true);
        patternRadio.setSelected(true);
        indexCombo.setEnabled(true);
      }
    }
    if (this.linePanel != null)
      linePanel.repaint();
  }
  private final void notifyListeners()
  {
    if (listeners != null && listeners.size() > 0)
    {
      for (int i=0; i<listeners.size(); i++)
      {
        if (listeners.elementAt(i) != null)
          ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
      }
    }
  }
  public final LineStyle getState()
  {
    return this.lineStyle;
  }

  public final void removeActionListener(ActionListener l)
  {
    listeners.removeElement(l);
  }
  public final void addElement(LineStyle value)
  {
    // Copying is skipped when value is lineStyle itself.
    if (value != lineStyle)
      lineStyle.copy(value);
    // Style 2 and non-patterned styles select combo entry 0. Other patterned styles map back by
    // subtracting 3, so style 5 selects entry 2.
    if (value.getStyle() != 2 && value.isPatterned())
      indexCombo.setSelectedIndex(value.getStyle() - 3);
    else
      indexCombo.setSelectedIndex(0);
    paletteButton.setSelectedIndex(lineStyle.getColor());
    indexCombo.setSelectionIndex(lineStyle.getColor());
    spinner.updateDisplay(lineStyle.getWeight() / 20.0);
    // Unlike actionPerformed, loading a style does not notify the listeners.
    updateButtons();
  }
}
