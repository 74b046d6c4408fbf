/*
 * OutputStream that can also report and change its write position.
 */
package app.stream;

import java.io.IOException;
import java.io.OutputStream;

public abstract class OutputStreamBase extends OutputStream {
    public abstract long getPosition();
    public abstract void seek( long position ) throws IOException;
}
