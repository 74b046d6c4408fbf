/*
 * Pairs two AWT text fields so that both show the same text: a change in one, whether typed or
 * made through its own editing methods, is copied into the other. Edits through appendText, cut
 * and paste replace the current selection, taking it from the partner when only the partner has
 * focus, and move both carets past the inserted text. Focus is tracked through the field's own
 * focus listener.
 */
package app.print;

import app.control.TextControl;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class LinkedTextField extends TextField implements TextControl, TextListener, FocusListener {

    public static final long serialVersionUID = 1L;

    private transient boolean editable = true;
    private transient boolean focused;
    private transient LinkedTextField linkedField;

    public LinkedTextField() {
        addTextListener(this);
        addFocusListener(this);
    }

    // Links two fields so that their text stays the same.
    public LinkedTextField(LinkedTextField linkedtextfield) {
        // Links both ways, so the other field's previous partner, if any, stops receiving its
        // updates while still pointing to it.
        this();
        linkedField = linkedtextfield;
        linkedtextfield.linkedField = this;
    }

    /**
     * Returns '\0' instead of throwing when the index is outside the text.
     */
    public final char charAt2(int i) {
        char c = '\0';
        String s = getText();
        try {
            c = s.charAt(i);
        } catch (Throwable throwable) {
        }
        return c;
    }

    public final void copy(Clipboard clipboard) {
        String s = getSelectedText();
        // An empty selection leaves the clipboard unchanged.
        if (!s.equals("")) {
            StringSelection stringselection = new StringSelection(s);
            clipboard.setContents(stringselection, stringselection);
        }
    }

    public final void cut(Clipboard clipboard) {
        // Copies first, then replaces the selection with the empty string.
        copy(clipboard);
        appendText("");
    }

    public final void destroy() {
    }

    public final void focusGained(FocusEvent focusevent) {
        focused = true;
    }

    public final void focusLost(FocusEvent focusevent) {
        focused = false;
    }

    public final Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    public final boolean hasInputFocus() {
        return focused;
    }

    /**
     * The clipboard's string replaces the selection; missing or non-text content is silently
     * ignored.
     */
    public final void paste(Clipboard clipboard) {
        try {
            Transferable transferable = clipboard.getContents(this);
            if (transferable != null) {
                appendText((String) transferable.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception ex) {
        }
    }

    // Replaces the selection; uses the linked field's selection when only that one has focus.
    public final void appendText(String s) {
        // Example: text "abcdefg", selection 2 to 5 and s "XY" give "abXYfg" with the caret at 4.
        int i = getSelectionStart();
        int j = getSelectionEnd();
        if (!hasInputFocus() && linkedField != null && linkedField.hasInputFocus()) {
            i = linkedField.getSelectionStart();
            j = linkedField.getSelectionEnd();
        }
        replaceRange(s, i, j);
        setCaretPosition(i + s.length());
        if (linkedField != null) {
            linkedField.setCaretPosition(i + s.length());
        }
    }

    private final void replaceRange(String s, int i, int j) {
        String s1 = getText();
        // Needs 0 <= i <= j <= text length, or substring throws.
        setText2(s1.substring(0, i) + s + s1.substring(j));
        // Pushes the new text to the partner; the equality check in textValueChanged makes this a
        // no-op when setText2 already did it.
        textValueChanged(null);
    }

    public final void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        super.setBounds(i, j, k, l);
    }

    public final void setText2(String s) {
        // The recursion ends because the partner's own call finds this field already holding s:
        // A.setText2(s) updates B, whose call sees A equal and stops.
        if (!getText().equals(s)) {
            setText(s);
        }
        if (linkedField != null && !linkedField.getText().equals(s)) {
            linkedField.setText2(s);
        }
    }

    /**
     * Only records the flag that isEditingAllowed returns.
     */
    public final void setEditingAllowed(boolean flag) {
        editable = flag;
    }

    public final void textValueChanged(TextEvent textevent) {
        if (linkedField != null) {
            String s = getText();
            if (!s.equals(linkedField.getText())) {
                linkedField.setText2(s);
            }
        }
    }

    public final boolean isEditingAllowed() {
        return editable;
    }
}
