package com.mirafen;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

import app.control.ListControl;
import app.control.Widget;
import app.grid.SheetComponent;
import app.print.MouseTarget;
import app.print.WidgetEventHandler;

/**
 * Swing list control shown over the sheet; a user's choice, focus changes and mouse input go
 * through a WidgetEventHandler to the sheet.
 */
public class HeaderViewImpl extends JComboBox implements ItemListener, FocusListener, ListControl
{
    public static final long serialVersionUID = 1L;

    private transient SheetComponent model;
    private transient WidgetEventHandler handler;
    /**
     * Set while the list is changed from code, so only a user's choice reaches the sheet.
     */
    private transient boolean updating;

    public HeaderViewImpl(SheetComponent model)
    {
        this.model = model;
        // JComboBox has its own getRenderer and getModel, so a small target stands for the box.
        this.handler = new WidgetEventHandler(new MouseTarget() {
            public Widget getRenderer() { return HeaderViewImpl.this; }
            public SheetComponent getModel() { return HeaderViewImpl.this.model; }
            public void handleMouse(MouseEvent e) { HeaderViewImpl.this.handleMouse(e); }
        });
        addItemListener(this);
        addFocusListener(this);
    }

    public final void destroy()
    {
    }

    public final void itemStateChanged(ItemEvent e)
    {
        if (!updating && e.getStateChange() == ItemEvent.SELECTED)
            handler.onItemChanged(e);
    }

    public final void focusGained(FocusEvent e)
    {
        handler.onFocusGained(e);
    }

    public final void focusLost(FocusEvent e)
    {
        handler.onFocusLost(e);
    }

    protected final void processMouseEvent(MouseEvent e)
    {
        handler.onMouse(e);
    }

    public final void handleMouse(MouseEvent e)
    {
        super.processMouseEvent(e);
    }

    public final void addItem(String item)
    {
        updating = true;
        try { super.addItem(item); }
        finally { updating = false; }
    }

    public final void clearItems()
    {
        updating = true;
        try { removeAllItems(); }
        finally { updating = false; }
    }

    public final void deselectAll()
    {
        clearItems();
    }

    public final void select(int index)
    {
        updating = true;
        try { setSelectedIndex(index); }
        finally { updating = false; }
    }

    public final void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY,
            int clipWidth, int clipHeight)
    {
        setBounds(x, y, width, height);
    }
}
