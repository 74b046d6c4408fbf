package chart;

import app.draw.TextRenderer;
import app.model.DoubleList;

/**
 * area series: builds one polygon from the upper and lower value of each
 * category
 */
class AreaPlot extends PolygonShape
{
    AreaPlot(BarGroup parent)
    {
        super(parent);
    }

    final short getKindId()
    {
        return 3;
    }

    final short pointsPerSide()
    {
        return 4;
    }

    final void paintPie(TextRenderer g)
    {
        CellWriterBase x = parent.getValueRenderer(seriesView);

        CellWriterBase y = parent.getCategoryRenderer(seriesView);

        // Each category adds two points to each edge, so the polygon holds 4 * count points. For
        // count 3, the forward edge fills indices 0 to 5 and the backward edge fills 11 down to 6.
        int length = count * 2;

        int j = 0;
        int k = length * 2 - 1;

        for (int i = 0;i < length;i += 2, k -= 2, j++) {
            // Value 1 shapes the forward edge and value 0 the backward edge.
            DoubleList list = context.selectPen(seriesView, j, false);

            // Each category runs flat from its coordinate to the next one, giving a stepped
            // outline.
            int x1 = x.indexToCoord(j);
            int x2 = x.indexToCoord(j + 1);

            int y2 = y.valueToPixel(list.get(1));
            int y1 = y.valueToPixel(list.get(0));

            // upper edge runs forward from the start, lower edge backward from the end
            polygon.xpoints[i] = x1;
            polygon.xpoints[k] = x1;

            polygon.xpoints[i + 1] = x2;
            polygon.xpoints[k - 1] = x2;

            polygon.ypoints[i] = y2;
            polygon.ypoints[i + 1] = y2;

            polygon.ypoints[k] = y1;
            polygon.ypoints[k - 1] = y1;

            // The point item sits at the category midpoint on value 1.
            getPointItem(j).placeLabelAt(g, x.midpoint(j), y2, 0);
        }
    }
}
