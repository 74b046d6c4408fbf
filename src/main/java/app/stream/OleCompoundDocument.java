/*
 * Reads and writes a compound document: a header followed by fixed-size sectors chained through a
 * FAT, with the FAT's own sector locations held in the header and in linked DIFAT sectors. Streams
 * below the mini cutoff are packed into short blocks inside the root entry's stream and chained
 * through a mini FAT. Storage is either a RandomAccessFile or a growable byte array that close
 * writes to an OutputStream. OleStream objects do the chained I/O, while this class allocates and
 * frees sectors and short blocks, caches one FAT sector and one DIFAT sector, and walks the
 * directory tree. Cached changes reach storage through flush, which close calls when there is a
 * file or output stream.
 */
package app.stream;

import app.model.CellBase;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class OleCompoundDocument extends CellBase {
    private static final byte[][] signatures;
    /**
     * Null in memory mode; every raw read, write and seek then goes to memoryData instead.
     */
    RandomAccessFile file;
    OutputStream outputStream;
    byte[] header;
    /**
     * Sector size in bytes, always 1 << bigShift; readHeader accepts shifts 7 through 16, so 128
     * to 65536 bytes.
     */
    int bigBlockSize;
    int bigShift;
    int shortBlockSize;
    int shortShift;
    /**
     * Cache of the single FAT sector numbered loadedBlockIndex; bigDirty says it must be written
     * back before another FAT sector is loaded.
     */
    byte[] fatBuffer;
    int fatSectorCount;
    int loadedBlockIndex;
    int directoryStart;
    int miniFatStart;
    /**
     * Streams whose size is below this value live in short blocks; ensureCapacity moves a growing
     * stream to regular sectors once it reaches it.
     */
    int miniCutoff;
    DirectoryRecord rootEntry;
    /**
     * Three internal streams opened by the constructor: the directory records, the mini FAT
     * entries, and the root entry's data, which holds every short block.
     */
    OleStream directoryStream;
    OleStream miniFatStream;
    OleStream blockStream;
    /**
     * Head of a singly linked list, threaded through OleStream.nextOpen, of every stream not yet
     * closed; flush writes all of their buffers.
     */
    OleStream openStreams;
    byte[] scratch;
    /**
     * Count of sectors after the header area; appendSector grows the storage so sector lastSector
     * exists, then increments it.
     */
    int lastSector;
    int miniFatSectorCount;
    boolean headerDirty;
    int difatStart;
    int difatCount;
    int pendingDifatBlock;
    boolean bigDirty;
    /**
     * Position of the cached DIFAT sector in the DIFAT chain, counting from 0; -1 means no DIFAT
     * sector is loaded.
     */
    int loadedDifatIndex;
    byte[] difatBuffer;
    public OleCompoundDocument( ResettableInputStream stream ) throws IOException {
        // Uses the stream's RandomAccessFile when it has one; otherwise the stream itself is
        // copied into memory by the main constructor.
        this(stream.file,stream.file==null?stream:null,null);
    }
    public OleCompoundDocument( RandomAccessFile file,InputStream inputStream,OutputStream outputStream ) throws IOException {
        header=new byte[512];
        this.file=file;
        this.outputStream=outputStream;
        // Memory mode: the whole input is copied into memoryData, with the 512-byte header array
        // used as the transfer buffer before readHeader overwrites it.
        if( file==null ) {
            memoryData=new byte[0x2000];
            if( inputStream!=null )
                while( true ) {
                    int read=inputStream.read(header);
                    if( read<0 )
                        break;
                    writeRaw(header,0,read);
                }
        }
        // Empty storage is treated as a new document and gets default header values; anything else
        // must pass readHeader's checks.
        long fileLength=fileLength();
        if( fileLength>0 ) {
            readHeader();
            // Counts the whole sectors that follow the 512-byte header, so appendSector starts
            // past them.
            lastSector=(int)((fileLength-512)/bigBlockSize);
        } else {
            initHeader();
        }
        fatBuffer=new byte[bigBlockSize];
        scratch=new byte[bigBlockSize];
        loadedBlockIndex=-1;
        // The directory stream has no size limit (-1). The mini FAT stream is bounded by its
        // sector count and pads new space with 0xff, so unwritten mini FAT entries read as -1,
        // free.
        addOpenStream(directoryStream=new OleStream(this,null,directoryStart,-1,false,0));
        addOpenStream(miniFatStream=new OleStream(this,null,miniFatStart,miniFatSectorCount*bigBlockSize,false,0xff));
        rootEntry=new DirectoryRecord();
        // A document with no directory gets a type-5 root record at index 0; otherwise the root is
        // read from directory slot 0.
        if( directoryStart==-2 ) {
            rootEntry.initialize(0,5);
            rootEntry.setName("Root Entry");
            rootEntry.writeHeader(this);
        } else
            rootEntry.readHeader(this,0);
        // Index 0 makes openStream open the root's data as a regular-sector stream, whatever its
        // size.
        blockStream=openStream(rootEntry);
        // A new document's header is written only now, because writeHeader reads the start blocks
        // of the directory and mini FAT streams created above.
        if( fileLength<=0 )
            writeHeader();
    }
    public final void addOpenStream( OleStream oleStream ) {
        oleStream.nextOpen=openStreams;
        openStreams=oleStream;
    }
    /**
     * The new sector is filled with 0xff, so all its entries read as -1 (free). Its DIFAT slot is
     * set before its own FAT entry is, because that entry may lie inside this very sector, and
     * loadBigBlock finds FAT sectors through the DIFAT. The entry is then set to -3, so
     * allocateSector never hands the sector out.
     */
    private final void addFatSector() throws IOException {
        int sectorID=appendSector(255);
        fatSectorCount++;
        setDifatEntry(fatSectorCount-1,sectorID);
        setFatEntry(sectorID,-3);
    }
    /**
     * Appends one short block at the end of the root's data stream and links it to the end of the
     * stream's mini FAT chain, or makes it the first block. Example: with 64-byte short blocks and
     * a 640-byte root stream, the new block is number 10 and its mini FAT entry becomes -2, the
     * end of the chain.
     */
    final int appendBlock( OleStream oleStream,byte[] data ) throws IOException {
        int sectorID=blockStream.sizeLimit/shortBlockSize;
        blockStream.seekTo(blockStream.sizeLimit);
        blockStream.writeBytes(data,0,shortBlockSize);
        if( oleStream.startBlock!=-2 ) {
            int ptr=oleStream.startBlock;
            while(true) {
                int next=getMiniFatEntry(ptr);
                if( next==-2 )
                    break;
                ptr=next;
            }
            setMiniFatEntry(ptr,sectorID);
        } else {
            oleStream.startBlock=sectorID;
        }
        setMiniFatEntry(sectorID,-2);
        return sectorID;
    }
    /**
     * Adds one regular sector to the chain that contains startID and returns it. With startID -2
     * the stream has no chain yet, so the new sector becomes its startBlock; otherwise the FAT is
     * walked to the entry holding -2, which is pointed at the new sector.
     */
    final int allocateChain( OleStream oleStream,int startID ) throws IOException {
        if( startID==-2 ) {
            oleStream.startBlock=allocateSector(-2);
            return oleStream.startBlock;
        }
        while(true) {
            int next=getFatEntry(startID);
            if( next==-2 )
                break;
            startID=next;
        }
        int newID=allocateSector(-2);
        setFatEntry(startID,newID);
        return newID;
    }
    /**
     * Grows the storage to cover sector lastSector, filling any new bytes with the fill value at
     * most one sector per write. The header area is max(512, sector size), so 4096-byte sectors
     * begin at 4096. Example: 512-byte sectors and lastSector 3 give a target of 512+1536+512=2560
     * bytes; if the storage is already that long, nothing is written, but the count still advances
     * and 3 is returned.
     */
    private final int appendSector( int fill ) throws IOException {
        long existing=fileLength();
        long target=Math.max(512,bigBlockSize)+lastSector*(long)bigBlockSize+bigBlockSize;
        while( existing<target ) {
            seekRaw(existing);
            long amount=target-existing;
            if( amount>bigBlockSize )
                amount=bigBlockSize;
            for( int index=0; index<bigBlockSize; index++ )
                scratch[index]=(byte)fill;
            writeRaw(scratch,0,(int)amount);
            existing+=amount;
        }
        lastSector++;
        return lastSector-1;
    }
    /**
     * Scans the FAT from firstFreeHint for an entry holding -1, sets it to next and returns its
     * sector number. Storage is grown with zeroed sectors until that sector exists. When the scan
     * reaches the capacity worked out on entry (entries per FAT sector times FAT sectors, 128 per
     * 512-byte sector), a new FAT sector is added first.
     */
    private final int allocateSector( int next ) throws IOException {
        int capacity=fatSectorCount*(bigBlockSize/4);
        int index=firstFreeHint;
        while(true) {
            if( index==capacity )
                addFatSector();
            if( getFatEntry(index)==-1 ) {
                firstFreeHint=index+1;
                while( lastSector<=index )
                    appendSector(0);
                setFatEntry(index,next);
                return index;
            }
            index++;
        }
    }
    public final void close() throws IOException {
        // Each close removes that stream from the list, so this loop ends once every stream is
        // closed.
        while( openStreams!=null )
            openStreams.close();
        if( file!=null ) {
            flush();
            file=null;
        } else {
            if( outputStream!=null ) {
                flush();
                // Memory mode with an output stream: after flushing, the whole in-memory image is
                // written out in one call.
                outputStream.write(memoryData,0,memoryLength);
                outputStream=null;
            }
        }
    }
    /**
     * Walks the directory tree from the root's nextBlock. A positive compareName result goes to
     * blockStart and any other goes to blockEnd. A record with the same name has its old data
     * chain freed and is reused empty. Otherwise a free record is taken and linked where the walk
     * ended; for example, if record 3 compared positive and its blockStart was 0, the new record
     * becomes record 3's blockStart. Either way the record is reset to type 2 with the given name.
     */
    public final DirectoryRecord findOrCreateEntry( String entryName ) throws IOException {
        DirectoryRecord entry=new DirectoryRecord();
        DirectoryRecord match=null;
        int childIndex=rootEntry.nextBlock;
        int parentIndex=0;
        int lastCompare=0;
        while( childIndex>0 ) {
            entry.readHeader(this,childIndex);
            int cmp=entry.compareName(entryName);
            if( cmp==0 ) {
                match=entry;
                freeEntryChain(entry);
                break;
            }
            if( cmp>0 ) {
                childIndex=entry.blockStart;
            } else {
                childIndex=entry.blockEnd;
            }
            parentIndex=entry.index;
            lastCompare=cmp;
        }
        if( match==null ) {
            match=allocateEntry();
            int newIndex=match.index;
            // The walk never left the root, so the tree was empty and the new record becomes the
            // root's child.
            if( parentIndex==0 ) {
                rootEntry.nextBlock=newIndex;
                rootEntry.dirty=true;
            } else {
                entry.readHeader(this,parentIndex);
                if( lastCompare>0 )
                    entry.blockStart=newIndex;
                else
                    entry.blockEnd=newIndex;
                entry.dirty=true;
                entry.writeHeader(this);
            }
        }
        match.initialize(match.index,2);
        match.setName(entryName);
        match.writeHeader(this);
        return match;
    }
    /**
     * Unlike findStream, this creates a missing entry and empties an existing one, so the caller
     * always gets an empty stream.
     */
    public final OleStream getStream( String entryName ) throws IOException {
        DirectoryRecord entry=findOrCreateEntry(entryName);
        return openStream(entry);
    }
    public final void freeEntryChain( DirectoryRecord entry ) throws IOException {
        // The entry's extra value is compared with the cutoff to choose the mini FAT or the FAT,
        // and blockCount is the first block of the chain to free.
        freeChain(entry.extra<miniCutoff,entry.blockCount);
    }
    /**
     * Marks every block of the chain as -1 (free), stopping at -2. Freed regular sectors below
     * firstFreeHint lower it, so allocateSector reuses them; freed short blocks stay in the root's
     * data stream.
     */
    public final void freeChain( boolean isMini,int blockID ) throws IOException {
        while( blockID!=-2 ) {
            if( isMini ) {
                int next=getMiniFatEntry(blockID);
                clearMiniFatEntry(blockID);
                blockID=next;
            } else {
                int next=getFatEntry(blockID);
                setFatEntry(blockID,-1);
                if( blockID<firstFreeHint )
                    firstFreeHint=blockID;
                blockID=next;
            }
        }
    }
    public final void flush() throws IOException {
        // Stream buffers are flushed first, because writing them can allocate sectors and so
        // change the FAT, the header and the DIFAT, which are written after.
        OleStream stream=openStreams;
        while( stream!=null ) {
            stream.flushBuffer();
            stream=stream.nextOpen;
        }
        if( bigDirty ) {
            writeBigBlock(getFatSectorIndex(loadedBlockIndex),fatBuffer);
            bigDirty=false;
        }
        if( headerDirty )
            writeHeader();
        if( rootEntry.dirty )
            rootEntry.writeHeader(this);
        flushDifat();
    }
    private final void flushDifat() throws IOException {
        if( difatDirty ) {
            writeBigBlock(pendingDifatBlock,difatBuffer);
            difatDirty=false;
        }
    }
    private final void clearMiniFatEntry( int index ) throws IOException {
        setMiniFatEntry(index,-1);
    }
    public final DirectoryRecord findEntry( String entryName ) throws IOException {
        DirectoryRecord entry=new DirectoryRecord();
        for( int childIndex=rootEntry.nextBlock; childIndex>0; ) {
            entry.readHeader(this,childIndex);
            int cmp=entry.compareName(entryName);
            if( cmp==0 )
                return entry;
            if( cmp>0 )
                childIndex=entry.blockStart;
            else
                childIndex=entry.blockEnd;
        }
        return null;
    }
    /**
     * Scans directory records in order and returns the first one whose type is 0. When
     * advanceEntry finds no more records, a zeroed sector is appended to the directory stream, and
     * the returned record gets index count, the slot just past the last one read.
     */
    public final DirectoryRecord allocateEntry() throws IOException {
        DirectoryRecord entry=new DirectoryRecord();
        int count=0;
        while(true) {
            count++;
            if( !advanceEntry(entry) ) {
                for( int index=0; index<bigBlockSize; index++ )
                    scratch[index]=0;
                directoryStream.writeAll(scratch);
                entry.index=count;
                return entry;
            }
            if( entry.type==0 )
                return entry;
        }
    }
    /**
     * Loads the DIFAT sector that holds the slot for FAT sector blockID, walking the linked list
     * from difatStart and following the next-sector link kept in each sector's last 4 bytes. A
     * backward target restarts the walk from the start. Example: with 512-byte sectors each DIFAT
     * sector holds 127 slots, so blockID 236 maps to DIFAT sector (236-109)/127=1.
     */
    private final void ensureDifat( int blockID,boolean withValue,int value ) throws IOException {
        if( difatBuffer==null ) {
            difatBuffer=new byte[bigBlockSize];
            loadedDifatIndex=-1;
        }
        // each DIFAT sector holds (entries per sector - 1) locations plus a link to the next one
        int targetIndex=(blockID-109)/(bigBlockSize/4-1);
        if( targetIndex==loadedDifatIndex )
            return;
        flushDifat();
        if( targetIndex<loadedDifatIndex )
            loadedDifatIndex=-1;
        else if( targetIndex-(withValue?0:-1)>difatCount )
            throw new IOException("Invalid OLE Storage");
        while( loadedDifatIndex<targetIndex ) {
            // The chain ends before the target: a new DIFAT sector is appended and linked from the
            // previous one, which is written first. It is filled with 0xff, with -2 in its link
            // slot, and given FAT entry -4, so allocateSector never hands it out.
            if( loadedDifatIndex+1==difatCount ) {
                int newBlockID=appendSector(255);
                difatCount++;
                if( loadedDifatIndex<0 ) {
                    difatStart=newBlockID;
                } else {
                    writeInt(difatBuffer,bigBlockSize-4,newBlockID);
                    difatDirty=true;
                    flushDifat();
                }
                byte[] bytes=difatBuffer;
                for( int index=bytes.length; index-->0; )
                    bytes[index]=(byte)255;
                writeInt(difatBuffer,bigBlockSize-4,-2);
                pendingDifatBlock=newBlockID;
                loadedDifatIndex++;
                difatDirty=true;
                setDifatEntry(blockID,value);
                setFatEntry(newBlockID,-4);
                ensureDifat(blockID,false,0);
                return;
            }
            if( loadedDifatIndex!=-1 )
                pendingDifatBlock=readInt(difatBuffer,bigBlockSize-4);
            else
                pendingDifatBlock=difatStart;
            readBigBlock(pendingDifatBlock,difatBuffer);
            loadedDifatIndex++;
        }
    }
    /**
     * Keeps a single FAT sector cached. offset is a byte offset into the whole FAT. Example: FAT
     * entry 200 is at offset 800, which with 512-byte sectors is FAT sector 1, byte 288. A dirty
     * cached sector is written back before another one is read.
     */
    private final void loadBigBlock( int offset ) throws IOException {
        int blockIndex=offset>>bigShift;
        if( blockIndex==loadedBlockIndex )
            return;
        if( bigDirty ) {
            writeBigBlock(getFatSectorIndex(loadedBlockIndex),fatBuffer);
            bigDirty=false;
        }
        readBigBlock(getFatSectorIndex(blockIndex),fatBuffer);
        loadedBlockIndex=blockIndex;
    }
    /**
     * Little-endian. The top byte is left unmasked, so it carries the sign, and markers such as -2
     * come back negative.
     */
    static final int readInt( byte[] data,int offset ) {
        return ((int)data[offset]&255)|((int)data[offset+1]&255)<<8|((int)data[offset+2]&255)<<16|(int)data[offset+3]<<24;
    }
    public final boolean advanceEntry( DirectoryRecord entry ) throws IOException {
        return entry.readHeader(this,entry.index+1);
    }
    /**
     * Defaults for a new document: 512-byte sectors, 64-byte short blocks, a cutoff of 4096, and
     * no directory, mini FAT or DIFAT (-2). Bytes 28 and 29 are set to the 0xfffe value readHeader
     * requires, and all 109 header DIFAT slots to -1. Those slots are below 109, so setDifatEntry
     * only touches the header array here.
     */
    private final void initHeader() throws IOException {
        int index=0;
        System.arraycopy(signatures[index],0,header,0,signatures[index].length);
        header[24]=(byte)62;
        header[25]=(byte)0;
        header[26]=(byte)3;
        header[27]=(byte)0;
        header[28]=(byte)-2;
        header[29]=(byte)-1;
        for( index=0; index<109; index++ )
            setDifatEntry(index,-1);
        bigShift=9;
        bigBlockSize=512;
        shortShift=6;
        shortBlockSize=64;
        fatSectorCount=0;
        miniCutoff=4096;
        directoryStart=-2;
        miniFatStart=-2;
        difatStart=-2;
        difatCount=0;
        miniFatSectorCount=0;
    }
    /**
     * Compares the first headerSize bytes against each known signature; each signature is 8 bytes
     * long, so headerSize may be at most 8.
     */
    public static final boolean matchesSignature( byte[] header,int headerSize ) {
        for( int index=0; index<signatures.length; ) {
            boolean ok=true;
            for( int byteIndex=0; byteIndex<headerSize; byteIndex++ ) {
                if( signatures[index][byteIndex]!=header[byteIndex] ) {
                    ok=false;
                    break;
                }
            }
            if( ok )
                return true;
            index++;
        }
        return false;
    }
    private final long fileLength() throws IOException {
        if( file!=null )
            return file.length();
        return memoryLength;
    }
    /**
     * blockCount is passed as the start block and extra as the size limit. The stream uses short
     * blocks only for a non-root entry whose size is under the cutoff.
     */
    public final OleStream openStream( DirectoryRecord entry ) throws IOException {
        OleStream oleStream=new OleStream(this,entry,entry.blockCount,entry.extra,entry.index>0&&entry.extra<miniCutoff,0);
        addOpenStream(oleStream);
        return oleStream;
    }
    public final OleStream findStream( String streamName ) throws IOException {
        DirectoryRecord entry=findEntry(streamName);
        if( entry!=null )
            return openStream(entry);
        return null;
    }
    static final void writeInt( byte[] data,int offset,int value ) {
        data[offset]=(byte)value;
        data[offset+1]=(byte)(value>>8);
        data[offset+2]=(byte)(value>>16);
        data[offset+3]=(byte)(value>>24);
    }
    /**
     * Maps a FAT sector number (its position within the FAT) to the sector where that FAT sector
     * is stored.
     */
    private final int getFatSectorIndex( int blockID ) throws IOException {
        if( blockID<0 )
            throw new IOException("Invalid OLE Storage");
        // the first 109 FAT sector locations are kept in the header itself
        if( blockID<109 )
            return readInt(header,76+blockID*4);
        ensureDifat(blockID,false,0);
        // DIFAT slots repeat every (sector size/4 - 1) entries, because the last 4 bytes of each
        // DIFAT sector hold the link to the next one.
        return readInt(difatBuffer,((blockID-109)%(bigBlockSize/4-1))*4);
    }
    /**
     * Returns the FAT entry for a sector, which is the next sector of its chain, -2 at the chain's
     * end, or -1 when free.
     */
    final int getFatEntry( int blockID ) throws IOException {
        int offset=blockID*4;
        loadBigBlock(offset);
        return readInt(fatBuffer,offset%bigBlockSize);
    }
    private final void readHeader() throws IOException {
        seekRaw(0);
        readRaw(header,0,512);
        // The signature is checked and then the little-endian value in bytes 28 and 29, which must
        // be 0xfffe.
        if( matchesSignature(header,8) && (header[28]&0xff|(header[29]&0xff)<<8)==0xfffe ) {
            bigShift=header[30]&0xff|(header[31]&0xff)<<8;
            bigBlockSize=1<<bigShift;
            shortShift=header[32]&0xff|(header[33]&0xff)<<8;
            shortBlockSize=1<<shortShift;
            fatSectorCount=readInt(header,44);
            directoryStart=readInt(header,48);
            miniCutoff=readInt(header,56);
            miniFatStart=readInt(header,60);
            miniFatSectorCount=readInt(header,64);
            difatStart=readInt(header,68);
            difatCount=readInt(header,72);
            if( bigShift<7||bigShift>16||shortShift<1||shortShift>bigShift )
                throw new IOException("Invalid OLE Storage");
            long sectorCount=(fileLength()-512)/bigBlockSize;
            // Each sector count must fit within the sectors actually present, and the mini FAT's
            // byte size must fit in an int, since stream sizes and offsets are ints.
            if( miniCutoff<0
                ||fatSectorCount<0||fatSectorCount>sectorCount
                ||miniFatSectorCount<0||miniFatSectorCount>sectorCount
                ||difatCount<0||difatCount>sectorCount
                ||(long)miniFatSectorCount*bigBlockSize>Integer.MAX_VALUE )
                throw new IOException("Invalid OLE Storage");
        } else
            throw new IOException("File "+file+" is not an OLE compound document file");
    }
    final int getMiniFatEntry( int blockID ) throws IOException {
        // Reads the 4 bytes straight from the stream buffer. This relies on seekTo having loaded
        // the sector that holds them; offsets that are multiples of 4 never straddle a sector
        // boundary.
        miniFatStream.seekTo((long)blockID*4);
        return readInt(miniFatStream.buffer,miniFatStream.position);
    }
    /**
     * Short block n lies at byte n*shortBlockSize of the root entry's data stream, which does the
     * reading.
     */
    final void readShortBlock( int blockID,byte[] data ) throws IOException {
        blockStream.seekTo((long)blockID*shortBlockSize);
        blockStream.readBytes(data,0,shortBlockSize);
    }
    private final void readRaw( byte[] data,int offset,int size ) throws IOException {
        if( file!=null ) {
            file.readFully(data,offset,size);
            return;
        }
        if( memoryPos+size>memoryLength )
            throw new EOFException();
        System.arraycopy(memoryData,memoryPos,data,offset,size);
        memoryPos+=size;
    }
    /**
     * A sector starts after the header area. Example: with 512-byte sectors, sector 3 is at
     * 512+3*512=2048.
     */
    final void readBigBlock( int blockID,byte[] data ) throws IOException {
        if( blockID<0 )
            throw new IOException("Invalid OLE Storage");
        seekRaw(Math.max(512L,bigBlockSize)+((long)blockID<<bigShift));
        readRaw(data,0,bigBlockSize);
    }
    /**
     * The stream must be in the open list; the loop follows nextOpen until it finds the
     * predecessor.
     */
    final void removeOpenStream( OleStream oleStream ) {
        if( openStreams==oleStream )
            openStreams=oleStream.nextOpen;
        else {
            OleStream prev=openStreams;
            while( prev.nextOpen!=oleStream )
                prev=prev.nextOpen;
            prev.nextOpen=oleStream.nextOpen;
        }
        oleStream.nextOpen=null;
    }
    private final void seekRaw( long position ) throws IOException {
        if( file!=null )
            file.seek(position);
        else if( position<0||position>memoryLength )
            throw new EOFException("OLEStg.seekRaw() with invalid pos");
        else
            memoryPos=(int)position;
    }
    private final void setDifatEntry( int blockID,int value ) throws IOException {
        if( blockID<0 )
            throw new IOException("Invalid OLE Storage");
        if( blockID<109 ) {
            writeInt(header,76+blockID*4,value);
            headerDirty=true;
            return;
        }
        ensureDifat(blockID,true,value);
        writeInt(difatBuffer,((blockID-109)%(bigBlockSize/4-1))*4,value);
        difatDirty=true;
    }
    /**
     * Goes through the one-sector FAT cache and marks it dirty; the sector is written back by
     * loadBigBlock or flush.
     */
    private final void setFatEntry( int blockID,int value ) throws IOException {
        int offset=blockID*4;
        loadBigBlock(offset);
        writeInt(fatBuffer,offset%bigBlockSize,value);
        bigDirty=true;
    }
    private final void writeHeader() throws IOException {
        header[30]=(byte)bigShift;
        header[31]=(byte)(bigShift>>8);
        header[32]=(byte)shortShift;
        header[33]=(byte)(shortShift>>8);
        writeInt(header,44,fatSectorCount);
        // The start sectors and the mini FAT sector count are refreshed from the live streams
        // before writing. Example: a 1000-byte mini FAT with 512-byte sectors records
        // (1000+511)/512=2 sectors.
        writeInt(header,48,directoryStart=directoryStream.startBlock);
        writeInt(header,56,miniCutoff);
        writeInt(header,60,miniFatStart=miniFatStream.startBlock);
        writeInt(header,64,miniFatSectorCount=(miniFatStream.sizeLimit+(bigBlockSize-1))/bigBlockSize);
        writeInt(header,68,difatStart);
        writeInt(header,72,difatCount);
        seekRaw(0);
        writeRaw(header,0,512);
        headerDirty=false;
    }
    private final void setMiniFatEntry( int blockID,int value ) throws IOException {
        // Writing past the mini FAT stream's current end grows it, and new space is padded with
        // 0xff.
        miniFatStream.seekTo((long)blockID*4);
        miniFatStream.writeInt(value);
    }
    final void writeShortBlock( int blockID,byte[] data ) throws IOException {
        blockStream.seekTo((long)blockID*shortBlockSize);
        blockStream.writeBytes(data,0,shortBlockSize);
    }
    private final void writeRaw( byte[] data,int offset,int size ) throws IOException {
        if( offset<0||size<0||offset+size>data.length )
            throw new IOException("Invalid OLE Storage");
        if( file!=null ) {
            file.write(data,offset,size);
            return;
        }
        // When a write runs past memoryLength, the array is grown to at least double its capacity.
        // Example: 8192 bytes of capacity and a write ending at 8704 give a new array of 16384.
        int end=memoryPos+size;
        if( end>memoryLength ) {
            if( end>memoryData.length ) {
                byte[] buffer=new byte[Math.max(end,memoryData.length*2)];
                System.arraycopy(memoryData,0,buffer,0,memoryLength);
                memoryData=buffer;
            }
            memoryLength=end;
        }
        System.arraycopy(data,offset,memoryData,memoryPos,size);
        memoryPos+=size;
    }
    final void writeBigBlock( int blockID,byte[] data ) throws IOException {
        seekRaw(Math.max(512L,bigBlockSize)+((long)blockID<<bigShift));
        writeRaw(data,0,bigBlockSize);
    }
    static {
        signatures=new byte[][]{{-48,-49,17,-32,-95,-79,26,-31},{14,17,-4,13,-48,-49,17,-32}};
    }
    /**
     * Set when the cached DIFAT sector has changes; flushDifat writes it to pendingDifatBlock and
     * clears this flag.
     */
    boolean difatDirty;
    byte[] memoryData;
    int memoryPos;
    /**
     * Number of meaningful bytes in memoryData, which can be smaller than the array's capacity.
     */
    int memoryLength;
    /**
     * Lowest FAT index that may be free; allocateSector scans from here and freeChain moves it
     * back.
     */
    int firstFreeHint;
}
