/*
 * Callbacks for clicks, double clicks, focus gain and loss, and value changes of an object, each
 * given an ObjectEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface ObjectListener extends EventListener {

    void objectClicked(ObjectEvent event);

    void objectDblClicked(ObjectEvent event);

    void objectGotFocus(ObjectEvent event);

    void objectLostFocus(ObjectEvent event);

    void objectValueChanged(ObjectEvent event);
}
