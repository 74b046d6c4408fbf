/*
 * Holds a count and two flags as a CellBase, with reset to zero and false, field-by-field copy,
 * and an equality test on all three.
 */
package app.model;

class DateState extends CellBase
{
	int count;
	boolean pending;
	boolean locked;

	public final void reset()
	{
		pending = locked = false;
		count = 0;
	}

	final void copy(DateState s)
	{
		count = s.count;
		pending = s.pending;
		locked = s.locked;
	}

	final boolean sameAs(DateState s)
	{
		return count == s.count && pending == s.pending
				&& locked == s.locked;
	}
}
