/*
 * Keeps StatefulNode entries on top of NodeArray, where each node's status holds its position in
 * the list once assigned. Lookups match by equality, so an equal node reuses an existing slot
 * instead of adding one. Dirty entries can be dropped with removeDeleted, and the reindex, refresh
 * and countValidBefore methods write each surviving entry's position back into its status.
 */
package app.model;

import com.mirafen.CellException;

public class DependencyList extends NodeArray
{
  public DependencyList()
  {
  }

  public DependencyList(int capacity)
  {
  }

  public CellBase evaluate(DateTimeVariant variant)
    throws CellException
  {
    DependencyList result = new DependencyList();
    result.copy(this, variant);
    return result;
  }

  /**
   * Compacts from start onward, keeping non-null entries that are not dirty in their order: A,
   * dirty B, C from start 0 become A, C. invalidate then trims the trailing nulls.
   */
  public final void removeDeleted(int start)
  {
    int i = start;
    for (int j = start; j < this.count; j++)
    {
      StatefulNode node = (StatefulNode)this.items[j];
      this.items[j] = null;
      if ((node != null) && (!node.isDirty())) {
        this.items[(i++)] = node;
      }
    }
    invalidate();
  }

  public final int resolveEntry(DependencyList source, int index, DateTimeVariant variant)
    throws CellException
  {
    // A dirty source entry is looked up or added here and gets its new index; any other entry
    // returns its status unchanged.
    StatefulNode node = (StatefulNode)source.items[index];
    if (node.isDirty()) {
      return locateEntry(node, variant);
    }
    return node.getStatus();
  }

  public final int locateEntry(StatefulNode node, DateTimeVariant variant)
    throws CellException
  {
    // Scans from the end for an entry equal under the variant; if none matches, the node's
    // evaluated copy is appended. Either way the node's status becomes that index.
    int i = this.count;
    for (;;)
    {
      if (0 <= --i)
      {
        CellBase cell = this.items[i];
        if ((cell != null) && (cell.isEqualIn(node, variant))) {
          break;
        }
      }
      else
      {
        i = add(node.evaluate(variant));

        break;
      }
    }
    node.setIndex(i);
    return i;
  }

  // Returns the index of an equal entry, otherwise stores the node in the
  // lowest free slot or appends it.
  public final int insertOrFind(StatefulNode node)
  {
    // Scanning downward leaves i at the lowest null slot; unlike locateEntry, the node's status is
    // not set here.
    int i = -1;
    int j = this.count;
    int k;
    while (0 <= --j)
    {
      CellBase cell = this.items[j];

      if (cell == null) {
        i = j;
        continue;
      }
      if (cell.isEqual(node)) {
        return j;
      }
    }
    if (i == -1) {
      k = add(node);
    } else {
      k = i;

      this.items[i] = node;
    }
    return k;
  }

  public final boolean hasDirtyBefore(int limit)
  {
    // Renumbers entries as countValidBefore does, then reports whether any entry at or after limit
    // is null or dirty, since those are not counted.
    return countValidBefore(limit) < this.count;
  }

  public final void refreshTo(int limit)
  {
    // Entries below limit get their positions as status; the rest are marked dirty.
    reindexRange(0, limit);
    markDirtyRange(limit, this.count);
  }

  public final void reindexAll()
  {
    reindexRange(0, this.count);
  }

  private void reindexRange(int from, int to)
  {
    for (int i = from; i < to; i++)
    {
      StatefulNode node = (StatefulNode)this.items[i];
      if (node != null) {
        node.setIndex(i);
      }
    }
  }

  public final void invalidateAll()
  {
    markDirtyRange(0, this.count);
  }

  private void markDirtyRange(int from, int to)
  {
    for (int i = from; i < to; i++)
    {
      StatefulNode node = (StatefulNode)this.items[i];
      if (node != null) {
        node.markDirty();
      }
    }
  }

  /**
   * The first validCount entries must be non-null and get their own positions; later non-null,
   * non-dirty entries are numbered on from there. Example: validCount 2 with A, B, dirty C, D
   * gives D index 2 and returns 3.
   */
  public final int countValidBefore(int validCount)
  {
    int i;
    for (i = 0; i < validCount; i++) {
      ((StatefulNode)this.items[i]).setIndex(i);
    }
    while (i < this.count)
    {
      StatefulNode node = (StatefulNode)this.items[i];
      if ((node != null) && (!node.isDirty()))
      {
        node.setIndex(validCount++);
      }
      i++;
    }
    return validCount;
  }
}
