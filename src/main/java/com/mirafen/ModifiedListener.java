/*
 * Callback interface whose single method receives a ModifiedEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface ModifiedListener extends EventListener {

    void modified(ModifiedEvent event);
}
