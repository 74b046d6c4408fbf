package app.grid;

import app.control.TextControl;
import app.control.Widget;
import app.model.CellBase;

import java.util.Vector;

/**
 * Container managing a set of {@link Renderable} children. It holds the
 * {@link GridView} of its model and a default {@link GridCell}.
 */
public class GridGroup extends CellBase {
    /**
     * Managed collection of renderable children.
     */
    public Vector children = new Vector();
    /**
     * Default cell used when no other cell is active.
     */
    protected GridCell defaultNode;
    /**
     * Currently active cell.
     */
    protected GridCell currentNode;
    /**
     * Underlying model.
     */
    SheetComponent size;
    /**
     * View of the model.
     */
    GridView view;

    /**
     * Creates a new {@code GridGroup} bound to the given model and
     * initializes the default cell.
     *
     * @param m the backing model associated with this container
     */
    public GridGroup(SheetComponent m) {
        size = m;
        view = size.getPeer();
        currentNode = defaultNode = new GridCell(this, (short) 0, false);
    }


    /**
     * Passes the changes to all attached children.
     *
     * @param changes a {@link ChangeSet} containing state changes
     */
    public final void render(ChangeSet changes) {
        int count = children.size();

        for (int i = 0; i < count; i++) {
            Renderable child = (Renderable) children.elementAt(i);
            child.render(changes);
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param widget the event source
     */
    public void onEvent(Widget widget) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param widget the event source
     */
    public void onDetach(Widget widget) {
    }

    /**
     * Returns the view of the model.
     *
     * @return the internal {@link GridView}
     */
    public final GridView getView() {
        return view;
    }

    /**
     * Returns the currently active cell node.
     *
     * @return the current {@link GridCell}
     */
    public final GridCell getCurrentNode() {
        return currentNode;
    }

    /**
     * Returns the backing model associated with this group.
     *
     * @return the backing model
     */
    public final SheetComponent getModel() {
        return size;
    }

    /**
     * Maps to {@link GridView#isLoaded()}.
     *
     * @return {@code true} if the view is loaded
     */
    public final boolean isViewReady() {
        return view.isLoaded();
    }

    /**
     * Mirrors {@link GridView#isSaved()}.
     *
     * @return the view state
     */
    public final boolean isFocused() {
        return view.isSaved();
    }

    /**
     * Mirrors {@link GridView#isDisplayed()}.
     *
     * @return the view state
     */
    public final boolean isModified() {
        return view.isDisplayed();
    }

    /**
     * Handles a key press.
     *
     * @param widget key event source
     * @param index    key code
     * @return {@code false} by default
     */
    public boolean onKeyPress(Widget widget, int index) {
        return false;
    }

    /**
     * Handles key release interactions.
     *
     * @param widget key event source
     * @param index    key code
     * @return {@code false}
     */
    public final boolean onKeyRelease(Widget widget, int index) {
        return false;
    }

    /**
     * Processes character typing events.
     *
     * @param widget char event source
     * @param c character being typed
     * @return {@code false} by default
     */
    public boolean onCharTyped(Widget widget, char c) {
        return false;
    }

    /**
     * Handles mouse press events.
     *
     * @param widget    event source
     * @param modifiers first event value
     * @param y         second event value
     * @return {@code true}
     */
    public final boolean onMouseDown(Widget widget, int modifiers, int y) {
        return true;
    }

    /**
     * Processes mouse movement events.
     *
     * @param widget    event source
     * @param modifiers first event value
     * @param y         second event value
     * @return {@code true} by default
     */
    public boolean onMouseMove(Widget widget, int modifiers, int y) {
        return true;
    }

    /**
     * Handles mouse release actions.
     *
     * @param widget    event source
     * @param modifiers first event value
     * @param y         second event value
     * @return {@code true} by default
     */
    public boolean onMouseUp(Widget widget, int modifiers, int y) {
        return true;
    }

    /**
     * Handles double-click interactions.
     *
     * @param widget    event source
     * @param modifiers first event value
     * @param y         second event value
     * @return {@code true} by default
     */
    public boolean onDoubleClick(Widget widget, int modifiers, int y) {
        return true;
    }

    /**
     * Sets the default cell as active and returns it.
     *
     * @return the activated default {@link GridCell}
     */
    public GridCell activateNode() {
        currentNode = defaultNode;
        return currentNode;
    }

    /**
     * Passes the value to {@link GridView#measureFont(short)}.
     *
     * @param component value passed to the view
     */
    public final void setCurrentIndex(short component) {
        view.measureFont(component);
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param listener the text control
     */
    public void attachListener(TextControl listener) {
    }

    /**
     * Tests whether any child is active.
     *
     * @return {@code true} if at least one child is active
     */
    public final boolean hasActiveChild() {
        int count = children.size();

        for (int i = 0; i < count; i++) {
            Renderable child = (Renderable) children.elementAt(i);
            if (child.isActive()) {
                return true;
            }
        }

        return false;
    }

}
