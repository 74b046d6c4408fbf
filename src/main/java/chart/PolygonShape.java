/*
 * Draws a series as one closed polygon with two vertices per point: the upper values run forward
 * along the top, and the lower values come back along the bottom. bindData sizes the vertex
 * arrays, paintPie computes them, and drawOrHit draws the polygon or hit-tests it.
 */
package chart;

class PolygonShape extends AbstractSeries
{
    PolygonShape(BarGroup li)
    {
        super(li.owner);
        parent = li;
        polygon = new app.draw.ShapePolygon();
    }

    short getKindId()
    {
        return 2;
    }

    short pointsPerSide()
    {
        return 2;
    }

    /**
     * Point j gets x from positionAt and upper y from pen value 1 at index j, while lower y from
     * value 0 goes to index count*2-1-j. Example: count 3 gives tops 0, 1, 2 and the bottoms of
     * points 2, 1, 0 at 3, 4, 5. Each label is placed at its upper vertex.
     */
    void paintPie(app.draw.TextRenderer b_)
    {
        CellWriterBase d_ = parent.getValueRenderer(seriesView);
        CellWriterBase d_1 = parent.getCategoryRenderer(seriesView);
        int i = count * 2 - 1;
        for(int j = 0; j < count; j++)
        {
            app.model.DoubleList q = context.selectPen(seriesView, j, false);
            int k = d_.positionAt(j);
            int l = d_1.valueToPixel(q.get(1));
            polygon.xpoints[j] = k;
            polygon.xpoints[i] = k;
            polygon.ypoints[j] = l;
            polygon.ypoints[i] = d_1.valueToPixel(q.get(0));
            getPointItem(j).placeLabelAt(b_, k, l, 0);
            i--;
        }

    }

    /**
     * The arrays are reallocated only when the vertex count changes.
     */
    final void bindData(Series jz)
    {
        super.bindData(jz);
        int i = count * pointsPerSide();
        if(polygon.npoints != i)
        {
            polygon.xpoints = new int[i];
            polygon.ypoints = new int[i];
            polygon.npoints = i;
        }
    }

    /**
     * A null renderer means hit-testing: a hit at the view origin marks this series pending.
     */
    final void drawOrHit(app.draw.TextRenderer b_, DrawState v)
    {
        if(b_ == null)
        {
            if(polygon.contains(v.originX, v.originY))
                v.setPendingSeries((Paintable)this);
        } else
        {
            b_.setLineStyleFrom(seriesView.format.lineStyle);
            context.drawLabel(b_, seriesView);
            b_.drawPathAll(polygon);
        }
    }

    public void paint(app.draw.Region p)
    {
        for(int i = polygon.npoints; i-- > 0;)
            ChartLayout.plotPoint(p, polygon.xpoints[i], polygon.ypoints[i]);

    }

    /**
     * More than two vertices means at least two points.
     */
    final boolean hasTotal()
    {
        return polygon.npoints > 2;
    }

    BarGroup parent;
    app.draw.ShapePolygon polygon;
}
