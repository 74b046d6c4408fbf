/*
 * Acts as an AWT button for a sheet component, sending clicks and mouse events to a
 * ComponentOverlay built for it, and also paints a button image through a TextRenderer. Mouse
 * events go from processMouseEvent to the overlay and return through handleMouse to the standard
 * Button handling. drawButton reuses one static font, text buffer and bounds object for every
 * call.
 */
package app.print;

import app.control.ButtonControl;
import app.control.Widget;
import app.draw.FontStyle;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.SheetComponent;
import app.model.TextBuffer;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class PushButton extends Button implements ActionListener, ButtonControl, MouseTarget {

    public static final long serialVersionUID = 1L;

    /**
     * Created on first use and shared by all drawButton calls.
     */
    private static FontStyle font = null;
    private static TextBuffer labelText = null;
    private static Rect textBounds = null;

    private transient SheetComponent host;
    private transient ComponentOverlay listener;

    public PushButton(SheetComponent h) {
        host = h;
        listener = new ComponentOverlay(this);
        addActionListener(this);
    }

    public final void actionPerformed(ActionEvent event) {
        listener.onAction(event);
    }

    public final void destroy() {
    }

    @Override
    public final Widget getRenderer() {
        return this;
    }

    @Override
    public final SheetComponent getModel() {
        return host;
    }

    @Override
    public final boolean isFocusable() {
        return false;
    }

    public static final void drawButton(TextRenderer gc, int i, int j, String s) {
        gc.setFillColor(2);
        gc.setLineWidth(20, 3);
        gc.drawRectAll(0, 0, i, j);
        // Unlike the checkbox, an empty label is still laid out; only null skips the text.
        if (s != null) {
            if (font == null) {
                font = new FontStyle();
            }
            font.setAllFields(200, true, false, false, false, false, false, 3, "SansSerif");
            gc.setFont(font);
            gc.setAlignment(3);
            if (labelText == null) {
                labelText = new TextBuffer();
            }
            labelText.setText(s);
            if (textBounds == null) {
                textBounds = new Rect();
            }
            // The label is laid out over the whole button area.
            textBounds.setBounds(0, 0, i, j);
            gc.layoutText(labelText, textBounds, 162);
        }
    }

    protected final void processMouseEvent(MouseEvent mouseevent) {
        listener.onMouse(mouseevent);
    }

    public final void detach() {
        listener.detach();
    }

    public final void requestFocus() {
    }

    public final void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // Bounds and clip go to the overlay rather than straight to setBounds.
        listener.updateBounds(i, j, k, l, i1, j1, k1, l1);
    }

    @Override
    public final void handleMouse(MouseEvent mouseevent) {
        // Runs the standard Button mouse handling that processMouseEvent above bypasses.
        super.processMouseEvent(mouseevent);
    }
}
