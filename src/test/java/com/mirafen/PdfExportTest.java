package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.GraphicsState;
import com.lowagie.text.pdf.parser.Matrix;
import com.lowagie.text.pdf.parser.PdfContentStreamProcessor;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * A host program exports a sheet with a print area, print titles, margins, a header and a footer
 * as PDF, and iText reads the pages back.
 */
public class PdfExportTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /** Each piece of text on a page with the x and y (in points, from the bottom left) it starts at. */
    static List<Object[]> placedText(PdfReader reader, int page) throws Exception {
        final Field ctm = GraphicsState.class.getDeclaredField("ctm");
        ctm.setAccessible(true);
        final List<Object[]> found = new ArrayList<Object[]>();
        PdfContentStreamProcessor processor = new PdfContentStreamProcessor() {
            public void displayText(String text, Matrix end) {
                try {
                    // The graphics state keeps its transform in a package field.
                    Matrix m = getCurrentTextMatrix().multiply((Matrix) ctm.get(gs()));
                    found.add(new Object[] {text, m.get(Matrix.I31), m.get(Matrix.I32)});
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        processor.processContent(reader.getPageContent(page), resources);
        return found;
    }

    static float[] where(List<Object[]> placed, String text) {
        for (Object[] p : placed) {
            if (text.equals(((String) p[0]).trim())) {
                return new float[] {(Float) p[1], (Float) p[2]};
            }
        }
        return null;
    }

    @Test
    public void exportsPagesWithTitlesMarginsHeaderAndFooter() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
        View v = new View();
        for (int r = 0; r < 130; r++) {
            for (int c = 0; c < 8; c++) {
                v.setText(r, c, "R" + (r + 1) + "C" + (c + 1));
            }
        }
        v.setPrintArea("$A$1:$F$120");
        // Title rows span every column, up to the sheet's last one (AVLH, column 32768).
        v.setPrintTitles("$A$1:$AVLH$1");
        v.setPrintLeftMargin(1.5);
        v.setPrintTopMargin(1.25);
        v.setPrintRightMargin(0.5);
        v.setPrintBottomMargin(1);
        v.setPrintHeader("&LHL &A&CHead &P of &N&RHR");
        v.setPrintFooter("&CFoot &P/&N&RFR");
        v.addRowPageBreak(30);
        File file = new File(home.getRoot(), "sheet.pdf");
        v.write(file.getPath(), (short) 14);

        PdfReader reader = new PdfReader(file.getPath());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        int pages = reader.getNumberOfPages();
        assertTrue(pages >= 3);
        String all = "";
        for (int p = 1; p <= pages; p++) {
            String text = extractor.getTextFromPage(p);
            all += text;
            assertTrue(text, text.contains("HL Sheet1") && text.contains("Head " + p + " of " + pages)
                    && text.contains("HR"));
            assertTrue(text, text.contains("Foot " + p + "/" + pages) && text.contains("FR"));
            // The trial stamp on every page.
            assertTrue(text, text.contains("Evaluation Version."));
            // The title row heads every page.
            assertTrue(text, text.contains("R1C1 R1C2 R1C3 R1C4 R1C5 R1C6"));
            assertEquals(612, reader.getPageSize(p).getWidth(), 0);
        }
        String first = extractor.getTextFromPage(1);
        assertTrue(first.contains("R30C6") && !first.contains("R31C1"));
        assertTrue(extractor.getTextFromPage(2).contains("R31C1"));
        assertTrue(all.contains("R120C6"));
        assertFalse(all.contains("R121C1") || all.contains("C7"));

        // The first cell of page 2 starts right of the 1.5 inch left margin and below the 1.25
        // inch top margin; the title row sits above it.
        List<Object[]> placed = placedText(reader, 2);
        float[] cell = where(placed, "R31C1");
        float[] title = where(placed, "R1C1");
        assertTrue(cell[0] >= 108 && cell[0] < 108 + 12);
        assertTrue(title[1] <= 792 - 90 && title[1] > 792 - 90 - 20);
        assertEquals(cell[0], title[0], 0.5);
        assertTrue(cell[1] < title[1]);
        reader.close();
    }
}
