package chart;

public class OwnerBinding extends ChartElement2 implements Sizable
{
	private ChartSeriesSet owner;
	
	OwnerBinding( ChartSeriesSet cz )
	{
		owner = cz;
	}
	
	/**
	 * Marks the owning series set as changed.
	 */
	final void refreshOwner()
	{
		owner.markChanged();
	}
}
