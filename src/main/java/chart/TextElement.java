package chart;

import app.model.FormulaTokenizer;

/**
 * The element is holding text information used to store a frame label or data
 * point text.
 */
public class TextElement extends TextStyle implements java.io.Serializable {

    /**
     * Gets the current text value on the object.
     */
    private String text;

    /**
     * Creates a text element for the given chart.
     */
    TextElement(final Chart chart) {
        super(chart);
    }

    /**
     * Invoked to duplicate the label style.
     */
    public final void copy(final TextElement s) {
        super.copy(s);
        this.text = s.text;
    }

    /**
     * Gets the current text value on the current frame object.
     */
    final public String getText() {
        // Never returns null; missing text reads as an empty string.
        return (text != null) ? text : "";
    }

    /**
     * Resets the text properties.
     */
    final void resetText() {
        super.reset(true);
        this.text = null;
    }

    /**
     * Notifies the chart table that elements have been changed.
     */
    final void notifyChanged() {
        owner.notifyElementsChanged(1536);
    }

    /**
     * Returns true if the label active text assigned.
     */
    final public boolean hasText() {
        return (text != null && text.length() > 0);
    }

    /**
     * Assigns new text value to this text element.
     */
    final public void setText(final String text) {
        // already set to equal value.
        if (this.text == null || text == null || !this.text.equals(text)) {
            // Empty text counts as no text and clears like null. Setting new text invalidates the
            // outline before notifying. Clearing notifies only if text was set, and an equal value
            // sends nothing.
            if ((text != null) && (text.length() != 0)) {
                this.text = text;
                outline.invalidate();
                notifyChanged();
            } else if (this.text != null) {
                this.text = null;
                notifyChanged();
            }
        }
    }

    final FormulaTokenizer formatTo(final FormulaTokenizer st) {
        // The text may be null here and is passed on as is.
        st.append(this.text);
        return st;
    }
    
}
