package app.grid;

import app.model.CellBase;

/**
 * An interactive element belonging to a {@link GridGroup}. Subclasses such as
 * {@link SheetTab} override the hook methods ({@link #isActive()},
 * {@link #refresh()}, {@link #isHidden()}, {@link #isVisible()}) to handle
 * pointer input.
 */
public class GridCell extends CellBase {
    /**
     * Group this cell belongs to.
     */
    protected GridGroup owner;
    /**
     * Index identifying this cell.
     */
    protected short index;
    /**
     * Flag value supplied at creation.
     */
    protected boolean initFlag;
    /**
     * Current flag value, initialised from the constructor argument.
     */
    protected boolean flag;

    /**
     * Creates a new cell with the given owner and initial state.
     *
     * @param owner    parent group
     * @param index    index of this cell
     * @param hidden   initial value of both flags
     */
    public GridCell(GridGroup owner, short index, boolean hidden) {
        this.owner = owner;
        this.index = index;
        this.flag = hidden;
        this.initFlag = hidden;
    }

    /**
     * Determines if this cell is currently active.
     *
     * @return {@code true} by default
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Asks the owning group's view to redraw.
     *
     * @return {@code true}
     */
    public boolean refresh() {
        owner.view.requestRedraw();
        return true;
    }

    /**
     * Returns the parent group containing this cell.
     *
     * @return the owning {@link GridGroup}
     */
    public final GridGroup getOwner() {
        return owner;
    }

    /**
     * Exposes the index assigned to this cell.
     *
     * @return the cell index
     */
    public final short getIndex() {
        return index;
    }

    /**
     * Returns the model of the owning group.
     *
     * @return the {@link SheetComponent} instance
     */
    public final SheetComponent getModel() {
        return owner.getModel();
    }

    /**
     * Returns the view's {@link GridView#getVisibleRows()} value.
     *
     * @return the row value
     */
    public final int getRow() {
        return owner.view.getVisibleRows();
    }

    /**
     * Returns the view's {@link GridView#getVisibleCols()} value.
     *
     * @return the column value
     */
    public final int getColumn() {
        return owner.view.getVisibleCols();
    }

    /**
     * Indicates if the cell is hidden.
     * Subclasses may override for dynamic behavior.
     *
     * @return {@code false} by default
     */
    public boolean isHidden() {
        return false;
    }

    /**
     * Returns the view's {@link GridView#isPrintable()} state.
     *
     * @return the view state
     */
    public final boolean isLocked() {
        return owner.view.isPrintable();
    }

    /**
     * Returns the view's {@link GridView#isSaved()} state.
     *
     * @return the view state
     */
    public final boolean isMerged() {
        return owner.view.isSaved();
    }

    /**
     * Returns the flag value supplied during construction.
     *
     * @return the initial flag
     */
    public final boolean getInitFlag() {
        return initFlag;
    }

    /**
     * Retrieves the current flag value.
     *
     * @return the current flag
     */
    public final boolean getFlag() {
        return flag;
    }

    /**
     * Returns the view's {@link GridView#isDisplayed()} state.
     *
     * @return the view state
     */
    public final boolean isWrapped() {
        return owner.view.isDisplayed();
    }

    /**
     * Subclasses override for dynamic state based behavior.
     *
     * @return {@code true} by default
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param m first value
     * @param n second value
     */
    public void layout(int m, int n) {
    }

    /**
     * Updates the index assigned to this cell.
     *
     * @param index new index value
     */
    public final void setIndex(short index) {
        this.index = index;
    }

    /**
     * @return {@code true} by default
     */
    public boolean isEditable() {
        return true;
    }

    /**
     * @return {@code false} by default
     */
    public boolean isReadOnly() {
        return false;
    }
}
