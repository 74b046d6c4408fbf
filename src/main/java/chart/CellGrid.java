/*
 * Lays out and paints a block of marker-and-label entries. There is one entry per series when the
 * format reports multiple rows, and otherwise one per point of the first series. While the dirty
 * flag is set and a renderer exists, paint runs layoutAndRender, which syncs the item list,
 * measures the widest label and places items relative to the block; offsetAll then shifts each
 * item by the block origin. moveTo repeats that shift after repositioning and clamping the block.
 * With no renderer, paint only hit-tests.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.model.FormulaTokenizer;
import app.model.NodeArray;

class CellGrid extends ChartShape
{
	private NodeArray items;
	private boolean dirty;
	private ChartLayout host;
	
	
	/**
	 * Auto-fit stacks the items in one column, one item wide. A margin of 8 gives leader 4, a
	 * marker side of 8*75/100-1 = 5, and labels starting at 13. Otherwise the size comes from the
	 * plot width: plot 300, itemWidth 70 and 10 items give 4 per row and 3 rows, so width 280, and
	 * layoutFlow then places the items.
	 */
	private void layoutGrid(int margin, int lineHeight, int itemWidth)
	{
		RowFormat rowFormat = getFormat();
		
		if (rowFormat.isAutoFit())
		{
			int count = items.count;
			
			height = count * lineHeight;
			width = itemWidth;
			
			int leader = margin / 2;
			int markW = (margin * 75) / 100 - 1;
			
			boolean multiLine = rowFormat.hasMultipleRows();
			
			for (int i = 0; i < count; ++i)
			{
				CellItem item = (CellItem) ((i < items.count) ? items.items[i] : null);
				
				if (multiLine)
					item.setLineSource(getCellSet().getSeriesValues(i));
				else
					item.setBoxSource(getCellSet().getSeriesValues(0).getPoint(i));
				
				int itemTop = margin + i * lineHeight;
				int itemLeft = leader + markW + leader;
				
				item.setBounds(leader, itemTop - markW - 1, markW, markW, itemLeft, itemTop, margin);
			}
		}
		else
		{
			int count = items.count;
			
			int maxCols = host.getPlotWidth() / itemWidth;
			int rowCount = (maxCols <= 0) ? count : ((count + maxCols - 1) / maxCols);
			int maxRows = (rowCount <= 0) ? 0 : ((count + rowCount - 1) / rowCount);
			
			width = itemWidth * maxRows;
			height = lineHeight * rowCount;
			
			layoutFlow(margin, lineHeight, itemWidth);
		}
	}
	
	/**
	 * When top-aligned, a block that starts above the plot area or is taller than it takes the
	 * area's top and height. Otherwise only a left edge before the area resets x and width to the
	 * area's.
	 */
	private void fitBounds(boolean topAligned)
	{
		Box area = host.getPlotArea();
		
		if (topAligned)
		{
			if ((y < area.y) || (height > area.height))
			{
				y = area.y;
				height = area.height;
			}
		}
		else
		{
			if (x < area.x)
			{
				x = area.x;
				width = area.width;
			}
		}
	}
	
	/**
	 * A null renderer means hit testing: no layout and no item painting happen, only the block's
	 * hit check.
	 */
	final void paint(TextRenderer renderer, DrawState state)
	{
		if (dirty && (renderer != null))
		{
			layoutAndRender(renderer);
			offsetAll();
		}
		
		if (host.contains(this))
		{
			RowFormat rowFormat = getFormat();
			
			drawOrHit(renderer, state, rowFormat);
			
			if (renderer != null)
			{
				host.setFontSize(renderer, rowFormat.getFontIndex(), rowFormat.getFontSetIndex());
				
				renderer.resetBatch();
				
				// The renderer area is taken from the box shrunk by one on each side, then the box
				// is restored so its stored bounds stay unchanged.
				inflate(-1, -1);
				renderer.setAreaFrom(this);
				inflate(+1, +1);
				
				int count = items.count;
				
				for (int i = 0; i < count; ++i)
				{
					CellItem item = (CellItem) ((i < items.count) ? items.items[i] : null);
					
					item.paint(renderer, state);
				}
				
				renderer.endBatch();
			}
		}
	}
	
	private final RowFormat getFormat()
	{
		return host.rowFormat;
	}
	
	CellGrid(ChartLayout layout)
	{
		host = layout;
		items = new NodeArray();
		dirty = true;
	}
	
	final Bounds getGeometry()
	{
		return getFormat().outline;
	}
	
	/**
	 * Formats each label into the host's shared text buffer and returns the widest pixel width, or
	 * 0 when there are no entries.
	 */
	private int measureWidth(TextWrapper drawer)
	{
		int max = 0;
		RowFormat rowFormat = getFormat();
		int count = rowFormat.hasMultipleRows() ? getCellSet().count : getCellSet().getSeriesValues(0).count;
		
		boolean multiLine = rowFormat.hasMultipleRows();
		FormulaTokenizer value = host.getTextBuffer();
		
		for (int i = 0; i < count; ++i)
		{
			if (multiLine)
				getCellSet().getOrCreateSeries(i).formatTo(value);
			else
				getCellSet().titleStyle.fillStyle.formatValue(i, value);
			
			int w = drawer.width(value);
			
			if (w > max)
				max = w;
		}
		
		return max;
	}
	
	private final ChartSeriesSet getCellSet()
	{
		return host.seriesSet;
	}
	
	public final Object getModel()
	{
		return getFormat();
	}
	
	public final short getType()
	{
		return 3;
	}
	
	/**
	 * Existing items are kept and reused; only slots added by growth get a new CellItem.
	 */
	private final void syncItems()
	{
		RowFormat rowFormat = getFormat();
		int count = rowFormat.hasMultipleRows() ? getCellSet().count : getCellSet().getSeriesValues(0).count;
		int current = items.count;
		
		if (current != count)
		{
			items.resize(count, true);
			
			for (int i = current; i < count; ++i)
				items.items[i] = new CellItem(host);
		}
	}
	
	final void markDirty()
	{
		dirty = true;
	}
	
	public final boolean isVisible()
	{
		return getFormat().isShown();
	}
	
	final void layoutAndRender(TextRenderer renderer)
	{
		if (dirty)
		{
			syncItems();
			RowFormat rowFormat = getFormat();
			
			if (getCellSet().count > 0)
			{
				TextWrapper drawer = host.getDrawer(renderer, rowFormat.getFontIndex());
				
				// include the margin on both sides
				int itemWidth = measureWidth(drawer) + drawer.margin * 2;
				
				// A blank format or an unset outline lets layoutGrid compute the size. Otherwise
				// the current width and height are kept and layoutFlow fits the items into them.
				if (rowFormat.isBlank() || !getGeometry().isSet())
					layoutGrid(drawer.margin, drawer.lineHeight, itemWidth);
				else
					layoutFlow(drawer.margin, drawer.lineHeight, itemWidth);
			}
			else
				setSize(0, 0);
			
			// Pixels become points at 72 per unit of screenWidth, so 144 pixels with screenWidth
			// 96 gives 108.
			rowFormat.widthPt = (int) ((width * 72.0) / host.screenWidth);
			rowFormat.heightPt = (int) ((height * 72.0) / host.screenHeight);
			
			dirty = false;
		}
	}
	
	final void moveTo(int left, int top, boolean topAligned)
	{
		setBounds(left, top, width, height);
		fitBounds(topAligned);
		offsetAll();
		
		host.layoutPoint(this);
	}
	
	final void offsetAll()
	{
		int count = items.count;
		
		while (--count >= 0)
		{
			CellItem item = (CellItem) ((count < items.count) ? items.items[count] : null);
			item.offset(x, y);
		}
	}
	
	private void layoutFlow(int margin, int lineHeight, int itemWidth)
	{
		int count = items.count;
		
		// With no items there is nothing to place, and width1 becomes the divisor below.
		if (count == 0)
			return;
		
		// Placement is row by row inside the current size: width 280, itemWidth 70 and 10 items
		// give 4 columns of 70 and rows holding 4, 4 and 2. A width under one item gives colCount
		// 0, and so a single column.
		int colCount = width / itemWidth;
		int rowCount = (colCount <= 0) ? count : ((count + colCount - 1) / colCount);
		int width1 = (rowCount <= 0) ? 0 : ((count + rowCount - 1) / rowCount);
		
		int width2 = width / width1;
		int height = this.height / rowCount;
		
		if (height < lineHeight)
			height = lineHeight;
		
		int leader = margin / 2;
		int markW = (margin * 75) / 100 - 1;
		
		int vertSlack = (height - lineHeight) / 2;
		int horizSlack = (width2 - itemWidth) / 2;
		
		int itemTop = margin + vertSlack;
		int itemLeft = leader + horizSlack;
		
		boolean multiLine = getFormat().hasMultipleRows();
		int k = 0;
		
		for (int i = 0; i < rowCount; ++i)
		{
			int vPos = itemTop + i * height;
			
			for (int j = 0; j < width1; ++j)
			{
				if (k == count)
					return;
				
				CellItem item = (CellItem) ((k < items.count) ? items.items[k] : null);
				
				if (multiLine)
					item.setLineSource(getCellSet().getSeriesValues(k));
				else
					item.setBoxSource(getCellSet().getSeriesValues(0).getPoint(k));
				
				int hPos = itemLeft + j * width2;
				
				item.setBounds(hPos, vPos - markW - 1, markW, markW, hPos + markW + leader, vPos, margin);
				++k;
			}
		}
	}
}
