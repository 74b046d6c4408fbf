/*
 * Callback interface whose single method receives a StartEditEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface StartEditListener extends EventListener {

    void startEdit(StartEditEvent event);
}
