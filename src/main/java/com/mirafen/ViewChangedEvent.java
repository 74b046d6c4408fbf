/*
 * An event whose only content is its source View.
 */
package com.mirafen;

import java.util.EventObject;

public class ViewChangedEvent extends EventObject {

    ViewChangedEvent(View view) {
        super(view);
    }
}
