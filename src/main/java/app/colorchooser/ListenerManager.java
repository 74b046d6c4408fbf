/*
 * Layout helper that connects and disconnects one event listener to form controls according to
 * each control's type, after giving the base helper the first chance. bindListener and
 * unbindListener follow the same type order, so a listener added by one can be taken off by the
 * other; both return true when some branch handled the component, and false for labels, titled
 * panels and unknown types. findListenerHolder walks up the parent chain to the nearest FormPanel
 * or BaseDialog, the object used as the listener.
 */
package app.colorchooser;

import com.mirafen.GridLayoutHelper;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.EventListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class ListenerManager extends GridLayoutHelper {
	public ListenerManager() {
		super();
	}

	protected final boolean bindListener(EventListener eventlistener, Component component) 
	{
		// Local types are tried only when the base helper returns false; labels and titled panels
		// are display-only and never take a listener.
		if (!super.bindListener(eventlistener, component))
			if (component instanceof JLabel)
				return false;
			else if (component instanceof TitledPanel)
				return false;
			else 
			{
				// The listener is cast to whichever interface the control expects, so one listener
				// must implement ActionListener, FocusListener and ChangeListener to be bound to
				// every kind; a wrong type throws ClassCastException.
				if (component instanceof JComboBox)
					((JComboBox) component)
							.addActionListener((ActionListener) eventlistener);
				else if (component instanceof ListPanel)
					((ListPanel) component).addSelectionListener(eventlistener);
				else if (component instanceof TextAreaScroll)
				{
					// A text area gets both a focus listener and a document listener, so edits and
					// focus changes both reach the holder.
					TextAreaScroll scrollarea = (TextAreaScroll) component;
					scrollarea.getTextArea().addFocusListener(
							(FocusListener) eventlistener);
					scrollarea.addDocumentListener2(eventlistener);
				} else if (component instanceof NumberSpinner)
					((NumberSpinner) component)
							.addChangeListener((ActionListener) eventlistener);
				else if (component instanceof PaletteColorButton)
					((PaletteColorButton) component)
							.addActionListener((ActionListener) eventlistener, "chooserChanged");
				else if (component instanceof RadioPanel)
					((RadioPanel) component)
							.addActionListener((ActionListener) eventlistener);
				else if (component instanceof ColorSource)
					((ColorSource) component)
							.addActionListener((ActionListener) eventlistener);
				else if (component instanceof JTabbedPane)
					((JTabbedPane) component)
							.addChangeListener((ChangeListener) eventlistener);
				else if (component instanceof JSlider)
					((JSlider) component)
							.addChangeListener((ChangeListener) eventlistener);
				else
					return false;
			}
		// Reached when the base helper or one of the branches above handled the component.
		return true;
	}

	// nearest enclosing form panel or dialog
	protected final EventListener findListenerHolder(Component component) {
		// Returns null when no ancestor is a FormPanel or BaseDialog; a matching ancestor that
		// does not implement EventListener fails the cast with ClassCastException.
		do {
			if (component == null)
				break;
			if ((component instanceof FormPanel)
					|| (component instanceof BaseDialog))
				break;
			component = component.getParent();
		} while (true);
		return (EventListener) component;
	}

	protected final boolean unbindListener(EventListener eventlistener,
			Component component) {
		// Same type order as bindListener, so each registration made there has a matching removal
		// here.
		if (!super.unbindListener(eventlistener, component))
			if (component instanceof JLabel)
				return false;
			else if (component instanceof TitledPanel)
				return false;
			else 
			{
				if (component instanceof JComboBox)
					((JComboBox) component)
							.removeActionListener((ActionListener) eventlistener);
				else if (component instanceof ListPanel)
					((ListPanel) component)
							.removeSelectionListener(eventlistener);
				else if (component instanceof TextAreaScroll) 
				{
					TextAreaScroll scrollarea = (TextAreaScroll) component;
					scrollarea.getTextArea().removeFocusListener(
							(FocusListener) eventlistener);
					scrollarea.removeDocumentListener2(eventlistener);
				} else if (component instanceof NumberSpinner)
					((NumberSpinner) component)
							.removeChangeListener((ActionListener) eventlistener);
				else if (component instanceof PaletteColorButton)
					((PaletteColorButton) component)
							.removeActionListener((ActionListener) eventlistener);
				else if (component instanceof RadioPanel)
					((RadioPanel) component)
							.removeActionListener((ActionListener) eventlistener);
				else if (component instanceof ColorSource)
					((ColorSource) component)
							.removeActionListener((ActionListener) eventlistener);
				else if (component instanceof JTabbedPane)
					((JTabbedPane) component)
							.removeChangeListener((ChangeListener) eventlistener);
				else if (component instanceof JSlider)
					((JSlider) component)
							.removeChangeListener((ChangeListener) eventlistener);
				else
					return false;
			}
		return true;
	}
}
