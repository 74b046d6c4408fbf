/*
 * An EventObject whose source is the View given to its package-private constructor.
 */
package com.mirafen;

import java.util.EventObject;

public class CancelEditEvent extends EventObject {

    CancelEditEvent(View view) {
        super(view);
    }
}
