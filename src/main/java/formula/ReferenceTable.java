package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellBase;
import app.model.CellMatrix;
import app.model.DependencyList;
import app.model.NodeArray;
import app.model.StatefulNode;
import app.model.TextBuffer;
import com.mirafen.FB;
import com.mirafen.OB;

import java.io.IOException;

class ReferenceTable extends Emitter implements com.mirafen.TI, com.mirafen.UI {

  public ParsedFormula formulas[];

  RecalcEngine context;
  int endPos;

  Cell scratch;

  CellFormula currentName;
  CellFormula lastName;

  DependencyList nameList;
  DependencyList refTable;
  int nameCount;

  FB sheet;
  int dataLength;

  DependencyList labelTable;

  com.mirafen.MI currentRecord;
  int linkCount;
  byte scratchBuffer[];
  CellRef currentRef;
  Node2 alternate;

  ReferenceTable(RecalcEngine recalcengine, com.mirafen.J_2 workbook, short version) {
    context = recalcengine;
    this.workbook = workbook;
    this.version_ = version;
    legacyFormat = (isVersion3 = version == 3) | version == 2;
    scratch = new Cell();
    maxIndex = 0x3fffffff;
    maxCol = 0x7fff;
    minIndex = 0;
    minRef = 0;
    if (version == 2) {
      maxIndex = 65535;
      maxCol = 255;
      minIndex = 0xffff8000;
      minRef = -128;
    } else if (this.version_ == 1) {
        maxIndex = 16383;
        maxCol = 255;
        minIndex = 0xffffe000;
        minRef = -128;
    }
    Cell cell = new Cell();
    cell.setError((short) 7);
    alternate = new ConstantValue(cell, 0);
  }

  private final CellRef resolveRange(int recIdx, int c1, int c2) {
    CellFormula nameEntry;
    if (recIdx < 0) {
      nameEntry = this.context.findBook(workbook, false, null, workbook);
    } else {
      com.mirafen.MI nameRec = findRecord(recIdx);
      RecalcEngine recalcengine = this.context;
      int nx = nameRec.D;
      NodeArray books = ((RecalcEngine) (recalcengine)).books;
      nameEntry = nx >= books.count ? null : ((CellFormula) books.items[nx]);
      c1 = nameRec.F;
      c2 = findRecord(c2).F;
    }
    if (c1 > c2) {
      int temp = c1;
      c1 = c2;
      c2 = temp;
    }
    return this.context.getRef(nameEntry, c1, c2);
  }

  private final int readArrayValues(int startPos, CellMatrix cellmatrix) {
    int savedPos = this.pos;
    this.pos = startPos;
    int rowCount = (this.buffer[this.pos++] & 0xff) + 1;
    int colCount = readChar() + 1;
    if (!this.legacyFormat) {
      if (--rowCount == 0) {
        rowCount = 256;
      }
      colCount--;
    }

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
            boolean bval = (this.buffer[this.pos++] & 0xff) != 0;
            cell.type = 3;
            cell.number = bval ? 1.0D : 0.0D;
            this.pos += 7;
            break;

          default:
            cell.setError(this.buffer[this.pos++] & 0xff);
            this.pos += 7;
            break;
        }
      }

    }

    int ret = this.pos;
    this.pos = savedPos;
    return ret;
  }

  public final com.mirafen.XI I(int i) {
    return formulas[i];
  }

  private final com.mirafen.MI findRecord(int i) {
    NodeArray nodearray = labelTable;
    int nx = i - 1;
    return nx >= nodearray.count ? null : ((com.mirafen.MI) (nodearray.items[nx]));
  }

  public final byte[] I() {
    return buffer;
  }

  public final int Z() {
    return endPos;
  }

  public final int C() {
    return dataLength;
  }

  public final int I(com.mirafen.XI renderable, int rowBase, int colBase, int flags, int mask) {
    byte status = 0;
    this.rowBase = rowBase;
    this.colBase = colBase;
    this.flagsIn = flags;
    if (buffer == null) {
      buffer = new byte[1024];
    }
    if (pendingFormula != null) {
      pendingFormula.pos = 0;
    }
    ParsedFormula parsedformula = (ParsedFormula) renderable;
    pos = 0;
    if (parsedformula.isAppend() && !isVersion3) {
      skip(281);
    }
    Node2 node = parsedformula.head;
    do {
      if ((mask & node.flags()) != 0) {
        // tokens the target cannot hold are replaced by the fallback value
        if ((mask & node.errorFlags()) != 0) {
          node = alternate;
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
      for (int j = node.arity & 0x1f; j > 0; j--) {
        this.writeByte(21);
      }

      node = node.next;
      write(node);
    } while (node != null);

    endPos = dataLength = pos;

    if (pendingFormula != null && pendingFormula.pos > 0) {
      int size = pendingFormula.pos;
      ensure(size);
      writeBuffered(pendingFormula.buffer, size);
      dataLength += size;
    }

    return status;
  }

  public final void I(String s, boolean filelevel, com.mirafen.XI renderable) {
    DefinedName entry = new DefinedName();
    entry.fileLevel = filelevel;
    entry.name = s;
    entry.formula = (ParsedFormula) renderable;
    if (legacyFormat) {
      currentName.names.add(entry);
      int i = lastName.names.add(entry);
      entry.setIndex(i);
    } else {
      currentRecord.I();
      currentRecord.C[currentRecord.B - 1] = (short) currentName.names.add(entry);
    }
  }

  public final void I(int recordIdx, int refIdx, int formulaIdx, int r1, int r2) {
    if (refTable == null) {
      refTable = new DependencyList();
    }
    refTable.resize(recordIdx, true);

    DependencyList dependencylist = nameList;
    Object book = formulaIdx >= dependencylist.count ? null : dependencylist.items[formulaIdx];
    if (((CellFormula) book).sheets.count > 0) {
      if (r1 < 0) {} else {
        TextOperand entry = ((CellFormula) book).getSheet(r1);
        r1 = entry.getIndex();
      }
      if (r2 >= 0) {
        TextOperand entry1 = ((CellFormula) book).getSheet(r2);
        r2 = entry1.getIndex();
      }
    }
    Object ref = new CellRef((CellFormula) book, r1, r2);
    ((DependencyList) refTable).items[refIdx] = (CellRef) ref;
    int bookIdx = ((StatefulNode) book).getStatus();
    NodeArray books = context.books;
    ((StatefulNode) ref).setIndex(context.getRef((CellFormula) (bookIdx < books.count ? books.items[bookIdx] : null), r1, r2).getIndex());
  }

  public final void I(FB fb, int i, com.mirafen.MI mi) {
    if (labelTable == null) {
      labelTable = new DependencyList();
    }
    if (sheet != fb) {
      labelTable.reset();
    }
    sheet = fb;
    currentRecord = mi;
    if (i < 0) {
      i = -2;
    }
    if (mi.Z == 4 || mi.Z == 2) {
      mi.D = (currentName = context.findBook(workbook, false, null, workbook)).getStatus();
      mi.F = i;
    } else if (mi.Z == 58) {
      mi.D = (currentName = context.findBook(null, true, null, workbook)).getStatus();
      mi.F = i;
    } else {
      com.mirafen.J_2 book = workbook;
      if (mi.I.length() == 0 || (book = context.workbooks.find(mi.I)) != null) {
        book.C(mi.J);
      }
      mi.D = (currentName = context.findBook(book, false, mi.I, workbook)).getStatus();
      mi.F = book != workbook ? currentName.findSheet(mi.J) : i;
    }
    labelTable.add(mi);
  }

  public final com.mirafen.XI I(byte bytes[], int start, int i, int dataLength, FB fb, int rowBase, int colBase, int flagsArg) {
    RecalcEngine recalcengine = context;
    buffer = bytes;
    this.pos = start;
    endPos = start + i;

    this.rowBase = rowBase;
    this.colBase = colBase;
    flagsIn = flagsArg;
    int endPos_ = endPos; // for arrayvalues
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
    recalcengine.begin(hasArray);
    currentRecord = null;

    try {
      tokens:
      while (pos < this.endPos) {
        short op = (short) (buffer[pos++] & 0xff);
        // fold the reference and value class variants onto the base token
        short baseOp = op;
        if (baseOp >= 64 && baseOp <= 95) {
          baseOp -= 32;
        } else if (baseOp >= 96 && baseOp <= 127) {
          baseOp -= 64;
        }

        switch (baseOp) {
          case 21:
            recalcengine.pushParen();
            continue;

          case 22:
            recalcengine.pushToken((short) 22, 0, 1);
            continue;

          case 23:
            readStringValue(scratch.textBuffer(16), false);
            recalcengine.pushValue(scratch, 0);
            continue;

          case 25: {
            int dot = buffer[pos++] & 0xff;
            int dcl = readChar();
            if ((dot & 0x10) != 0) {
              recalcengine.pushAttribute(1, 0);
            } else if (dot == 0 || (dot & 8) != 0) {
              recalcengine.skipAttribute();
            } else if ((dot & 2) != 0) {
              recalcengine.pushIf();
            } else if ((dot & 4) != 0) {
              recalcengine.pushChoose();
              pos += (dcl + 1) * 2;
            }
            continue;
          }

          case 26: {
            int ind = readUnsignedShortAt(6);
            currentRecord = findRecord(ind);
            currentRef = resolveRange(ind, ind, ind);
            pos += 10;
            continue;
          }

          case 27:
            currentRecord = null;
            pos += 4;
            continue;

          case 28:
            scratch.setError(buffer[pos++] & 0xff);
            recalcengine.pushValue(scratch, 0);
            continue;

          case 29:
            scratch.type = 3;
            scratch.number = ((
                buffer[pos++] & 0xff) != 0) ? 1 : 0;
            recalcengine.pushValue(scratch, 0);
            continue;

          case 30:
            scratch.setInt(readChar());
            recalcengine.pushValue(scratch, 0);
            continue;

          case 31:
            scratch.type = 1;
            scratch.number = readDouble();
            recalcengine.pushValue(scratch, 0);
            continue;

          case 32: {
            pos += 7;
            CellMatrix cellmatrix = new CellMatrix();
            endPos_ = readArrayValues(endPos_, cellmatrix);
            recalcengine.pushArray(cellmatrix, false, op, 0);
            continue;
          }

          case 33:
            recalcengine.pushFunction(readChar(), op, 0);
            continue;

          case 34: {
            int flags_constraint = buffer[pos++] & 0xff;
            recalcengine.pushVarFunction(readChar(), flags_constraint, op, 0);
            continue;
          }

          case 35: {
            NamedRef nameToken = null;
            int extIdx = readShortAt(0) - 1;
            if (!legacyFormat) {
              pos += 14;
              if (currentRef != null) {
                nameToken = new NamedRef(currentRef, null, currentRef.book.getDefinedName(currentRecord.C[extIdx]),
                  (short) 57, 0);
                nameToken.setTokenClass((short) (op & 0x60));
              }
            } else {
              pos += 4;
            }
            recalcengine.push(nameToken != null ? nameToken : new CellRefToken(workbook.G(extIdx), op, 0), 1);
            continue;
          }

          case 36:
            break;

          case 45:
            op -= 8;
            // falls through
          case 37:
            pos += readReference(0, true, baseOp == 45);
            recalcengine.pushArea(firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
            continue;

          case 38:
          case 39:
          case 40:
          case 41:
            pos += tokenSize(baseOp);
            continue;

          case 42:
          case 43:
            pos += legacyFormat ? tokenSize(baseOp) : (baseOp == 42 ? 3 : (baseOp == 43 ? 6 : (baseOp == 60 ? 17 : 20)));
            scratch.setError((short) 4);
            recalcengine.pushValue(scratch, 0);
            continue;

          case 44:
            op -= 8;
            break;

          case 46:
          case 47:
            pos += tokenSize(baseOp);
            continue;

          case 57: {
            int dot = readUnsignedShortAt(0);
            int nx;
            CellRef ref;
            if (!legacyFormat) {
              nx = readShortAt(10) - 1;
              pos += 24;
              if (dot > 0) {
                com.mirafen.MI nameRec = findRecord(dot);
                int refIdx = nameRec.D;
                NodeArray books = recalcengine.books;
                CellFormula book = (CellFormula) (refIdx < books.count ? books.items[refIdx] : null);
                nx = nameRec.C[nx];
                ref = recalcengine.getRef(book, -2, -2);
              } else {
                ref = resolveRange(-1, -2, -2);
              }
            } else {
              nx = readShortAt(2) - 1;
              pos += 6;
              NodeArray refs = this.refTable;
              CellRef cellref = (CellRef) (dot < refs.count ? refs.items[dot] : null);
              if (cellref.book.workbook != workbook) {
                nx = cellref.book.getDefinedName(nx).getIndex();
              }
              int refPos = cellref.getStatus();
              NodeArray refList = recalcengine.refs;
              ref = (CellRef) (refPos < refList.count ? refList.items[refPos] : null);
            }

            OB ob = null;
            DefinedName definedName = null;
            if (ref.book.workbook == workbook) {
              ob = workbook.G(nx);
            } else {
              definedName = ref.book.getDefinedName(nx);
            }
            recalcengine.push(new NamedRef(ref, ob, definedName, op, 0), 1);
            continue;
          }

          case 58:
          case 59: {
            boolean flag = baseOp == 59;
            int row = readUnsignedShortAt(0);
            int headerSize = 2;
            int refOffset = 2;
            if (legacyFormat) {
              if (this.refTable == null) {
                recalcengine.getRef(recalcengine.findBook(workbook, false, null, workbook), 0, 0);
                continue;
              }
              NodeArray refs = this.refTable;
              CellRef cellref;
              if ((cellref = (CellRef) (row < refs.count ? refs.items[row] : null)) == null) {
                recalcengine.getRef(recalcengine.findBook(workbook, false, null, workbook), 0, 0);
                continue;
              }
              int refPos = cellref.getStatus();
              NodeArray refList = recalcengine.refs;
              CellRef target = (CellRef) (refPos < refList.count ? refList.items[refPos] : null);
              pos += headerSize + readReference(refOffset, flag, (flagsArg & 2) == 0);
              if (flag) {
                recalcengine.pushArea3d(target, firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
                continue;
              }
              recalcengine.pushCell3d(target, firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
              continue;
            }
            CellRef ref = resolveRange((short) row, readUnsignedShortAt(10), readUnsignedShortAt(12));
            pos += 14 + readReference(14, flag, (flagsArg & 2) == 0);
            if (flag) {
              recalcengine.pushArea3d(ref, firstRow, firstCol, lastRow, lastCol, firstRowFlag, firstColFlag, lastRowFlag, lastColFlag, op, 0);
              continue;
            }
            recalcengine.pushCell3d(ref, firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
            continue;
          }

          case 60:
          case 61:
            pos += legacyFormat ? tokenSize(baseOp) : (baseOp == 42 ? 3 : (baseOp == 43 ? 6 : (baseOp == 60 ? 17 : 20)));
            scratch.setError((short) 4);
            recalcengine.pushValue(scratch, 0);
            continue;

          default:
            for (Operator other = Operator.first; other != null; other = other.next) {
              if (other.opcode == op) {
                try {
                  recalcengine.pushOperator(other, 0);
                  continue tokens;
                } catch (Throwable ex) {
                }
              }
            }
            recalcengine.begin(hasArray);
            scratch.setError((short) 8);
            recalcengine.pushValue(scratch, 0);
            continue;
        }
        // single cell reference (tokens 36 and 44)
        pos += readReference(0, false, baseOp == 44);
        recalcengine.pushCell(firstRow, firstCol, firstRowFlag, firstColFlag, op, 0);
      }
      ParsedFormula parsedformula = recalcengine.finish();
      if (hasArray) {
        parsedformula.setArrayRange(recalcengine, startRow, startCol, endRow, endCol);
      }
      return parsedformula;
    } catch (Exception exception) {
      recalcengine.begin(false);
      scratch.setError((short) 8);
      recalcengine.pushValue(scratch, 0);
    }

    return recalcengine.finish();
  }

  public final void I(com.mirafen.B_2 binaryreader) throws java.io.IOException {
    int numRecords = binaryreader.O();
    if (numRecords > 0) {
      this.scratchBuffer = new byte[384];
      this.formulas = new ParsedFormula[numRecords];
      for (int i = 0; i < numRecords; i++) {
        int recId = binaryreader.W();
        int size = binaryreader.W();
        if (size > this.scratchBuffer.length) {
          this.scratchBuffer = new byte[size];
        }
        binaryreader.Z(this.scratchBuffer, size);
        this.formulas[i] = (ParsedFormula) I(this.scratchBuffer, 0, recId, size, null, 0, 0, 0);
      }
    }
  }

  public final void I(boolean global, boolean newFormat, String s, String as[]) {
    if (this.nameList == null) {
      this.nameList = new DependencyList();
    }
    CellFormula cellformula = new CellFormula(context);
    cellformula.addIn = newFormat;
    cellformula.setPath(s);
    if (!newFormat) {
      cellformula.workbook = global ? workbook : context.workbooks.find(s);
    }
    int j = as == null ? 0 : as.length;
    DependencyList books;
    for (int i = 0; i < j; i++) {
      TextOperand axisentry = new TextOperand(as[i]);
      cellformula.sheets.add(axisentry);
      axisentry.setIndex(i);
    }
    int refIdx = context.books.add(cellformula);
    cellformula.setIndex(refIdx);
    lastName = refIdx < ((books = context.books).count) ? ((CellFormula) books.items[refIdx]) : null;
    lastName.attach(workbook);
    if (lastName != cellformula) {
      for (int k = 0; k < j; k++) {
        TextOperand axisentry = cellformula.getSheet(k);
        axisentry.setIndex(lastName.sheetIndex(axisentry.name));
      }

    }
    nameList.add((CellBase) (currentName = cellformula));
    context.refresh();
  }

  public final void I(FB fb, boolean new_format) {
    RecalcEngine rc = this.context;

    rc.reset();
    rc.selfReferenced = false;
    rc.links.clearMarks();
    rc.books.clearMarks();
    rc.refs.clearMarks();

    this.workbook.Z(fb, new_format, false);
    if (new_format) {
      for (int i = rc.refs.count; i-- > 0;) {
        NodeArray nodearray = rc.refs;
        CellBase node = i >= nodearray.count ? null : nodearray.items[i];
        if (!((StatefulNode) node).isDirty()) {
          ((CellRef) node).book.markUsed();
        }
      }

      for (int i = rc.books.count; i-- > 0;) {
        NodeArray nodearray1 = rc.books;
        CellBase node2 = i >= nodearray1.count ? null : nodearray1.items[i];
        if (!((StatefulNode) node2).isDirty()) {
          ((CellFormula) node2).names.compact(0);
          ((CellFormula) node2).sheets.compact(((CellFormula) node2).sheets.count);
        }
      }

      this.linkCount = rc.links.compact(0);
      rc.books.compact(0);
      rc.refs.compact(0);
    } else {
      this.nameCount = rc.selfReferenced ? 1 : 0;
      for (int i = 0; i < this.context.books.count; i++) {
        NodeArray nodearray2 = this.context.books;
        CellBase node1 = i >= nodearray2.count ? null : nodearray2.items[i];
        if (!((StatefulNode) node1).isDirty()) {
          ((StatefulNode) node1).setIndex(this.nameCount++);
        }
        for (int j = 0; j < ((CellFormula) node1).sheetCount(); j++) {
          TextOperand node3 = ((CellFormula) node1).getSheet(j);
          if (node3.isReferenced()) {
            node3.setIndex(this.nameCount++);
          }
        }

        ((CellFormula) node1).names.compact(0);
      }
    }
  }

  public final void I(FB fb, com.mirafen.D_2 binarywriter) throws java.io.IOException {
    this.I(fb, false);
    if (this.nameCount > 0) {
      TextBuffer textbuffer = new TextBuffer();
      BaseSpec basespec = this.workbook.w().F();
      binarywriter.I((short) 22);
      binarywriter.Z((short) this.nameCount);
      binarywriter.Z();
      if (this.context.selfReferenced) {
        binarywriter.I((short) 23);
        binarywriter.I((byte) 1);
        binarywriter.I((byte) 4);
        binarywriter.Z();
      }

      for (int i = 0; i < this.context.books.count; i++) {
        textbuffer.reset();
        NodeArray nodearray = this.context.books;
        CellFormula cellformula = i >= nodearray.count ? null : (CellFormula) nodearray.items[i];
        boolean flag = cellformula.workbook != this.workbook;
        boolean flag1 = cellformula.isComputed() || cellformula.addIn;
        if (flag1) {
          binarywriter.I((short) 23);
        }
        if (cellformula.addIn) {
          binarywriter.I((byte) 1);
          binarywriter.I((byte) 58);
          binarywriter.Z();
        } else if (flag) {
          // encode the external path: drive, root, separators and parent steps
          basespec.setText(cellformula.getPath());
          char c = basespec.peek();
          if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') || basespec.peekAt(1) != ':') {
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
          int j = textbuffer.length;
          textbuffer.append('[');
          char c1;
          while ((c1 = basespec.next()) != 0) {
            if (c1 == '/' || c1 == '\\' || c1 == ':') {
              textbuffer.append('\003');
            } else if (c1 == '.' && basespec.peek() == '.') {
              char c3 = basespec.peekAt(1);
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
          if (flag1) {
            binarywriter.I((byte) (textbuffer.length - 1));
            binarywriter.I((byte) 1);
            binarywriter.I(textbuffer.chars, 0, j);
            binarywriter.I(textbuffer.chars, j + 1, (textbuffer.length - j) - 2);
            binarywriter.Z();
          }
        } else if (flag1) {
          binarywriter.I((byte) 1);
          binarywriter.I((byte) 4);
          binarywriter.Z();
        }
        int k = textbuffer.length;
        for (int l = 0; l < cellformula.sheetCount(); l++) {
          TextOperand axisentry = cellformula.getSheet(l);
          if (axisentry.isExported()) {
            binarywriter.I((short) 23);
            if (!flag && fb != null && l == fb.L()) {
              binarywriter.Z((short) 513);
            } else {
              textbuffer.append(axisentry.name);
              if (textbuffer.length >= 255) {
                textbuffer.length = 254;
              }
              binarywriter.I((byte) (textbuffer.length + 1));
              binarywriter.I((byte) (flag ? 1 : 3));
              binarywriter.I(textbuffer.chars, textbuffer.length);
              textbuffer.length = k;
            }
            binarywriter.Z();
          }
        }

        for (int i1 = 0; i1 < cellformula.definedNameCount(); i1++) {
          DefinedName definedName = cellformula.getDefinedName(i1);
          if (definedName.isComputed()) {
            basespec.setText(definedName.name);
            int j1 = basespec.length;
            binarywriter.I((short) 35);
            binarywriter.Z((short) (definedName.fileLevel ? 1 : 0));
            binarywriter.I(0);
            binarywriter.I((byte) j1);
            binarywriter.I(definedName.name, j1);
            int k1 = binarywriter.I(definedName.formula, 0, 0, 0);
            if (k1 > 0) {
              binarywriter.Z((short) k1);
              binarywriter.C();
            } else {
              binarywriter.Z((short) 2);
              binarywriter.I((byte) 28);
              binarywriter.I((byte) 23);
            }
            binarywriter.Z();
          }
        }

      }

      this.workbook.w().release(basespec);
    }
  }

  public final void I(com.mirafen.D_2 binarywriter) throws java.io.IOException {
    if (linkCount > 0) {
      binarywriter.I((short) 32505);
      binarywriter.I(linkCount);
      for (int l = 0; l < context.links.count; l++) {
        NodeArray nodearray = context.links;
        CellBase node = l >= nodearray.count ? null : nodearray.items[l];
        if (((StatefulNode) node).isComputed()) {
          binarywriter.Z((short) binarywriter.I((com.mirafen.XI) node, 0, 0, 0));
          binarywriter.Z((short) binarywriter.Z);
          binarywriter.C();
        }
      }
      binarywriter.Z();
    }
  }

  public final void Z(com.mirafen.D_2 binarywriter) throws java.io.IOException {
    this.I((FB) null, true);
    BaseSpec basespec = this.workbook.w().F();
    RecalcEngine rc = this.context;
    for (int i = 0; i < rc.books.count; i++) {
      NodeArray nodearray = rc.books;
      CellBase node = i >= nodearray.count ? null : nodearray.items[i];
      if (((StatefulNode) node).isComputed()) {
        this.endPos = 0;
        binarywriter.I((short) 430);
        if (((CellFormula) node).workbook == this.workbook) {
          binarywriter.Z((short) this.workbook.U());
          binarywriter.I((byte) 1);
          binarywriter.I((byte) 4);
        } else if (((CellFormula) node).addIn) {
          binarywriter.Z((short) 1);
          binarywriter.I((byte) 1);
          binarywriter.I((byte) 58);
        } else {
          TextBuffer textbuffer = binarywriter.L;
          basespec.setText(((CellFormula) node).getPath());
          textbuffer.start('\001');
          while (!basespec.atEnd()) {
            char c = basespec.peek();
            if (c == '/' || c == '\\' || c == ':') {
              if (basespec.peekAt(1) == c) {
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
              if (c != '.' || basespec.position != 0 && (c1 = basespec.peekAt(-1)) != '/' && c1 != '\\' && c1 != ':' && basespec.peekAt(-1) != ':'
                  || basespec.peekAt(1) != '.') {
                if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') || basespec.peekAt(1) != ':') {
                  textbuffer.append(c);
                  basespec.advance();
                } else {
                  textbuffer.append('\001');
                  textbuffer.append(Character.toUpperCase(c));
                  basespec.position += basespec.peekAt(2) != '\\' ? 2 : 3;
                }
              } else {
                char c4 = basespec.peekAt(2);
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
          binarywriter.Z((short) ((CellFormula) node).sheets.count);
          binarywriter.I(textbuffer);
          for (int l = 0; l < ((CellFormula) node).sheets.count; l++) {
            TextOperand node2 = ((CellFormula) node).getSheet(l);
            binarywriter.I(node2.name);
          }
        }
        binarywriter.Z();
        for (int j = 0; j < ((CellFormula) node).definedNameCount(); j++) {
          DefinedName definedName = ((CellFormula) node).getDefinedName(j);
          if (definedName.isComputed()) {
            binarywriter.I((short) 35);
            binarywriter.Z((short) (definedName.fileLevel ? 1 : 0));
            binarywriter.I(0);
            int k = definedName.name.length();
            binarywriter.I((byte) k);
            binarywriter.I(definedName.name, k);
            int i1 = binarywriter.I(definedName.formula, 0, 0, 0);
            if (i1 > 0) {
              binarywriter.Z((short) i1);
              binarywriter.C();
            } else if (((CellFormula) node).addIn) {
              binarywriter.Z((short) 0);
            } else {
              binarywriter.Z((short) 2);
              binarywriter.I((byte) 28);
              binarywriter.I((byte) 23);
            }
            binarywriter.Z();
          }
        }
      }
    }

    int l1 = 0;
    for (int k1 = rc.refs.count; k1-- > 0;) {
      NodeArray nodearray1 = rc.refs;
      CellBase node1 = k1 >= nodearray1.count ? null : nodearray1.items[k1];
      if (((CellRef) node1).isComputed()) {
        l1++;
      }
    }

    if (l1 > 0) {
      binarywriter.I((short) 23);
      binarywriter.Z((short) l1);
      for (int l2 = 0; l2 < rc.refs.count; l2++) {
        NodeArray nodearray2 = rc.refs;
        CellBase node3 = l2 >= nodearray2.count ? null : nodearray2.items[l2];
        if (((StatefulNode) node3).isComputed()) {
          CellFormula cellformula = ((CellRef) node3).book;
          binarywriter.Z((short) cellformula.getStatus());
          int i2 = ((CellRef) node3).firstSheet;
          for (int j2 = 0; j2 < 2;) {
            if (cellformula.workbook != this.workbook && i2 >= 0) {
              i2 = ((CellFormula) cellformula).getSheet(i2).getIndex();
            }
            binarywriter.Z((short) i2);
            i2 = ((CellRef) node3).lastSheet;
            j2++;
          }

        }
      }

      binarywriter.Z();
    }
    this.workbook.w().release(basespec);
  }

}
