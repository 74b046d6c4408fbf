package app.print;

/**
 * keeps calling the view while it is in dragging state
 */
final class PollThread implements Runnable
{
    private final ViewHost sheet;
    private final ViewHost otherSheet;

    PollThread(ViewHost sheet, ViewHost otherSheet)
    {
        this.sheet = sheet;
        this.otherSheet = otherSheet;
    }

    public final void run()
    {
        try {
            // beginEdit is called every 100 ms until dragging turns false. An interrupt or any
            // error ends the loop silently.
            while (otherSheet.dragging) {
                Thread.sleep(100);

                otherSheet.beginEdit();
            }
        } catch (Throwable t) {
            ; // ignored
        }
    }
}
