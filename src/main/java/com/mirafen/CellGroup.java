/*
 * Keeps a set of Workbook objects that share this one group object. absorb merges another
 * workbook's whole group into this one and points each moved workbook's cellGroup here. contains
 * tests membership by identity.
 */
package com.mirafen;

import app.model.CellBase;

public class CellGroup
                      extends CellBase
{
  public CellGroup( Workbook workbook )
  {
    cells = new Workbook[1];
    cells[0] = workbook;
  }

  // takes over all members of the other workbook's group
  public final void absorb( Workbook workbook )
  {
    Workbook[] additions = workbook.cellGroup.cells;
    final Workbook[] combo = new Workbook[cells.length + additions
        .length];
    System.arraycopy( cells, 0, combo, 0, cells.length );
    for (int i = 0; i < additions.length; i++)
    {
      Workbook bg = additions[i];
      combo[cells.length + i] = bg;
      // Repointing each absorbed workbook keeps later absorb calls reading the merged set rather
      // than the old group.
      bg.cellGroup = this;
    }
    cells = combo;
    // Growing the set resets state to 0 and raises dirty.
    state = 0;
    dirty = true;
  }

  public boolean dirty;

  public GraphicObject firstHandle;

  public GraphicObject secondHandle;

  public GraphicObject thirdHandle;

  public Workbook cells[];

  public short state;

  public final boolean contains( Workbook workbook )
  {
    int cellCount = cells.length;
    while (--cellCount >= 0)
      if (cells[cellCount ] == workbook)
        return true;
    return false;
  }
}
