/*
 * An event pairing a source View with the GRObject it concerns.
 */
package com.mirafen;

import java.util.EventObject;

public class ObjectEvent extends EventObject {

    GRObject object;

    ObjectEvent(View view, GRObject object) {
        super(view);
        this.object = object;
    }
}
