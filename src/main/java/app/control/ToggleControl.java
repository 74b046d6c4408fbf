package app.control;

/**
 * A Toggle control can be switched between selected (pushed) and deselected
 * (unpushed) states.
 */
public interface ToggleControl extends Widget {

/**
 * Fires activation of the control.
 */
public void activate();


/**
 * Returns true if the control is in selected (pushed) state.
 */
public boolean isSelected();


/**
 * Revises its label.
 */
public void setLabel(String label);


/**
 * Changes the selection status of the control.
 */
public void setSelected(boolean select);

} // interface ToggleControl
