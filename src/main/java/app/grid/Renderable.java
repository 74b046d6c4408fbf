package app.grid;

/**
 * Child element of a {@link GridGroup} that receives change notifications.
 */
public interface Renderable {
    /**
     * Passes a change set to this element.
     *
     * @param changes the change set
     */
    void render(ChangeSet changes);

    /**
     * Reports whether this element is currently active.
     *
     * @return {@code true} if the element is active; {@code false} otherwise
     */
    boolean isActive();
}
