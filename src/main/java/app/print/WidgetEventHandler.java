/*
 * Receives events from a widget through its MouseTarget and passes them on to the widget's sheet
 * model. Action and item events both register the renderer as the model's listener, focus changes
 * notify the model's owner, and mouse events go first to the view and otherwise back to the
 * widget.
 */
package app.print;

import app.model.CellBase;
import app.grid.SheetComponent;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

/**
 * Relays widget events to the sheet model; each call is bracketed by beginUpdate and
 * endUpdate.
 */
public class WidgetEventHandler extends CellBase {

    public static final long serialVersionUID = 1L;

    /**
     * Set when focus is gained, cleared when it is lost, and read by isConsumed.
     */
    private transient boolean focused = false;
    protected transient MouseTarget owner;

    public WidgetEventHandler(MouseTarget target) {
        owner = target;
    }

    public final void onAction(ActionEvent actionevent) {
        SheetComponent model = owner.getModel();
        model.beginUpdate();
        try {
            model.setListener(owner.getRenderer());
        } finally {
            model.endUpdate();
        }
    }

    public final void onFocusGained(FocusEvent focusevent) {
        focused = true;
        SheetComponent model = owner.getModel();
        model.beginUpdate();
        try {
            model.getOwner().onEvent(owner.getRenderer());
        } finally {
            model.endUpdate();
        }
    }

    public final void onFocusLost(FocusEvent focusevent) {
        focused = false;
        SheetComponent model = owner.getModel();
        model.beginUpdate();
        try {
            model.getOwner().onDetach(owner.getRenderer());
        } finally {
            model.endUpdate();
        }
    }

    public final boolean isConsumed() {
        return focused;
    }

    /**
     * Same handling as onAction: the widget's renderer becomes the model's listener.
     */
    public final void onItemChanged(ItemEvent itemevent) {
        SheetComponent model = owner.getModel();
        model.beginUpdate();
        try {
            model.setListener(owner.getRenderer());
        } finally {
            model.endUpdate();
        }
    }

    // Lets the view handle the event first; otherwise passes it to the component.
    public final void onMouse(MouseEvent mouseevent) {
        ViewHost peer = (ViewHost) owner.getModel().getPeer();
        // Unlike the other handlers, this one has no beginUpdate and endUpdate pair; events the
        // view handles are marked consumed.
        if (peer.handleInput(mouseevent)) {
            mouseevent.consume();
        } else {
            // Otherwise the widget's own handleMouse processes the event.
            owner.handleMouse(mouseevent);
        }
    }
}
