/*
 * Callback interface whose single method receives a ValidationFailedEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface ValidationFailedListener extends EventListener {

    void validationFailed(ValidationFailedEvent event);
}
