/*
 * A Swing button that hands its painting, mouse events, action events, clipped bounds and
 * activation to a ChartUiHandler. The handler reaches the button through an anonymous Paintable.
 * Paintable passes back the button and its owning sheet component, and forwards to paint2 and
 * handleMouse so the handler can still call the stock JButton drawing and mouse processing.
 */
package com.mirafen;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import app.control.Widget;
import app.grid.SheetComponent;

public class ButtonControl extends JButton implements ActionListener, app.control.ButtonControl {

    public static final long serialVersionUID = 1L;
    private transient SheetComponent owner;
    private transient ChartUiHandler paint;

    public ButtonControl(SheetComponent sheetComponent) {
        // Clicking the button must not pull keyboard focus away from the sheet; isFocusable also
        // returns false for the same reason.
        this.setRequestFocusEnabled(false);
        this.owner = sheetComponent;
        // AbstractButton has its own getModel, so a small target stands for the button.
        this.paint = new ChartUiHandler(new Paintable() {
            public Widget getRenderer() { return ButtonControl.this; }
            public SheetComponent getModel() { return owner; }
            public void handleMouse(MouseEvent e) { ButtonControl.this.handleMouse(e); }
            public void paint2(Graphics g) { ButtonControl.this.paint2(g); }
        });
        // The handler is created first, so every ActionEvent reaching actionPerformed finds it in
        // place.
        this.addActionListener(this);
    }

    public final void actionPerformed(ActionEvent event) {
        this.paint.onAction(event);
    }

    public final void destroy() {
    }

    public final Widget getRenderer() {
        return this;
    }

    public final SheetComponent getOwner() {
        return this.owner;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
        this.paint.paint(g);
    }

    protected final void processMouseEvent(MouseEvent event) {
        this.paint.onMouse(event);
    }

    public final void detach() {
        this.paint.activate();
    }

    public final void setBoundsWithClip(int x, int y, int width, int height, int clipLeft, int clipTop, int clipWidth, int clipHeight) {
        this.paint.setBoundsWithClip(x, y, width, height, clipLeft, clipTop, clipWidth, clipHeight);
    }

    /**
     * Uses super because paint is overridden to go through the handler; this gives the handler the
     * default button drawing.
     */
    public final void paint2(Graphics g) {
        super.paint(g);
    }

    /**
     * Uses super because processMouseEvent is overridden to go through the handler; this gives the
     * handler the normal button press and click behaviour.
     */
    public final void handleMouse(MouseEvent event) {
        super.processMouseEvent(event);
    }

}
