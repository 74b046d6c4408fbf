/*
 * Abstract character source that is read one char at a time and can be rewound.
 */
package app.stream;

import java.io.IOException;

public abstract class CharSource {
        public abstract char read() throws IOException;
        public abstract void reset() throws IOException;
}
