/*
 * Event carrying the text a View is about to edit: listeners read or replace that text through
 * getEditString and setEditString, which act directly on the TextBuffer given at construction, and
 * can mark the edit canceled.
 */
package com.mirafen;

import app.model.TextBuffer;
import java.util.EventObject;

public class StartEditEvent
  extends EventObject
{
  private TextBuffer editRecord;
  private boolean canceled = false;
  
  StartEditEvent(View paramView, TextBuffer paramTextBuffer)
  {
    super(paramView);
    this.editRecord = paramTextBuffer;
  }
  
  public final boolean isCanceled()
  {
    return this.canceled;
  }
  
  public final String getEditString()
  {
    return this.editRecord.toString();
  }
  
  public final void setEditString(String paramString)
  {
    this.editRecord.setText(paramString);
  }
  
  public final void setCanceled(boolean paramBoolean)
  {
    this.canceled = paramBoolean;
  }
}
