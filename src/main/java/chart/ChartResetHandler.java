/*
 * Passes notifyStyleChanged on to the ChartElement it was constructed with.
 */
package chart;

public class ChartResetHandler extends ChartElement2 implements java.io.Serializable
{

    ChartResetHandler(ChartElement appcontext)
    {
        owner = appcontext;
    }

    final void notifyStyleChanged()
    {
        owner.notifyStyleChanged();
    }

    private ChartElement owner;
}
