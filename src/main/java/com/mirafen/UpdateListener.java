/*
 * Callback interface whose single method receives an UpdateEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface UpdateListener extends EventListener {

    void update(UpdateEvent event);
}
