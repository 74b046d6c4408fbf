package chart;

import java.util.EventListener;

/**
 * Chart event callbacks. onReset carries no event, and onResized and onIndexChanged add values.
 */
public interface AxisListener extends EventListener
{
	void onChange( ChartEvent evt );
	
	void onAdded( ChartEvent evt );
	
	void onRemoved( ChartEvent evt );

	void onSelected( ChartEvent evt );
	
	void onReset();
	
	void onMoved( ChartEvent evt );
	
	void onResized( ChartEvent evt, int delta, int aspect );

	void onIndexChanged( ChartEvent evt, int index );

	void onClosed( ChartEvent evt );
}
