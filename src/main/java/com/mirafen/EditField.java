/*
 * Single-line Swing text field that tracks its own focus flag, caches its preferred size, and can
 * paint clipped to a rectangle. processEvent updates the focus flag before normal event handling.
 * paint reads the clip rectangle stored by setBoundsWithClip. The copy constructor shares the
 * other field's document, so both fields edit the same text.
 */
package com.mirafen;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import app.control.TextControl;

/**
 * Single line editor control
 */
public class EditField extends JTextField implements TextControl {
    ///////////////////////////////////////////////////////////////////////////
    public static final long serialVersionUID = 1L;

    ///////////////////////////////////////////////////////////////////////////
    private transient boolean visible;

    /**
     * Filled by the first getPreferredSize call and then returned unchanged, even if the text or
     * font change later.
     */
    private transient Dimension preferredSize;

    /**
     * Clip area in the parent's coordinates; a zero width or height turns clipping off in paint.
     */
    private transient Rectangle clipRect = new Rectangle();

    ///////////////////////////////////////////////////////////////////////////
    /**
     * Constructs the text field
     */
    public EditField() {
        setBorder(BorderFactory.createEtchedBorder());
    }// EditField

    public EditField(EditField other) {
        this();
        setDocument(other.getDocument());
    }

    /**
     * Returns the character at the position
     */
    public final char charAt2(int pos) {
        char ret = 0;
        try {
            // A position outside the document throws BadLocationException, which is swallowed, so
            // the result stays char 0.
            ret = getDocument().getText(pos, 1).charAt(0);
        } catch (BadLocationException ex) {
        }
        return ret;
    }// charAt2

    /**
     * Destructor
     */
    public final void destroy() {
    }// dtor

    /**
     * Retrieves the preferred size
     */
    public final Dimension getPreferredSize() {
        if (preferredSize == null)
            preferredSize = super.getPreferredSize();
        return preferredSize;
    }// getPreferredSize

    /**
     * Checks focus state
     */
    public final boolean isFocused() {
        // Reports the flag kept by processEvent, which is true from focus gained until focus lost.
        return visible;
    }// isFocused

    /**
     * Implements the focus cycle
     */
    public final boolean isManagingFocus() {
        return true;
    }// isManagingFocus

    /**
     * Draws clipped field
     */
    public final void paint(Graphics g) {
        Shape originalClip = null;
        // set clip
        if ((clipRect.width) != 0 && clipRect.height != 0) {
            Rectangle clip, bounds = getBounds();
            if (bounds.intersects(clipRect)) {
                clip = bounds.intersection(clipRect);
                // Clipping applies only when the clip covers part of the field. Subtracting the
                // bounds origin moves the clip into the field's own coordinates: clip x 50 with
                // bounds x 30 gives 20.
                if (!clip.equals(bounds)) {
                    originalClip = g.getClip();
                    g.setClip(clipRect.x - bounds.x, clipRect.y - bounds.y, clipRect.width, clipRect.height);
                }
            }
        }
        // The previous clip is restored afterwards so that later painting with the same Graphics
        // is not cut off.
        super.paint(g);

        // reset clip
        if (originalClip != null)
            g.setClip(originalClip);
    }// paint

    /**
     * Tracks the focus state
     */
    protected final void processEvent(AWTEvent event) {
        switch (event.getID()) {
        case FocusEvent.FOCUS_GAINED:
            visible = true;
            break;
        case FocusEvent.FOCUS_LOST:
            visible = false;
            break;
        default:
            break;
        }
        super.processEvent(event);
    }// processEvent

    /**
     * Replaces the selection and moves the caret to its end
     */
    public final void appendText(String str) {
        super.replaceSelection(str);
        setCaretPosition(getSelectionEnd());
    }// appendText

    public final void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        // The clip is stored before the move, so any paint that follows uses the new clip.
        clipRect.setBounds(clipX, clipY, clipWidth, clipHeight);
        setBounds(x, y, width, height);
    }// setBoundsWithClip

    /**
     * Sets the text
     */
    public final void setText2(String str) {
        // Skipping equal text avoids replacing the document content and firing the document events
        // that go with it.
        if (!getText().equals(str))
            setText(str);
    }// setText2

    ///////////////////////////////////////////////////////////////////////////
    private boolean editingAllowed = true;

    public final void setEditingAllowed(boolean editingAllowed) {
        this.editingAllowed = editingAllowed;
    }

    public final boolean isEditingAllowed() {
        return editingAllowed;
    }

} // EditField
