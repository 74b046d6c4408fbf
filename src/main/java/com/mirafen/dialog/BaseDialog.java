/*
 * Base class for the dialogs. It extends JDialog, owns a View, and creates OK, Cancel and Apply
 * buttons. It implements every listener interface it wires, so addToGrid and registerListeners can
 * place a component and hook its events to a dialog or child panel in one call. When the dialog
 * becomes displayable it sizes itself and places itself relative to the view. It also holds a
 * value with a unit type, which getValue converts through the view between character widths,
 * centimetres and inches. accept records acceptance before disposing, and isAccepted lets the
 * caller read that result afterwards.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public abstract class BaseDialog extends JDialog
	implements KeyListener, WindowListener, ActionListener, ItemListener,
		FocusListener, TextListener, DocumentListener, ListSelectionListener {


	/**
	 * The view supplies the parent frame and the message boxes, answers the sheet and
	 * unit-conversion queries, and gets focus back when the dialog closes.
	 */
	protected View view;
		

	protected JButton	okButton;
	protected JButton	cancelButton;
	protected JButton	applyButton;

	/**
	 * One layout and one constraints object are shared by every dialog and panel. addToGrid
	 * overwrites every field of c on each call, and GridBagLayout keeps its own copy of the
	 * constraints.
	 */
	private static GridBagLayout		gridBag = new GridBagLayout();
	private static GridBagConstraints	c = new GridBagConstraints();

	/**
	 * Callers pick a gap by index: 0 is none, 1 is 10 pixels above, 2 is 10 pixels to the left,
	 * and so on.
	 */
	public static final Insets[] margins = {
		new Insets( 0, 0, 0, 0 ),
		new Insets( 10, 0, 0, 0 ),
		new Insets( 0, 10, 0, 0 ),
		new Insets( 0, 0, 10, 0 ),
		new Insets( 0, 0, 0, 10 ),
		new Insets( 10, 10, 0, 0 ),
		new Insets( 5, 10, 0, 0 ),
		new Insets( 0,  5,  0, 0 ),
		new Insets( 0, 10, 10, 0 ),
		new Insets( 0,  5, 10, 0 ),
		new Insets( 5,  0,  0, 0 ),
		new Insets( 5,  5,  5, 5 )
	};

	static boolean inLayout;

	/**
	 * value and unitType are always set together by setValue, and getValue reads value as being in
	 * unitType.
	 */
	private double value;
	private int	unitType;
	private boolean accepted;
	boolean modified;

	public BaseDialog( View view, boolean modal ) {
		// The view's frame becomes the owner, so a modal dialog blocks that frame.
		super( view.getParentFrame(), modal );

		// The dialog listens to its own window and focus events, and the handlers below act on
		// them.
		addWindowListener( this );
		addFocusListener( this );

		this.view = view;

		okButton = new JButton( DialogResources.getLabel(
			(short) 0 ) );
		cancelButton = new JButton( DialogResources.getLabel(
			(short) 1 ) );
		applyButton = new JButton( DialogResources.getLabel(
			(short) 2 ) );

		setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
	}

	public final Insets getInsets() {
		Insets insets = super.getInsets();

		// Adds a 10-pixel border on every side of whatever the window decorations take.
		return new Insets( insets.top + 10, insets.left + 10, insets.bottom + 10,
			insets.right + 10 );
	}

	public final void addNotify() {
		super.addNotify();
		// Sizing and placing happen each time the dialog becomes displayable, once the native peer
		// exists.
		positionDialog();
	}

	protected final void positionDialog() {
		pack();
		setSize( getPreferredSize() );
		Dimension screenSize = getToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		Dimension viewSize = view.getSize();
		Point viewLocationOnScreen = view.getLocationOnScreen();

		// The dialog starts 20% of the view's width and height in from the view's top-left corner.
		// It is then pulled back so that 10% of the screen stays free on the right and bottom. For
		// example, with a 1000-pixel screen, a view at x=600 that is 500 wide and a 300-wide
		// dialog: x = 700, and 700+300+100 > 1000, so x becomes 600.
		int x = viewLocationOnScreen.x + (int)( viewSize.width * 0.2 );
		int y = viewLocationOnScreen.y + (int)( viewSize.height * 0.2 );
		int rightScreenBuffer = (int)(screenSize.width * 0.1);
		int downScreenBuffer = (int)(screenSize.height * 0.10);

		if( x + dialogSize.width + rightScreenBuffer > screenSize.width )
			x = screenSize.width - dialogSize.width - rightScreenBuffer;

		if( y + dialogSize.height + downScreenBuffer > screenSize.height )
			y = screenSize.height - dialogSize.height - downScreenBuffer;

		setLocation( x, y );
	}

	protected final void showError( Exception e ) {
		view.messageBox( e.getMessage(), null, (short)1 );
		// Focus returns to the dialog after the message box closes.
		requestFocus();
	}

	protected final int showMessage( String message, int type ) {
		int retval = view.messageBox( message, null, (short)type );
		requestFocus();
		return retval;
	}

	// unit types: 0 = character widths, 1 = centimetres, 2 = inches
	protected final double getValue( int newUnitType ) {
		// Starts at 0, so any unit pair not listed below returns 0.
		double newValue = 0;
		try {
			// Same unit: the stored value is returned unconverted.
			if( newUnitType == unitType )
				return value;
			else if( newUnitType == 0 &&
				unitType == 1 )
				newValue = view.twipsToCharWidth( (int)(( value / 2.54
					* 1440.0 ) + 0.5)) /
						256.0;
			else if( newUnitType == 0 &&
				unitType == 2 )
				newValue = view.twipsToCharWidth( (int)((value *
							1440.0) + 0.5))
							/ 256.0;
			else if( newUnitType == 1 &&
				unitType == 0 )
				newValue = (double)view.charWidthToTwips( (int)((value *
					256.0) + 0.5)) /
						1440.0 * 2.54;
			else if( newUnitType == 1 &&
				unitType == 2 )
				newValue = value * 2.54;
			else if( newUnitType == 2 &&
				unitType == 0 )
				newValue = (double)view.charWidthToTwips( (int)((value *
					256.0) + 0.5)) /
						1440.0;
			else if( newUnitType == 2 &&
				unitType == 1 )
				newValue = value / 2.54;
		} catch( CellException e ) {
			// On a view error, the error is shown and the stored value is returned unconverted.
			showError( e );
			newValue = value;
		}
		return newValue;
	}

	protected final void setValue( double newValue, int newUnitType ) {
		value = newValue;
		unitType = newUnitType;
	}

	protected final int getUnitType() {
		return unitType;
	}

	protected final boolean checkSheetProtection() {
		boolean confirm = true;
		try {
			// Stops at the first selected sheet that has protection on. With no sheets, the result
			// stays true.
			for( int i = 0; i < view.getNumSheets(); i++ )
				if( view.isSheetSelected( i ) )
					if( view.isEnableProtection( i ) ) {
						confirm = false;
						break;
					}
		} catch( CellException e ) {}

		if( !confirm )
			showMessage( DialogResources.getWarning( (short) 5 ),
				1 );
		return confirm;
	}

	protected boolean onApply() {
		// Not final, so subclasses can do their own applying and then call this to disable the
		// button.
		applyButton.setEnabled( false );
		return true;
	}

	public final boolean isAccepted() {
		return accepted;
	}

	protected void onCancel() {
		dispose();
	}

	protected final void accept() {
		// The flag is set before dispose so that isAccepted is already true when a modal show
		// returns.
		accepted = true;
		dispose();
	}

	// WindowListener
	public void windowOpened( WindowEvent e ) {}
	public void windowClosed( WindowEvent e ) {
		// Gives keyboard focus back to the view once the dialog is gone.
		view.requestFocus();
	}
	public final void windowClosing( WindowEvent e ) {
		// Closing from the window frame disposes without calling accept, so isAccepted stays
		// false.
		dispose();
	}
	public final void windowIconified( WindowEvent e ) {}
	public final void windowDeiconified( WindowEvent e ) {}
	public final void windowActivated( WindowEvent e ) {}
	public final void windowDeactivated( WindowEvent e ) {}

	// ActionListener for the OK, Cancel and Apply buttons
	public void actionPerformed( ActionEvent e ) {
		Object actor = e.getSource();
		if( actor == okButton )
			onCancel();
		else if( actor == cancelButton )
			accept();
		else if( actor == applyButton )
			onApply();
	}

	// KeyListener
	public void keyPressed( KeyEvent e ) {
		int code = e.getKeyCode();
		if( code == KeyEvent.VK_ESCAPE )
			accept();
		if( code == KeyEvent.VK_ENTER ) {
			Object source = e.getSource();
			if( source == cancelButton )
				accept();
			else if( source == applyButton )
				onApply();
			else
				onCancel();
		}
	}

	public final void keyTyped( KeyEvent e ) {}
	public final void keyReleased( KeyEvent e ) {}

	// ItemListener
	public void itemStateChanged( ItemEvent e ) {}

	// TextListener
	public void textValueChanged( TextEvent e ) {}

	// DocumentListener
	public void insertUpdate( DocumentEvent e ) {}
	public void removeUpdate( DocumentEvent e ) {}
	public void changedUpdate( DocumentEvent e ) {}

	// ListSelectionListener
	public void valueChanged( ListSelectionEvent e ) {}


	// FocusListener
	public void focusGained( FocusEvent e ) {
		// Tells the view a dialog is active. Only AWT TextComponents get their text selected;
		// Swing text fields fall outside this check.
		view.childIsActive();
		if( e.getSource() instanceof TextComponent )
			((TextComponent)e.getSource()).selectAll();
	}

	public final void focusLost( FocusEvent event ) {
		// Clears the selection made in focusGained.
		if( event.getSource() instanceof TextComponent )
			((TextComponent)event.getSource()).select( 0, 0 );
	}

	public static final void addToGrid( Container panel, Container target,
		Component component, int x, int y, int width, int height,
		int weightx, int weighty, int ipadx, int ipady, Insets insets,
		int fill, int anchor ) {

		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.gridheight = height;
		c.weightx = weightx;
		c.weighty = weighty;
		c.ipadx = ipadx;
		c.ipady = ipady;
		c.insets = insets;
		c.fill = fill;
		c.anchor = anchor;

		// The layout is set again on every call, so any container passed as target switches to the
		// shared GridBagLayout.
		target.setLayout( gridBag );
		gridBag.setConstraints( component, c );
		target.add( component );

		// Events go to panel, not target, so a component placed inside a section header still
		// reports to the enclosing panel.
		registerListeners( panel, component );
	}

	public static final void registerListeners( Container panel, Component component ) {
		// Nested child panels register their own components, so they get no listeners here, not
		// even focus and key.
		if( component instanceof DialogChildPanel )
			return;

		if( component instanceof ColorPalettePanel )
			((ColorPalettePanel)component).addColorListener(
				(DialogListener)panel );

		// Only the first matching branch applies. The cast to the matching listener interface
		// requires panel to implement it, or a ClassCastException is thrown.
		if( component instanceof TextComponent )
			((TextComponent)component).addTextListener(
				(TextListener)panel );
		else if( component instanceof JTextComponent )
			((JTextComponent)component).getDocument().addDocumentListener(
				(DocumentListener)panel );
		else if( component instanceof JList)
			((JList)component).addListSelectionListener(
				(ListSelectionListener)panel );
		else if( component instanceof List )
			((List)component).addItemListener( (ItemListener)panel );
		else if( component instanceof Checkbox )
			((Checkbox)component).addItemListener(
				(ItemListener)panel );
		else if( component instanceof JCheckBox ) {
			((JCheckBox)component).addItemListener( 
				(ItemListener)panel );
			((JCheckBox)component).addActionListener(
				(ActionListener)panel );
		} else if( component instanceof Choice )
			((Choice)component).addItemListener( (ItemListener)panel );
		else if( component instanceof JComboBox )
			((JComboBox)component).addItemListener( (ItemListener)panel );
		else if( component instanceof JButton )
			((JButton)component).addActionListener(
				(ActionListener)panel );
		else if( component instanceof Scrollbar )
			((Scrollbar)component).addAdjustmentListener(
				(AdjustmentListener)panel );
		else if( component instanceof JScrollBar )
			((JScrollBar)component).addAdjustmentListener(
				(AdjustmentListener)panel );
		else if( component instanceof app.colorchooser.ListPanel )
			((app.colorchooser.ListPanel)component).addSelectionListener(
				(ListSelectionListener)panel );

		// Every component except a nested child panel gets focus and key listeners, whatever its
		// type.
		component.addFocusListener( (FocusListener)panel );
		component.addKeyListener( (KeyListener)panel );
	}


}
