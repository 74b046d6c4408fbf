/*
 * Adapts an OleStream to OutputStreamBase, passing position queries, byte writes and array writes
 * to it. A seek that cannot reach its target throws EOFException.
 */
package app.stream;

import java.io.EOFException;
import java.io.IOException;

class OleOutputStream extends OutputStreamBase {
    private final OleStream stream;

    OleOutputStream( OleStream stream ) {
        this.stream=stream;
    }
    public long getPosition() {
        return stream.getPosition();
    }
    public void seek( long position ) throws IOException {
        if( !stream.seekTo(position) )
            throw new EOFException();
    }
    public void write( int data ) throws IOException {
        stream.writeByte(data);
    }
    public void write( byte[] data,int off,int len ) throws IOException {
        stream.writeBytes(data,off,len);
    }
}
