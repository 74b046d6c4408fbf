/*
 * An event holding only the View given as its source.
 */
package com.mirafen;

import java.util.EventObject;

public class UpdateEvent extends EventObject {

    UpdateEvent(View view) {
        super(view);
    }
}
