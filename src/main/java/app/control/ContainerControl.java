package app.control;

/**
 * A Container control groups hosts in such a way that only one of them is
 * visible and active at once.
 */
public interface ContainerControl extends HostControl {

/**
 * Fires activation of the control.
 */
public void activate();


/**
 * Makes the specified host currently visible and active in this container.
 */
public void setIndex(int index);

} // interface ContainerControl
