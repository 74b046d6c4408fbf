package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;

/**
 * draws each data point as a full circle whose size follows the point's
 * value relative to the largest one
 */
class PieRenderer extends PieSeries
{
    // owning group
    private BarGroup sheetModel;

    PieRenderer(BarGroup group)
    {
        super(null, group.owner);
        this.sheetModel = group;
    }

    final void layoutPoints(Box total)
    {
        super.layoutPoints(total);

        Box avoid = context.getClipBounds();

        // maintain the total extent
        for (int i = count; i-- > 0;) {
            // The chart bounds box is passed to every slice's bounds calculation.
            total.unionWith(sliceShapes[i].toBox(avoid));
        }
    }

    /**
     * smallest or largest point value over all series
     */
    private double maxValue(boolean min)
    {
        Series series;

        // The first point of the first series seeds the search. If that series is empty, the
        // search starts from 0, and no points at all gives 0.
        double result = 0;

        int seriesTotal = sheetModel.model.count;

        for (int i = 0; i < seriesTotal; i++) {
            series = sheetModel.model.getOrCreateSeries(i);

            int pointTotal = series.count;

            for (int j = 0; j < pointTotal; j++) {
                double value = series.getPoint(j).thirdValue();

                // the first point starts the search
                if (i == 0 && j == 0 || min && value < result || !min && value > result) {
                    result = value;
                }
            }
        }
        return result;
    }

    /**
     * @param size available square size
     * @param point data point
     * @param max largest value
     * @param scale size scale in percent
     */
    private int sliceSize(int size, DataLabel2 point, double max,
        double scale)
    {
        double value = point.thirdValue();

        // Diameter = size * scale% * value/max / 4. For size 400 and scale 100, the largest value
        // gives 100 and half of it gives 50.
        return (int)(size * (scale / 100 * (value / (max))) / 4);
    }

    public final void paint(Region region)
    {
        // Slices are painted from last to first.
        for (int i = sliceShapes.length; i-- > 0;) {
            ChartLayout.plotLeftCenter(region, sliceShapes[i]);
        }
    }

    final short getKindId()
    {
        return 9;
    }

    final boolean hasTotal()
    {
        return true;
    }

    final void paintPie(TextRenderer painter)
    {
        CellWriterBase x = sheetModel.getValueRenderer(seriesView);
        CellWriterBase y = sheetModel.getCategoryRenderer(seriesView);

        // get the total pie area available
        int size = Math.min(x.extent(), y.extent());

        // One maximum over all series keeps circle sizes comparable between series.
        double max = maxValue(false);
        double scale = sheetModel.model.getAxisPosition();

        int degree;
        int a;

        DataLabel2 point;

        for (int i = 0; i < count; i++) {

            point = getPoint(i);

            // x comes from the second value and y from the first.
            int xx = x.valueToPixel(point.secondValue());
            int yy = y.valueToPixel(point.firstValue());

            a = sliceSize(size, point, max, scale);

            // Half the diameter centres the square on the point. For a = 100, the square starts at
            // xx - 50.
            degree = a / 2;

            pieCell.setBounds(xx - degree, yy - degree, a, a);

            // A full 360-degree sweep draws each point as a whole circle.
            buildSlice(sliceShapes[i], -90.0, 360.0, false);

            getPointItem(i).placeLabelAt(painter, xx, yy,
                degree);
        }
    }
}
