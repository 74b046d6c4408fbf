package com.mirafen;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

import app.control.ToggleControl;
import app.control.Widget;
import app.grid.SheetComponent;

/**
 * A check box whose painting, mouse and action handling are passed on to a
 * ChartUiHandler.
 */
public class CheckBoxControl extends JCheckBox implements ActionListener, ToggleControl

{

	public static final long serialVersionUID = 1L;
	/**
	 * Transient fields are skipped by Java serialization, so after deserialization both of these
	 * are null.
	 */
	private transient ChartUiHandler paint;
    private transient SheetComponent model;

    /**
     * Creates a new check box using the default settings.
     */

    public CheckBoxControl(SheetComponent model)
    {

        // The box never requests focus on a click, which matches isFocusable returning false.
        this.setRequestFocusEnabled(false);
        this.model=model;
        // AbstractButton has its own getModel, so a small target stands for the box.
        this.paint=new ChartUiHandler(new Paintable() {
            public Widget getRenderer() { return CheckBoxControl.this; }
            public SheetComponent getModel() { return CheckBoxControl.this.model; }
            public void handleMouse(MouseEvent e) { CheckBoxControl.this.handleMouse(e); }
            public void paint2(Graphics g) { CheckBoxControl.this.paint2(g); }
        });
        // Registers itself as listener, so each action event on the box reaches the handler.
        addActionListener(this);
       
    }


  
    public final void actionPerformed(ActionEvent e)
    {
        
        paint.onAction(e);
        
    }
        
    
    public final void destroy() {
        
        
    }


    

    /**
     * Defines the component that is doing the painting
     */
    public final Widget getRenderer() {
        return this;
    }


    /**
     * Defines the gui element that this paintable represents
     */
    public final SheetComponent getSheetComponent() {
        
        return model;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
        // Painting goes through the handler. paint2 is the way to reach JCheckBox's own painting.
        paint.paint(g);
        
    }


    protected final void processMouseEvent(MouseEvent me) {
        // Mouse events go to the handler. handleMouse passes them back to the JCheckBox processing
        // this method overrides.
        paint.onMouse((MouseEvent)me);
        
    }


    public final void activate() {
        paint.activate();
        
    }


    public final void setBoundsWithClip(int left, int top, int width, int height, int clipLeft,
            int clipTop, int clipWidth, int clipHeight) {
        paint.setBoundsWithClip(left, top, width, height, clipLeft, clipTop, clipWidth, clipHeight);
        
    }


    public final void paint2(Graphics g) {
       // Calls the superclass directly, so this does not come back through the handler.
       super.paint(g);
        
    }


    public final void handleMouse(MouseEvent me) {
       super.processMouseEvent((MouseEvent)me);
        
    }

}
