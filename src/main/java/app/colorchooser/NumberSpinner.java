/*
 * Numeric field with up and down arrow buttons, clamped to [minValue, maxValue] and moved by step.
 * Arrow clicks reach actionPerformed, which calls adjustValue; that clamps, writes the text
 * through updateDisplay and notifies listeners. setValue clamps and notifies but changes only the
 * stored value. All listeners receive one shared ActionEvent created when the first listener is
 * added. The preferred width fits the widest formatted bound or current value, plus one arrow
 * button.
 */
package app.colorchooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class NumberSpinner extends JPanel implements ActionListener {
    DelegatingRangeTextField valueField;
    ResizableArrowButton increaseButton;
    ResizableArrowButton decreaseButton;
    /**
     * Infinite bounds by default mean no clamping happens until these package-private fields are
     * set.
     */
    double minValue = Double.NEGATIVE_INFINITY;
    double maxValue = Double.POSITIVE_INFINITY;
    /**
     * step starts at 0, so the arrows change nothing and fire nothing until it is set.
     */
    double step;
    double value;

    ActionEvent changeEvent;

    Vector listeners;

    public NumberSpinner() {
        super();
        valueField = new DelegatingRangeTextField(this, this);
        // The field's border moves to the whole panel so the text and the arrows share one frame.
        this.setBorder(valueField.getBorder());
        valueField.setBorder(null);
        increaseButton = new ResizableArrowButton(this, this, 1);
        decreaseButton = new ResizableArrowButton(this, this, 5);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        GridBagLayout gridBagLayout = new GridBagLayout();
        this.setLayout(gridBagLayout);

        // The field spans both rows of column 0 and takes all extra space; the arrows stack in
        // column 1, rows 0 and 1, at their natural size.
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.weighty = 1.0D;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;

        gridBagLayout.setConstraints(valueField, gridBagConstraints);
        this.add(valueField);

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.0D;
        gridBagConstraints.weighty = 0.0D;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridx = 1;

        gridBagLayout.setConstraints(increaseButton, gridBagConstraints);
        this.add(increaseButton);

        gridBagConstraints.gridy = 1;

        gridBagLayout.setConstraints(decreaseButton, gridBagConstraints);
        this.add(decreaseButton);

        increaseButton.addActionListener(this);
        decreaseButton.addActionListener(this);
    }

    public final void actionPerformed(ActionEvent actionevent) {
        Object obj = actionevent.getSource();
        if (obj == increaseButton) {
            adjustValue(step);
        } else if (obj == decreaseButton) {
            adjustValue(-step);
        }
    }

    public final void addChangeListener(ActionListener changelistener) {
        if (listeners == null) {
            listeners = new Vector(1);
            // 1001 is ActionEvent.ACTION_PERFORMED; this single event object is reused for every
            // notification.
            changeEvent = new ActionEvent(this, 1001, "brushChanged");
        }
        listeners.addElement(changelistener);


    }

    private final void adjustValue(double d) {
        // For example value 9, step 2, max 10: 11 clamps to 10, the text shows "10" and listeners
        // run; a further click yields 10 again and fires nothing.
        double d1 = value + d;
        if (d1 < minValue)
            d1 = minValue;
        else if (d1 > maxValue)
            d1 = maxValue;
        if (d1 != value) {
            updateDisplay(d1);
            fireChangeEvent();
        }
    }

    private final void fireChangeEvent() {
        if (listeners != null && listeners.size() > 0) {
            // Null entries are skipped, and the size is re-read on each pass.
            for (int i = 0; i < listeners.size(); i++)
                if (listeners.elementAt(i) != null)
                    ((ActionListener)listeners.elementAt(i)).actionPerformed(changeEvent);


        }
    }

    public final Dimension getMinimumSize() {
        // Minimum equals preferred so layouts never shrink the spinner below its text width.
        return getPreferredSize();
    }

    // widest text among the value and its neighbours one step away
    private final int textLength(double d) {
        // For example value 9 with step 1 compares "9", "10" and "8" and returns 2.
        int i = formatValue(d).length();
        if (i < formatValue(d + step).length())
            i = formatValue(d + step).length();
        if (i < formatValue(d - step).length())
            i = formatValue(d - step).length();
        return i;
    }

    public final Dimension getPreferredSize() {

        // With the default infinite bounds formatValue returns "Infinity" or "-Infinity", so the
        // width is at least 9 columns.
        int i = textLength(maxValue);
        if (textLength(minValue) > i)
            i = textLength(minValue);
        if (textLength(value) > i)
            i = textLength(value);

        // A throwaway JTextField with that column count measures the text width in the current
        // look and feel.
        JTextField helper = new JTextField(i);
        Dimension dimension = helper.getPreferredSize();
        dimension.width += increaseButton.getPreferredSize().width;
        return dimension;
    }

    private final String formatValue(double d) {
        // Whole numbers print without a fraction: 3.0 gives "3", 2.5 gives "2.5".
        long l = (long)d;
        if (d == l)
            return String.valueOf(l);
        else
            return String.valueOf(d);
    }

    public final double getValue() {
        return value;
    }

    public final void removeChangeListener(ActionListener changelistener) {
        listeners.removeElement(changelistener);
    }

    public final void setEnabled(boolean flag) {
        increaseButton.setEnabled(flag);
        decreaseButton.setEnabled(flag);
        valueField.setEnabled(flag);
        // Each child is enabled separately because enabling a Swing panel does not change its
        // children.
        super.setEnabled(flag);
    }

    public final void setValue(double d) {
        if (d < minValue)
            d = minValue;
        else if (d > maxValue)
            d = maxValue;
        // The same clamp as adjustValue, but the text field is not updated here.
        if (d != value) {
            value = d;
            fireChangeEvent();
        }
    }

    public final void updateDisplay(double d) {
        // Sets value and text directly, without clamping and without notifying listeners.
        value = d;
        valueField.setText(formatValue(d));
    }
}
