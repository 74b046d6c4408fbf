package formula;

import app.model.Cell;
import app.model.CellMatrix;
import app.model.TextBuffer;
import com.mirafen.Workbook;

/**
 * Byte buffer of a formula in the file format. Tokens write themselves through emit; jumps to a
 * later token are patched when write marks that token's start. Version 1 and 2 are the two binary
 * file layouts, version 3 the engine's own one. The read helpers serve ReferenceTable.
 */
public class Emitter {
  public byte[] buffer;
  public int pos;
  public short version_;
  // version 2 or 3; isVersion3 lifts the limits
  public boolean legacyFormat;
  public boolean isVersion3;
  public int flagsIn;
  public int rowBase;
  public int colBase;
  public Workbook workbook;
  // array constant values, written after the formula
  public Emitter pendingFormula;
  // set when a token is written that the target version lacks
  public boolean flagged;
  public int maxIndex = 0x3fffffff;
  public int maxCol = 0x7fff;
  public int minIndex;
  public int minRef;
  // the last reference read
  public int firstRow, firstCol, lastRow, lastCol;
  public boolean firstRowFlag, firstColFlag, lastRowFlag, lastColFlag;
  private int kindPos;
  private Node2[] jumpTargets = new Node2[8];
  private int[] jumpPos = new int[8];
  private int jumpCount;

  public Emitter() {
  }

  public Emitter(byte[] buffer) {
    this.buffer = buffer;
  }

  public final void ensure(int size) {
    if (pos + size > buffer.length) {
      byte[] b = new byte[Math.max(pos + size, buffer.length * 2)];
      System.arraycopy(buffer, 0, b, 0, pos);
      buffer = b;
    }
  }

  public final void writeKind(int kind) {
    kindPos = pos;
    writeByte(kind);
  }

  public final void writeByte(int value) {
    ensure(1);
    buffer[pos++] = (byte) value;
  }

  /** Two bytes, low byte first. */
  public final void writeInt(int value) {
    writeByte(value);
    writeByte(value >> 8);
  }

  /** Four bytes, low byte first. */
  public final void skip(int value) {
    writeInt(value);
    writeInt(value >> 16);
  }

  /** count zero bytes */
  public final void writeOpcode(int count) {
    while (count-- > 0) {
      writeByte(0);
    }
  }

  public final void writeDouble(double d) {
    long bits = Double.doubleToLongBits(d);
    skip((int) bits);
    skip((int) (bits >> 32));
  }

  public final void writeBuffered(byte[] bytes, int count) {
    ensure(count);
    System.arraycopy(bytes, 0, buffer, pos, count);
    pos += count;
  }

  /**
   * Text with a one-byte length, or two bytes when longLength is set in versions 2 and 3. These
   * add an option byte, 1 for two-byte characters.
   */
  public final void writeChars(char[] chars, boolean longLength) {
    int n = chars.length;
    boolean wide = false;
    for (int i = 0; i < n; i++) {
      wide |= chars[i] > 0xff;
    }
    if (longLength && textFlags()) {
      writeInt(n);
    } else {
      writeByte(n);
    }
    if (textFlags()) {
      writeByte(wide ? 1 : 0);
    }
    for (int i = 0; i < n; i++) {
      if (wide && textFlags()) {
        writeInt(chars[i]);
      } else {
        writeByte(chars[i]);
      }
    }
  }

  // Versions 2 and 3; told by version_ alone, which is all an array constant's buffer is given.
  private final boolean textFlags() {
    return version_ == 2 || version_ == 3;
  }

  public final void readStringValue(TextBuffer out, boolean longLength) {
    int n = longLength && legacyFormat ? readChar() : buffer[pos++] & 0xff;
    boolean wide = legacyFormat && (buffer[pos++] & 1) != 0;
    out.ensureCapacity(n);
    for (int i = 0; i < n; i++) {
      out.append((char) (wide ? readChar() : buffer[pos++] & 0xff));
    }
  }

  /** Values of an array constant, as ReferenceTable reads them back. */
  public final void writeMatrix(CellMatrix grid) {
    int rows = grid.getRows();
    int cols = grid.getCols();
    writeByte(textFlags() ? cols - 1 : cols);
    writeInt(textFlags() ? rows - 1 : rows);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        Cell cell = grid.getCell(r, c);
        switch (cell.type) {
          case 1:
            writeByte(1);
            writeDouble(cell.number);
            break;
          case 2:
            writeByte(2);
            writeChars(cell.text.toString().toCharArray(), true);
            break;
          case 3:
            writeByte(4);
            writeByte(cell.number != 0.0 ? 1 : 0);
            writeOpcode(7);
            break;
          case 4:
            writeByte(16);
            writeByte(Cell.errorCode((short) cell.number));
            writeOpcode(7);
            break;
          default:
            writeOpcode(9);
            break;
        }
      }
    }
  }

  /**
   * Leaves two bytes for the distance to target, patched when write reaches it: the bytes from
   * after the field to target, plus adjust. A null target is the end of the formula.
   */
  public final void emitChild(Node2 target, int adjust) {
    if (jumpCount == jumpPos.length) {
      jumpTargets = (Node2[]) app.model.CellBase.growArray(Node2.class, jumpTargets, jumpCount + 1, jumpCount);
      int[] p = new int[jumpCount * 2];
      System.arraycopy(jumpPos, 0, p, 0, jumpCount);
      jumpPos = p;
    }
    jumpTargets[jumpCount] = target;
    jumpPos[jumpCount++] = pos;
    writeInt(adjust);
  }

  /** Marks the start of node, patching the jumps to it. */
  public final void write(Node2 node) {
    for (int i = jumpCount; i-- > 0;) {
      if (jumpTargets[i] == node) {
        int at = jumpPos[i];
        int d = pos - at - 2 + (buffer[at] & 0xff | buffer[at + 1] << 8);
        buffer[at] = (byte) d;
        buffer[at + 1] = (byte) (d >> 8);
        jumpTargets[i] = jumpTargets[--jumpCount];
        jumpPos[i] = jumpPos[jumpCount];
      }
    }
  }

  public final void writeRef(int row, int col, boolean rowRel, boolean colRel, int mask, short errKind) {
    writeRef(row, col, row, col, rowRel, colRel, rowRel, colRel, mask, errKind, false);
  }

  public final void writeRef(int row1, int col1, int row2, int col2, boolean rowRel1, boolean colRel1,
      boolean rowRel2, boolean colRel2, int mask, short errKind) {
    writeRef(row1, col1, row2, col2, rowRel1, colRel1, rowRel2, colRel2, mask, errKind, true);
  }

  /**
   * Relative parts are held as offsets. Unless flag bit 2 of flagsIn is clear (shared layout)
   * they become positions from rowBase and colBase. A part that does not fit turns the token into
   * errKind, keeping its class.
   */
  private final void writeRef(int row1, int col1, int row2, int col2, boolean rowRel1, boolean colRel1,
      boolean rowRel2, boolean colRel2, int mask, short errKind, boolean area) {
    boolean offsets = (flagsIn & 2) == 0;
    int[] rows = {fit(row1, rowRel1, offsets, rowBase, 0x3fffffff, maxIndex, minIndex),
        fit(row2, rowRel2, offsets, rowBase, 0x3fffffff, maxIndex, minIndex)};
    int[] cols = {fit(col1, colRel1, offsets, colBase, 0x7fff, maxCol, minRef),
        fit(col2, colRel2, offsets, colBase, 0x7fff, maxCol, minRef)};
    boolean[] rowRel = {rowRel1, rowRel2};
    boolean[] colRel = {colRel1, colRel2};
    int n = area ? 2 : 1;
    boolean bad = false;
    for (int i = 0; i < n; i++) {
      bad |= rows[i] == Integer.MIN_VALUE || cols[i] == Integer.MIN_VALUE;
      int flags = (rowRel[i] ? 2 : 0) | (colRel[i] ? 1 : 0);
      int row = rows[i] & maxIndex;
      if (isVersion3) {
        skip(row | flags << 30);
      } else {
        writeInt(legacyFormat ? row : row | flags << 14);
      }
    }
    for (int i = 0; i < n; i++) {
      int col = cols[i] & maxCol;
      if (legacyFormat && !isVersion3) {
        int flags = (rowRel[i] ? 2 : 0) | (colRel[i] ? 1 : 0);
        writeInt(col | flags << 14);
      } else if (isVersion3) {
        writeInt(col);
      } else {
        writeByte(col);
      }
    }
    if (bad) {
      buffer[kindPos] = (byte) (buffer[kindPos] & 0x60 | errKind & 0x1f);
    }
  }

  // the value to write, or MIN_VALUE when it does not fit
  private static int fit(int v, boolean rel, boolean offsets, int base, int wrap, int max, int min) {
    if (rel) {
      if (offsets) {
        // a signed offset, kept as it is in version 3
        v = min != 0 && (v & (wrap + 1) >> 1) != 0 ? v | ~wrap : v;
        return min != 0 && (v < min || v > ~min) ? Integer.MIN_VALUE : v;
      }
      v = v + base & wrap;
    }
    // the open end (wrap) is capped to the format's last row or column
    return v == wrap ? max : v > max ? Integer.MIN_VALUE : v;
  }

  /** Reads the reference at pos + offset and returns its size; relative parts become offsets. */
  public final int readReference(int offset, boolean area, boolean offsets) {
    int p = pos;
    pos += offset;
    int n = area ? 2 : 1;
    int[] rows = new int[2];
    int[] cols = new int[2];
    int[] flags = new int[2];
    for (int i = 0; i < n; i++) {
      int row = isVersion3 ? readInt32() : readChar();
      flags[i] = legacyFormat && !isVersion3 ? 0 : row >>> (isVersion3 ? 30 : 14);
      rows[i] = row & maxIndex;
    }
    for (int i = 0; i < n; i++) {
      int col = legacyFormat ? readChar() : buffer[pos++] & 0xff;
      if (legacyFormat && !isVersion3) {
        flags[i] = col >>> 14;
      }
      cols[i] = col & maxCol;
    }
    // a whole row or column: the format's last one widens to the open end
    if (area && rows[0] == 0 && rows[1] == maxIndex) {
      rows[1] = 0x3fffffff;
    }
    if (area && cols[0] == 0 && cols[1] == maxCol) {
      cols[1] = 0x7fff;
    }
    int size = pos - p - offset;
    pos = p;
    firstRowFlag = (flags[0] & 2) != 0;
    firstColFlag = (flags[0] & 1) != 0;
    firstRow = unfit(rows[0], firstRowFlag, offsets, rowBase, 0x3fffffff, minIndex);
    firstCol = unfit(cols[0], firstColFlag, offsets, colBase, 0x7fff, minRef);
    if (area) {
      lastRowFlag = (flags[1] & 2) != 0;
      lastColFlag = (flags[1] & 1) != 0;
      lastRow = unfit(rows[1], lastRowFlag, offsets, rowBase, 0x3fffffff, minIndex);
      lastCol = unfit(cols[1], lastColFlag, offsets, colBase, 0x7fff, minRef);
    }
    return size;
  }

  private static int unfit(int v, boolean rel, boolean offsets, int base, int wrap, int min) {
    if (!rel) {
      return v;
    }
    if (offsets) {
      return ((v & min) != 0 ? v | min : v) & wrap;
    }
    return v - base & wrap;
  }

  /** Size of a token's data after its kind byte. */
  public final int tokenSize(short kind) {
    int ref = isVersion3 ? 6 : legacyFormat ? 4 : 3;
    switch (kind) {
      case 38:
      case 39:
      case 40:
        return 6;
      case 42:
      case 44:
        return ref;
      case 43:
      case 45:
        return ref * 2;
      case 58:
      case 60:
        return ref + 2;
      case 59:
      case 61:
        return ref * 2 + 2;
      default:
        return 2;
    }
  }

  public final int readUnsignedShortAt(int offset) {
    return buffer[pos + offset] & 0xff | (buffer[pos + offset + 1] & 0xff) << 8;
  }

  public final short readShortAt(int offset) {
    return (short) readUnsignedShortAt(offset);
  }

  public final int readChar() {
    int v = readUnsignedShortAt(0);
    pos += 2;
    return v;
  }

  private final int readInt32() {
    return readChar() | readChar() << 16;
  }

  public final double readDouble() {
    long low = readInt32() & 0xffffffffL;
    return Double.longBitsToDouble(low | (long) readInt32() << 32);
  }
}
