package app.model;

public class StatefulNode extends CellBase
{
  // -3 unset, -2 stale, -1 dirty, otherwise the assigned index
  private int status = -3;

  public int getStatus()
  {
    return this.status;
  }

  /**
   * Any status of 0 or more is an assigned index.
   */
  public final boolean isComputed()
  {
    return this.status >= 0;
  }

  public final boolean isDirty()
  {
    return this.status == -1;
  }

  public final boolean isStale()
  {
    return this.status == -2;
  }

  public final void setIndex(int index)
  {
    this.status = index;
  }

  public void markDirty()
  {
    this.status = -1;
  }

  /**
   * compactAll marks every entry dirty, so a copy between books translates each entry anew.
   */
  public void invalidate()
  {
    markDirty();
  }

  public void markStale()
  {
    // Only a dirty node becomes stale; unset and indexed nodes keep their status.
    if (this.status == -1) {
      this.status = -2;
    }
  }

  public void revalidate()
  {
    markStale();
  }
}
