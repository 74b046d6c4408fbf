/*
 * Runs a java.awt.print job for a Bounded drawing. refresh prepares the job: it seeds copies and
 * paper from the drawing's settings and can show the system print dialog. Printing then starts
 * either on a plain thread or from a PrintDialog progress window, and both paths end in run. The
 * controller is both Printable and Pageable with an unknown page count, so the job keeps calling
 * print until an index maps outside the selected range. The page range, and the device size it was
 * measured at, are state shared by computePoints, loadPageRange and print.
 */
package app.print;

import app.draw.Bounded;
import app.draw.TextRenderer;
import app.grid.GridView;
import app.model.DateContext;
import com.mirafen.CellException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * prints through java.awt.print, either directly or behind a progress dialog
 *
 */
public class PrintController extends PrintJobTask implements Printable, Pageable, Runnable
{
    // printer state

    private boolean sizeStable = true;

    /**
     * Device size of the first printed page, -1 until print has measured the page range; refresh
     * resets both before each job.
     */
    private int firstWidth = -1;
    private int firstHeight = -1;

    /**
     * Set by refresh and cleared by reportError; adjustPaper validates pages through it and run
     * prints with it.
     */
    private PrinterJob printerJob;
    private PageFormat pageFormat;

    /*
     * connector : current workbook, for settings
     * component : current AWT component, for toolkit
     */
    public PrintController(Bounded drawing, Object component, GridView connector,
        DateContext context)
    {
        super(drawing, component, connector, context);
    }

    /**
     * Drops the job reference before handing the code to the base class, which may throw; run
     * calls this with 0 after a successful print as well as with 24 after a failure.
     */
    protected final void reportError(int errorCode) throws CellException
    {
        if (printerJob != null) {
            printerJob = null;
        }
        super.reportError(errorCode);
    }

    public final void refresh(boolean doQuery, boolean doDialog)
        throws CellException
    {
        printerJob = PrinterJob.getPrinterJob();

        if (printerJob == null) {
            reportError(24);
        }

        // use defaults
        applyCopies(printerJob);

        pageFormat = printerJob.defaultPage();

        if (pageFormat == null) {
            reportError(24);
        }

        Paper paper = pageFormat.getPaper();

        // Margins come from the paper, e.g. a 612-wide sheet with imageable X 72 and imageable
        // width 468 gives a right margin of 612 - 468 - 72 = 72; the last argument is 1 for
        // landscape, otherwise 0.
        layout(paper.getWidth(), paper.getHeight(),
            paper.getImageableX(), paper.getImageableY(),
            paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(),
            paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(),
            -1, -1, 1,
            pageFormat.getOrientation() != PageFormat.LANDSCAPE ? 0 : 1);

        // Rewrites the page format from the drawing's own size and orientation, so the default
        // page only seeds the layout call above.
        adjustPaper(pageFormat);

        printerJob.setPrintable(this, pageFormat);
        // getPrintable and getPageFormat hand back this object and the single page format for
        // every page index.
        printerJob.setPageable(this);

        // display modal window
        if (doQuery) {
            // display the dialog
            boolean busy = ((ViewHost)connector).busy;
            ((ViewHost)connector).busy = true;
            ((ViewHost)connector).updateRefresh();

            // save state
            int iterations = connector.getSettings().releaseHolds();

            boolean result;
            // The holds released for the modal dialog are extended again, and the busy flag
            // restored, in finally, even if printDialog throws.
            try {
                result = printerJob.printDialog();
            } finally {
                // restore the state
                connector.getSettings().extendHold(iterations);

                ((ViewHost)connector).busy = busy;

                ((ViewHost)connector).updateRefresh();
            }

            // user cancelled the dialog
            if (!result) {
                // No thread is started and no progress dialog is shown when the dialog is
                // cancelled.
                return;
            }

            if (!bounds.isLocked()) {
                bounds.setLocked(true);
            }

            // take over the chosen copies
            strokeWidth = printerJob.getCopies();

            // The copies chosen in the dialog are written back into the drawing's line width, the
            // value applyCopies reads for the next job.
            if (strokeWidth != bounds.getLineWidth()) {
                bounds.setLineWidth(strokeWidth);
            }
        }
        // Clearing the recorded size makes the first print call of this job measure the page range
        // again.
        sizeStable = true;
        firstWidth = -1;
        firstHeight = -1;

        // show the cancel dialog?
        if (doDialog) {
            // The progress dialog starts this task on its own thread once it becomes displayable,
            // so no thread is started here.
            progressDialog = new PrintDialog(this, this, connector);

            connector.showDialog(progressDialog);
        } else {
            // proceed without input
            (new Thread(this)).start();
        }
    }

    /**
     * Measures the page range without a printer. A 1x1 bitwise image supplies a Graphics for font
     * layout only, and the renderer's area is the screen resolution in both directions, as print
     * sets it to the device dots per inch. Returns the size of the selected range.
     */
    protected final int computePoints()
    {
        if (painter == null) {
            painter = new ShapeRenderer();
        }

        adjustPaper(pageFormat);

        // initialize the renderer with the page area
        int resolution = component.getToolkit().getScreenResolution();

        double width = pageFormat.getImageableWidth();
        double height = pageFormat.getImageableHeight();

        // only for font layout
        Image image = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
        Graphics fontGraphics = image.getGraphics();

        painter.init(component, fontGraphics, connector, // fake the target
            true, context);

        painter.setArea(resolution, resolution);
        painter.markDirty(true);

        int count = loadPageRange(painter);
        fontGraphics.dispose();
        return count;
    }

    public final int getNumberOfPages()
    {
        // With an unknown count, the job asks for pages until print returns NO_SUCH_PAGE.
        return Pageable.UNKNOWN_NUMBER_OF_PAGES;
    }

    /**
     * Turns the drawing's stored first and last page into the inclusive range pivotX..pivotY,
     * keeping the full page count in spacing and the range size in pointCount. Example: 10 pages,
     * first 7, last 2 are swapped to 2..7 with lastPageFirst set and pointCount 6.
     */
    private int loadPageRange(TextRenderer renderer)
    {
        spacing = pointCount = bounds.measure(renderer);

        pivotX = bounds.getFillColor();

        // clamp to [first,last]
        if (pivotX < 0) {
            pivotX = 0;
        }

        pivotY = bounds.getZOrder();

        // A negative or too-large last page selects the final page, index pointCount - 1.
        if (pivotY < 0 || pivotY >= pointCount) {
            pivotY = pointCount - 1;
        }

        // reverse page order
        if (pivotY < pivotX) {
            int temp = pivotX;

            pivotX = pivotY;
            pivotY = temp;

            lastPageFirst = true;
        }

        pointCount = (pivotY - pivotX) + 1;

        return pointCount;
    }

    public final PageFormat getPageFormat(int pageNum)
    {
        return pageFormat;
    }

    /**
     * Takes the page size from the drawing's right and top values, falling back to the paper where
     * they are zero or negative, and makes the whole sheet imageable; line style 1 selects
     * landscape.
     */
    private void adjustPaper(PageFormat pageFormat)
    {
        Paper paper = pageFormat.getPaper();

        double width = bounds.getRight();

        if (width <= 0) {
            width = paper.getWidth();
        }

        double height = bounds.getTop();

        if (height <= 0) {
            height = paper.getHeight();
        }

        // check the orientation and swap the sides for landscape
        switch (bounds.getLineStyle()) {
            case 1:
                paper.setSize(height, width);
                paper.setImageableArea(0, 0, height, width);

                pageFormat.setPaper(paper);
                pageFormat.setOrientation(PageFormat.LANDSCAPE);

                break;
            default:
                paper.setSize(width, height);
                paper.setImageableArea(0, 0, width, height);

                pageFormat.setPaper(paper);
                pageFormat.setOrientation(PageFormat.PORTRAIT);

                break;
        }

        // force the format into valid settings
        printerJob.validatePage(pageFormat);
    }

    private void applyCopies(PrinterJob printerJob)
    {
        int copies = bounds.getLineWidth();

        // A negative line width leaves the job's default copy count.
        if (copies >= 0) {
            printerJob.setCopies(copies);
        }
    }

    public final Printable getPrintable(int pageNum)
    {
        return this;
    }

    /**
     * Draws one page in device pixels. The job's scale is divided out so the renderer works in
     * dots, and dots per inch come from that scale: a scale of 300/72 gives width 300. In
     * landscape, a transform with a zero diagonal is first turned a quarter turn so its scale can
     * be read, and every landscape page is turned back a quarter turn after scaling.
     */
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        Graphics2D g2d = (Graphics2D)g;

        AffineTransform matrix = g2d.getTransform();
        // Copy of the incoming transform, restored after painting so the job's graphics is left as
        // received.
        AffineTransform identity = new AffineTransform(matrix);

        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE &&
            matrix.getScaleX() == 0 && matrix.getScaleY() == 0) {
            matrix.rotate(Math.PI / 2);
        }

        double zoomX = Math.abs(matrix.getScaleX());
        double zoomY = Math.abs(matrix.getScaleY());

        int width = (int)(zoomX * 72 + 0.5);
        int height = (int)(zoomY * 72 + 0.5);

        matrix.scale(1 / (zoomX), 1 / (zoomY));

        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
            matrix.rotate(-Math.PI / 2);
        }

        g2d.setTransform(matrix);

        painter.init(component, g, connector, false, context);

        painter.setArea(width, height);
        painter.markDirty(true);

        // The first page measures the range at this device size. Later pages reuse it unless both
        // width and height differ, which re-measures once and clears sizeStable so no further
        // re-measuring happens.
        if (firstWidth == -1 && firstHeight == -1) {
            firstWidth = width;
            firstHeight = height;

            // compute and save for later
            loadPageRange(painter);
        } else if (sizeStable && (firstWidth != width && firstHeight != height)) {
            // cancel page-counting optimization
            sizeStable = false;

            loadPageRange(painter);
        }

        // with reverse page order, subtract from the top
        if (pointCount != spacing || lastPageFirst) {
            // Maps the job's index into drawing pages. Reversed, index 0 is pivotY and counts down
            // (range 2..7: 0 gives 7, 5 gives 2); otherwise pivotX is added (range 2..7 of 10: 0
            // gives 2, 6 gives 8).
            if (lastPageFirst) {
                pageIndex = pivotY - pageIndex;
            } else {
                pageIndex += pivotX;
            }
        }

        // An index past either end stops the job, such as 8 above or 1 below the range 2..7.
        if (pageIndex < pivotX || pageIndex > pivotY) {
            return Printable.NO_SUCH_PAGE;
        }

        // show progress
        updateProgress(pageIndex);

        bounds.paintTo(painter, pageIndex);

        g2d.setTransform(identity);

        return Printable.PAGE_EXISTS;
    }

    /**
     * Runs the blocking print call on the worker thread. Any exception becomes code 24, and
     * reportError is always called afterwards, with 0 on success.
     */
    public final void run()
    {
        int errorCode = 0;

        // blocks
        try {
            printerJob.print();
        } catch (Exception pe) {
            errorCode = 24;
        }

        // always notify that we wrapped up
        try {
            reportError(errorCode);
        } catch (Throwable t) {
            ; // ignored
        }
    }
}
