package app.grid;

/**
 * A grid group that activates its {@link SheetTab} when the tab reports a hit.
 */
public class SheetGroup extends GridGroup {
    SheetTab sheetTab = new SheetTab(this);

    /**
     * Constructs a sheet group.
     *
     * @param m the data source model
     */
    public SheetGroup(ScrollableBase m) {
        super(m);
    }

    /**
     * Activates the sheet tab if it reports a hit, otherwise the default node.
     *
     * @return the current active node
     */
    public GridCell activateNode() {
        if (sheetTab.isHidden()) {
            currentNode = sheetTab;
        } else {
            super.activateNode();
        }
        return currentNode;
    }
}
