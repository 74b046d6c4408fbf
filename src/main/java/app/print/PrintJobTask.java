/*
 * Prints the pages measured by bounds through an AWT PrintJob. refresh opens the platform print
 * dialog, lays out for the page size, then either shows a PrintDialog for this task or starts run
 * on a new thread. run walks the page range and painter that computePoints sets up, drawing each
 * page while holding this object's lock. cancel may come from another thread: it sets a volatile
 * flag, then waits for the lock before reportError releases the page graphics, job and progress
 * dialog.
 */
package app.print;

import app.draw.Bounded;
import app.draw.ShapeBase;
import app.grid.GridView;
import app.model.DateContext;
import com.mirafen.CellException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.util.Properties;

public class PrintJobTask extends ShapeBase implements Runnable
{
	// FIELDS

	protected Component component;
	protected boolean lastPageFirst = false;
	/**
	 * Volatile so that a cancel from another thread is seen by run, which polls it between pages.
	 */
	protected volatile boolean cancelled = false;
    PrintJob printJob;
    Graphics pageGraphics;
    protected PrintDialog progressDialog;

	// CONSTRUCTORS

	public PrintJobTask(Bounded bounds, Object component, GridView connector, DateContext guise)
    {
        super(bounds, connector, guise);
        this.component = (Component)component;
        this.printJob = null;
        this.pageGraphics = null;
    }

	public final void cancel()
	{
		this.cancelled = true;
		// Taking the lock waits for any page run is drawing before the job and graphics are
		// released.
		synchronized (this)
		{
			// reportError throws a CellException after releasing everything, so the exception is
			// dropped here.
			try { reportError(23); }
			catch (Throwable x) { }
		}
	}

	protected void reportError(int level) throws CellException
	{
        if (pageGraphics != null)
        {
            pageGraphics.dispose();
            pageGraphics = null;
        }
        if (painter != null)
            painter = null;
        if (printJob != null)
        {
            printJob.end();
            printJob = null;
        }
        if (progressDialog != null)
        {
            progressDialog.dispose();
            progressDialog = null;
        }

        bounds.setLevel(level);
        if (level <= 0)
        {
            switch (level)
            {
                case 23:
                    return;
            }
        }
        throw new CellException((short)level);
    }

	public void refresh(boolean pagePrint, boolean showDialog) throws CellException
    {
        Properties printProps = new Properties();

        // The host's busy flag is forced on while the print dialog is open; the finally block
        // restores it and the held settings even if getPrintJob throws.
        boolean busy = ((ViewHost)connector).busy;
        ((ViewHost)connector).busy = true;
        ((ViewHost)connector).updateRefresh();
        int mode = connector.getSettings().releaseHolds();
        try
        {
            // getPrintJob returns null when the user cancels the platform dialog, which ends the
            // call below.
            printJob = component.getToolkit().getPrintJob(((ViewHost)connector).findFrame(component), "Print Mirafen Book", printProps);
        }
        finally
        {
            connector.getSettings().extendHold(mode);
            ((ViewHost)connector).busy = busy;
            ((ViewHost)connector).updateRefresh();
        }

        if (isCancelled() || printJob == null)
            return;

        Dimension pageSize = printJob.getPageDimension();
        layout(pageSize.width, pageSize.height, 0.0, 0.0, 0.0, 0.0, -1, -1, 1, 0);

        bounds.setZOrder(pageSize.width);
        bounds.setLevel(pageSize.height);
        if (!bounds.isLocked())
            bounds.setLocked(true);

        if (isCancelled())
            return;

        if (showDialog)
        {
            progressDialog = new PrintDialog(this, this, connector);
            connector.showDialog(progressDialog);
        }
        else // Separate Thread
            (new Thread(this)).start();
    }

	// ACCESS

	protected int computePoints()
	{
        if (painter == null)
            painter = new AwtGraphics();

        Graphics g = component.createImage(1, 1).getGraphics();
        painter.init(component, g, connector, true, context);
        painter.setArea(72, 72);
        painter.markDirty(true);
        spacing = pointCount = bounds.measure(painter);
        g.dispose();
        // The first index is clamped to at least 0 and the last to at most pointCount - 1.
        // Example: 10 measured, pivotX 7, pivotY 2: the pair becomes 2..7, lastPageFirst is forced
        // on, pointCount becomes 6, and run prints 7 down to 2.
        pivotX = bounds.getFillColor();
        if (pivotX < 0)
            pivotX = 0;
        pivotY = bounds.getZOrder();
        if (pivotY < 0 || pivotY >= pointCount)
            pivotY = pointCount - 1;

        lastPageFirst = printJob.lastPageFirst();

        if (pivotY < pivotX)
        {
            int page = pivotX;
            pivotX = pivotY;
            pivotY = page;
            lastPageFirst = true;
        }

        pointCount = (pivotY - pivotX) + 1;
        return pointCount;
    }
  
	public final Component getComponent()
	{
		return this.component;
	}
	
	public final boolean isCancelled()
	{
		return (this.cancelled);
	}

	// Runnable
	public void run()
    {
        // One pass over the range per copy; with strokeWidth 0 no page is printed, but the job is
        // still ended below.
        for (int copy = 0; copy < strokeWidth; copy++)
        {
            if (isCancelled())
                break;
            int count = 0;
            int delta = 1;
            int ordinal = pivotX;
            if (lastPageFirst)
            {
                ordinal = pivotY;
                delta = -1;
            }
            while (count < pointCount)
            {
                if (isCancelled())
                    break;
                updateProgress(ordinal);
                synchronized (this)
                {
                    // Checked again under the lock because cancel may have released the job since
                    // the check above.
                    if (isCancelled())
                        break;
                    // Each getGraphics opens the next page, and disposing that graphics sends the
                    // page to the printer, so the dispose must come before the next page.
                    pageGraphics = printJob.getGraphics();
                    painter.init(component, pageGraphics, connector, false, context);
                    painter.setArea(72, 72);
                    painter.markDirty(true);
                    bounds.paintTo(painter, ordinal);
                    pageGraphics.dispose();
                    pageGraphics = null;
                }
                count++;
                ordinal += delta;
            }
        }
        if (!isCancelled())
        {
    		try { reportError(0); }
    		catch (Throwable x) { }
        }
    }

	protected final void updateProgress(int index)
	{
        if (progressDialog != null)
        {
            String s = "Printing Page " + (index + 1);            
            // The total is shown only when the range starts at 0 and reaches the last page.
            // Example: a full 10-page run shows Printing Page 3 of 10 at index 2; a range from
            // index 4 shows Printing Page 5 with no total.
            if (pivotX <= 0 && (pivotY < 0 || pivotY >= pointCount - 1))
                 s += " of " + pointCount;
           
            progressDialog.setMessage(s);
        }
    }
}
