/*
 * Reusable list of the non-null data labels of one series' points, painted as rectangle corners
 * and reported as type 9. setOwner refills it for a new series, and the model it reports is that
 * series' group.
 */
package chart;

class ElementCollection extends app.model.NodeArray
    implements Paintable
{
    private final app.draw.Box getItem(int i)
    {
        return (app.draw.Box)(i < count ? items[i] : null);
    }

    public final void paint(app.draw.Region p)
    {
        for(int i = count; i-- > 0;)
            ChartLayout.plotRectCorners(p, getItem(i));

    }

    public final boolean isVisible()
    {
        return owner.countVisible() > 0;
    }

    public final Object getModel()
    {
        return owner.seriesView.group;
    }

    public final short getType()
    {
        return 9;
    }

    /**
     * The size comes from countVisible, and labels are packed from slot 0 with null ones skipped.
     */
    final void setOwner(AbstractSeries yi)
    {
        owner = yi;
        resize(yi.countVisible(), true);
        int i = 0;
        int j = yi.count;
        for(int k = 0; k < j; k++)
        {
            DataLabel bi = yi.getPointItem(k).dataLabel;
            if(bi != null)
                items[i++] = bi;
        }

    }

    AbstractSeries owner;
}
