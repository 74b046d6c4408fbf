package chart;

import app.grid.ChangeSet;
import com.mirafen.CellException;

/** Holds a copy of a chart's state and swaps it with the chart's current state on undo. */
public class StateSnapshot implements ChangeSet {
    private Chart savedCopy;
    private Chart target;
    private String label;

    /**
     * The saved copy is taken at construction.
     */
    public StateSnapshot(Chart chart, String label) throws CellException {
        target = chart;
        savedCopy = new Chart();
        savedCopy.copy(target);
        this.label = label;
    }

    /**
     * Swaps through a temporary copy, so a second undo toggles back. endUpdate runs even if a
     * copy throws.
     */
    private void swapState() throws CellException {
        target.flushFormat();

        try {
            Chart snapshot = new Chart();
            snapshot.copy(target);
            target.copy(savedCopy);
            savedCopy.copy(snapshot);
        } finally {
            target.endFormat();
        }

    }

    public final void undo() throws CellException {
        swapState();
    }
}
