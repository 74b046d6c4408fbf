/*
 * Event whose source is a View, sent when an entry fails validation. It carries the entry text,
 * sheet, row and column, a message and an action code that a listener may change to one of the
 * four constants. Entry and message are edited in place through their TextBuffer.
 */
package com.mirafen;

import java.util.EventObject;

import app.model.TextBuffer;

public class ValidationFailedEvent extends EventObject
{
    public static final short eFail=0;
    public static final short eShowErrorAndFail=1;
    public static final short eIgnoreValidationRule=2;
    public static final short eRetry=3;
    
    TextBuffer entry;
    int sheet;
    int row;
    int col;
    TextBuffer message;
    short action;

    
    /**
     * The initial action is stored without the range check that setAction applies.
     */
    ValidationFailedEvent(View view, TextBuffer fillFormulas, int sheet, int row, int col, TextBuffer message, short anInt)
    {
        super(view);
        this.entry=fillFormulas;
        this.sheet=sheet;
        this.row=row;
        this.col=col;
        this.message=message;
        this.action=anInt;
         
    }

    public final short getAction()
    {
        return action;
    }

    public final int getCol()
    {
        return col;
    }

    /**
     * Builds a new String from the buffer on each call.
     */
    public final String getEntry()
    {
        return entry.toString();
    }

    public final String getMessage()
    {
        return message.toString();
    }

    public final int getRow()
    {
        return row;
    }

    public final int getSheet()
    {
        return sheet;
    }

    public final void setAction(short anInt)
        throws CellException
    {
        // Only codes 0 to 3 are accepted; any other leaves action unchanged and throws a
        // CellException with code 2.
        if(anInt>=eFail&&anInt<=eRetry){action=anInt; } else{ throw new CellException((short) 2);}
        
    }

 
    public final void setEntry(String stringBuffer1)
    {
        entry.setText(stringBuffer1);
        
    }

    public final void setMessage(String stringBuffer1)
    {
        message.setText(stringBuffer1);
        
    }

       

}
