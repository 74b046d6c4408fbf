/*
 * Callback interface whose implementers receive each EndRecalcEvent through endRecalc.
 */
package com.mirafen;

import java.util.EventListener;

public interface EndRecalcListener extends EventListener {

    void endRecalc(EndRecalcEvent event);
}
