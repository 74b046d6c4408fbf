/*
 * Base for modal or modeless dialogs anchored to a grid cell component: the constructor parents
 * the dialog on the nearest enclosing JFrame and registers the dialog as its own window, focus and
 * key listener. OK, Enter in a text field, and confirm() close the dialog normally. Cancel, Escape
 * and the window close box go through cancel(), which records the cancellation before disposing.
 * show() positions the dialog near the owner before making it visible. When the window closes,
 * focus returns to the owner and the listeners are detached.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public abstract class CellDialog
	extends JDialog
	implements WindowListener, ActionListener, FocusListener, KeyListener, ChangeListener, DocumentListener, ListSelectionListener
{
	/**
	 * Component the dialog is anchored to; positionDialog measures it and windowClosed gives focus
	 * back to it, then clears it.
	 */
	protected Component owner;
	
	public JButton okButton;
	public JButton cancelButton;

	private boolean cancelled;
	private boolean restoreFocus;
	/**
	 * Guards dispose so the dialog is hidden and disposed at most once, even when cancel and
	 * window events both reach it.
	 */
	private boolean disposed;
	
	protected CellDialog(Component owner, String title, boolean modal)
	{
		super(findFrame(owner), title, modal);

		this.owner = owner;
		this.addWindowListener(this);
		this.addFocusListener(this);
		this.addKeyListener(this);
		
		this.okButton = new JButton("OK");
		this.cancelButton = new JButton("Cancel");

		// Makes Enter trigger okButton through the root pane, in addition to the explicit Enter
		// handling in keyPressed.
		this.getRootPane().setDefaultButton(this.okButton);
		
		this.restoreFocus = true;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == okButton)
		{
			confirm();
		}
		else if (source == cancelButton)
		{
			cancel();
		}
	}

	protected final void cancel()
	{
		// Set before dispose so isCancelled already reports true to code that runs after the
		// dialog closes.
		cancelled = true;
		dispose();
	}

	public final void changedUpdate(DocumentEvent e)
	{
	}

	protected GridLayoutHelper createPanel()
	{
		return new GridLayoutHelper();
	}

	public final void dispose()
	{
		if (!disposed)
		{
			disposed = true;

			// force the dialog to dissappear strait away
		
			setVisible(false);
			
			super.dispose();
		}
	}

	public final void focusGained(FocusEvent e)
	{
		// Selects all text when a text component gains focus, for components that have this dialog
		// registered as their focus listener.
		if (e.getSource() instanceof JTextComponent)
		{
			((JTextComponent)e.getSource()).selectAll();
		}
	}

	public final void focusLost(FocusEvent e)
	{
		if (e.getSource() instanceof JTextComponent)
		{
			((JTextComponent)e.getSource()).select(0,0);
		}
	}

	protected JComponent getDefaultFocus()
	{
		return okButton;
	}

	public final Insets getInsets()
	{
		Insets insets = super.getInsets();

		// Adds a 10 pixel margin on every side to the insets the window reports.
		insets = new Insets(insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10);

		return insets;
	}

	protected final static JFrame findFrame(Component c)
	{
		// Walks up the parent chain; if there is no JFrame ancestor, or c is null, a new unshown
		// JFrame becomes the dialog's parent.
		while (c != null && !(c instanceof JFrame))
		{
			c = c.getParent();
		}

		if (c != null)
		{
			return (JFrame)c;
		}

		return new JFrame();
	}

	public final void insertUpdate(DocumentEvent e)
	{
		onTextChanged();
	}

	public final void keyPressed(KeyEvent e)
	{
		int keyCode = e.getKeyCode();

		// Escape cancels from any source. Enter confirms only when it comes from a JTextField.
		if (keyCode == KeyEvent.VK_ESCAPE)
		{
			cancel();
		}
		else if (keyCode == KeyEvent.VK_ENTER &&
				 e.getSource() instanceof JTextField)
		{
			confirm();
		}
	}

	public final void keyReleased(KeyEvent e)
	{
	}

	public final void keyTyped(KeyEvent e)
	{
	}

	protected void confirm()
	{
		// Confirming only disposes the dialog, so cancelled stays false; subclasses may override
		// this to act first.
		dispose();
	}

	public final void removeUpdate(DocumentEvent e)
	{
		onTextChanged();
	}

	protected final void positionDialog()
	{
		// work out the maximum dimensions of the dialog

		pack();

		Dimension d = getSize();

		// work out the dimensions of the screen

		Toolkit tools = getToolkit();

		Dimension screen = tools.getScreenSize();

		// get the dimensions of the cell that owns the dialog

		Dimension owner = this.owner.getSize();

		Point ownerLocation = this.owner.getLocationOnScreen();

		double xoffset = 0.20;

		double yoffset = 0.20;

		// calculate the pixel offset based on the percentage

		int xpixels = (int)(xoffset * owner.width);

		int ypixels = (int)(yoffset * owner.height);

		// calculate the initial location of the dialog

		int x = ownerLocation.x + xpixels;

		int y = ownerLocation.y + ypixels;

		// calculate the spare screen space

		double xspare = 0.10;

		double yspare = 0.10;

		// calculate the pixel offset based on the percentage

		int xSpareSpace = (int) (screen.width * xspare);

		int ySpareSpace = (int) (screen.height * yspare);

		// if the dialog extends outside the visible region of
		// the screen then make sure it ends up in about place

		if (screen.width - x - xSpareSpace < d.width)
		{
			x = screen.width - d.width - xSpareSpace;
		}

		if (screen.height - y - ySpareSpace < d.height)
		{
			y = screen.height - d.height - ySpareSpace;
		}

		// find the top left of the dialog

		Point left = new Point(Math.max(x, 0), Math.max(y, 0));

		// position the dialog where we want it

		setLocation(left);

		// use a null layout so we can size and position our
		// own components

		getContentPane().setLayout(null);
	}

	public void show()
	{
		positionDialog();

		setResizable(false);

		// Flushes pending repaints before the dialog appears.
		RepaintManager.currentManager(this).paintDirtyRegions();

		super.show();
	}

	public final void stateChanged(ChangeEvent e)
	{
	}

	protected final void onTextChanged()
	{
	}

	public final void valueChanged(ListSelectionEvent e)
	{
	}
	
	public final boolean isCancelled()
	{
		return cancelled;
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
		try
		{
			if (restoreFocus)
			{
				// Skipped when restoreFocus is false; the constructor sets it to true.
				owner.requestFocus();
			}

			owner = null;

			removeWindowListener(this);
			removeFocusListener(this);
			removeKeyListener(this);

			// remove any text caret from the focus owner

			Component focusOwner = this.getFocusOwner();

			if (focusOwner instanceof JTextComponent)
			{
				((JTextComponent)focusOwner).setCaret(null);
			}

			// Component teardown goes through whatever helper createPanel returns, so a subclass
			// that overrides createPanel controls the teardown. Any Throwable raised during
			// cleanup is swallowed.
			GridLayoutHelper l = createPanel();

			l.removeComponents(this);
		}
		catch (Throwable t)
		{
		}
	}

	public final void windowClosing(WindowEvent e)
	{
		cancel();
	}

	public final void windowDeactivated(WindowEvent e)
	{
	}

	public final void windowDeiconified(WindowEvent e)
	{
	}

	public final void windowIconified(WindowEvent e)
	{
	}

	public final void windowOpened(WindowEvent e)
	{
        // Copies the content pane background to the window itself, then focuses getDefaultFocus(),
        // which is okButton unless a subclass overrides it.
        setBackground(getContentPane().getBackground());

	    getDefaultFocus().requestFocus();
	}
}
