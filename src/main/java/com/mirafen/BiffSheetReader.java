/*
 * Turns a workbook stream into the in-memory model. read runs readGlobals up to the globals EOF,
 * collecting fonts, formats, XFs, the palette, sheet names, strings, names, external references
 * and blips, then fills one sheet per BOUNDSHEET name from its BOF substream with readSheet. Cells
 * go through cellAt or formulaCell, which drop positions past maxRow or maxCol. Formula tokens are
 * decoded by a Renderer fetched lazily from the workbook ops; without one, formulas are null and
 * cells keep plain values. Fields carry state between records: strings for LABELSST, formatIds for
 * XFs, shared and pendingShared for ARRAY and SHRFMLA, lastFormula for STRING, and drawing and
 * lastObject for OBJ.
 */
package com.mirafen;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;

import app.draw.ColorStyle;
import app.draw.Connector;
import app.draw.FontStyle;
import app.draw.LineStyle;
import app.draw.Point2;
import app.model.NumberFormat2;
import app.model.TextBuffer;

/**
 * Reads a BIFF5 or BIFF8 workbook, or the component's own compact format, record by record into
 * the workbook and its sheets. Workbook.load has already consumed the first BOF.
 */
public class BiffSheetReader extends RecordReader {

   /**
    * One buffer shared by readChars, readUtf16 and readCountedUtf16. Each of them resets it first
    * and returns its toString, so a string must be taken before the next read reuses the buffer.
    */
   public TextBuffer chars = new TextBuffer();
   /** Body length of the current record, for DrawingParser. */
   public int dataLength;
   /** Set while an Excel 97 OBJ record is handed to its object. */
   public boolean inObjectRecord;
   /**
    * True only while object.read runs for an Excel 97 OBJ record; readObject resets it in a
    * finally block, even when the read throws.
    */
   public boolean extended;
   /**
    * Set just before object.read when the Excel 97 drawing supplied vertices. readObject does not
    * clear it afterwards.
    */
   public boolean hasPointData;
   /**
    * Filled by readDrawingGroup with one MsofbtBSE per BSE atom, in the order the file lists them.
    */
   public BlipStoreIndex blipStore = new BlipStoreIndex();
   Workbook paletteSource;
   /**
    * WINDOW2 option word, kept so that the PANE record that follows can test the frozen-pane bit
    * (8) before reading any pane values.
    */
   private int windowFlags;
   /**
    * Running count of NAME records, so the n-th NAME fills defined name slot n in file order.
    */
   private int nameCount;
   // Client anchor of the last drawing: col1, dx1, row1, dy1, col2, dx2, row2, dy2
   int sheetIndex;
   short fileFlags;
   int blockCount;
   short shortCount;
   int byteCount;
   short sheetCount;
   int formulaOffset;
   short sheetType;

   /**
    * Formula codec, fetched on first use by getRenderer. While it is null, every formula lookup
    * and decode returns null.
    */
   private Renderer renderer;
   /**
    * Sheet being filled. read sets it just before readSheet. During the globals it is still null,
    * which readExternSheet allows for.
    */
   private Sheet current;
   /**
    * Parser of the most recent drawing record (236) in the current sheet. It is cleared at each
    * sheet start, so OBJ records on a later sheet never see an earlier sheet's drawing.
    */
   private DrawingParser drawing;
   /**
    * Object built by the last OBJ record, and the target of the follow-up records 32497, 127 and
    * 169. It stays null when that OBJ was skipped, so those records are then ignored.
    */
   private GRObject lastObject;
   /**
    * Formula cell whose cached result says a string follows. The next STRING record (519) stores
    * the text there and then clears this field.
    */
   private GraphicObject lastFormula;
   /**
    * SST table. It starts empty, so a LABELSST index read before any SST falls outside the array
    * and gives an empty string.
    */
   private String[] strings = new String[0];
   /**
    * BOUNDSHEET names in file order. Its size sets how many sheet substreams read walks, and
    * readExternSheet looks sheet names up here.
    */
   private Vector sheetNames = new Vector();
   /**
    * Keyed by "row:col". A value is either a decoded CellPainter stored by ARRAY or raw token
    * bytes stored by SHRFMLA; readFormula tells the two apart by type.
    */
   private Hashtable shared = new Hashtable();
   /** Index in the workbook's number format list of each format id read past the built-ins. */
   private Hashtable formatIds = new Hashtable();
   /**
    * {row, col, xf} of formula cells whose exp token names an anchor not yet seen. readShared
    * resolves them. Any record other than ARRAY, SHRFMLA or STRING empties the list first.
    */
   private Vector pendingShared = new Vector();
   /**
    * Text from a 0x7EF8 record, held until the next 0x7EED expression record takes it.
    */
   private String pendingExpression;
   /**
    * Top-left row and column from WINDOW2, reused by PANE when it sets the frozen margins.
    */
   private int windowRow;
   private int windowCol;

   /**
    * biffVersion encodes layout and width. The compact stream gives 13 when biff8, else 12 when
    * wide, else 5. A file stream gives 11 when wide, else 4. For example, streaming with wide true
    * and biff8 false yields 12.
    */
   BiffSheetReader(Workbook book, app.stream.ResettableInputStream source, boolean streaming, boolean wide, boolean biff8) {
      super(book, source, streaming, wide, biff8);
      this.paletteSource = book;
      if(streaming) {
         // headerOnly is true only for the compact stream. It later enables the extra XF ids, the
         // NAME publish bit and the ROW standard flag, and it keeps WINDOW2 from setting the
         // enabled and drawn flags.
         this.headerOnly = true;
         this.biffVersion = (short)(biff8 ? 13 : (wide ? 12 : 5));
      } else {
         this.biffVersion = (short)(wide ? 11 : 4);
      }
   }

   BiffSheetReader(Workbook book, app.stream.ResettableInputStream source, boolean streaming, boolean wide, boolean biff8, String password) {
      this(book, source, streaming, wide, biff8);
      // The password is kept for readFilePass, which runs when the globals contain a FILEPASS
      // record (47).
      this.passphrase = password;
   }

   /**
    * Reads the globals and every sheet, then fills in the defaults that the file did not supply.
    * Returns the kind read: 11 for BIFF8, 4 for BIFF5, or the compact format's version.
    */
   public final short read() throws IOException {
      this.readGlobals();
      int index = 0;
      // Walks until one substream per BOUNDSHEET name has been handled. Records that are not BOF
      // (2057) are passed over without advancing the index.
      while(index < this.sheetNames.size()) {
         this.readRecordHeader();
         if(this.opcode != 2057) {
            continue;
         }
         int type = this.bofType();
         // Chart (32), macro (64) and VB module (6) substreams are skipped whole. They still use
         // up a sheet index, so the later sheets stay matched to their BOUNDSHEET order.
         if(type == 32 || type == 64 || type == 6) {
            this.skipSubstream();
            index++;
            continue;
         }
         // The sheet at this index was created or named by the BOUNDSHEET handling in readGlobals.
         this.current = this.sheet.getSheet(index++);
         this.readSheet();
      }
      // Runs only after every sheet is read, so defaults are filled in only where the file left
      // gaps.
      this.sheet.initDefaults();
      return this.biffVersion;
   }

   /**
    * Reads the substream type at offset 2 of the BOF body without moving the read position. A body
    * shorter than 4 bytes counts as 16, so it is read as a worksheet.
    */
   private final int bofType() throws IOException {
      if(this.recordLength < 4) {
         return 16;
      }
      return this.peekShortAt(2);
   }

   /**
    * Call this just after a BOF. Each nested BOF raises the depth and each EOF (10) lowers it, so
    * the method returns right after the EOF that closes the substream, even when charts are nested
    * inside.
    */
   private final void skipSubstream() throws IOException {
      int depth = 1;
      while(depth > 0) {
         this.readRecordHeader();
         if(this.opcode == 2057) {
            depth++;
         } else if(this.opcode == 10) {
            depth--;
         }
      }
   }

   private final Renderer getRenderer() {
      if(this.renderer == null) {
         // Maps the kind to a format code: 5 or 4 gives 1, 12 or 11 gives 2, anything else (13)
         // gives 3. A null result from getFormat is not cached, so each later call asks again.
         short fmt = (short)(this.biffVersion == 5 || this.biffVersion == 4 ? 1 : (this.biffVersion == 12 || this.biffVersion == 11 ? 2 : 3));
         this.renderer = this.sheet.getOps().getFormat(this.sheet, fmt);
      }
      return this.renderer;
   }

   /**
    * Looks up a formula that the renderer already holds, by XI index. This is how the compact
    * biff8 layout refers to formulas instead of storing their tokens.
    */
   private final CellPainter formulaAt(int index) {
      return this.getRenderer() == null ? null : this.renderer.loadImage(index);
   }

   private final CellPainter decode(byte[] tokens, int offset, int length, int size, Sheet ws, int row, int col, int flags) {
      return this.getRenderer() == null ? null : this.renderer.createImage(tokens, offset, length, size, ws, row, col, flags);
   }

   /**
    * Consumes the globals substream up to its EOF. boundSheets counts BOUNDSHEET records so that
    * each one names the next sheet.
    */
   private final void readGlobals() throws IOException {
      int boundSheets = 0;
      while(true) {
         this.readRecordHeader();
         switch(this.opcode) {
         case 10:
            return;
         case 47:
            this.readFilePass();
            break;
         // Sets the inherited inflater and a 512-byte buffer, so the records after this one are
         // read through decompression.
         case 32506:
            this.inflater = new Inflater();
            this.inflateBuffer = new byte[512];
            break;
         case 32494:
            this.dataSize = this.readInt();
            break;
         case 49:
            this.readFont();
            break;
         case 14:
            // The value is stored inverted: a zero sets lockedFlag and any other value clears it.
            this.sheet.lockedFlag = this.readU16() == 0;
            break;
         // FORMAT record. The text is parsed before the slot is chosen. Ids below the built-in
         // count keep their own slot. A higher id gets the next free list position, and formatIds
         // records the move, so XFs read later find the format. For example, if count is 50 after
         // ensureSize, file id 164 lands in slot 50 and 164 maps to 50.
         case 1054: {
            int id = this.readU16();
            String text = this.readString();
            NumberFormat2 format = new NumberFormat2(0, false);
            format.parse(this.sheet.context, new TextBuffer(text), null, 768);
            int builtins = ((sheet.format.FormatTable)getConfig()).getBuiltinFormatCount();
            if(id >= builtins) {
               // a format past the built-ins follows them without a gap, as the model adds them
               this.sheet.numFormats.ensureSize(builtins);
               this.formatIds.put(new Integer(id), new Integer(this.sheet.numFormats.count));
               id = this.sheet.numFormats.count;
            }
            format.setIndex(id);
            this.sheet.numFormats.ensureSize(id + 1);
            this.sheet.numFormats.items[id] = format;
            break;
         }
         case 224:
            this.readCellFormat();
            break;
         // PALETTE entries replace colours from index 8 upward. The fourth byte of each entry is
         // read and dropped.
         case 146: {
            int count = this.readU16();
            for(int i = 0; i < count; i++) {
               int red = this.readUnsignedByte();
               int green = this.readUnsignedByte();
               int blue = this.readUnsignedByte();
               this.readUnsignedByte();
               this.sheet.setPaletteColor(8 + i, red, green, blue);
            }
            break;
         }
         // BOUNDSHEET. File streams put a 4-byte stream offset first, which is skipped because
         // substreams are found in order by BOF. Sheets are added when the workbook has fewer
         // sheets than the file names.
         case 133: {
            if(!this.streaming) {
               this.readInt();
            }
            short flags = this.readUnsignedShort();
            String name = this.readChars(this.readUnsignedByte(), true);
            if(boundSheets >= this.sheet.getSheetCount()) {
               this.sheet.addSheet(false);
            }
            Sheet ws = this.sheet.getSheet(boundSheets++);
            ws.setNameInternal(name, false, false);
            ws.sheetFlags = flags;
            this.sheetNames.addElement(name);
            break;
         }
         case 252:
            this.readSharedStrings();
            break;
         // Hands this reader to the renderer, which reads the record's body itself.
         case 32505:
            if(this.getRenderer() != null) {
               this.renderer.writeTo(this);
            }
            break;
         case 430:
            this.readSupBook();
            break;
         case 23:
            this.readExternSheet();
            break;
         case 35:
            this.readExternName();
            break;
         case 24:
            this.readName();
            break;
         // Both the expression text record and the expression record go to readExpression, which
         // pairs them.
         case 32504:
         case 32493:
            this.readExpression();
            break;
         case 235:
            this.readDrawingGroup();
            break;
         default:
            break;
         }
      }
   }

   /** FONT: height, option flags, color, weight, escapement, underline, three bytes, name. */
   private final void readFont() throws IOException {
      // The height comes first. The escapement word is read and dropped. Bold is any weight of 700
      // or more, and a colour of 32767 is stored as 0.
      int height = this.readU16();
      int flags = this.readU16();
      int color = this.readU16();
      int weight = this.readU16();
      this.readU16();
      int underline = this.readUnsignedByte();
      this.skip(3);
      String name = this.readChars(this.readUnsignedByte(), true);
      FontStyle font = new FontStyle();
      font.setAllFields(height, weight >= 700, (flags & 2) != 0, underline != 0, (flags & 8) != 0, (flags & 16) != 0, (flags & 32) != 0, color == 32767 ? 0 : color, name);
      this.sheet.addFont(font);
   }

   /** XF, the mirror of DataWriter's 0x00E0 record in both layouts. */
   private final void readCellFormat() throws IOException {
      // The pattern id is mapped through formatIds, so it names a position in the workbook's
      // format list rather than the file's format id. FORMAT records must therefore come before
      // the XFs.
      CellFormat3 cf = new CellFormat3();
      cf.fontId = (short)this.readU16();
      cf.patternId = (short)this.readU16();
      Integer listIndex = (Integer)this.formatIds.get(new Integer(cf.patternId));
      if(listIndex != null) {
         cf.patternId = listIndex.shortValue();
      }
      // The wide layout has 8 words and the narrow layout 6. Unread entries of w stay 0.
      int count = this.wide ? 8 : 6;
      int[] w = new int[8];
      for(int i = 0; i < count; i++) {
         w[i] = this.readU16();
      }
      cf.wrapText = (w[0] & 1) != 0;
      cf.shrinkToFit = (w[0] & 2) != 0;
      cf.locked = (w[0] & 4) != 0;
      cf.indent = (short)(w[0] >> 4);
      cf.numType = (short)(w[1] & 7);
      cf.hasNumFormat = (w[1] & 8) != 0;
      cf.indentLevel = (short)(w[1] >> 4 & 7);
      // The word with the "has" bits is w[2] in the wide layout and w[1] in the narrow one.
      int has = w[this.wide ? 2 : 1];
      // The border style takes 8 bits of w[1] in the wide layout and 2 bits in the narrow one.
      cf.borderStyle = (short)(w[1] >> 8 & (this.wide ? 255 : 3));
      cf.hasFont = (has & 1024) != 0;
      cf.hasFontId = (has & 2048) != 0;
      cf.hasNumFmtGroup = (has & 4096) != 0;
      cf.hasColor = (has & 8192) != 0;
      cf.hasBorder = (has & 16384) != 0;
      cf.hasWrap = (has & 32768) != 0;
      int vert;
      int rot;
      if(this.wide) {
         // w[5] and w[6] form one 32-bit value. Its top 6 bits are the horizontal alignment, and
         // its 7-bit colour fields sit at bits 0 and 7. The four border styles are 4-bit fields of
         // w[3].
         int combined = w[5] | w[6] << 16;
         cf.horizAlign = (byte)(combined >>> 26);
         cf.attributes.set(w[3] & 15, w[3] >> 8 & 15, w[3] >> 4 & 15, w[3] >> 12 & 15, ink(w[4]), ink(combined), ink(w[4] >> 7), ink(combined >> 7));
         vert = w[7] & 127;
         rot = w[7] >> 7 & 127;
      } else {
         // In the narrow layout, the alignment is the low 6 bits of w[3], the border styles are
         // 3-bit fields of w[4] and w[3], and the colours are 7-bit fields spread over w[3], w[4]
         // and w[5].
         cf.horizAlign = (byte)(w[3] & 63);
         cf.attributes.set(w[4] >> 3 & 7, w[4] & 7, w[4] >> 6 & 7, w[3] >> 6 & 7, ink(w[5]), ink(w[4] >> 9), ink(w[5] >> 7), ink(w[3] >> 9));
         vert = w[2] & 127;
         rot = w[2] >> 7 & 127;
      }
      // Every layout except the compact biff8 stream swaps the two 7-bit values when horizAlign is
      // between 2 and 49.
      if(!this.wide || this.biffVersion != 13) {
         if(cf.horizAlign >= 2 && cf.horizAlign <= 49) {
            int temp = vert;
            vert = rot;
            rot = temp;
         }
      }
      // 64 and 65 stand for the values below 8, which are written as these defaults
      cf.vertAlign = (byte)(vert >= 64 ? 1 : vert);
      cf.rotation = (byte)(rot >= 64 ? 0 : rot);
      // Only the compact stream adds two more ids after the packed words.
      if(this.headerOnly) {
         cf.colorId = (short)this.readU16();
         cf.alignId = (short)this.readU16();
      }
      // XFs are appended in file order, so the xf number in a cell record is its position in this
      // array.
      CellFormatArray formats = this.sheet.cellFormats;
      int index = formats.count;
      formats.ensureSize(index + 1);
      formats.formats[index] = cf;
   }

   /** A border colour of 64 or more is the automatic one, which the writer puts for indexes below 8. */
   private static int ink(int color) {
      // Only the low 7 bits are kept. For example, 72 (0x48) gives 0 because it is 64 or more, and
      // 10 stays 10; higher bits of a packed word are dropped.
      return (color & 127) >= 64 ? 0 : color & 127;
   }

   /**
    * The first int (the total count) is dropped, and the unique count sizes the table; a negative
    * count gives an empty table. When a string starts exactly at the record end, the next record
    * must be CONTINUE (60), or the stream is treated as corrupt.
    */
   private final void readSharedStrings() throws IOException {
      this.readInt();
      int count = this.readInt();
      this.strings = new String[count < 0 ? 0 : count];
      for(int i = 0; i < this.strings.length; i++) {
         if(this.readPos >= this.recordLength) {
            this.readRecordHeader();
            if(this.opcode != 60) {
               this.throwCorrupt();
            }
         }
         this.strings[i] = this.readChars(this.readU16(), true);
      }
   }

   /** SUPBOOK: the own workbook, an add-in, or an external book with its sheet names. */
   private final void readSupBook() throws IOException {
      // A 4-byte body marks the own workbook (value 1025 at offset 2) or, for any other value, an
      // add-in. Neither carries a path or sheet names.
      int sheets = this.readU16();
      if(this.recordLength == 4) {
         boolean own = this.peekShortAt(2) == 1025;
         if(this.getRenderer() != null) {
            this.renderer.setOptions(own, !own, null, null);
         }
         return;
      }
      String path = this.readChars(this.readU16(), true);
      String[] names = new String[sheets];
      for(int i = 0; i < sheets; i++) {
         names[i] = this.readChars(this.readU16(), true);
      }
      if(this.getRenderer() != null) {
         // A leading character 1 is dropped before decodePath, so a path that starts with 1
         // followed by a drive letter is not read as a volume code.
         this.renderer.setOptions(false, false, this.decodePath(path.length() > 0 && path.charAt(0) == 1 ? path.substring(1) : path), names);
      }
   }

   /**
    * Expands the encoded path bytes. 1 then '@' gives a UNC prefix, 1 then a letter gives that
    * drive root, 2 or 3 give a backslash, and 4 gives "..\". For example, chars 1,'C','d',3,'f'
    * become "C:\d\f". A final 1 with nothing after it is dropped.
    */
   private final String decodePath(String path) {
      StringBuffer out = new StringBuffer();
      for(int i = 0; i < path.length(); i++) {
         char c = path.charAt(i);
         switch(c) {
         case 1:
            if(i + 1 < path.length() && path.charAt(i + 1) == '@') {
               out.append("\\\\");
               i++;
            } else if(i + 1 < path.length()) {
               out.append(path.charAt(++i)).append(":\\");
            }
            break;
         case 2:
         case 3:
            out.append('\\');
            break;
         case 4:
            out.append("..\\");
            break;
         default:
            out.append(c);
            break;
         }
      }
      return out.toString();
   }

   /**
    * In the wide layout each entry is a book index and a first and last sheet, passed to the
    * renderer together with the entry count and position.
    */
   private final void readExternSheet() throws IOException {
      if(this.wide) {
         int count = this.readU16();
         for(int i = 0; i < count; i++) {
            int book = this.readU16();
            int first = this.readShort();
            int last = this.readShort();
            if(this.getRenderer() != null) {
               this.renderer.drawRect(count, i, book, first, last);
            }
         }
         return;
      }
      // In the narrow layout the length byte counts the kind byte too, so length - 1 characters
      // follow.
      int length = this.readUnsignedByte();
      int kind = this.readUnsignedByte();
      String text = this.readChars(length > 0 ? length - 1 : 0, false);
      ParsedTextLabel label = new ParsedTextLabel();
      label.parseLabel(this.decodePath(text), (short)kind);
      // Kinds 2 and 3 look the name up among the BOUNDSHEET names. When kind 2 finds nothing, it
      // falls back to the current sheet, and stays -1 during the globals while current is null.
      int index = kind == 2 || kind == 3 ? this.sheetNames.indexOf(label.label) : -1;
      if(index < 0 && kind == 2 && this.current != null) {
         index = this.current.sheetIndex;
      }
      Renderer table = this.getRenderer();
      if(table != null) {
         table.drawItem(this.current, index, label);
      }
   }

   private final void readExternName() throws IOException {
      int flags = this.readU16();
      // Four bytes after the flags are skipped; only bit 0 of the flags is passed on.
      this.skip(4);
      String name = this.readChars(this.readUnsignedByte(), true);
      if(this.getRenderer() != null) {
         this.renderer.placeImage(name, (flags & 1) != 0, null);
      }
   }

   /** NAME: flags, key, name length, formula size (an XI index in the compact biff8 layout). */
   private final void readName() throws IOException {
      // In the biff8 layout the formula comes from an XI index, and -1 means none. Otherwise size
      // counts the token bytes after the name text, which readFormulaData decodes and steps past.
      int flags = this.readU16();
      byte kind = (byte)this.readUnsignedByte();
      int length = this.readUnsignedByte();
      int size = 0;
      CellPainter formula = null;
      if(this.biff8) {
         int xi = this.readInt();
         if(xi >= 0) {
            formula = this.formulaAt(xi);
         }
      } else {
         size = this.readU16();
      }
      this.skip(8);
      String text = this.readChars(length, true);
      if(!this.biff8 && size > 0) {
         formula = this.readFormulaData(this.sheet, 0, 0, this.readPos, size, this.recordLength - this.readPos, 0);
      }
      DefinedName name = this.sheet.getOrCreateDefinedName(this.nameCount++);
      name.hidden = (flags & 1) != 0;
      name.readOnly = (flags & 2) != 0;
      name.system = (flags & 4) != 0;
      name.local = (flags & 8) != 0;
      name.compiled = (flags & 16) != 0;
      name.builtin = (flags & 32) != 0;
      // Nine bits from bit 6 on. For example, flags 0x81 give hidden true and index 129 >> 6 & 511
      // = 2.
      name.index = flags >> 6 & 511;
      // Bit 15 counts only in the compact stream.
      name.publish = this.headerOnly && (flags & 32768) != 0;
      name.kind = kind;
      name.name = text;
      name.formula = formula;
   }

   /** 0x7EF8 carries the text of the next 0x7EED, which holds the expression. */
   private final void readExpression() throws IOException {
      // The text record is kept for the next 0x7EED record, and its body is marked consumed
      // without reading the rest.
      if(this.opcode == 32504) {
         this.pendingExpression = this.readString();
         this.skipRecord();
         return;
      }
      int length = this.readU16();
      CellPainter formula = null;
      int size = 0;
      if(this.biff8) {
         int xi = this.readInt();
         if(xi >= 0) {
            formula = this.formulaAt(xi);
         }
      } else {
         size = this.readU16();
      }
      String text = this.readChars(length, false);
      // One byte after the text is read and dropped.
      this.readUnsignedByte();
      if(!this.biff8 && size > 0) {
         formula = this.readFormulaData(this.sheet, 0, 0, this.readPos, size, this.recordLength - this.readPos, 0);
      }
      ExpressionRecord record = new ExpressionRecord();
      // Text from a preceding 0x7EF8 wins. Without one, an empty length gives null rather than an
      // empty string.
      record.text = this.pendingExpression != null ? this.pendingExpression : (length == 0 ? null : text);
      record.expression = formula;
      this.pendingExpression = null;
      this.sheet.expressions.add(record);
   }

   /** The blip store of the drawing group: one MsofbtBSE per BSE record, in order. */
   private final void readDrawingGroup() throws IOException {
      // The first int is dropped and total is the container length. Each atom costs its 8-byte
      // header plus its length. The blip store container (61441) keeps its length, so its child
      // atoms are read inside the loop. Only BSE atoms (61447) are decoded, and the others are
      // skipped.
      this.readInt();
      int total = this.readInt();
      while(total >= 8) {
         this.readU16();
         int type = this.readU16();
         int length = this.readInt();
         total -= 8;
         if(type == 61441) {
            continue;
         }
         total -= length;
         if(type != 61447) {
            this.skip(length);
            continue;
         }
         MsofbtBSE bse = new MsofbtBSE();
         // The BSE fixed part is 36 bytes. It holds the Windows type, 17 skipped bytes, a tag,
         // size, reference count, delay offset, usage, the name length, 2 padding bytes, then the
         // UTF-16 name.
         bse.m_nBlipTypeWin32 = (short)this.readUnsignedByte();
         this.skip(17);
         this.readU16();
         int size = this.readInt();
         bse.refCountHint = this.readInt();
         bse.delayOffset = this.readInt();
         bse.usageFlags = (short)this.readUnsignedByte();
         int nameLength = this.readUnsignedByte();
         this.skip(2);
         bse.m_text = this.readUtf16(nameLength / 2);
         // rest is what follows the name. If it holds at least an 8-byte header, a blip is
         // embedded here; otherwise it is skipped.
         int rest = length - 36 - nameLength;
         if(rest >= 8) {
            int blipInstance = this.readU16() >> 4;
            this.readU16();
            int blipLength = this.readInt();
            // The blip header is 16 bytes, or 32 when the instance is odd, plus 34 for metafile
            // types 2 to 4 or 1 for others. For example, an even-instance bitmap with blipLength
            // 1017 leaves 1017 - 17 = 1000 data bytes.
            int header = (blipInstance & 1) != 0 ? 32 : 16;
            boolean metafile = bse.m_nBlipTypeWin32 >= 2 && bse.m_nBlipTypeWin32 <= 4;
            header += metafile ? 34 : 1;
            this.skip(header);
            byte[] data = new byte[blipLength - header];
            this.readFully(data, data.length);
            if(metafile && data.length > 0) {
               data = this.inflateBlip(data);
            }
            bse.m_data = data;
            // Steps over anything in the BSE after the embedded blip, so the next atom starts
            // where the file puts it.
            this.skip(rest - 8 - blipLength);
         } else {
            this.skip(rest);
         }
         bse.dataLength = size;
         this.blipStore.addBse(bse);
      }
   }

   /**
    * Metafile blips are deflated. This inflates them, stopping when no bytes come out and the
    * inflater needs input or a dictionary. It falls back to the stored bytes if nothing came out
    * or inflating threw. end() releases the inflater in all cases.
    */
   private final byte[] inflateBlip(byte[] data) {
      Inflater unpack = new Inflater();
      try {
         unpack.setInput(data);
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length * 4);
         byte[] chunk = new byte[4096];
         while(!unpack.finished()) {
            int n = unpack.inflate(chunk);
            if(n == 0 && (unpack.needsInput() || unpack.needsDictionary())) {
               break;
            }
            out.write(chunk, 0, n);
         }
         return out.size() > 0 ? out.toByteArray() : data;
      } catch (Exception e) {
         return data;
      } finally {
         unpack.end();
      }
   }

   /**
    * Clears the per-sheet state first, so drawings, objects, pending STRING targets and shared
    * formulas never reach across sheets.
    */
   private final void readSheet() throws IOException {
      this.drawing = null;
      this.lastObject = null;
      this.lastFormula = null;
      this.shared.clear();
      this.pendingShared.removeAllElements();
      PageOptions page = this.current.layout;
      CellFormat2 view = this.current.editState;
      while(true) {
         this.readRecordHeader();
         this.dataLength = this.recordLength;
         // Pending shared cells only survive into ARRAY, SHRFMLA or STRING. Any other record drops
         // them, and those cells keep the plain cached value that readFormula gave them.
         if(this.opcode != 1212 && this.opcode != 545 && this.pendingShared.size() > 0 && this.opcode != 519) {
            this.pendingShared.removeAllElements();
         }
         switch(this.opcode) {
         case 10:
            return;
         case 2057:
            this.skipSubstream();
            break;
         case 515: {
            int row = this.readCellIndex();
            int col = this.readU16();
            int xf = this.readU16();
            this.setNumber(row, col, xf, this.readDouble());
            break;
         }
         case 638: {
            int row = this.readCellIndex();
            int col = this.readU16();
            int xf = this.readU16();
            this.setNumber(row, col, xf, this.readRkNumber());
            break;
         }
         case 189: {
            int row = this.readCellIndex();
            int col = this.readU16();
            // The last two bytes hold the last column, and each entry is 6 bytes (xf and RK). For
            // example, 20 bytes remaining after the column give 3 cells.
            int count = (this.recordLength - this.readPos - 2) / 6;
            for(int i = 0; i < count; i++) {
               int xf = this.readU16();
               this.setNumber(row, col + i, xf, this.readRkNumber());
            }
            break;
         }
         case 513: {
            int row = this.readCellIndex();
            int col = this.readU16();
            this.cellAt(row, col, this.readU16());
            break;
         }
         case 190: {
            int row = this.readCellIndex();
            int col = this.readU16();
            // Each MULBLANK entry is a 2-byte xf, with the same 2-byte last-column tail.
            int count = (this.recordLength - this.readPos - 2) / 2;
            for(int i = 0; i < count; i++) {
               this.cellAt(row, col + i, this.readU16());
            }
            break;
         }
         case 516:
         case 214: {
            int row = this.readCellIndex();
            int col = this.readU16();
            int xf = this.readU16();
            this.setText(row, col, xf, this.readChars(this.readU16(), true));
            break;
         }
         case 253: {
            int row = this.readCellIndex();
            int col = this.readU16();
            int xf = this.readU16();
            int index = this.readInt();
            // An index outside the SST gives an empty string rather than an error.
            this.setText(row, col, xf, index >= 0 && index < this.strings.length ? this.strings[index] : "");
            break;
         }
         case 5:
         case 517: {
            int row = this.readCellIndex();
            int col = this.readU16();
            int xf = this.readU16();
            int value = this.readUnsignedByte();
            int error = this.readUnsignedByte();
            GraphicObject cell = this.cellAt(row, col, xf);
            // A nonzero error byte makes the value an error code, decoded by errorValue. Otherwise
            // the cell becomes type 3 with 1.0 for true and 0.0 for false.
            if(cell != null && error != 0) {
               cell.setError(errorValue(value));
            } else if(cell != null) {
               cell.type = 3;
               cell.number = value != 0 ? 1.0D : 0.0D;
            }
            break;
         }
         case 6:
            this.readFormula();
            break;
         case 519:
            // STRING applies only right after a formula whose cached result announced a string.
            // Otherwise it is ignored.
            if(this.lastFormula != null) {
               this.lastFormula.setString(this.readChars(this.readU16(), true));
               this.lastFormula = null;
            }
            break;
         case 545:
            this.readArray();
            break;
         case 1212:
            this.readShared();
            break;
         case 32507:
            this.readCellBlock();
            break;
         case 520:
            this.readRows();
            break;
         case 125: {
            int first = this.readU16();
            int last = this.readU16();
            int width = this.readU16();
            int xf = this.readU16();
            int flags = this.readU16();
            // last is clamped to the column metadata count. A range left empty by the clamp is
            // dropped.
            if(last > this.current.colMeta.count) {
               last = this.current.colMeta.count;
            }
            if(first <= last) {
               this.current.setColumnProperties(first, last, false, width, xf, flags >> 8 & 7, (flags & 4096) != 0, (flags & 1) != 0);
            }
            break;
         }
         case 549: {
            int flags = this.readU16();
            this.current.rowMeta.setDefaultHidden(this.readU16(), (flags & 2) != 0);
            break;
         }
         case 153:
            this.current.colMeta.setDefaultHidden(this.readU16(), false);
            break;
         case 18:
            this.current.autoFit = this.readU16() != 0;
            break;
         case 12:
            this.sheet.iterationLimit = this.readU16();
            break;
         case 13:
            this.sheet.needRecalc = this.readShort() != 0;
            break;
         case 16:
            this.sheet.tolerance = this.readDouble();
            break;
         case 17:
            this.sheet.iterate = this.readU16() != 0;
            break;
         case 20:
            // An empty HEADER or FOOTER body clears the text to null instead of reading a length.
            page.header = this.recordLength == 0 ? null : this.readString();
            break;
         case 21:
            page.footer = this.recordLength == 0 ? null : this.readString();
            break;
         case 131:
            page.centerHorizontally = this.readU16() != 0;
            break;
         case 132:
            page.centerVertically = this.readU16() != 0;
            break;
         case 38:
            page.leftMargin = this.readDouble();
            break;
         case 39:
            page.rightMargin = this.readDouble();
            break;
         case 40:
            page.topMargin = this.readDouble();
            break;
         case 41:
            page.bottomMargin = this.readDouble();
            break;
         case 42:
            // One flag sets both row and column headings.
            page.printRowHeadings = page.printColHeadings = this.readU16() != 0;
            break;
         case 43:
            page.printGridLines = this.readU16() != 0;
            break;
         case 129:
            // Only bit 8 of the WSBOOL word is kept, as fit-to-page.
            page.fitToPage = (this.readU16() & 256) != 0;
            break;
         case 27:
            this.readBreaks(page.rowBreaks);
            break;
         case 26:
            this.readBreaks(page.colBreaks);
            break;
         case 161:
            this.readPageSetup(page);
            break;
         case 574: {
            this.windowFlags = this.readU16();
            view.isBordered = (this.windowFlags & 1) != 0;
            view.isVisible = (this.windowFlags & 2) != 0;
            view.isProtected = (this.windowFlags & 16) != 0;
            // The compact stream sets the enabled and drawn flags from its own view record
            // instead.
            if(!this.headerOnly) {
               view.isEnabled = view.isDrawn = (this.windowFlags & 4) != 0;
            }
            this.windowRow = this.readCellIndex();
            this.windowCol = this.readU16();
            view.scrollRow = this.windowRow;
            view.scrollCol = this.windowCol;
            break;
         }
         case 65: {
            // Only frozen panes are kept; a split window's PANE holds twips.
            if((this.windowFlags & 8) == 0) {
               break;
            }
            // The compact biff8 layout stores the split positions in 4 bytes, and the others in 2.
            // A nonzero split copies WINDOW2's top-left into the frozen margin field.
            int x = this.biff8 ? this.readInt() : this.readU16();
            int y = this.biff8 ? this.readInt() : this.readU16();
            view.topPadding = x;
            view.leftPadding = y;
            view.scrollRow = this.readCellIndex();
            view.scrollCol = this.readU16();
            if(y > 0) {
               view.leftMargin = this.windowRow;
            }
            if(x > 0) {
               view.topMargin = this.windowCol;
            }
            break;
         }
         case 160: {
            int num = this.readU16();
            int den = this.readU16();
            // Zoom as a percentage: 3/4 gives 75, and a zero denominator gives 100.
            view.angle = (short)(den > 0 ? num * 100 / den : 100);
            break;
         }
         case 229: {
            int count = this.readU16();
            // Each range is four 2-byte fields in the order first row, last row, first column,
            // last column.
            for(int i = 0; i < count; i++) {
               int r1 = this.readU16();
               int r2 = this.readU16();
               int c1 = this.readU16();
               int c2 = this.readU16();
               CellRange2 range = new CellRange2();
               range.setRange(r1, c1, r2, c2);
               this.current.mergedRanges.add(range);
            }
            break;
         }
         case 440:
            this.readHyperlink();
            break;
         case 2048: {
            // In the compact stream this id is the DIMENSIONS record, whose low byte it shares.
            if(this.streaming) {
               break;
            }
            ToolTipRecord tip = new ToolTipRecord();
            tip.read(this);
            this.current.setHyperlinkTip(tip.getToolTipText());
            break;
         }
         case 32501:
            this.current.setComment(this.readString());
            break;
         case 32500: {
            int row = this.readCellIndex();
            this.current.setRowLabel(row, this.readString());
            break;
         }
         case 32499: {
            int col = this.readU16();
            this.current.setColLabel(col, this.readString());
            break;
         }
         case 32502:
            this.current.defaultStyle = this.readU16();
            this.current.defaultRowStyle = this.readU16();
            this.current.defaultColStyle = this.readU16();
            this.current.deleteRowMeta(this.readU16(), false);
            this.current.deleteColumnMeta(this.readU16(), false);
            break;
         case 32503:
            this.readViewFlags(view, page);
            break;
         case 32498:
            view.startRow = this.readU16();
            view.startColumn = this.readCellIndex();
            this.skip(8);
            int render = this.readU16();
            view.lineWidth = render >> 8 & 127;
            view.rowHeight = render & 255;
            int metric = this.readU16();
            view.isItalic = (metric & 1) != 0;
            view.isJustify = (metric & 2) != 0;
            view.isLocked = (metric & 4) != 0;
            break;
         case 236:
            // A new parser is made for every drawing record, so an OBJ always reads the drawing
            // directly before it.
            this.drawing = new DrawingParser(this);
            this.drawing.parse();
            break;
         case 93:
         case 32496:
            this.readObject();
            break;
         case 32497:
            if(this.lastObject != null) {
               this.lastObject.readName(this);
            }
            break;
         case 127:
            // IMDATA and COORDLIST only apply to an object of the matching class. Otherwise they
            // are ignored.
            if(this.lastObject instanceof ImageObject) {
               ((ImageObject)this.lastObject).readData(this);
            }
            break;
         case 169:
            if(this.lastObject instanceof PolylineObject) {
               ((PolylineObject)this.lastObject).readPoints(this);
            }
            break;
         case 23:
            this.readExternSheet();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Only kinds 11 and 12 carry 6-byte entries, the break index plus 4 skipped bytes. The other
    * kinds carry 2 bytes each.
    */
   private final void readBreaks(IntList list) throws IOException {
      int count = this.readU16();
      for(int i = 0; i < count; i++) {
         list.add(this.readU16());
         if(this.biffVersion == 11 || this.biffVersion == 12) {
            this.skip(4);
         }
      }
   }

   private final void readPageSetup(PageOptions page) throws IOException {
      page.paperSize = this.readShort();
      page.scale = this.readShort();
      page.pageStart = this.readShort();
      page.fitWidth = this.readU16();
      page.fitHeight = this.readU16();
      int flags = this.readU16();
      page.overThenDown = (flags & 1) != 0;
      // When bit 6 is set the orientation is left as it was. Otherwise a clear bit 1 means
      // landscape.
      if((flags & 64) == 0) {
         page.landscape = (flags & 2) == 0;
      }
      page.noColor = (flags & 8) != 0;
      page.draft = (flags & 16) != 0;
      page.notesPrinted = (flags & 32) != 0;
      page.usePageStart = (flags & 128) != 0;
      // Resolution and header and footer margins are read only if at least 22 bytes remain, and
      // copies only if 2 more remain, so short records keep the defaults.
      if(this.available() >= 22) {
         page.hRes = this.readShort();
         page.vRes = this.readShort();
         page.headerMargin = this.readDouble();
         page.footerMargin = this.readDouble();
         if(this.available() >= 2) {
            page.copies = this.readU16();
         }
      }
   }

   /**
    * The first word packs three 3-bit styles at bits 0, 3 and 6, and the second word packs the
    * flags. Eight bytes after them are skipped.
    */
   private final void readViewFlags(CellFormat2 view, PageOptions page) throws IOException {
      int line = this.readU16();
      int flags = this.readU16();
      view.borderStyle = (short)(line & 7);
      view.fillStyle = (short)(line >> 3 & 7);
      view.alignStyle = (short)(line >> 6 & 7);
      view.isIndent = (flags & 1) != 0;
      view.isUnderline = (flags & 2) != 0;
      view.isShrink = (flags & 4) != 0;
      view.isRotated = (flags & 8) != 0;
      view.isStrike = (flags & 16) != 0;
      view.isWrap = (flags & 32) != 0;
      view.isFrozen = (flags & 64) != 0;
      view.isEnabled = (flags & 128) != 0;
      page.printGridLines = (flags & 256) != 0;
      page.printRowHeadings = page.printColHeadings = (flags & 512) != 0;
      view.isVisible = (flags & 1024) != 0;
      view.isMerged = (flags & 2048) != 0;
      view.isSelected = (flags & 4096) != 0;
      this.current.autoFit = (flags & 8192) != 0;
      view.isDrawn = (flags & 16384) != 0;
      view.isCalculated = (flags & 32768) != 0;
      this.skip(8);
      int maxRow = this.readU16();
      view.maxRow = maxRow == this.maxCol ? 32767 : maxRow;
      int maxColumn = this.readCellIndex();
      view.maxColumn = maxColumn == this.maxRow ? 1073741823 : maxColumn;
      // In the biff8 layout the paddings are 4 bytes and the left margin is a cell index.
      if(this.biff8) {
         view.topMargin = this.readU16();
         view.topPadding = this.readInt();
         view.leftMargin = this.readCellIndex();
         view.leftPadding = this.readInt();
      } else {
         view.topMargin = this.readU16();
         view.topPadding = this.readU16();
         view.leftMargin = this.readU16();
         view.leftPadding = this.readU16();
      }
   }

   /** ROW records; the compact biff8 layout packs every run into one record. */
   private final void readRows() throws IOException {
      // In the compact biff8 layout each entry closes a run from first to last, and the next run
      // starts at last + 1. A run ending at or past count is clamped and closes the record. For
      // example, with count 65536, ends 9 and 65536 give runs 0..9 and 10..65536.
      RunSequence rows = this.current.rowMeta;
      if(this.biff8) {
         int first = 0;
         int last = 0;
         while(last < rows.count) {
            last = this.readInt();
            int size = this.readU16();
            int flags = this.readU16();
            int mask = this.readU16();
            rows.setRunAttributes(first, last > rows.count ? rows.count : last, (size & 32768) != 0, (flags & 64) == 0, size & 32767, mask, flags & 7, (flags & 16) != 0, (flags & 32) != 0);
            first = last + 1;
         }
         return;
      }
      int row = this.readCellIndex();
      this.skip(4);
      int size = this.readU16();
      this.skip(4);
      int flags = this.readU16();
      // An extra word supplies a 12-bit mask only when flag bit 7 is set. Otherwise the mask is
      // 15.
      int mask = (flags & 128) != 0 ? this.readU16() & 4095 : 15;
      boolean standard = this.headerOnly && (size & 32768) != 0;
      // In file streams bit 15 of the height means the default height, stored as -1. In the
      // compact stream the bit becomes the standard flag instead, and the height keeps its low 15
      // bits.
      size = !this.headerOnly && (size & 32768) != 0 ? -1 : size & 32767;
      // Rows past maxRow are ignored.
      if(row <= this.maxRow) {
         this.current.setRowProperties(row, row, standard, (flags & 64) == 0, size, mask, flags & 7, (flags & 16) != 0, (flags & 32) != 0);
      }
   }

   /** The compact biff8 cell block: each cell is coded against the one before it. */
   private final void readCellBlock() throws IOException {
      // Each value starts at a default and persists until a bit in the change byte replaces it,
      // and 255 ends the block. For example, changes 107 (1+2+8+32+64) read the type, number,
      // format, row and column; a following 0 reuses all of them one column to the left. A formula
      // index stays in force until bit 16 brings a new one, including -1.
      int type = 1;
      int format = 15;
      double number = 0.0D;
      String text = "";
      int formula = -1;
      int row = -1;
      int col = -1;
      while(true) {
         int changes = this.readUnsignedByte();
         if(changes == 255) {
            return;
         }
         if((changes & 1) != 0) {
            type = this.readUnsignedByte();
         }
         if((changes & 2) != 0) {
            number = this.readDouble();
         } else if((changes & 4) != 0) {
            text = this.readString();
         }
         if((changes & 8) != 0) {
            format = this.readU16();
         }
         if((changes & 16) != 0) {
            formula = this.readInt();
         }
         if((changes & 32) != 0) {
            row = this.readCellIndex();
         } else if((changes & 128) != 0) {
            row--;
         }
         if((changes & 64) != 0) {
            col = this.readU16();
         } else {
            col--;
         }
         GraphicObject cell;
         if(formula != -1) {
            cell = this.formulaCell(row, col, format, this.formulaAt(formula));
         } else {
            cell = this.cellAt(row, col, format);
         }
         if(cell == null) {
            continue;
         }
         // Type 2 stores the text, and type 4 stores the number as an error code. Type 0 leaves
         // the number alone and any other type takes it.
         cell.type = type;
         if(type == 2) {
            cell.setString(text);
         } else if(type == 4) {
            cell.setError((short)number);
         } else if(type != 0) {
            cell.number = number;
         }
      }
   }

   private final void readFormula() throws IOException {
      // Fixed fields come first: row, column, xf, the 8-byte cached result, the options word and a
      // 4-byte field dropped here. Then come the token size and the tokens.
      int row = this.readCellIndex();
      int col = this.readU16();
      int xf = this.readU16();
      byte[] result = new byte[8];
      this.readFully(result, 8);
      this.readU16();
      this.readInt();
      int size = this.readU16();
      int pos = this.readPos;
      CellPainter formula = null;
      int[] anchor = null;
      // A single exp token points at the ARRAY or SHRFMLA record holding the formula.
      if(size == 5 && (this.buffer[pos] & 255) == 1) {
         anchor = new int[]{this.readShortAt(pos + 1) & 65535, this.readShortAt(pos + 3) & 65535};
         // A byte[] comes from SHRFMLA and is decoded for this cell, so no anchor is kept. A
         // CellPainter comes from ARRAY and is shared, so the cell keeps the anchor offset. If
         // nothing is found, the cell waits in pendingShared and is built as a plain cell for now.
         Object found = this.shared.get(anchor[0] + ":" + anchor[1]);
         if(found instanceof byte[]) {
            byte[] tokens = (byte[])found;
            formula = this.decode(tokens, 0, tokens.length, tokens.length, this.current, row, col, 0);
            anchor = null;
         } else if(found != null) {
            formula = (CellPainter)found;
         } else {
            this.pendingShared.addElement(new int[]{row, col, xf});
            anchor = null;
         }
         this.skip(size);
      } else {
         // Tokens stored in the cell itself are decoded with flags 2.
         formula = this.readFormulaData(this.sheet, row, col, pos, size, this.recordLength - pos, 2);
      }
      GraphicObject cell = this.formulaCell(row, col, xf, formula);
      if(cell == null) {
         return;
      }
      if(anchor != null) {
         cell.setOffset(anchor[0], anchor[1]);
      }
      // The cached result is applied even when the formula is null.
      cell.parseRecord(result);
      // Result bytes 6 and 7 both 255 with byte 0 equal to 0 mean the string result arrives in the
      // following STRING record.
      this.lastFormula = (result[6] & 255) == 255 && (result[7] & 255) == 255 && result[0] == 0 ? cell : null;
   }

   /** ARRAY: the formula shared by a block of cells, stored with its anchor. */
   private final void readArray() throws IOException {
      // Rows are cell indexes and columns single bytes. The options word and a 4-byte field are
      // dropped before the token size.
      int r1 = this.readCellIndex();
      int r2 = this.readCellIndex();
      int c1 = this.readUnsignedByte();
      int c2 = this.readUnsignedByte();
      this.readU16();
      this.readInt();
      int size = this.readU16();
      CellPainter formula = this.readFormulaData(this.sheet, r1, c1, this.readPos, size, this.recordLength - this.readPos, 6);
      // Cells that pointed at this anchor before the ARRAY record are dropped from the pending
      // list, because the loop below rebuilds every cell in the range anyway.
      this.pendingShared.removeAllElements();
      if(formula == null) {
         return;
      }
      this.shared.put(r1 + ":" + c1, formula);
      for(int row = r1; row <= r2; row++) {
         for(int col = c1; col <= c2; col++) {
            GraphicObject old = this.current.getCell(row, col);
            // A cell keeps its own xf, or 15 when it did not exist. copyBase carries over the old
            // cell's base, and lastFormula follows the replacement, so a STRING record after ARRAY
            // still lands on the live cell.
            int xf = old == null ? 15 : old.flags & 4095;
            GraphicObject cell = this.formulaCell(row, col, xf, formula);
            if(cell != null) {
               if(old != null) {
                  cell.copyBase(old);
               }
               if(this.lastFormula == old) {
                  this.lastFormula = cell;
               }
               cell.setOffset(r1, c1);
            }
         }
      }
      formula.drawTo(this.sheet.getOps(), r1, c1, r2, c2);
   }

   /** SHRFMLA: token bytes used by every cell in its range whose formula points at the anchor. */
   private final void readShared() throws IOException {
      // The range fields and two more bytes are skipped. The range is not checked, so the tokens
      // go only to the cells waiting in pendingShared.
      this.readU16();
      this.readU16();
      this.readUnsignedByte();
      this.readUnsignedByte();
      this.skip(2);
      int size = this.readU16();
      byte[] tokens = new byte[size];
      this.readFully(tokens, size);
      for(int i = 0; i < this.pendingShared.size(); i++) {
         int[] cell = (int[])this.pendingShared.elementAt(i);
         // The key is the waiting cell's own position. When that cell is the anchor, later formula
         // cells whose exp token names it find the bytes in readFormula and decode them for
         // themselves.
         this.shared.put(cell[0] + ":" + cell[1], tokens);
         GraphicObject old = this.current.getCell(cell[0], cell[1]);
         CellPainter formula = this.decode(tokens, 0, size, size, this.current, cell[0], cell[1], 0);
         GraphicObject target = this.formulaCell(cell[0], cell[1], cell[2], formula);
         if(target != null && old != null) {
            target.copyBase(old);
            if(this.lastFormula == old) {
               this.lastFormula = target;
            }
         }
      }
      this.pendingShared.removeAllElements();
   }

   private final void readHyperlink() throws IOException {
      int r1 = this.readU16();
      int r2 = this.readU16();
      int c1 = this.readU16();
      int c2 = this.readU16();
      // Twenty bytes after the range are skipped before the option flags.
      this.skip(20);
      int flags = this.readInt();
      HLinkRecord link = new HLinkRecord();
      link.setRange(new RangeRef(r1, c1, r2, c2));
      if((flags & 16) != 0) {
         link.setDescription(this.readUtf16(this.readInt()));
      }
      // The target frame (bit 7) is read and dropped.
      if((flags & 128) != 0) {
         this.readUtf16(this.readInt());
      }
      if((flags & 256) != 0) {
         link.setLinkType(2);
         link.setAddress(this.readUtf16(this.readInt()));
      } else if((flags & 1) != 0) {
         int clsid = this.readInt();
         this.skip(12);
         // A moniker whose first CLSID int is 0x303 holds a file path: an up-level count, 8-bit
         // characters cut at the first NUL, and an optional UTF-16 path that replaces them. For
         // example, up 2 and "a.xls" give "..\..\a.xls". Other monikers hold a UTF-16 address
         // counted in bytes.
         if(clsid == 0x303) {
            link.setLinkType(2);
            int up = this.readU16();
            int length = this.readInt();
            String path = this.readChars(length, false);
            if(path.indexOf(0) >= 0) {
               path = path.substring(0, path.indexOf(0));
            }
            this.skip(24);
            int extra = this.readInt();
            if(extra > 0) {
               int bytes = this.readInt();
               this.skip(2);
               path = this.readUtf16(bytes / 2);
            }
            while(up-- > 0) {
               path = "..\\" + path;
            }
            link.setAddress(path);
         } else {
            link.setLinkType(1);
            int bytes = this.readInt();
            link.setAddress(this.readUtf16(bytes / 2));
         }
      }
      // A text mark becomes the whole address, with type 4, when no address came before. Otherwise
      // it is appended after '#'.
      if((flags & 8) != 0 && this.available() >= 4) {
         String mark = this.readUtf16(this.readInt());
         if(link.getAddress() == null) {
            link.setLinkType(4);
            link.setAddress(mark);
         } else {
            link.setAddress(link.getAddress() + "#" + mark);
         }
      }
      this.current.putHyperlink(link);
   }

   /** count UTF-16 characters, of which those from the first NUL on are dropped. */
   private final String readUtf16(int count) throws IOException {
      this.chars.reset();
      boolean ended = false;
      // All count characters are consumed even after the NUL, so the record position stays right.
      for(int i = 0; i < count; i++) {
         char c = this.readChar();
         ended |= c == 0;
         if(!ended) {
            this.chars.append(c);
         }
      }
      return this.chars.toString();
   }

   /**
    * OBJ: in Excel 97 the ftCmo subrecord gives kind and id, and the anchor comes from the drawing
    * before it; elsewhere the record holds the object's own fields.
    */
   private final void readObject() throws IOException {
      // The Excel 97 form needs the OBJ opcode, a wide file stream of kind 11, and a drawing
      // already parsed on this sheet. There the subrecord type and size words come before the
      // kind.
      boolean excel97 = this.opcode == 93 && this.wide && this.biffVersion == 11 && this.drawing != null;
      short kind;
      if(excel97) {
         this.readU16();
         this.readU16();
         kind = this.readShort();
      } else {
         this.readInt();
         kind = this.readShort();
      }
      // For OBJ record 93, kinds 20 and 11 are renumbered to 101 and 102 before the validity
      // check.
      if(this.opcode == 93) {
         if(kind == 20) {
            kind = 101;
         } else if(kind == 11) {
            kind = 102;
         }
      }
      // Cleared first, so an invalid kind or a failed createObject leaves the follow-up records
      // with no target.
      this.lastObject = null;
      if(!GRObject.isValidObjectType(kind)) {
         return;
      }
      GRObject object;
      try {
         object = this.current.createObject(kind);
      } catch (CellException e) {
         return;
      }
      this.inObjectRecord = excel97;
      this.extended = excel97;
      this.hasPointData = excel97 && this.drawing != null && this.drawing.getVertices() != null;
      try {
         object.read(this);
      } finally {
         this.inObjectRecord = false;
         this.extended = false;
      }
      this.lastObject = object;
   }

   private final void setNumber(int row, int col, int xf, double value) {
      GraphicObject cell = this.cellAt(row, col, xf);
      if(cell != null) {
         cell.type = 1;
         cell.number = value;
      }
   }

   private final void setText(int row, int col, int xf, String text) {
      GraphicObject cell = this.cellAt(row, col, xf);
      if(cell != null) {
         cell.setString(text);
      }
   }

   /** The cell at row, col with format xf, or null outside the format's limits. */
   private final GraphicObject cellAt(int row, int col, int xf) {
      // Positions outside 0..maxRow and 0..maxCol give null, and every caller skips its value in
      // that case.
      if(row < 0 || col < 0 || row > this.maxRow || col > this.maxCol) {
         return null;
      }
      GraphicObject cell = this.current.getCellRecord(row, col);
      // Only the low 12 bits are the format. For example, xf 0x100F sets index 15.
      cell.setIndex(xf & 4095);
      return cell;
   }

   /**
    * A null formula gives an ordinary cell. Otherwise a new cell view built from the ops goes into
    * the slot at col of the list that getColumn returns for the row, and replaces whatever was
    * there.
    */
   private final GraphicObject formulaCell(int row, int col, int xf, CellPainter formula) {
      if(formula == null) {
         return this.cellAt(row, col, xf);
      }
      if(row < 0 || col < 0 || row > this.maxRow || col > this.maxCol) {
         return null;
      }
      GraphicObject cell = this.sheet.getOps().getCellViewWith(this.current, row, col, formula);
      cell.setIndex(xf & 4095);
      CellSlotList list = this.current.getColumn(row);
      list.ensureCapacity(col);
      list.setCell(col, cell);
      cell.setShape(formula);
      return cell;
   }

   private final int readCellIndex() throws IOException {
      // The compact biff8 layout writes cell indexes as 4 bytes, and the others as 2.
      return this.biff8 ? this.readInt() : this.readU16();
   }

   /**
    * count characters. In the wide formats a flag byte comes first (when flagByte is set), and a
    * continuation record in the middle of the characters restates it.
    */
   private final String readChars(int count, boolean flagByte) throws IOException {
      // Flag bit 0 selects 2-byte characters. Bit 3 adds a run count and bit 2 an extension size,
      // whose bytes are skipped after the text: runs * 4 + ext, so 3 runs with no extension skip
      // 12. A CONTINUE within the characters restates the flag, so the width can change partway.
      int flag = 0;
      int runs = 0;
      int ext = 0;
      if(this.wide && flagByte) {
         flag = this.readUnsignedByte();
         if((flag & 8) != 0) {
            runs = this.readU16();
         }
         if((flag & 4) != 0) {
            ext = this.readInt();
         }
      }
      this.chars.reset();
      this.atEnd = this.wide && flagByte;
      for(int i = 0; i < count; i++) {
         if(this.readPos >= this.recordLength) {
            this.readRecordHeader();
            if(this.opcode != 60) {
               this.throwCorrupt();
            }
            if(this.wide && flagByte) {
               flag = this.readUnsignedByte();
            }
         }
         this.chars.append((flag & 1) != 0 ? this.readChar() : (char)this.readUnsignedByte());
      }
      this.atEnd = false;
      this.skip(runs * 4 + ext);
      return this.chars.toString();
   }

   /** A length byte (plus its high byte in the wide formats), then the characters. */
   public final String readString() throws IOException {
      // Narrow formats use one length byte, and wide ones add a high byte. For example, bytes 5
      // and 1 give 261 characters.
      int length = this.readUnsignedByte();
      if(this.wide) {
         length |= this.readUnsignedByte() << 8;
      }
      return this.readChars(length, true);
   }

   public final String readString(int length) throws IOException {
      return this.readChars(length, true);
   }

   /** The rest of the record as UTF-16 characters. */
   public final String readCountedUtf16() throws IOException {
      this.chars.reset();
      while(this.available() >= 2) {
         this.chars.append(this.readChar());
      }
      return this.chars.toString();
   }

   public final int readUShort() throws IOException {
      return this.readU16();
   }

   public final short readShort() throws IOException {
      return this.readUnsignedShort();
   }

   public final int readByte() throws IOException {
      return this.readUnsignedByte();
   }

   public final int readFlags() throws IOException {
      return this.readU16();
   }

   public final int readBoundedInt() throws IOException {
      int value = this.readU16();
      // Values above maxCol are clamped to it.
      return value > this.maxCol ? this.maxCol : value;
   }

   public final void readBytes(byte[] dest, int length) throws IOException {
      this.readFully(dest, length);
   }

   public final void skipRecord() {
      this.readPos = this.recordLength;
   }

   /** Formula tokens at buffer[offset..offset+length], decoded for the cell at row, col. */
   public final CellPainter readFormulaData(Workbook book, int row, int col, int offset, int length, int size, int flags) throws IOException {
      // The decoder reads from the record buffer. Then readPos is reset to offset and length is
      // skipped, so the position always ends just past the tokens. A zero length gives null but
      // still positions the reader.
      CellPainter formula = null;
      if(length > 0) {
         formula = this.decode(this.buffer, offset, length, size, this.current, row, col, flags);
      }
      this.readPos = offset;
      this.skip(length);
      return formula;
   }

   /** The formula named by a 4-byte XI index, as the compact biff8 layout stores it. */
   public final CellPainter readFormulaRef() throws IOException {
      int index = this.readInt();
      // A negative index means no formula.
      return index < 0 ? null : this.formulaAt(index);
   }

   /**
    * The brush, pen, vertex and blip getters below read from the last drawing on the sheet.
    * Without one they do nothing or return null or 0.
    */
   public final void readBrushData(ColorStyle brush) {
      if(this.drawing != null) {
         this.drawing.writeFill(brush, false);
      }
   }

   public final void readPenData(LineStyle pen) {
      if(this.drawing != null) {
         this.drawing.writeLine(pen);
      }
   }

   public final Point2[] readPointArray() {
      return this.drawing == null ? null : this.drawing.getVertices();
   }

   public final MsofbtBSE getBlip() {
      return this.drawing == null ? null : this.drawing.getBlip();
   }

   /** Flip of the last drawing's shape. */
   public final short getSheetCount() {
      return this.drawing == null ? 0 : this.drawing.getDirection();
   }

   /** End arrow of the last drawing's line. */
   public final Connector getSheetInfo() {
      return this.drawing == null ? null : this.drawing.getLineFormat();
   }

   /** Start arrow of the last drawing's line. */
   public final Connector getDefaultInfo() {
      return this.drawing == null ? null : this.drawing.getFillFormat();
   }
}
