package app.stream;

import java.io.IOException;

public abstract class CharSource {
        public abstract char read();
        public abstract void reset() throws IOException;
}
