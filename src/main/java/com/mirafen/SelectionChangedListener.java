/*
 * Callback interface whose single method receives a SelectionChangedEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface SelectionChangedListener extends EventListener {

    void selectionChanged(SelectionChangedEvent event);
}
