/*
 * Adapts an OleStream to InputStreamBase, passing each byte read and array read to that stream,
 * and turning a failed seek into an EOFException.
 */
package app.stream;

import java.io.EOFException;
import java.io.IOException;

class OleInputStream extends InputStreamBase {
    private final OleStream stream;

    OleInputStream( OleStream stream ) {
        this.stream=stream;
    }
    public int read() throws IOException {
        return stream.readByte();
    }
    public int read( byte[] data,int off,int len ) throws IOException {
        return stream.readBytes(data,off,len);
    }
    /**
     * seekTo returns false when the target lies beyond the stream's loaded data.
     */
    public void seek( long position ) throws IOException {
        if( !stream.seekTo(position) )
            throw new EOFException();
    }
}
