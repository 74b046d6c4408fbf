package chart;

import java.util.EventListener;

/**
 * Chart event callbacks. refreshed carries no event, and rangeChanged and seriesChanged add values.
 */
public interface AxisListener extends EventListener
{
	void elementsChanged( ChartEvent evt );
	
	void elementsAdded( ChartEvent evt );
	
	void elementsResized( ChartEvent evt );

	void elementsLaidOut( ChartEvent evt );
	
	void refreshed();
	
	void elementsMoved( ChartEvent evt );
	
	void rangeChanged( ChartEvent evt, int first, int last );

	void seriesChanged( ChartEvent evt, int index );

	void elementsScaled( ChartEvent evt );
}
