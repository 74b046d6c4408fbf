/*
 * An event whose source is a View. It lets listeners read and replace the text of a wrapped
 * TextBuffer and carries a cancel flag that starts false.
 */
package com.mirafen;

import java.util.EventObject;

import app.model.TextBuffer;

public class EndEditEvent extends EventObject {

    private TextBuffer buffer;
    private boolean canceled = false;

    EndEditEvent(View view, TextBuffer editedPanel) {
        super(view);
        this.buffer = editedPanel;
    }

    public final String getEditString() {
        return this.buffer.toString();
    }

    public final boolean isCanceled() {
        return this.canceled;
    }

    public final void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Writes through to the wrapped buffer instead of keeping a copy of the text in the event.
     */
    public final void setEditString(String txt) {
        this.buffer.setText(txt);
    }

}
