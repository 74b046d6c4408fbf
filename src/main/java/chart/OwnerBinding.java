/*
 * Passes style changes on by marking the owning ChartSeriesSet changed.
 */
package chart;

public class OwnerBinding extends ChartElement2 implements java.io.Serializable
{
	private ChartSeriesSet owner;
	
	OwnerBinding( ChartSeriesSet cz )
	{
		owner = cz;
	}
	
	final void notifyStyleChanged()
	{
		owner.markChanged();
	}
}
