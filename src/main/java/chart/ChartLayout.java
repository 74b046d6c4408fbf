/*
 * Lays out and draws a chart inside its own box. The plot area node follows the chart type, and
 * the shape and grid nodes exist only while the model asks for them. measure places these nodes
 * once per dirty cycle, either automatically or from stored geometry kept in 4000ths of the layout
 * size, and layoutPoint writes each final position back into that geometry. draw renders or
 * hit-tests the nodes in a fixed order, and onChange marks nodes dirty and repaints their boxes
 * through the owner.
 */
package chart;

import app.draw.Box;
import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.draw.Region;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.model.DoubleList;
import app.model.FormulaTokenizer;
import app.model.NodeArray;

public class ChartLayout extends ChartShape
{	Chart chart;
	ChartSeriesSet seriesSet;
	TextElement textElement;
	RowFormat rowFormat;

	private ChartContext owner;
	private ChartNodeBase plotArea;
	private DataLabel3 shape;
	private CellGrid grid;
	private Box innerBox;
	private Region clipRegion;
	private Box outerBox;
	private TextWrapper textWrapper;
	private FormulaTokenizer textBuffer;
	private DoubleList pen;
	private boolean dirty;
	private int percent;
	int marginX;
	int marginY;
	int insetX;
	int insetY;
	int padding;
	int screenWidth;
	int screenHeight;

	/**
	 * Only this constructor records the owner, which onChange and getParentView rely on.
	 */
	ChartLayout(Chart chart, ChartContext context)
	{	this(chart, context.getPeer().newPrinter());
		owner = context;
	}
	public ChartLayout(Chart chart, TextWrapper wrapper) {
		this.chart = chart;
		updateNodes();
		percent = 100;
		textWrapper= wrapper;
		innerBox=new Box();
		clipRegion=new Region();
		outerBox=new Box();
		textBuffer=new FormulaTokenizer();
		pen=new DoubleList();
		// A shared two-slot list; selectPen overwrites it on every call and MarkerSeries reads
		// slot 1.
		pen.resize(2,true);
		reset6();
		}

/// Plot label anchor
static final void plotPoint(Region p, int x, int y)
{	int l = x - 2;
	// Each handle is a square five units wide with its corner two units up and left, so (10,10)
	// adds (8,8) to (13,13).
	int t = y - 2;
	p.add(l, t, l + 5, t + 5);
}

/// Plot label and indicator layout
private void layoutInside(TextRenderer g)
{	int w;
	int h;
	// The shape takes its space before the grid, so grid modes that centre vertically or sit at
	// the top use the reduced plot area.
	plotArea.setBounds(marginX, marginY, width - 2 * marginX, height - 2 * marginY);
	if(hasShape())
	{	shape.measure(g);
		plotArea.y += (shape.height + marginY);
		plotArea.height -= (shape.height + marginY);
		layoutPoint(shape);
	}
	if(hasGrid())
	{	grid.layoutAndRender(g);
		boolean flag = true;
		// Fit mode picks the grid's place: 0 bottom centre, 1 top right, 2 top centre, 4 left
		// middle, otherwise right middle; the plot area gives up the grid's size plus one margin.
		// Width 800, marginX 10 and a 100 wide grid in the default mode give x 690 and a plot area
		// 110 narrower.
		switch (rowFormat.getFitMode())
		{
			case 0:
				w = plotArea.x + (plotArea.width - grid.width) / 2;
				h = height - grid.height - marginY;
				plotArea.height -= (grid.height + marginY);
				flag = false;
				break;
				
			case 1:
				w = width - grid.width - marginX;
				h = plotArea.y;
				plotArea.width -= (grid.width + marginX);
				break;

			case 2:
				w = plotArea.x + (plotArea.width - grid.width) / 2;
				h = plotArea.y;
				plotArea.y += (grid.height + marginY);
				plotArea.height -= (grid.height + marginY);
				flag = false;
				break;

			case 4:
				w = marginX;
				h = plotArea.y + (plotArea.height - grid.height) / 2;
				plotArea.x += (grid.width + marginX);
				plotArea.width -= (grid.width + marginX);
				break;
				
			default:
				w = width - grid.width - marginX;
				h = plotArea.y + (plotArea.height - grid.height) / 2;
				plotArea.width -= (grid.width + marginX);
		}
		grid.moveTo(w, h, flag);
	}
	layoutPoint(plotArea);
}

/**
 * Moves a box into the layout inset by insetX and insetY, never resizing it. The top and left
 * checks win, so a box taller than the space keeps its top at y + insetY and may run past the
 * bottom.
 */
final void keepInside(Box box)
{	if(box.y < y + insetY)
		box.y = y + insetY;
	else if(box.y + box.height > y + height - insetY)
		box.y = y + height - box.height - insetY;
	if(box.x < x + insetX)
		box.x = x + insetX;
	else if(box.x + box.width > x + width - insetX)
		box.x = x + width - box.width - insetX;
}

/**
 * A refresh dirties everything; otherwise resize, enable or delete dirty the plot area and a move
 * dirties the grid. A state change repaints the whole owner and returns, while other flags each
 * repaint one node's box.
 */
final void onChange(ChartEvent event)
{	if(event.isRefreshed())
		reset6();
	else
	{	if(event.isResized() || event.isEnabled() || event.isDeleted())
			updatePlotArea();
		if(event.isMoved())
			updateLegend();
	}
	if(event.isStateChanged()){
		owner.repaint();
		return;
		}
	if(event.isLayoutChanged())
		if(hasGrid())
			owner.repaintBox(grid.asRect());
	if(event.isScaled() || event.isSeriesChanged() || event.isRangeChanged())
		owner.repaintBox(plotArea.asRect());
	if(event.isElementChanged())
		if(hasShape())
			owner.repaintBox(shape.asRect());
		}

/**
 * innerBox is the renderer's current rectangle while drawing and a 1×1 box at the view origin
 * while hit-testing, so this asks whether a box is visible or under the point.
 */
final boolean contains(Box box)
{	return innerBox.intersectsBox(box);
}

public final void draw(TextRenderer g)
{	draw(g, (DrawState)null);
}

/**
 * A null renderer means a hit test at the view origin, using positions from the last draw, since
 * only drawing runs measure. Zoom is swapped for percent and restored in finally, and any
 * throwable raised while drawing is shown as an error in the layout box.
 */
final void draw(TextRenderer g, DrawState view)
{	int i = -1;
	try
	{	if(g != null)
		{	i = g.getZoom();
			g.setZoom(percent);
			if(!chart.validateChart())
			{	drawError(g, "Invalid Data");
				return;
			}
			innerBox.copyFrom(g.getCurrentRect());
			measure(g);
		}
		else
			innerBox.setBounds(view.originX, view.originY, 1, 1);
		drawOrHit(g, view, chart.xAxisModel);
		plotArea.drawOrHitTest(g, view);
		if(hasShape())
			shape.draw(g, view);
		if(hasGrid())
			grid.paint(g, view);
		if(view != null)
			view.paintSeries(g, innerBox);
	}
	catch(Throwable e)
	{	if(g != null)
			drawError(g, e.toString());
	}
	finally
	{	if(i != -1)
			g.setZoom(i);
	}
}

final void drawText(TextRenderer g, FormulaTokenizer text, Box box)
{	g.drawText(text, 0, text.length, box.x, box.y + box.height);
}

private void drawError(TextRenderer g, String message)
{	g.setFillColor(1);
	g.drawRectAll(x, y, width, height);
	FormulaTokenizer text = getTextBuffer();
	text.append(message);
	drawStyledText(g, text, chart.xAxisModel, this);
}

/**
 * 256 is always set; horizontal 1, 3 and 4 add 1, 4 and 8, anything else adds 2; vertical 1 and 3
 * add 0x10 and 0x40, anything else adds 0x20. Horizontal 3 with vertical 0 gives 0x124.
 */
final void drawStyledText(TextRenderer g, FormulaTokenizer text, TextStyle style, Box box)
{	if(g != null)
	{	setFontSize(g, style.getFontIndex(), style.getFontSetIndex());
		int i = 256;
		switch (style.horizontalAlign)
		{
			case 1:
				i |= 1;
				break;

			case 3:
				i |= 4;
				break;

			case 4:
				i |= 8;
				break;

			default:
				i |= 2;
		}
		switch (style.verticalAlign)
		{
			case 1:
				i |= 0x10;
				break;

			case 3:
				i |= 0x40;
				break;

			default:
				i |= 0x20;
		}
		g.layoutTextArea(text, box, i);
	}
}

final ChartDataSource getModel2() {
	return chart.getDataSource();
}
    /**
     * Clears and returns the one shared buffer, so a caller must finish with its text before
     * anything calls this again.
     */
    final FormulaTokenizer getTextBuffer()
    {   textBuffer.reset();
	return textBuffer;
    }
final Box getClipBounds()
{	return outerBox;
}
final Region getPoints()
{	return clipRegion;
}
final Bounds getGeometry()
{	return null;
}
final ChartNodeBase getPlotArea()
{	return plotArea;
}
final int getPlotHeight()
{	return plotArea.height;
}
final int getPlotWidth()
{	return plotArea.width;
}
final DoubleList selectPen(Series series, int i, boolean flag)
{	series.accumulate(i, flag, pen);
    return pen;    
}
public final int getPercent()
{	return percent;
}

/// Plot data label anchor
// Frame = one corner, centre and opposite corner
static final void plotFrame(Region p, int x1, int y1, int x2, int y2, boolean framed, boolean markedCentre)
{	if(markedCentre)
	{	ChartLayout.plotPoint(p, x1, y1);
		ChartLayout.plotPoint(p, x2, y2);
	}
	if(framed)
		ChartLayout.plotPoint(p, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
}

// 1/4 along
static final void plotFirstQuarter(Region p, ShapePolygon polygon)
{	int i = (polygon.npoints * 25) / 100;
	ChartLayout.plotPoint(p, polygon.xpoints[i], polygon.ypoints[i]);
}

// Centre
static final void plotMiddle(Region p, ShapePolygon polygon)
{	int i = polygon.npoints / 2;
	ChartLayout.plotPoint(p, polygon.xpoints[i], polygon.ypoints[i]);
}

// Left centre
static final void plotLeftCenter(Region p, ShapePolygon polygon)
{	int t = polygon.ypoints[0];
	int b = polygon.ypoints[polygon.npoints / 2];
	ChartLayout.plotPoint(p, polygon.xpoints[0], t + (b - t) / 2);
}

static final void plotRectCorners(Region p, Box box)
{	int l = box.x;// 	left
	int t = box.y;//		top
	int r = box.x + box.width - 1;//		right
	int b = box.y + box.height - 1;//	bottom
	ChartLayout.plotPoint(p, l, t);
	ChartLayout.plotPoint(p, r, t);
	ChartLayout.plotPoint(p, l, b);
	ChartLayout.plotPoint(p, r, b);
}
static final void plotVerticalCenter(Region p, Box box)
{	int xCentre = box.x + box.width / 2;
	ChartLayout.plotPoint(p, xCentre, box.y);
	ChartLayout.plotPoint(p, xCentre, box.y + box.height - 1);
}

static final void plotHorizontalCenter(Region p, Box box)
{	int yCentre = box.y + box.height / 2;
	ChartLayout.plotPoint(p, box.x, yCentre);
	ChartLayout.plotPoint(p, box.x + box.width - 1, yCentre);
}

static final void plotCenters(Region p, NodeArray nodes)
{	for(int idx = nodes.count; idx-- > 0;){
		Box bounds= (Box) nodes.itemAtOrNull(idx);
		ChartLayout.plotPoint(p, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		}
	}
	
    public final Object getModel()
    {   return chart;
    }
    final DrawState getParentView()
    {   if(owner != null)
	    return owner.getDrawState();
	return null;
    }
    public final void paint(Region p)
    {	inflate(-3, -3);
	ChartLayout layout = this;
	ChartLayout.plotRectCorners(p, layout);
	ChartLayout.plotVerticalCenter(p, layout);
	ChartLayout.plotHorizontalCenter(p, layout);
	inflate(3, 3);
    }
    public final short getType()
    {   return 1;
    }
final TextWrapper getDrawer(TextRenderer g, int tabSize)
{	textWrapper.drawLines(getModel2().getFont(tabSize), g, 100, g.getHeightPoints());
	return textWrapper;
}
final ChartContext getOwner()
{	return owner;
}

private final void updateNodes()
{	seriesSet = chart.plotAreaModel;
	textElement = chart.yAxisModel;
	rowFormat = chart.legendModel;
	// The plot area is rebuilt only when it is missing or its kind differs from the chart type. A
	// type outside 0 to 9 leaves it as it was, and a rebuild resets the parent view's series.
	if(plotArea == null || chart.getChartType() != plotArea.getKind())
	{	switch (chart.getChartType())
		{
			case 0:
				plotArea = new ColumnGroup(this, (short)0);
				break;

			case 1:
				plotArea = new LineGroup(this);
				break;

			case 2:
				plotArea = new AreaGroup(this);
				break;

			case 3:
				plotArea = new StepGroup(this);
				break;

			case 4:
				plotArea = new ColumnGroup(this, (short)4);
				break;

			case 5:
				plotArea = new SeriesCollection(this);
				break;

			case 6:
				plotArea = new GridLayout(this);
				break;

			case 7:
				plotArea = new PieGroup(this);
				break;

			case 8:
				plotArea = new ScatterGroup(this);
				break;

			case 9:
				plotArea = new BubbleGroup(this);
				break;
		}
		DrawState view = getParentView();
		if(view != null)
			view.resetSeries();
	}
	// The legend grid exists only while the legend is shown. An existing grid is
	// reused.
	if(rowFormat.isShown())
	{	if(grid == null)
			grid = new CellGrid(this);
	}
	else
		grid = null;
	if(textElement.hasText())
	{	if(shape == null)
			shape = new DataLabel3(this);
	}
	else
		shape = null;
}
final void reset6()
{	dirty = true;
	updatePlotArea();
	updateLegend();
}
final void updateLegend()
{	if(hasGrid())
		grid.markDirty();
}
final void updatePlotArea()
{	plotArea.markDirty();
}
private final boolean hasGrid()
{	return grid != null;
}
private final boolean hasShape()
{	return shape != null;
}
/**
 * Refreshes the nodes on every call but lays out only while dirty; isAllFlagged selects the fitted
 * layoutInside over layoutFull, which honours stored geometry.
 */
private final void measure(TextRenderer g)
{	updateNodes();
	if(dirty)
	{	marginX        = g.toPixelsX(144);
		marginY        = g.toPixelsY(144);
		insetX         = g.toPixelsX(72);
		insetY         = g.toPixelsY(72);
		padding        = g.toPixelsX(36);
		screenWidth    = g.getWidthPoints();
		screenHeight   = g.getHeightPoints();
		if(chart.isAllFlagged())
			layoutInside(g);
		else
			layoutFull(g);
		// dirty is cleared only after the layout and these sizes succeed, so a throw leaves the
		// next draw to retry.
		chart.maxWidth = (int)(width * 4.718592E06 / screenWidth);
		chart.maxHeight = (int)(height * 4.718592E06 / screenHeight);
		dirty = false;
	}
}

// Plot label and indicator layout
private void layoutFull(TextRenderer g)
{	if(seriesSet.bounds.isSet())
		placeNode(plotArea);
	else
	{	plotArea.setBounds(marginX, marginY, width - 2 * marginX, height - 2 * marginY);
		layoutPoint(plotArea);
	}
	if(hasShape())
	{	shape.measure(g);
		if(textElement.outline.isSet())
			placeNode(shape);
		else
		{	layoutPoint(shape);
			Box shapeBox = shape;
			// A positive i means the shape's bottom plus a margin reaches below the plot area's
			// top: bottom 60, top 50 and marginY 10 give 20, so the top moves to 70.
			int i = (shapeBox.y + shapeBox.height - plotArea.y) + marginY;
			if(i > 0)
			{	plotArea.y += i;
				plotArea.height -= i;
				layoutPoint(plotArea);
			}
		}
	}
	if(hasGrid())
		if(rowFormat.outline.isSet())
		{	placeNode(grid);
			grid.layoutAndRender(g);
			grid.offsetAll();
		}
		else
		{	grid.layoutAndRender(g);
			int i = width - grid.width - marginX;
			int j = plotArea.y + (plotArea.height - grid.height) / 2;
			grid.moveTo(i, j, true);
			Box plotBox = plotArea;
			// k is how far the plot area's right edge plus a margin overlaps the grid's left edge:
			// right 700, grid x 690 and marginX 10 give 20.
			int k = (plotBox.x + plotBox.width - grid.x) + marginX;
			if(k > 0)
			{	plotArea.width -= k;
				layoutPoint(plotArea);
			}
		}
}
// Position according to manual layout
private final void placeNode(ChartShape item)
{	Bounds geom = item.getGeometry();
	// Geometry is in 4000ths of the layout size, rounded to nearest, so geom.x 500 with width 800
	// gives 100. The shape uses only x and y, added as offsets to its current position, with a
	// signed half step so negatives also round away from zero: geom.x -3 with width 1000 gives -1,
	// not 0.
	if(item == shape)
	{	item.x = item.x + (geom.x * width + (geom.x < 0 ? -4000 : 4000) / 2) / 4000;
		item.y = item.y + (geom.y * height + (geom.y < 0 ? -4000 : 4000) / 2) / 4000;
	}
	else
	{	item.x = (geom.x * width + 2000) / 4000;
		item.y = (geom.y * height + 2000) / 4000;
		item.width = (geom.width * width + 2000) / 4000;
		item.height = (geom.height * height + 2000) / 4000;
	}
	keepInside((Box)item);
}
// Graph fills
final void fillRect(TextRenderer g, Box box)
{	g.drawRectAll(box.x, box.y, box.width + 1, box.height + 1);
}
/**
 * Auto fill colours come from the point's index when seriesSet.hasMinimum() is true, otherwise
 * from its series' position; a point showing as negative swaps its fill and pattern colours.
 */
final void drawPointLabel(TextRenderer g, DataLabel2 label)
{	ColorStyle style = label.style.fillStyle;
	int j;
	if(style.isAuto())
	{	int i = seriesSet.hasMinimum() 
			? label.getIndex() 
			: label.source.getPosition();
		j = Chart.getColorIndex(i);
	}
	else
		j = style.getFillColor();
	int k = style.getPatternColor();
	if (label.isNegativeShown())
	{	int l = j;
		j = k;
		k = l;
	}
	g.setShapeStyle(style.getStyle(), j, k);
}
final void drawLabel(TextRenderer g, Series series)
{	ColorStyle style = series.format.fillStyle;
	int j;
	if(style.isAuto())
	{	int i = series.getPosition();
		j = Chart.getColorIndex(i);
	}
	else
		j = style.getFillColor();
	int k = style.getPatternColor();
	g.setShapeStyle(style.getStyle(), j, k);
}
final void setFontSize(TextRenderer g, int i, int j)
{	g.setFont(getModel2().getFont(i));
	g.setAlignment(j);
}
// SERIES PEN
final void setPattern(TextRenderer g, MarkerStyle marker, int i)
{	int k, j;
	// A visible marker takes automatic values from index i, otherwise its own colour and size; -1
	// in either value falls back to the renderer's default.
	if(marker.visible)
	{	j = Chart.getColorIndex(i);
		k = MarkerStyle.getLineSize(i);
	}
	else
	{	j = marker.colour;
		k = marker.size;
	}
	if(k == -1)
		g.clearShapeStyle();
	else
		g.setFillColor(k);
	if(j == -1)
		g.setDefaultLine();
	else
		g.setLineWidth(20, j);
}
// SERIES BRUSH
final void setColorFor(TextRenderer g, DataLabel2 label)
{	LineStyle style = label.style.lineStyle;
	if(style.isAuto())
	{	int i = seriesSet.hasMinimum() 
			? label.getIndex() 
			: label.source.getPosition();
		g.setLineColor(Chart.getColorIndex(i));
	}
	else
		g.setLineStyleFrom(style);
}
final void setColorForLabel(TextRenderer g, Series series)
{	LineStyle style = series.format.lineStyle;
	if(style.isAuto())
	{	int i = series.getPosition();
		g.setLineColor(Chart.getColorIndex(i));
	}
	else
		g.setLineStyleFrom(style);
}
public final void setPercent(int i)
{	percent = i;
}
// Find text layout size to keep inside cell
final void placeText(TextRenderer g, Box box, FormulaTokenizer text, int fontSize, int maxWidth)
{	box.width = width * maxWidth / 100;
	// maxWidth is a percentage of the layout width, so 25 on an 800 wide layout allows 200; the
	// margins are added to the size the wrapper measured.
	getDrawer(g, fontSize).layoutTextInto(text, box, 2816);
	box.width += marginX;
	box.height += marginY;
}
/**
 * Clamps first, so stored geometry always describes a position inside the insets; x 100 on width
 * 800 stores 500. The shape's x is kept relative to being centred and its y relative to marginY: x
 * 330 with width 200 of 800 gives an offset of 30 and stores 150.
 */
final void layoutPoint(ChartShape item)
{	Bounds geom = item.getGeometry();
	keepInside((Box)item);
	if(item == shape)
	{	int l, t;
		l = item.x - (width - item.width) / 2;
		t = item.y - marginY;
		geom.x = (l * 4000 + (l < 0 ? -width : width) / 2) / width;
		geom.y = (t * 4000 + (t < 0 ? -height : height) / 2) / height;
	}
	else
	{	geom.x = (item.x * 4000 + width / 2) / width;
		geom.y = (item.y * 4000 + height / 2) / height;
	}
	geom.width = (item.width * 4000 + width / 2) / width;
	geom.height = (item.height * 4000 + height / 2) / height;
}
}
