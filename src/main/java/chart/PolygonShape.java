package chart;

class PolygonShape extends AbstractSeries
{
    PolygonShape(BarGroup li)
    {
        super(li.layout);
        parent = li;
        polygon = new app.draw.ShapePolygon();
    }

    short itemKind()
    {
        return 2;
    }

    short pointsPerSide()
    {
        return 2;
    }

    /**
     * The top edge runs left to right, then the base edge back right to left. With 3 points,
     * vertices 0, 1, 2 are the tops and 5, 4, 3 the bases, so the base of point 0 sits at index 5.
     */
    void drawShape(app.draw.TextRenderer b_)
    {
        DataLabel d_ = parent.getCategoryAxis(series);
        DataLabel d_1 = parent.getValueAxis(series);
        int i = count * 2 - 1;
        for(int j = 0; j < count; j++)
        {
            app.model.DoubleList q = layout.getValues(series, j, false);
            int k = d_.toPixel(j);
            int l = d_1.toPixel(q.get(1));
            polygon.xpoints[j] = k;
            polygon.xpoints[i] = k;
            polygon.ypoints[j] = l;
            polygon.ypoints[i] = d_1.toPixel(q.get(0));
            getPointItem(j).place(b_, k, l, 0);
            i--;
        }

    }

    /**
     * The vertex arrays are reallocated only when the point count changes.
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
     * A null renderer means a hit test against the polygon, not a paint.
     */
    final void paintOrHit(app.draw.TextRenderer b_, DrawState v)
    {
        if(b_ == null)
        {
            if(polygon.contains(v.x, v.y))
                v.setHit((EventDispatcher)this);
        } else
        {
            b_.setPaint(series.format.fillColor);
            layout.applyStyle(b_, series);
            b_.drawPathAll(polygon);
        }
    }

    public void paint(app.draw.Region p)
    {
        for(int i = polygon.npoints; i-- > 0;)
            PlatformInfo.addPoint(p, polygon.xpoints[i], polygon.ypoints[i]);

    }

    /**
     * More than 2 vertices means at least two points.
     */
    final boolean hasPoints()
    {
        return polygon.npoints > 2;
    }

    BarGroup parent;
    app.draw.ShapePolygon polygon;
}
