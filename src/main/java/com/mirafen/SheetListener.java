/*
 * Callbacks a sheet sends to its listeners: selection changes, objects added or removed, layout
 * changes, refresh and close.
 */
package com.mirafen;

public abstract interface SheetListener
  extends SpreadsheetConstants
{
  public abstract void onSelectionChanged();

  public abstract void onObjectAdded(GRObject object);

  public abstract void onObjectRemoved(GRObject object);

  public abstract void onLayoutChanged();

  public abstract void onRefresh();

  public abstract void onClose();
}
