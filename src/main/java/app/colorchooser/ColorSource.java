/*
 * Lays out five style radios, fill and pattern colour combos, a pattern bar and a gradient slider,
 * with a sample swatch below. Each control reports to actionPerformed, which writes one change
 * into the shared ColorStyle. updateControls then reads the whole state back from that style, so
 * radios, enabled states, selections and previews all agree. After that, listeners get one reused
 * event. The constructor ends with the same refresh, so the first view matches the style it was
 * given.
 */
package app.colorchooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import app.draw.ColorStyle;
import app.print.ViewHost;

/**
 * Edits a ColorStyle (a fill): automatic, none, solid, one of the patterns 2 to 49 or one of the
 * styles 51 to 64, in a fill colour and a pattern colour from the palette. Every handled event
 * refreshes the controls and then notifies listeners.
 */
public class ColorSource extends JPanel implements ActionListener
{
  JRadioButton autoRadio, noneRadio, solidRadio, patternRadio, gradientRadio;
  PaletteColorButton fillGrid, backGrid;
  ColorComboBox fillCombo, backCombo;
  SecondaryBar patternCombo;
  SliderPanel gradientCombo;
  ColorSwatchPanel sample;
  /**
   * Edited in place: getColor returns this same object, so a caller holding it sees each change as
   * it is made.
   */
  ColorStyle colorStyle;
  /**
   * Made once, when the first listener is added, and then reused for every notification; it stays
   * null until then.
   */
  ActionEvent event;
  Vector listeners;

  public ColorSource(ColorStyle colorStyle, ViewHost host)
  {
    this.colorStyle = colorStyle;
    JPanel radios = new JPanel(new GridLayout(0, 1));
    ButtonGroup group = new ButtonGroup();
    autoRadio = addRadio("Automatic", radios, group);
    noneRadio = addRadio("None", radios, group);
    solidRadio = addRadio("Solid", radios, group);
    patternRadio = addRadio("Pattern", radios, group);
    gradientRadio = addRadio("Gradient", radios, group);
    fillCombo = new ColorComboBox();
    // Each combo gets its own palette button, so fill and pattern colours keep separate
    // selections; the field is kept so actionPerformed can read the index.
    fillCombo.colorModel = fillGrid = new PaletteColorButton(host.getPalette());
    backCombo = new ColorComboBox();
    backCombo.colorModel = backGrid = new PaletteColorButton(host.getPalette());
    patternCombo = new SecondaryBar(new PaletteCell(host));
    gradientCombo = new SliderPanel(new BarRenderer(host));
    JPanel combos = new JPanel(new GridLayout(0, 2, 5, 5));
    combos.add(new JLabel("Color"));
    combos.add(fillCombo);
    combos.add(new JLabel("Pattern Color"));
    combos.add(backCombo);
    combos.add(new JLabel("Pattern"));
    combos.add(patternCombo);
    combos.add(new JLabel("Gradient"));
    combos.add(gradientCombo);
    fillCombo.addActionListener(this);
    backCombo.addActionListener(this);
    patternCombo.addActionListener(this);
    gradientCombo.addActionListener(this);
    sample = new ColorSwatchPanel("Sample");
    sample.colorSource = this;
    sample.host = host;
    sample.setPreferredSize(new Dimension(100, 60));
    setLayout(new BorderLayout(10, 10));
    add(radios, BorderLayout.WEST);
    add(combos, BorderLayout.CENTER);
    add(sample, BorderLayout.SOUTH);
    // Matches the radios, enabled states and selections to the given style before any event
    // arrives.
    updateControls();
  }
  private final JRadioButton addRadio(String text, JPanel panel, ButtonGroup group)
  {
    JRadioButton radio = new JRadioButton(text);
    group.add(radio);
    panel.add(radio);
    // All radios report to this panel, so actionPerformed tells them apart only by the event's
    // source.
    radio.addActionListener(this);
    return radio;
  }
  public final void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // A radio and its bar share one branch, so picking the radio applies the bar's current
    // selection; pattern index 0 is style 2 and index 3 is style 5, and gradient index 0 is style
    // 51.
    if (source == autoRadio)
      colorStyle.setAuto(true);
    else if (source == noneRadio)
      colorStyle.setStyle(0);
    else if (source == solidRadio)
      colorStyle.setStyle(1);
    else if (source == patternRadio || source == patternCombo)
      colorStyle.setStyle(2 + patternCombo.getSelectedIndex());
    else if (source == gradientRadio || source == gradientCombo)
      colorStyle.setStyle(51 + gradientCombo.getSelectedIndex());
    else if (source == fillCombo)
      colorStyle.setFillColor(fillGrid.getSelectedIndex());
    else if (source == backCombo)
      colorStyle.setPatternColor(backGrid.getSelectedIndex());
    else
      return;
    // The refresh runs before listeners are told, so they see controls that already show the new
    // style.
    updateControls();
    notifyListeners();
  }
  public final void addActionListener(ActionListener l)
  {
    if (listeners == null)
    {
      listeners = new Vector(1);
      event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "brushChanged");
    }
    listeners.addElement(l);
  }
  public final void removeActionListener(ActionListener l)
  {
    listeners.removeElement(l);
  }
  public final ColorStyle getColor()
  {
    return colorStyle;
  }
  private final void notifyListeners()
  {
    if (listeners != null)
      for (int i=0; i<listeners.size(); i++)
        ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
  }
  /**
   * Selects the radio of the style, enables the controls it uses and shows the patterns in the
   * current colours.
   */
  private final void updateControls()
  {
    boolean colored = colorStyle.isColored(), pattern = colorStyle.isPattern();
    if (colorStyle.isAuto())
      autoRadio.setSelected(true);
    else if (colorStyle.isNone())
      noneRadio.setSelected(true);
    else if (colorStyle.isSolid())
      solidRadio.setSelected(true);
    else if (colored)
      patternRadio.setSelected(true);
    else if (pattern)
      gradientRadio.setSelected(true);
    fillCombo.setEnabled(!colorStyle.isAuto() && !colorStyle.isNone());
    // The pattern colour matters only for styles that draw two colours: patterned or gradient.
    backCombo.setEnabled(!colorStyle.isAuto() && (colored || pattern));
    patternCombo.setEnabled(!colorStyle.isAuto() && colored);
    gradientCombo.setEnabled(!colorStyle.isAuto() && pattern);
    // The colours and bar ranges are set whatever the style, so a later switch of radio shows the
    // current colours at once.
    fillGrid.setSelectedIndex(colorStyle.getFillColor());
    backGrid.setSelectedIndex(colorStyle.getPatternColor());
    patternCombo.setRange(colorStyle.getFillColor(), colorStyle.getPatternColor());
    gradientCombo.setRange(colorStyle.getFillColor(), colorStyle.getPatternColor());
    // A bar index is written only for its own kind of style, because otherwise the offset gives a
    // negative index: solid, style 1, minus 2 is -1.
    if (colored)
      patternCombo.setSelectedIndex(colorStyle.getStyle() - 2);
    if (pattern)
      gradientCombo.setSelectedIndex(colorStyle.getStyle() - 51);
    fillCombo.repaint();
    backCombo.repaint();
    sample.repaint();
  }
}
