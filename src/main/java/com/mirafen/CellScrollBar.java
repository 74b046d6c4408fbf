package com.mirafen;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

import app.grid.SheetComponent;

/**
* A JScrollBar component which can be added to a MiraFen spreadsheet component.
*/
public class CellScrollBar extends JScrollBar
									implements AdjustmentListener, app.control.ValueControl  {
  /**
   * Constructs an empty JScrollBar.
   */
  public CellScrollBar(){}

  /**
   * Constructs a new JScrollBar in the given owner.
   * @param component The SheetComponent for which this scrollbar is added.
   * @param vertical true if this scrollbar should be vertical.
   */
  public CellScrollBar( SheetComponent component, boolean vertical){
    // 1 and 0 are the JScrollBar VERTICAL and HORIZONTAL constants.
    super( vertical ? 1 : 0);

    owner = component;
    addAdjustmentListener( this);
  }

  public final void adjustmentValueChanged( AdjustmentEvent adjustmentevent){
    // Events that leave the value unchanged are dropped. lastValue starts at -1, so the first
    // event passes.
    if( lastValue == getValue())
      return;
    lastValue = getValue();

    owner.beginUpdate();
    // endUpdate runs even if the owner throws, so beginUpdate is always paired.
    try{ owner.onAdjustEvent( this, adjustmentevent.getAdjustmentType());}
    finally{ owner.endUpdate();}
  }
  public final void destroy(){}

  public final boolean isPeerControl(){
    return false;
  }

  public final void setBoundsWithClip( int x, int y, int width,
                int height, int clipX, int clipY, int clipWidth, int clipHeight){
    // The clip arguments are ignored.
    setBounds( x, y, width, height);
  }

  /**
   * These fields are not serialized. After deserialization owner is null and lastValue is 0, not
   * -1.
   */
  transient SheetComponent owner;
  transient int lastValue = -1;

	public static final long serialVersionUID = 1;
}
