/*
 * Computes an axis range, step size and tick values from a data extent, on a linear or log scale,
 * either fitted automatically or taken from user-set limits. In log mode minValue and maxValue
 * hold exponents, and getMin, getMax and the tick walk turn them back into values as
 * (10^logExponent)^exponent. Setters and setRange clear dirty through refresh. recompute or
 * measure then runs one of computeTicks, computeStep, computeLogAuto or computeLogRange, and
 * updateTicks walks tickIterator with nextTickValue and advance. Major tick values become number
 * cells and minor tick values go into labelSet.
 */
package chart;

import app.draw.TextWrapper;
import app.model.Cell;
import app.model.CellBase;
import app.model.DateContext;
import app.model.DateTimeVariant;
import app.model.DoubleList;
import app.model.FormulaTokenizer;
import app.model.NumberFormat2;

public class LinearAxisScale extends FormattedCell 
{
	private int tickCount;
	private int subdivisions;

	private int decadeBase;
	private double value;
	private int decadeStep;
	private double logExponent; 
	private double stepSize;

	private TickIterator tickIterator;
	private DoubleList labelSet;

	private double minValue;
	private double maxValue;
	
	private double dataMin;
	private double dataMax;
	
	private boolean autoRange;
	private boolean visible;
	private boolean logScale;
	private boolean dirty;
	
	/**
	 * Candidate step mantissas; each threshold is the geometric mean of two neighbouring multiples
	 * (sqrt(1*2), sqrt(2*5), sqrt(5*10)), so a raw step rounds to the nearest multiple on a log
	 * scale.
	 */
	private static final  double NICE_MULTIPLES[] = { 1, 2, 5, 10 };
	private static final  double NICE_THRESHOLDS[] = { 1.414214, 3.162278, 7.071068 };

	LinearAxisScale( ChartElement b )
	{
		super(b);
		tickIterator = new TickIterator(this);
		labelSet = new DoubleList();
	}
	
	/**
	 * Tries interval counts from tickCount down to 1 until a range rounded to steps of 1, 2 or 5
	 * times a power of ten fits the requested count. Example: data 0..87 with 10 ticks pads max to
	 * about 91.35, the raw step 9.135 rounds to 10, the range becomes 0..100 and tickCount stays
	 * 10.
	 */
	private void computeTicks( int tickCount )
	{
		this.tickCount = tickCount;
		this.subdivisions = 5;
		this.minValue = dataMin;
		this.maxValue = dataMax;
		
		double minPos = 0;
		double maxPos = 0;
		
		boolean changing = !owner.owner.isSmoothed() || !owner.getOwnerBook().isBarType();
		
		int i = 0;
		
		// A positive minimum drops to zero and a negative maximum rises to zero, so the range
		// always contains zero; other ends are padded outward by about 5% unless the owner is both
		// smoothed and a bar type.
		if ( minValue > 0 )
		{
			minValue = 0;
		}
		else
		{
			if ( changing )
			{
				minValue *= 1.04999999999999;
			}
		}
		
		if ( maxValue < 0 )
		{
			maxValue = 0;
		}
		else
		{
			if ( changing )
			{
				maxValue *= 1.04999999999999;
			}
		}
		
		if ( minValue == maxValue )		
		{
			maxValue = minValue + 1;
		}
		
		for ( i=this.tickCount; i>0; i-- )
		{
			double d = maxValue - minValue;
			d /= i;
			
			if ( d < 1e-31 )
			{
				d = 0;
			}
				
			// The (int) cast truncates toward zero, so below 1 the exponent is lowered by one: d =
			// 0.3 gives exp -1 and mantissa 3, which is under 3.162278 and gives step 0.2.
			int exp = (int)Math.log10( d );
			
			if ( d < 1 )
			{
				exp--;
			}
				
			d /= Math.pow( 10, exp );
			
			int j;
			
			for ( j=0; j<3 && d >= NICE_THRESHOLDS[j]; j++ );
			
			stepSize = NICE_MULTIPLES[j] * Math.pow( 10, exp );

			// Snaps the start down to a step multiple; truncation moves a negative n toward zero,
			// hence j--, and an n within 1/50000 of j+1 takes that step back, so -3.0 gives j =
			// -3, not -4.
			double n = minValue / stepSize;
			
			j = (int)n;
			
			if ( n < 0 )
				j--;

			double d1 = (double)( j + 1 ) - n;
			
			double eps = d1 >= 0 ? d1 : -d1;
			
			if ( eps < 1.0 / 50000 )
				j++;
			
			minPos = j * stepSize;
			
			// Snaps the end up: (int)(n+1) is the ceiling for n above -1, j-- corrects below that,
			// and a whole multiple such as 9.0 loses the extra step and stays 9.
			n = maxValue / stepSize;
			
			j = (int)( n + 1 );
			
			if ( n < -1 )
				j--;

			d1 = n + 1 - j;
			
			eps = d1 >= 0 ? d1 : -d1;
			
			if ( eps < 1.0 / 50000 )
				j--;
			
			maxPos = j * stepSize;
			
			/*
			 *  sanity
			 */
			
			if ( minPos > minValue )
			{
				minPos = minValue;
			}
			
			if ( maxPos < maxValue )
			{
				maxPos = maxValue;
			}
			
			if ( (maxPos - minPos) / stepSize <= this.tickCount )
				break;
		}
		
		minValue = minPos;
		maxValue = maxPos;
		
		// No candidate fitted, so the whole range becomes one step.
		if ( i < 1 )
		{
			stepSize = maxValue - minValue;
			this.tickCount = 1;
		}
		else
		{
			this.tickCount = (int)( (maxPos - minPos) / stepSize + 1.0 / 50000 );
		}
	}
	
	/*
	 *  automatic log scale range, widened to whole powers of the base
	 */
	
	private void computeLogAuto()
	{
		// The range starts at exponent 0, so it always includes the value 1, and non-positive data
		// leave it unchanged. Bounds are floored and ceiled to whole powers, tickCount becomes the
		// number of powers and subdivisions the base rounded to an integer. With logExponent 1 and
		// data 0.5..2000, exponents -0.30 and 3.30 become -1 and 4, giving 5 ticks, 10
		// subdivisions and stepSize 0.1*10 = 1.
		double tmp;
		
		maxValue = 0;
		minValue = 0;
		
		tmp = dataMin;
		
		if ( logScale )
		{
			if ( tmp <= 0 )
				tmp = minValue;
			else
				tmp = Math.log10( tmp ) / logExponent;
		}

		if ( tmp < minValue )
			minValue = tmp;
		else if ( tmp > maxValue )
			maxValue = tmp;
			
		tmp = dataMax;

		if ( logScale )
		{
			if ( tmp <= 0 )
				tmp = minValue;
			else
				tmp = Math.log10( tmp ) / logExponent;
		}

		if ( tmp < minValue )
			minValue = tmp;
		else if ( tmp > maxValue )
			maxValue = tmp;
			
		minValue = Math.floor( minValue );
		maxValue = Math.ceil( maxValue );
		
		if ( minValue == maxValue )
		{
			maxValue = minValue + 1;
		}
		
		double sd = (int)(maxValue - minValue);
		
		if ( sd < 1 )
			sd = 1;
		
		int sb = (int)( Math.pow( 10, this.logExponent ) + 1.0 / 100000 );
		
		double st = minValue;
		
		if ( logScale )
			st = Math.pow( Math.pow( 10, logExponent ), st );
			
		this.stepSize = st * sb;
		this.tickCount = (int)sd;
		this.subdivisions = sb;
		this.decadeStep = 1;
	}
	
	/**
	 * For auto linear axes, starts from the extent divided by one and a half label widths, clamped
	 * to 1..10, and drops one tick at a time until the labels fit or one tick remains; extent 400
	 * with labels 30 wide gives 400/45 = 8. Other axes fall back to recompute, which does nothing
	 * while dirty is set. Always returns 1.
	 */
	final int measure( CellWriterBase d, TextWrapper b )
	{
		if ( autoRange && ! logScale )
		{
			final int sp = d.extent();
			
			/*
			 *  each tick needs one and a half label widths
			 */
			
			int ax = sp / ( Math.max( d.maxLabelWidth( b, d.horizontal ), 1 ) * 150 / 100 );
			
			if ( ax < 1 )
				ax = 1;
			else if ( ax > 10 )
				ax = 10;
			
			while ( true )
			{
				computeTicks( ax );
				
				// computeTicks may settle on fewer ticks than asked, and labels are rebuilt before
				// the widths are measured again.
				ax = this.tickCount;
				
				updateTicks();
				
				if ( sp / ( Math.max( d.maxLabelWidth( b, d.horizontal ), 1 ) * 150 / 100 ) >= ax || ax <= 1 )
					break;
					
				ax--;
			}
		}
		else
		{
			recompute();
		}
		
		return 1;
	}

	/**
	 * c_ must be a SeriesContext; the new scale belongs to its element and carries this scale's
	 * settings.
	 */
	public final CellBase evaluate( DateTimeVariant c_ )
	{
		LinearAxisScale nz = new LinearAxisScale( ((SeriesContext)c_).element );
		
		nz.copy( this, c_ );
		
		return nz;
	}
	
	/**
	 * n_ must be a LinearAxisScale; tickIterator and labelSet stay this instance's own, and dirty
	 * is cleared so the next recompute rebuilds them.
	 */
	public final void copy( CellBase n_, DateTimeVariant c_ ) 
	{	
		super.copy( n_, c_ );
		
		LinearAxisScale nz = (LinearAxisScale)n_;
	
		subdivisions = nz.subdivisions;
		tickCount = nz.tickCount;
		decadeStep = nz.decadeStep;
		decadeBase = nz.decadeBase;
		value = nz.value;
		logExponent = nz.logExponent;
		stepSize = nz.stepSize;
		
		minValue = nz.minValue;
		maxValue = nz.maxValue;
		
		dataMin = nz.dataMin;
		dataMax = nz.dataMax;

		autoRange = nz.autoRange;
		visible = nz.visible;
		logScale = nz.logScale;
		dirty = false;	
	}

	public final double getValue()
	{
		if ( isValueFormat() )
			return getMax();
		else
			return isVisible() ? 0 : value;
	}
	
	public final int getCount()
	{
		return tickCount;
	}

	public final double getMax()
	{
		double val = maxValue;
		
		if ( logScale )
			val = Math.pow( Math.pow( 10, logExponent ), val );
		
		return val;	
	}
	
	public final double getMin()
	{
		double val = minValue;
		
		if ( logScale )
			val = Math.pow( Math.pow( 10, logExponent ), val );
		
		return val;	
	}

	public final int getSubdivisions()
	{
		return subdivisions;
	}
	
	final DoubleList getLabels()
	{
		return labelSet;
	}
	
	/**
	 * Returns the shared iterator, or null past the last major tick. Majors run from index 0 to
	 * tickCount; with subs, each major below the last is followed by subIndex 1..subdivisions-1,
	 * so 2 steps with 5 subdivisions yield 3 majors and 8 minors.
	 */
	private TickIterator advance( boolean subs ) 
	{
		TickIterator mz = null;
		
		int lim = (subs && tickIterator.index < tickCount) ? subdivisions : 1;
		
		if ( ++tickIterator.subIndex < lim ) 
		{ 
			mz = tickIterator; 
		}
		else if ( ++tickIterator.index > tickCount ) 
		{ 
			mz = null;
		} 
		else
		{
			tickIterator.subIndex = 0;
			mz = tickIterator;
		}
		
		if ( mz != null )
		{
			nextTickValue();
		}
		
		return mz;
	}

	/**
	 * Linear 0..100 maps 25 to 0.25; in log base 10 over exponents 0..3, 100 maps to 2/3. A
	 * non-positive log value maps to 0, and so does any value when the span is not positive.
	 */
	final double valueToFraction( double arg )
	{
		double span = maxValue - minValue;
		
		if ( span <= 0 )
			return 0;
		
		if ( logScale )
		{
			arg = arg > 0 ? Math.log10( arg ) / logExponent : minValue;
		}

		arg -= minValue;
		arg /= span;

		return arg;
	}

	public final short getKind()
	{
		return 1;
	}

	/**
	 * Fills tickIterator.value for its current index and subIndex; advance calls it after each
	 * step, and updateTicks calls it once after reset.
	 */
	private void nextTickValue()
	{
		if ( logScale )
		{
			double i, base;
			
			base = minValue;

			{
				base = Math.floor( base );
	
				if ( logScale ) 
					base = Math.pow( Math.pow( 10, logExponent ), base );
			}	
			
			base /= 10.0;
			
			if ( tickIterator.subIndex == 0 ) 
			{
				// The first major tick is the range start; bound is the next whole power strictly
				// above it.
				if ( tickIterator.index == 0 ) 
				{
					i = minValue;
					
					if ( logScale ) 
						i = Math.pow( Math.pow( 10, logExponent ), i );
					
					tickIterator.value = i;
					
					i = Math.ceil( minValue );
					
					if ( i == minValue )
					{
						i += 1;
					}
					
					if ( logScale ) 
						i = Math.pow( Math.pow( 10, logExponent ), i );
						
					tickIterator.bound = i;
					
					i = stepSize;
					tickIterator.step = i;
					tickIterator.subStep = stepSize / subdivisions;
				} 
				else 
				{
					// Later majors start at the previous segment end; on crossing a whole power,
					// bound, step and subStep all grow by decadeBase^decadeStep.
					tickIterator.value = tickIterator.segmentEnd;
		
					if ( tickIterator.value + base >= tickIterator.bound )
					{
						i = Math.pow( decadeBase, decadeStep );
						
						tickIterator.bound *= i;
						tickIterator.step *= i;
						tickIterator.subStep *= i;
					}
				}
				
				tickIterator.nextValue = tickIterator.step * (int)( ( tickIterator.value + base ) / tickIterator.step );
				tickIterator.segmentEnd = tickIterator.nextValue + tickIterator.step;
				
				/*
				 *  note: does NOT consider possibility that tick width < 0, i.e. 
				 *  direction of axis is inverted
				 */
				
				if ( tickIterator.segmentEnd > getMax() ) 
				{
					tickIterator.segmentEnd = getMax();
					
					// If the clipped last segment still starts below its end, index steps back so
					// advance emits one more major tick.
					if ( tickIterator.index == this.tickCount && tickIterator.value + base < tickIterator.segmentEnd )
					{
						tickIterator.index--;
					}
				}
				
				i = 1 + (int)( ( tickIterator.value - tickIterator.nextValue ) / tickIterator.subStep );

				tickIterator.nextValue += i * tickIterator.subStep;
				
				if ( tickIterator.nextValue > tickIterator.segmentEnd )
				{
					tickIterator.nextValue = tickIterator.segmentEnd;
				}
			} 
			else
			{
				// The first minor tick takes nextValue and clears it, and later ones add subStep;
				// when the next sub-step would reach segmentEnd, subIndex jumps to subdivisions so
				// advance moves on to the next major.
				if ( tickIterator.nextValue > 0 )
				{
					tickIterator.value = tickIterator.nextValue;
					tickIterator.nextValue = 0;
				} 
				else 
				{
					tickIterator.value += tickIterator.subStep;
				}
							
				if ( tickIterator.value + base + tickIterator.subStep >= tickIterator.segmentEnd ) 
					tickIterator.subIndex = subdivisions;
			}
			
		} 
		else
		{  
			// Each linear major starts at the previous bound, and its minors split the gap to
			// minValue + stepSize*(index+1) evenly; with min 0, step 10 and 5 subdivisions, index
			// 1 gives 10, then 12, 14, 16 and 18.
			if ( tickIterator.subIndex != 0 )
			{
				tickIterator.value += tickIterator.step;
			}
			else
			{
				if ( tickIterator.index == 0 ) 
				{
					double val = minValue;
					
					if ( logScale ) 
						val = Math.pow( Math.pow( 10, logExponent ), val );
						
					tickIterator.value = val;
				} 
				else
				{
					tickIterator.value = tickIterator.bound;
				}
				
				if ( tickIterator.index < tickCount )
				{  
					double n = minValue + stepSize * ( tickIterator.index + 1 );
					
					if ( logScale )
						n = Math.pow( Math.pow( 10, logExponent ), n );
					
					tickIterator.bound = n;
					
					tickIterator.step = ( tickIterator.bound - tickIterator.value ) / subdivisions;
				}
			}
		}
	}
	
	/**
	 * Defaults: data and range 0..1, one tick, 5 subdivisions, base 10, linear, auto and visible.
	 */
	final void resetFlags()
	{
		super.resetFlags();
		
		value = 0;
	
		dataMin = 0;
		minValue = 0;
		dataMax = 1;
		maxValue = 1;
		tickCount = 1;
		subdivisions = 5;
		stepSize = 1;
		decadeStep = 1;
		decadeBase = 10;
		logExponent = 1; 

		logScale = false;
		dirty = false;
		visible = true;
		autoRange = true;
	}
	
	final void refresh()
	{
		dirty = false;
		super.refresh();
	}

	public final boolean isVisible() 
	{
		return visible;
	}

	public final boolean isAuto()
	{
		return autoRange;
	}

	public final boolean isLogScale()
	{
		return logScale;
	}

	/**
	 * 0..50 with 5 ticks gives 10; the step falls back to 1 when the span or the count is not
	 * positive.
	 */
	private void computeStep()
	{
		if ( maxValue <= minValue || tickCount <= 0 )
		{
			stepSize = 1;
		}
		else
		{
			stepSize = (double)(( maxValue - minValue ) / tickCount );
		}
	}

	/**
	 * A reversed range is swapped and an empty one widened by one exponent. a and b are the whole
	 * powers at and above the start, c the power at the floor of the end and top the end as a
	 * value; when top is within a/10 of c, c moves one power down and d ends the range. dbl
	 * estimates ticks per whole power from osc and the two partial end powers.
	 */
	private void computeLogRange()
	{
		if ( minValue > maxValue )
		{
			double n = maxValue;
			maxValue = minValue;
			minValue = n;
		}
		else if ( minValue == maxValue )
		{ 
			maxValue = minValue + 1;
		}
		
		/*
		 *  multiplier
		 */
		
		double m = Math.pow( 10, logExponent );

		{
			double a = Math.floor( minValue );
			
			if ( logScale )
				a = Math.pow( Math.pow( 10, logExponent ), a );
				
			double b = a * m;
			
			double c = Math.floor( maxValue );
			
			if ( logScale )
				c = Math.pow( Math.pow( 10, logExponent ), c );
			
			double top = maxValue;
			
			if ( logScale )
				top = Math.pow( Math.pow( 10, logExponent ), top );
				
			double d;
			
			if ( c + a / 10.0 >= top )
			{
				d = c;
				c = (double)c / m;
			}
			else
			{
				d = c * m;
			}
			
			/*
			 *  whole powers spanned by the range
			 */
			double osc = (int)Math.ceil( maxValue - 1.0000000000000002e-06 ) - (int)Math.floor( minValue + 1.0000000000000002e-06 );
			
			/*
			 *  ticks available per power of the range
			 */
			double dbl = tickCount / ( osc - 2.0 + ( b - top ) / ( b - a ) + ( top - c ) / ( d - c ) );
			
			// Fewer than one tick per power means ticks skip powers: 6 powers with 2 ticks gives
			// decadeStep 3.
			if ( dbl < 1 )
			{
				decadeStep = (int)Math.ceil( (float)osc / tickCount );
				stepSize = Math.pow( m, Math.floor( minValue ) + decadeStep );
				return;
			}
			else 
			{
				decadeStep = 1; 
			}
			
			int count = (int)( dbl / ( m - 1 ) );
			if ( (m - 1) * count <= dbl && dbl <= m * count )
			{	
				stepSize = b / ( m * count );
			}
			else
			{
				stepSize = b / (int)dbl;
			}
		}
	}

	public final void setVisible( boolean arg )
	{
		if ( visible != arg )
		{
			visible = arg;
			refresh();
		}
	}

	/**
	 * Switching auto off leaves the computed range in place; only switching it on refreshes.
	 */
	public final void setAuto( boolean arg )
	{
		if ( autoRange != arg )
		{
			autoRange = arg;
			if ( arg )
				refresh();
		} 
	}

	public final void setValue( double arg )
	{
		if ( value != arg )
		{
			value = arg;
			refresh();
		}
	}

	public final void setLogScale( boolean arg )
	{
		if ( logScale != arg )
		{
			logScale = arg;
			refresh();
		}
	}

	/**
	 * This setter and the ones below are ignored while autoRange is on.
	 */
	public final void setTickCount( int arg )
	{
		if ( ! autoRange ) 
		{
			if ( tickCount != arg )
			{
				tickCount = (int)arg;
				refresh();
			}
		}
	}

	public final void setMax( double arg )
	{
		if ( ! autoRange )
		{
			// Log limits are stored as exponents; a non-positive limit takes the current minValue.
			if ( logScale )
			{
				if ( arg > 0 )
				{
					arg = Math.log10( arg ) / logExponent;
				}
				else
				{
					arg = minValue; 
				}
			}
			
			if ( maxValue != arg )
			{
				maxValue = arg;
				refresh();
			}
		}
	}

	public final void setMin( double arg )
	{
		if ( ! autoRange )
		{
			if ( logScale )
			{
				if ( arg > 0 )
				{
					arg = Math.log10( arg ) / logExponent;
				}
				else
				{
					arg = minValue; 
				}
			}
			
			if ( minValue != arg )
			{
				minValue = arg;
				refresh();
			}
		}
	}

	public final void setSubdivisions( int arg )
	{
		if ( ! autoRange )
		{
			if ( subdivisions != arg )
			{
				subdivisions = (int)arg;
				refresh();
			}
		}
	}

	/**
	 * Each major tick from advance(false) becomes a number cell, storage grows one slot at a time
	 * and the list is cut to the count written. With labels enabled and subdivisions above 1, a
	 * second pass with advance(true) collects only minor ticks into labelSet.
	 */
	private void updateTicks()
	{
		int sz = 0;
		
		tickIterator.reset();
		nextTickValue();
		
		for ( TickIterator tick = tickIterator; tick != null; tick = advance( false ) ) 
		{
			if ( sz == count )
			{
				resize( sz + 1, false );
				items[sz] = new Cell();
			}

			Cell y = getItem( sz++ );
			
			double v = tick.value;

			y.type = 1;
			y.number = v;
		}
		
		resize( sz, false );
		
		if ( isLabelsEnabled() )
		{
			labelSet.truncate( tickCount * ( subdivisions - 1 ) );
			
			if ( subdivisions > 1 )
			{
				tickIterator.reset();
				nextTickValue();
				
				for ( TickIterator tick = tickIterator; tick != null; tick = advance( true ) ) 
				{
					if ( tick.subIndex == 0 )
						continue;
					labelSet.add( tick.value );
				}
			}
		}
		else
		{
			labelSet.truncate( 0 );
		}
	}

	/**
	 * In auto mode dirty is cleared first, so the range is rebuilt at once; manual limits stay as
	 * set.
	 */
	final void setRange( double lo, double hi )
	{
		dataMin = lo;
		dataMax = hi;
		
		if ( autoRange )
		{
			dirty = false;
			recompute();
		}
	}
	
	final boolean isLabelsEnabled()
	{
		return owner.alignStyle.isVisible() || owner.shadowStyle.isActive(); 
	}
	
	/**
	 * A set dirty flag means the ticks match the current settings; refresh, setRange and copy
	 * clear it.
	 */
	private void recompute()
	{
		if ( ! dirty )
		{
			if ( logScale )
			{
				if ( autoRange )
					computeLogAuto();
				else
					computeLogRange();
			}
			else
			{
				if ( autoRange )
					computeTicks( 10 );
				else
					computeStep();
			}
			
			updateTicks();
			dirty = true;
		}
	}
	
	/**
	 * Uses the label source of series 0's first point when there is one, otherwise the cell reads
	 * from the tokenizer itself.
	 */
	final void formatItem( Cell y, FormulaTokenizer s_, DateContext e_ ) 
	{
		NumberFormat2 x = owner.getOwnerBook().plotAreaModel.getOrCreateSeries( 0 ).getPoint( 0 ).getLabelSource();
		
		if ( x != null )
		{
			x.format( e_, y, s_ );
		} 
		else
		{
			y.readFrom( s_, e_ );
		}
	}
}
