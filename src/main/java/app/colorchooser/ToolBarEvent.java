/*
 * Event from ToolBar that carries either a button index with that button's selection, or a combo
 * index with the selected text; the fields of the other kind keep their defaults of 0, false or
 * null.
 */
package app.colorchooser;

import java.util.EventObject;

public class ToolBarEvent extends EventObject {
	private short buttonIndex;
	private short comboIndex;
	private String comboText;
	private boolean buttonPressed;

	ToolBarEvent(ToolBar eventsource, short btn, boolean flag) {
		super(eventsource);
		buttonIndex = btn;
		buttonPressed = flag;
	}

	ToolBarEvent(ToolBar toolbar, short c, String s) {
		super(toolbar);
		comboIndex = c;
		comboText = s;
	}

	public final short getButtonIndex() {
		return buttonIndex;
	}

	public final short getComboIndex() {
		return comboIndex;
	}

	public final String getComboText() {
		return comboText;
	}

	public final boolean isButtonPressed() {
		return buttonPressed;
	}
}
