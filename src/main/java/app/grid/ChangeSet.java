package app.grid;

import com.mirafen.CellException;

/**
 * A recorded change that can be taken back; {@link GridGroup} passes it to its children.
 */
public interface ChangeSet {
    /**
     * Puts back the state recorded before the change.
     */
    void undo() throws CellException;
}
