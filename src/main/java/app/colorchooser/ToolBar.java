/*
 * Strip of fixed-size image buttons and other components in a left-aligned flow, with hover and
 * press looks and status-bar hints. Buttons and components sit in arrays sized at construction and
 * indexed by the caller's numbers. The mouse handlers track hoveredButton and pressed, so a
 * release fires only when the press began on the button still under the pointer. Button releases
 * and combo selections reach ItemListener2 listeners as ToolBarEvents, through notifyAdded and
 * notifyRemoved respectively. Hints go to the status bar of the DesignerFrame that is the view's
 * parent.
 */
package app.colorchooser;

import com.mirafen.View;
import com.mirafen.designer.DesignerFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ToolBar extends JPanel implements MouseListener, ItemListener {
	/**
	 * Slots are filled by addComponent and addButton at the caller's index; slots never filled
	 * stay null.
	 */
	private Component components[];
	private ImagePanel buttons[];
	private Vector listeners;
	private ImagePanel hoveredButton;
	
	short hoveredIndex;
	short hoveredComponentIndex;

	private View view;
	boolean pressed;
	
	public ToolBar(View focus, short l1, short l2) {
		super();
		view = focus;
		buttons = new ImagePanel[l1];
		components = new Component[l2];
		// 28 pixels high: 22-pixel buttons plus the 3-pixel top and bottom insets from getInsets.
		this.setPreferredSize(new Dimension(28, 28));
		// 0 is FlowLayout.LEFT, with no gaps between items.
		FlowLayout f = new FlowLayout(0, 0, 0);
		this.setLayout(f);
	}

	public final void addButton(Image image, short c, Color color) {
		ImagePanel titledpanel = new ImagePanel(image);
		titledpanel.setAccentColor(color);
		// The index given here is the one later reported in that button's events; reusing an index
		// replaces the slot, but the older panel stays in the bar.
		buttons[c] = titledpanel;
		titledpanel.setPreferredSize(new Dimension(22, 22));
		this.add((Component) (titledpanel));
		titledpanel.addMouseListener(this);
	}

	public final void addButton(Image image, short c) {
		ImagePanel titledpanel = new ImagePanel(image);
		buttons[c] = titledpanel;
		titledpanel.setPreferredSize(new Dimension(22, 22));
		this.add((Component) (titledpanel));
		titledpanel.addMouseListener(this);
	}

	public final void addComponent(Component component1, short c) {
		components[c] = component1;
		this.add(component1);
		component1.addMouseListener(this);
		// Combo boxes also report selections through itemStateChanged.
		if (component1 instanceof JComboBox)
			((JComboBox) component1).addItemListener(this);
	}

	public final void addSpacers(int i) {
		for (int j = 1; j <= i; j++) {
			// Spacers are 14 pixels wide, have no image, and are neither stored in buttons nor
			// given mouse listeners.
			ImagePanel titledpanel = new ImagePanel(null);
			titledpanel.setPreferredSize(new Dimension(14, 22));
			titledpanel.setSpacer(true);
			this.add((Component) (titledpanel));
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);

	}

	public final Insets getInsets() {
		Insets insets1 = super.getInsets();
		// For example zero base insets become top 3, left 5, bottom 3, right 5.
		return new Insets(insets1.top + 3, insets1.left + 5, insets1.bottom + 3, insets1.right + 5);
	}

	public final void mouseClicked(MouseEvent mouseevent) {
	}

	public final void mousePressed(MouseEvent mouseevent) {
		if (mouseevent.getSource() instanceof ImagePanel) {
			ImagePanel titledpanel = (ImagePanel) mouseevent.getSource();
			// A press counts only on the hovered button; state 2 is also the look setButtonState
			// gives selected buttons.
			if (titledpanel == hoveredButton) {
				titledpanel.setState((short)2);
				pressed = true;
			}
		}
	}

	public void mouseReleased(MouseEvent mouseevent) {
		if ((mouseevent.getSource() instanceof ImagePanel) && pressed) {
			ImagePanel titledpanel = (ImagePanel) mouseevent.getSource();
			if (titledpanel == hoveredButton) {
				// Selected buttons keep the pressed look; others return to the hover look, state
				// 1.
				if (!titledpanel.isSelected())
					titledpanel.setState((short)1);
				// The index is found by identity search, and the event carries the button's
				// current selection, which the release itself does not change.
				for (short c = 0; c < buttons.length; c++)
					if (titledpanel == buttons[c]) {
						fireButtonEvent(c, titledpanel.isSelected());
						break;
					}
			}
			pressed = false;
		}
	}

	public void mouseEntered(MouseEvent mouseevent) {
		if (mouseevent.getSource() instanceof ImagePanel) {
			// The hovered button is remembered for the press and release checks.
			ImagePanel titledpanel = hoveredButton = (ImagePanel) mouseevent
					.getSource();
			if (!titledpanel.isSelected())
				titledpanel.setState((short)1);
			for (short c = 0; c < buttons.length; c++)
				if (titledpanel == buttons[c]) {
					hoveredIndex = c;
					showHint(c);
					break;
				}

		} else {
			Component component1 = (Component) mouseevent.getSource();
			for (short c1 = 0; c1 < components.length; c1++) {
				if (component1 != components[c1])
					continue;
				hoveredComponentIndex = c1;
				// Component hints are numbered after all button hints: with 10 buttons, component
				// 2 uses hint 12.
				showHint(buttons.length + c1);
				break;
			}

		}
	}

	public final void mouseExited(MouseEvent mouseevent) {
		if (mouseevent.getSource() instanceof ImagePanel) {
			hoveredButton = null;
			ImagePanel titledpanel = (ImagePanel) mouseevent.getSource();
			if (!titledpanel.isSelected())
				titledpanel.setState((short)0);
			// Leaving cancels a press, so releasing elsewhere fires nothing.
			pressed = false;
		}
		// Every exit, from a button or a component, sets the status bar from hint 31.
		showHint(31);
	}

	public final void setButtonState(int btn, boolean flag, boolean flag1) {
		for (short c = 0; c < buttons.length; c++)
			if (flag && buttons[c].isSelected() && c != btn && flag1) {
				buttons[c].setSelected(false);
				buttons[c].setState((short)0);
			} else if (c == btn) {
				buttons[c].setSelected(flag);
				buttons[c]
						.setState(flag ? (short)2 : 
								   (short)(buttons[c] != hoveredButton ? 0 : 1));
			}
	}

	public final void selectComboItem(short i, String s) {
		JComboBox combobox = (JComboBox) components[i];
		// Items are compared with equals, and the index is set only when it differs, so
		// reselecting the current item fires no item event; no match changes nothing.
		for (int j = 0; j < combobox.getItemCount(); j++)
			if (combobox.getItemAt(j).equals(s)) {
				if (combobox.getSelectedIndex() != j)
					combobox.setSelectedIndex(j);
				break;
			}

	}

	// hint 31 falls back to the frame's current message when one is set
	public final void showHint(int i) {
		// The view's parent must be a DesignerFrame, or this cast throws ClassCastException.
		DesignerFrame vspreadsheetcoderesources = (DesignerFrame) view
				.getParent();
		vspreadsheetcoderesources.statusBar.showMessage((i != 31 || vspreadsheetcoderesources.currentMessage == null
				) ? Messages.getMessage(i) : vspreadsheetcoderesources.currentMessage);
	}

	public final void requestFocus() {
	}

	public final ImagePanel getButton(int i) {
		return buttons[i];
	}

	public final void itemStateChanged(ItemEvent itemevent) {
		JComboBox combobox = (JComboBox) itemevent.getSource();
		for (short c = 0; c < components.length; c++)
			if (combobox == components[c]) {
				String s = (String) combobox.getSelectedItem();
				// A selection change delivers a DESELECTED and a SELECTED event; only SELECTED
				// with a non-null item is forwarded, so listeners hear once per change.
				if (s != null && itemevent.getStateChange() == ItemEvent.SELECTED)
					fireComboEvent(c, s);
				break;
			}

	}

	public final void addToolBarListener(ItemListener2 itemlistener2) {
		if (listeners == null)
			listeners = new Vector(1);
		listeners.addElement(itemlistener2);
	}

	private void fireButtonEvent(short c, boolean flag) {
		if (listeners != null) {
			ToolBarEvent toolbarevent = new ToolBarEvent(this, c, flag);
			// Listeners run in the order added; with none registered nothing happens.
			for (int j = 0; j < listeners.size(); j++)
				((ItemListener2) listeners.elementAt(j))
						.notifyAdded(toolbarevent);

		}
	}

	private void fireComboEvent(short c, String s) {
		if (listeners != null) {
			ToolBarEvent toolbarevent = new ToolBarEvent(this, c, s);
			for (int j = 0; j < listeners.size(); j++)
				((ItemListener2) listeners.elementAt(j))
						.notifyRemoved(toolbarevent);

		}
	}
}
