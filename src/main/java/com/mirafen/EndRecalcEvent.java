/*
 * Event from a View carrying an enabled flag set at construction.
 */
package com.mirafen;

import java.util.EventObject;

public class EndRecalcEvent extends EventObject {

    boolean enabled;

    EndRecalcEvent(View view, boolean enabled) {
        super(view);
        this.enabled = enabled;
    }
}
