/*
 * An event whose only content is the View given as its source.
 */
package com.mirafen;

import java.util.EventObject;

public class ModifiedEvent extends EventObject {

    ModifiedEvent(View view) {
        super(view);
    }
}
