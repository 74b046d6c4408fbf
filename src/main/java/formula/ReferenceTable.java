/*
 * Converts formulas between a binary token stream and the recalculation engine's node form, and
 * writes the engine's external-reference tables. createImage walks token bytes and pushes
 * constants, functions, operators and references onto the engine stack. It resolves cross-workbook
 * references through the label records collected by drawItem and the reference table filled by
 * drawRect and setOptions; render goes the other way and emits a node chain back into the buffer.
 * placeImage attaches defined names to the entries that setOptions or drawItem set up, so those
 * must run first. The writers call prepare to renumber live entries, then emit either the legacy
 * records (writeTo with a sheet) or the newer ones (writeHeader, then writeBody).
 */
package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellBase;
import app.model.CellMatrix;
import app.model.DependencyList;
import app.model.NodeArray;
import app.model.StatefulNode;
import app.model.TextBuffer;
import com.mirafen.CellPainter;
import com.mirafen.DataWriter;
import com.mirafen.ParsedTextLabel;
import com.mirafen.RecordReader;
import com.mirafen.Sheet;
import com.mirafen.Workbook;

import java.io.IOException;

class ReferenceTable extends Emitter implements com.mirafen.Renderer, com.mirafen.RecordSource {

  /**
   * Filled by writeTo(RecordReader) with one parsed formula per record, in read order; loadImage
   * hands them out by that position.
   */
  public ParsedFormula formulas[];

  RecalcEngine context;
  /**
   * During createImage this is the end of the token bytes; after render it is the length of the
   * emitted tokens only, without pending trailing data, and getSize reports it.
   */
  int endPos;

  /**
   * Reused for every constant token and for the error values pushed on failure, so no cell is
   * allocated per token.
   */
  Cell scratch;

  /**
   * Entry made by the latest setOptions or drawItem; placeImage adds names to its children.
   */
  CellFormula currentName;
  /**
   * Entry the engine's formula list actually holds after setOptions, which is an earlier equal
   * entry rather than the new object when insertOrFind finds one.
   */
  CellFormula lastName;

  /**
   * Entries made by setOptions in call order; drawRect picks one by its formulaIdx.
   */
  DependencyList nameList;
  /**
   * Maps a legacy reference index to a CellRef whose own index points into the engine's cellRefs
   * list; legacy tokens 57, 58 and 59 read it.
   */
  DependencyList refTable;
  /**
   * Number of indices handed out by the legacy branch of prepare, written as the count record by
   * writeTo.
   */
  int nameCount;

  Sheet sheet;
  /**
   * Token bytes plus any pending trailing bytes appended by render; getCount reports it.
   */
  int dataLength;

  /**
   * Records from drawItem in arrival order, read 1-based through findRecord and emptied whenever
   * the sheet changes.
   */
  DependencyList labelTable;

  /**
   * While parsing, token 26 sets it and token 27 clears it, so token 35 can map its index through
   * this record; while loading, it is the record whose values placeImage extends.
   */
  ParsedTextLabel currentRecord;
  /**
   * Set only by the new-format branch of prepare, so writeBody depends on writeHeader having run
   * first.
   */
  int linkCount;
  /**
   * Reused input buffer for writeTo, replaced by a larger array only when a record exceeds it.
   */
  byte scratchBuffer[];
  /**
   * Reference resolved together with currentRecord by token 26 and used by token 35.
   */
  CellRef currentRef;
  /**
   * Fallback constant that render emits in place of a whole formula it cannot encode.
   */
  Node2 alternate;

  /**
   * Sets index and column limits by format version: the defaults apply to any version other than 1
   * and 2, version 2 narrows them to 65535 indices and 255 columns, and version 1 to 16383 and
   * 255.
   */
  ReferenceTable(RecalcEngine recalcengine, Workbook workbook, short version) {
    context = recalcengine;
    this.workbook = workbook;
    this.version_ = version;
    // Both operands of the non-short-circuit | are evaluated, so isVersion3 is always assigned;
    // legacyFormat is true for versions 2 and 3.
    legacyFormat = (isVersion3 = version == 3) | version == 2;
    scratch = new Cell();
    maxIndex = 0x3fffffff;
    maxCol = 0x7fff;
    minIndex = 0;
    minRef = 0;
    if (version == 2) {
      maxIndex = 65535;
      maxCol = 255;
      // As ints, 0xffff8000 is -32768 and 0xffffe000 below is -8192.
      minIndex = 0xffff8000;
      minRef = -128;
    } else if (this.version_ == 1) {
        maxIndex = 16383;
        maxCol = 255;
        minIndex = 0xffffe000;
        minRef = -128;
    }
    // The fallback holds its own error cell with code 7, separate from the shared scratch cell.
    Cell cell = new Cell();
    cell.setError((short) 7);
    alternate = new ConstantValue(cell, 0);
  }

  /**
   * Resolves a label-record index and two positions into a shared engine CellRef. A negative
   * recIdx means this workbook and keeps c1 and c2 as given. Otherwise the record's startIndex
   * selects the engine formula (null when out of range), c1 becomes that record's endIndex and c2
   * the endIndex of record c2. The positions are then ordered, so c1=5 and c2=3 ask for 3..5.
   */
  private final CellRef resolveRange(int recIdx, int c1, int c2) {
    CellFormula nameEntry;
    if (recIdx < 0) {
      nameEntry = this.context.findOrAddFormula(workbook, false, null, workbook);
    } else {
      ParsedTextLabel nameRec = findRecord(recIdx);
      RecalcEngine recalcengine = this.context;
      int nx = nameRec.startIndex;
      NodeArray books = ((RecalcEngine) (recalcengine)).formulas;
      nameEntry = nx >= books.count ? null : ((CellFormula) books.items[nx]);
      c1 = nameRec.endIndex;
      c2 = findRecord(c2).endIndex;
    }
    if (c1 > c2) {
      int temp = c1;
      c1 = c2;
      c2 = temp;
    }
    return this.context.findOrAddCellRef(nameEntry, c1, c2);
  }

  /**
   * Reads one array constant, stored after the token stream at startPos, into the matrix and
   * returns the position just past it, leaving pos unchanged for the caller's token walk. Each
   * entry is a type byte plus eight bytes, except strings, whose size readStringValue decides;
   * empty entries (type 0) leave the cell as it was.
   */
  private final int readArrayValues(int startPos, CellMatrix cellmatrix) {
    int savedPos = this.pos;
    this.pos = startPos;
    int rowCount = (this.buffer[this.pos++] & 0xff) + 1;
    int colCount = readChar() + 1;
    // Newer formats store both counts without the +1 bias, and a stored first count of 0 then
    // means 256: byte 0 gives 256 and byte 5 gives 5.
    if (!this.legacyFormat) {
      if (--rowCount == 0) {
        rowCount = 256;
      }
      colCount--;
    }

    // The outer loop runs over the second count and the inner one over the first, matching the
    // argument order given to ensureSize.
    cellmatrix.ensureSize(colCount, rowCount);
    for (int r = 0; r < colCount; r++) {
      Cell row[] = cellmatrix.getRow(r);
      for (int c = 0; c < rowCount; c++) {
        Cell cell = row[c];
        switch ((short) (this.buffer[this.pos++] & 0xff)) {
          case 1:
            double dval = readDouble();
            cell.type = 1;
            cell.number = dval;
            break;

          case 2:
            readStringValue(cell.textBuffer(0), true);
            break;

          case 4:
            // A boolean uses one value byte followed by seven padding bytes; error entries below
            // use the same layout.
            boolean bval = (this.buffer[this.pos++] & 0xff) != 0;
            cell.type = 3;
            cell.number = bval ? 1.0D : 0.0D;
            this.pos += 7;
            break;

          case 0:
            this.pos += 8;
            break;

          default:
            cell.setError(RecordReader.errorValue(this.buffer[this.pos++] & 0xff));
            this.pos += 7;
            break;
        }
      }

    }

    int ret = this.pos;
    this.pos = savedPos;
    return ret;
  }

  /**
   * Returns the formula at position i as filled by writeTo(RecordReader); i must be within the
   * array.
   */
  public final CellPainter loadImage(int i) {
    return formulas[i];
  }

  /**
   * Record indexes are 1-based: i=1 returns the first record added by drawItem, and any i past the
   * count yields null.
   */
  private final ParsedTextLabel findRecord(int i) {
    NodeArray nodearray = labelTable;
    int nx = i - 1;
    return nx >= nodearray.count ? null : ((ParsedTextLabel) (nodearray.items[nx]));
  }

  public final byte[] getBytes() {
    return buffer;
  }

  public final int getSize() {
    return endPos;
  }

  public final int getCount() {
    return dataLength;
  }

  /**
   * Encodes the node chain of a ParsedFormula as tokens into buffer, starting at position 0. A
   * node whose type code shares bits with mask is flagged; if its size also shares bits,
   * everything written so far is dropped and the fallback constant is emitted instead. The result
   * is the last status set: 0 when no node matched, 1 for a flagged node, 2 when the fallback was
   * used.
   */
  public final int render(CellPainter renderable, int rowBase, int colBase, int flags, int mask) {
    byte status = 0;
    this.rowBase = rowBase;
    this.colBase = colBase;
    this.flagsIn = flags;
    if (buffer == null) {
      // Allocated on first use and kept across calls.
      buffer = new byte[1024];
    }
    if (pendingFormula != null) {
      // Pending trailing data from an earlier call is discarded by resetting its write position.
      pendingFormula.pos = 0;
    }
    ParsedFormula parsedformula = (ParsedFormula) renderable;
    pos = 0;
    // Merged formulas in formats other than version 3 begin after a 281-byte gap.
    if (parsedformula.isMerged() && !isVersion3) {
      skip(281);
    }
    Node2 node = parsedformula.head;
    do {
      if ((mask & node.getTypeCode()) != 0) {
        // tokens the target cannot hold are replaced by the fallback value
        if ((mask & node.getSize()) != 0) {
          node = alternate;
          // Resetting pos discards the tokens already written, leaving the fallback as the
          // formula's content.
          pos = 0;
          if (this.pendingFormula != null) {
            this.pendingFormula.pos = 0;
          }
          status = 2;
        } else {
          status = 1;
        }
      }
      this.ensure(256);
      node.emit(this);
      // The low five bits of arity give how many token-21 bytes follow the node; createImage
      // answers each one with closeFrame.
      for (int j = node.arity & 0x1f; j > 0; j--) {
        this.writeByte(21);
      }

      node = node.next;
      write(node);
    } while (node != null);

    // getSize covers only the tokens; the pending bytes appended next are counted only in
    // dataLength, which getCount reports.
    endPos = dataLength = pos;

    if (pendingFormula != null && pendingFormula.pos > 0) {
      int size = pendingFormula.pos;
      ensure(size);
      writeBuffered(pendingFormula.buffer, size);
      dataLength += size;
    }

    return status;
  }

  /**
   * Creates a defined name and files it under the entry set up by setOptions or drawItem, which
   * must run first. In the legacy format the name goes into both currentName and lastName and
   * takes its index from lastName, the entry the engine keeps. Otherwise its position in
   * currentName's children is appended to currentRecord's values, which tokens 35 and 57 later
   * read back.
   */
  public final void placeImage(String s, boolean filelevel, CellPainter renderable) {
    DefinedName entry = new DefinedName();
    entry.hidden = filelevel;
    entry.name = s;
    entry.expression = (ParsedFormula) renderable;
    if (legacyFormat) {
      currentName.children.insertOrFind(entry);
      int i = lastName.children.insertOrFind(entry);
      entry.setIndex(i);
    } else {
      currentRecord.addItem();
      currentRecord.values[currentRecord.count - 1] = (short) currentName.children.insertOrFind(entry);
    }
  }

  /**
   * Records a legacy external reference at refIdx, targeting the nameList entry formulaIdx with
   * sheet positions r1..r2. When the entry has sheet names, non-negative positions are first
   * mapped through its refs to their indices in the engine's entry; negative ones pass through
   * unchanged. The reference's own index is then set to the position of the matching shared
   * CellRef in the engine.
   */
  public final void drawRect(int recordIdx, int refIdx, int formulaIdx, int r1, int r2) {
    if (refTable == null) {
      refTable = new DependencyList();
    }
    refTable.resize(recordIdx, true);

    DependencyList dependencylist = nameList;
    Object book = formulaIdx >= dependencylist.count ? null : dependencylist.items[formulaIdx];
    if (((CellFormula) book).refs.count > 0) {
      if (r1 < 0) {} else {
        TextOperand entry = ((CellFormula) book).refAt(r1);
        r1 = entry.getStatus();
      }
      if (r2 >= 0) {
        TextOperand entry1 = ((CellFormula) book).refAt(r2);
        r2 = entry1.getStatus();
      }
    }
    Object ref = new CellRef((CellFormula) book, r1, r2);
    ((DependencyList) refTable).items[refIdx] = (CellRef) ref;
    // The entry's index, set by setOptions, selects the engine formula for which the shared
    // CellRef is looked up or added.
    int bookIdx = ((StatefulNode) book).getStatus();
    NodeArray books = context.formulas;
    ((StatefulNode) ref).setIndex(context.findOrAddCellRef((CellFormula) (bookIdx < books.count ? books.items[bookIdx] : null), r1, r2).getStatus());
  }

  /**
   * Registers a label record for the current sheet and binds it to an engine formula entry,
   * storing that entry's index in startIndex and a sheet position in endIndex. Kinds 4 and 2 bind
   * to this workbook, kind 58 to a local entry with no workbook. Any other kind binds to the
   * workbook named by the record's text, and endIndex then becomes the sheet label's position in
   * that entry.
   */
  public final void drawItem(Sheet fb, int i, ParsedTextLabel mi) {
    if (labelTable == null) {
      labelTable = new DependencyList();
    }
    if (sheet != fb) {
      labelTable.reset();
    }
    sheet = fb;
    currentRecord = mi;
    // Every negative sheet position is folded to -2.
    if (i < 0) {
      i = -2;
    }
    if (mi.kind == 4 || mi.kind == 2) {
      mi.startIndex = (currentName = context.findOrAddFormula(workbook, false, null, workbook)).getStatus();
      mi.endIndex = i;
    } else if (mi.kind == 58) {
      mi.startIndex = (currentName = context.findOrAddFormula(null, true, null, workbook)).getStatus();
      mi.endIndex = i;
    } else {
      Workbook book = workbook;
      // An empty text keeps this workbook; a name the group cannot find leaves book null, which
      // skips findSheet, and the entry is then keyed by the text alone.
      if (mi.text.length() == 0 || (book = context.group.findObjectByName(mi.text)) != null) {
        book.findSheet(mi.label);
      }
      mi.startIndex = (currentName = context.findOrAddFormula(book, false, mi.text, workbook)).getStatus();
      // Only a different workbook, or none, uses the label's position within the entry; this
      // workbook keeps the given index.
      mi.endIndex = book != workbook ? currentName.indexOfOrAddRef(mi.label) : i;
    }
    labelTable.add(mi);
  }

  /**
   * Parses formula tokens from bytes[start, start+i) into a ParsedFormula on the engine stack.
   * Array constant data is read from endPos onward, and each array token consumes the next block.
   * A leading byte 1 introduces a range reference whose bounds are later passed to drawTo. Any
   * exception, or an operator code with no match, replaces the result with an error constant with
   * code 8.
   */
  public final CellPainter createImage(byte bytes[], int start, int i, int dataLength, Sheet fb, int rowBase, int colBase, int flagsArg) {
    RecalcEngine recalcengine = context;
    buffer = bytes;
    this.pos = start;
    endPos = start + i;

    this.rowBase = rowBase;
    this.colBase = colBase;
    flagsIn = flagsArg;
    int endPos_ = endPos; // for arrayvalues
    // Flag value 4 also requests the drawTo step at the end, with a zero range unless a header
    // supplies one.
    boolean hasArray = (flagsArg & 4) != 0;

    int startRow = 0;
    int startCol = 0;
    int endRow   = 0;
    int endCol   = 0;

    if ((buffer[pos] & 0xff) == 1) {
      pos++;
      hasArray = true;

      pos += readReference(0, true, false);
      startRow = firstRow;
      startCol = firstCol;
      endRow = lastRow;
      endCol = lastCol;
    }
    // Resets the engine stack before the first token.
    recalcengine.initStack(hasArray);
    currentRecord = null;

    try {
      tokens:
      while (pos < this.endPos) {
        short op = (short) (buffer[pos++] & 0xff);
        // fold the reference and value class variants onto the base token
        short baseOp = op;
        // For example 68 and 100 both become 36, while op keeps the original code with its class
        // bits for the push calls.
        if (baseOp >= 64 && baseOp <= 95) {
          baseOp -= 32;
        } else if (baseOp >= 96 && baseOp <= 127) {
          baseOp -= 64;
        }

        switch (baseOp) {
          // Closes a frame; render writes one of these per arity unit after a node.
          case 21:
            recalcengine.closeFrame();
            continue;

          case 22:
            recalcengine.pushToken((short) 22, 0, 1);
            continue;

          case 23:
            readStringValue(scratch.textBuffer(16), false);
            recalcengine.pushConstant(scratch, 0);
            continue;

          // The flag byte is tested in priority order: bit 0x10 first, then zero or bit 8, then
          // bit 2, then bit 4; any other value pushes nothing. For bit 4, dcl+1 two-byte entries
          // are skipped, so dcl=2 skips 6 bytes.
          case 25: {
            int dot = buffer[pos++] & 0xff;
            int dcl = readChar();
            if ((dot & 0x10) != 0) {
              recalcengine.pushSum(1, 0);
            } else if (dot == 0 || (dot & 8) != 0) {
              recalcengine.pushBuffer();
            } else if ((dot & 2) != 0) {
              recalcengine.pushFrame();
            } else if ((dot & 4) != 0) {
              recalcengine.pushArrayToken();
              pos += (dcl + 1) * 2;
            }
            continue;
          }

          case 26: {
            // Reads an unsigned short at offset 6 as a 1-based record index and keeps both the
            // record and its resolved reference for later name tokens; the token then occupies 10
            // more bytes.
            int ind = readUnsignedShortAt(6);
            currentRecord = findRecord(ind);
            currentRef = resolveRange(ind, ind, ind);
            pos += 10;
            continue;
          }

          case 27:
            // Ends the record scope opened by token 26, so following name tokens fall back to the
            // workbook's own names.
            currentRecord = null;
            pos += 4;
            continue;

          case 28:
            scratch.setError(RecordReader.errorValue(buffer[pos++] & 0xff));
            recalcengine.pushConstant(scratch, 0);
            continue;

          case 29:
            scratch.type = 3;
            scratch.number = ((
                buffer[pos++] & 0xff) != 0) ? 1 : 0;
            recalcengine.pushConstant(scratch, 0);
            continue;

          case 30:
            scratch.setInt(readChar());
            recalcengine.pushConstant(scratch, 0);
            continue;

          case 31:
            scratch.type = 1;
            scratch.number = readDouble();
            recalcengine.pushConstant(scratch, 0);
            continue;

          case 32: {
            // Skips seven bytes of the token; the values come from the trailing data, and endPos_
            // advances so the next array token reads the following block.
            pos += 7;
            CellMatrix cellmatrix = new CellMatrix();
            endPos_ = readArrayValues(endPos_, cellmatrix);
            recalcengine.pushArrayConst(cellmatrix, false, op, 0);
            continue;
          }

          case 33:
            recalcengine.pushFunction((short) readChar(), op, 0);
            continue;

          case 34: {
            // The byte before the function number is passed as the call's constraint flags.
            int flags_constraint = buffer[pos++] & 0xff;
            recalcengine.pushFunctionCall((short) readChar(), flags_constraint, op, 0);
            continue;
          }

          case 35: {
            NamedRef nameToken = null;
            // Stored name indexes are 1-based; non-legacy tokens carry 14 more bytes and legacy
            // ones 4. With an open record scope the index is mapped through the record's values to
            // a name of the scoped entry, and the token keeps only op's class bits (op & 0x60).
            // Otherwise it refers to the workbook's own defined name.
            int extIdx = readShortAt(0) - 1;
            if (!legacyFormat) {
              pos += 14;
              if (currentRecord != null) {
                nameToken = new NamedRef(currentRef, null, currentRef.formula.namedAt(currentRecord.values[extIdx]),
                  (short) 57, 0);
                nameToken.setKind((short) (op & 0x60));
              }
            } else {
              pos += 4;
            }
            recalcengine.pushNode(nameToken != null ? nameToken : new CellRefToken(workbook.getOrCreateDefinedName(extIdx), op, 0), 1);
            continue;
          }

          case 36:
            break;

          case 45:
            // Subtracting 8 maps op onto the matching 37 code with the same class bits, so 45
            // becomes 37 and 77 becomes 69; readReference gets true as its third argument only for
            // this variant.
            op -= 8;
            // falls through
          case 37:
            pos += readReference(0, true, baseOp == 45);
            recalcengine.pushRangeRef(firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
            continue;

          case 38:
          case 39:
          case 40:
          case 41:
            // These tokens are skipped by their size and push nothing.
            pos += tokenSize(baseOp);
            continue;

          case 42:
          case 43:
            // Newer-format sizes are 3 bytes for 42 and 6 for 43; either way an error constant
            // with code 4 is pushed.
            pos += legacyFormat ? tokenSize(baseOp) : (baseOp == 42 ? 3 : (baseOp == 43 ? 6 : (baseOp == 60 ? 17 : 20)));
            scratch.setError((short) 4);
            recalcengine.pushConstant(scratch, 0);
            continue;

          case 44:
            // Same mapping as for 45, but onto the single-cell code 36 (44 becomes 36); the
            // reference itself is read after the switch.
            op -= 8;
            break;

          case 46:
          case 47:
            pos += tokenSize(baseOp);
            continue;

          case 57: {
            // External name. In the newer format a positive label index selects the record whose
            // values map the 1-based name index and whose entry becomes the target, while index 0
            // means this workbook. In the legacy format the index selects a refTable slot from
            // drawRect, names of other workbooks are mapped to the engine entry's numbering, and
            // the slot's index picks the shared CellRef.
            int dot = readUnsignedShortAt(0);
            int nx;
            CellRef ref;
            if (!legacyFormat) {
              nx = readShortAt(10) - 1;
              pos += 24;
              if (dot > 0) {
                ParsedTextLabel nameRec = findRecord(dot);
                int refIdx = nameRec.startIndex;
                NodeArray books = recalcengine.formulas;
                CellFormula book = (CellFormula) (refIdx < books.count ? books.items[refIdx] : null);
                nx = nameRec.values[nx];
                ref = recalcengine.findOrAddCellRef(book, -2, -2);
              } else {
                ref = resolveRange(-1, -2, -2);
              }
            } else {
              nx = readShortAt(2) - 1;
              pos += 6;
              NodeArray refs = this.refTable;
              CellRef cellref = (CellRef) (dot < refs.count ? refs.items[dot] : null);
              if (cellref.formula.cell != workbook) {
                nx = cellref.formula.namedAt(nx).getStatus();
              }
              int refPos = cellref.getStatus();
              NodeArray refList = recalcengine.cellRefs;
              ref = (CellRef) (refPos < refList.count ? refList.items[refPos] : null);
            }

            com.mirafen.DefinedName ob = null;
            DefinedName definedName = null;
            // Names of this workbook come from the workbook itself, others from the target entry's
            // list.
            if (ref.formula.cell == workbook) {
              ob = workbook.getOrCreateDefinedName(nx);
            } else {
              definedName = ref.formula.namedAt(nx);
            }
            recalcengine.pushNode(new NamedRef(ref, ob, definedName, op, 0), 1);
            continue;
          }

          case 58:
          case 59: {
            // 58 is a single cell and 59 an area; flag selects both how the reference is read and
            // which push is used.
            boolean flag = baseOp == 59;
            int row = readUnsignedShortAt(0);
            int headerSize = 2;
            int refOffset = 2;
            if (legacyFormat) {
              NodeArray refs = this.refTable;
              CellRef cellref = refs == null || row >= refs.count ? null : (CellRef) refs.items[row];
              CellRef target;
              // Without an entry in the reference table the reference goes to this workbook.
              if (cellref == null) {
                target = recalcengine.findOrAddCellRef(recalcengine.findOrAddFormula(workbook, false, null, workbook), 0, 0);
              } else {
                int refPos = cellref.getStatus();
                NodeArray refList = recalcengine.cellRefs;
                target = (CellRef) (refPos < refList.count ? refList.items[refPos] : null);
              }
              // The reference starts 2 bytes in; readReference gets true as its third argument
              // when flag bit 2 is clear.
              pos += headerSize + readReference(refOffset, flag, (flagsArg & 2) == 0);
              if (flag) {
                recalcengine.pushAreaRef(target, firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
                continue;
              }
              recalcengine.pushCellRefNode(target, firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
              continue;
            }
            // Newer format: the record index and the shorts at offsets 10 and 12 resolve to a
            // shared reference, and the cell or area data starts at offset 14. The short cast
            // turns a stored 65535 into -1, which resolveRange treats as this workbook.
            CellRef ref = resolveRange((short) row, readUnsignedShortAt(10), readUnsignedShortAt(12));
            pos += 14 + readReference(14, flag, (flagsArg & 2) == 0);
            if (flag) {
              recalcengine.pushAreaRef(ref, firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
              continue;
            }
            recalcengine.pushCellRefNode(ref, firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
            continue;
          }

          case 60:
          case 61:
            // Newer-format sizes are 17 bytes for 60 and 20 for 61; an error constant with code 4
            // is pushed.
            pos += legacyFormat ? tokenSize(baseOp) : (baseOp == 42 ? 3 : (baseOp == 43 ? 6 : (baseOp == 60 ? 17 : 20)));
            scratch.setError((short) 4);
            recalcengine.pushConstant(scratch, 0);
            continue;

          default:
            // Any other code is looked up by its full value, class bits included, among the
            // registered operators. An exception from pushOperator is ignored and the search moves
            // on; without a successful match the stack is reset, an error constant with code 8 is
            // pushed and parsing stops.
            for (Operator other = Operator.head; other != null; other = other.next) {
              if (other.code == op) {
                try {
                  recalcengine.pushOperator(other, 0);
                  continue tokens;
                } catch (Throwable ex) {
                }
              }
            }
            recalcengine.initStack(hasArray);
            scratch.setError((short) 8);
            recalcengine.pushConstant(scratch, 0);
            break tokens;
        }
        // single cell reference (tokens 36 and 44)
        pos += readReference(0, false, baseOp == 44);
        recalcengine.pushCellAddress(firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
      }
      ParsedFormula parsedformula = recalcengine.getRight();
      // The range from the leading header, or all zeros when there was none, is passed to drawTo.
      if (hasArray) {
        parsedformula.drawTo(recalcengine, startRow, startCol, endRow, endCol);
      }
      return parsedformula;
    } catch (Exception exception) {
      // On any exception the partial stack is dropped and the formula becomes a single error
      // constant with code 8.
      recalcengine.initStack(false);
      scratch.setError((short) 8);
      recalcengine.pushConstant(scratch, 0);
    }

    return recalcengine.getRight();
  }

  /**
   * Reads a count, then that many records, each two unsigned shorts and a body, and parses each
   * into formulas. The first short is passed to createImage as the token length and the second
   * gives how many bytes are read, which may exceed the token length when array data follows. A
   * count of zero or less leaves formulas unchanged.
   */
  public final void writeTo(RecordReader binaryreader) throws java.io.IOException {
    int numRecords = binaryreader.readInt();
    if (numRecords > 0) {
      this.scratchBuffer = new byte[384];
      this.formulas = new ParsedFormula[numRecords];
      for (int i = 0; i < numRecords; i++) {
        int recId = binaryreader.readU16();
        int size = binaryreader.readU16();
        // The buffer only grows: a smaller record reuses the larger array, because createImage
        // parses each record before the next read.
        if (size > this.scratchBuffer.length) {
          this.scratchBuffer = new byte[size];
        }
        binaryreader.readFully(this.scratchBuffer, size);
        this.formulas[i] = (ParsedFormula) createImage(this.scratchBuffer, 0, recId, size, null, 0, 0, 0);
      }
    }
  }

  /**
   * Creates a new external-reference entry with its sheet names, registers it with the engine and
   * makes it currentName. In the older format its workbook is this one when global, otherwise the
   * workbook found by name; the sheet names get indexes 0, 1, ... in order.
   */
  public final void setOptions(boolean global, boolean newFormat, String s, String as[]) {
    if (this.nameList == null) {
      this.nameList = new DependencyList();
    }
    CellFormula cellformula = new CellFormula(context);
    cellformula.local = newFormat;
    cellformula.setText(s);
    if (!newFormat) {
      cellformula.cell = global ? workbook : context.group.findObjectByName(s);
    }
    int j = as == null ? 0 : as.length;
    DependencyList books;
    for (int i = 0; i < j; i++) {
      TextOperand axisentry = new TextOperand(as[i]);
      cellformula.refs.add(axisentry);
      axisentry.setIndex(i);
    }
    // insertOrFind may return the position of an equal existing entry, and lastName is whatever
    // the engine holds there. When that is not the new entry, each local sheet index is remapped
    // to its position in lastName, adding names it lacks; local sheet 1 may, for example, become
    // index 3 of the shared entry.
    int refIdx = context.formulas.insertOrFind(cellformula);
    cellformula.setIndex(refIdx);
    lastName = refIdx < ((books = context.formulas).count) ? ((CellFormula) books.items[refIdx]) : null;
    lastName.addDependent(workbook);
    if (lastName != cellformula) {
      for (int k = 0; k < j; k++) {
        TextOperand axisentry = cellformula.refAt(k);
        axisentry.setIndex(lastName.indexOfOrAddRef(axisentry.text));
      }

    }
    // nameList keeps the local entry, not lastName, so drawRect sees the local sheet mapping.
    nameList.add((CellBase) (currentName = cellformula));
    context.isHidden();
  }

  /**
   * Resets the engine's usage state and renumbers live entries before writing. After the three
   * lists are invalidated and clearDerived runs, the entries whose isDirty is false are counted or
   * given indexes.
   */
  public final void prepare(Sheet fb, boolean new_format) {
    RecalcEngine rc = this.context;

    rc.getLeft();
    rc.dirty = false;
    rc.staleNodes.invalidateAll();
    rc.formulas.invalidateAll();
    rc.cellRefs.invalidateAll();

    this.workbook.clearDerived(fb, new_format, false);
    // New format: each live reference marks its formula stale, then countValidBefore runs on each
    // live formula's lists and on the engine lists; the stale-node result becomes linkCount for
    // writeBody.
    if (new_format) {
      for (int i = rc.cellRefs.count; i-- > 0;) {
        NodeArray nodearray = rc.cellRefs;
        CellBase node = i >= nodearray.count ? null : nodearray.items[i];
        if (!((StatefulNode) node).isDirty()) {
          ((CellRef) node).formula.markStale();
        }
      }

      for (int i = rc.formulas.count; i-- > 0;) {
        NodeArray nodearray1 = rc.formulas;
        CellBase node2 = i >= nodearray1.count ? null : nodearray1.items[i];
        if (!((StatefulNode) node2).isDirty()) {
          ((CellFormula) node2).children.countValidBefore(0);
          ((CellFormula) node2).refs.countValidBefore(((CellFormula) node2).refs.count);
        }
      }

      this.linkCount = rc.staleNodes.countValidBefore(0);
      rc.formulas.countValidBefore(0);
      rc.cellRefs.countValidBefore(0);
    } else {
      // Legacy: one counter numbers live formulas and their live sheet names together in list
      // order, starting at 1 when the engine's dirty flag is set after clearDerived. With the flag
      // set, a live formula with two live sheets gets 1 and its sheets get 2 and 3.
      this.nameCount = rc.dirty ? 1 : 0;
      for (int i = 0; i < this.context.formulas.count; i++) {
        NodeArray nodearray2 = this.context.formulas;
        CellBase node1 = i >= nodearray2.count ? null : nodearray2.items[i];
        if (!((StatefulNode) node1).isDirty()) {
          ((StatefulNode) node1).setIndex(this.nameCount++);
        }
        for (int j = 0; j < ((CellFormula) node1).refCount(); j++) {
          TextOperand node3 = ((CellFormula) node1).refAt(j);
          if (!node3.isDirty()) {
            node3.setIndex(this.nameCount++);
          }
        }

        ((CellFormula) node1).children.countValidBefore(0);
      }
    }
  }

  /**
   * Writes the legacy layout: a count record, then for each engine entry a header record followed
   * by records for its used sheet names and defined names. The header record is written only for
   * computed or local entries, while each sheet and name record checks its own isComputed.
   */
  public final void writeTo(Sheet fb, DataWriter binarywriter) throws java.io.IOException {
    this.prepare(fb, false);
    if (this.nameCount > 0) {
      TextBuffer textbuffer = new TextBuffer();
      BaseSpec basespec = this.context.dateContext.obtainBuffer();
      binarywriter.writeHeader((short) 22);
      binarywriter.writeShort((short) this.nameCount);
      binarywriter.flushRecord();
      // A dirty engine first writes one extra self-reference record, matching the 1 that prepare
      // added to the count.
      if (this.context.dirty) {
        binarywriter.writeHeader((short) 23);
        binarywriter.writeByte((byte) 1);
        binarywriter.writeByte((byte) 4);
        binarywriter.flushRecord();
      }

      for (int i = 0; i < this.context.formulas.count; i++) {
        textbuffer.reset();
        NodeArray nodearray = this.context.formulas;
        CellFormula cellformula = i >= nodearray.count ? null : (CellFormula) nodearray.items[i];
        boolean flag = cellformula.cell != this.workbook;
        boolean flag1 = cellformula.isComputed() || cellformula.local;
        if (flag1) {
          binarywriter.writeHeader((short) 23);
        }
        if (cellformula.local) {
          binarywriter.writeByte((byte) 1);
          binarywriter.writeByte((byte) 58);
          binarywriter.flushRecord();
        } else if (flag) {
          // encode the external path: drive, root, separators and parent steps
          basespec.setString(cellformula.getText());
          char c = basespec.peek();
          // A leading letter followed by a colon becomes byte 1 plus the uppercase letter, and one
          // backslash after it is dropped; a leading separator becomes byte 2 instead.
          if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') || basespec.charAt(basespec.position + 1) != ':') {
            if (c == '/' || c == '\\' || c == ':') {
              textbuffer.append('\002');
              basespec.advance();
            }
          } else {
            textbuffer.append('\001');
            textbuffer.append(Character.toUpperCase(c));
            basespec.position += 2;
            if (basespec.peek() == '\\') {
              basespec.advance();
            }
          }
          // j marks where the bracketed part begins; inside it each separator becomes byte 3, and
          // .. followed by a separator becomes byte 4.
          int j = textbuffer.length;
          textbuffer.append('[');
          char c1;
          while ((c1 = basespec.next()) != 0) {
            if (c1 == '/' || c1 == '\\' || c1 == ':') {
              textbuffer.append('\003');
            } else if (c1 == '.' && basespec.peek() == '.') {
              char c3 = basespec.charAt(basespec.position + 1);
              if (c3 == '/' || c3 == '\\' || c3 == ':') {
                textbuffer.append('\004');
                basespec.position += 2;
              } else {
                textbuffer.append(c1);
              }
            } else {
              textbuffer.append(c1);
            }
          }
          textbuffer.append(']');
          // The brackets are left out of the written text and the length byte also counts the type
          // byte: C:\a\b.xls buffers as 1,C,[,a,3,b.xls,] (11 chars) and writes length 10, type 1
          // and 9 characters.
          if (flag1) {
            binarywriter.writeByte((byte) (textbuffer.length - 1));
            binarywriter.writeByte((byte) 1);
            binarywriter.writeChars(textbuffer.chars, 0, j);
            binarywriter.writeChars(textbuffer.chars, j + 1, (textbuffer.length - j) - 2);
            binarywriter.flushRecord();
          }
        } else if (flag1) {
          binarywriter.writeByte((byte) 1);
          binarywriter.writeByte((byte) 4);
          binarywriter.flushRecord();
        }
        // k is the length of the encoded path, restored after each sheet name so every sheet
        // record carries the bracketed path plus that name.
        int k = textbuffer.length;
        for (int l = 0; l < cellformula.refCount(); l++) {
          TextOperand axisentry = cellformula.refAt(l);
          if (axisentry.isComputed()) {
            binarywriter.writeHeader((short) 23);
            // For this workbook, the sheet at the given sheet's index is written as the fixed
            // short 513 instead of its name.
            if (!flag && fb != null && l == fb.getSheetIndex()) {
              binarywriter.writeShort((short) 513);
            } else {
              textbuffer.append(axisentry.text);
              // Text is cut to 254 characters so the length byte, which adds one for the type
              // byte, stays within 255.
              if (textbuffer.length >= 255) {
                textbuffer.length = 254;
              }
              binarywriter.writeByte((byte) (textbuffer.length + 1));
              binarywriter.writeByte((byte) (flag ? 1 : 3));
              binarywriter.writeChars(textbuffer.chars, textbuffer.length);
              textbuffer.length = k;
            }
            binarywriter.flushRecord();
          }
        }

        // Each used defined name gets its hidden flag, a zero int, the length and padded name,
        // then the formula bytes produced by encryptRange. An empty result is replaced by a
        // two-byte formula made of token 28 (error constant) with code 23.
        for (int i1 = 0; i1 < cellformula.namedCount(); i1++) {
          DefinedName definedName = cellformula.namedAt(i1);
          if (definedName.isComputed()) {
            basespec.setString(definedName.name);
            // The name length is taken from the buffer's end after setString rather than from the
            // string itself.
            int j1 = basespec.end;
            binarywriter.writeHeader((short) 35);
            binarywriter.writeShort((short) (definedName.hidden ? 1 : 0));
            binarywriter.writeInt(0);
            binarywriter.writeByte((byte) j1);
            binarywriter.writeStringPadded(definedName.name, j1);
            int k1 = binarywriter.encryptRange(definedName.expression, 0, 0, 0);
            if (k1 > 0) {
              binarywriter.writeShort((short) k1);
              binarywriter.flushEncryptBuffer();
            } else {
              binarywriter.writeShort((short) 2);
              binarywriter.writeByte((byte) 28);
              binarywriter.writeByte((byte) 23);
            }
            binarywriter.flushRecord();
          }
        }

      }

      this.context.dateContext.release(basespec);
    }
  }

  /**
   * Writes the stale-node formulas counted by the last new-format prepare as one record: the
   * count, then for each computed node the value returned by encryptRange and then
   * encryptedLength, before its bytes.
   */
  public final void writeBody(DataWriter binarywriter) throws java.io.IOException {
    if (linkCount > 0) {
      binarywriter.writeHeader((short) 32505);
      binarywriter.writeInt(linkCount);
      for (int l = 0; l < context.staleNodes.count; l++) {
        NodeArray nodearray = context.staleNodes;
        CellBase node = l >= nodearray.count ? null : nodearray.items[l];
        if (((StatefulNode) node).isComputed()) {
          binarywriter.writeShort((short) binarywriter.encryptRange((CellPainter) node, 0, 0, 0));
          binarywriter.writeShort((short) binarywriter.encryptedLength);
          binarywriter.flushEncryptBuffer();
        }
      }
      binarywriter.flushRecord();
    }
  }

  /**
   * Writes the new-format layout: a record per computed engine entry with its sheet names, each
   * followed by that entry's used defined names, then one record listing every computed shared
   * reference.
   */
  public final void writeHeader(DataWriter binarywriter) throws java.io.IOException {
    this.prepare((Sheet) null, true);
    BaseSpec basespec = this.context.dateContext.obtainBuffer();
    RecalcEngine rc = this.context;
    for (int i = 0; i < rc.formulas.count; i++) {
      NodeArray nodearray = rc.formulas;
      CellBase node = i >= nodearray.count ? null : nodearray.items[i];
      if (((StatefulNode) node).isComputed()) {
        this.endPos = 0;
        binarywriter.writeHeader((short) 430);
        // This workbook is written as the sheet count with bytes 1,4; a local entry as 1 with
        // bytes 1,58; any other as the sheet count, an encoded path and each sheet name.
        if (((CellFormula) node).cell == this.workbook) {
          binarywriter.writeShort((short) this.workbook.getSheetCount());
          binarywriter.writeByte((byte) 1);
          binarywriter.writeByte((byte) 4);
        } else if (((CellFormula) node).local) {
          binarywriter.writeShort((short) 1);
          binarywriter.writeByte((byte) 1);
          binarywriter.writeByte((byte) 58);
        } else {
          TextBuffer textbuffer = binarywriter.cache;
          basespec.setString(((CellFormula) node).getText());
          // Path encoding starts with byte 1. A doubled separator becomes 1,'@', a leading
          // separator 2 and any other separator 3; a drive letter with a colon becomes 1 plus the
          // uppercase letter, skipping one following backslash. A .. plus separator at the start
          // or after a separator becomes 4, so ..\x.xls encodes as 1,4,x.xls.
          textbuffer.setText("\001");
          while (!basespec.atEnd()) {
            char c = basespec.peek();
            if (c == '/' || c == '\\' || c == ':') {
              if (basespec.charAt(basespec.position + 1) == c) {
                textbuffer.append('\001');
                textbuffer.append('@');
                basespec.advance();
              } else if (basespec.position == 0) {
                textbuffer.append('\002');
              } else {
                textbuffer.append('\003');
              }
              basespec.advance();
            } else {
              char c1;
              if (c != '.' || basespec.position != 0 && (c1 = basespec.charAt(basespec.position + -1)) != '/' && c1 != '\\' && c1 != ':' && basespec.charAt(basespec.position + -1) != ':'
                  || basespec.charAt(basespec.position + 1) != '.') {
                if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') || basespec.charAt(basespec.position + 1) != ':') {
                  textbuffer.append(c);
                  basespec.advance();
                } else {
                  textbuffer.append('\001');
                  textbuffer.append(Character.toUpperCase(c));
                  basespec.position += basespec.charAt(basespec.position + 2) != '\\' ? 2 : 3;
                }
              } else {
                char c4 = basespec.charAt(basespec.position + 2);
                if (c4 == '/' || c4 == '\\' || c4 == ':') {
                  textbuffer.append('\004');
                  basespec.position += 3;
                } else {
                  textbuffer.append(c);
                  basespec.advance();
                }
              }
            }
          }
          binarywriter.writeShort((short) ((CellFormula) node).refs.count);
          binarywriter.writeUnicodeString(textbuffer);
          for (int l = 0; l < ((CellFormula) node).refs.count; l++) {
            TextOperand node2 = ((CellFormula) node).refAt(l);
            binarywriter.writeString(node2.text);
          }
        }
        binarywriter.flushRecord();
        for (int j = 0; j < ((CellFormula) node).namedCount(); j++) {
          DefinedName definedName = ((CellFormula) node).namedAt(j);
          if (definedName.isComputed()) {
            binarywriter.writeHeader((short) 35);
            binarywriter.writeShort((short) (definedName.hidden ? 1 : 0));
            binarywriter.writeInt(0);
            int k = definedName.name.length();
            binarywriter.writeByte((byte) k);
            binarywriter.writeStringPadded(definedName.name, k);
            int i1 = binarywriter.encryptRange(definedName.expression, 0, 0, 0);
            if (i1 > 0) {
              binarywriter.writeShort((short) i1);
              binarywriter.flushEncryptBuffer();
            } else if (((CellFormula) node).local) {
              binarywriter.writeShort((short) 0);
            } else {
              binarywriter.writeShort((short) 2);
              binarywriter.writeByte((byte) 28);
              binarywriter.writeByte((byte) 23);
            }
            binarywriter.flushRecord();
          }
        }
      }
    }

    // Counted first because the count comes before the entries in the record.
    int l1 = 0;
    for (int k1 = rc.cellRefs.count; k1-- > 0;) {
      NodeArray nodearray1 = rc.cellRefs;
      CellBase node1 = k1 >= nodearray1.count ? null : nodearray1.items[k1];
      if (((CellRef) node1).isComputed()) {
        l1++;
      }
    }

    if (l1 > 0) {
      binarywriter.writeHeader((short) 23);
      binarywriter.writeShort((short) l1);
      for (int l2 = 0; l2 < rc.cellRefs.count; l2++) {
        NodeArray nodearray2 = rc.cellRefs;
        CellBase node3 = l2 >= nodearray2.count ? null : nodearray2.items[l2];
        if (((StatefulNode) node3).isComputed()) {
          // Each reference writes its entry index, then its first and last sheet positions. For
          // other workbooks non-negative positions are mapped to the sheet's index, so first 0 and
          // last 1 become the indices of the entry's sheets 0 and 1, while -2 is written
          // unchanged.
          CellFormula cellformula = ((CellRef) node3).formula;
          binarywriter.writeShort((short) cellformula.getStatus());
          int i2 = ((CellRef) node3).firstIndex;
          for (int j2 = 0; j2 < 2;) {
            if (cellformula.cell != this.workbook && i2 >= 0) {
              i2 = ((CellFormula) cellformula).refAt(i2).getStatus();
            }
            binarywriter.writeShort((short) i2);
            i2 = ((CellRef) node3).lastIndex;
            j2++;
          }

        }
      }

      binarywriter.flushRecord();
    }
    this.context.dateContext.release(basespec);
  }

}
