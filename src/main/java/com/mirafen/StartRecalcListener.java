/*
 * Callback interface with one method that receives a StartRecalcEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface StartRecalcListener extends EventListener {

    void startRecalc(StartRecalcEvent event);
}
