/*
 * Builds a titled input dialog with the title and a colon as the label, an input control, and OK
 * and Cancel buttons arranged in a two-row grid by the panel helper. A rows value of 1 gives a
 * one-line JTextField; any other value gives a line-wrapping JTextArea inside a JScrollPane, with
 * its focus and document events sent to this dialog. getDefaultFocus names the input control as
 * the one to focus, and getInputText reads its current text.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * TextEntryDialog displays a simple input dialog.
 */

public class TextEntryDialog extends CellDialog
{
    private JTextComponent inputField;

    public TextEntryDialog
		(Component owner, String title, String InputText, int rows, int columns, int maxLength, int initialStartIndex)
    {
        super (owner, title, true);

        // A null starting text becomes empty, so both kinds of control start blank instead of
        // failing.
        if (InputText == null)
        {
            InputText = "";
        }

        JComponent scrollbox;

        if (rows == 1)
        {
            // For the single-line field, columns sets its width in characters.
            scrollbox = this.inputField = new JTextField (InputText, columns);
        }
        else
        {
            JTextArea area = new JTextArea (rows, columns);

            area.setLineWrap (true);
            area.setText (InputText);
            // Only the multi-line area registers this dialog for focus and document events.
            area.addFocusListener (this);
            area.getDocument ().addDocumentListener (this);

            this.inputField = area;

            scrollbox = new JScrollPane (area);
        }

        if (maxLength == -1)
        {
            int caretPosition = 0;
            InputText.length ();
        }

        Container content = this.getContentPane ();

        GridLayoutHelper contentHelper = createPanel ();

        // The label is in row 0 and the input beside it, with OK and Cancel in row 1. A title of
        // "Name" produces the label "Name:".
        contentHelper.addFixed
			(this, content, new JLabel (new StringBuffer ().append (title).append (":").toString ()), 0, 0);

        contentHelper.addFixed (this, content, scrollbox, 0, 1);
        contentHelper.addLeftAligned (this, content, this.okButton, 1, 0);
        contentHelper.addLeftAligned (this, content, this.cancelButton, 1, 1);

        // Sizes the window to its contents' preferred sizes, which depend on rows and columns.
        this.pack ();
    }

    protected final JComponent getDefaultFocus ()
    {
        return this.inputField;
    }

    final String getInputText ()
    {
        return this.inputField.getText ();
    }
}
