/*
 * Provides a modal dialog base: subclasses place controls through addComponent and read the
 * outcome after show returns. Clicks and Enter presses are routed by source to ok, cancel,
 * yesAction or no. Each of those sets at most one result flag and disposes the dialog. Escape and
 * the window close box both go through cancel. The flags are never cleared, so one instance
 * reports one outcome.
 */
package app.print;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class ChoiceDialog extends Dialog implements KeyListener, WindowListener, ActionListener, FocusListener
{
	// FIELDS

	protected transient Component owner;
	protected transient Button okButton, cancelButton,yesButton, noButton;
	transient GridBagLayout layout;
	transient GridBagConstraints constraints;
	transient boolean cancelled, yes, no;
	
	// CONSTRUCTORS

	public ChoiceDialog(Frame owner)
	{
		// The true argument makes the dialog modal, so show blocks its caller until one of the
		// actions disposes the dialog.
		super(owner, true);
		this.owner = owner;
		okButton = new Button("OK");
		cancelButton = new Button("Cancel");
		yesButton = new Button("Yes");
		noButton = new Button("No");
	
       	layout = new GridBagLayout();
		constraints = new GridBagConstraints();
        setBackground(ViewHost.controlColor);
        setFont(new Font("SansSerif", Font.PLAIN, 11));
        addWindowListener(this);
        addFocusListener(this);
    }

    public final void actionPerformed(ActionEvent event)
    {
		Object component = event.getSource();
		  if (component == okButton)
		  	ok();
		  else
		    if (component == cancelButton) 
			  cancel();
		  	else
		  	   if (component == yesButton)
		  	    yesAction();
		  	   else
		  	      if(component == noButton)
		  	         no();
    }
   
    protected void cancel()
	{
		this.cancelled = true;
		dispose();
	}

	public final void focusGained(FocusEvent event)
	{
	}

	public final void focusLost(FocusEvent event)
	{
	}
	
	public final Insets getInsets()
	{
		Insets insets = super.getInsets();
		// Adds a 10-pixel margin on every side of the frame insets, so laid-out controls keep
		// clear of the border.
		return (new Insets(insets.top + 10, insets.left +10, insets.bottom + 10, insets.right + 10));
	}

	protected final void addComponent(Component component, int gridX, int gridY, int gridWidth, int gridHeight, int ratioX, int ratioY, int padX, int padY, Insets paddingInsets, int fill, int anchor)
	{
		this.addComponent(this, component, gridX, gridY, gridWidth, gridHeight, ratioX, ratioY, padX, padY, paddingInsets, fill, anchor);
	}

	protected final void addComponent(Container container, Component component, int gridX, int gridY, int gridWidth, int gridHeight, int ratioX, int ratioY, int padX, int padY, Insets paddingInsets, int fill, int anchor)
	{
		// All calls share one constraints object and one layout. setConstraints stores a copy per
		// component, so refilling the object for the next component leaves earlier ones unchanged.
		constraints.gridx = gridX;
		constraints.gridy = gridY;
		constraints.gridwidth = gridWidth;
		constraints.gridheight = gridHeight;
		constraints.weightx = ratioX;
		constraints.weighty = ratioY;
		constraints.ipadx = padX;
		constraints.ipady = padY;
		constraints.insets = paddingInsets;
		constraints.fill = fill;
		constraints.anchor = anchor;
		layout.setConstraints(component, constraints);
		container.setLayout(layout);
		container.add(component);
		if (component instanceof Label)
			return;
		component.addKeyListener(this);
		// Text components get the window colours and only the key listener, never the action
		// listener, so Enter in a text field reaches keyPressed and ends in ok.
		if (component instanceof TextComponent)
		{
			component.setBackground(ViewHost.windowColor);
			component.setForeground(ViewHost.windowTextColor);
			return;
		}
		if (component instanceof Button)
			((Button)component).addActionListener(this);
	}

	public final boolean isCancelled()
	{
		return this.cancelled;
	}

	// RESULTS

	public final boolean isNo()
	{
		return (this.no);
	}

	public final boolean isYes()
	{
		return (this.yes);
	}

	// EVENTS

	public void keyPressed(KeyEvent event)
	{
		int key = event.getKeyCode();
		// Escape cancels from any component that got the key listener through addComponent, which
		// excludes labels.
		if (key == KeyEvent.VK_ESCAPE)
		{
			cancel();
			return;
		}
		// Enter acts on its source: the cancel, yes and no buttons run their own actions, and any
		// other source, including the OK button and text fields, falls through to the final else
		// and calls ok.
		if (key == KeyEvent.VK_ENTER)
		{
			Object component = event.getSource();
			if (component == cancelButton)
				cancel();
			else
	             if (component == yesButton)
	      	        yesAction();
	      	     else
	      	       if(component == noButton)
	      	         no();
	      	
			else
				ok();
		}
	}

	public final void keyReleased(KeyEvent event)
	{
	}

	public final void keyTyped(KeyEvent event)
	{
	}
	
	protected final void no()
	{
		this.no = true;
		dispose();
	}

	/**
	 * OK sets no flag, so callers recognise it by isCancelled, isYes and isNo all returning false.
	 */
	protected final void ok()
	{
		dispose();
	}
	
	protected void positionDialog()
	{
		this.pack();
		this.setSize(this.getPreferredSize());
		Dimension desktop = this.getToolkit().getScreenSize();
		Dimension preferred = this.getSize();
		Dimension component = this.owner.getSize();
		// getLocationOnScreen throws IllegalComponentStateException unless the owner is showing,
		// so the owner must be visible before show.
		Point location = this.owner.getLocationOnScreen();
		// Starts 20% of the owner's width and height in from the owner's screen origin, then pulls
		// back so a 10% screen margin stays free at right and bottom. Example: screen 1000x800,
		// owner at (700,50) sized 500x400, dialog 300x200: x starts at 800, but 1000-800-100 is
		// 100, less than 300, so x becomes 600; y is 130 and stays.
		int x = (int)(0.20 * component.width) + location.x;
		int y = (int)(0.20 * component.height) + location.y;
		int xBorder = (int)(0.1 * desktop.width);
		int yBorder = (int)(0.1 * desktop.height);
		if ((desktop.width - x - xBorder) < preferred.width)
			x = desktop.width - preferred.width - xBorder;
		if ((desktop.height - y - yBorder) < preferred.height)
			y = desktop.height - preferred.height - yBorder;
		this.setLocation(Math.max(x, 0), Math.max(y, 0));
	}

	public void show()
	{
		this.positionDialog();
		this.setResizable(false);
		// Being modal, this returns only after the dialog is disposed, when the result getters
		// already hold the outcome.
		super.show();
	}

	// EVENTS

	public final void windowActivated(WindowEvent event)
	{
	}

	public final void windowClosed(WindowEvent event)
	{
	}

	public final void windowClosing(WindowEvent event)
	{
        // Closing the window counts as Cancel.
        this.cancel();
    }

	public final void windowDeactivated(WindowEvent event)
	{
	}

	public final void windowDeiconified(WindowEvent event)
	{
	}

	public final void windowIconified(WindowEvent event)
	{
	}

	public void windowOpened(WindowEvent event)
	{
	}
	
	protected final void yesAction()
	{
		this.yes = true;
		dispose();
	}
}
