/*
 * Marker listener type that extends EventListener and declares no methods of its own.
 */
package app.colorchooser;

import java.util.EventListener;

public interface ColorChangeListener extends EventListener {
}
