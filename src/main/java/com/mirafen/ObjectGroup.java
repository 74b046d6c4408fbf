/*
 * Keeps a list of Workbook objects in the inherited items array, with count entries in use, and
 * answers SheetOperations calls for them. Many of those calls do nothing, return null, or throw
 * CellException with code 4. Lookups scan the list either by reference or by a BaseSpec path
 * match; findObjectByName borrows a BaseSpec from the shared DateContext cache for the search and
 * then gives it back. isHidden and getLeft are passed on to a delegate when one is set and it is
 * not this group. resolveDelegate creates that delegate lazily as a RecalcEngine. removeObject
 * calls getLeft afterwards, so the delegate hears about each removal.
 */
package com.mirafen;

import app.draw.Region;
import formula.RecalcEngine;
import app.model.BaseSpec;
import app.model.DateContext;
import app.model.NodeArray;
import app.model.TextBuffer;

public class ObjectGroup
  extends NodeArray
  implements SheetOperations
{
  Region penA = new Region();
  Region penB = new Region();
  DrawingHost owner;
  /**
   * Lends and takes back the BaseSpec buffers that findObjectByName uses; resolveDelegate also
   * hands it to the new delegate's applyStyle.
   */
  DateContext cache;
  /**
   * Receives the forwarded calls; stays null until resolveDelegate runs, and the forwarding
   * methods skip it when it is null or is this group, so they never call back into themselves.
   */
  SheetOperations delegate;
  
  public final void setOwner(DrawingHost paramDrawingHost)
  {
    this.owner = paramDrawingHost;
  }
  
  public final void isHidden()
  {
    if ((this.delegate != null) && (this.delegate != this)) {
      this.delegate.isHidden();
    }
  }
  
  public final void resetView(Sheet paramSheet, int paramInt1, int paramInt2) {}
  
  public final void applyStyle(ObjectGroup paramObjectGroup, DateContext paramDateContext) {}
  
  public final void recalc(Workbook paramWorkbook, boolean paramBoolean) {}
  
  /**
   * Matches by reference rather than equals, scanning from the last index down to 0; an empty
   * group returns false.
   */
  public final boolean containsObject(Workbook paramWorkbook)
  {
    for (int i = this.count; i-- > 0;) {
      if (paramWorkbook == getObject(i)) {
        return true;
      }
    }
    return false;
  }

  public final CellAccessor createObject(CellPainter cell, Sheet sheet, int x, int y, boolean flag) {
    return null;
  }

  public final CellAccessor createNamedObject(String inserter, Sheet host, int width, int height, boolean sponsor, int host2) {
    return null;
  }
  
  /**
   * Objects flagged readOnly are never returned. Because the whole list is tried with true before
   * any object is tried with false, a true-pass match wins even over a lower index. For example,
   * if object 0 matches only with false and object 2 matches with true, object 2 is returned. An
   * empty group, or no match in either pass, gives null.
   */
  public final Workbook findObject(BaseSpec paramBaseSpec)
  {
    int j = this.count;
    boolean bool = true;
    // a second pass retries every object with the flag cleared
    for (;;)
    {
      for (int i = 0; i < j; i++)
      {
        Workbook localWorkbook = getObject(i);
        if (!localWorkbook.readOnly) {
          if (localWorkbook.matchesPath(paramBaseSpec, bool)) {
            return localWorkbook;
          }
        }
      }
      if (!bool) {
        return null;
      }
      bool = false;
    }
  }
  
  public final TextBuffer findObject(CellPainter paramCellRenderer, Workbook paramWorkbook, Sheet paramSheet, int paramInt1, int paramInt2, int paramInt3)
  {
    return null;
  }
  
  /**
   * Wraps the name in a BaseSpec taken from cache so it can go through the path search above, and
   * hands that buffer back to cache before returning the result.
   */
  public final Workbook findObjectByName(String paramString)
  {
    BaseSpec localBaseSpec = this.cache.obtainStringBuffer(paramString);
    Workbook localWorkbook = findObject(localBaseSpec);
    this.cache.release(localBaseSpec);
    return localWorkbook;
  }
  
  public final void copyBlock(Workbook sheet, int range, int ids, int table, int swing, int snap, int skin, Workbook frame, int icon, int workbook, int host, int delay, int layer, int sprite, int gadget, ShiftContext aux) {}
  
  public final void clearCells(Workbook paramWorkbook) {}
  
  public final void clearFormats(Workbook paramWorkbook) {}
  
  public final void fillRange(Workbook paramWorkbook, int paramInt1, int paramInt2, int paramInt3, ShiftContext paramObjectListener) {}
  
  /**
   * This and the next two insert methods refuse the request by throwing CellException with code 4,
   * so callers must handle that exception.
   */
  public final CellPainter insertObject(TextBuffer buffer, Workbook target, Sheet delegate, int button, int x, int y, int width)
    throws CellException
  {
    throw new CellException((short)4);
  }

  public final CellPainter insertObjectFrom(BaseSpec payload, Workbook target, Sheet delegate, int x, int y, int index, int sprite) throws CellException
  {
    throw new CellException((short)4);
  }

  public final CellPainter insertNamedObject(String range, Workbook host, Sheet region, int pins, int kind, int rusers, int max) throws CellException
  {
    throw new CellException((short)4);
  }

  public final void markDirty(Workbook sheet, boolean extra) {}
  
  /**
   * Builds a new GraphicObject for the sheet on every call; the two int arguments are not read.
   */
  public final GraphicObject getCellView(Sheet table, int read, int destruct)
  {
    return new GraphicObject(table);
  }
  
  public final Renderer getFormat(Workbook sheet, short column)
  {
    return null;
  }
  
  public final GraphicObject getCellViewWith(Sheet table, int read, int destruct, CellPainter formatter)
  {
    return new GraphicObject(table);
  }
  
  public final CellAccessor isMerged()
  {
    return null;
  }
  
  public final RecordSource getStyle(Workbook sheet, short column)
  {
    return null;
  }
  
  /**
   * Removes only the first entry identical to the argument. getLeft runs afterwards whether or not
   * anything was found, so the delegate is notified either way.
   */
  final void removeObject(Workbook paramWorkbook)
  {
    for (int i = 0; i < this.count; i++) {
      if (paramWorkbook == getObject(i))
      {
        removeRange(i, 1);
        break;
      }
    }
    getLeft();
  }
  
  /**
   * The index must lie in 0..count-1, and the slot must hold a Workbook, or the cast fails.
   */
  public final Workbook getObject(int paramInt)
  {
    return (Workbook)this.items[paramInt];
  }
  
  public final DrawingHost getOwner()
  {
    return this.owner;
  }
  
  public final void getLeft()
  {
    if ((this.delegate != null) && (this.delegate != this)) {
      this.delegate.getLeft();
    }
  }
  
  public final void getTop() {}
  
  /**
   * Returns an existing delegate without taking the lock. Otherwise it builds a RecalcEngine,
   * calls its applyStyle with this group and the cache, and keeps it for later calls.
   */
  final SheetOperations resolveDelegate()
  {
    if (this.delegate != null) {
      return this.delegate;
    }
    // Locks on the class object, so creation is serialized across all groups.
    synchronized (getClass())
    {
      this.delegate = new RecalcEngine();
      this.delegate.applyStyle(this, this.cache);
      if (this.delegate == null) {
        this.delegate = this;
      }
    }
    return this.delegate;
  }
}
