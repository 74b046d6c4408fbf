package chart;

public class ChartResetHandler extends Painter implements Sizable
{

    ChartResetHandler(AppContext appcontext)
    {
        owner = appcontext;
    }

    /**
     * Only forwards to the owner's target update.
     */
    final void resetLayout()
    {
        owner.target.update();
    }

    private AppContext owner;
}
