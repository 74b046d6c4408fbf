package chart;

import java.util.EventListener;

/**
 * Told when the selected element of a chart changes.
 */
public interface DrawListener extends EventListener
{
	void onChange( CheckControl evt );
}
