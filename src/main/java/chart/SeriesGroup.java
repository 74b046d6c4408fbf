/*
 * Holds Rect items that are drawn as frames through ChartLayout.plotFrame with this group's
 * stacked and flagged options. Hit tests run in dispatch, which records the parent Paintable, or
 * else the group itself, as pending on the first hit. setModel supplies one fresh Rect per
 * category, and setModelFrom shares the series points' own rects.
 */
package chart;

import app.draw.Region;
import app.draw.TextRenderer;
import app.model.NodeArray;

class SeriesGroup extends NodeArray implements Paintable
{
	private ChartElement2 model;
	private Paintable parent;

	private short kind;
	
	private boolean stacked;
	private boolean flagged;
	
	/**
	 * Takes its type from q and reports q, not itself, as the hit target.
	 */
	SeriesGroup( Paintable q )
	{
		this( q.getType() );
		parent = q;
	}

	SeriesGroup( short t )
	{
		this( t, true, false );
	}
	
	SeriesGroup( short t, boolean b, boolean f )
	{
		kind = t;
		stacked = b;
		flagged = f; 
	}

	/**
	 * Needs a model from setModel or setModelFrom first; stops at the first child that reports a
	 * hit.
	 */
	final void dispatch( TextRenderer b_, DrawState v )
	{
		if ( model.isVisible() )
		{
			if ( b_ != null )
			{
				b_.setLineStyleFrom( model.style );
			}
			
			for ( int i=0; i<count; i++ )
			{
				if ( getChild( i ).drawOrHit( b_, v ) == true )
				{
					v.setPendingSeries( parent != null ? parent : this );
					return;
				}
			}
		}
	}

	final Rect getChild( int idx )
	{
		return (Rect)( idx < count ? items[idx] : null );
	}
	
	/* ------------------------------------ Paintable interface -------------------------- */

	/**
	 * obtains the associated model
	 */

	public final Object getModel()
	{
		return model;
	}
	
	/**
	 * draws item
	 */
	
	public final void paint( Region g )
	{
		for ( int i=count; i-->0; )
		{
			Rect r = getChild( i );
			ChartLayout.plotFrame( g, r.x1, r.y1, r.x2, r.y2, stacked, flagged );
		}
	}

	/**
	 * identifies the implementer
	 */
	
	public final short getType()
	{
		return kind;
	}
	
	/**
	 * Resizes only when the count changes; slots from the old count up get fresh Rects, and the
	 * existing ones keep their coordinates.
	 */
	final void setModel( ChartElement2 mz, int sz )
	{
		model = mz;

		int c = count;

		if ( c != sz )
		{
			resize( sz, true );
			
			for ( int i=c; i<sz; i++ )
				items[i] = new Rect();
		}
	}
	
	/**
	 * Stores the points' own Rect objects and skips nulls, so later changes to those rects show
	 * here.
	 */
	final void setModelFrom( ChartElement2 mz, ChartNodeBase cz )
	{
		model = mz;
		resize( cz.countPoints(), true );
		
		int j = 0;
		
		for ( int i=0, sz = cz.childCount(); i<sz; i++ )
		{
			AbstractSeries jz = cz.getChild( i );
			
			for ( int k=0, n = jz.count; k<n; k++ )
			{
				Rect r = jz.getPointItem( k ).getRect();
				
				if ( r != null )
					items[j++] = r;
			}
		}
	}
	
	public final boolean isVisible()
	{
		return model.isVisible();
	}
	
	final void setChildLayout( int listIndex, int x1, int y1, int x2, int y2 )
	{
		getChild( listIndex ).setCoords( x1, y1, x2, y2 );
	}
}
