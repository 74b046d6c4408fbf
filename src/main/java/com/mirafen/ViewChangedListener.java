/*
 * Callback interface with one method that receives a ViewChangedEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface ViewChangedListener extends EventListener {

    void viewChanged(ViewChangedEvent event);
}
