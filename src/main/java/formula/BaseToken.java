package formula;

import app.model.CellBase;

/**
 * Root of the formula engine's objects. kindName names a token kind by its file-format code.
 */
public class BaseToken extends CellBase {
  private static final String[] KINDS = {null, "Exp", "Tbl", "Add", "Sub", "Mul", "Div", "Power",
      "Concat", "LT", "LE", "EQ", "GE", "GT", "NE", "Isect", "Union", "Range", "Uplus", "Uminus",
      "Percent", "Paren", "MissArg", "Str", null, "Attr", "Sheet", "EndSheet", "Err", "Bool", "Int",
      "Num", "Array", "Func", "FuncVar", "Name", "Ref", "Area", "MemArea", "MemErr", "MemNoMem",
      "MemFunc", "RefErr", "AreaErr", "RefN", "AreaN", "MemAreaN", "MemNoMemN", null, null, null,
      null, null, null, null, null, null, "NameX", "Ref3d", "Area3d", "RefErr3d", "AreaErr3d"};

  /**
   * The class bits (0x20, 0x40) are dropped: 0x44 gives "Ref". Unknown kinds give their number.
   */
  public static final String kindName(short kind) {
    int k = kind >= 0x40 ? kind & 0x1f | 0x20 : kind;
    return k >= 0 && k < KINDS.length && KINDS[k] != null ? KINDS[k] : String.valueOf(kind);
  }
}
