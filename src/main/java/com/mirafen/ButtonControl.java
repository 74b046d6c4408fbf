package com.mirafen;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import app.control.SheetControl;
import app.control.Widget;
import app.grid.SheetComponent;

public class ButtonControl extends JButton implements ActionListener, Paintable, SheetControl {

    public static final long serialVersionUID = 1L;
    private transient SheetComponent owner;
    private transient ChartUiHandler paint;

    public ButtonControl(SheetComponent sheetComponent) {
        this.setRequestFocusEnabled(false);
        this.owner = sheetComponent;
        this.paint = new ChartUiHandler(this);
        this.addActionListener(this);
    }

    public final void actionPerformed(ActionEvent event) {
        this.paint.handleAction(event);
    }

    public final void destroy() {
    }

    public final Widget getRenderer() {
        return this;
    }

    public final SheetComponent getOwner() {
        return this.owner;
    }

    public final boolean takesFocus() {
        return false;
    }

    public final void paint(Graphics g) {
        this.paint.onPaint(g);
    }

    protected final void processMouseEvent(MouseEvent event) {
        this.paint.onMouse(event);
    }

    public final void click() {
        this.paint.activate();
    }

    public final void setBoundsWithClip(int x, int y, int width, int height, int clipLeft, int clipTop, int clipWidth, int clipHeight) {
        this.paint.layout(x, y, width, height, clipLeft, clipTop, clipWidth, clipHeight);
    }

    public final void paint2(Graphics g) {
        super.paint(g);
    }

    public final void handleMouse(MouseEvent event) {
        super.processMouseEvent(event);
    }

}
