/*
 * Reads and writes one stream of a compound document, one block at a time, through a buffer the
 * size of one regular sector. The stream follows its chain through the owner's FAT, or through the
 * mini FAT when it uses short blocks. A stream in short blocks is moved to regular sectors once it
 * reaches the cutoff. Writes grow the stream and allocate blocks at flush time, and close records
 * the final size and start block in the directory record. Every stream registers in the owner's
 * open list, so owner.flush can write its buffer.
 */
package app.stream;

import java.io.EOFException;
import java.io.IOException;

public class OleStream {
    OleCompoundDocument owner;
    DirectoryRecord entry;
    OleStream nextOpen;
    boolean mini;
    /**
     * Current byte length; -1 means unbounded, as used by the directory stream.
     */
    int sizeLimit;
    int blockSize;
    int blockShift;
    byte[] buffer;
    /**
     * First block of the chain, or -2 when no block has been allocated yet.
     */
    int startBlock;
    int currentBlock;
    int firstBlock;
    int blockIndex;
    /**
     * Byte offset in the stream of the first byte in buffer, so the stream position is
     * baseOffset+position.
     */
    int baseOffset;
    boolean dirty;
    int position;
    /**
     * Count of valid bytes in buffer; 0 means the current block has not been loaded.
     */
    int limit;
    /**
     * Block currently held in buffer; -2 while the buffer holds data with no block allocated for
     * it yet.
     */
    int loadedBlock;
    byte[] intBuffer;
    byte fillByte;
    OleStream( OleCompoundDocument owner,DirectoryRecord entry,int startBlock,int sizeLimit,boolean isMini,int fillValue ) throws IOException {
        this.owner=owner;
        this.entry=entry;
        mini=isMini;
        fillByte=(byte)fillValue;
        // The buffer always has the regular sector size, so switching from short blocks to regular
        // sectors needs no new buffer.
        buffer=new byte[blockSize=owner.bigBlockSize];
        blockShift=owner.bigShift;
        if( mini ) {
            blockSize=owner.shortBlockSize;
            blockShift=owner.shortShift;
        }
        this.sizeLimit=sizeLimit;
        currentBlock=startBlock;
        this.startBlock=startBlock;
        firstBlock=-2;
        loadedBlock=-2;
        intBuffer=new byte[4];
        seekTo(0);
    }
    /**
     * A second call does nothing, because owner is cleared. The finally clause takes the stream
     * off the open list even if flushing or saving fails.
     */
    public final void close() throws IOException {
        if( owner==null )
            return;
        try {
            flushBuffer();
            if( entry!=null )
                entry.updateAndSave(owner,sizeLimit,startBlock);
        } finally {
            owner.removeOpenStream(this);
            owner=null;
            entry=null;
        }
    }
    /**
     * Reads the whole content, frees the short-block chain, and writes the content again as a
     * regular-sector stream from an empty state.
     */
    private final void convertToBig() throws IOException {
        getPosition();
        byte[] temp=new byte[sizeLimit];
        seekTo(0);
        readBytes(temp,0,temp.length);
        releaseChain();
        mini=false;
        blockSize=owner.bigBlockSize;
        blockShift=owner.bigShift;
        writeBytes(temp,0,temp.length);
    }
    public final void releaseChain() throws IOException {
        owner.freeChain(mini,startBlock);
        firstBlock=-2;
        loadedBlock=-2;
        currentBlock=-2;
        startBlock=-2;
        mini=true;
        limit=0;
        position=0;
        baseOffset=0;
        blockIndex=0;
        sizeLimit=0;
        dirty=false;
    }
    /**
     * A buffer with no block yet gets one now: a regular sector linked to the end of the chain, or
     * a short block that appendBlock both writes and links. Otherwise the buffer overwrites its
     * block in place.
     */
    public final void flushBuffer() throws IOException {
        if( !dirty )
            return;
        if( !mini ) {
            if( loadedBlock==-2 ) {
                int id=owner.allocateChain(this,firstBlock);
                firstBlock=id;
                currentBlock=id;
                loadedBlock=id;
            }
            owner.writeBigBlock(loadedBlock,buffer);
        } else {
            if( loadedBlock==-2 ) {
                loadedBlock=currentBlock=owner.appendBlock(this,buffer);
            } else {
                owner.writeShortBlock(loadedBlock,buffer);
            }
        }
        dirty=false;
    }
    public final InputStreamBase newInputStream() {
        return new OleInputStream(this);
    }
    public final OutputStreamBase newOutputStream() {
        return new OleOutputStream(this);
    }
    public final long getPosition() {
        return baseOffset+position;
    }
    /**
     * Prepares the buffer for writing size bytes at the current position. Example: with a cutoff
     * of 4096, writing 100 bytes at position 4000 of a short-block stream needs 4100 bytes, so the
     * stream is first moved to regular sectors.
     */
    private final void ensureCapacity( int size ) throws IOException {
        if( size<=0 )
            return;
        int position=(int)getPosition();
        long required=position+size;
        // a mini stream that grows past the cutoff moves to regular sectors
        if( mini&&required>=owner.miniCutoff ) {
            convertToBig();
            seekTo(position);
        }
        if( this.position==blockSize )
            loadNextBlock();
        // Writing past the end pads the buffer with fillByte up to the written end, capped at one
        // block, and moves sizeLimit to that point. An unbounded stream pads the whole block.
        // Either change marks the header dirty.
        if( currentBlock==-2&&required>baseOffset+limit||sizeLimit>=0&&required>sizeLimit ) {
            int filled=limit;
            if( sizeLimit>=0 ) {
                if( filled-this.position<size ) {
                    filled=this.position+size;
                    if( filled>blockSize )
                        filled=blockSize;
                }
                sizeLimit=baseOffset+filled;
            } else
                filled=blockSize;
            while( limit<filled )
                buffer[limit++]=fillByte;
            owner.headerDirty=true;
        }
        dirty=true;
    }
    public final int readByte() throws IOException {
        if( position<limit )
            return buffer[position++]&0xff;
        loadNextBlock();
        if( position<limit )
            return buffer[position++]&0xff;
        return -1;
    }
    /**
     * Following the InputStream rule, -1 comes back only when nothing was read and bytes were
     * asked for; a short count means the stream ended.
     */
    public final int readBytes( byte[] dest,int destOffset,int length ) throws IOException {
        int total=0;
        while( total<length ) {
            if( position==limit ) {
                loadNextBlock();
                if( position==limit )
                    break;
            }
            int available=limit-position;
            if( available<0 )
                throw new IOException("Invalid OLE Storage");
            if( available>length-total )
                available=length-total;
            System.arraycopy(buffer,position,dest,destOffset,available);
            position+=available;
            destOffset+=available;
            total+=available;
        }
        if( total==0&&length>0 )
            return -1;
        return total;
    }
    private final void loadNextBlock() throws IOException {
        // When limit is 0 the current block has not been loaded, so the same block is reloaded
        // instead of moving to the next.
        seekBlock(limit!=0?blockIndex+1:blockIndex);
    }
    /**
     * Leaving the current block flushes it first. A backward move restarts from the start of the
     * chain, because chains link forward only. A sized stream stops at its last block, and limit
     * is cut to the bytes left. Example: with a size of 1000 and 512-byte blocks, block 1 gets a
     * limit of 488.
     */
    private final void seekBlock( int blockIndex ) throws IOException {
        if( blockIndex!=this.blockIndex ) {
            if( dirty )
                flushBuffer();
            limit=0;
        }
        position=0;
        if( blockIndex<this.blockIndex ) {
            this.blockIndex=0;
            baseOffset=0;
            currentBlock=startBlock;
        }
        // walk the sector chain until the requested block is reached
        while( currentBlock!=-2 ) {
            if( this.blockIndex>=blockIndex ) {
                if( (limit=blockSize)>sizeLimit-baseOffset&&sizeLimit>=0 )
                    limit=sizeLimit-baseOffset;
                if( loadedBlock!=currentBlock ) {
                    if( !mini )
                        owner.readBigBlock(currentBlock,buffer);
                    else
                        owner.readShortBlock(currentBlock,buffer);
                }
                break;
            }
            if( mini )
                currentBlock=owner.getMiniFatEntry(currentBlock);
            else
                currentBlock=owner.getFatEntry(currentBlock);
            this.blockIndex++;
            if( (baseOffset+=blockSize)>=sizeLimit&&sizeLimit>=0 )
                break;
        }
        loadedBlock=currentBlock;
    }
    public final boolean seekTo( long position ) throws IOException {
        int target=(int)position;
        if( target<0||sizeLimit>=0&&target>sizeLimit )
            throw new EOFException();
        seekBlock(target>>blockShift);
        // Offsets the in-block position by the distance from the block's start. When the chain
        // ended early, the position is capped at limit, and false is returned.
        this.position=(int)(this.position+(target-getPosition()));
        if( this.position>limit )
            this.position=limit;
        return getPosition()==target;
    }
    public final void writeByte( int data ) throws IOException {
        ensureCapacity(1);
        buffer[position++]=(byte)data;
    }
    public final void writeAll( byte[] data ) throws IOException {
        writeBytes(data,0,data.length);
    }
    /**
     * Copies one block's worth at a time and moves to the next block until the data is used up;
     * ensureCapacity extends limit so each copy fits.
     */
    public final void writeBytes( byte[] data,int offset,int length ) throws IOException {
        if( length<=0 )
            return;
        do {
            ensureCapacity(length);
            int count=length;
            if( count>=limit-position )
                count=limit-position;
            System.arraycopy(data,offset,buffer,position,count);
            position+=count;
            offset+=count;
            length-=count;
            if( length<=0 )
                break;
            loadNextBlock();
        } while(true);
    }
    public final void writeInt( int value ) throws IOException {
        OleCompoundDocument.writeInt(intBuffer,0,value);
        writeBytes(intBuffer,0,4);
    }
}
