package app.control;

/**
 * A List control displays a list of choices of which one can be selected.
 */
public interface ListControl extends Widget {

/**
 * Appends a new item to the list of choices.
 */
public void addItem(String item);


/**
 * Returns the index of the selected item.
 */
public int getSelectedIndex();


/**
 * Removes all items from the list.
 */
public void clearItems();


/**
 * Clears the current selection.
 */
public void deselectAll();


/**
 * Selects the item with the specified index.
 */
public void select(int index);

} // interface ListControl
