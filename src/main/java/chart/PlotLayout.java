/*
 * Lays out and draws a plot area built from two axis writers, an optional third, and optional
 * groups drawn across the series at each category. bindModel attaches the axes to the series set
 * and creates or drops the marker, line and paired rectangle groups. setBounds and arrange place
 * the axes and trim their bounds by each other's label sizes. drawSeries draws the axes and then
 * places the groups from axis coordinates and point boxes. isVertical decides which axis gives the
 * x and which the y of the plot rectangle.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;
import app.model.NodeArray;

class PlotLayout extends Box
{
	CellWriterBase primaryAxis;
	CellWriterBase secondaryAxis;
	/**
	 * Exists only after setThirdAxisEnabled(true); every use checks it for null.
	 */
	CellWriterBase thirdAxis;
	
	private ChartSeriesSet plotModel;
	private ChartLayout layout;
	private BarGroup barGroup;

	private SeriesGroup lineGroup;
	private SeriesGroup markersGroup;
	/**
	 * Created, attached and dropped together with barsGroup, so renderAll may paint both whenever
	 * barsGroup is set.
	 */
	private RectSeries barsGroup;
	private RectSeries barsGroup2;
	
	PlotLayout( BarGroup g )
	{
		this.barGroup = g;
		this.layout = g.owner;
		this.primaryAxis = new CellWriterBase( layout, this );
		this.secondaryAxis = new CellWriterBase( layout, this );
	}
	
	final void attachTo( Box r )
	{
		primaryAxis.collect( r );
		secondaryAxis.collect( r );
		
		if ( thirdAxis != null )
		{
			thirdAxis.collect( r );
		}
	}
	
	/**
	 * draws the plot area, the axis overlays and the series groups
	 */
	
	final void layoutAll( TextRenderer b_, DrawState v )
	{
		// In a vertical layout the secondary axis gives the rectangle's y and the primary its x;
		// otherwise they swap.
		boolean a = barGroup.isVertical();
		CellWriterBase f = a ? secondaryAxis : primaryAxis;
		CellWriterBase s = a ? primaryAxis : secondaryAxis;
			
		// The plot rectangle is drawn only with a renderer; overlays and groups still get b_ as
		// passed.
		if ( b_ != null )
		{
			int x = s.bounds.x1;
			int y = f.bounds.y1;
			int dx = s.extent();
			int dy = f.extent();

			barGroup.drawOrHitRect( b_, v, plotModel.shapeStyle, x, y, dx + 1, dy + 1 );
		}

		primaryAxis.drawOverlays( b_, v );
		secondaryAxis.drawOverlays( b_, v );
		
		if ( thirdAxis != null )
		{
			thirdAxis.drawOverlays( b_, v );
		}
		
		if ( markersGroup != null ) markersGroup.dispatch( b_, v );
		if ( lineGroup != null ) lineGroup.dispatch( b_, v );
	}
	
	/**
	 * do drawing and hit test
	 */
	
	final void renderAll( TextRenderer b_, DrawState v )
	{
		if ( barsGroup != null )
		{
			barsGroup.paintGroup( b_, v );
			barsGroup2.paintGroup( b_, v );
		}
		
		primaryAxis.hitTest( b_, v );
		secondaryAxis.hitTest( b_, v );
		
		if ( thirdAxis != null )
		{
			thirdAxis.hitTest( b_, v );
		}
	}
	
	/**
	 * register data series
	 */

	final void bindModel( ChartElement b_ )
	{
		plotModel = layout.seriesSet;
		
		/*
		 *  axis binding
		 */
		
		primaryAxis.attach( plotModel.titleStyle );
		secondaryAxis.attach( b_ );
		
		if ( thirdAxis != null )
		{
			thirdAxis.attach( plotModel.getName( 1 ) );
		}
		
		primaryAxis.refresh();
		secondaryAxis.refresh();
		
		if ( thirdAxis != null )
		{
			thirdAxis.refresh();
		}

		/*
		 *  optional drawing
		 */

		boolean m = false;
		boolean l = false;
		boolean k = false;
		
		// Groups apply only to pie-like books with stacking or a visible plot or frame style. t
		// counts series of kind 1 on the secondary or third axis; markers need one such series
		// with a visible frame style, lines need two with a visible plot style, and rectangles
		// need two with stacking.
		if ( plotModel.book.isPieLike() && ( plotModel.isStacked() || plotModel.plotStyle.isVisible() || plotModel.frameStyle.isVisible() ) )
		{
			int t = 0;

			for ( int i=plotModel.count; i-->0; ) 
			{
				Series s = plotModel.getOrCreateSeries( i );
				
				if ( isPrimaryPart( s ) == true )
				{
					t++;
				}
			}
			
			if ( t > 0 )
			{
				if ( plotModel.frameStyle.isVisible() )
				{
					if ( markersGroup == null )
						markersGroup = new SeriesGroup( (short)14 );
						
					// One rectangle per category of the primary axis.
					markersGroup.setModel( plotModel.frameStyle, primaryAxis.series.count );
					m = true;
				}
				
				if ( t > 1 )
				{
					if ( plotModel.plotStyle.isVisible() )
					{
						if ( lineGroup == null )
							lineGroup = new SeriesGroup( (short)13 );
						lineGroup.setModel( plotModel.plotStyle, primaryAxis.series.count );
						l = true;
					}

					if ( plotModel.isStacked() ) 
					{
						if ( barsGroup == null )
						{
							barsGroup = new RectSeries( layout, (short)15 );
							barsGroup2 = new RectSeries( layout, (short)16 );
						}
						
						barsGroup.attachView( plotModel.xAxis ); 
						barsGroup2.attachView( plotModel.yAxis ); 
						k = true;
					}
				}
			}
		}
		
		// Groups not enabled on this pass are reset and released, so none from an earlier model
		// keeps drawing.
		if ( ! m && markersGroup != null )
		{
			markersGroup.reset();
			markersGroup = null;
		}

		if ( ! l && lineGroup != null )
		{
			lineGroup.reset();
			lineGroup = null;
		}
		
		if ( ! k && barsGroup != null )
		{
			barsGroup.reset();
			barsGroup2.reset();
			
			barsGroup2 = null;
			barsGroup = null;
		}
	}
	
	/**
	 * True only for series of kind 1 whose category renderer is the secondary or third axis.
	 */
	private boolean isPrimaryPart( Series jz )
	{
		if ( jz.getKind() == 1 )
		{
			CellWriterBase d = barGroup.getCategoryRenderer( jz );
			return ( d == secondaryAxis || d == thirdAxis );
		}
		return false;
	}

	final boolean hasSpace()
	{
		return primaryAxis.extent() > 0 && secondaryAxis.extent() > 0;
	}
	
	/**
	 * draw axis and record spacing
	 * for bar alignment
	 */

	final void drawSeries( TextRenderer b_ ) 
	{
		primaryAxis.drawSeries( b_ );
		secondaryAxis.drawSeries( b_ );
		
		if ( thirdAxis != null )
		{
			thirdAxis.drawSeries( b_ );
		}

		if ( markersGroup != null || lineGroup != null || barsGroup != null )
		{
			placeSeries( b_ );
		}
	}
	
	/**
	 * lays out the axes and shrinks their bounds by the label sizes
	 */

	final void arrange( TextRenderer b_ ) 
	{
		// The refresh flags pick each axis's border side, and the third axis always takes the side
		// opposite the secondary.
		boolean rx = primaryAxis.series.needsRefresh();
		boolean ry = secondaryAxis.series.needsRefresh();
		
		/*
		 *  margins
		 */
		
		int mx = layout.marginX;
		int my = layout.marginY;
		
		boolean a = barGroup.isVertical();
		
		// In vertical layouts the y margin grows to at least half the label height of the
		// secondary and third axes.
		if ( a )
		{
			if ( secondaryAxis.drawn )
			{
				my = Math.max( my, secondaryAxis.halfLabelHeight( b_ ) );
			}
			
			if ( thirdAxis != null && thirdAxis.drawn )
			{
				my = Math.max( my, thirdAxis.halfLabelHeight( b_ ) );
			}
	
			primaryAxis.drawBorders( ( ry ? 3 : 0 ), mx, my );
			secondaryAxis.drawBorders( ( rx ? 2 : 1 ), mx, my );
			
			if ( thirdAxis != null )
			{
				thirdAxis.drawBorders( ( rx ? 1 : 2 ), mx, my );
			}
		}
		else
		{
			primaryAxis.drawBorders( ( ry ? 2 : 1 ), mx, my );
			secondaryAxis.drawBorders( ( rx ? 3 : 0 ), mx, my );
			
			if ( thirdAxis != null )
			{
				thirdAxis.drawBorders( ( rx ? 0 : 3 ), mx, my );
			}
		}
		
		int coord;
		int size;
		int s;
		
		// The secondary labels trim the primary axis only by their overlap past its end
		// coordinate: with x2 500, s 60 and coord 470, size is 440 and x2 moves in by 30 to 470.
		if ( secondaryAxis.drawn )
		{
			secondaryAxis.layout( b_ );
			coord = primaryAxis.endCoord();
			s = secondaryAxis.measureSize( b_ );
			
			if ( a )
			{
				if ( rx )
				{
					size = primaryAxis.bounds.x2 - s;

					primaryAxis.bounds.x2 -= Math.max( 0, coord - size );
				}
				else
				{
					size = primaryAxis.bounds.x1 + s;
					
					primaryAxis.bounds.x1 += Math.max( 0, size - coord );
				}
			}
			else
			{
				if ( rx )
				{
					size = primaryAxis.bounds.y1 + s;

					primaryAxis.bounds.y1 += Math.max( 0, size - coord );
				}
				else
				{
					size = primaryAxis.bounds.y2 - s;

					primaryAxis.bounds.y2 -= Math.max( 0, coord - size );
				}
			}
		}
		
		// The third axis's full label size comes off the opposite end of the primary axis.
		if ( thirdAxis != null && thirdAxis.drawn )
		{
			thirdAxis.layout( b_ );
			s = thirdAxis.measureSize( b_ );
			
			if ( a )
			{
				if ( rx )
				{
					primaryAxis.bounds.x1 += s;
				}
				else
				{
					primaryAxis.bounds.x2 -= s;
				}
			}
			else
			{
				if ( rx )
				{
					primaryAxis.bounds.y2 -= s;
				}
				else
				{
					primaryAxis.bounds.y1 += s;
				}
			}
		}
		
		// In the same way, the primary labels trim the secondary axis.
		if ( primaryAxis.drawn )
		{
			primaryAxis.layout( b_ );
			coord = secondaryAxis.endCoord();
			s = primaryAxis.measureSize( b_ );
			
			if ( a )
			{
				if ( ry )
				{
					size = secondaryAxis.bounds.y1 + s;
					
					secondaryAxis.bounds.y1 += Math.max( 0, size - coord );
				}
				else
				{
					size = secondaryAxis.bounds.y2 - s;

					secondaryAxis.bounds.y2 -= Math.max( 0, coord - size );
				}
			}
			else
			{
				if ( ry )
				{
					size = secondaryAxis.bounds.x2 - s;

					secondaryAxis.bounds.x2 -= Math.max( 0, coord - size );
				}
				else
				{
					size = secondaryAxis.bounds.x1 + s;

					secondaryAxis.bounds.x1 += Math.max( 0, size - coord );
				}
			}
		}

		barGroup.updateExtent( primaryAxis );
	}
	
	/**
	 * For each category j, takes the vertical box centre of point j in each primary-part series,
	 * casting it to MarkerSeries. ys1 keeps the first centre and ym1/ym2 the lowest and highest;
	 * with no centre found they stay at the baseline oy, and ys1 and ys2 stay -1. Markers span the
	 * centres plus the baseline, lines only the centres.
	 */
	private void placeSeries( TextRenderer b_ )
	{
		int count = primaryAxis.series.count;
		int oy = secondaryAxis.endCoord();
		
		for ( int j=0; j<count; j++ )
		{
			PointRenderer ji;
			int ym1 = oy;
			int ym2 = oy;
			
			int ys1 = -1;
			int ys2 = -1;
			int k = 1;
			
			for ( int i=0, sz = barGroup.childCount(); i<sz; i++ )
			{
				AbstractSeries yi = barGroup.getChild( i );
				
				if ( isPrimaryPart( yi.seriesView ) == true )
				{
					MarkerSeries ui = (MarkerSeries)yi;
					ji = ui.getPointItem( j );
					
					if ( ji != null )
					{
						NodeArray ar = ui.children;
						int pos = ui.indexOf( ji );
						
						Box y = (Box)( pos < ar.count ? ar.items[pos] : null );
						
						/*
						 *  ys1 keeps the first centre, ys2 the latest
						 */
						 
						ys2 = y.y + y.height / 2;
						
						if ( k != 0 )
						{
							ys1 = ys2;
							ym1 = ys2;
							ym2 = ys2;
							k = 0;
						} else 
						{
							ym1 = Math.min( ym1, ys2 );
							ym2 = Math.max( ym2, ys2 );
						}
					}
				}
			}
			
			int arg = primaryAxis.positionAt( j );
			
			if ( markersGroup != null )
			{
				int yg1 = Math.min( ym1, Math.min( ym2, oy ) );
				int yg2 = Math.max( ym1, Math.max( ym2, oy ) );
				
				markersGroup.setChildLayout( j, arg, yg1, arg, yg2 );
			}
			
			if ( lineGroup != null ) 
			{
				lineGroup.setChildLayout( j, arg, ym1, arg, ym2 );
			}
			
			if ( barsGroup != null ) 
			{
				if ( ys1 != -1 && ys2 != -1 ) 
				{
					// Width shrinks by the label rotation as a percentage and is centred on the
					// category position: segment 40 with rotation 100 gives 20, and arg 200 gives
					// x 190. Height spans the first and latest centres; the rectangle goes to
					// barsGroup when ys1 > ys2, otherwise to barsGroup2.
					double d = primaryAxis.segmentLength( j );
				
					d /= 1.0 + plotModel.getLabelRotation() / 100.0;
					
					int j1 = (int)( arg - d / 2 );
					int j2 = Math.abs( ys2 - ys1 );
					
					if ( ys1 > ys2 )
					{
						barsGroup.addPoint( j1, ys2, (int)d, j2 );
					}
					else
					{
						barsGroup2.addPoint( j1, ys1, (int)d, j2 );
					}
				}
			}
		}
	}
	
	/**
	 * arrange scales at specified offsets and assign required spacing
	 */
	
	final void setBounds( int lo, int hi, int sp ) 
	{
		// The primary axis spans lo..hi and is collapsed at the secondary's end coordinate; the
		// secondary collapses at the primary's end; the third sits at lo or hi, chosen by the
		// refresh flag, and copies the secondary's span.
		primaryAxis.spacing = sp;
		
		boolean rx = primaryAxis.series.needsRefresh();
		
		if ( barGroup.isVertical() )
		{
			primaryAxis.bounds.x1 = lo;
			primaryAxis.bounds.x2 = hi;
			primaryAxis.bounds.y1 = primaryAxis.bounds.y2 = secondaryAxis.endCoord();
			
			secondaryAxis.bounds.x1 = secondaryAxis.bounds.x2 = primaryAxis.endCoord();
			
			if ( thirdAxis != null )
			{
				thirdAxis.bounds.x1 = thirdAxis.bounds.x2 = rx ? lo : hi;
				thirdAxis.bounds.y1 = secondaryAxis.bounds.y1;
				thirdAxis.bounds.y2 = secondaryAxis.bounds.y2;
			}
		}
		else
		{
			primaryAxis.bounds.y1 = lo;
			primaryAxis.bounds.y2 = hi;
			primaryAxis.bounds.x1 = primaryAxis.bounds.x2 = secondaryAxis.endCoord();
			
			secondaryAxis.bounds.y1 = secondaryAxis.bounds.y2 = primaryAxis.endCoord();
	
			if ( thirdAxis != null )
			{
				thirdAxis.bounds.y1 = thirdAxis.bounds.y2 = rx ? hi : lo;
				thirdAxis.bounds.x1 = secondaryAxis.bounds.x1;
				thirdAxis.bounds.x2 = secondaryAxis.bounds.x2;
			}
		}
	}
	
	/**
	 * Enabling keeps an existing third axis; disabling drops it.
	 */
	final void setThirdAxisEnabled( boolean arg )
	{
		if ( arg )
		{
			if ( thirdAxis == null )
			{
				thirdAxis = new CellWriterBase( layout, this );
			}
		}
		else
		{
			thirdAxis = null;
		}
	}
}
