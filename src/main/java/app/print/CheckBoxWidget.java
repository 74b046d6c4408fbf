/*
 * Serves a sheet component as an AWT checkbox whose item changes and mouse events go to a
 * ComponentOverlay created for it, and also paints a checkbox image through a TextRenderer. Mouse
 * events reach processMouseEvent, are handed to the overlay, and come back through handleMouse to
 * the standard Checkbox handling. The static drawCheckBox shares its font, text buffer and bounds
 * objects across all calls, creating each once and overwriting its contents every time.
 */
package app.print;

import app.control.ToggleControl;
import app.control.Widget;
import app.draw.FontStyle;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.SheetComponent;
import app.model.TextBuffer;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class CheckBoxWidget extends Checkbox implements ItemListener, ToggleControl, MouseTarget {

    public static final long serialVersionUID = 1L;

    /**
     * Lazily created by drawCheckBox and reused on every later call, so each call's settings
     * replace the previous call's.
     */
    private static FontStyle font = null;
    private static TextBuffer labelText = null;
    private static Rect labelBounds = null;

    private transient ComponentOverlay overlay;
    private transient SheetComponent host;

    public CheckBoxWidget(SheetComponent sheetcomponent) {
        host = sheetcomponent;
        overlay = new ComponentOverlay(this);
        addItemListener(this);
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

    @Override
    public final boolean isSelected() {
        return getState();
    }

    public final void itemStateChanged(ItemEvent itemevent) {
        overlay.onItemChanged(itemevent);
    }

    // Draws the box, a cross when checked, and the label to the right of the box.
    public static final void drawCheckBox(TextRenderer gc, int i, int j, String s, int k) {
        gc.setFillColor(2);
        gc.setDefaultLine();
        gc.drawRectAll(0, 0, i, j);
        gc.setLineWidth(20, 3);
        // The box side is 220 units in pixels, cut down to the area's width and height so it never
        // overflows a small cell.
        int l = gc.toPixelsX(220);
        int i1 = gc.toPixelsY(220);
        if (l > i) {
            l = i;
        }
        if (i1 > j) {
            i1 = j;
        }
        // Centres the box vertically; with height 30 and a 20-pixel box it starts at y 5.
        int j1 = (j - i1) / 2;
        int k1 = gc.toPixelsX(20);
        gc.drawRectAll(k1, j1, l, i1);
        // Any nonzero state draws the two diagonals of the box as a cross.
        if (k != 0) {
            gc.moveTo(k1, j1);
            gc.lineTo(k1 + l, j1 + i1);
            gc.moveTo(k1 + l, j1);
            gc.lineTo(k1, j1 + i1);
        }
        if (s != null && s.length() > 0) {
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
            if (labelBounds == null) {
                labelBounds = new Rect();
            }
            // The label starts 80 units to the right of the box's right edge.
            int l1 = k1 + (l + gc.toPixelsX(80));
            labelBounds.setBounds(l1, 0, i, j);
            gc.layoutText(labelText, labelBounds, 161);
        }
    }

    protected final void processMouseEvent(MouseEvent mouseevent) {
        overlay.onMouse(mouseevent);
    }

    public final void activate() {
        overlay.detach();
    }

    public final void requestFocus() {
    }

    public final void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        overlay.updateBounds(i, j, k, l, i1, j1, k1, l1);
    }

    public final void setSelected(boolean flag) {
        setState(flag);
    }

    @Override
    public final void handleMouse(MouseEvent mouseevent) {
        // Runs the standard Checkbox mouse handling that processMouseEvent above bypasses.
        super.processMouseEvent(mouseevent);
    }
}
