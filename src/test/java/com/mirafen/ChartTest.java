package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program charts a range in each chart type, edits the series and saves the chart in an
 * .xls file.
 */
public class ChartTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    // The default colours of the first three series.
    static final int FIRST = 0x9999ff, SECOND = 0x993366, THIRD = 0xffffcc;

    @BeforeClass
    public static void setHome() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
    }

    /** Categories Q1..Q5 in A2:A6, Sales 4,7,10,13,16 in B, Cost 10,8,6,4,2 in C, Size 1..5 in D. */
    static View sheet() throws Exception {
        View v = new View();
        v.setText(0, 0, "Cat");
        v.setText(0, 1, "Sales");
        v.setText(0, 2, "Cost");
        v.setText(0, 3, "Size");
        for (int r = 1; r < 6; r++) {
            v.setText(r, 0, "Q" + r);
            v.setNumber(r, 1, r * 3 + 1);
            v.setNumber(r, 2, 12 - r * 2);
            v.setNumber(r, 3, r);
        }
        return v;
    }

    /** Rows 0..14 of columns 5..10, where the chart sits. */
    static BufferedImage draw(View v) throws Exception {
        return Pixels.draw(v, 500, 300, 0, 5, 14, 6);
    }

    /** Where the chart's frame ends: the rightmost column that isn't white. */
    static int width(BufferedImage image) {
        int w = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                w = (image.getRGB(x, y) & 0xffffff) != 0xffffff ? Math.max(w, x) : w;
            }
        }
        return w;
    }

    static int dark(BufferedImage image, int x1, int x2) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = x1; x < x2; x++) {
                n += (image.getRGB(x, y) & 0xff) < 0x40 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void eachTypePaintsAxesLegendAndSeries() throws Exception {
        View v = sheet();
        int lineEnd = 0;
        for (short type = 0; type < 10; type++) {
            GRChart chart = (GRChart) v.addObject((short) 5, 5, 0, 11, 14);
            chart.setChartType(type);
            chart.setLinkRange("A1:C6", false);
            assertEquals(2, chart.getSeriesCount());
            BufferedImage image = draw(v);
            String t = "type " + type;
            // The series in the plot (left three quarters), their keys in the legend on the right.
            int w = width(image);
            assertTrue(t, Pixels.count(image, 0, w * 3 / 4, FIRST) > 20);
            assertTrue(t, Pixels.count(image, 0, w * 3 / 4, SECOND) > 20);
            assertTrue(t, Pixels.count(image, w * 4 / 5, w, FIRST) > 4);
            assertTrue(t, Pixels.count(image, w * 4 / 5, w, SECOND) > 4);
            // The value axis labels at the left, on all but pie and doughnut.
            if (type != 6 && type != 7) {
                assertTrue(t, dark(image, 1, w / 15) > 20);
            }
            assertEquals("Sales", chart.getSeriesName(0));
            assertEquals("Cost", chart.getSeriesName(1));
            // The area's points sit under the categories, where the line's markers do: its last
            // point (Q5, 16) ends where the line's last marker does.
            Rectangle sales = Pixels.box(image, 0, w * 3 / 4, FIRST);
            if (type == 1) {
                lineEnd = sales.x + sales.width;
            } else if (type == 2) {
                assertEquals(lineEnd, sales.x + sales.width, 4);
            }
            v.removeObject(chart);
        }
        try {
            ((GRChart) v.addObject((short) 5, 5, 0, 11, 14)).setChartType((short) 10);
            assertTrue(false);
        } catch (CellException e) {
            // only types 0 to 9
        }
    }

    @Test
    public void seriesAreEditedAndSurviveAnXlsFile() throws Exception {
        View v = sheet();
        GRChart chart = (GRChart) v.addObject((short) 5, 5, 0, 11, 14);
        chart.setLinkRange("A1:C6", false);
        assertEquals("Sheet1!$B$2:$B$6", chart.getSeriesYValueFormula(0));
        assertEquals("Sheet1!$A$2:$A$6", chart.getCategoryFormula());
        // Right before the chart is first painted.
        assertEquals("Sheet1!$A$1:$C$6", chart.getLinkRange());
        assertEquals("Sales", chart.getSeriesName(0));
        assertEquals("Cost", chart.getSeriesName(1));
        assertEquals("Q2", chart.getCategoryName(1));
        assertEquals(0, Pixels.count(draw(v), 0, 500, THIRD));

        chart.addSeries();
        assertEquals(3, chart.getSeriesCount());
        chart.setSeriesYValueFormula(2, "D2:D6");
        chart.setSeriesName(2, "Size");
        BufferedImage image = draw(v);
        int w = width(image);
        assertTrue(Pixels.count(image, 0, w * 3 / 4, THIRD) > 40);
        assertTrue(Pixels.count(image, w * 4 / 5, w, THIRD) > 20);

        chart.removeSeries(0);
        assertEquals(2, chart.getSeriesCount());
        draw(v);
        assertEquals("Cost", chart.getSeriesName(0));
        assertEquals("Size", chart.getSeriesName(1));
        assertEquals("Q1", chart.getCategoryName(0));
        v.setText(1, 0, "First");
        draw(v);
        assertEquals("First", chart.getCategoryName(0));

        chart.setChartType((short) 4);
        chart.setTitle("Saved");
        File file = new File(home.getRoot(), "chart.xls");
        v.write(file.getPath(), (short) 11);
        View read = new View();
        read.read(file.getPath());
        GRChart back = null;
        for (int id = 1; id < 50 && back == null; id++) {
            if (read.getObject(id) instanceof GRChart) {
                back = (GRChart) read.getObject(id);
            }
        }
        assertNotNull(back);
        assertEquals(4, back.getChartType());
        assertEquals("Saved", back.getTitle());
        assertEquals(2, back.getSeriesCount());
        image = draw(read);
        assertEquals("Cost", back.getSeriesName(0));
        assertEquals("Size", back.getSeriesName(1));
        assertEquals("First", back.getCategoryName(0));
        assertTrue(Pixels.count(image, 0, 500, FIRST) > 40);
        assertTrue(Pixels.count(image, 0, 500, SECOND) > 40);
    }

    @Test
    public void decimalValuesGetAxisLinesBetweenWholeNumbers() throws Exception {
        View v = sheet();
        for (int r = 1; r < 6; r++) {
            v.setNumber(r, 1, r * 0.3 + 0.1);
            v.setNumber(r, 2, 1.2 - r * 0.2);
        }
        GRChart chart = (GRChart) v.addObject((short) 5, 5, 0, 11, 14);
        chart.setLinkRange("A1:C6", false);
        BufferedImage image = draw(v);
        // Down the grey plot's left edge, before the first bar: the gridlines at 2, 1.5, 1 and
        // 0.5 and the axis at 0.
        Rectangle plot = Pixels.box(image, 0, width(image) * 3 / 4, 0xc0c0c0);
        int lines = 0;
        for (int y = plot.y - 1; y <= plot.y + plot.height; y++) {
            lines += (image.getRGB(plot.x + 1, y) & 0xffffff) == 0 ? 1 : 0;
        }
        assertEquals(5, lines);
    }

    @Test
    public void aHundredPercentChartWithAnEmptyCategoryShowsTheRest() throws Exception {
        View v = sheet();
        v.setNumber(1, 1, 0);
        v.setNumber(1, 2, 0);
        GRChart chart = (GRChart) v.addObject((short) 5, 5, 0, 11, 14);
        chart.setLinkRange("A1:C6", false);
        // Stacked to 100 percent, the flags a chart read from a file gets.
        chart.getChart().plotAreaModel.setBold(true);
        chart.getChart().plotAreaModel.setSmoothed(true);
        BufferedImage image = draw(v);
        int w = width(image);
        assertTrue(Pixels.count(image, 0, w * 3 / 4, FIRST) > 20);
        assertTrue(Pixels.count(image, 0, w * 3 / 4, SECOND) > 20);
    }
}
