package app.control;

import app.grid.GridView;
import app.grid.SheetComponent;

/**
 * A host control is a control that gives access to a grid view and a sheet
 * component.
 */
public interface HostControl extends Widget {

/**
 * Returns the grid view of this host.
 */
public GridView getTextControl();


/**
 * Returns the sheet component of this host.
 */
public SheetComponent getModel();

} // interface HostControl
