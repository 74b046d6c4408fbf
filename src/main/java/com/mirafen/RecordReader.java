/*
 * Reads a workbook's records one at a time into buffer and decodes little-endian typed values from
 * them. readRecordHeader or readPlainRecord loads the next record: bytes come from input, through
 * an Inflater when one is set. The id and length come either from a four-byte header or, in
 * streaming mode, from a one-byte code that codeTable maps and sizes. The body is decrypted when
 * readFilePass has enabled encryption. The typed readers then consume buffer from readPos, and
 * readFully pulls in continuation records when a value runs past the current body. opcode,
 * recordLength and readPos are shared by all these methods, so a header must be loaded before any
 * body value is read.
 */
package com.mirafen;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;

public class RecordReader extends app.model.CellBase {
   public app.model.TextBuffer cache = new app.model.TextBuffer(256);
   Workbook sheet;
   Inflater inflater;
   byte[] inflateBuffer;
   InputStream input;
   app.stream.ResettableInputStream source;
   CodeTable codeTable;
   boolean streaming;
   /**
    * Index of the next unread body byte in buffer. It is reset to 0 for each record and kept
    * within recordLength.
    */
   int readPos;
   short opcode;
   /**
    * Body length of the current record; the body sits in buffer starting at index 0.
    */
   int recordLength;
   short biffVersion;
   byte[] scratch8 = new byte[8];
   int dataSize;
   boolean headerOnly;
   byte[] buffer;
   app.model.BaseSpec bufferPool = new app.model.BaseSpec();
   boolean wide;
   boolean atEnd;
   int dataFlag;
   boolean biff8;
   int maxRow;
   int maxCol;
   byte[] scratch = new byte[8];
   OutputStream outputSink;
   app.stream.OutputStreamBase sinkRef;
   boolean skipping;
   int bufferLimit;
   static final byte[] key = new byte[]{(byte)13, (byte)44, (byte)99, (byte)46, (byte)114, (byte)66, (byte)141, (byte)83};
   /**
    * Last opcode that was not 60, so that readFully can accept a 235 only right after another 235.
    */
   short prevOpcode;
   com.mirafen.se.MD5Decryptor decryptor;
   boolean encrypted;
   // Tried when no password is given, or after the given one fails.
   static final String DEFAULT_PASSWORD = "VelvetSweatshop";
   String passphrase;
   short rawId = 0;

   RecordReader(Workbook book, app.stream.ResettableInputStream dataSource, boolean streaming, boolean wide, boolean biff8) {
      this(book, streaming, wide, biff8);
      this.source = dataSource;
      this.input = dataSource;
   }

   RecordReader(Workbook book, boolean streaming, boolean wide, boolean biff8) {
      this.sheet = book;
      this.streaming = streaming;
      this.wide = wide;
      this.biff8 = biff8;
      // buffer is 8228 bytes when wide and 2084 otherwise. Bodies are capped at bufferLimit minus
      // 4, that is 8224 or 2080 bytes.
      this.buffer = new byte[this.bufferLimit = wide ? 8228 : 2084];
      this.codeTable = new CodeTable();
      // Integer.MAX_VALUE >> 1 is 1073741823. Without biff8 the limits drop to 255 columns and to
      // 65535 or 16383 rows.
      this.maxRow = Integer.MAX_VALUE >> 1;
      this.maxCol = 32767;
      if(!biff8) {
         this.maxCol = 255;
         this.maxRow = wide?'\uffff':'\u3fff';
      }

      this.initCodeTable();
   }

   public final int available() {
      return this.recordLength - this.readPos;
   }

   /**
    * Fails through throwCorrupt when fewer than count bytes are left in the current body. Unlike
    * readFully, it never moves on to a continuation record.
    */
   public final void ensure(int count) throws IOException {
      if(this.readPos + count > this.recordLength) {
         throwCorrupt();
      }

   }

   /**
    * Returns 0 when both top and left padding are positive, 1 for top only, 2 for left only and 3
    * for neither. It also returns 3 whenever headerOnly is set.
    */
   public final short classify(CellFormat2 padding) {
      if(this.headerOnly) {
         return 3;
      } else {
         boolean hasLeft = padding.leftPadding > 0;
         boolean hasTop = padding.topPadding > 0;
         return (short)((byte)(hasTop?(hasLeft?0:1):(hasLeft?2:3)));
      }
   }

   /**
    * Little-endian 16-bit read straight from buffer that neither moves readPos nor checks
    * recordLength; bytes 0x34, 0x12 give 0x1234.
    */
   public final short readShortAt(int offset) {
      return (short)((this.buffer[offset] & 255) | (this.buffer[offset + 1] & 255) << 8);
   }

   /**
    * Registers record ids in codeTable for the wide or narrow layout, some through set with a
    * number and the rest through setHigh. readRecordHeader later consults the table through
    * getCode, hasRoom, length and high. extra is 4 for biff8 and 2 otherwise, so in wide mode 513
    * is set with 8 under biff8 and with 6 without it.
    */
   private final void initCodeTable() {
      CodeTable table = this.codeTable;
      byte extra = (byte)(this.biff8?4:2);
      if(this.wide) {
         table.set((short)512, 14);
         table.set((short)513, 4 + extra);
         table.setHigh((short)2);
         table.set((short)515, 12 + extra);
         table.setHigh((short)516);
         table.set((short)517, 6 + extra);
         table.setHigh((short)6);
         table.setHigh((short)519);
         // Under biff8 this entry gets -1 instead of 14 + extra.
         table.set((short)520, this.biff8?-1:14 + extra);
         table.set((short)2057, 8);
         table.set((short)10, 0);
         table.setHigh((short)523);
         table.set((short)12, 2);
         table.set((short)13, 2);
         table.set((short)14, 2);
         table.setHigh((short)15);
         table.set((short)16, 8);
         table.set((short)17, 2);
         table.setHigh((short)18);
         table.setHigh((short)19);
         table.setHigh((short)20);
         table.setHigh((short)21);
         table.set((short)22, 2);
         table.setHigh((short)23);
         table.setHigh((short)24);
         table.setHigh((short)25);
         table.setHigh((short)27);
         table.setHigh((short)26);
         table.setHigh((short)29);
         table.setHigh((short)1054);
         table.setHigh((short)545);
         table.set((short)34, 2);
         table.setHigh((short)35);
         table.set((short)549, 4);
         table.set((short)38, 8);
         table.set((short)39, 8);
         table.set((short)40, 8);
         table.set((short)41, 8);
         table.set((short)42, 2);
         table.set((short)43, 2);
         table.setHigh((short)49);
         table.setHigh((short)60);
         table.setHigh((short)61);
         table.setHigh((short)574);
         table.setHigh((short)64);
         table.setHigh((short)65);
         table.set((short)66, 2);
         table.setHigh((short)77);
         table.setHigh((short)85);
         table.setHigh((short)92);
         table.set((short)95, 2);
         table.setHigh((short)99);
         table.set((short)125, 12);
         table.set((short)638, 8 + extra);
         table.setHigh((short)127);
         table.setHigh((short)128);
         table.set((short)129, 2);
         table.setHigh((short)130);
         table.set((short)131, 2);
         table.set((short)132, 2);
         table.setHigh((short)133);
         table.set((short)140, 4);
         table.setHigh((short)141);
         table.setHigh((short)146);
         table.setHigh((short)659);
         table.setHigh((short)148);
         table.set((short)153, 2);
         table.set((short)160, 4);
         table.setHigh((short)161);
         table.setHigh((short)425);
         table.set((short)426, 64);
         table.set((short)427, 0);
         table.setHigh((short)171);
         table.setHigh((short)169);
         table.setHigh((short)430);
         table.setHigh((short)1212);
         table.setHigh((short)189);
         table.setHigh((short)190);
         table.setHigh((short)224);
         table.setHigh((short)229);
         table.setHigh((short)32507);
         table.setHigh((short)32506);
         table.setHigh((short)32505);
         table.setHigh((short)32493);
         table.setHigh((short)32494);
         table.setHigh((short)32495);
         table.setHigh((short)32496);
         table.setHigh((short)32497);
         table.setHigh((short)32498);
         table.setHigh((short)32499);
         table.setHigh((short)32500);
         table.setHigh((short)32501);
         table.set((short)32502, 10);
         table.setHigh((short)32503);
         table.setHigh((short)236);
         table.setHigh((short)32504);
         table.setHigh((short)214);
         table.setHigh((short)253);
         table.setHigh((short)252);
         table.setHigh((short)94);
         table.setHigh((short)47);
         table.setHigh((short)93);
         table.setHigh((short)235);
         table.setHigh((short)440);
         table.setHigh((short)2048);
      } else {
         table.set((short)2057, 4);
         table.setHigh((short)47);
         table.setHigh((short)92);
         table.setHigh((short)523);
         table.set((short)66, 2);
         table.set((short)12, 2);
         table.set((short)13, 2);
         table.set((short)14, 2);
         table.setHigh((short)15);
         table.set((short)16, 8);
         table.set((short)17, 2);
         table.set((short)22, 2);
         table.setHigh((short)23);
         table.setHigh((short)545);
         table.set((short)34, 2);
         table.setHigh((short)35);
         table.set((short)42, 2);
         table.set((short)43, 2);
         table.set((short)95, 2);
         table.setHigh((short)130);
         table.setHigh((short)128);
         table.set((short)549, 4);
         table.set((short)140, 4);
         table.setHigh((short)141);
         table.set((short)129, 2);
         table.setHigh((short)26);
         table.setHigh((short)27);
         table.setHigh((short)49);
         table.setHigh((short)20);
         table.setHigh((short)21);
         table.set((short)131, 2);
         table.set((short)132, 2);
         table.set((short)38, 8);
         table.set((short)39, 8);
         table.set((short)40, 8);
         table.set((short)41, 8);
         table.setHigh((short)161);
         table.setHigh((short)65);
         table.setHigh((short)64);
         table.setHigh((short)1054);
         table.setHigh((short)24);
         table.setHigh((short)18);
         table.setHigh((short)25);
         table.setHigh((short)99);
         table.setHigh((short)19);
         table.setHigh((short)224);
         table.setHigh((short)659);
         table.setHigh((short)85);
         table.set((short)125, 12);
         table.set((short)512, 10);
         table.set((short)520, 16);
         table.set((short)513, 6);
         table.setHigh((short)2);
         table.set((short)515, 14);
         table.setHigh((short)516);
         table.set((short)5, 8);
         table.setHigh((short)6);
         table.setHigh((short)519);
         table.setHigh((short)61);
         table.setHigh((short)574);
         table.setHigh((short)29);
         table.setHigh((short)148);
         table.setHigh((short)171);
         table.setHigh((short)146);
         table.set((short)153, 2);
         table.setHigh((short)93);
         table.setHigh((short)127);
         table.setHigh((short)169);
         table.setHigh((short)1212);
         table.setHigh((short)32505);
         table.setHigh((short)32503);
         table.set((short)32502, 10);
         table.setHigh((short)32501);
         table.setHigh((short)32500);
         table.setHigh((short)32499);
         table.setHigh((short)32498);
         table.setHigh((short)32497);
         table.setHigh((short)32496);
         table.setHigh((short)32495);
         table.setHigh((short)32494);
         table.setHigh((short)32493);
         table.setHigh((short)32492);
         table.set((short)160, 4);
         table.set((short)10, 0);
         table.setHigh((short)60);
         table.set((short)638, 10);
         table.setHigh((short)133);
         table.setHigh((short)189);
         table.setHigh((short)190);
         table.setHigh((short)77);
         table.setHigh((short)229);
         table.setHigh((short)440);
      }

   }

   /**
    * Copies length bytes into dest from index 0. It takes what remains of the current body, then
    * loads the next record for the rest. Asking for 10 bytes with 4 left copies 4, reads a header,
    * then copies 6. A length of 0 returns at once.
    */
   public final void readFully(byte[] dest, int length) throws IOException {
      int copied = 0;

      while(true) {
         int chunk = length - copied;
         if(chunk > this.recordLength - this.readPos) {
            chunk = this.recordLength - this.readPos;
         }

         System.arraycopy(this.buffer, this.readPos, dest, copied, chunk);
         this.readPos += chunk;
         copied += chunk;
         if(copied == length) {
            break;
         }

         // the remaining bytes must come from a following record with opcode 60, or, for the
         // drawing group, a further drawing-group record
         this.readRecordHeader();
         if(this.opcode != 60 && (this.opcode != 235 || this.prevOpcode != 235)) {
            throwCorrupt();
         }

         // In wide mode, when atEnd is set after the new header, one more byte is read into
         // scratch8 and dropped before copying resumes.
         if(this.wide && this.atEnd) {
            this.readFully(this.scratch8, 1);
         }
      }

   }

   public final int readUnsignedByte() throws IOException {
      this.readFully(this.scratch, 1);
      return this.scratch[0] & 255;
   }

   /**
    * The high byte needs no mask, because the char cast keeps only the low 16 bits.
    */
   public final char readChar() throws IOException {
      this.readFully(this.scratch, 2);
      return (char)((this.scratch[0] & 255) | (this.scratch[1] << 8));
   }

   public final double readDouble() throws IOException {
      this.readFully(this.scratch, 8);
      return app.model.DoubleCodec.decode(this.scratch, 0);
   }

   public final int readInt() throws IOException {
      this.readFully(this.scratch, 4);
      // The top byte needs no mask, since the shift by 24 pushes its sign bits out.
      return (this.scratch[0] & 255) | (this.scratch[1] & 255) << 8 | (this.scratch[2] & 255) << 16 | (this.scratch[3] << 24);
   }

   public final int readIntValue() throws IOException {
      return this.readInt();
   }

   /**
    * Example: 402 has bit 1 set and bit 0 clear, so it gives 402 >> 2 = 100, while 403 gives 100 /
    * 100 = 1.0. Without bit 1, the top 30 bits become the high half of the double's bits and the
    * low 32 bits are zero.
    */
   public final double readRkNumber() throws IOException {
      int packed = this.readInt();
      double value;
      // bit 1 marks an integer value, otherwise the upper bits of a double
      if((packed & 2) != 0) {
         value = (double)(packed >> 2);
      } else {
         value = Double.longBitsToDouble((long)(packed & -4) << 32);
      }

      // bit 0 marks a value scaled by 100
      if((packed & 1) != 0) {
         value /= 100.0D;
      }

      return value;
   }

   /**
    * Fills dest with up to length bytes and returns how many it placed, or -1 when none came
    * before the input ended. With an inflater it keeps feeding compressed input through
    * inflateBuffer until length bytes are out, or the inflater finishes or asks for a dictionary.
    * Without one it returns what a single input.read gives, so callers compare the count with what
    * they asked for.
    */
   private int inflateInto(byte[] dest, int offset, int length) throws IOException {
      if(length == 0) {
         return 0;
      } else if(this.inflater != null) {
         int total = 0;

         while(true) {
            try {
               total += this.inflater.inflate(dest, offset + total, length - total);
            } catch (Throwable error) {
               // Inflater failures, including DataFormatException, reach callers as IOException.
               throw new IOException(error.toString());
            }
            if(total == length) {
               return total;
            }
            if(this.inflater.finished() || this.inflater.needsDictionary()) {
               return total > 0 ? total : -1;
            }
            if(this.inflater.needsInput()) {
               int read = this.input.read(this.inflateBuffer);
               if(read < 0) {
                  if(total > 0) {
                     return total;
                  }

                  return -1;
               }

               this.inflater.setInput(this.inflateBuffer, 0, read);
            }
         }
      } else {
         return this.input.read(dest, offset, length);
      }
   }

   /**
    * Loads the next record into buffer and sets opcode, rawId, recordLength and readPos.
    */
   final void readRecordHeader() throws IOException {
      if(this.opcode != 60) {
         this.prevOpcode = this.opcode;
      }

      // Streaming records begin with a one-byte code instead of a two-byte id.
      if(this.streaming) {
         this.opcode = (short)(this.inflateInto(this.buffer, 0, 1) != 1?-1:this.buffer[0] & 255);
         if(this.opcode == -1) {
            this.throwEof();
         }

         if(this.biffVersion == 12) {
            switch(this.opcode) {
            case 78:
               this.opcode = 77;
               break;
            case 172:
               this.opcode = 171;
               break;
            case 173:
               this.opcode = 169;
               break;
            default:
               this.opcode = this.codeTable.getCode(this.opcode);
               break;
            }
         } else {
            this.opcode = this.codeTable.getCode(this.opcode);
         }

         this.rawId = (short)((this.buffer[0] & 255) | (this.buffer[1] & 255) << 8);
         // The body length comes from codeTable when it holds one for this opcode. Otherwise one
         // byte gives the length, and 255 means two little-endian bytes follow, so 0xFF, 0x10,
         // 0x01 gives 272.
         if(this.codeTable.hasRoom(this.opcode)) {
            this.recordLength = this.codeTable.length(this.opcode);
         } else {
            this.recordLength = this.inflateInto(this.buffer, 0, 1) != 1?-1:(this.buffer[0] & 255);
            if(this.recordLength == -1) {
               this.throwEof();
            }

            if(this.recordLength == 255) {
               this.inflateInto(this.buffer, 0, 2);
               this.recordLength = (this.buffer[0] & 255) | (this.buffer[1] & 255) << 8;
            }
         }
      } else {
         if(this.inflateInto(this.buffer, 0, 4) != 4) {
            this.throwEof();
         }

         // The id is kept only when its high byte matches the one codeTable.high records for
         // its low byte; otherwise it becomes -1 and only a low byte of 5 is rescued, as 517.
         this.opcode = (short)(this.codeTable.high[this.buffer[0] & 255] != this.buffer[1]?-1:(this.buffer[0] & 255) | (this.buffer[1] & 255) << 8);
         this.rawId = (short)((this.buffer[0] & 255) | (this.buffer[1] & 255) << 8);
         if(this.opcode == -1) {
            switch(this.buffer[0] & 255) {
            case 5:
               this.opcode = 517;
               break;
            default:
               break;
            }
         }

         this.opcode = this.codeTable.getCode(this.opcode);
         if(this.rawId == 1030 && this.opcode == -1) {
            this.opcode = 6;
         }

         // Bytes 2 and 3 of the header give the body length, little-endian.
         this.recordLength = (this.buffer[2] & 255) | (this.buffer[3] & 255) << 8;
      }

      // A length above bufferLimit - 4 fails as a corrupt file before any body byte is written, as
      // does a short body read.
      if(this.recordLength > this.bufferLimit - 4 || this.inflateInto(this.buffer, 0, this.recordLength) != this.recordLength) {
         throwCorrupt();
      }

      // Compressed input is not encrypted.
      if(this.encrypted && this.inflater == null) {
         if(this.rawId == 512) {
            this.rawId = 512;
         }

         // When the mapped opcode differs from the raw id, the record becomes -1 unless the raw id
         // is 5 or 517.
         if(this.rawId != this.opcode) {
            switch(this.rawId) {
            case 5:
            case 517:
               break;
            default:
               this.opcode = -1;
               break;
            }
         }

         // Raw ids 47, 225, 2057 and 32506 stay as read, and the first 4 body bytes of 133; every
         // other body is decrypted in place.
         // The stream offset passed is the body start. For example, with 1000 bytes read in total
         // and a 20-byte body, that offset is 980.
         try {
            switch(this.rawId) {
            case 47:
            case 225:
            case 2057:
            case 32506:
               break;
            case 133:
               this.decryptor.Decrypt(this.buffer, 4, this.recordLength - 4, this.source.getTotalRead() - this.recordLength + 4);
               break;
            default:
               this.decryptor.Decrypt(this.buffer, 0, this.recordLength, this.source.getTotalRead() - this.recordLength);
               break;
            }
         } catch (Exception e) {
            throw new IOException(e.toString());
         }
      }

      // The typed readers start from the body's first byte.
      this.readPos = 0;
   }

   /**
    * Loads and decrypts like readRecordHeader with a four-byte header, but the opcode is the raw
    * id as read, with no codeTable mapping.
    */
   final void readPlainRecord() throws IOException {
      if(this.inflateInto(this.buffer, 0, 4) != 4) {
         this.throwCorrupt();
      }

      this.opcode = (short)((this.buffer[0] & 255) | (this.buffer[1] & 255) << 8);
      this.rawId = (short)((this.buffer[0] & 255) | (this.buffer[1] & 255) << 8);
      this.recordLength = (this.buffer[2] & 255) | (this.buffer[3] & 255) << 8;
      if(this.recordLength > this.bufferLimit - 4 || this.inflateInto(this.buffer, 0, this.recordLength) != this.recordLength) {
         this.throwCorrupt();
      }

      if(this.encrypted && this.inflater == null) {
         if(this.rawId == 512) {
            this.rawId = 512;
         }

         try {
            switch(this.rawId) {
            case 47:
            case 225:
            case 2057:
            case 32506:
               break;
            case 133:
               this.decryptor.Decrypt(this.buffer, 4, this.recordLength - 4, this.source.getTotalRead() - this.recordLength + 4);
               break;
            default:
               this.decryptor.Decrypt(this.buffer, 0, this.recordLength, this.source.getTotalRead() - this.recordLength);
               break;
            }
         } catch (Exception e) {
            throw new IOException(e.toString());
         }
      }

      this.readPos = 0;
   }

   /**
    * Returns a signed short, so values above 32767 come back negative. readU16 returns the same
    * two bytes as an int from 0 to 65535.
    */
   public final short readUnsignedShort() throws IOException {
      this.readFully(this.scratch, 2);
      return (short)((this.scratch[0] & 255) | (this.scratch[1] & 255) << 8);
   }

   /**
    * Consumes two bytes; any non-zero value is true.
    */
   public final boolean readBool() throws IOException {
      return this.readUnsignedShort() != 0;
   }

   public final int readU16() throws IOException {
      this.readFully(this.scratch, 2);
      return (this.scratch[0] & 255) | (this.scratch[1] & 255) << 8;
   }

   /**
    * Reads 16 bits at a body offset without moving readPos. It fails as end of file when the two
    * bytes would pass recordLength.
    */
   public final int peekShortAt(int offset) throws IOException {
      if(offset + 2 > this.recordLength) {
         this.throwEof();
      }

      return (this.buffer[offset] & 255) | (this.buffer[offset + 1] & 255) << 8;
   }

   /**
    * Skips through readFully in chunks of at most 8 bytes, so it also crosses into continuation
    * records; 19 bytes go as 8, 8 and 3.
    */
   public final void skip(int count) throws IOException {
      for(; count > 8; count -= 8) {
         this.readFully(this.scratch, 8);
      }

      if(count > 0) {
         this.readFully(this.scratch, count);
      }

   }

   /**
    * Sets up decryption from the FILEPASS body just read: RC4 (type 1, version 1) only. The
    * password is checked against the verifier; without one, or when it fails, the default
    * password is tried.
    */
   final void readFilePass() throws IOException {
      if(this.readUnsignedShort() != 1 || this.readUnsignedShort() != 1) {
         throw new IOException("Unsupported encryption");
      }

      // Two bytes after the type and version are skipped before the 16-byte salt and the 32-byte
      // verifier.
      this.skip(2);
      byte[] salt = new byte[16];
      byte[] check = new byte[32];
      this.readFully(salt, 16);
      this.readFully(check, 32);
      String pw = this.passphrase != null ? this.passphrase : DEFAULT_PASSWORD;
      try {
         while(true) {
            com.mirafen.se.MD5Decryptor d = new com.mirafen.se.MD5Decryptor();
            d.SetEncryptionInfo(salt, pw);
            if(d.VerifyPassword(check, 0)) {
               this.decryptor = d;
               this.encrypted = true;
               return;
            }
            // The loop ends once the default has been tried, so at most two passwords are checked,
            // and only one when passphrase is null or already the default.
            if(pw.equals(DEFAULT_PASSWORD)) {
               break;
            }
            pw = DEFAULT_PASSWORD;
         }
      } catch (Exception e) {
         throw new IOException(e.toString());
      }
      throw new IOException("Invalid password");
   }

   /**
    * The error value 1 to 7 of a file error code (0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A).
    */
   public static short errorValue(int code) {
      // Returns the first i from 1 to 6 whose errorCode matches, or 7 when none does, so an
      // unmatched code also gives 7.
      short i = 1;
      while(i < 7 && app.model.Cell.errorCode(i) != code) {
         i++;
      }
      return i;
   }

   /**
    * Both throw helpers always throw an IOException and never return normally.
    */
   public final void throwCorrupt() throws IOException {
      throw new IOException("Corrupt file");
   }

   public final void throwEof() throws IOException {
      throw new IOException("Unexpected end of file");
   }
}
