/*
 * A listener type whose only callback receives a CancelEditEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface CancelEditListener extends EventListener {

    void cancelEdit(CancelEditEvent event);
}
