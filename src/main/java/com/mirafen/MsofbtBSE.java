/*
 * Reference-counted entry of a blip store. m_nSize is the count; it starts at 1, retain increments
 * it, and release decrements it and removes the entry from its owner when it reaches zero.
 * evaluate and copy duplicate the blip reference, type, usage flags, text and data. compareIn
 * returns 0 when all five match and 1 otherwise.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.DateTimeVariant;
import java.io.Serializable;

public class MsofbtBSE extends app.model.StatefulNode
  implements Serializable
{
  short m_nBlipTypeWin32 = 0;
  Guid   m_Suid;
  Guid m_Uid = null;
  String  m_text;
  byte[]  m_data;
  int blipRef;
  int dataOffset;
  int dataLength;
  int delayOffset;
  int delayLength;
  int reserved;
  int refCountHint;
  short usageFlags;
  transient int m_nSize;
  BlipStoreIndex owner;

  public MsofbtBSE()
  {
    this.m_Suid = null;
    this.m_nSize = 1;
    this.usageFlags = 0;
  }

  public int retain()
  {
    return ++this.m_nSize;
  }

  public CellBase evaluate(DateTimeVariant context)
  {
    // The clone gets no owner and starts with a count of 1, because copy moves neither field.
    MsofbtBSE bse = new MsofbtBSE();
    bse.copy(this, context);
    return bse;
  }

  public int compareIn(CellBase other, DateTimeVariant context)
  {
    MsofbtBSE  bse = (MsofbtBSE) other;
    return (this.blipRef == bse.blipRef) &&(this.m_nBlipTypeWin32 == bse.m_nBlipTypeWin32) &&(this.usageFlags == bse.usageFlags) && (this.m_text.equals(bse.m_text)) && arraysEqual(this.m_data, bse.m_data) ? 0 : 1;
  }

  public void copy(CellBase other, DateTimeVariant context)
  {
    MsofbtBSE  bse = (MsofbtBSE) other;
    this.blipRef = bse.blipRef;
    this.m_nBlipTypeWin32 = bse.m_nBlipTypeWin32;
    this.usageFlags = bse.usageFlags;
    this.m_text = bse.m_text;
    // The array reference is shared, not duplicated, so both entries see later changes to its
    // bytes.
    this.m_data = bse.m_data;
  }

  public int release()
  {
    this.m_nSize -= 1;
    // Without an owner the count can reach zero and below with no removal.
    if ((this.m_nSize == 0) && (this.owner != null)) {
      this.owner.removeBse(this);
    }
    return this.m_nSize;
  }
}
