/*
 * Represents a model cell whose 16-bit flags pack a 12-bit format index in the low bits with the
 * state bits 0x1000, 0x2000 and 0x4000. evaluate and copy duplicate it into another sheet: they
 * copy the base data first and then the index, which is remapped between format tables when the
 * range asks for it. parseRecord and writeRecord convert the value to and from an 8-byte form.
 * That form is either a number handled by DoubleCodec, or a tagged boolean or error marked by 0xff
 * in bytes 6 and 7. toRk tries the compact 32-bit RK form. Row and column are both reported as -1.
 */
package com.mirafen;

public class GraphicObject extends app.model.Cell
{
  public GraphicObject( Sheet base)
  {
    this.sheet = base;
    // Without an explicit index, the object starts with format index 15.
    setIndex( 15);
  }

  public GraphicObject( Sheet base, int index)
  {
    this.sheet = base;
    setIndex( index);
  }

  public final void reset()
  {
    clear();
  }

  public app.model.CellBase evaluate( app.model.DateTimeVariant context)
      throws CellException
  {
    // The context must be a CellRange, and its start sheet receives the copy, so evaluate returns
    // a duplicate rather than a computed value.
    CellRange copyContext = (CellRange)context;
    GraphicObject result = new GraphicObject( copyContext.start);
    result.copy( this, context);
    return result;
  }

  public void copy( app.model.CellBase source, app.model.DateTimeVariant context)
      throws CellException
  {
    GraphicObject object = (GraphicObject)source;
    super.copyFrom( object);
    copyState( object, (CellRange)context);
  }

  public final void copyState( GraphicObject source, CellRange context)
      throws CellException
  {
    // When isSheetUnused is false, the source index is kept as it is; otherwise it is resolved
    // from endSheet's format table into startSheet's.
    if( !context.isSheetUnused())
    {
      setIndex( source.flags & 0xfff);
    }
    else
    {
      setIndex( context.startSheet.cellFormats.resolveEntry(
          context.endSheet.cellFormats, source.flags & 0xfff, context));
    }
  }

  public final void copyBase( app.model.Cell value)
  {
    super.copyFrom( value);
  }

  /**
   * Reports no row (-1); getCol does the same.
   */
  public int getRow()
  {
    return -1;
  }

  public CellPainter getExpression()
  {
    return null;
  }

  public int getCol()
  {
    return -1;
  }

  private final ExpressionRecord lookupStyle( Sheet sheet)
  {
    Workbook book = sheet.book;
    return book.getExpression( book.getCellFormat( this)
        .colorId);
  }

  public final app.model.NumberFormat2 getStyle(

)
  {
    Workbook book = this.sheet.book;
    return book.getNumberFormatByHandle(
        this);

  }

  final boolean hasStyle( Sheet sheet)
  {
    // True when the expression record chosen by the cell format's colorId has an expression.
    return lookupStyle( sheet).expression !=
        null;
  }

  public boolean isVisible()
  {
    return false;
  }

  public final boolean isFilled()
  {
    // Bit 0x1000 of flags, above the 12 index bits.
    boolean flag = ( flags & 0x1000) != 0;
    if( flag == true)
    {return getExpression().isHidden();}
    return false;
  }

  public final boolean isSheetActive()
  {
    return this.sheet.suspended;
  }

  public final void markLocked()
  {
    // Clears both 0x2000 and 0x4000 before setting 0x2000, so locking also drops the selected bit;
    // unmarkLocked clears both bits.
    flags = (short) ((flags & 0xffff9fff) | 0x2000);
  }

  public final void unmarkLocked()
  {
    flags &= 0x9fff;
  }

  public final void markSelected()
  {
    flags =
        (short) (flags | 0x4000);
  }

  public final void parseRecord( byte data[])
  {
    // bytes 6 and 7 set to 0xff mark a boolean or error value instead of a number
    boolean flag = ( data[ 6] & 255) == 255;
    if( flag && (data[ 7] & 255) ==
        255)
    {boolean value;
      // data[0] tags the kind: 1 is a boolean (data[2] nonzero means true, stored as 1.0 or 0.0
      // with type 3) and 2 is an error code in data[2]; any other tag leaves the cell unchanged.
      switch( (data[ 0] & 255))
      {

        case 1:
          value = data[ 2] != 0;
          type = 3;
          number = value ? 1.0D : 0.0D;
          return;

        case 2:
          setError( RecordReader.errorValue( data[ 2]));
          break;

        default:
          break;
      }
    }
    else
    {type = 1; number = app.model.DoubleCodec.decode( data, 0);}
  }

  public final void writeRecord( byte data[], int offset)
  {
    if( type == 1)
    {app.model.DoubleCodec.encode( number, data, offset);
      return;
    }
    // Non-numbers have bytes 0 to 5 zeroed (the pre-decrement writes 5 down to 0), bytes 6 and 7
    // set to 0xff, then the tag. A true boolean gives 01 00 01 00 00 00 ff ff, and type 2 keeps
    // tag 0.
    int index = 6;
    do
      data[ offset + --index] = 0;
    while( index > 0);
    data[ offset + 7] = -1;
    data[ offset + 6] = -1;
    if( type != 2)
    {if( type == 3)
      {data[ offset] = 1;
        data[ offset + 2] = (byte) (number != 0.0D ? 1 : 0);
      }
      else
      if( type == 4)
      {data[ offset] = 2;
        data[ offset + 2] = (byte) errorCode( getErrorCode());
      }
    }
  }

  /**
   * The number packed as an RK value into rk[0] (the inverse of RecordReader.readRkNumber);
   * false when the cell holds no number or no RK value gives it back exactly.
   */
  public final boolean toRk( int rk[])
  {
    if( type != 1)
      return false;
    for( int scaled = 0; scaled < 2; scaled++)
    {
      double value = scaled == 0 ? number : number * 100.0D;
      long bits = Double.doubleToLongBits( value);
      int packed;
      // Integer branch: the value fits a signed 30-bit range, so the shift by 2 cannot overflow;
      // 5.0 packs as 5<<2|2 = 22.
      if( value == Math.rint( value) && value >= -536870912.0D && value <= 536870911.0D)
        packed = (int) value << 2 | 2;
      else
      if( ( bits & 0x3ffffffffL) == 0)
        packed = (int) ( bits >>> 32);
      else
        continue;
      // Bit 0 marks the divided-by-100 form, and the round trip below rejects any packing that
      // does not give back the exact number.
      packed |= scaled;
      double back = ( packed & 2) != 0 ? (double) ( packed >> 2) : Double.longBitsToDouble( (long) ( packed & -4) << 32);
      if( ( packed & 1) != 0)
        back /= 100.0D;
      if( back == number)
      {rk[ 0] = packed;
        return true;
      }
    }
    return false;
  }

  final void setIndex( int index)
  {
    // index is not masked, so it must fit in 12 bits to leave the flag bits intact.
    flags = (short)
        ((flags & 0xfffff000) | index);
  }

  public void setShape( CellPainter expression)
  {
  }

  public void setOffset( int x, int y)
  {
  }

  public Sheet sheet;
  public short flags;
}
