/*
 * Supplies chars from a ResettableInputStream in batches. Each batch uses the source's own buffer,
 * and each byte becomes one char from 0 to 255. reset and open rewind the source and empty the
 * batch, so the next read fetches again.
 */
package app.stream;

import java.io.IOException;

public class OleStreamReader extends CharSource {
    ResettableInputStream source;
    byte[] buffer;
    int limit;
    int position;
    public final char read() throws IOException {
        if( position>=limit )
            fillBuffer();
        return(char)(buffer[position++]&0xff);
    }
    /**
     * The source's buffer is used without copying, and its bufferPos is moved to validCount. A
     * failed fill leaves limit at 0, so the next read tries again.
     */
    public final void fillBuffer() throws IOException {
        try {
            position=0;
            source.fillBuffer(0x7000);
            buffer=source.buffer;
            limit=source.validCount;
            source.bufferPos=source.validCount;
        } catch( IOException e ) {
            limit=0;
            throw e;
        }
        // never leave the reader without data; a single zero byte acts as terminator
        if( limit==0 ) {
            buffer=new byte[1];
            limit=1;
        }
    }
    public final void reset() throws IOException {
        limit=0;
        position=0;
        source.rewind();
    }
    public final void open( ResettableInputStream source ) throws IOException {
        this.source=source;
        reset();
    }
}
