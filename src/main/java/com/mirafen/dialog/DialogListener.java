/*
 * Event listener interface with one callback that receives a ColorChangeEvent.
 */
package com.mirafen.dialog;

import java.util.EventListener;

public interface DialogListener
extends EventListener {
    public void handleChange(ColorChangeEvent event);
}
