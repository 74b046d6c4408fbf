/*
 * Walks a tree of records in a ByteStream. Each record has an 8-byte header made of a version and
 * instance word, a 16-bit id and a 32-bit body length, and version 15 marks a container. next
 * moves to the following sibling within the current bounds, push enters the current record's body,
 * and pop returns to the parent. The stream limit is narrowed at each step, so reads cannot pass
 * the record in view.
 */
package com.mirafen;

public final class RecordScanner {
   image.png.ByteStream stream;
   public short recordId;
   public int dataLength;
   public int version;
   public int instance;
   public boolean container;
   int end;
   int start;
   short[] stackId;
   int[] stackLength;
   int[] stackVersion;
   int[] stackInstance;
   boolean[] stackContainer;
   int[] stackEnd;
   int[] stackStart;
   int depth;
   boolean closed;

   /**
    * The default length makes end Integer.MAX_VALUE, so only the stream's own data bounds the
    * walk.
    */
   public RecordScanner(image.png.ByteStream stream) {
      this(stream, stream.getPosition(), Integer.MAX_VALUE - stream.getPosition());
   }

   public RecordScanner(image.png.ByteStream stream, int offset, int length) {
      this.stackId = new short[32];
      this.stackLength = new int[32];
      this.stackVersion = new int[32];
      this.stackInstance = new int[32];
      this.stackContainer = new boolean[32];
      this.stackEnd = new int[32];
      this.stackStart = new int[32];
      this.closed = false;
      this.stream = stream;
      this.stream.seek(offset);
      this.end = offset + length;
      this.start = offset;
      this.recordId = 0;
      this.dataLength = 0;
      this.closed = false;
   }

   /**
    * start points at the current body, so next skips that body, reads the next header and leaves
    * start at the new body. With start 100 and dataLength 20, the header is read at 120 and the
    * body spans 128 to 148. It returns false when the header or body would pass end or the stream
    * has too few bytes, and by then start may already have moved.
    */
   public final boolean next() {
      if(this.start + 8 <= this.end) {
         this.start += this.dataLength;
         this.stream.seek(this.start);
         this.start += 8;
         this.stream.limit(this.start);
         if(this.stream.remaining() >= 8) {
            int header = this.stream.readInt(2);
            // The low 4 bits are the version, and the rest of the 16-bit word is the instance.
            this.version = header & 15;
            this.instance = header >>> 4;
            this.recordId = (short)this.stream.readInt(2);
            this.dataLength = this.stream.readInt(4);
            if(this.start + this.dataLength <= this.end) {
               this.stream.limit(this.start + this.dataLength);
               if(this.stream.remaining() >= this.dataLength) {
                  this.container = this.version == 15;
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Restores the fields saved by the matching push and limits the stream to that record's body,
    * so the next call to next skips past the whole container.
    */
   final void pop() {
      --this.depth;
      this.recordId = this.stackId[this.depth];
      this.dataLength = this.stackLength[this.depth];
      this.version = this.stackVersion[this.depth];
      this.instance = this.stackInstance[this.depth];
      this.container = this.stackContainer[this.depth];
      this.end = this.stackEnd[this.depth];
      this.start = this.stackStart[this.depth];
      this.stream.limit(this.start + this.dataLength);
   }

   /**
    * Saves the current record on the stack and sets end to its body's end. dataLength is reset to
    * 0, so the first next reads the first child at the body start.
    */
   final void push() {
      this.stackId[this.depth] = this.recordId;
      this.stackLength[this.depth] = this.dataLength;
      this.stackVersion[this.depth] = this.version;
      this.stackInstance[this.depth] = this.instance;
      this.stackContainer[this.depth] = this.container;
      this.stackEnd[this.depth] = this.end;
      this.stackStart[this.depth] = this.start;
      ++this.depth;
      this.end = this.start + this.dataLength;
      this.stream.limit(this.end);
      this.start = this.stream.getPosition();
      this.dataLength = 0;
      this.recordId = 0;
   }
}
