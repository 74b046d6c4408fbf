/*
 * Input stream whose subclasses must also let callers move to a given position.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamBase extends InputStream {
    public abstract void seek( long position ) throws IOException;
}
