package com.mirafen;

import java.io.IOException;

public class ToolTipRecord
{
    private short optionFlags = 2048;

    private short firstRow;
    private short lastRow;
    private short firstCol;
    private short lastCol;

    private String toolTipText;

    private DataWriter writer;
    private BiffSheetReader reader;

    public ToolTipRecord ()
    {
        this.toolTipText = "";
    }

    public final void setWriter (DataWriter writer)
    {
        this.writer = writer;
    }

    public final void setFields (short row1, short col1, short row2, short col2)
    {
        this.firstRow = row1;
        this.lastRow = row2;
        this.firstCol = col1;
        this.lastCol = col2;
    }

    public final void write (DataWriter output) throws IOException
    {
        this.setWriter (output);

        output.writeHeader (this.optionFlags);
        output.writeShort (this.optionFlags);
        output.writeShort (this.firstRow);
        output.writeShort (this.lastRow);
        output.writeShort (this.firstCol);
        output.writeShort (this.lastCol);

        if (this.toolTipText.length () == 0 ||
            this.toolTipText.charAt (this.toolTipText.length () - 1) != '\0')
        {
            this.toolTipText = new StringBuffer ().append (this.toolTipText).append ("\u0000").toString ();
        }

        output.writeCharsAsShorts (this.toolTipText);
        output.flushRecord ();
    }

    public final void setReader (BiffSheetReader reader)
    {
        this.reader = reader;
    }

    public final void read (BiffSheetReader input) throws IOException
    {
        this.setReader (input);

        input.skip (2);

        this.firstRow = input.readUnsignedShort ();
        this.lastRow = input.readUnsignedShort ();
        this.firstCol = input.readUnsignedShort ();
        this.lastCol = input.readUnsignedShort ();

        this.toolTipText = input.readCountedUtf16 ();

        int nul = this.toolTipText.indexOf (0);

        if (nul != -1)
        {
            this.toolTipText = this.toolTipText.substring (0, nul);
        }

        System.out.println (new StringBuffer ().append ("m_strToolTip:").append (this.toolTipText).toString ());
    }

    public final String getToolTipText ()
    {
        return this.toolTipText;
    }

    public final void setToolTipText (String text)
    {
        this.toolTipText = text;
    }
}
