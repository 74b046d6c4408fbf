/*
 * A renderer node that keeps one AbstractSeries child per series of its layout's series set.
 * refreshChildren rebinds it: it takes the set from the layout, creates any missing children
 * through getChildAt, binds each to its series, then updates the legend view and the cached label
 * collection. The dirty flag makes draw run once after each markDirty; asRect and computeBounds
 * draw when needed before measuring. The apply methods walk the children and act only on those
 * whose hasTotal is true.
 */
package chart;

/**
 * Base class for chart nodes that keep an array of child items.
 */
abstract class ChartNodeBase extends ChartShape
{
    /** Series set shown by this node. */
    public ChartSeriesSet model;
    /** Renderer that owns this node. */
    ChartLayout owner;
    /** Child items. */
    private app.model.NodeArray items;
    /** True while the node still has to be drawn once. */
    private boolean dirty;
    /** Reused bounding box of this node. */
    private app.draw.Box bounds;
    /** Reused collection of child labels. */
    private ElementCollection shape;
    /** Legend view, kept while the legend is shown (may be null). */
    private SeriesGroup listener;

    ChartNodeBase(ChartLayout t)
    {
        owner = t;
        items = new app.model.NodeArray();
        dirty = true;
        bounds = new app.draw.Box();
    }

    final int childCount()
    {
        return items.count;
    }

    /**
     * Adds countVisible of every child, walking from the last child down.
     */
    final int countPoints()
    {
        int i = 0;
        int j = childCount();
        for(int k = j; k-- > 0;)
            i += getChild(k).countVisible();

        return i;
    }

    /**
     * The cached label collection reports type 9, so it is dropped as soon as the parent view's
     * current kind is anything else.
     */
    private void syncShape()
    {
        if(shape != null)
        {
            DrawState v = owner.getParentView();
            if(v != null && v.getCurrentKind() != shape.getType())
            {
                shape.reset();
                shape = null;
            }
        }
    }

    final void notifyChange(app.draw.TextRenderer b_, DrawState v)
    {
        if(listener != null)
            listener.dispatch(b_, v);
    }

    /** Sets the dirty flag so the node is drawn again. */
    final void markDirty()
    {
        dirty = true;
    }

    final void setChild(int i, AbstractSeries yi)
    {
        items.items[i] = yi;
    }

    /**
     * Bounds are measured without drawing, so a dirty node is not redrawn here.
     */
    final boolean hasVisibleArea()
    {
        return owner.contains(computeBounds(null));
    }

    /**
     * Starts from this node's own box and adds each child's point layout. With a renderer it also
     * updates the owner context, draws, clears dirty and collects again, so layout made during
     * drawing is included. The returned box is the shared bounds field and is overwritten by the
     * next call.
     */
    private final app.draw.Box computeBounds(app.draw.TextRenderer b_)
    {
        bounds.copyFrom(this);
        collectBounds(bounds);
        if(b_ != null)
        {
            owner.getOwner().update();
            draw(b_);
            dirty = false;
            collectBounds(bounds);
        }
        return bounds;
    }

    /**
     * Children with hasTotal false are skipped in this method and the next two.
     */
    final void applyToVisibleOne(app.draw.TextRenderer b_)
    {
        int i = childCount();
        for(int j = 0; j < i; j++)
        {
            AbstractSeries yi = getChild(j);
            if(yi.hasTotal())
                yi.paintPie(b_);
        }

    }

    final void applyToVisible(app.draw.TextRenderer b_, DrawState v)
    {
        int i = childCount();
        for(int j = 0; j < i; j++)
        {
            AbstractSeries yi = getChild(j);
            if(yi.hasTotal())
                yi.drawOrHit(b_, v);
        }

    }

    final void applyToChildren(app.draw.TextRenderer b_, DrawState v)
    {
        int i = childCount();
        for(int j = 0; j < i; j++)
        {
            AbstractSeries yi = getChild(j);
            if(yi.hasTotal())
            {
                int k = yi.count;
                for(int l = 0; l < k; l++)
                    yi.getPointItem(l).draw(b_, v);
            }
        }

    }

    abstract AbstractSeries getChildAt(int i);

    /**
     * Draws only when flagged and a renderer is given, so a null renderer keeps the node dirty.
     */
    final void updateIfDirty(app.draw.TextRenderer b_)
    {
        if(dirty && b_ != null)
        {
            draw(b_);
            dirty = false;
        }
    }

    abstract void drawOrHitTest(app.draw.TextRenderer b_, DrawState v);

    /**
     * A dirty node draws through the context's hit renderer when acquireHit succeeds, and release
     * follows at once; otherwise, or when not dirty, bounds come without drawing.
     */
    final app.draw.Box asRect()
    {
        app.draw.Box o_ = null;
        if(dirty)
        {
            ChartContext y = owner.getOwner();
            if(y != null && y.acquireHit())
            {
                o_ = computeBounds(y.hitRef);
                y.release();
            }
        }
        if(o_ == null)
            o_ = computeBounds(null);
        return o_;
    }

    /**
     * One collection is shared by all series: each call rebinds it to the given series, so an
     * earlier caller sees its contents replaced.
     */
    final ElementCollection getShapeFor(AbstractSeries yi)
    {
        if(shape == null)
            shape = new ElementCollection();
        shape.setOwner(yi);
        return shape;
    }

    /**
     * An index at or past the child count gives null.
     */
    final AbstractSeries getChild(int i)
    {
        app.model.NodeArray i_ = items;
        return (AbstractSeries)(i < i_.count ? i_.items[i] : null);
    }

    public Object getModel()
    {
        return model;
    }

    public short getType()
    {
        return 2;
    }

    final Bounds getGeometry()
    {
        return owner.seriesSet.bounds;
    }

    abstract void draw(app.draw.TextRenderer b_);

    abstract short getKind();

    /**
     * The model is reread from the layout each time. When the count changed, items is resized and
     * only the new slots get children. Example: 2 children and 3 series give a child from
     * getChildAt(2), and then all three bind to their series values.
     */
    void refreshChildren()
    {
        model = owner.seriesSet;
        int i = model.count;
        int j = items.count;
        if(j != i)
        {
            items.resize(i, true);
            for(int k = j; k < i; k++)
                setChild(k, getChildAt(k));

        }
        for(int l = 0; l < i; l++)
            getChild(l).bindData(model.getSeriesValues(l));

        syncListener();
        syncShape();
    }

    void collectBounds(app.draw.Box o_)
    {
        for(int i = childCount(); i-- > 0;)
            getChild(i).layoutPoints(o_);

    }

    /**
     * The legend view, type 12, exists only while the set's legend style is visible; hiding it
     * resets and drops the view.
     */
    private void syncListener()
    {
        if(model.legendStyle.isVisible())
        {
            if(listener == null)
                listener = new SeriesGroup((short)12);
            listener.setModelFrom(model.legendStyle, this);
        } else
        if(listener != null)
        {
            listener.reset();
            listener = null;
        }
    }

}
