/*
 * Growable array of CellBase entries with a count that can be smaller than the backing array, and
 * slots that may hold null. add, ensureSize and moveRange go through resize, which grows capacity
 * in steps and sets count. copy rebuilds this array from another one, reusing entries of the same
 * class and evaluating the rest. compactAll and invalidate null out entries that report volatile
 * and trim trailing nulls. The array is itself a CellBase and reports volatile when empty, so
 * arrays can nest.
 */
package app.model;

import com.mirafen.CellException;

public class NodeArray extends CellBase
{
  public CellBase[] items;
  public int count;

  public final int add(CellBase node)
  {
    // resize sets count to i + 1, growing the backing array when needed, before the store.
    int i = this.count;

    resize(i + 1, false);

    this.items[i] = node;
    return i;
  }

  public void reset()
  {
    this.count = 0;

    setArray(null);
  }

  public final void nullAt(int index)
  {
    if (index < this.count) {
      this.items[index] = null;
    }
  }

  public final void nullRange(int start, int length)
  {
    // Clips length to count; a start at or past count clears nothing.
    if (start + length > this.count) {
      length = this.count - start;
    }
    while (length-- > 0) {
      this.items[(start + length)] = null;
    }
  }

  public CellBase evaluate(DateTimeVariant variant)
    throws CellException
  {
    NodeArray result = new NodeArray();
    result.copy(this, variant);
    return result;
  }

  public void copy(CellBase source, DateTimeVariant variant)
    throws CellException
  {
    NodeArray other = (NodeArray)source;
    // An empty source leaves this array with no backing array at all.
    if (other.count == 0)
    {
      reset();
      return;
    }
    if ((this.items == null) || (this.items.length != other.items.length)) {
      setArray(newArray(other.items.length));
    }
    for (this.count = 0;; this.count += 1)
    {
      if (this.count >= other.count) {
        return;
      }
      CellBase sourceItem = other.items[this.count];
      if (sourceItem == null)
      {
        this.items[this.count] = null;
      }
      else
      {
        CellBase currentItem = this.items[this.count];
        // Same-class entries are copied into in place; other entries are replaced by the source
        // entry's evaluate result, and null source entries stay null.
        if ((currentItem == null) || (currentItem.getClass() != sourceItem.getClass())) {
          this.items[this.count] = sourceItem.evaluate(variant);
        } else {
          this.items[this.count].copy(sourceItem, variant);
        }
      }
    }
  }

  public final void removeRange(int start, int length)
  {
    // Example: count 5, removing one entry at 1 moves entries 2 to 4 down to 1 to 3, nulls slot 4
    // and sets count to 4.
    int i = this.count - length;
    for (int j = start + length; j < this.count; j++) {
      this.items[(j - length)] = this.items[j];
    }
    while (i < this.count) {
      this.items[(i++)] = null;
    }
    this.count -= length;
  }

  public final int indexOf(CellBase node)
  {
    for (int i = 0; i < this.count; i++) {
      if (node == this.items[i]) {
        return i;
      }
    }
    return -1;
  }

  public final CellBase itemAtOrNull(int index)
  {
    return index < this.count ? this.items[index] : null;
  }

  public final int firstNonNullIndex()
  {
    // Gives the first non-null index, -1 when empty, and count - 1 when every slot is null.
    int i = -1;
    while ((i + 1 < this.count) && (this.items[(++i)] == null)) {}
    return i;
  }

  public final void ensureSize(int size)
  {
    if (size > this.count) {
      resize(size, false);
    }
  }

  public final void moveRange(int start, int distance)
  {
    // Entries from start to the end move up by distance; when start is at or past count, count is
    // only extended to start + distance.
    if (start < this.count) {
      shiftRange(start + distance, start, this.count - start);
    } else {
      resize(start + distance, false);
    }
  }

  public final boolean isVolatile()
  {
    // Empty arrays report volatile, so compactAll in an enclosing array nulls them.
    return this.count == 0;
  }

  // Moves length entries from 'from' to 'to' and clears the slots left behind.
  public final void shiftRange(int to, int from, int length)
  {
    // A positive offset copies from the top down so overlapping entries are not overwritten before
    // they are read. The final nullRange clears target slots the clipped source did not fill.
    // Example: count 5, shiftRange(3, 1, 2) moves entries 1 and 2 to 3 and 4 and nulls slots 1 and
    // 2.
    int i = to - from;
    
    int j = to + length - 1;
    
    int k = from + length - 1;
    if (k >= this.count) {
      k = this.count - 1;
    }
    if (k >= from) {
      if (i > 0)
      {
        ensureSize(k + i + 1);
        int m = to + (k - from);
        
        to = m + 1;
        while (from <= k)
        {
          this.items[m] = this.items[k];
          this.items[k] = null;
          k--;
          m--;
        }
      }
      else
      {
        while (from <= k)
        {
          this.items[to] = this.items[from];
          if (i != 0) {
            this.items[from] = null;
          }
          from++;
          to++;
        }
      }
    }
    nullRange(to, j - to + 1);
  }

  protected CellBase[] newArray(int size)
  {
    return new CellBase[size];
  }

  public final void remove(CellBase node)
  {
    removeRange(indexOf(node), 1);
  }

  protected void setArray(CellBase[] array)
  {
    this.items = array;
  }

  public final void resize(int size, boolean exact)
  {
    int i = this.items != null ? this.items.length : 0;

    int j = size;
    if (!exact)
    {
      if (j > i)
      {
        // Grows by count / 6 slots, at least 4 and at most 1024: capacity 8 with count 8 grows to
        // 12, and a larger requested size wins.
        j = i + Math.min(1024, Math.max(4, this.count / 6));
        if (j < size) {
          j = size;
        }
      } else {
        // A non-exact request that fits keeps the current capacity, so capacity only shrinks when
        // exact is true.
        j = i;
      }
    }
    if (j != i)
    {
      if (j > i)
      {
        CellBase[] grown = newArray(j);
        if (i > 0) {
          System.arraycopy(this.items, 0, grown, 0, i);
        }
        setArray(grown);
      }
      else if (j > 0)
      {
        // Dropped slots are cleared first, so they are empty even if allocating the smaller array
        // fails and the old one is kept.
        if (j < this.count) {
          nullRange(j, this.count - j);
        }
        try
        {
          CellBase[] shrunk = newArray(j);
          System.arraycopy(this.items, 0, shrunk, 0, j);
          setArray(shrunk);
        }
        catch (OutOfMemoryError ignored) {}
      }
      else
      {
        // Only an exact resize to 0 reaches here, and it drops the backing array.
        setArray(null);
      }
    }
    this.count = size;
  }

  public void invalidate()
  {
    int i = this.count;
    // Counts back over trailing nulls; any Throwable from the exact resize leaves count unchanged.
    while ((i > 0) && (this.items[(i - 1)] == null)) {
      i--;
    }
    if (i < this.count) {
      try
      {
        resize(i, true);
      }
      catch (Throwable ignored) {}
    }
  }

  public final void compactAt(int index)
  {
    CellBase cell = this.items[index];
    if (cell != null)
    {
      // Each entry invalidates itself first and is nulled if it then reports volatile, such as a
      // nested empty NodeArray.
      cell.invalidate();
      if (cell.isVolatile()) {
        this.items[index] = null;
      }
    }
  }

  public final void compactAll()
  {
    int i = this.count;
    while (0 <= --i)
    {
      CellBase cell = this.items[i];
      if (cell != null)
      {
        cell.invalidate();
        if (cell.isVolatile()) {
          this.items[i] = null;
        }
      }
    }
    invalidate();
  }
}
