package com.mirafen;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;

import app.control.HostControl;
import app.grid.GridGroup;
import app.grid.GridView;
import app.grid.SheetComponent;

public class SheetPanel extends JPanel implements HostControl {
    ///////////////////////////////////////////////
    public static final long serialVersionUID = 1L;

    transient SheetAdapter sheet;

    transient SheetComponent view;

    private transient boolean focused;

    /**
     * If creating the adapter fails, it is only printed and sheet stays null. destroy, doLayout
     * and repaint check for that, and the other methods do not.
     */
    public SheetPanel() {
        super();
        initialize();
    }// ctor

    public void destroy() {
        if (sheet != null) {
            sheet.disposeOnce();
        }
    }// destroy

    /**
     * Overrides for syncronization
     */
    public final void doLayout() {
        // The sheet relays out before the panel lays out its children.
        if (sheet != null) {
            sheet.relayout();
        }
        super.doLayout();
    }// doLayout

    public GridView getTextControl() {
        return sheet;
    }// getTextControl

    public final GridGroup getSheetConfig() {
        return sheet.getRootGroup();
    }// getSheetConfig

    public void getLock() {
        sheet.lock();
    }// getLock

    public Dimension getPreferredSize() {
        Dimension dimension = getSize();
        // Only a 0x0 panel, one not yet laid out, reports the default 288x216.
        if (dimension.width == 0 && dimension.height == 0) {
            dimension.width = 288;
            dimension.height = 216;
        }
        return dimension;
    }// getPreferredSize

    public SheetComponent getModel() {
        return sheet.getSheetComponent();
    }// getModel

    /**
     * This method initializes this
     */
    protected final void initialize() {
        try {
            setSheet2(new SheetAdapter());
        } catch (Exception ex) {
            System.out.println("can not setContainer!!!");
            ex.printStackTrace();
        }
    }// initialize

    protected final void setSheet2(SheetAdapter adapter) {
        // No layout manager: children are placed by their own setBounds calls.
        setLayout(null);
        sheet = adapter;
        adapter.setContainer(this);
    }// setSheet2

    /**
     * Returns the focus flag
     */
    public boolean isFocused() {
        return focused;
    }// isFocused

    public final boolean isManagingFocus() {
        return true;
    }// isManagingFocus

    /**
     * Paints the sheet, the children and then the clipped parts
     */
    public void paint(Graphics g) {
        // validate runs first so a pending layout, and with it relayout, is done before
        // painting.
        validate();

        // The order matters: sheet first, child controls on top, then the clipped parts drawn over
        // the children.
        sheet.paintFull(g);
        super.paintChildren(g);
        sheet.paintClip(g);
    }// paint

    /**
     * Handles focus events
     */
    protected final void processEvent(AWTEvent event) {
        switch (event.getID()) {
        case FocusEvent.FOCUS_GAINED:
            focused = true;
            break;
        case FocusEvent.FOCUS_LOST:
            focused = false;
            break;
        default:
            break;
        }
        super.processEvent(event);
    }// processEvent

    public void releaseLock() {
        sheet.leave();
    }// releaseLock

    /**
     * Repaints are dropped while there is no sheet or the sheet does not allow them.
     */
    public final void repaint(long tm, int x, int y, int width, int height) {
        // if can call repaint
        if (sheet != null && sheet.isReady())
            super.repaint(tm, x, y, width, height);
    }// repaint

    public void rewindLock(int index) {
        getModel().setFormatIndex(index);
    }// rewindLock

    public void setBoundsWithClip(int x, int y, int width, int height, int updateX, int updateY, int updateWidth,
            int updateHeight) {
        setBounds(x, y, width, height);
    }// setBoundsWithClip

    public int unwindLock() {
        return getModel().getFormatIndex();
    }// unwindLock

    public final void update(Graphics g) {
        // Paints directly without clearing the background first, because paint covers the whole
        // panel.
        paint(g);
    }// update

} // SheetPanel
