/*
 * Shows a Cancel-only message box while a print task runs, starts that task on a new thread once
 * the dialog is added to the screen, and passes Cancel on to it.
 */
package app.print;

import app.grid.GridView;

/**
 * progress dialog shown while printing, with a cancel button
 */
public class PrintDialog extends MessageBox
{
    PrintJobTask task;
    private final PrintJobTask owner2; // back reference

    PrintDialog(PrintJobTask parent, PrintJobTask thread, GridView sheet)
    {
        super(((ViewHost)sheet).findFrame(thread.getComponent()), "Print",
            (short) 2, "", sheet);

        this.owner2 = parent;
        task = thread;
    }

    public final void addNotify()
    {
        super.addNotify();
        new Thread(task).start();
    }

    protected final void cancel()
    {
        task.cancel();
    }
}
