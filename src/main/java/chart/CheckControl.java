package chart;

import java.util.EventObject;

/**
 * The event sent to a DrawListener when the selection of a DrawState changes.
 */
public class CheckControl extends EventObject {

    CheckControl(final DrawState source) {
        super(source);
    }

    public final DrawState getDrawState() {
        return (DrawState) getSource();
    }
}
