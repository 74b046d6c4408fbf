/*
 * An event carrying nothing but the View passed as its source.
 */
package com.mirafen;

import java.util.EventObject;

public class StartRecalcEvent extends EventObject {

    StartRecalcEvent(View view) {
        super(view);
    }
}
