/*
 * Draws one series as line segments joining the centres of its point boxes, with a marker on each
 * point, or hit-tests them when the renderer is null. paintPie sets each point's box, and for some
 * symbols its polygon, from the point's value. drawOrHit then reuses those boxes and polygons, so
 * paintPie must run first for the current data. bindData keeps the box list and polygon array
 * sized to the point count.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.ShapePolygon;
import app.draw.TextRenderer;
import chart.Utils;
import app.model.DoubleList;
import app.model.NodeArray;

class MarkerSeries extends AbstractSeries
{	BarGroup owner;
	NodeArray children;
	private ShapePolygon polygons[];

	MarkerSeries(BarGroup group)
	{	super(group.owner);
	    owner = group;
		children = new NodeArray();
		polygons = new ShapePolygon[0];
	}

/**
 * Segment i runs from point i-1 to point i and takes point i's line colour. A hit within 3 units
 * of a segment stops the loop, and markers are drawn or tested afterwards in either case.
 */
final void drawOrHit(TextRenderer g, DrawState view)
{	for(int i = 1; i < count; i++)
	{	Box box = getChild(i - 1);
		int x1 = box.x + box.width / 2;
		int y1 = box.y + box.height / 2;
		box = getChild(i);
		int x2 = box.x + box.width / 2;
		int y2 = box.y + box.height / 2;
		if(g == null)
		{	if(app.model.DoubleCodec.isOnLine(x1, y1, x2, y2, view.originX, view.originY, 3))
			{	assignPoint(view, getPointItem(i));
				break;
			}
		}
		else
		{	context.setColorFor(g, getPoint(i));
			g.drawLine(x1, y1, x2, y2);
		}
	}
	drawMarkers(g, view);
}

private void drawMarkers(TextRenderer g, DrawState view)
{	int seriesIdx = seriesView.getPosition();
	for(int pIdx = 0; pIdx < count; pIdx++)
	{	PointRenderer barDraw = getPointItem(pIdx);
		MarkerStyle marker = barDraw.label.labelFormat;
	short symbol = marker.visible ?
		MarkerStyle.getSymbol(seriesIdx)
		: marker.symbol;
	// Symbol 0 means no marker, so that point is neither drawn nor hit; a hit uses the whole box
	// whatever the symbol.
	if(symbol != 0)
	{	Box box = getChild(pIdx);
		if(g == null)
		{	if(box.containsPoint(view.originX, view.originY))
			{	assignPoint(view, barDraw);
			break;
			}
		}else
		{	ChartLayout drawer = context;
			int key= seriesIdx;
			drawer.setPattern(g, marker, key);
			// 2, 3 and 10 draw the polygon built in drawShape; among the boxed symbols, 4 adds
			// only the diagonals, 9 only the upright cross and 5 both.
			switch(symbol)
			{
			case 2: // '\002'
			case 3: // '\003'
			case 10: // '\n'
				g.drawPathAll(polygons[pIdx]);
				break;

			case 4: // '\004'
			case 5: // '\005'
			case 9: // '\t'
				g.drawRectAll(box.x, box.y, box.width, box.height);
				if(symbol != 9)
				{	g.drawLine(box.x + 1, box.y + 1, (box.x + box.width) - 2, (box.y + box.height) - 2);
					g.drawLine(box.x + 1, (box.y + box.height) - 2, (box.x + box.width) - 2, box.y + 1);
				}
				if(symbol != 4)
				{	g.drawLine(box.x + box.width / 2, box.y + 1, box.x + box.width / 2, (box.y + box.height) - 2);
					g.drawLine(box.x + 1, box.y + box.height / 2, (box.x + box.width) - 2, box.y + box.height / 2);
				}
				break;

			case 6: // '\006'
				g.drawRectAll(box.x + box.width / 2, box.y, box.width / 2 + 1, box.height + 1);
				break;

			case 1: // '\001'
			case 7: // '\007'
				context.fillRect(g, box);
				break;

			case 8: // '\b'
				g.drawSegment(box.x, box.y, box.width, box.height);
				break;

			}
	}
	}
	}
}

	final Box getChild(int idx) 
	{	NodeArray nodes= children;
		return (Box) nodes.itemAtOrNull(idx);
		}
	@Override
	public void paint(Region p)
	{	ChartLayout.plotCenters(p, children);
		}
	short getKindId()
	{	return 1;
		}
	final void bindData(Series series)
	{	super.bindData(series);
		int c= count;
		setItemCount(children, c);
		// The polygons are recreated only when the count changes; otherwise each one is reused and
		// refilled by drawShape.
		if(polygons.length != c)
		{	polygons = new ShapePolygon[c];
			for(int i=c; i-- >0; )
				polygons[i]= new ShapePolygon();
			}
		}
	final boolean hasTotal()
	{	return true;
		}
	// Draw layer
	void paintPie(TextRenderer g){
		CellWriterBase hRenderer = owner.getValueRenderer(seriesView);
		CellWriterBase vRenderer = owner.getCategoryRenderer(seriesView);
		for(int j = 0; j < count; j++){
			int index= getPointValue(j);
			int x = hRenderer.positionAt(index);
			// selectPen fills the shared pen, so its y value is read at once, before the next
			// point overwrites it.
			DoubleList pen = context.selectPen(seriesView, index, false);
			int y = vRenderer.valueToPixel(pen.get(1));
			drawShape(g, j, x, y);
			}
		}
	final void drawShape(TextRenderer g, int idx, int x, int y){
		Box box = getChild(idx);
		MarkerStyle marker = getPoint(idx).labelFormat;
		short symbol = marker.visible ?
			MarkerStyle.getSymbol(seriesView.getPosition())
		 : marker.symbol;
		// A zero-size box at the point keeps segment ends on it when no marker shows.
		if(symbol == 0)
			box.setBounds(x, y, 0, 0);
		else
		{	int size = g.toPixelsX(marker.visible ? 100 : marker.kind);
			// Symbols 2 and 8 get an even size and every other symbol an odd one, so 9 becomes 8
			// for those two and stays 9 otherwise.
			size = (symbol == 2 || symbol == 8) ? size & -2 : size | 1;
			box.setBounds(x - size / 2, y - size / 2, size, size);
			ShapePolygon polygon = polygons[idx];
			switch(symbol)
			{
			case 2: // '\002'
				polygon.npoints = 4;
				polygon.xpoints[0] = polygon.xpoints[2] = box.x + box.width / 2;
				polygon.xpoints[1] = box.x;
				polygon.xpoints[3] = box.x + box.width;
				polygon.ypoints[0] = box.y;
				polygon.ypoints[1] = polygon.ypoints[3] = box.y + box.height / 2;
				polygon.ypoints[2] = box.y + box.height;
				break;

			case 3: // '\003'
			case 10: // '\n'
				polygon.npoints = 3;
				polygon.xpoints[0] = box.x + box.width / 2;
				polygon.xpoints[1] = box.x;
				polygon.xpoints[2] = box.x + box.width;
				polygon.ypoints[0] = symbol == 3 ? box.y : box.y + box.height;
				polygon.ypoints[1] = polygon.ypoints[2] = symbol == 3 ? box.y + box.height : box.y;
				break;

			case 6: // '\006'
			case 7: // '\007'
				// Bar symbols 6 and 7 are a fifth as tall as they are wide, so size 9 gives height
				// 1.
				int barHeight = size * 20 / 100;
				box.setBounds(x - size / 2, y - barHeight / 2, size, barHeight);
				break;
			case 8: // '\b'
			case 1: // '\001'
			case 4: // '\004'
			case 5: // '\005'
			case 9: // '\t'
			default:
			}
		}
		PointRenderer seriesPoint = getPointItem(idx);
		seriesPoint.placeLabelAt(g, x, y, 0);
	}
	}
