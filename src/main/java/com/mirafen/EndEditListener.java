/*
 * Callback interface whose implementers receive each EndEditEvent through endEdit.
 */
package com.mirafen;

import java.util.EventListener;

public interface EndEditListener extends EventListener {

    void endEdit(EndEditEvent event);
}
