/*
 * An event that carries only the View passed as its source.
 */
package com.mirafen;

import java.util.EventObject;

public class SelectionChangedEvent extends EventObject {

    SelectionChangedEvent(View view) {
        super(view);
    }
}
